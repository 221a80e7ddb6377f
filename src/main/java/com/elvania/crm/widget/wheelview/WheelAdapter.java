/*
 * Supplies a wheel's item strings by index, their count, and longest item length.
 */
package com.elvania.crm.widget.wheelview;

public interface WheelAdapter {
    
    /**
     * 根据index返回item
     */
    String getItem(int index);
    
    /**
     * 返回集合的数量
     */
    int getItemsCount();
    
    /**
     * 返回集合里最长的item的长度
     */
    int getMaximumLength();
}
