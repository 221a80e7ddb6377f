/*
 * Declares a callback that reports how many related items of one TYPE_ kind a record has, along
 * with a time value.
 */
package com.elvania.crm.activity.customer;

/**
 * 用于获取与客户关联的数据数量
 */
public interface RelevanceBusinessCountListener {

    public static final int TYPE_CONTACTS = 0;
    public static final int TYPE_TASK = 1;
    public static final int TYPE_EMAIL = 2;
    public static final int TYPE_DOCUMENT = 3;
    

    /**
     * 数据变化
     */
    void onDataChanged(int type, int count, int lastTime);
}
