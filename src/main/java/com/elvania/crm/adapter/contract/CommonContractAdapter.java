/*
 * Serves as the shared base for contract list adapters built on SwipeLayoutAdapter. It owns the
 * operations on the contract list: replacing it, removing an item and marking a status. It also
 * gathers checked rows through the superclass's isChecked. Subclasses read isSelectMode and
 * employeeId when binding rows. Replacing the list, removing an item and updating a status all end
 * with notifyDataSetChanged so the list view redraws.
 */
package com.elvania.crm.adapter.contract;

import android.content.Context;

import com.elvania.crm.data.model.contract.ContractInfo;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class CommonContractAdapter extends SwipeLayoutAdapter<ContractInfo> {
    /**
     * ContractListAdapter reads this flag to show row checkboxes and to hide swipe actions.
     */
    protected boolean isSelectMode = false;
    
    protected Long employeeId;

    protected Long activityId = 0L;

    public CommonContractAdapter(Context mContext, int contentViewResourceId, int actionViewResourceId,
            int contentWidth) {
        super(mContext, contentViewResourceId, actionViewResourceId, contentWidth);
    }
    
    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }
    
    @Override
    public void removeItem(ContractInfo contractInfo){
        if(contractInfo != null && items != null){
            items.remove(contractInfo);
            notifyDataSetChanged();
        }
    }
    
    public void updateContractStatus(ContractInfo contractInfo){
        if(contractInfo != null && items != null){
            // indexOf relies on ContractInfo equality; status 2 is written to the stored item, and
            // the list refreshes even when no match is found.
            int position = items.indexOf(contractInfo);
            if(position != -1){
                items.get(position).setCheckstatus(2);
            }
            notifyDataSetChanged();
        }
    }
    
    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }
    
    public void setSelectMode(boolean flag) {
        this.isSelectMode = flag;
    }
    
    public List<ContractInfo> getSelectedItems() {
        // Returns null when no list is attached; otherwise it returns a new, possibly empty, list
        // of the items at checked positions, in list order.
        List<ContractInfo> selectedItems = null;

        if (items == null) {
            return selectedItems;
        }

        selectedItems = new ArrayList<ContractInfo>();
        for (int i = 0; i < items.size(); i++) {
            if (isChecked(i)) {
                selectedItems.add(items.get(i));
            }
        }

        return selectedItems;
    }
    
    public List<String> getSeletedItemsId(){
        List<String> selectedItems = null;
        
        if(items == null){
            return selectedItems;
        }
        
        selectedItems = new ArrayList<String>();
        for(int i=0; i< items.size(); i++){
            if(isChecked(i)){
                selectedItems.add(items.get(i).getId() + "");
            }
        }
        
        return selectedItems;
    }
    
    public void setListData(List<ContractInfo> list) {
        this.items = list;
        notifyDataSetChanged();
    }
    
    public List<ContractInfo> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }
    
    @Override
    public ContractInfo getItem(int position) {
        return items == null ? null : items.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so after a removal shifts the list the same id refers to a
        // different contract.
        return position;
    }
}
