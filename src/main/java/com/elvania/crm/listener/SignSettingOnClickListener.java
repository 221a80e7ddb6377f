package com.elvania.crm.listener;

import com.elvania.crm.data.model.customer.saas.CustomItem;

import java.util.List;

/**
 * 签到设置监听事件
 *
 */
public interface SignSettingOnClickListener {

	/**
	 * 跳转自定义签到设置页面事件
	 *
	 * @param selectedDataItems
	 * @param dataItems
	 * @param isLocation
	 */
	void toSignSettingActivity(List<CustomItem> selectedDataItems, List<CustomItem> dataItems, boolean isLocation);
}
