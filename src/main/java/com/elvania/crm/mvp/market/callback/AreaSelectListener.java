/*
 * Callback that receives a chosen address as four separate levels, province down to street.
 */
package com.elvania.crm.mvp.market.callback;

public interface AreaSelectListener {
	void area(String province, String city, String district, String street);
}
