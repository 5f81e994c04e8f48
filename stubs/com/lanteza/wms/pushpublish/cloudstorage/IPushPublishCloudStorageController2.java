// Stand-in for the media server's cloud storage controller interface.
package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.WMSProperties;

public interface IPushPublishCloudStorageController2 {
	boolean init(WMSProperties props, boolean debugLog);

	PushPublishCloudStorageControllerResponse sendFile(String filename, PacketFragmentList fragList, String contentType);

	PushPublishCloudStorageControllerResponse sendFile(String filename, byte[] data, String contentType);

	boolean getFile(String srcFilename, String dstFilename);

	PushPublishCloudStorageControllerResponse deleteFile(String filePath);

	PushPublishCloudStorageControllerResponse getBucketContents();

	PushPublishCloudStorageControllerResponse clearBucketContents();

	PushPublishCloudStorageControllerResponse createBucket(String bucketName);

	PushPublishCloudStorageControllerResponse deleteBucket(String bucketName);

	String getBucketPlaybackURL();

	WMSProperties getWmsProp();

	String getContextStr();
}
