// Stand-in for the media server's PushPublishGroupManagerUtil: the hooks on group entries.
package com.lanteza.wms.pushpublish.group;

import java.util.Map;

public abstract class PushPublishGroupManagerUtil {
	public abstract boolean validateEntry(Map<String, String> groupEntry);

	public abstract void onWriteEntry(Map<String, String> groupEntryOld, Map<String, String> groupEntry);

	public abstract void onReadEntry(Map<String, String> groupEntry);

	public abstract void onDeleteEntry(Map<String, String> groupEntryToDelete);
}
