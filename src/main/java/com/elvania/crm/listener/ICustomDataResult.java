/*
 * Callback that passes a search result value together with its item key.
 */
package com.elvania.crm.listener;

public interface ICustomDataResult {
    void setSearchResult(String itemKey, String value);
}
