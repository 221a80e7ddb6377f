/*
 * Holds one menu entry: int ids for its title and icon, set through the constructors or setters,
 * plus a new-feature flag that stays false unless the three-argument constructor or setNewModule
 * sets it.
 */
package com.elvania.crm.data.model;

public class Menu {
	
	private Long id;
	
	public int titleRes;
	
	public int iconRes;

	private boolean newModule;//新功能标识； true，新功能；false,非新功能

	public Menu() {
	}
	
	public Menu(int titleRes, int iconRes) {
		super();
		this.titleRes = titleRes;
		this.iconRes = iconRes;
	}

	public Menu(int titleRes, int iconRes, boolean newModule) {
		super();
		this.titleRes = titleRes;
		this.iconRes = iconRes;
		this.newModule = newModule;
	}

	public int getTitleRes() {
		return titleRes;
	}

	public void setTitleRes(int titleRes) {
		this.titleRes = titleRes;
	}

	public int getIconRes() {
		return iconRes;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public boolean isNewModule() {
		return newModule;
	}

	public void setNewModule(boolean newModule) {
		this.newModule = newModule;
	}

}
