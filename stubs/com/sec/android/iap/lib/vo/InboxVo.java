// Stand-in for the Samsung IAP library's inbox item (com.sec.android.iap.lib): its id and type ("01" non-consumable).
package com.sec.android.iap.lib.vo;

public class InboxVo {

	private final String itemId;
	private final String type;

	public InboxVo(String itemId, String type) {
		this.itemId = itemId;
		this.type = type;
	}

	public String getItemId() {
		return itemId;
	}

	public String getType() {
		return type;
	}
}
