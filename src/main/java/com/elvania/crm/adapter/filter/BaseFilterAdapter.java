/*
 * Adds nothing to BaseListAdapter; it is a common parent type that passes the context and data
 * list straight through.
 */
package com.elvania.crm.adapter.filter;

import android.content.Context;

import com.elvania.crm.adapter.base.BaseListAdapter;

import java.util.List;

/**
 * 筛选信息抽象类
 */
public abstract class BaseFilterAdapter extends BaseListAdapter {

    public BaseFilterAdapter(Context mContext, List listData) {
        super(mContext, listData);
    }
}
