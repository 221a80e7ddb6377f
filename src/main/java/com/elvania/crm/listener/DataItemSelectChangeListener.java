/*
 * Callback that reports a changed CustomItem together with a string key.
 */
package com.elvania.crm.listener;

import com.elvania.crm.data.model.customer.saas.CustomItem;

public interface DataItemSelectChangeListener {
    void changed(CustomItem item, String key);
}
