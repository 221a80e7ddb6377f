/*
 * Tracks which list items are checked and drives multi-choice mode for a BaseAdapter. Checking the
 * first item enters the mode, and unchecking the last one leaves it. Each change refreshes the
 * adapter and reports to an optional MultiChoiceUIListener, which handles all visible UI.
 */
package com.elvania.crm.widget.multichoice;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

public class MultiChoiceHelper {
    
    private MultiChoiceUIListener mUIListener;
    
    private BaseAdapter mAdapter;
    
    /**
     * Click handling and checkAllItems store positions as ids, so within this class ids and
     * positions coincide.
     */
    private Set<Long> checkedItems = new HashSet<Long>();
    
    private boolean isInMultiChoiceMode = false;
    
    private boolean isNotifyNotAllItemChecked = false;
    
    public MultiChoiceHelper(BaseAdapter adapter) {
        mAdapter = adapter;
    }

    public View getView(int position, View convertView) {
        return convertView;
    }


    /**
     * In multi-choice mode a plain click toggles the item like a long click and returns true to
     * consume the click; otherwise it returns false.
     */
    public boolean onItemClick(int position) {
        if(isInMultiChoiceMode){
            onItemLongClick(position);
            return true;
        }
        return false;
    }


    public boolean onItemLongClick(int position) {
        MultiChoiceAdapter adapter = (MultiChoiceAdapter) mAdapter;
        if (adapter.isItemCheckable(position)) {
            setItemChecked(position, !isChecked(position));
            return true;
        }
        return false;
    }


    public void setUIListener(MultiChoiceUIListener listener) {
        mUIListener = listener;
    }


    public boolean isChecked(long id) {
        return checkedItems != null && checkedItems.contains(id);
    }


    /**
     * 处理checkedItems集合的变化
     * 将具体ui操作留给MultiChoiceUIListener去处理
     */
    void setItemChecked(long id, boolean isChecked) {
        if (isChecked) {
            checkItem(id);
        } else {
            uncheckItem(id);
        }
    }

    void checkItem(long id) {
        boolean wasSelected = isChecked(id);
        // The first check enters the mode and shows the UI, passing the id as the position.
        if(!isInMultiChoiceMode){
            startMultiChoiceMode((int)id);
        }
        if(!wasSelected) {
            checkedItems.add(id);
        }
        onItemSelectedStateChanged();
        mAdapter.notifyDataSetChanged();
    }

    void uncheckItem(long id) {
        boolean wasSelected = isChecked(id);
        if(wasSelected){
            // Example: with 3 items all checked, unchecking one sets the flag, so the remaining 2
            // are reported through onNotAllItemChecked(2).
            if(getCheckedItemCount() == mAdapter.getCount()){
                isNotifyNotAllItemChecked = true;
            }
            else {
                isNotifyNotAllItemChecked = false;
            }
            checkedItems.remove(id);
            onItemSelectedStateChanged();
            mAdapter.notifyDataSetChanged();
        }
    }

    public void checkAllItems() {
        // Each position from 0 to count-1 goes through checkItem, so the callbacks run once per
        // item, and onAllItemChecked fires once the count reaches the adapter size.
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for(int i = 0; i < count; ++ i){
            checkItem(i);
        }
    }
    
    public void unCheckAllItems() {
        if (checkedItems != null) {
            checkedItems.clear();
        }

        onItemSelectedStateChanged();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Zero checked items ends the mode, and a full selection reports onAllItemChecked; a partial
     * selection is reported only while the flag set by uncheckItem is true.
     */
    private void onItemSelectedStateChanged() {
        int count = getCheckedItemCount();
        if(count == 0){
            finishMultiChoiceMode();
        }
        else if(count == mAdapter.getCount()){
            if(mUIListener != null){
                mUIListener.onAllItemChecked();
            }
        }
        else if(mUIListener != null && isNotifyNotAllItemChecked){
            mUIListener.onNotAllItemChecked(getCheckedItemCount());
        }
    }

    private void finishMultiChoiceMode() {
        isInMultiChoiceMode = false;
        if(mUIListener != null){
            mUIListener.dismisMultiChoiceUI();
        }
    }

    private void startMultiChoiceMode(int position) {
        isInMultiChoiceMode = true;
        if(mUIListener != null){
            mUIListener.showMultiChoiceUI(position);
        }
    }

    public int getCheckedItemCount() {
        return checkedItems == null ? 0 : checkedItems.size();
    }


    public Set<Long> getCheckedItems() {
        return checkedItems;
    }

    
    private int correctPositionAccountingForHeader(AdapterView<?> view, int position) {
        ListView listView = (view instanceof ListView) ? (ListView) view : null;
        int headerCount = listView == null ? 0 : listView.getHeaderViewsCount();
        if (headerCount > 0) {
            return position - listView.getHeaderViewsCount();
        }
        else {
            return position;
        }
    }
}
