package com.elvania.crm.listener;

import com.elvania.crm.data.constant.Common;

/**
 * 数据跳转按钮监听
 *
 */
public interface DataViewOnClickListener {

	/** 客户信息跳转监听 **/
	void onSearchBusiness(Common.Module module, String id, String str);

}
