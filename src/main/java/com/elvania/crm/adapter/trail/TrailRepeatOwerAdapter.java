/*
 * For each conflicting field, shows the field name and two candidate values, with a check mark on
 * the chosen one. Tapping either value switches the choice. The choice is stored in the item's
 * selectValue and the list is redrawn. Callers read the decisions back through getDate. A label
 * under the source value shows the customer or trail menu name, depending on the item's flag.
 */
package com.elvania.crm.adapter.trail;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.adapter.base.BaseListAdapter;
import com.elvania.crm.data.model.trail.TrailConflictFieldInfo;
import com.elvania.saas.crm.R;

import java.util.List;

public class TrailRepeatOwerAdapter extends BaseListAdapter {

    public TrailRepeatOwerAdapter(Context mContext, List listData) {
        super(mContext, listData);
    }
    
    /**
     * Returns the backing list itself, so selectValue changes made by clicks are visible to the
     * caller.
     */
    public List<Object> getDate(){
        return listData;
    }

    @Override
    public int getItemResource() {
        return R.layout.trail_repeat_ower_item;
    }

    @Override
    public View getItemView(int position, View convertView, ViewHolder holder) {
        TextView mFieldNameTv = (TextView) holder.getView(R.id.trail_repeat_ower_item_fieldName);
        ImageView mSourceFieldCk = (ImageView) holder.getView(R.id.trail_repeat_ower_item_sourceField_check);
        TextView mSourceValueTv = (TextView) holder.getView(R.id.trail_repeat_ower_item_sourceValue);
        ImageView mSourceValueCk = (ImageView) holder.getView(R.id.trail_repeat_ower_item_sourceValue_check);
        TextView mdestValueTv = (TextView) holder.getView(R.id.trail_repeat_ower_item_destValue);
        // Bound by layout id: this container wraps the source value and the next one the
        // destination value.
        LinearLayout mSourceFieleBtn = (LinearLayout) holder.getView(R.id.trail_repeat_ower_item_sourceValue_btn);
        LinearLayout msourceValueBtn = (LinearLayout) holder.getView(R.id.trail_repeat_ower_item_destValue_btn);
        final TextView mSourceNameTv = (TextView) holder.getView(R.id.trail_repeat_ower_item_sourceValue_source);
        
        if(getItem(position)!=null){

            TrailConflictFieldInfo conflictFieldInfo = (TrailConflictFieldInfo)getItem(position);
            // Both containers use the same listener class, which tells them apart by the clicked
            // view's id.
            mSourceFieleBtn.setOnClickListener(new SourceListener(conflictFieldInfo));
            msourceValueBtn.setOnClickListener(new SourceListener(conflictFieldInfo));
            mFieldNameTv.setText(conflictFieldInfo.getFieldName());
            mSourceValueTv.setText(conflictFieldInfo.getSourceValue());
            mdestValueTv.setText(conflictFieldInfo.getDestValue());
            // Only the exact string source checks the first mark. Any other value, null included,
            // checks the second, so a row with no choice yet shows the destination as chosen.
            if("source".equals(conflictFieldInfo.getSelectValue())){
                mSourceFieldCk.setImageResource(R.mipmap.checked);
                mSourceValueCk.setImageResource(R.mipmap.unchecked);
            }else{
                mSourceFieldCk.setImageResource(R.mipmap.unchecked);
                mSourceValueCk.setImageResource(R.mipmap.checked);
            }
            // A flag of customer labels the source with the customer menu name; anything else uses
            // the trail menu name.
            if("customer".equals(conflictFieldInfo.getFlag())){
               mSourceNameTv.setText(mContext.getResources().getString(R.string.menu_customer));
            }else{
               mSourceNameTv.setText(mContext.getResources().getString(R.string.menu_trail));
            }

        }
      
        
        return convertView;
    }
    
    /**
     * Holds the row's item and writes the user's choice into it.
     */
    public class SourceListener implements View.OnClickListener{
        
        TrailConflictFieldInfo conflictFieldInfo;
        
        public SourceListener(TrailConflictFieldInfo conflictFieldInfo){
            this.conflictFieldInfo=conflictFieldInfo;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.trail_repeat_ower_item_sourceValue_btn:
                    // Stores source, or destValue below, in the item and redraws so both check
                    // marks of that row update. Clicks from any other id do nothing.
                    conflictFieldInfo.setSelectValue("source");
                    notifyDataSetChanged();
                    break;
                case R.id.trail_repeat_ower_item_destValue_btn:
                    conflictFieldInfo.setSelectValue("destValue");
                    notifyDataSetChanged();
                    break;  
                    
                default:
                    break;
            }
            
        }
        
    }

}
