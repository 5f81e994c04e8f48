// Stand-in for the media server's cloud storage controller response.
package com.lanteza.wms.pushpublish.cloudstorage;

public class PushPublishCloudStorageControllerResponse {
	public boolean success = false;
	public int status = 0;
	public String message;
}
