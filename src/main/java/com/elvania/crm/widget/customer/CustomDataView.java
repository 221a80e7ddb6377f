/*
 * Builds a vertical form of rows from a list of CustomItem field definitions and a caller-owned
 * string map of record values, in create, edit or detail mode. The public addFromItem clears
 * earlier rows and resolves each item's value from the map. It then puts the items in a common
 * group, plus, in create mode only, a collapsible group sorted by sortOrder, and inflates one row
 * per item by field type: text input, selector, date picker, checkbox picker, switch, area,
 * read-only label or dividing line. Each row is kept in viewMaps under its mapping name, which
 * later calls use to find it. User edits write back into the CustomItem values and, for some
 * fields, into the entity map; isMustItemFill and the setItemData and getter methods read or
 * overwrite those values. Flags, listeners, module and entityNew must be set before addFromItem,
 * because rows read them while they are built.
 */
package com.elvania.crm.widget.customer;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvania.crm.activity.CheckboxActivity;
import com.elvania.crm.adapter.DialogItemWithColorAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.CheckboxEvent;
import com.elvania.crm.data.model.CheckboxItem;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.task.Tag;
import com.elvania.crm.listener.DataItemHelpClickListener;
import com.elvania.crm.listener.DataItemInfoListener;
import com.elvania.crm.listener.DataItemSelectChangeListener;
import com.elvania.crm.listener.DataViewOnClickListener;
import com.elvania.crm.listener.DateItemAddressListener;
import com.elvania.crm.listener.ICustomDataResult;
import com.elvania.crm.listener.PromptChangeListener;
import com.elvania.crm.listener.SignSettingOnClickListener;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DatePickUtil;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.MobileUtil;
import com.elvania.crm.util.NumberUtils;
import com.elvania.crm.util.RxBus;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.PhoneNumberTextWatcher;
import com.elvania.crm.widget.ShSwitchView;
import com.elvania.crm.widget.tag.MultTagDetailView;
import com.elvania.saas.crm.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscriber;
import rx.Subscription;

/**
 * A LinearLayout that holds every form row itself and implements ICustomDataResult, so that a
 * search screen can return its pick through setSearchResult.
 */
public class CustomDataView extends LinearLayout implements ICustomDataResult {
    
    /**
     * Used only to log values that getSelectorText cannot parse as numbers.
     */
    private Logger mLogger = LoggerFactory.getLogger(CustomDataView.class);

    /**
     * Attached to the district row only, and only when that item is editable.
     */
    private View.OnClickListener areaOnClickListener;

    /**
     * Mode passed to addFromItem as type. Create mode skips splitline items, keeps required or
     * common items on top and moves the rest into a collapsible section, each group sorted by
     * sortOrder.
     */
    public static final int CUSTOM_TYPE_CREATE = 1;

    /**
     * Edit mode builds editable rows as create mode does, but keeps every item in one group in the
     * given order and drops trailing splitlines.
     */
    public static final int CUSTOM_TYPE_EDIT = 2;

    /**
     * Detail mode renders every row read-only through addLabelView. When isApprovalDetail is set,
     * items with no old or new value are also dropped.
     */
    public static final int CUSTOM_TYPE_DETAIL = 3;
    
    /**
     * Context given to the constructor. selectStatusName casts it to FragmentActivity, so it must
     * be one when a status selector is used.
     */
    private Context mContext;
    
    private LayoutInflater inflater;
    
    /**
     * Created lazily on the first date row tap and reused for later taps.
     */
    private DatePickUtil datePickUtil;
    
    private Fragment fragment;
    
    /**
     * Replaced on every addFromItem call. It supplies the fragment manager for the date picker and
     * the context for the selector dialog.
     */
    private FragmentActivity fragmentActivity;

    /**
     * Inner container of the collapsible section that addOtherLayout builds last; its toggle reads
     * this field.
     */
    private LinearLayout otherLayout;
    
    /**
     * Full item list from the last addFromItem call, including items that got no row. It stays
     * null until the first build, and setItemData, setSearchResult and getItemValueByMappingName
     * loop over it.
     */
    private List<CustomItem> items;
    
    /**
     * The caller's map itself, not a copy, so every put made here (ids, names, normalized selector
     * ids) is seen by the caller.
     */
    private Map<String, String> entity;

    /**
     * Second value map for an approval detail. addLabelView shows each value that differs from
     * entity as struck-through old text with the new text in red.
     */
    private Map<String, String> entityNew;
    
    // 用于业务和联系人字段搜索
    private CustomItem currentClickItem;
    
    /**
     * Value TextView of the autocomplete row tapped last; setSearchResult writes the picked name
     * into it.
     */
    private TextView currentClickView;
    
    // 标签
    private MultTagDetailView tagView;

    // 区域
    private TextView areaTv;

    /**
     * Displayed area text. isMustItemFill counts a required district as filled when this has text,
     * because the area picker does not set the item value.
     */
    private String areaStr;

    // 人数
    private TextView personNumView;
    
    // 产品
    private TextView productNumView;

    /**
     * Count badge next to the tag row; it is blank when there are no tags.
     */
    private TextView tvTagNum;
    
    /**
     * Items shown in the main body. It is refilled on each build, and removeAdjacentSplitline and
     * removeLastSplitline trim it in place.
     */
    private List<CustomItem> commonItems = new ArrayList<CustomItem>();
    
    /**
     * Create-mode items that are neither required nor common; they go into the collapsible
     * section.
     */
    private List<CustomItem> otherItems = new ArrayList<CustomItem>();
    
    /**
     * Candidate sign-up form items, split by jumpToFormSettings into chosen and not chosen.
     */
    private List<CustomItem> fromItems = new ArrayList<CustomItem>();
    
    /**
     * Row for each mapping name. A later row with the same name replaces the earlier entry, and
     * the product row is stored under the flagId passed to addProductView.
     */
    private Map<String, View> viewMaps = new HashMap<String, View>();
    
    /**
     * Receives autocomplete taps as search requests, giving the target module plus customer id and
     * name where they apply.
     */
    private DataViewOnClickListener listener;
    
    /**
     * Told about each row after it is built, with the row view, item, label text and shown value.
     */
    private DataItemInfoListener dataItemInfoListener;
    
    /**
     * Notified when a switch flips or a selector pick finishes, with the item and the shown text.
     */
    private DataItemSelectChangeListener dataItemSelectChangeListener;

    private DataItemHelpClickListener dataItemHelpClickListener;
    
    /**
     * Opens form settings from an applyForm row with the chosen and unchosen form items.
     */
    private SignSettingOnClickListener signListener;

    /**
     * When set, each built row passes its line, name and value views to it so it can recolor them.
     */
    private ChangeTextOrLineColorListener changeTextOrLineColorListener;
    
    /**
     * Module code, compared with Common.Module.CONTRACT while resolving autocomplete values and
     * passed to MobileUtil on edit taps.
     */
    private int module;
    
    /**
     * With detail mode, keeps only items holding an old or new value, plus splitlines, then drops
     * splitlines left adjacent or at the end.
     */
    private boolean isApprovalDetail = false;

    /**
     * When true, each cust_id item is marked not editable, so it is built as a read-only label.
     */
    private boolean isEditableCustmerName;

    /**
     * When true, each cust_id item is renamed to customerName before its value is looked up.
     */
    private boolean isChangeCustmerMappingName;
    
    private boolean isSubmit = false;
    
    /**
     * Gets the mapping name and current value when a text row with isCheckRepeat loses focus.
     */
    private PromptChangeListener mPromptChangeListener;
    
    // 统计单位
    private String unit = "";

    // 判断申请和领用单是否可以改动
    private boolean isEdit = true;

    private DateItemAddressListener mItemAddressListener;

    /**
     * Insertion index for the person and product rows, kept right after the common rows and any
     * tag row. The private addFromItem, addTagView, addPersonView and addProductView advance it.
     */
    private int commonItemCount;

    /**
     * Mode of the last build (create, edit or detail). Row builders and click handlers check it.
     */
    private int customType;

    // The bus subscription awaiting the answer of the checkbox picker opened last.
    private Subscription checkboxSubscription;

    /**
     * Both constructors only capture the context and an inflater; no rows exist until addFromItem
     * runs.
     */
    public CustomDataView(Context context) {
        super(context);
        mContext = context;
        inflater = LayoutInflater.from(mContext);
    }
    
