/*
 * Base class for the search helpers. Every hook here does nothing, so a subclass overrides only
 * the list, search and result events it handles; the filters string is the only state this class
 * keeps.
 */
package com.elvania.crm.util.search;

import android.os.Bundle;
import android.view.Window;

public abstract class BaseSearchUtil {

	/**
	 * Holds the filter string for subclasses to send with their queries. It stays null until
	 * setFilters is called.
	 */
	public String filters;

	public void onPullDownToRefresh() {
	}

	public void onPullUpToRefresh() {
	}

	public void onItemClick(int position) {
	}

	public void doSearch(String searchContent) {
	}

	public void setResult() {
	}

	public void doRemove(Bundle datas) {
	}

	public void doUpdate(Bundle datas) {
	}

	public void setFilters(String filters) {
		this.filters = filters;
	}

	/**
	 * 当搜索是从新的线索搜索或者说是从会场搜索出来的时候
	 * 提供营销会场的参数
	 * @param marketActId 市场活动id
	 * @param currentType 当前搜索的类型
	 */
	public void setMarketParams(boolean isFromMarket, String marketActId, int currentType, Window window){
	}
}
