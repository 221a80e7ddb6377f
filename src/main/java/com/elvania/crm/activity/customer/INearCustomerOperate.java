/*
 * Declares callbacks for finishing, switching between map and list display, and returning an
 * AMapLocation.
 */
package com.elvania.crm.activity.customer;

import com.amap.api.location.AMapLocation;

public interface INearCustomerOperate {

    public void OnFinish();

    public void changeToMap();

    public void changeToList();

    public AMapLocation onNeedLocation(int what);

}
