/*
 * Contract for a paged trail list: it receives a PageList of TrailInfo, filter choices as
 * CustomItem entries and a list of Employee members, and it can refresh, dismiss its dialog or
 * finish.
 */
package com.elvania.crm.mvp.market.view;

import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.mvp.common.CommView;

import java.util.List;

public interface INewTrailView extends CommView {

    public void loadData();

    public void setData(PageList<TrailInfo> data);

    public void finish();

    public void setFilterData(List<CustomItem> customItemList);

    public void loadMemberSuccess(List<Employee> memberList);

    public void refreshPage();

    public void dismissDialog();
}
