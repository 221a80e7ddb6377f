/*
 * Callback that receives a view, a CustomItem, and type and item-type strings.
 */
package com.elvania.crm.listener;

import android.view.View;

import com.elvania.crm.data.model.customer.saas.CustomItem;

public interface DataItemInfoListener {

	public void itemInfo(View view, CustomItem item,String type, String itemType);

}
