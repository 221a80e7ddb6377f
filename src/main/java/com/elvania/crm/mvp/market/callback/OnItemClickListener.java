/*
 * Callback that signals an item click and carries no position or view data.
 */
package com.elvania.crm.mvp.market.callback;

public interface OnItemClickListener {
	void onItemClick();

}
