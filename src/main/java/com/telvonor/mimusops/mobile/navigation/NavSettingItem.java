package com.telvonor.mimusops.mobile.navigation;

/**
 * One row of the settings list: a title.
 */
public class NavSettingItem {

	private String title;

	public NavSettingItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}
}
