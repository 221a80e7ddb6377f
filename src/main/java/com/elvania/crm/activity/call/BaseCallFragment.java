/*
 * Abstract fragment that re-declares the IScrollList title and icon methods as abstract, so each
 * concrete subclass must supply them.
 */
package com.elvania.crm.activity.call;

import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.listener.pagescroll.IScrollList;

public abstract class BaseCallFragment extends CommonFragment implements IScrollList {


    @Override
    public abstract String getTitle();
    @Override
    public abstract void setIconId(int id);
    @Override
    public abstract int getIconId();

}
