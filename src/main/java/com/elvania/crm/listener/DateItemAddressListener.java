/*
 * Callback that delivers an address as province, city and district strings.
 */
package com.elvania.crm.listener;

public interface DateItemAddressListener {
    public void itemInfo(String itemProvince, String itemCity,
                         String itemDistrict);
}
