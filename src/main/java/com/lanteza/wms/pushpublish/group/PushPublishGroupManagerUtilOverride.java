/*
 * Replaces the group manager's hooks with no-ops, so every group entry passes validation and
 * write, read and delete events change nothing.
 */
package com.lanteza.wms.pushpublish.group;

import java.util.Map;

public class PushPublishGroupManagerUtilOverride extends PushPublishGroupManagerUtil {

	public PushPublishGroupManagerUtilOverride() {
	}

	@Override
	public boolean validateEntry(Map<String, String> groupEntry) {
		return true;
	}

	@Override
	public void onWriteEntry(Map<String, String> groupEntryOld, Map<String, String> groupEntry) {
	}

	@Override
	public void onReadEntry(Map<String, String> groupEntry) {
	}

	@Override
	public void onDeleteEntry(Map<String, String> groupEntryToDelete) {
	}
}
