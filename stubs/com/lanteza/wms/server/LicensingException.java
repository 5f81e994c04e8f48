// Stand-in for the media server's LicensingException; licensing itself is not rebuilt.
package com.lanteza.wms.server;

public class LicensingException extends Exception {
}