    public CustomDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        inflater = LayoutInflater.from(mContext);
    }

    public void setOnDataViewClickListener(DataViewOnClickListener listener) {
        this.listener = listener;
    }

    public void setDataItemInfoListener(DataItemInfoListener dataItemInfoListener) {
        this.dataItemInfoListener = dataItemInfoListener;
    }

    public void setDateItemAddressListener(DateItemAddressListener listener) {
        this.mItemAddressListener = listener;
    }

    public void setDataItemSelectChangeListener(DataItemSelectChangeListener dataItemSelectChangeListener) {
        this.dataItemSelectChangeListener = dataItemSelectChangeListener;
    }
    
    public void setDataItemHelpClickListener(DataItemHelpClickListener dataItemHelpClickListener) {
        this.dataItemHelpClickListener = dataItemHelpClickListener;
    }

    public void setSignListener(SignSettingOnClickListener listener) {
        this.signListener = listener;
    }

    public void setIsSubmit(boolean isSubmit) {
        this.isSubmit = isSubmit;
    }

    public void setPromptChangeListener(PromptChangeListener promptChangeListener) {
        this.mPromptChangeListener = promptChangeListener;
    }
    
    /**
     * Applies a search pick to the item and row saved by the last autocomplete tap.
     * currentClickItem and currentClickView must have been set by such a tap before this is
     * called. The cust_id branch only updates entity and the item; the row text is set below for
     * every branch.
     */
    @Override
    public void setSearchResult(String id, String name) {
        if ("cust_id".equals(currentClickItem.getMappingName())) {
            setCustomerInfo(id, name);
        } else if ("custId".equals(currentClickItem.getMappingName())) {
            entity.put("custId", id);
            entity.put("custName", name);
            currentClickItem.setValue(name);
            
            // A new customer makes the contact and activity picked for the old one stale, so their
            // ids are removed first.
            if (entity.containsKey("contactId")) {
                entity.remove("contactId");
            }

            if (entity.containsKey("contactName")) {
                entity.remove("contactName");
            }

            if (entity.containsKey("activityId")) {
                entity.remove("activityId");
            }

            // clearData then puts "0" back under contactId and activityId, so afterwards those
            // keys hold "0" instead of being absent.
            for (CustomItem item : items) {
                if ("contactId".equals(item.getMappingName()) || "activityId".equals(item.getMappingName())) {
                    clearData(item, item.getMappingName());
                }
            }
        } else if ("contactId".equals(currentClickItem.getMappingName())) {
            entity.put("contactId", id);
            entity.put("contactName", name);
            currentClickItem.setValue(name);
        }
        
        // Runs for every mapping name, including ones no branch matched; then only the row text
        // changes.
        currentClickView.setText(name);
        currentClickView.setTextColor(getResources().getColor(R.color.color_333333));
    }

    /**
     * Blanks one item and its row. A row must be registered in viewMaps under mappingName, and
     * entity gets "0" as the empty id. A required item shows the required prompt followed by its
     * label instead of empty text.
     */
    private void clearData(CustomItem item, String mappingName) {
        View view = viewMaps.get(mappingName);
        TextView tv = (TextView) view.findViewById(R.id.item_value);
        item.setValue("");
        entity.put(mappingName, "0");
        if (item.isMust() && tv != null) {
            String tip = getResources().getString(R.string.customer_required_intput) + item.getLable();
            tv.setText(tip);
        } else if (tv != null) {
            tv.setText("");
        }
    }
    
    /**
     * Stores the id under cust_id and the name under customerName, while the item keeps the name
     * as its value.
     */
    public void setCustomerInfo(String custId, String custName) {
        entity.put("cust_id", custId);
        entity.put("customerName", custName);
        currentClickItem.setValue(custName);
    }

    /**
     * Checks every required item, skipping cust_pool when the isEdit argument is true. The first
     * empty one gets a toast and the scroll, every empty one gets a red underline, and filled ones
     * get the normal divider color. Example: A required and empty, B required with "x", C required
     * and empty gives a toast for A, red for A and C, and a return of false. With no items it also
     * returns false.
     */
    public boolean isMustItemFill(boolean isEdit) {
        boolean result = true;
        
        if (items != null && items.size() != 0) {
            boolean isFindMust = false;
            for (int i = 0; i < items.size(); i++) {
                CustomItem item = items.get(i);
                // 修改时无法设置客户池
                if (isEdit && "cust_pool".equals(item.getMappingName())) {
                    continue;
                }
                // The value is trimmed, so text of only spaces counts as missing.
                if (item.isMust() && TextUtils.isEmpty(item.getValue() == null ? "" : item.getValue().trim())) {
                    if ("district".equals(item.getMappingName()) && StringUtils.hasLength(areaStr)) {
                        changeLayoutBackground(item.getMappingName(), isFindMust, R.color.dividing_line_color);
                    } else {
                        if (!isFindMust) {
                        	Utils.showToast(item.getLable() + "未填写");
                        }
                        changeLayoutBackground(item.getMappingName(), isFindMust, R.color.red);
                        isFindMust = true;
                    }
                } else if (item.isMust()) {
                    changeLayoutBackground(item.getMappingName(), isFindMust, R.color.dividing_line_color);
                }
            }
            
            result = !isFindMust;
        } else {
            result = false;
        }
        
        return result;
    }
    
    /**
     * Recolors a row's underline and, while isFindMust is false, scrolls to it. So the view ends
     * on the first missing required row, or on the last required row checked when none is missing.
     * The scroll needs setScrollView to have been called.
     */
    private void changeLayoutBackground(String mappingName, boolean isFindMust, int color) {
        View view = getItemView(mappingName);
        if (view != null) {
            View lineView = view.findViewById(R.id.item_line);
            if (lineView != null) {
                lineView.setBackgroundColor(getResources().getColor(color));
            }
            if (scrollView != null && !isFindMust) {
                scrollView.scrollTo(0, view.getTop());
            }
        }
    }

    /**
     * 设置标签
     * 
     * @param selfTagArray
     */
    public void setTags(List<Tag> selfTagArray, View.OnClickListener onClickListener) {
        // The first call builds the tag row, but only once more than one row exists. Later calls
        // only refresh the tags and the count badge.
        if (viewMaps != null && viewMaps.size() > 1 && tagView == null) {
            addTagView(selfTagArray, onClickListener);
        } else if (tagView != null) {
            tagView.setTags(selfTagArray);
            tvTagNum.setText(selfTagArray == null || selfTagArray.size() == 0 ? "" : (selfTagArray.size() + ""));
        }
    }

    /**
     * 设置区域
     * 
     * @param area
     */
    public void setArea(String area) {
        // Keeps the text for isMustItemFill even when no district row exists yet.
        areaStr = area;
        if (areaTv != null) {
            areaTv.setText(areaStr);
        }
    }

    /**
     * 获取标签列表
     * 
     * @return
     */
    public List<Tag> getTags() {
        return tagView == null ? null : tagView.getTags();
    }

    /**
     * 设置参与人员
     * 
     * @param num
     * @param onClickListener
     */
    public void setPersonNum(int num, View.OnClickListener onClickListener) {
        // The first call builds the person row at commonItemCount once more than one row exists;
        // later calls only update the number.
        if (viewMaps != null && viewMaps.size() > 1 && personNumView == null) {
            addPersonView(num, onClickListener);
        } else if (personNumView != null) {
            personNumView.setText(num + "");
        }
    }

    /**
     * 设置产品数量
     * 
     * @param num
     */
    public void setProductNum(int num) {
        // Zero or a negative count shows blank text. Before addProductView has run, nothing
        // happens.
        if (this.productNumView != null) {
            if (num > 0) {
                this.productNumView.setText("" + num);
            } else {
                this.productNumView.setText("");
            }
        }
    }

    /**
     * 设置产品数量的变更提示（红色显示）
     * 
     * @param string
     */
    public void setProductChange(String string) {
        // Shows the given text in red in place of the product count.
        if (this.productNumView != null) {
            this.productNumView.setText(string);
            this.productNumView.setTextColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * Shows the icon and its vertical divider on an existing row and wires the icon's click;
     * unknown mapping names are ignored.
     */
    public void setLocationView(String mappingName, int resourceId, View.OnClickListener onClickListener) {
        if (viewMaps != null) {
            View view = viewMaps.get(mappingName);
            if (view != null) {
                ImageView imageView = (ImageView) view.findViewById(R.id.item_iv);
                if (imageView != null) {
                    imageView.setImageResource(resourceId);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setOnClickListener(onClickListener);
                }

                View lineView = view.findViewById(R.id.item_vertical_line);
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    
    /**
     * Bulk update. Each key with a row gets its text set, and items whose mapping name is a key
     * take that value. Unlike the single-key version, it does not touch entity or the text color.
     * datas and items must be non-null.
     */
    public void setItemData(Map<String, String> datas) {
        if (viewMaps != null) {
            // 批量设置数据
            for (Map.Entry<String, String> entry : datas.entrySet()) {
                View view = viewMaps.get(entry.getKey());
                if (view != null) {
                    TextView textView = (TextView) view.findViewById(R.id.item_value);
                    textView.setText(entry.getValue());
                }
            }
            // 保存数据到下次修改
            for (CustomItem item : items) {
                String mappingName = item.getMappingName();
                String value = datas.get(mappingName);
                if (value != null) {
                    item.setValue(value);
                }
            }
        }
    }
    
    
    /**
     * Hides the row through GONE, so it takes no space. Its item value is kept, and isMustItemFill
     * still checks it.
     */
    public void hideView(String mappingName) {
        if (viewMaps != null) {
            View view = viewMaps.get(mappingName);
            if (view!=null){
                view.setVisibility(GONE);
            }
        }
    }
    
    public void showView(String mappingName) {
        if (viewMaps != null) {
            View view = viewMaps.get(mappingName);
            if (view!=null){
                view.setVisibility(VISIBLE);
            }
        }
    }
    
    /**
     * 设置数据
     * 
     * @param mappingName
     * @param value
     */
    public void setItemData(String mappingName, String value) {
        if (viewMaps != null) {
            View view = viewMaps.get(mappingName);
            if (view != null) {
                TextView textView = (TextView) view.findViewById(R.id.item_value);
                textView.setText(value);
                textView.setTextColor(getResources().getColor(R.color.color_333333));
            }
            for (CustomItem item : items) {
                String tmpMappingName = item.getMappingName();
                if (mappingName.equals(tmpMappingName)) {
                    item.setValue(value);
                    entity.put(mappingName, value);
                }
            }
        }
    }

    /**
     * For a field shown by name but stored by id. The row shows mappingFieldValue, and entity gets
     * text under mappingName and mappingFieldValue under mappingFieldName. Example: ("ownerId",
     * "12", "ownerName", "Li") stores ownerId=12, ownerName=Li and shows Li. The item value
     * becomes mappingFieldValue.
     */
    public void setItemData(String mappingName, String text, String mappingFieldName, String mappingFieldValue) {
        if (viewMaps != null) {
            View view = viewMaps.get(mappingName);
            if (view != null) {
                TextView textView = (TextView) view.findViewById(R.id.item_value);
                textView.setText(mappingFieldValue);
            }
            for (CustomItem item : items) {
                String tmpMappingName = item.getMappingName();
                if (mappingName.equals(tmpMappingName)) {
                    item.setValue(mappingFieldValue);
                    entity.put(mappingName, text);
                    entity.put(mappingFieldName, mappingFieldValue);
                }
            }
        }
    }
    
    /**
     * 设置数据
     * 
     * @param mappingName
     * @param value
     */
    public void setItemData(String mappingName, String text, String value) {
        if (viewMaps != null) {
            View view = viewMaps.get(mappingName);
            if (view != null) {
                TextView textView = (TextView) view.findViewById(R.id.item_value);
                textView.setTextColor(mContext.getResources().getColor(R.color.black));
                textView.setText(value);
            }
            for (CustomItem item : items) {
                String tmpMappingName = item.getMappingName();
                if (mappingName.equals(tmpMappingName)) {
                    item.setValue(text);
                    entity.put(mappingName, text);
                }
            }
        }
    }

    /**
     * Entry point that rebuilds the whole form. The items passed in are changed in place: value,
     * id, editable flag and mapping name may all be rewritten. The items with rows then go through
     * the private addFromItem, common group first.
     */
    public void addFromItem(List<CustomItem> items, Map<String, String> entity, FragmentActivity fragmentActivity,
            int type) {
        this.fragmentActivity = fragmentActivity;
        this.items = items;
        this.entity = entity;
        this.customType = type;

        // The reset runs only when an earlier build registered rows. It drops old rows and
        // references, so setTags and setPersonNum will build new rows.
        if (viewMaps != null && viewMaps.size() > 0) {
            viewMaps.clear();
            removeAllViews();
            commonItemCount = 0;
            commonItems.clear();
            otherItems.clear();
            tagView = null;
            
            personNumView = null;
        }

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                CustomItem item = items.get(i);
                // 分割线不能为创建状态
                if (TextUtils.isEmpty(item.getLable()) || (type == CUSTOM_TYPE_CREATE && "splitline".equals(item.getFtype()))) {
                    continue;
                }

                if (isEditableCustmerName && "cust_id".equals(item.getMappingName())) {
                    item.setEditable(false);
                }

                if (isChangeCustmerMappingName && "cust_id".equals(item.getMappingName())) {
                    item.setMappingName("customerName");
                }
                
                if (entity != null) {
                    String value = entity.get(item.getMappingName());
                    // Outside contracts, an autocomplete item shows the name stored under its
                    // mappingFieldName. ownerId is the exception: it keeps the numeric id, parsed
                    // as a long, which the row turns into an employee name later.
                    if (Common.CustomItemType.AUTOCOMPLETE.getValue().equals(item.getFtype()) && Common.Module.CONTRACT.getValue() != module) {
                        value = entity.get(item.getMappingFieldName());
                        if ("ownerId".equals(item.getMappingName())) {
                            long id = Long.parseLong(entity.get(item.getMappingName()));
                            item.setId(id);
                            item.setValue(id+"");
                        }
                    }
                    
                    // A contact id of "0" means no contact, so the row shows nothing.
                    if ("contactId".equals(item.getMappingName()) && "0".equals(entity.get(item.getMappingName()))) {
                        value = "";
                    } else if ("followPeriod".equals(item.getMappingName()) && entity != null) {
                        value = entity.get("followPeriodVal");
                    } else if ("distributeDate".equals(item.getMappingName()) && entity != null) {
                        value = entity.get("lastFollowPeriodVal");
                    } else if ("distributeStatus".equals(item.getMappingName()) && entity != null) {
                        value = entity.get("distributeStatusVal");
                    } else if ("lastFollowPeriod".equals(item.getMappingName()) && entity != null) {
                        value = entity.get("lastFollowPeriodVal");
                    } else if ("activityId".equals(item.getMappingName()) && entity != null) {
                        value = entity.get("activityName");
                    } else if ("cust_pool".equals(item.getMappingName()) && value == null) {
                        value = entity.get("poolId");
                    }
                    if (value != null) {
                        // Number values drop a zero fraction and otherwise keep their exact
                        // decimal text. Example: "12.0" becomes "12", "1E3" becomes "1000", "1.50"
                        // stays "1.50". Dates, win rate and distribute status are left untouched.
                        if (Common.CustomItemType.NUMBER.getValue().equals(item.getFtype()) && !"createdDate".equals(item.getMappingName()) && !"updatedDate".equals(item.getMappingName())
                                && !"distributeStatus".equals(item.getMappingName()) && !"winRate".equals(item.getMappingName()) && StringUtils.hasLength(value)) {
                            double dValue = Double.valueOf(value);
                            if (Math.round(dValue) - dValue == 0) {
                                // 为整数
                                value = String.valueOf((long)dValue);
                            } else {
                                // 为小数
                                BigDecimal big = new BigDecimal(value);
                                value = big.toPlainString();
                            }
                        }
                        if (value == null) {
                            value = "";
                        }
                        item.setValue(value);
                    }
                }
                // Each group is sorted again after every addition, so at the end both are in
                // ascending sortOrder. Equal orders keep the input order, because Collections.sort
                // is stable.
                if (type == CUSTOM_TYPE_CREATE) {
                    
                    if (item.isCommon() || item.isMust()) {
                        commonItems.add(item);
                    } else {
                        otherItems.add(item);
                    }
                    
                    if (commonItems != null && commonItems.size() > 1) {
                        // 对commonItems进行排序
                        Collections.sort(commonItems, new SortOrderComparator());
                    }
                    if (otherItems != null && otherItems.size() > 1) {
                        // 对otherItems进行排序
                        Collections.sort(otherItems, new SortOrderComparator());
                    }
                } else {
                    // Edit and detail modes put every item into the main group. Only approval
                    // detail filters out items with neither an old nor a new value.
                    String valueNew = "";
                    if (entityNew != null) {
                        valueNew = entityNew.get(item.getMappingName());
                    }
                    if ((isApprovalDetail&& type == CUSTOM_TYPE_DETAIL && (StringUtils.hasLength(item.getValue()) || StringUtils.hasLength(valueNew) || "splitline".equals(item.getFtype()))) || !isApprovalDetail) {// 详情将有值的数据传递过去
                        commonItems.add(item);
                    }
                }
            }
        }
        
        // Filtering out empty items can leave splitlines with nothing between them or at the end;
        // these passes remove them.
        if (isApprovalDetail && type == CUSTOM_TYPE_DETAIL) {
            // 解决审核详情界面存在空值的情况下分割线会显示
            removeAdjacentSplitline(commonItems);
        }
        if ((type == CUSTOM_TYPE_DETAIL) || (type == CUSTOM_TYPE_EDIT)) {
            removeLastSplitline(commonItems);
        }
        
        // Common items go straight into this view. Other items, which only create mode collects,
        // go into one collapsible section built by addOtherLayout.
        addFromItem(commonItems, true);
        if (otherItems != null && otherItems.size() > 0) {
            addFromItem(otherItems, false);
        }
    }

    /**
     * Sets the new-value map and then builds. The four-argument overload leaves any entityNew from
     * an earlier call in place.
     */
    public void addFromItem(List<CustomItem> items, Map<String, String> entity, Map<String, String> entityNew,
            FragmentActivity fragmentActivity, int type) {
        this.entityNew = entityNew;
        addFromItem(items, entity, fragmentActivity, type);
    }

    /**
     * 解决审核详情界面存在空值的情况下分割线会显示的问题
     *
     */
    private void removeAdjacentSplitline(List<CustomItem> commonItems) {
        if (commonItems != null && commonItems.size() > 0) {
            for (int i = 0; i < commonItems.size();) {
                CustomItem customItem = commonItems.get(i);
                if ("splitline".equals(customItem.getFtype())) {
                    CustomItem nextCustItem = null;
                    int nextPosition = i + 1;
                    if (commonItems.size() > nextPosition) {
                        nextCustItem = commonItems.get(nextPosition);
                    }
                    if ((nextCustItem == null) || "splitline".equals(nextCustItem.getFtype())) {
                        commonItems.remove(customItem);
                    } else {
                        i++;
                    }
                } else {
                    i++;
                }
            }
        }
    }
    /**
     * Pops splitlines from the end until a real field is last or the list is empty.
     */
    private void removeLastSplitline(List<CustomItem> commonItems) {
        boolean flag = true;
        while(flag) {
            if (commonItems!=null&&commonItems.size() > 0) {
                CustomItem customItem = commonItems.get(commonItems.size() - 1);
                if ("splitline".equals(customItem.getFtype())) {
                    commonItems.remove(customItem);
                } else {
                    flag = false;
                }
            } else {
                flag = false;
            }
        }
        
    }

    /**
     * Returns the value of the first item with this mapping name, or null. It scans every item
     * given to addFromItem, with or without a row, so items must already be set.
     */
    public String getItemValueByMappingName(String name) {
        for (CustomItem item : items) {
            if (item.getMappingName().equals(name)) {
                return item.getValue();
            }
        }
        return null;
    }
    
    /**
     * Inflates a row for each item into this view, or into a new collapsible section when isCommon
     * is false. Rows of the common group also advance commonItemCount.
     */
    private void addFromItem(List<CustomItem> items, boolean isCommon) {
        // 是否拆分为另外一个布局
        LinearLayout rootLayout = null;
        if (!isCommon) {
            rootLayout = addOtherLayout();
        }
        
        if (rootLayout == null) {
            rootLayout = this;
        }
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                CustomItem item = items.get(i);
                // Lets the count step below detect whether a product row already counted itself
                // during this item.
                int countBefore = commonItemCount;
                
                boolean isSplitLine = true;

                // Detail mode renders every item as a read-only label, whatever its type.
                if (customType != CUSTOM_TYPE_CREATE && customType != CUSTOM_TYPE_EDIT) {
                    isSplitLine = isSplitLine(items, i);
                    addLabelView(item, rootLayout, isSplitLine);
                } else {
                    /**需要在添加布局之前设置好item的值**/
                    if (item.isHas_default_value()) {
                        if (!TextUtils.isEmpty(item.getDefaultValue())) {
                            if (TextUtils.isEmpty(item.getValue())) {
                                if (!"gender".equals(item.getMappingName())||("gender".equals(item.getMappingName()) && customType ==CUSTOM_TYPE_CREATE)) {
                                    item.setValue(item.getDefaultValue());
                                }
                                if ("gender".equals(item.getMappingName()) && customType ==CUSTOM_TYPE_CREATE) {
                                    item.setValue("男");
                                }
                                
                            }
                        }
                    }
                    // 创建时最后一项不显示分割线
                    if (customType == CUSTOM_TYPE_CREATE && (items!=null && items.size()-1 == i)) {
                        isSplitLine = isCreateSplitLine(items, i);
                    } else {
                        isSplitLine = isSplitLine(items, i);
                    }
                    
                    // 添加布局
                    if (!item.isEditable()) {
                        addLabelView(item, rootLayout, isSplitLine);
                    } else if ("district".equals(item.getMappingName())) {
                        addArea(item, rootLayout, isSplitLine);
                    } else if (item.getFtype().equals(Common.CustomItemType.TEXT.getValue()) 
                    		|| item.getFtype().equals(Common.CustomItemType.TEXTAREA.getValue())
                    		|| item.getFtype().equals(Common.CustomItemType.NUMBER.getValue())
                    		|| item.getFtype().equals(Common.CustomItemType.PHONE.getValue())){
                        addEditView(item, rootLayout, isSplitLine);
                    } else if (item.getFtype().equals(Common.CustomItemType.DATE.getValue()) || item.getFtype().equals(Common.CustomItemType.TIME.getValue()) || item.getFtype().equals(Common.CustomItemType.DT.getValue())
                    		|| item.getFtype().equals(Common.CustomItemType.COMBOBOX.getValue()) || item.getFtype().equals(Common.CustomItemType.AUTOCOMPLETE.getValue())
                    		|| item.getFtype().equals(Common.CustomItemType.FDATE.getValue()) || item.getFtype().equals(Common.CustomItemType.FTIME.getValue()) 
                            || item.getFtype().equals(Common.CustomItemType.FDT.getValue())){
                        addSelectView(item, rootLayout, isSplitLine);
                    } else if (item.getFtype().equals("splitline")){
                        addDividingLine(item, rootLayout);
                    } else if (item.getFtype().equals(Common.CustomItemType.CHECKBOX.getValue())) {
                        addCheckBoxView(item, rootLayout, isSplitLine);
                    } else {
                        // 未知类型不添加布局，也不计数
                        continue;
                    }
                    
                }
                // commonItemCount is the insertion index used by addPersonView and addProductView,
                // placing those rows right after the common fields. A product row has counted
                // itself already.
                if (isCommon && commonItemCount == countBefore) {
                    commonItemCount++;
                }
            }
        }
    }
    /**
     * A checkbox row opens CheckboxActivity on tap. The row label is stored as the value view's
     * tag, so the picker's answer can be matched back to this row.
     */
    private void addCheckBoxView(CustomItem item, LinearLayout rootLayout, boolean isSplitLine) {
        View view = inflater.inflate(R.layout.item_checkbox, null);
        TextView checkboxName = (TextView) view.findViewById(R.id.item_name);
        TextView checkboxValue = (TextView) view.findViewById(R.id.item_value);
        View mLine = view.findViewById(R.id.item_line);
        viewMaps.put(item.getMappingName(), view);
        checkboxValue.setTag(item.getLable());
        
        if (!isSplitLine) {
            mLine.setBackgroundResource(R.color.white);
        }
        
        checkboxName.setText(item.getLable() + "");
        if (!TextUtils.isEmpty(item.getValue())) {
            // The stored value is a comma list of option ids; the row shows the matching option
            // labels instead.
            checkboxValue.setText(handleMultiId2String(item.getValues(),item.getValue()) + "");
        }
        
        
        if (item.isMust()) {
            checkboxValue.setHint("请选择" + item.getLable());
            checkboxValue.setHintTextColor(mContext.getResources().getColor(R.color.color_999999));
        }
        // The bus subscription is made before the picker starts, so its answer is not missed.
        view.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                handleMultiDataBack(item, checkboxValue);
                Intent intent = new Intent(mContext,CheckboxActivity.class);
                intent.putExtra("title", item.getLable());
                intent.putExtra("data", (ArrayList<CheckboxItem>)encapsoluteValuesToList(item));
                mContext.startActivity(intent);
                
            }


        });
        rootLayout.addView(view);
    }
    /**
     * Each tap releases the RxBus subscription of the tap before, and the subscription is released
     * when its picker answers or this view is detached; it only applies events whose flag equals
     * this row's label.
     */
    private void handleMultiDataBack(final CustomItem item, final TextView checkboxValue) {
        if (checkboxSubscription != null) {
            checkboxSubscription.unsubscribe();
        }
        checkboxSubscription = RxBus.getDefault().toObservable(CheckboxEvent.class)
        .subscribe(new Subscriber<CheckboxEvent>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(CheckboxEvent checkboxEvent) {
                // Builds comma lists of the checked labels and ids, then trims the trailing comma.
                // Example: checked (1, "A") and (3, "C") give "A,C" and "1,3"; nothing checked
                // leaves both empty.
                String checkItemNames = "";
                String checkItemIds = "";
                for (int i = 0; i < checkboxEvent.getmData().size(); i++) {
                    if (checkboxEvent.getmData().get(i).isChecked()) {
                        checkItemNames+=checkboxEvent.getmData().get(i).getLabel()+",";
                        checkItemIds+=checkboxEvent.getmData().get(i).getId()+",";
                    }
                }
                if (!TextUtils.isEmpty(checkItemNames)) {
                    checkItemNames = checkItemNames.substring(0, checkItemNames.length() - 1);
                }
                if (!TextUtils.isEmpty(checkItemIds)) {
                    checkItemIds = checkItemIds.substring(0, checkItemIds.length() - 1);
                }
                // Events whose flag is another row's label are ignored, and the subscription stays
                // open for the right answer.
                if (checkboxEvent.getFlag().equals((String)checkboxValue.getTag())) {
                    
                    checkboxValue.setText(checkItemNames);
                    // The row shows labels in picker order, while the item stores the ids after
                    // StringUtils.sortById.
                    item.setValue(StringUtils.sortById(checkItemIds));
                    // Ends this subscriber after the first matching answer. The field still holds
                    // it, and the next tap or detach unsubscribes it again.
                    unsubscribe();
                }
            }            
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        if (checkboxSubscription != null) {
            checkboxSubscription.unsubscribe();
        }
        super.onDetachedFromWindow();
    }
  
    /**
     * Turns each option map into a CheckboxItem, with its id made integral and its text from the
     * "lable" key. Maps without "lable" are dropped, and id keys are read in either order because
     * the same object is filled. Options whose ids are in the item's value are then marked
     * checked.
     */
    private List<CheckboxItem> encapsoluteValuesToList(final CustomItem item) {
        List<CheckboxItem> mCheckboxItems = new ArrayList<CheckboxItem>();
        for (int i = 0; i < item.getValues().size(); i++) {
            Map<String, Object>  map = item.getValues().get(i);
            CheckboxItem sortItem = new CheckboxItem();
            Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                String key = next.getKey();
                if ("id".equals(key)) {
                    String handleScienceNumToString = handleScienceNumToString(next.getValue()+"");
                    sortItem.setId(Long.parseLong(handleScienceNumToString));
                }
                if ("lable".equals(next.getKey())) {
                    sortItem.setLabel(next.getValue()+"");
                    mCheckboxItems.add(sortItem);
                }

            } 
            
        }
        handleDataSelect(item,mCheckboxItems);
        return mCheckboxItems;
    }


    @NonNull
    private String handleScienceNumToString(String scienceNum) {
        BigDecimal bd=new BigDecimal(""+scienceNum);
        return String.valueOf(bd.longValue());
    }
    /**
     * 将传入的item中选取的数据，转换成已选择状态
     * @param item
     * @param mCheckboxItems
     */
    private void handleDataSelect(final CustomItem item, List<CheckboxItem> mCheckboxItems) {
        if (!TextUtils.isEmpty(item.getValue())) {
            String[] items = item.getValue().split(",");
            for (int i = 0; i < mCheckboxItems.size(); i++) {
                CheckboxItem checkboxItem = mCheckboxItems.get(i);
                if (isChecked(items,checkboxItem.getId()+"")) {
                    checkboxItem.setChecked(true);
                }
            }
        }
        
    }
    /**
     * Each stored id is normalized before comparing, so "3.0" matches the option id "3".
     */
    private boolean isChecked(String[] items, String id) {
        for (int i = 0; i < items.length; i++) {
            if (handleScienceNumToString(items[i]).equals(id)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Maps a comma list of ids to a comma list of labels, in option order rather than stored
     * order. Example: options 1 A, 2 B, 3 C with value "3,1" give "A,C". Option ids are normalized
     * but stored ids are compared as they are.
     */
    private String handleMultiId2String(List<Map<String,Object>> values, String value){
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        
        String[] idArray = value.split(",");
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < values.size(); i++) {
            if (isConstains(handleScienceNumToString(values.get(i).get("id")+""),idArray)) {
                sb.append(values.get(i).get("lable")+",");
            }
        }
        
        return sb.toString().length()==0?"":sb.toString().substring(0, sb.toString().length()-1);
    }
    /**
     * 查看id是否在idArray中
     * @param id
     * @param idArray
     * @return
     */
    private boolean isConstains(String id, String[] idArray) {
        for (String item : idArray) {
            if (id.equals(item)) {
                return true;
            }
        }
        return false;
    }
    /**
     * 根据idValue值返回对应得名字
     * @param values
     * @param idValue
     * @return
     */
    private String getValuesById(List<Map<String,Object>> values, String idValue){
        if (values != null && !TextUtils.isEmpty(idValue)) {
            for (int i = 0; i < values.size(); i++) {
                String valuesId = values.get(i).get("id")+"";
                String newValue = handleScienceNumToString(valuesId);
                if (idValue.equals(newValue)) {
                    return (String)values.get(i).get("lable");
                }
            }
        }
        return null;
    }
    /**
     * A row's divider is hidden only when the next item is a splitline; the last row keeps its
     * divider.
     */
    private boolean isSplitLine(List<CustomItem> items, int position) {
        CustomItem item = null;
        boolean isSplitLine = true;
        if ((position + 1) < items.size()) {
            item = items.get(position + 1);
        }

        if (item!= null && "splitline".equals(item.getFtype())) {
            isSplitLine = false;
        }
        return isSplitLine;
    }
    
    /**
     * False only for the last position in create mode.
     */
    private boolean isCreateSplitLine(List<CustomItem> items, int position) {
        boolean isSplitLine = true;
        if (customType == CUSTOM_TYPE_CREATE && (items!=null && items.size()-1 == position)) {
            isSplitLine = false;
        }
        return isSplitLine;
    }

    /**
     * The splitline label is shown as a section title. These rows are not registered in viewMaps,
     * so the getters and setters cannot find them.
     */
    private void addDividingLine(CustomItem item, LinearLayout rootLayout){
    	View view = inflater.inflate(R.layout.item_dividing_line, null);
    	TextView textView = (TextView) view.findViewById(R.id.cust_item_splitline);
    	textView.setText(item.getLable());
    	rootLayout.addView(view);
    }
    
    /**
     * Builds an input row whose text watchers keep the item value in step with each keystroke.
     * Behaviour depends on the mapping name (phone formats, a per-person price calculation for
     * people, digit-only keys) and on the type (length limit, decimal keys).
     */
    private void addEditView(final CustomItem item, LinearLayout rootLayout, boolean isSplitLine) {
        View view = inflater.inflate(R.layout.item_edittext, null);
        TextView textName = (TextView) view.findViewById(R.id.item_name);
        final EditText textValue = (EditText) view.findViewById(R.id.item_value);
        // Only these two amount fields show the unit suffix set through setUnit.
        if (item.getMappingName().equals("salesAmount") || "chargeAmount".equals(item.getMappingName())) {
            TextView unitTv = (TextView) view.findViewById(R.id.unit_tv);
            unitTv.setVisibility(View.VISIBLE);
            unitTv.setText(getUnit());
        }
        ImageView helpImg = (ImageView) view.findViewById(R.id.help_img);
        // Reports edit-mode focus to MobileUtil. A view holds one focus listener, so for
        // isCheckRepeat items the listener set further down replaces this one.
        textValue.setOnFocusChangeListener(new OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (customType == CUSTOM_TYPE_EDIT) {
                        MobileUtil.mobileClickEdit(item.getMappingName(), module);
                    }
                }
            }
        });
        
        // Mobile numbers are formatted as typed (format 0), while the item stores
        // StringUtils.getCleanNumber of the text.
        if ("mobile".equals(item.getMappingName())) {
            textValue.setSingleLine();
            textValue.addTextChangedListener(new PhoneNumberTextWatcher(textValue, 0) {
                @Override
                public void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    item.setValue(StringUtils.getCleanNumber(s.toString()));
                }
            });
        } else if ("tel".equals(item.getMappingName()) || "fax".equals(item.getMappingName()) || "compTel".equals(item.getMappingName()) || "compFax".equals(item.getMappingName())) {
            textValue.addTextChangedListener(new PhoneNumberTextWatcher(textValue, 1) {
                @Override
                public void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    item.setValue(StringUtils.getCleanNumber(s.toString()));
                }
            });
        } else {
            // Head count drives the price fields. Clearing it shows a toast and blanks amount and
            // payment when any item is priced per person ("人").
            if ("people".equals(item.getMappingName())) {
                textValue.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        if (TextUtils.isEmpty(textValue.getText().toString())) {
                            Utils.showToast("人数最少为1");
                            for (CustomItem item1 : items) {
                                if ("人".equals(item1.getPeople())) {
                                    setItemData("amount", "");
                                    setItemData("payment", "");
                                }
                            }
                        }
                        // Keeps the cursor at the end after each change.
                        textValue.setSelection(charSequence.length());
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // With a per-person price, amount and payment become head count times
                        // price, formatted with ###,###.00; for example, 3 people at a price of
                        // "200" give 600. Empty or non-numeric text throws inside this try, so the
                        // item keeps its earlier value.
                        try {
                            if (editable != null) {
                                Integer people = Integer.valueOf(textValue.getText().toString());
                                View view = viewMaps.get("payment");
                                if (view != null) {
                                    View textView = view.findViewById(R.id.item_value);
                                    if (textView != null) {
                                        TextView textView1 = (TextView) textView;
                                        for (CustomItem item1 : items) {
                                            if (!TextUtils.isEmpty(item1.getMoney()) & "人".equals(item1.getPeople())) {
                                                Double payment = Double.valueOf(item1.getMoney());
                                                setItemData("amount", OppoUtil.numberFormat(new BigDecimal(people * payment), "###,###.00"));
                                                setItemData("payment", OppoUtil.numberFormat(new BigDecimal(people * payment), "###,###.00"));
                                            }
                                        }

                                    }

                                }
                                item.setValue(people + "");
                            }
                        }catch (Exception e){
                            
                        }
                    }
                });
            } else {
                textValue.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        if (item.getFtype().equals(Common.CustomItemType.TEXTAREA.getValue())) {
                            textValue.getLineCount();
                        }
                    }

                    // A lone "." in a number field is cleared. setText runs this watcher again,
                    // and the item ends with the empty text.
                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (item.getFtype().equals(Common.CustomItemType.NUMBER.getValue()) && ".".equals(editable.toString())) {
                            textValue.setText("");
                        }
                        item.setValue(editable.toString());
                    }
                });
            }
        }
            
        View mLine = view.findViewById(R.id.item_line);
        if (!isSplitLine) {
            mLine.setBackgroundResource(R.color.white);
        }
        textName.setText(item.getLable() == null ? "" : item.getLable());
        // The initial text is set after the watchers are attached, so it passes through them;
        // phone values get formatted and stored in cleaned form.
        textValue.setText(item.getValue() == null ? "" : item.getValue());
        // Text areas are multi-line with 500 characters at most; all other types are single-line
        // with 100 at most.
        if (Common.CustomItemType.TEXTAREA.getValue().equals(item.getFtype())) {
            textValue.setSingleLine(false);
            textValue.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
        } else {
            textValue.setSingleLine(true);
            textValue.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
            // Number types and these cost fields accept unsigned decimals only.
            if (item.getFtype().equals(Common.CustomItemType.NUMBER.getValue()) || "actualCost".equals(item.getMappingName()) || "expectedIncome".equals(item.getMappingName()) || "cost".equals(item.getMappingName())) {
                textValue.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                textValue.setKeyListener(new DigitsKeyListener(false, true));
            }
            
            // These fields, including head count, accept the digits 0 to 9 only, replacing the
            // decimal listener where both apply.
            if ("inviteNum".equals(item.getMappingName()) || "tel".equals(item.getMappingName())
                    || "mobile".equals(item.getMappingName()) || "actualNum".equals(item.getMappingName())|| "benefitsEndDate".equals(item.getMappingName())) {
                textValue.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            }
            
            if ("people".equals(item.getMappingName())) {
                textValue.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            }
            
            // A charge amount of "0" is shown empty with the required hint.
            if ("chargeAmount".equals(item.getMappingName()) && "0".equals(item.getValue())) {
                textValue.setText("");
                textValue.setHint(getResources().getString(R.string.customer_required));
            }

        }
        
        if (item.isMust()) {
            textValue.setHint(getResources().getString(R.string.customer_required));
            
        }
        
        
        // Lets the listener check the field for duplicates when the user leaves it.
        if (item.isCheckRepeat()) {
            textValue.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus && mPromptChangeListener != null) {
                        mPromptChangeListener.onPrompt(item.getMappingName(), item.getValue());
                    }
                }
            });
        }
        
        if(changeTextOrLineColorListener != null){
            changeTextOrLineColorListener.setTextColorAndLineColor(null, textName, textValue);
        }
       
        textValue.setContentDescription(item.getLable());
        rootLayout.addView(view);
        // Registered only after it is added, so listeners called from here on can look it up.
        viewMaps.put(item.getMappingName(), view);
        
        handleHelpShowAndClick(item,helpImg);

        if (dataItemInfoListener != null) {
            dataItemInfoListener.itemInfo(view, item, textName.getText().toString(), textValue.getText().toString());
        }
    }
    
    /**
     * Builds a read-only row. Switch fields get a disabled switch, productName gets the product
     * row, an edit-mode applyForm gets a selector, and splitline and district get their own rows.
     * All else becomes a label whose text depends on type and mapping name and, in an approval
     * detail, shows the change against entityNew.
     */
    private void addLabelView(CustomItem item, LinearLayout rootView, boolean isSplitLine) {
        if ("needApply".equals(item.getMappingName()) || "needCharge".equals(item.getMappingName())) {
            View view = inflater.inflate(R.layout.item_switchview, null);
            TextView selectName = (TextView) view.findViewById(R.id.item_name);
            ShSwitchView shSwitchView = (ShSwitchView) view.findViewById(R.id.item_value);
            View mLine = view.findViewById(R.id.item_line);
            if (!isSplitLine) {
                mLine.setBackgroundResource(R.color.white);
            }
            selectName.setText(item.getLable() == null ? "" : item.getLable());
            if (customType == CUSTOM_TYPE_DETAIL) {
                selectName.setTextColor(getResources().getColor(R.color.color_999999));
            }

            List<Map<String, Object>> values = item.getValues();
            if (values != null && values.size() > 0) {
                for (int i = 0; i < values.size(); i++) {
                    // Option ids may come as decimals such as "1.0", so each is made integral
                    // before matching the stored value.
                    String id = String.valueOf(new BigDecimal(String.valueOf(values.get(i).get("id"))).longValue());
                    if(StringUtils.hasLength(id) && id.equals(item.getValue())){
                        if("是".equals(String.valueOf(values.get(i).get("lable")))){
                            shSwitchView.setOn(true);
                        }else{
                            shSwitchView.setOn(false);
                        }
                    }
                }
            }

            shSwitchView.setEnabled(false);
           
            view.setContentDescription(item.getLable());
            rootView.addView(view);
            viewMaps.put(item.getMappingName(), view);
            if (dataItemInfoListener != null) {
                dataItemInfoListener.itemInfo(view, item, selectName.getText().toString(), shSwitchView.isOn() ? "是" : "否");
            }
        } else if ("productName".equals(item.getMappingName())) {
            // The product row inserts itself at commonItemCount and counts itself there, which is
            // why the caller checks countBefore.
            addProductView("productName");
        } else if (customType == CUSTOM_TYPE_EDIT && "applyForm".equals(item.getMappingName())) {
            // Clears the edit flag passed to the form settings screen. Nothing shown sets it back
            // to true, so it stays false for later builds.
            isEdit = false;
            addSelectView(item, rootView, isSplitLine);
            return;
        } else if (item.getFtype().equals("splitline")){
            addDividingLine(item, this);
        } else if ("district".equals(item.getMappingName())) {
            addArea(item, rootView, isSplitLine);
        } else {
            
            View view = inflater.inflate(R.layout.item_label, null);
            TextView labelName = (TextView) view.findViewById(R.id.item_name);
            TextView labelValue = (TextView) view.findViewById(R.id.item_value);
            ImageView helpImg = (ImageView) view.findViewById(R.id.help_img);
            // Read-only phone numbers are shown in the same formats as in their input rows.
            if ("mobile".equals(item.getMappingName())) {
                labelValue.addTextChangedListener(new PhoneNumberTextWatcher(labelValue, 0));
            } else if ("tel".equals(item.getMappingName()) || "fax".equals(item.getMappingName()) || "compTel".equals(item.getMappingName()) || "compFax".equals(item.getMappingName())) {
                labelValue.addTextChangedListener(new PhoneNumberTextWatcher(labelValue, 1));
            }
            View mLine = view.findViewById(R.id.item_line);
            if (!isSplitLine) {
                mLine.setBackgroundResource(R.color.white);
            }
            if ((customType != CUSTOM_TYPE_DETAIL)) {
                // 非详情时使用深色文字
                labelName.setTextColor(mContext.getResources().getColor(R.color.color_000000));
                labelValue.setTextColor(mContext.getResources().getColor(R.color.color_333333));
            }
            labelName.setText(item.getLable() == null ? "" : item.getLable());
            String value = "";
            String valueNew = "";
            if (entityNew != null) {
                valueNew = entityNew.get(item.getMappingName());
            }
            if (item.getFtype().equals(Common.CustomItemType.COMBOBOX.getValue()) && item.getValues() != null) {
                if ("gender".equals(item.getMappingName())) {
                    value = item.getValue();
                } else if ("deptName".equals(item.getMappingName())) {
                    if (item.getValue() == null) {
                        value = DataUtils.getUserDeptName();
                    } else {
                        value = item.getValue();
                    }
                } else {
                    // Several ids (a sign-up form's items) are shown by their labels, as a checkbox's are.
                    value = StringUtils.hasLength(item.getValue()) && item.getValue().contains(",") ? handleMultiId2String(item.getValues(), item.getValue()) : getSelectorText(item);
                    // Also writes the normalized new id back into entityNew.
                    valueNew = getSelectorText(item, valueNew);
                    if ("cust_pool".equals(item.getMappingName()) && TextUtils.isEmpty(value) && entity != null) {
                        value = entity.get("poolName");
                    }
                }
            } else if (item.getFtype().equals(Common.CustomItemType.FDT.getValue())) {
                if (StringUtils.hasLength(item.getValue())) {
                    value = DateUtils.stringTimeToDate(item.getValue(), "yyyy-MM-dd HH:mm");
                } else {
                    value = "";
                }
                if (!TextUtils.isEmpty(valueNew)) {
                    valueNew = DateUtils.stringTimeToDate(valueNew, "yyyy-MM-dd HH:mm");
                } else {
                    valueNew = "";
                }
            } else if (item.getFtype().equals(Common.CustomItemType.FDATE.getValue())) {
                if (StringUtils.hasLength(item.getValue())) {
                    value = DateUtils.stringTimeToDate(item.getValue(), "yyyy-MM-dd");
                } else {
                    value = "";
                }
                if (StringUtils.hasLength(valueNew)) {
                    valueNew = DateUtils.stringTimeToDate(valueNew, "yyyy-MM-dd");
                } else {
                    valueNew = "";
                }
            } else if (item.getFtype().equals(Common.CustomItemType.FTIME.getValue())) {
                if (StringUtils.hasLength(item.getValue())) {
                    value = DateUtils.stringTimeToDate(item.getValue(), "HH:mm");
                } else {
                    value = "";
                }
                if (StringUtils.hasLength(valueNew)) {
                    valueNew = DateUtils.stringTimeToDate(valueNew, "HH:mm");
                } else {
                    valueNew = "";
                }
            } else {
                if (item.getValue() == null) {
                    value = "";
                } else {
                    value = item.getValue();
                }

                if (valueNew == null) {
                    valueNew = "";
                }
            }
            // People fields hold employee ids and show names; a lookup result of "0" or "-1" is
            // shown blank.
            if ("createdBy".equals(item.getMappingName()) || "updatedBy".equals(item.getMappingName()) || "ownerId".equals(item.getMappingName())) {
                value = DataUtils.getEmployeeName(NumberUtils.parseLong(item.getValue()));
                valueNew = DataUtils.getEmployeeName(NumberUtils.parseLong(valueNew));
                if ("0".equals(value) || "-1".equals(value)) {
                    value = "";
                }
                
                if ("0".equals(valueNew) || "-1".equals(valueNew)) {
                    valueNew = "";
                }
            } else if ("salesAmount".equals(item.getMappingName()) || "total".equals(item.getMappingName()) || "chargeAmount".equals(item.getMappingName())) {
                if (StringUtils.hasLength(value)) {
                    value = OppoUtil.numberFormat(new BigDecimal(value), "###,###.##") + getUnit();
                }
                
                if (StringUtils.hasLength(valueNew)) {
                    valueNew = OppoUtil.numberFormat(new BigDecimal(valueNew), "###,###.##") + getUnit();
                }
                
            }
            // Checkbox values are id lists and are shown as labels in option order.
            if (item.getFtype().equals(Common.CustomItemType.CHECKBOX.getValue())) {
                value = handleMultiId2String(item.getValues(),value);
                valueNew = handleMultiId2String(item.getValues(),valueNew);
            }
            
            if (value == null) {
                value = "";
            }
            
            // In an approval detail, a changed field shows both texts. Example: old "A" and new
            // "B" give "A\nB", with A struck through and B in red. An empty old value shows as
            // "无内容". An empty new value, or the created and updated dates, show only the old text.
            if (customType == CUSTOM_TYPE_DETAIL && entityNew != null && !value.equals(valueNew)) {
                if (TextUtils.isEmpty(value)) {
                    value = "无内容";
                }
                
                if (TextUtils.isEmpty(valueNew)) {
                    valueNew = "";
                }

                if (!TextUtils.isEmpty(valueNew) && !"createdDate".equals(item.getMappingName()) && !"updatedDate".equals(item.getMappingName())) {
                    SpannableString ss = new SpannableString(value + "\n" + valueNew);
                    ss.setSpan(new StrikethroughSpan(), 0, value.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), (value + "\n").length(), ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    labelValue.setText(ss);
                } else {
                    labelValue.setText(value);
                }
            } else {
                labelValue.setText(value);
            }
            if(changeTextOrLineColorListener != null){
                changeTextOrLineColorListener.setTextColorAndLineColor(mLine, labelName, labelValue);
            }
            // 客户合作状态，如果后台未返回数据，前台默认显示【未开户】未选择
            if ("cstName".equals(item.getMappingName())) {
                if (TextUtils.isEmpty(value)) {
                    labelValue.setText(R.string.customer_cooperationStatus_not);
                    if (item.isMust() && customType == CUSTOM_TYPE_CREATE) {
                        try {
                            List<Map<String, Object>> values = item.getValues();
                            if (values != null && values.size() > 0) {
                                for (int i = 0; i < values.size(); i++) {
                                    String lable = String.valueOf(values.get(i).get("lable"));
                                    if (mContext.getString(R.string.customer_cooperationStatus_not).equals(lable)) {
                                        String id = String.valueOf(new BigDecimal(String.valueOf(values.get(i).get("id"))).longValue());
                                        item.setValue(id);
                                        break;
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            labelValue.setContentDescription(item.getLable());
            rootView.addView(view);
            viewMaps.put(item.getMappingName(), view);
            
            handleHelpShowAndClick(item,helpImg);

            if (dataItemInfoListener != null) {
                dataItemInfoListener.itemInfo(view, item, labelName.getText().toString(), labelValue.getText().toString());
            }
        }
    }

    /**
     * Builds a tappable row. Switch fields store the id of the option labelled "是" or of the other
     * option. Other types open a list dialog, a date picker, the form settings screen or a search,
     * and combobox values get defaults for deptId, status, deptName and chargeMode before display.
     */
    private void addSelectView(final CustomItem item, LinearLayout rootLayout, boolean isSplitLine) {
        if ("needApply".equals(item.getMappingName()) || "needCharge".equals(item.getMappingName())) {
            View view = inflater.inflate(R.layout.item_switchview, null);
            TextView selectName = (TextView) view.findViewById(R.id.item_name);
            ShSwitchView shSwitchView = (ShSwitchView) view.findViewById(R.id.item_value);
            View mLine = view.findViewById(R.id.item_line);
            if (!isSplitLine) {
                mLine.setBackgroundResource(R.color.white);
            }
            selectName.setText(item.getLable() == null ? "" : item.getLable());
            List<Map<String, Object>> values = item.getValues();
            // Any option not labelled "是" becomes noId, and the last one wins. A missing option
            // leaves its id at 0, which is then stored on a flip.
            long yesId = 0,noId = 0;
            if (values != null && values.size() > 0) {
                for (int i = 0; i < values.size(); i++) {
                    BigDecimal decimal = new BigDecimal(String.valueOf(values.get(i).get("id")));
                    String id = String.valueOf(decimal.longValue());
                    if("是".equals(String.valueOf(values.get(i).get("lable")))){
                        yesId = decimal.longValue();
                    }else{
                        noId = decimal.longValue();
                    }
                    
                    if(StringUtils.hasLength(id) && id.equals(item.getValue())){
                        if("是".equals(String.valueOf(values.get(i).get("lable")))){
                            
                            shSwitchView.setOn(true);
                        }else{
                            shSwitchView.setOn(false);
                            
                        }
                    }
                }
            }
            final String yId = String.valueOf(yesId);
            final String nId = String.valueOf(noId);
            shSwitchView.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {

                @Override
                public void onSwitchStateChange(ShSwitchView view, boolean isOn) {
                    if (dataItemSelectChangeListener != null) {
                        dataItemSelectChangeListener.changed(item, isOn ? "是" : "否");
                    }
                    item.setValue(isOn ? yId : nId);
                }
            });

            // In edit mode the switch follows the editable flag; in create mode it is always
            // enabled.
            if (customType == CUSTOM_TYPE_EDIT) {
                shSwitchView.setEnabled(item.isEditable());
            }

            view.setContentDescription(item.getLable());
            rootLayout.addView(view);
            viewMaps.put(item.getMappingName(), view);
            if (dataItemInfoListener != null) {
                dataItemInfoListener.itemInfo(view, item, selectName.getText().toString(), shSwitchView.isOn() ? "是" : "否");
            }
        } else {
            
            View view = inflater.inflate(R.layout.item_select, null);
            final TextView selectName = (TextView) view.findViewById(R.id.item_name);
            final TextView selectValue = (TextView) view.findViewById(R.id.item_value);
            ImageView helpImg = (ImageView) view.findViewById(R.id.help_img);
            View mLine = view.findViewById(R.id.item_line);
            if (!isSplitLine) {
                mLine.setBackgroundResource(R.color.white);
            }
            selectName.setText(item.getLable() == null ? "" : item.getLable());

            String value = null;
            if (item.getFtype().equals(Common.CustomItemType.COMBOBOX.getValue())) {
                
                // An empty department defaults to the user's department id, and an empty status
                // defaults to "0".
                if ("deptId".equals(item.getMappingName()) && item.getValue() == null) {
                    Long deptId = DataUtils.getUserDeptId();
                    if (deptId != null) {
                        item.setValue(String.valueOf(deptId));
                    }
                }
                if ("status".equals(item.getMappingName()) && item.getValue() == null) {
                    item.setValue(String.valueOf(0));
                }

                if ("gender".equals(item.getMappingName())) {
                    value = item.getValue();
                } else if ("deptName".equals(item.getMappingName())) {
                    // A null deptName takes the user's department. A label value is turned into
                    // its option id by setDeptname. When no option label matches, the name and id
                    // come from entity's deptName and deptId.
                    if (item.getValue() == null) {
                        item.setValue(DataUtils.getUserDeptId() + "");
                        value = DataUtils.getUserDeptName();
                    } else {
                        if (!StringUtils.hasLength(setDeptname(item))) {
                            value = entity.get("deptName");
                            item.setValue(entity.get("deptId"));
                        } else {
                            value = getSelectorText(item);
                        }
                    }
                } else if ("chargeMode".equals(item.getMappingName()) && item.getValue() == null) {
                    List<Map<String, Object>> items = item.getValues();
                    if (items != null && items.size() > 0) {
                        value = String.valueOf(items.get(0).get("lable"));
                        BigDecimal bd = new BigDecimal(String.valueOf(items.get(0).get("id")));
                        item.setValue(String.valueOf(bd.longValue()));
                    }
                } else {
                    value = getSelectorText(item);
                    if ("cust_pool".equals(item.getMappingName()) && TextUtils.isEmpty(value) && entity != null) {
                        value = entity.get("poolName");
                    }
                }
            } else if (item.getFtype().equals(Common.CustomItemType.FDT.getValue())) {
                if (StringUtils.hasLength(item.getValue())) {
                    value = DateUtils.stringTimeToDate(item.getValue(),"yyyy-MM-dd HH:mm");
                } else {
                    value = "";
                }
            } else if (item.getFtype().equals(Common.CustomItemType.FDATE.getValue())) {
                if (StringUtils.hasLength(item.getValue())) {
                    value= DateUtils.stringTimeToDate(item.getValue(),"yyyy-MM-dd");
                } else {
                    value = "";
                }
            } else if (item.getFtype().equals(Common.CustomItemType.FTIME.getValue())) {
                if (StringUtils.hasLength(item.getValue())) {
                    value= DateUtils.stringTimeToDate(item.getValue(),"HH:mm");
                } else {
                    value = "";
                }
            } else {
                if (item.getValue() == null) {
                    value = "";
                } else {
                    value = item.getValue();
                }
            }
            
            // The owner is stored as an employee id and shown by name.
            if ("ownerId".equals(item.getMappingName())) {
                value = DataUtils.getEmployeeName(NumberUtils.parseLong(item.getValue()));
            }
            if (StringUtils.hasLength(value)) {
                selectValue.setTextColor(getResources().getColor(R.color.color_333333));
            }
            selectValue.setText(value);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (customType == CUSTOM_TYPE_EDIT) {
                        MobileUtil.mobileClickEdit(item.getMappingName(), module);
                    }
                    
                    if (item.getFtype().equals(Common.CustomItemType.COMBOBOX.getValue())) {
                        if ("applyForm".equals(item.getMappingName())) {
                            jumpToFormSettings();
                        } else {
                            showAndSetSelector(selectName, item, selectValue);
                        }
                    } else if (item.getFtype().equals(Common.CustomItemType.DATE.getValue()) || item.getFtype().equals(Common.CustomItemType.FDATE.getValue())) {
                        showAndSetDate(DatePickUtil.DateType.DATE, item, selectValue, item.getFtype());
                    } else if (item.getFtype().equals(Common.CustomItemType.DT.getValue()) || item.getFtype().equals(Common.CustomItemType.FDT.getValue())) {
                        showAndSetDate(DatePickUtil.DateType.DT, item, selectValue, item.getFtype());
                    } else if (item.getFtype().equals(Common.CustomItemType.TIME.getValue()) || item.getFtype().equals(Common.CustomItemType.FTIME.getValue())) {
                        showAndSetDate(DatePickUtil.DateType.TIME, item, selectValue, item.getFtype());
                    } else if (item.getFtype().equals(Common.CustomItemType.AUTOCOMPLETE.getValue())) {
                        // Saved so that setSearchResult can write the pick back to this row.
                        currentClickItem = item;
                        currentClickView = selectValue;
                        if ("cust_id".equals(item.getMappingName())) {
                            if (listener != null) {
                                listener.onSearchBusiness(Common.Module.CUSTOMER, null, null);
                            }
                        } else if ("custId".equals(item.getMappingName())) {
                            if (listener != null) {
                                listener.onSearchBusiness(Common.Module.CUSTOMER, null, null);
                            }
                        } else if ("contactId".equals(item.getMappingName())) {
                            if (listener != null) {
                                listener.onSearchBusiness(Common.Module.CONTACT, entity.get("custId"), entity.get("custName"));
                            }
                        } else if ("activityId".equals(item.getMappingName())) {
                            if (listener != null) {
                                listener.onSearchBusiness(Common.Module.MARKET_ACT, entity.get("custId"), entity.get("custName"));
                            }
                        } else {
                            if (listener != null) {
                                listener.onSearchBusiness(null, null, item.getMappingName());
                            }
                        }
                    }
                }

            });
            // A required item with no value shows the "select" prompt followed by its label in
            // place of any text set above.
            if (item.isMust() && TextUtils.isEmpty(item.getValue())) {
                selectValue.setText(getResources().getString(R.string.customer_required_sel) + selectName.getText().toString());
            }
            if(changeTextOrLineColorListener != null){
                changeTextOrLineColorListener.setTextColorAndLineColor(mLine, selectName, selectValue);
    		}
            view.setContentDescription(item.getLable());
            rootLayout.addView(view);
            viewMaps.put(item.getMappingName(), view);
            handleHelpShowAndClick(item,helpImg);
            if (dataItemInfoListener != null) {
                dataItemInfoListener.itemInfo(view, item, selectName.getText().toString(), selectValue.getText().toString());
            }
        }
    }

    /**
     * Shows the help icon only for items flagged isHelp; a tap reports the mapping name.
     */
    private void handleHelpShowAndClick(final CustomItem item, ImageView helpImg) {
        if (item.isHelp()) {
            helpImg.setVisibility(View.VISIBLE);
            helpImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((dataItemHelpClickListener != null)) {
                        dataItemHelpClickListener.onClickHelpImg(item.getMappingName());
                    }
                }
            });
        } else {
            helpImg.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a section that starts collapsed and switches between shown and hidden on each tap of
     * its header. Each call replaces otherLayout, so the header's toggle uses the latest section.
     */
    private LinearLayout addOtherLayout() {
        View view = inflater.inflate(R.layout.custom_item_not_comm_layout, null);
        View moreLayout = view.findViewById(R.id.custom_item_comm_more_layout);
        final TextView moreTv = (TextView) view.findViewById(R.id.custom_item_comm_other_tv);
        final ImageView moreImg = (ImageView) view.findViewById(R.id.custom_item_comm_more_img);
        LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.custom_item_comm_other_layout);
        otherLayout = rootLayout;
        otherLayout.setVisibility(View.GONE);
        addView(view);
        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (otherLayout != null) {
                    if (otherLayout.getVisibility() == View.GONE) {
                        otherLayout.setVisibility(View.VISIBLE);
                        moreTv.setText("收起");
                        moreImg.setImageResource(R.mipmap.more_up_blue_filter);
                    } else {
                        otherLayout.setVisibility(View.GONE);
                        moreTv.setText("更多信息");
                        moreImg.setImageResource(R.mipmap.more_down_blue);
                    }
                }
            }
        });

        return rootLayout;
    }
    

    /**
     * Returns the label of the option whose integral id equals the item value. The value is first
     * normalized and written back to the item and entity, so "2.0" becomes "2" and matches the
     * option with id 2.0. Empty or comma lists give "", and unparsable values are logged, after
     * which matching uses the raw text.
     */
    private String getSelectorText(CustomItem item) {
        if (!StringUtils.hasLength(item.getValue())) {
            return "";
        }
        
        if (item.getValue().contains(",")) {
            return "";
        }
        
        try {
            BigDecimal bd = new BigDecimal(item.getValue());
            String value = String.valueOf(bd.longValue());
            item.setValue(value);
            entity.put(item.getMappingName(), value);
        } catch (Exception e) {
            mLogger.error(Utils.getStackTrace(e));
        }
        
        List<Map<String, Object>> values = item.getValues();
        if (values != null && values.size() > 0) {
            for (int i = 0; i < values.size(); i++) {
                BigDecimal decimal = new BigDecimal(String.valueOf(values.get(i).get("id")));
                String id = String.valueOf(decimal.longValue());
                if (item.getValue().equals(id)) {
                    return String.valueOf(values.get(i).get("lable"));
                }
            }
        }
        return "";
    }
    
    /**
     * Same lookup for a value from entityNew. The normalized id goes back into entityNew, not into
     * the item.
     */
    private String getSelectorText(CustomItem item, String valueNew) {
        if (!StringUtils.hasLength(valueNew)) {
            return "";
        }
        
        if (valueNew.contains(",")) {
            return "";
        }
        
        try {
            BigDecimal bd = new BigDecimal(valueNew);
            String value = String.valueOf(bd.longValue());
            entityNew.put(item.getMappingName(), value);
        } catch (Exception e) {
            mLogger.error(Utils.getStackTrace(e));
        }
        
        List<Map<String, Object>> values = item.getValues();
        if (values != null && values.size() > 0) {
            for (int i = 0; i < values.size(); i++) {
                BigDecimal decimal = new BigDecimal(String.valueOf(values.get(i).get("id")));
                String id = String.valueOf(decimal.longValue());
                if (valueNew.equals(id)) {
                    return String.valueOf(values.get(i).get("lable"));
                }
            }
        }
        return "";
    }
    
    /** 获取val 相对的id值 */
    private String setDeptname(CustomItem item) {
        if (!StringUtils.hasLength(item.getValue())) {
            return "";
        }else{
            List<Map<String, Object>> values = item.getValues();
            if (values != null && values.size() > 0) {
                for (int i = 0; i < values.size(); i++) {
                    String lable = String.valueOf(values.get(i).get("lable"));
                    if (StringUtils.hasLength(lable) && lable.equals(item.getValue())) {
                        item.setValue(String.valueOf(values.get(i).get("id")));
                        return String.valueOf(values.get(i).get("id"));
                    }
                }
            }
            return "";
        }
    }
    
    /**
     * The tag row goes first in this view and advances commonItemCount, so the person and product
     * rows stay below it. The count badge shows only when a click listener is given.
     */
    private void addTagView(List<Tag> selfTagArray, View.OnClickListener onClickListener) {
        View view = inflater.inflate(R.layout.item_tags, null);
        tagView = (MultTagDetailView) view.findViewById(R.id.item_tag);
        tagView.setGravity(Gravity.LEFT);
        tvTagNum = (TextView) view.findViewById(R.id.item_tag_right);
        TextView tvTagName = (TextView)view.findViewById(R.id.item_tag_name);
        addView(view, 0);
        commonItemCount++;
        tagView.setTagSize(1);
        tagView.setTags(selfTagArray);
        if (onClickListener != null) {
            if (selfTagArray != null && selfTagArray.size() > 0) {
                tvTagNum.setVisibility(View.VISIBLE);
                tvTagNum.setText(selfTagArray.size() + "");
            }else{
                tvTagNum.setText("");
            }
            view.setOnClickListener(onClickListener);
        } else {
            tvTagNum.setVisibility(View.GONE);
        }
        
        if ( customType == CUSTOM_TYPE_DETAIL) {
            tvTagName.setTextColor(mContext.getResources().getColor(R.color.color_999999));
        } else {
            tvTagName.setTextColor(mContext.getResources().getColor(R.color.color_000000));
        }
    }

    /**
     * Area row text is province and city, plus area when present, joined by commas, e.g. "P,C,A".
     * It is filled only when both province and city are set, and entity must be non-null.
     */
    private void addArea(CustomItem custItem, LinearLayout rootLayout, boolean isSplitLine) {
        
        View view = inflater.inflate(R.layout.item_select, null);

        if (areaOnClickListener != null && custItem.isEditable()) {
            view.setOnClickListener(areaOnClickListener);
        }

        final TextView selectName = (TextView) view.findViewById(R.id.item_name);
        areaTv = (TextView) view.findViewById(R.id.item_value);
        selectName.setText(custItem.getLable());
        viewMaps.put(custItem.getMappingName(), view);
        View mLine = view.findViewById(R.id.item_line);
        if (!isSplitLine) {
            mLine.setBackgroundResource(R.color.white);
        }
        rootLayout.addView(view);

        if (customType == CUSTOM_TYPE_DETAIL) {
            areaTv.setTextColor(mContext.getResources().getColor(R.color.color_333333));
            selectName.setTextColor(mContext.getResources().getColor(R.color.color_999999));
        } else {
            areaTv.setTextColor(mContext.getResources().getColor(R.color.color_333333));
            if (custItem.isMust()) {
                areaTv.setHint("请选择地区");
                areaTv.setHintTextColor(mContext.getResources().getColor(R.color.color_999999));
            }
        }
        
        if (!TextUtils.isEmpty(entity.get("province")) && !TextUtils.isEmpty(entity.get("city"))) {
            String areaAllStr = entity.get("province") + "," + entity.get("city");
            if (!TextUtils.isEmpty(entity.get("area"))) {
                areaAllStr = areaAllStr + "," + entity.get("area");
            }
            areaTv.setText(areaAllStr);
            areaStr = areaAllStr;
        }
        if (dataItemInfoListener != null) {
            dataItemInfoListener.itemInfo(view, custItem, selectName.getText().toString(), areaTv.getText().toString());
        }
    }

    /**
     * Inserted right after the common rows, then counted so that a product row added later goes
     * below it.
     */
    private void addPersonView(int num, View.OnClickListener onClickListener) {
        View view = inflater.inflate(R.layout.item_select, null);
        TextView selectName = (TextView) view.findViewById(R.id.item_name);
        personNumView = (TextView) view.findViewById(R.id.item_value);
        selectName.setText(R.string.sale_emps);
        
        personNumView.setText(num + "");
        view.setOnClickListener(onClickListener);
        addView(view,commonItemCount);
        commonItemCount++;
    }

    /**
     * 添加产品
     * @param flagId
     */
    public void addProductView(String flagId) {
        View view = inflater.inflate(R.layout.item_select, null);
        TextView selectName = (TextView) view.findViewById(R.id.item_name);
        productNumView = (TextView) view.findViewById(R.id.item_value);
        selectName.setText(R.string.menu_product);

        if (customType == CUSTOM_TYPE_DETAIL) {
            selectName.setTextColor(getResources().getColor(R.color.color_999999));
            productNumView.setTextColor(getResources().getColor(R.color.color_333333));
        }

        addView(view, commonItemCount);
        commonItemCount++;
        viewMaps.put(flagId, view);
    }

    /**
     * Returns null when no row was built under this name, such as a skipped item or a splitline.
     */
    public View getItemView(String mappingName) {
        View view = null;
        if(viewMaps != null){
            view = viewMaps.get(mappingName);
        }
        return view;
    }
    
    /**
     * Does not open the picker when the stored value is "0". The picked text is shown as it is,
     * while the stored value is converted by type: FDATE and FDT through DateUtils.dateToTime with
     * their patterns, and FTIME with a fixed date of 2000-01-01 before the time so that only the
     * time counts. Other types store the text.
     */
    private void showAndSetDate(final DatePickUtil.DateType type, final CustomItem item, final TextView tv, final String fType) {
        if (datePickUtil == null) {
            datePickUtil = new DatePickUtil();
        }
        
        if (item == null || item.getValue() == null || !"0".equals(item.getValue())) {
            datePickUtil.showAndPickTime(type, item.getValue(), new DatePickUtil.DatePickListener() {

                @Override
                public void onDatePick(Date date, String value, DatePickUtil.DateType type) {
                    if (Common.CustomItemType.FDATE.getValue().equals(fType)) {
                        String time = DateUtils.dateToTime(value, "yyyy-MM-dd");
                        item.setValue(time);
                    } else if (Common.CustomItemType.FTIME.getValue().equals(fType)) {
                        String time = DateUtils.dateToTime("2000-01-01 " + value, "yyyy-MM-dd HH:mm");
                        item.setValue(time);
                    } else if (Common.CustomItemType.FDT.getValue().equals(fType)) {
                        String time = DateUtils.dateToTime(value, "yyyy-MM-dd HH:mm:ss");
                        item.setValue(time);
                    } else {
                        item.setValue(value);
                    }
                    tv.setText(value);
                    tv.setTextColor(getResources().getColor(R.color.color_333333));
                }
            }, fragmentActivity.getSupportFragmentManager());
        }
    }
    
    /**
     * The dialog's first row is the "not write" entry, so the tapped position is moved back by
     * one. Example: options [A, B] give rows [blank, A, B]. Row 0 stores "-1", or "" for gender
     * and required items, and row 2 picks B. For gender the label is stored; for others the
     * integral id.
     */
    private void showAndSetSelector(final TextView selectName, final CustomItem item, final TextView tv) {
        final List<DialogItemWithColorAdapter.ItemWithColor> itemWithColors = new ArrayList<DialogItemWithColorAdapter.ItemWithColor>();
        final List<Map<String, Object>> items = item.getValues();
        if (items != null && items.size() > 0) {
            adddNullSel(item, itemWithColors);
            for (int i = 0; i < items.size(); i++) {
                DialogItemWithColorAdapter.ItemWithColor model = new DialogItemWithColorAdapter.ItemWithColor(String.valueOf(items.get(i).get("lable")), R.color.dialog_bg_normal);
                itemWithColors.add(model);
            }
            final ListDialog mDialog = new ListDialog(fragmentActivity);
            mDialog.setAdapter(new DialogItemWithColorAdapter(fragmentActivity,itemWithColors));
            mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (items != null && items.size() > 0) {
                        int optionCount = items.size();
                        int rowCount = itemWithColors.size();
                        if (optionCount < rowCount) {
                            position = position - 1;
                        }
                        if (position > -1 && position < items.size()) {
                            // Picking the won status opens a confirmation first. This returns
                            // before the value is set and before the select listener is told.
                            if (items.get(position).containsKey("statusName") && "赢单".equals(items.get(position).get("statusName"))) {
                                selectStatusName(tv, items.get(position), item);
                                mDialog.dismiss();
                                return;
                            }
                        }
                        if (position < 0) {
                            item.setValue("-1");
                        } else if ("gender".equals(item.getMappingName())) {
                            item.setValue(String.valueOf(items.get(position).get("lable")));
                        } else {
                            BigDecimal bd = new BigDecimal(String.valueOf(items.get(position).get("id")));
                            item.setValue(String.valueOf(bd.longValue()));
                        }
                        if ("gender".equals(item.getMappingName()) || item.isMust()) {
                            if (position == -1) {
                                item.setValue("");
                            }
                        }
                        if (position > -1 && position < items.size()) {
                            tv.setText(String.valueOf(items.get(position).get("lable")));
                            tv.setTextColor(getResources().getColor(R.color.color_333333));
                        } else {
                            if (item.isMust() && position == -1) {
                                String s = item.getLable() == null ? "" : item.getLable();
                                tv.setText(getResources().getString(R.string.customer_required_sel) + s);
                                tv.setTextColor(getResources().getColor(R.color.color_999999));
                            } else {
                                tv.setText("");
                            }
                        }
                    }
                    mDialog.dismiss();
                    if (dataItemSelectChangeListener != null) {
                        dataItemSelectChangeListener.changed(item, tv.getText().toString());
                    }
                }
            });
            mDialog.show();
        } else {
            Utils.showToast(R.string.combbox_no_items);
        }
    }

    /**
     * Always adds the blank row, which is why the option count is always one less than the row
     * count.
     */
    private void adddNullSel(final CustomItem item, List<DialogItemWithColorAdapter.ItemWithColor> itemWithColors) {
        DialogItemWithColorAdapter.ItemWithColor model = new DialogItemWithColorAdapter.ItemWithColor(getResources().getString(R.string.not_write), R.color.dialog_bg_normal);
        itemWithColors.add(model);
    }

    /**
     * On confirm it stores the option's integral id and sets finishDate through setItemData to
     * DateUtils.getTime(). Cancelling leaves the item unchanged.
     */
    private void selectStatusName(final TextView tv, final Map<String, Object> map, final CustomItem item) {
        final ConfirmDialog confirmDialog = new ConfirmDialog((FragmentActivity) mContext);
        confirmDialog.setCenter(true);
        confirmDialog.setmCancelText(mContext.getResources().getString(R.string.cancel));
        confirmDialog.setMessageText(mContext.getString(R.string.oppo_tip_win));
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
                tv.setText(String.valueOf(map.get("lable")));
                tv.setTextColor(getResources().getColor(R.color.color_333333));
                BigDecimal bd = new BigDecimal(String.valueOf(map.get("id")));
                item.setValue(String.valueOf(bd.longValue()));
                // 选中赢得状态需要将成单时间设置为当前时间
                String date = DateUtils.getTime();
                setItemData("finishDate", date);
            }
        });
        confirmDialog.show();
    }

    public void setModule(int module) {
        this.module = module;
    }

    public void setEditableCustmerName(boolean isEditableCustmerName) {
        this.isEditableCustmerName = isEditableCustmerName;
    }
    
    public void setApprovalDetail(boolean isApprovalDetail) {
        this.isApprovalDetail = isApprovalDetail;
    }

    /**
     * Returns the text shown in a row, including prompts and formatting, or "" when there is no
     * row.
     */
    public String getItemTextViewName(String mappingName) {
        String valueName = "";
        View view = viewMaps.get(mappingName);
        if (view != null) {
            View textView = view.findViewById(R.id.item_value);
            if (textView != null) {
                TextView textView1 = (TextView) textView;
                valueName = textView1.getText().toString();
            }
        }
        return valueName;
    }

    public void setAreaOnClickListener(View.OnClickListener areaOnClickListener) {
        this.areaOnClickListener = areaOnClickListener;
    }

    /**
     * Used by changeLayoutBackground to scroll to rows with a validation state.
     */
    private ScrollView scrollView;

    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void setChangeCustmerMappingName(boolean isChangeCustmerMappingName) {
        this.isChangeCustmerMappingName = isChangeCustmerMappingName;
    }

    /**
     * Must be set before addFromItem, because rows call it only while they are built.
     */
    public void setChangeTextOrLineColorListener(ChangeTextOrLineColorListener changeTextOrLineColorListener) {
        this.changeTextOrLineColorListener = changeTextOrLineColorListener;
    }

    /**
     * 获取统计单位
     */
    public String getUnit() {
        return unit;
    }

    /**
     * 设置统计单位
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * 跳转到表单设计页面
     */
    private void jumpToFormSettings() {
        try {
            if (signListener != null && fromItems != null && fromItems.size() > 0) {
                List<CustomItem> list = new ArrayList<>();
                List<CustomItem> unList = new ArrayList<>();
                // 已选择的表单项ID
                List<String> selIdList = new ArrayList<>();

                Object obj = entity.get("applyForm");
                if (obj != null) {
                    String selectValues = (String) obj;
                    if (selectValues.length() > 0) {
                        String[] mValues = selectValues.split(",");
                        Collections.addAll(selIdList, mValues);
                    }
                }

                // 排除已选择的表单项，放到另一个集合中
                for (CustomItem item : fromItems) {
                    if (!selIdList.contains(item.getId().toString())) {
                        if ("name".equals(item.getMappingName()) || "mobile".equals(item.getMappingName())) {
                            item.setHasSwipeMenu(false);
                        } else {
                            item.setHasSwipeMenu(true);
                        }
                        unList.add(item);
                    }
                }

                for (int i = 0; i < selIdList.size(); i++) {
                    for (CustomItem item : fromItems) {
                        if (selIdList.get(i).equals(item.getId().toString())) {
                            // 姓名、手机号不可删除
                            if ("name".equals(item.getMappingName()) || "mobile".equals(item.getMappingName())) {
                                item.setHasSwipeMenu(false);
                            } else {
                                item.setHasSwipeMenu(true);
                            }
                            list.add(item);
                            break;
                        }
                    }
                }
                signListener.toSignSettingActivity(list, unList, isEdit);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFromItems(List<CustomItem> fromItems) {
        this.fromItems = fromItems;
    }

    /**
     * Sorts items by ascending sortOrder.
     */
    static class SortOrderComparator implements Comparator<CustomItem> {
        @Override
        public int compare(CustomItem lhs, CustomItem rhs) {
            return lhs.getSortOrder() < rhs.getSortOrder() ? -1 : (lhs.getSortOrder() == rhs.getSortOrder() ? 0 : 1);
        }
    }
}
