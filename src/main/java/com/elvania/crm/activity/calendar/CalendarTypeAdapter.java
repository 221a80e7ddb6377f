/*
 * Backs a swipeable list of calendar tags that works in one of three modes: a set mode where rows
 * open an editor and swipe actions offer edit and delete, a select mode where tapping a row
 * toggles a checkmark, and a preview mode that only shows color and name. Rows come from allTags,
 * while selectedTags holds the current selection and starts as a copy of the tags passed in.
 * Selection is capped at three tags except in the customer and trail modules, and the same cap is
 * checked in both selectTag and the row click listener. Deleting asks for confirmation, calls the
 * server, and on success removes the tag from all lists, refreshes the rows and notifies the
 * hosting activity.
 */
package com.elvania.crm.activity.calendar;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.activity.BaseActivity;
import com.elvania.crm.activity.tag.TagCreateActivity;
import com.elvania.crm.activity.tag.TagManagerActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class CalendarTypeAdapter extends SwipeLayoutAdapter {
    
    /**
     * Mode values for the type field; the type passed to the constructor picks how rows are bound
     * and which swipe action layout is used.
     */
    public static final int TYPE_TAG_SET = 1;
    
    public static final int TYPE_TAG_SELECT = 2;
    
    public static final int TYPE_TAG_PREVIEW = 3;
    
    private FragmentActivity activity;
    
    private int type;
    
    private Common.Module module;
    
    /**
     * Source of the rows; getCount and getItem read only this list.
     */
    private ArrayList<CalendarType> allTags;
    
    /**
     * List handed in by the caller; it is read only to seed the selection and is updated when a
     * tag is deleted.
     */
    private ArrayList<CalendarType> tags;
    
    private ArrayList<CalendarType> selectedTags;
    
    public CalendarTypeAdapter(FragmentActivity activity, int type, Common.Module module, ArrayList<CalendarType> allTags, ArrayList<CalendarType> tags) {
        // Only set mode inflates tag_action, which holds the edit and delete buttons; other modes
        // get frame_layout, so setActionView finds no buttons there. The window width is passed on
        // as the last argument.
        super(activity, R.layout.tag_item, type == TYPE_TAG_SET ? R.layout.tag_action : R.layout.frame_layout, DisplayUtil.getWindowWidth());
        this.activity = activity;
        this.type = type;
        this.module = module;
        this.allTags = allTags;
        this.tags = tags;
        if(tags != null) {
            // ArrayList.clone is shallow, so toggling the selection never changes the caller's
            // tags list, but both lists share the same tag objects. With a null tags list,
            // selectedTags stays null.
            selectedTags = (ArrayList<CalendarType>) tags.clone();
        }
    }
    
    public void setAllTags(ArrayList<CalendarType> allTags) {
        this.allTags = allTags;
    }
    
    /**
     * Adds tags in order and stops at the first one refused. For example, outside customer and
     * trail, with two already selected and three passed in, the first is added, the second is
     * refused with a toast, and the third is never tried.
     */
    public void selectTag(ArrayList<CalendarType> tags) {
        if(tags != null) {
            for(CalendarType tag : tags) {
                if(!selectTag(tag)) {
                    break;
                }
            }
        }
    }
    
    /**
     * Returns true only when the tag was added; a null tag returns false silently, and a full
     * selection of three outside customer and trail shows a toast and returns false.
     */
    public boolean selectTag(CalendarType tag) {
        if(tag != null) {
            if(isAddLimitTagCount()) {
                selectedTags.add(tag);
                return true;
            } else {
                if(selectedTags.size() < 3) {
                    selectedTags.add(tag);
                    return true;
                } else {
                    Utils.showToast("最多只能选择三个标签");
                }
            }
        }
        return false;
    }
    
    /**
     * Returns the live list rather than a copy, so changes made by callers show up in the
     * checkmarks the next time rows are bound.
     */
    public ArrayList<CalendarType> getSelectedTags() {
        return selectedTags;
    }
    
    @Override
    public int getCount() {
        // A null allTags gives an empty list instead of failing.
        return allTags != null ? allTags.size() : 0;
    }
    
    @Override
    public CalendarType getItem(int position) {
        return allTags.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public void setContentView(View contentView, final int position, HorizontalScrollView parent) {
        final CalendarType tag = getItem(position);
        if(tag != null) {
            ImageView ivColor = (ImageView) contentView.findViewById(R.id.iv_color);
            // A missing color, or one not six characters long, is overwritten with white on the
            // tag object itself, so the value reaching Color.parseColor is a six-digit RRGGBB
            // after the added "#".
            if(tag.getColor() == null || tag.getColor().length() != 6) {
                tag.setColor("ffffff");
            }
            // The cast relies on the iv_color background being a GradientDrawable; any other
            // drawable throws ClassCastException.
            GradientDrawable background = (GradientDrawable) ivColor.getBackground();
            background.setColor(Color.parseColor("#" + tag.getColor()));
            background.setCornerRadius(DisplayUtil.dip2px(2.0F));
            
            TextView tvName = (TextView) contentView.findViewById(R.id.tv_name);
            tvName.setText(tag.getName());
            
            final ImageView ivSelect = (ImageView) contentView.findViewById(R.id.iv_select);
            switch (type) {
                case TYPE_TAG_SET:
                    ivSelect.setVisibility(View.GONE);
                    contentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toEditTag(position);
                        }
                    });
                    break;
                case TYPE_TAG_SELECT:
                    ivSelect.setVisibility(View.VISIBLE);
                    // The check uses CalendarType equality, so a tag matches its counterpart in
                    // the cloned selection.
                    if(selectedTags.contains(tag)) {
                        ivSelect.setImageResource(R.mipmap.checked);
                    } else {
                        ivSelect.setImageResource(R.mipmap.unchecked);
                    }
                    // A new listener is built on every bind, holding this row's checkmark view and
                    // tag so a tap can update the icon without rebinding.
                    contentView.setOnClickListener(new OnSelcetListener(ivSelect, tag));
                    break;
                case TYPE_TAG_PREVIEW:
                    ivSelect.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * The tag to delete is looked up only when confirm is pressed, so it is whatever sits at this
     * position at that moment. The method always returns true.
     */
    private boolean showDeleteDialog(final int position) {
        final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setMessageText(activity.getString(R.string.task_tag_delete));
        confirmDialog.setCenter(true);
        confirmDialog.setmCancelText(activity.getString(R.string.cancel));
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteTag(getItem(position));
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
        
        return true;
    }
    
    @Override
    public void setActionView(View actionView, final int position, HorizontalScrollView hsv_parent) {
        // Non-set modes use frame_layout, which has no tv_edit or tv_delete, so both are checked
        // before listeners are attached.
        if(actionView != null) {
            View edit = actionView.findViewById(R.id.tv_edit);
            View delete = actionView.findViewById(R.id.tv_delete);
            if(edit != null && delete != null) {
                edit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        toEditTag(position);
                    }
                });
                delete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showDeleteDialog(position);
                    }
                });
            }
        }
    }
    
    private class OnSelcetListener implements View.OnClickListener {
        private ImageView ivSelect;
        
        private CalendarType tag;
        
        public OnSelcetListener(ImageView ivSelect, CalendarType tag) {
            this.ivSelect = ivSelect;
            this.tag = tag;
        }

        @Override
        public void onClick(View v) {
            // A selected tag is always removed; an unselected one is added under the same limit
            // rule as selectTag. The icon is changed in place instead of calling
            // notifyDataSetChanged.
            if(selectedTags.contains(tag)) {
                selectedTags.remove(tag);
                ivSelect.setImageResource(R.mipmap.unchecked);
            } else {
                if(isAddLimitTagCount()) {
                    selectedTags.add(tag);
                    ivSelect.setImageResource(R.mipmap.checked);
                } else {
                    if(selectedTags.size() < 3) {
                        selectedTags.add(tag);
                        ivSelect.setImageResource(R.mipmap.checked);
                    } else {
                        Utils.showToast("最多只能选择三个标签");
                    }
                }
            }
        }
    }
    
    private void toEditTag(int position) {
        Intent intent = new Intent(activity, TagCreateActivity.class);
        intent.putExtra("requestCode", 1);
        intent.putExtra("module", module);
        intent.putExtra("tag", getItem(position));
        // The result returns to the activity's onActivityResult with request code 1, matching the
        // requestCode extra.
        activity.startActivityForResult(intent, 1);
    }
    
    private void deleteTag(final CalendarType tag) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", String.valueOf(tag.getId()));
        // The loading dialog shown here is dismissed in each of the three callbacks.
        Utils.showDialog(activity);
        HttpRequestProxy.getInstance().request(Result.class, R.string.action_tag_delete, paramsMap, new SubRequestCallback<Result>() {
            @Override
            public void success(Result result) {
                // The tag is removed from all three lists. tags and selectedTags may be used
                // elsewhere, and leaving the tag in them would keep a deleted tag selected. A null
                // tags or selectedTags is skipped.
                allTags.remove(tag);
                if(tags != null) {
                    tags.remove(tag);
                }
                if(selectedTags != null) {
                    selectedTags.remove(tag);
                }
                // Rows are refreshed only after the lists change, so the deleted row disappears.
                notifyDataSetChanged();
                Utils.dismissDialog();
                Utils.showToast("删除成功");
                
                // Marks the manager screen as changed so it can tell that tags were modified.
                if(activity instanceof TagManagerActivity) {
                    ((TagManagerActivity) activity).hasTagChange = true;
                }
                
                // The local broadcast carries the module and the deleted tag so other screens can
                // drop it too.
                if(activity instanceof BaseActivity) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("module", module);
                    bundle.putSerializable("tag", tag);
                    
                    ((BaseActivity) activity).sendBroadcastLocal("com.action.customer_tag_delete", bundle);
                }
            }

            @Override
            public void responseError(int localErrorCode, String errorMessage) {
                // On an error response or server failure the lists stay as they were and only the
                // loading dialog is closed.
                Utils.dismissDialog();
            }

            @Override
            public void serverFailure(RetrofitError error) {
                Utils.dismissDialog();
            }
        }, false);
    }
    
    // Customer and trail tags may be selected without the three-tag limit
    private boolean isAddLimitTagCount() {
        return Common.Module.CUSTOMER.equals(module) || Common.Module.TRAIL.equals(module);
    }
}
