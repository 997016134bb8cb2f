/*
 * Holds one friend of a share platform: its id, its display name and whether it is selected for
 * mentioning. TokenShare adds a null-id entry as the "more" placeholder.
 */
package com.priviren.xcloud.share;

/**
 * 分享平台上的好友，可被选中以在分享内容中@
 * <p>
 * An entry with a null id stands for "more friends can be loaded".
 */
public class Friend {
	private String id;
	private String name;
	// 是否选中
	private boolean isSelected;

	public Friend() {
	}

	public Friend(String id, String name, boolean isSelected) {
		this.id = id;
		this.name = name;
		this.isSelected = isSelected;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
