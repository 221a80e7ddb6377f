package com.elvania.crm.widget.multichoice;

import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.Set;

/**
 * 适用于需要多选的Adapter
 */
public interface IMultiChoice {

    /**
     * 设置AdapterView
     */
    public void setAdapterView(AdapterView<? super BaseAdapter> adapterView);
    
    
    /**
     * 判断此项是否能被选中，适用于部分项不需要启用多选模式的情况
     */
    public boolean isItemCheckable(int position);
    
    /**
     * 如果返回为true,说明事件已被拦截,不需继续执行onItemClick
     */
    public boolean onItemClick(int position);
    
    /**
     * 如果返回为true,说明事件已被拦截,不需继续执行onItemLongClick
     */
    public boolean onItemLongClick(int position);
    
    /**
     * 设置多选监听器
     */
    public void setUIListener(MultiChoiceUIListener listener);
  
    /**
     * 设置指定项是否被选中
     */
    public void setItemChecked(long id, boolean isChecked);
    
    /**
     * 选中所有项
     */
    public void checkAllItems();
    
    /**
     * 撤销所有项的选中状态
     */
    public void unCheckAllItems();
    
    /**
     * 获取所有选中项
     */
    public Set<Long> getCheckedItems();

    /**
     * 选中项总数
     */
    public int getCheckedItemCount();

    /**
     * 判断项是否被选中
     */
    public boolean isChecked(long id);
}
