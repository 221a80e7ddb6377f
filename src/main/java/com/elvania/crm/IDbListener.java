/*
 * Callback that receives an updated object and its update time as a Long.
 */
package com.elvania.crm;

public interface IDbListener {

    void onUpdate(Object t, Long updateTime);

}
