/*
 * Callbacks through which the selection helper hands UI work to the screen: showing or hiding the
 * multi-choice UI and reporting full or partial selection.
 */
package com.elvania.crm.widget.multichoice;

public interface MultiChoiceUIListener {

    /**
     * 显示更多的选项
     * @param position 选中项的位置或者id
     */
    public void showMultiChoiceUI(int position);

    /**
     * 关闭更多的选项
     */
    public void dismisMultiChoiceUI();
    
    /**
     * 全部子项均被选中
     */
    public void onAllItemChecked();
    
    /**
     * 部分子项被选中/取消被选中
     */
    public void onNotAllItemChecked(int checkedItemCount);
    
}
