/*
 * Builds a contract form as a vertical LinearLayout from a list of CustomItem field descriptors
 * and a shared string map (entity) that holds the record's values. The public addFromItem resets
 * the view and appends seven synthetic product and attachment items. It copies entity values into
 * the items and splits them into a top "common" list and a collapsible "other" list, each sorted
 * by sort order. The private addFromItem then inflates one row per item by type (label, edit box,
 * picker, checkbox, divider or product row) and registers each row in viewMaps under its mapping
 * name. Pickers, the checkbox screen (answering over RxBus) and external searches (answering
 * through setSearchResult) write results back into the CustomItem, and some of them also into
 * entity; isMustItemFill validates the required items before saving. Settings read while building,
 * such as module, unit, listeners and the approval and mapping-name flags, must be set before
 * addFromItem; setTags and setPersonNum work only after it.
 */
package com.elvania.crm.widget.contract;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvania.crm.activity.CheckboxActivity;
import com.elvania.crm.activity.customer.RelatedInfoActivity;
import com.elvania.crm.adapter.DialogItemWithColorAdapter;
import com.elvania.crm.adapter.DialogItemWithColorAdapter.ItemWithColor;
import com.elvania.crm.data.constant.Common.CustomItemType;
import com.elvania.crm.data.constant.Common.Module;
import com.elvania.crm.data.model.CheckboxEvent;
import com.elvania.crm.data.model.CheckboxItem;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.task.Tag;
import com.elvania.crm.listener.DataItemHelpClickListener;
import com.elvania.crm.listener.DataItemInfoListener;
import com.elvania.crm.listener.DataItemSelectChangeListener;
import com.elvania.crm.listener.DataViewOnClickListener;
import com.elvania.crm.listener.ICustomDataResult;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DatePickUtil;
import com.elvania.crm.util.DatePickUtil.DatePickListener;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.MobileUtil;
import com.elvania.crm.util.NumberUtils;
import com.elvania.crm.util.RxBus;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.contract.ContractUtil;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.PhoneNumberTextWatcher;
import com.elvania.crm.widget.customer.ChangeTextOrLineColorListener;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.crm.widget.tag.MultTagDetailView;
import com.elvania.saas.crm.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscriber;
import rx.Subscription;

public class ContractView extends LinearLayout implements ICustomDataResult {
    /**
     * Build modes. Create and edit render editable items as input rows and apply default values.
     * Detail renders every row as a read-only label. Any other value takes the approval branch of
     * the public addFromItem and is also rendered as labels.
     */
    public static final int CUSTOM_TYPE_CREATE = 1;
    public static final int CUSTOM_TYPE_EDIT = 2;
    public static final int CUSTOM_TYPE_DETAIL = 3;

    /**
     * Sort orders of the synthetic rows made by addProduct. These place them as info header 900,
     * total 910, discount 920, discounted price 930, add button 940 and attachment 1000.
     * addFromItem and addProductView recognise each synthetic row by these exact numbers, and a
     * productTitle item at 0 is drawn as a header like the one at 900.
     */
    private static final int SORT_BASIC_INFO = 0;
    private static final int SORT_PRODUCT_INFO = 900;
    private static final int SORT_PRODUCT_TOTAL = 910;
    private static final int SORT_PRODUCT_SCALE = 920;
    private static final int SORT_PRODUCT_AFTER = 930;
    private static final int SORT_PRODUCT_ADD = 940;
    private static final int SORT_PRODUCT_ATTACHMENT = 1000;

    /**
     * Passed to ContractUtil.toContractAttachmentActivity when the attachment row is tapped.
     */
    public static final int ATTACHMENT_FLAG = 4;

    private Logger mLogger = LoggerFactory.getLogger(ContractView.class);

    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Counts rows added directly to this layout: common field rows, the tag row, the person row
     * and non-attachment product rows. Divider rows are not counted. addPersonView uses it as the
     * child index at which to insert.
     */
    private int commonItemCount;
    private TextView tvTagNum;
    private MultTagDetailView tagView;// 为了方便设置tag，先进行保存
    private boolean employeeId;// 属主是员工
    /**
     * When true, the public addFromItem renames an item mapped as "customerid" to "customerName"
     * before looking up its value in entity.
     */
    private boolean isChangeCustmerMappingName;// 客户名字改变，字段名字也改变
    /**
     * The same list object the caller passes to addFromItem, including the synthetic product items
     * that addProduct appends to it.
     */
    private List<CustomItem> items;
    /**
     * Required or common items, drawn directly into this layout; rebuilt on every addFromItem
     * call.
     */
    private List<CustomItem> commonItems = new ArrayList<>();
    /**
     * Optional items, drawn inside the collapsible section created by addOtherLayout.
     */
    private List<CustomItem> otherItems = new ArrayList<>();
    private LinearLayout otherLayout;
    private DataViewOnClickListener listener;
    private DatePickUtil datePickUtil;
    private int customType;
    /**
     * Set together with currentClickItem when an autocomplete row is tapped; setSearchResult
     * writes the chosen name into it.
     */
    private TextView currentClickView;
    private FragmentActivity fragmentActivity;
    private Fragment fragment;
    /**
     * Row view per mapping name, filled as rows are built. Items sharing a mapping name keep only
     * the last row; the two synthetic "productTitle" items are one such pair.
     */
    private Map<String, View> viewMaps = new HashMap<String, View>();
    /**
     * Compared with Module.CONTRACT in addFromItem and forwarded to MobileUtil click tracking, so
     * it must be set before the form is built.
     */
    private int module;
    /**
     * The autocomplete item last tapped. setSearchResult and setCustomerInfo dereference it, so
     * they require such a tap to have happened first.
     */
    private CustomItem currentClickItem;
    /**
     * The caller's value map, shared rather than copied. Selection handlers write ids into it,
     * while typed text in edit rows only updates the CustomItem.
     */
    private Map<String, String> entity;
    private String mName;
    private boolean isEditableCustmerName;// 编辑时客户名是否可编辑
    /**
     * Read only in the public addFromItem, for customType values outside create, edit and detail.
     */
    private boolean isApprovalDetail = false;

    private TextView personNumView;
    private TextView productNumView;
    /**
     * Currency text appended to the product total labels and to formatted salesAmount; must be set
     * before addFromItem because labels are built then.
     */
    private String unit = "";

    private DataItemInfoListener dataItemInfoListener;
    private DataItemSelectChangeListener dataItemSelectChangeListener;
    private DataItemHelpClickListener dataItemHelpClickListener;
    /**
     * When set, isMustItemFill scrolls it to the first required row found empty.
     */
    private ScrollView scrollView;
    /**
     * Optional hook that lets the caller recolour the name, value and divider of edit, label and
     * select rows as they are built.
     */
    private ChangeTextOrLineColorListener changeTextOrLineColorListener;
    /** The bus subscription awaiting the answer of the checkbox picker opened last. */
    private Subscription checkboxSubscription;

    /**
     * Both constructors cache the context and an inflater; every row is later inflated with a null
     * parent and then added explicitly.
     */
    public ContractView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        inflater = LayoutInflater.from(mContext);
    }

    public ContractView(Context context) {
        super(context);
        this.mContext = context;
        inflater = LayoutInflater.from(mContext);
    }

    public void setOnDataViewClickListener(DataViewOnClickListener listener) {
        this.listener = listener;
    }

    public void setDataItemInfoListener(DataItemInfoListener listener){
        this.dataItemInfoListener = listener;
    }

    public void setDataItemSelectChangeListener(DataItemSelectChangeListener listener){
        this.dataItemSelectChangeListener = listener;
    }

    public void setDataItemHelpClickListener(DataItemHelpClickListener listener){
        this.dataItemHelpClickListener = listener;
    }

    /**
     * Completes a search started from an autocomplete row. The id goes into entity and the item,
     * and the name goes onto the remembered text view. When the tapped row is customName, the
     * dependent opportunity and market-activity fields are cleared first.
     */
    public void setSearchResult(String strId, String strName) {
        if ("customName".equals(currentClickItem.getMappingName())) {
            clearItemValue("oppoName");
            if (entity.containsKey("activityId")) {
                entity.remove("activityId");
            }
            // Although activityId was just removed from entity, clearData writes "0" back under
            // that key. The entity therefore ends with activityId "0" and the item with an empty
            // value.
            for (CustomItem item : items){
                if ("activityId".equals(item.getMappingName())){
                    clearData(item,item.getMappingName());
                }
            }
        }
        entity.put(currentClickItem.getMappingName(), strId);
        currentClickItem.setValue(strId);
        currentClickView.setText(strName);
        currentClickView.setTextColor(getResources().getColor(R.color.color_333333));
    }

    /**
     * Requires a row registered under mappingName; otherwise viewMaps.get returns null and
     * findViewById throws. The item becomes "" while entity gets "0", and a required row shows the
     * required prompt followed by its label.
     */
    private void clearData(CustomItem item,String mappingName) {
        TextView tv = (TextView) viewMaps.get(mappingName).findViewById(R.id.item_value);
        item.setValue("");
        entity.put(mappingName, "0");
        if (item.isMust() && tv != null) {
            String tip = getResources().getString(R.string.customer_required_intput) + item.getLable();
            tv.setText(tip);
        } else if(tv != null){
            tv.setText("");
        }
    }

    /***
     * 设置客户信息
     *
     * @param strId
     * @param strName
     */
    public void setCustomerInfo(String strId, String strName) {
        // The id is stored under cust_id and the name under customerName, but the current item
        // receives the name, not the id. No row text is changed here.
        entity.put("cust_id", strId);
        entity.put("customerName", strName);
        this.currentClickItem.setValue(strName);
    }

    /**
     * 检查必填项目是否已经填写
     *
     * @return
     */
    public boolean isMustItemFill(boolean isEdit) {
        // Returns false when there are no items. The owner is never checked; every missing
        // required field is toasted and its line turned red, and only the first is scrolled to.
        boolean flag = true;
        // Values are trimmed, so a value of only spaces counts as empty. The scroll flag passed is
        // !flag, which is false only until the first miss clears flag. For example, with required
        // fields A and B both empty, A is scrolled to and coloured red, and B is only coloured
        // red.
        if (this.items != null && this.items.size() != 0) {
            CustomItem item;
            for (int i = 0; i < this.items.size(); i++) {
                item = this.items.get(i);
                if (!"ownerId".equals(item.getMappingName())) {
                    String value = (item.getValue() == null ? "" : item.getValue().trim());
                    if (item.isMust() && TextUtils.isEmpty(value)) {
                        Utils.showToast(item.getLable() + "未填写");
                        changeLayoutBackground(item.getMappingName(), !flag, R.color.red);
                        flag = false;
                    } else if (item.isMust()){
                        // A filled required row gets its normal divider colour back, which undoes
                        // the red from an earlier failed check.
                        changeLayoutBackground(item.getMappingName(), true, R.color.dividing_line_color);
                    }
                }
            }
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * flag为false时滚动到该字段
     * @param mappingName
     * @param flag
     */
    private void changeLayoutBackground(String mappingName, boolean flag, int color) {
        // flag true means colour only; flag false also scrolls. The scroll target is the row's
        // getTop(), which Android measures from its direct parent, so for rows inside the "more"
        // section it is an offset within that section.
        View view = getItemView(mappingName);
        if (view != null) {
            View lineView = view.findViewById(R.id.item_line);
            if (lineView != null) {
                lineView.setBackgroundColor(getResources().getColor(color));
            }
            if (scrollView != null && !flag) {
                scrollView.scrollTo(0, view.getTop());
            }
        }
    }

    /**
     * Returns null for a mapping name with no row, including ownerId, the tag row and the person
     * row, which are never registered.
     */
    public View getItemView(String mappingName) {
        View view = null;
        if (viewMaps != null) {
            view = viewMaps.get(mappingName);
        }
        return view;
    }

    public CustomItem getCurrentClickItem() {
        return currentClickItem;
    }

    /***
     * tags封装时调用这个方法进行设置
     *
     * @param tags
     */
    public void setTags(List<Tag> tags, View.OnClickListener listener) {
        // The first call after a build (more than one row registered) creates the tag row at the
        // top. Later calls only update the tags and count. A call made before addFromItem does
        // nothing, and because a rebuild resets tagView, tags must be set again after each
        // rebuild.
        if (this.viewMaps != null && this.viewMaps.size() > 1 && this.tagView == null) {
            this.addTagView(tags, listener);
        } else if (this.tagView != null) {
            this.tagView.setTags(tags);
            this.tvTagNum.setText(tags == null || tags.size() == 0 ? "" : tags.size() + "");
        }
    }

    /**
     * Null until the tag row has been created by setTags.
     */
    public List<Tag> getTags() {
        return this.tagView != null ? this.tagView.getTags() : null;
    }

    /**
     * Same lifecycle as setTags: the first call after a build inserts the person row, and later
     * calls update its number.
     */
    public void setPersonNum(int num, View.OnClickListener listener) {
        if (this.viewMaps != null && this.viewMaps.size() > 1 && this.personNumView == null) {
            this.addPersonView(num, listener);
        } else if (this.personNumView != null) {
            this.personNumView.setText(num + "");
        }
    }

    public void setProductNum(int num) {
        if (productNumView != null) {
            if (num > 0) {
                productNumView.setText(num + "");
            } else {
                productNumView.setText("");
            }
        }
    }

    /**
     * 设置指定控件的内容
     *
     * @param conts 以key-value集合封装的数据
     */
    public void setItemData(Map<String, String> conts) {
        // Writes each entry's text into its row, then copies each value into the matching item.
        // Unlike the other overloads it leaves entity untouched, and keys without a row still
        // update their items. Requires items to be set by addFromItem.
        if (this.viewMaps != null) {
            View view;
            TextView textView;
            String name;
            for (Entry<String, String> entry : conts.entrySet()) {
                view = this.viewMaps.get(entry.getKey());
                if (view != null) {
                    textView = (TextView) view.findViewById(R.id.item_value);
                    textView.setText(entry.getValue());
                }
            }
            String value;
            for (CustomItem item : this.items) {
                name = item.getMappingName();
                value = conts.get(name);
                if (value != null) {
                    item.setValue(value);
                }
            }
        }
    }

    /**
     * 设置特定控件的值
     *
     * @param eName
     * @param value
     * @param value2
     * @param mName
     */
    public void setItemData(String eName, String value, String value2, String mName) {
        // Splits one selection across keys. For example, setItemData("customName", "42",
        // "custName", "A") shows "A", stores "A" as the item value, and puts customName=42 and
        // custName=A into entity. Entity is written only if an item with that mapping name exists.
        if (this.viewMaps != null) {
            View view = this.viewMaps.get(eName);
            if (view != null) {
                TextView textView = (TextView) view.findViewById(R.id.item_value);
                textView.setText(mName);
            }

            String name;
            for (CustomItem item : this.items) {
                name = item.getMappingName();
                if (eName.equals(name)) {
                    item.setValue(mName);
                    entity.put(eName, value);
                    entity.put(value2, mName);
                }
            }

        }
    }

    /**
     * 设置特定控件的值
     *
     * @param eName 实体属性名
     * @param eId   实体Id
     * @param mName 显示时的名称
     */
    public void setItemData(String eName, String eId, String mName) {
        // The id goes into both the item and entity, while the display name appears only on
        // screen, in black.
        if (this.viewMaps != null) {
            View view = this.viewMaps.get(eName);
            if (view != null) {
                TextView textView = (TextView) view.findViewById(R.id.item_value);
                textView.setTextColor(mContext.getResources().getColor(R.color.black));
                textView.setText(mName);
            }

            String name;
            for (CustomItem item : this.items) {
                name = item.getMappingName();
                if (eName.equals(name)) {
                    item.setValue(eId);
                    entity.put(eName, eId);
                }
            }

        }
    }

    /**
     * 通过mappingName动态设置CustomItem的值
     *
     * @param mappingName
     * @param value
     */
    private void setItemValue(String mappingName, String value) {
        // Updates only the first item with the mapping name. activityId is excluded, so calls from
        // addSelectView and elsewhere leave that item's value as the public addFromItem set it. An
        // empty mapping name is a no-op.
        if (!TextUtils.isEmpty(mappingName)) {
            for (CustomItem item : this.items) {
                if (mappingName.equals(item.getMappingName()) && !mappingName.equals("activityId")) {
                    item.setValue(value);
                    entity.put(mappingName, value);
                    break;
                }
            }
        }
    }

    /**
     * Affects only rows registered in viewMaps; unknown keys are ignored.
     */
    public void hideView(String key) {
        if (this.viewMaps != null) {
            View view = this.viewMaps.get(key);
            if (view != null) {
                view.setVisibility(GONE);
            }
        }
    }

    public void showView(String key) {
        if (this.viewMaps != null) {
            View view = this.viewMaps.get(key);
            if (view != null) {
                view.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * 设置特定控件的内容
     *
     * @param key   键
     * @param value 控件值
     */
    public void setItemData(String key, String value) {
        // The same text goes to the row (dark grey), the item and entity, so use it for fields
        // whose shown text is also the stored value.
        if (this.viewMaps != null) {
            View view = this.viewMaps.get(key);
            if (view != null) {
                TextView textView = (TextView) view.findViewById(R.id.item_value);
                textView.setText(value);
                textView.setTextColor(getResources().getColor(R.color.color_333333));
            }

            String name;
            for (CustomItem item : this.items) {
                name = item.getMappingName();
                if (key.equals(name)) {
                    item.setValue(value);
                    entity.put(key, value);
                }
            }
        }
    }

    /**
     * Entry point that builds the whole form. activity is kept for dialogs, date pickers and
     * started screens, and entity and items are held by reference, so later edits reach the
     * caller's objects.
     */
    public void addFromItem(List<CustomItem> items, Map<String, String> entity, FragmentActivity activity,
                            int customType) {
        this.fragmentActivity = activity;
        this.items = items;
        this.entity = entity;
        this.customType = customType;

        // The reset runs only when rows were built before, which clears rows, counters, lists and
        // the tag and person rows so a rebuild starts empty.
        if (this.viewMaps != null && this.viewMaps.size() > 0) {
            this.viewMaps.clear();
            this.removeAllViews();
            this.commonItemCount = 0;
            this.commonItems.clear();
            this.otherItems.clear();
            this.tagView = null;
            this.personNumView = null;
        }

        if (items != null) {
            // addProduct appends to the caller's list, which is also this.items, so building twice
            // from the same list adds the product items twice.
            items = addProduct(items);
            for (int i = 0; i < items.size(); i++) {
                CustomItem item = items.get(i);
                // 隐藏不需要显示的项
                if (TextUtils.isEmpty(item.getLable())
                        || ("splitline".equals(item.getFtype()) && item.getMappingName() != "productTitle")) {
                    continue;
                }

                if (isChangeCustmerMappingName && "customerid".equals(item.getMappingName())) {//由于公共编辑页面将客户名称的字段名称改为customerName
                    item.setMappingName("customerName");
                }
                if (entity != null) {
                    String value = entity.get(item.getMappingName());

                    // Outside the contract module, autocomplete rows show entity's customName. An
                    // ownerId autocomplete item also takes its id and value from entity, and
                    // Long.parseLong throws if that entry is missing or not numeric.
                    if (CustomItemType.AUTOCOMPLETE.getValue().equals(item.getFtype())
                            && Module.CONTRACT.getValue() != module) {
                        value = entity.get("customName");
                        if ("ownerId".equals(item.getMappingName())) {
                            long ownerId = Long.parseLong(entity.get(item.getMappingName()));
                            item.setId(ownerId);
                            //设置属主id
                            item.setValue(ownerId + "");
                        }
                    }

                    // activityId displays the activity's name, and a contactId of "0" means no
                    // contact and displays empty.
                    if ("activityId".equals(item.getMappingName())){
                        value = entity.get("activityName");
                    }

                    if ("contactId".equals(item.getMappingName())  && "0".equals(entity.get(item.getMappingName()))){
                        value = "";
                    }

                    if (value != null) {

                        // Removes needless decimals from numbers. For example, "12.0" gives
                        // Math.round(12.0) - 12.0 = 0, so it becomes "12"; "12.50" gives 13 - 12.5
                        // ≠ 0, so BigDecimal keeps "12.50"; "1E3" becomes "1000". Dates and
                        // winRate keep their raw text, and a non-numeric value makes
                        // Double.valueOf throw.
                        if (CustomItemType.NUMBER.getValue().equals(item.getFtype())
                                && !"createdDate".equals(item.getMappingName())
                                && !"updatedDate".equals(item.getMappingName())
                                && !"winRate".equals(item.getMappingName()) && StringUtils.hasLength(value)) {
                            double dValue = Double.valueOf(value);
                            if (Math.round(dValue) - dValue == 0) {
                                value = String.valueOf((long) dValue);
                            } else {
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
                // 由于编辑和新建页面使用的是同一份数据，所以需要对展示效果进行处理
                if (customType == CUSTOM_TYPE_CREATE || customType == CUSTOM_TYPE_EDIT || customType == CUSTOM_TYPE_DETAIL) {
                    // Required or common items go to the top list and the rest to the "more" list.
                    // Both lists are re-sorted after each addition; Collections.sort is stable, so
                    // items with equal sort order keep their input order.
                    if (item.isCommon() || item.isMust()) {
                        this.commonItems.add(item);
                    } else {
                        this.otherItems.add(item);
                    }
                    if (commonItems != null && commonItems.size() > 1) {
                        Collections.sort(commonItems, new SortOrderComparator());
                    }

                    if (otherItems != null && otherItems.size() > 1) {
                        Collections.sort(otherItems, new SortOrderComparator());
                    }
                } else if ((isApprovalDetail && customType == CUSTOM_TYPE_DETAIL
                        && (StringUtils.hasLength(item.getValue()) || "splitline".equals(item.getFtype())))
                        || !isApprovalDetail) {
                    // For other modes every item goes to the top list when approval detail is off,
                    // and none are added when it is on.
                    this.commonItems.add(item);
                }

            }
        }
        // Common rows go straight into this view; the "more" section is created only when at least
        // one optional item exists.
        this.addFromItem(this.commonItems, true);
        if (this.otherItems != null && this.otherItems.size() > 0) {
            this.addFromItem(this.otherItems, false);
        }
    }

    private void removeAdjacentSplitline(List<CustomItem> commonItems) {
        if (null != commonItems && commonItems.size() > 0) {
            int i = 0;
            while (i < commonItems.size()) {
                CustomItem customItem = commonItems.get(i);
                if ("splitline".equals(customItem.getFtype())) {
                    CustomItem nextCustItem = null;
                    int nextPosition = i + 1;
                    if (commonItems.size() > nextPosition) {
                        nextCustItem = commonItems.get(nextPosition);
                    }
                    if (null == nextCustItem || "splitline".equals(nextCustItem.getFtype())) {
                        commonItems.remove(customItem);
                        continue;
                    }
                }
                i++;
            }
        }
    }

    private void removeLastSplitline(List<CustomItem> commonItems) {
        boolean flag = true;
        while (flag) {
            if (null != commonItems && commonItems.size() > 0) {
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
     * Includes the synthetic product items appended during the build.
     */
    public List<CustomItem> getItems() {
        return this.items;
    }

    /**
     * Returns the first match's value, or null when no item matches or its value is null.
     */
    public String getItemValueByMappingName(String mappingName) {
        for (CustomItem item : items) {
            if (item.getMappingName().equals(mappingName)) {
                return item.getValue();
            }
        }
        return null;
    }

    /**
     * Appends rows for one list either to this view (isCommon) or to a freshly made collapsible
     * section. The list passed is commonItems or otherItems, so removals here leave this.items,
     * and so isMustItemFill's checks, unchanged.
     */
    private void addFromItem(List<CustomItem> customItems, boolean isCommon) {
        LinearLayout rootView = null;
        if (!isCommon) {
            rootView = this.addOtherLayout();
        }
        if (rootView == null) {
            rootView = this;
        }

        if (customItems != null && customItems.size() > 0) {
            for (int i = 0; i < customItems.size(); i++) {
                CustomItem item = customItems.get(i);

                if (item.getMappingName().equals("productTitle") && (item.getSortOrder() == SORT_PRODUCT_INFO
                        || item.getSortOrder() == SORT_BASIC_INFO)) {
                    // Header rows: the product-info header (900) and any productTitle item with
                    // sort order 0. The add-product item shares the mapping name but has order
                    // 940, so it takes the label path and becomes the add button.
                    addDividingLine(item, rootView);
                } else if (item.getMappingName().equals("productName") || "payment".equals(item.getMappingName())
                        || "invoicePayment".equals(item.getMappingName()) || "createdBy".equals(item.getMappingName())
                        || "createdDate".equals(item.getMappingName()) || "updatedBy".equals(item.getMappingName())
                        || "updatedDate".equals(item.getMappingName())) {
                    // These mapping names get no row. Decrementing i keeps the loop on the element
                    // that shifted into this index after remove.
                    customItems.remove(i);
                    i--;
                } else {
                    if (isCommon) {
                        // Counted even when the item later draws nothing, such as ownerId in
                        // addLabelView or a type matching no branch below.
                        this.commonItemCount++;
                    }
                    boolean isLine;
                    if (customType == CUSTOM_TYPE_CREATE || customType == CUSTOM_TYPE_EDIT) {
                        // 设置默认值
                        if (item.isHas_default_value() && !TextUtils.isEmpty(item.getDefaultValue())
                                && TextUtils.isEmpty(item.getValue())) {
                            if (!"gender".equals(item.getMappingName())
                                    || "gender".equals(item.getMappingName()) && customType == CUSTOM_TYPE_CREATE) {
                                item.setValue(item.getDefaultValue());
                            }

                            if ("gender".equals(item.getMappingName()) && customType == CUSTOM_TYPE_CREATE) {
                                item.setValue("男");
                            }
                        }

                        // 创建模式下最后一条数据
                        if (customType == CUSTOM_TYPE_CREATE && customItems != null && customItems.size() - 1 == i) {
                            isLine = isCreateSplitLine(customItems, i);
                        } else {
                            isLine = isSplitLine(customItems, i);
                        }

                        // 不可编辑
                        if (!item.isEditable()) {
                            addLabelView(item, rootView, isLine);
                        } else if (item.getFtype().equals(CustomItemType.TEXT.getValue())
                                || item.getFtype().equals(CustomItemType.TEXTAREA.getValue())
                                || item.getFtype().equals(CustomItemType.NUMBER.getValue())
                                || item.getFtype().equals(CustomItemType.PHONE.getValue())) {
                            addEditView(item, rootView, isLine);
                        } else if (item.getFtype().equals(CustomItemType.DATE.getValue())
                                || item.getFtype().equals(CustomItemType.TIME.getValue())
                                || item.getFtype().equals(CustomItemType.DT.getValue())
                                || item.getFtype().equals(CustomItemType.COMBOBOX.getValue())
                                || item.getFtype().equals(CustomItemType.AUTOCOMPLETE.getValue())
                                || item.getFtype().equals(CustomItemType.FDATE.getValue())
                                || item.getFtype().equals(CustomItemType.FTIME.getValue())
                                || item.getFtype().equals(CustomItemType.FDT.getValue())) {
                            addSelectView(item, rootView, isLine);
                        } else if (item.getFtype().equals("splitline")) {
                            addDividingLine(item, rootView);
                        } else if (item.getFtype().equals(CustomItemType.CHECKBOX.getValue())) {
                            addCheckBoxView(item, rootView, isLine);
                        }

                    } else {
                        // Detail and other modes use read-only labels, with the divider hidden
                        // only before a split line.
                        isLine = isSplitLine(customItems, i);
                        addLabelView(item, rootView, isLine);
                    }
                }
            }
        }
    }

    /**
     * Appends seven items per call, each marked common and read-only: total, discount rate,
     * discounted price, the add button, the product-info header, the attachment (made non-common
     * so it lands in the "more" section) and one more. Index 6 matches no case, so that last item
     * has no label and the public addFromItem skips it.
     */
    private List<CustomItem> addProduct(List<CustomItem> items) {
        for (int i = 0; i <= 6; i++) {
            CustomItem customItem = new CustomItem();
            customItem.setCommon(true);
            customItem.setEditable(false);
            switch (i) {
                case 0:
                    customItem.setSortOrder(SORT_PRODUCT_TOTAL);
                    customItem.setLable("产品总价(" + unit + ")");
                    customItem.setMappingName("discountBeforMoney");// 折扣前价格
                    customItem.setMust(false);
                    break;
                case 1:
                    customItem.setSortOrder(SORT_PRODUCT_SCALE);
                    customItem.setLable("折扣率");
                    customItem.setMappingName("discount");// 折扣率
                    customItem.setMust(false);
                    break;
                case 2:
                    customItem.setSortOrder(SORT_PRODUCT_AFTER);
                    customItem.setLable("折扣后价格(" + unit + ")");
                    customItem.setMappingName("discountTotal");// 折扣后价格
                    customItem.setMust(false);
                    break;
                case 3:
                    customItem.setSortOrder(SORT_PRODUCT_ADD);
                    customItem.setLable("添加合同产品");
                    customItem.setMappingName("productTitle");// 子项key
                    customItem.setMust(false);
                    break;
                case 4:
                    customItem.setSortOrder(SORT_PRODUCT_INFO);
                    customItem.setFtype("splitline");
                    customItem.setLable("产品信息");
                    customItem.setMust(false);
                    customItem.setMappingName("productTitle");
                    break;
                case 5:
                    customItem.setSortOrder(SORT_PRODUCT_ATTACHMENT);
                    customItem.setLable("附件");
                    customItem.setMappingName("attachment");
                    customItem.setCommon(false);
                    customItem.setMust(false);
                    break;
            }
            items.add(customItem);
        }
        return items;
    }

    /**
     * The value view's tag holds the label. A CheckboxEvent is applied only when its flag equals
     * that label, so checkbox fields are told apart by label. Subscribing before startActivity
     * ensures the answer posted by CheckboxActivity is already being listened for.
     */
    private void addCheckBoxView(final CustomItem customItem, LinearLayout rootView, boolean isLine) {
        View view = inflater.inflate(R.layout.item_checkbox, null);
        final TextView checkboxName = (TextView) view.findViewById(R.id.item_name);
        final TextView checkboxValue = (TextView) view.findViewById(R.id.item_value);
        View mLine = view.findViewById(R.id.item_line);

        viewMaps.put(customItem.getMappingName(), view);
        checkboxValue.setTag(customItem.getLable());

        if (!isLine) {
            mLine.setBackgroundResource(R.color.white);
        }
        checkboxName.setText("" + customItem.getLable());
        if (!TextUtils.isEmpty(customItem.getValue())) {
            // The stored value is a comma-separated id list, and the display joins the matching
            // option labels.
            checkboxValue.setText("" + handleMultiId2String(customItem.getValues(), customItem.getValue()));
        }
        if (customItem.isMust()) {
            checkboxValue.setHint("请选择" + customItem.getLable());
            checkboxValue.setHintTextColor(mContext.getResources().getColor(R.color.color_999999));
        }
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                handleMultiDataBack(customItem, checkboxValue);
                Intent intent = new Intent(mContext, CheckboxActivity.class);
                intent.putExtra("title", customItem.getLable());
                intent.putExtra("data", (ArrayList<CheckboxItem>) encapsoluteValuesToList(customItem));
                mContext.startActivity(intent);
            }
        });
        rootView.addView(view);
    }

    /**
     * Turns each option map into a CheckboxItem. An option is added when its "lable" key is seen;
     * since the id is set on the same object, key order does not matter. An option lacking "lable"
     * is left out, and a non-numeric id makes the number parsing throw.
     */
    private List<CheckboxItem> encapsoluteValuesToList(CustomItem customItem) {
        List<CheckboxItem> mCheckboxItems = new ArrayList<>();
        for (int i = 0; i < customItem.getValues().size(); i++) {
            Map<String, Object> valueMap = customItem.getValues().get(i);
            CheckboxItem sortItem = new CheckboxItem();
            for (Entry<String, Object> entry : valueMap.entrySet()) {
                String key = entry.getKey();
                if ("id".equals(key)) {
                    String valuesId = handleScienceNumToString("" + entry.getValue());
                    sortItem.setId(Long.parseLong(valuesId));
                }
                if ("lable".equals(entry.getKey())) {
                    sortItem.setLabel("" + entry.getValue());
                    mCheckboxItems.add(sortItem);
                }
            }
        }
        // Marks the options whose ids appear in the item's current value, so the picker opens with
        // the saved choices ticked.
        handleDataSelect(customItem, mCheckboxItems);
        return mCheckboxItems;
    }

    private void handleDataSelect(CustomItem customItem, List<CheckboxItem> mCheckboxItems) {
        if (!TextUtils.isEmpty(customItem.getValue())) {
            // For example, a value of "3,5" ticks the options with ids 3 and 5. Each stored id is
            // normalised through handleScienceNumToString before comparing, so "3.0" also matches
            // 3.
            String[] items = customItem.getValue().split(",");
            for (int i = 0; i < mCheckboxItems.size(); i++) {
                CheckboxItem checkboxItem = mCheckboxItems.get(i);

                if (isChecked(items, "" + checkboxItem.getId())) {
                    checkboxItem.setChecked(true);
                }
            }
        }
    }

    private boolean isChecked(String[] items, String id) {
        for (int i = 0; i < items.length; i++) {
            if (handleScienceNumToString(items[i]).equals(id)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    private String handleScienceNumToString(String value) {
        BigDecimal decimal = new BigDecimal(value + "");
        return String.valueOf(decimal.longValue());
    }

    /**
     * Output follows option order, not value order. For example, options {1:A, 2:B} with value
     * "2,1" give "A,B". Option ids are normalised but the stored ids are compared as written, so
     * they must already be plain integers.
     */
    private String handleMultiId2String(List<Map<String, Object>> values, String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String[] idArray = value.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (isConstains("" + handleScienceNumToString("" + values.get(i).get("id")), idArray)) {
                sb.append(values.get(i).get("lable") + ",");
            }
        }
        // Drops the trailing comma; if nothing matched the result is "".
        return sb.toString().length() == 0 ? "" : sb.toString().substring(0, sb.toString().length() - 1);
    }

    private void handleMultiDataBack(final CustomItem customItem, final TextView checkboxValue) {
        // Subscribes on every click before CheckboxActivity opens, releasing the click before's
        // subscription; the result comes back as a CheckboxEvent on the bus, and the subscription
        // is released when it answers or this view is detached.
        if (checkboxSubscription != null) {
            checkboxSubscription.unsubscribe();
        }
        checkboxSubscription = RxBus.getDefault().toObservable(CheckboxEvent.class).subscribe(new Subscriber<CheckboxEvent>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(CheckboxEvent checkboxEvent) {
                String checkItemNames = "";
                String checkItemIds = "";
                // Only checked entries are collected, giving parallel comma lists of labels and
                // ids whose trailing comma is cut off below. With nothing checked both stay "" and
                // the field is cleared when the flag matches.
                for (int i = 0; i < checkboxEvent.getmData().size(); i++) {
                    if (checkboxEvent.getmData().get(i).isChecked()) {
                        checkItemNames += checkboxEvent.getmData().get(i).getLabel() + ",";
                        checkItemIds += checkboxEvent.getmData().get(i).getId() + ",";
                    }
                }

                if (!TextUtils.isEmpty(checkItemNames)) {
                    checkItemNames = checkItemNames.substring(0, checkItemNames.length() - 1);
                }
                if (!TextUtils.isEmpty(checkItemIds)) {
                    checkItemIds = checkItemIds.substring(0, checkItemIds.length() - 1);
                }
                // Events for another field's label are ignored and leave this subscription open. A
                // match updates the text, stores the ids through StringUtils.sortById and ends the
                // subscription.
                if (checkboxEvent.getFlag().equals((String) checkboxValue.getTag())) {
                    checkboxValue.setText(checkItemNames);
                    customItem.setValue(StringUtils.sortById(checkItemIds));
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
     * Exact string match; no numeric normalisation is done here.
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
     * 动态添加控件时确定是否添加分割线
     *
     * @param customItems     所有控件数据
     * @param currentPosition 当前位置
     * @return
     */
    private boolean isSplitLine(List<CustomItem> customItems, int currentPosition) {
        // A row keeps its divider unless the next item is a split line; the last item of a list
        // keeps it too.
        boolean isLine = true;
        CustomItem nextCustItem = null;
        int nextPosition = currentPosition + 1;
        if (nextPosition < customItems.size()) {
            nextCustItem = customItems.get(nextPosition);
        }

        if (null != nextCustItem && "splitline".equals(nextCustItem.getFtype())) {// 如果下一个是分割线
            isLine = false;
        }

        return isLine;
    }

    /**
     * 动态添加控件时确定是否添加分割线
     *
     * @param customItems     所有控件数据
     * @param currentPosition 当前位置
     * @return
     */
    private boolean isCreateSplitLine(List<CustomItem> customItems, int currentPosition) {
        boolean isLine = true;
        if (customType == CUSTOM_TYPE_CREATE && customItems != null && customItems.size() - 1 == currentPosition) {// 创建页面最后一个
            isLine = false;
        }
        return isLine;
    }

    /**
     * Adds a header row whose text is the item's label; it is not registered in viewMaps.
     */
    private void addDividingLine(CustomItem customItem, LinearLayout rootView) {
        View view = inflater.inflate(R.layout.item_dividing_line, null);
        TextView textView = (TextView) view.findViewById(R.id.cust_item_splitline);
        textView.setText(customItem.getLable());
        rootView.addView(view);
    }

    /***
     * 添加可编辑控件
     *
     * @param item
     * @param isLine
     */
    private void addEditView(final CustomItem item, LinearLayout rootView, boolean isLine) {
        // Builds an editable text row. Typed text is written only to the CustomItem, never to
        // entity, so callers read it from getItems or getItemValueByMappingName.
        View view = inflater.inflate(R.layout.item_edittext, null);
        TextView textName = (TextView) view.findViewById(R.id.item_name);
        final EditText textValue = (EditText) view.findViewById(R.id.item_value);
        ImageView helpImg = (ImageView) view.findViewById(R.id.help_img);
        textValue.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus gain reports a tracking event for this field and module.
                if (hasFocus) {
                    MobileUtil.mobileClickEdit(item.getMappingName(), module);
                }
            }
        });
        if ("mobile".equals(item.getMappingName())) {
            textValue.setSingleLine();
            //手机号输入控制
            textValue.addTextChangedListener(new PhoneNumberTextWatcher(textValue, 0) {

                @Override
                public void afterTextChanged(Editable editable) {
                    super.afterTextChanged(editable);
                    item.setValue(StringUtils.getCleanNumber(editable.toString()));
                }
            });
        } else if ("tel".equals(item.getMappingName()) || "fax".equals(item.getMappingName())
                || "compTel".equals(item.getMappingName()) || "compFax".equals(item.getMappingName())) {
            // Landline and fax fields use mode 1 of the same watcher, with the same cleaned value
            // stored.
            textValue.addTextChangedListener(new PhoneNumberTextWatcher(textValue, 1) {

                @Override
                public void afterTextChanged(Editable editable) {
                    super.afterTextChanged(editable);
                    item.setValue(StringUtils.getCleanNumber(editable.toString()));
                }
            });
        } else {
            textValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (item.getFtype().equals(CustomItemType.TEXTAREA.getValue())) {
                        textValue.getLineCount();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (item.getFtype().equals(CustomItemType.NUMBER.getValue())) {
                        // A lone "." in a number field is cleared. That setText fires this watcher
                        // again with "", so the item ends with "" rather than ".".
                        if (".".equals(s.toString())) {
                            textValue.setText("");
                        }
                    }
                    item.setValue(s.toString());
                }
            });

        }

        View mLine = view.findViewById(R.id.item_line);
        if (!isLine) {
            mLine.setBackgroundResource(R.color.white);
        }
        String textNameStr;
        if (item.getLable() == null) {
            textNameStr = "";
        } else {
            textNameStr = item.getLable();
        }
        textName.setText(textNameStr);
        // The watchers are attached before the initial text is set, so loading the value runs them
        // once and writes it back into the item; phone values are stored cleaned.
        textValue.setText(item.getValue() == null ? "" : item.getValue());
        if (CustomItemType.TEXTAREA.getValue().equals(item.getFtype())) {
            textValue.setSingleLine(false);
            // Text areas allow 500 characters and other fields 100. A positive maxLen below
            // replaces either limit, because setFilters swaps the whole filter array.
            textValue.setFilters(new InputFilter[]{new LengthFilter(500)});
        } else {
            textValue.setSingleLine(true);
            textValue.setFilters(new InputFilter[]{new LengthFilter(100)});
            if (item.getFtype().equals(CustomItemType.NUMBER.getValue())
                    || "actualCost".equals(item.getMappingName())
                    || "expectedIncome".equals(item.getMappingName())
                    || "cost".equals(item.getMappingName())

                    ) {
                // Numeric and cost fields accept digits and a decimal point without a sign. The
                // digit-only key listener below replaces this for count and phone fields.
                textValue.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                textValue.setKeyListener(new DigitsKeyListener(false, true));
            }
            if ("inviteNum".equals(item.getMappingName()) || "tel".equals(item.getMappingName())
                    || "mobile".equals(item.getMappingName()) || "actualNum".equals(item.getMappingName())) {
                textValue.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            }
        }
        if (item.getMaxLen() > 0) {
            textValue.setFilters(new InputFilter[]{new LengthFilter(item.getMaxLen())});
        }

        if (item.isMust()) {
            textValue.setHint(getResources().getString(R.string.customer_required));
        }

        if (changeTextOrLineColorListener != null) {
            changeTextOrLineColorListener.setTextColorAndLineColor(null, textName, textValue);
        }
        textValue.setContentDescription(item.getLable());

        rootView.addView(view);

        Log.d("Test","addEditView: " + rootView.getChildCount());

        // Registered only after the row is added, so lookups such as getItemTextView find it once
        // the build reaches this item.
        viewMaps.put(item.getMappingName(), view);

        handleHelpShowAndClick(item, helpImg);

        if (dataItemInfoListener != null){
            dataItemInfoListener.itemInfo(view,item,textName.getText().toString(),textValue.getText().toString());
        }
    }

    /**
     * 添加不可点击控件
     *
     * @param item
     * @param rootView
     * @param isLine   是否显示分割线
     */
    private void addLabelView(CustomItem item, LinearLayout rootView, boolean isLine) {
        // Read-only row. Product and attachment items go to addProductView, and ownerId returns
        // before anything is inflated, so it gets no row and no viewMaps entry.
        if ("productName".equals(item.getMappingName()) || "discountBeforMoney".equals(item.getMappingName())
                || "discount".equals(item.getMappingName()) || "discountTotal".equals(item.getMappingName())
                || "attachment".equals(item.getMappingName()) || "productTitle".equals(item.getMappingName())) {
            // 产品相关
            addProductView(item.getMappingName(), item, rootView);
            return;
        } else if ("ownerId".equals(item.getMappingName())) {// 属主不显示
            return;
        } else if (item.getFtype().equals("splitline")) {
            // Split-line headers here are added to this view even when rootView is the "more"
            // section.
            addDividingLine(item, this);
        } else {
            View view = inflater.inflate(R.layout.item_label, null);
            TextView labelName = (TextView) view.findViewById(R.id.item_name);
            TextView labelValue = (TextView) view.findViewById(R.id.item_value);
            if ("mobile".equals(item.getMappingName())) {
                labelValue.addTextChangedListener(new PhoneNumberTextWatcher(labelValue, 0));
            } else if ("tel".equals(item.getMappingName()) || "fax".equals(item.getMappingName())
                    || "compTel".equals(item.getMappingName()) || "compFax".equals(item.getMappingName())) {
                labelValue.addTextChangedListener(new PhoneNumberTextWatcher(labelValue, 1));
            }
            View line = view.findViewById(R.id.item_line);
            if (!isLine) {
                line.setBackgroundResource(R.color.white);
            }
            // Detail mode shows values in light grey; create and edit show black names and dark
            // grey values.
            if (customType != CUSTOM_TYPE_DETAIL) {
                labelName.setTextColor(mContext.getResources().getColor(R.color.color_000000));
                labelValue.setTextColor(mContext.getResources().getColor(R.color.color_333333));
            } else {
                labelValue.setTextColor(mContext.getResources().getColor(R.color.color_999999));
            }

            labelName.setText(item.getLable() == null ? "" : item.getLable());
            String value;
            // Combobox values are ids resolved to labels, except deptName, which holds the name
            // itself and falls back to the user's department when null. cust_pool falls back to
            // entity's poolName when no option matches.
            if (item.getFtype().equals(CustomItemType.COMBOBOX.getValue()) && item.getValues() != null) {
                if ("deptName".equals(item.getMappingName())) {
                    if (item.getValue() == null) {
                        value = DataUtils.getUserDeptName();
                    } else {
                        value = item.getValue();// 设置中文
                    }
                } else {
                    value = getSelectorText(item);

                    if ("cust_pool".equals(item.getMappingName())) {//客户分配状态值用文字转化
                        if (TextUtils.isEmpty(value) && entity != null) {// 客户列表的是poolName
                            value = entity.get("poolName");
                        }
                    }

                }
            } else if (item.getFtype().equals(CustomItemType.FDT.getValue())) {
                // Date-like values are converted for display by DateUtils.stringTimeToDate with
                // the pattern shown; an empty value shows nothing.
                if (StringUtils.hasLength(item.getValue())) {
                    value = DateUtils.stringTimeToDate(item.getValue(), "yyyy-MM-dd HH:mm");
                } else {
                    value = "";
                }
            } else if (item.getFtype().equals(CustomItemType.FDATE.getValue())) {
                if (StringUtils.hasLength(item.getValue())) {
                    value = DateUtils.stringTimeToDate(item.getValue(), "yyyy-MM-dd");
                } else {
                    value = "";
                }
            } else if (item.getFtype().equals(CustomItemType.FTIME.getValue())) {
                if (StringUtils.hasLength(item.getValue())) {
                    value = DateUtils.stringTimeToDate(item.getValue(), "HH:mm");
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
            if ("createdBy".equals(item.getMappingName()) || "updatedBy".equals(item.getMappingName())
                    || "ownerId".equals(item.getMappingName())) {
                // For these fields the value is an employee id, and the row shows the name
                // returned by DataUtils.getEmployeeName.
                value = DataUtils.getEmployeeName(NumberUtils.parseLong(item.getValue()));
            }

            // salesAmount is grouped and rounded by OppoUtil.numberFormat and followed by the
            // currency unit.
            if ("salesAmount".equals(item.getMappingName()) && StringUtils.hasLength(value)) {
                value = OppoUtil.numberFormat(new BigDecimal(value), "###,###.##") + unit;
            }

            if (value == null) {
                value = "";
            }
            labelValue.setText(value);
            if (changeTextOrLineColorListener != null) {
                changeTextOrLineColorListener.setTextColorAndLineColor(line, labelName, labelValue);
            }
            labelValue.setContentDescription(item.getLable());

            rootView.addView(view);

            this.viewMaps.put(item.getMappingName(), view);
            if (dataItemInfoListener != null){
                dataItemInfoListener.itemInfo(view,item,labelName.getText().toString(),labelValue.getText().toString());
            }

            // customName的值取自customerid
            if ("customName".equals(item.getMappingName())) {
                // After the row shows the customer name, the item value and entity are switched to
                // the customer id from entity's customerid.
                setItemValue("customName", entity.get("customerid"));
            }
        }
    }

    /**
     * Picker row for comboboxes, dates, times and autocomplete searches. The entity value for the
     * mapping name is copied into the item first (except for activityId), so entity is the source
     * of what is shown.
     */
    private void addSelectView(final CustomItem item, LinearLayout rootView, boolean isLine) {
        View view = inflater.inflate(R.layout.item_select, null);
        final TextView selectName = (TextView) view.findViewById(R.id.item_name);
        final TextView selectValue = (TextView) view.findViewById(R.id.item_value);
        ImageView helpImg = (ImageView) view.findViewById(R.id.help_img);
        View mLine = view.findViewById(R.id.item_line);

        if (!isLine) {
            mLine.setBackgroundResource(R.color.white);
        }

        setItemValue(item.getMappingName(), entity.get(item.getMappingName()));

        String selectNameStr;
        if (item.getLable() == null) {
            selectNameStr = "";
        } else {
            selectNameStr = item.getLable();
        }

        selectName.setText(selectNameStr);
        String value;
        if (item.getFtype().equals(CustomItemType.COMBOBOX.getValue())) {
            // A new deptId combobox with no value defaults to the user's department id.
            if ("deptId".equals(item.getMappingName()) && item.getValue() == null) {
                Long deptId = DataUtils.getUserDeptId();
                if (deptId != null) {
                    item.setValue("" + deptId);
                }
            }
            // deptName may arrive as a name. If it is null, the user's department id is stored and
            // their department name shown. If no option label equals it, entity's deptName is
            // shown and entity's deptId stored. Otherwise setDeptname has already swapped the
            // value to the id. For example, "Sales" matching option {id 7, lable "Sales"} stores
            // "7" and shows "Sales".
            if ("deptName".equals(item.getMappingName())) {
                if (item.getValue() == null) {
                    item.setValue("" + DataUtils.getUserDeptId());
                    value = DataUtils.getUserDeptName();
                } else if (!StringUtils.hasLength(setDeptname(item))) {// 设置id
                    value = entity.get("deptName");
                    item.setValue(entity.get("deptId"));
                } else
                    value = getSelectorText(item);
            } else {
                value = getSelectorText(item);
                if ("cust_pool".equals(item.getMappingName())) {//客户分配状态值用文字转化
                    if (TextUtils.isEmpty(value) && entity != null) {// 客户列表的是poolName
                        value = entity.get("poolName");
                    }
                }
            }
        } else if (item.getFtype().equals(CustomItemType.FDT.getValue())) {
            if (StringUtils.hasLength(item.getValue())) {
                value = DateUtils.stringTimeToDate(item.getValue(), "yyyy-MM-dd HH:mm");
            } else {
                value = "";
            }
        } else if (item.getFtype().equals(CustomItemType.FDATE.getValue())) {
            if (StringUtils.hasLength(item.getValue())) {
                value = DateUtils.stringTimeToDate(item.getValue(), "yyyy-MM-dd");
            } else {
                value = "";
            }
        } else if (item.getFtype().equals(CustomItemType.FTIME.getValue())) {
            if (StringUtils.hasLength(item.getValue())) {
                value = DateUtils.stringTimeToDate(item.getValue(), "HH:mm");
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

        if ("ownerId".equals(item.getMappingName())) {
            value = DataUtils.getEmployeeName(NumberUtils.parseLong(item.getValue()));
        }

        // Only a non-empty value gets the dark text colour; the layout's own colour is kept for
        // empty rows.
        if (StringUtils.hasLength(value)) {
            selectValue.setTextColor(getResources().getColor(R.color.color_333333));
        }
        selectValue.setText(value);
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Edit mode reports each tap for tracking before the picker opens.
                if (customType == CUSTOM_TYPE_EDIT) {
                    MobileUtil.mobileClickEdit(item.getMappingName(), module);
                }
                if (item.getFtype().equals(CustomItemType.COMBOBOX.getValue())) {
                    ContractView.this.showAndSetSelector(selectName, item, selectValue);
                } else if (item.getFtype().equals(CustomItemType.DATE.getValue())
                        || item.getFtype().equals(CustomItemType.FDATE.getValue())) {
                    ContractView.this.showAndSetDate(DatePickUtil.DateType.DATE, item, selectValue, item.getFtype());
                } else if (item.getFtype().equals(CustomItemType.DT.getValue())
                        || item.getFtype().equals(CustomItemType.FDT.getValue())) {
                    ContractView.this.showAndSetDate(DatePickUtil.DateType.DT, item, selectValue, item.getFtype());
                } else if (item.getFtype().equals(CustomItemType.TIME.getValue())
                        || item.getFtype().equals(CustomItemType.FTIME.getValue())) {
                    ContractView.this.showAndSetDate(DatePickUtil.DateType.TIME, item, selectValue, item.getFtype());
                } else if (item.getFtype().equals(CustomItemType.AUTOCOMPLETE.getValue())) {
                    // Remembered so that setSearchResult can write the picked record back into
                    // this item and row.
                    ContractView.this.currentClickItem = item;
                    ContractView.this.currentClickView = selectValue;
                    if (listener != null) {
                        // The search module and filters depend on the field. Customer fields
                        // search customers, opportunities are filtered by entity's customName,
                        // contacts by custId and custName, and market activities by customName and
                        // custName. Any other field passes its mapping name instead of a module.
                        if ("customName".equals(item.getMappingName())) {
                            listener.onSearchBusiness(Module.CUSTOMER, null, null);
                        } else if ("oppoName".equals(item.getMappingName())) {
                            listener.onSearchBusiness(Module.opportunity, entity.get("customName"), null);
                        } else if ("cust_id".equals(item.getMappingName())) {
                            if (listener != null) {
                                listener.onSearchBusiness(Module.CUSTOMER, null, null);
                            }
                        } else if ("custId".equals(item.getMappingName())) {
                            if (listener != null) {
                                listener.onSearchBusiness(Module.CUSTOMER, null, null);
                            }
                        } else if ("contactId".equals(item.getMappingName())) {
                            if (listener != null) {
                                listener.onSearchBusiness(Module.CONTACT, entity.get("custId"),
                                        entity.get("custName"));
                            }
                        } else if ("activityId".equals(item.getMappingName())) {
                            if (listener != null) {
                                listener.onSearchBusiness(Module.MARKET_ACT, entity.get("customName"),
                                        entity.get("custName"));
                            }

                        } else {
                            listener.onSearchBusiness(null, null, item.getMappingName());
                        }
                    }
                }
            }
        });

        // A required row with no value shows the required-select prompt plus its label instead of
        // a value.
        if (item.isMust() && TextUtils.isEmpty(item.getValue())) {
            selectValue.setText(getResources().getString(R.string.customer_required_sel) + selectNameStr);
        }
        if (changeTextOrLineColorListener != null) {
            changeTextOrLineColorListener.setTextColorAndLineColor(mLine, selectName, selectValue);
        }
        view.setContentDescription(item.getLable());

        rootView.addView(view);

        this.viewMaps.put(item.getMappingName(), view);

        handleHelpShowAndClick(item, helpImg);

        if (dataItemInfoListener != null){
            dataItemInfoListener.itemInfo(view,item,selectName.getText().toString(),selectValue.getText().toString());
        }

        // As in addLabelView, these rows show names while their item values are set to the ids
        // held in entity under customerid and opportunityid.
        if ("customName".equals(item.getMappingName())) {
            setItemValue("customName", entity.get("customerid"));
        } else if ("oppoName".equals(item.getMappingName())) {
            setItemValue("oppoName", entity.get("opportunityid"));
        }
    }

    private void handleHelpShowAndClick(final CustomItem item, ImageView helpImg) {
        // The help icon is shown only for items flagged with help, and a tap reports the mapping
        // name to the help listener if one is set.
        if (item.isHelp()) {
            helpImg.setVisibility(View.VISIBLE);
            helpImg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dataItemHelpClickListener != null) {
                        dataItemHelpClickListener.onClickHelpImg(item.getMappingName());
                    }
                }
            });
        } else {
            helpImg.setVisibility(View.GONE);
        }
    }


    /**
     * Each call adds a new collapsible section at the end of this view and points otherLayout at
     * its inner container. The section starts collapsed, and tapping the header toggles it along
     * with its text and arrow.
     */
    private LinearLayout addOtherLayout() {
        View view = inflater.inflate(R.layout.contract_item_not_comm_layout, null);
        View moreLayout = view.findViewById(R.id.contract_item_comm_more_layout);
        final TextView moreTv = (TextView) view.findViewById(R.id.contract_item_comm_other_tv);
        final ImageView moreImg = (ImageView) view.findViewById(R.id.contract_item_comm_more_img);
        LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.contract_item_comm_other_layout);
        moreTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_50));
        otherLayout = rootLayout;
        this.otherLayout.setVisibility(GONE);
        addView(view);
        moreLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (otherLayout != null) {
                    if (otherLayout.getVisibility() == GONE) {
                        otherLayout.setVisibility(VISIBLE);
                        moreTv.setText("收起");
                        moreImg.setImageResource(R.mipmap.more_up_blue_filter);
                    } else {
                        otherLayout.setVisibility(GONE);
                        moreTv.setText("更多信息");
                        moreImg.setImageResource(R.mipmap.more_down_blue);
                    }
                }
            }
        });

        return rootLayout;
    }

    /**
     * Normalises the stored id in place (for example "3.0" becomes "3"), logging and keeping the
     * raw text if parsing fails. It returns the label of the first option with that id, or "" when
     * none matches. A non-numeric option id throws here.
     */
    private String getSelectorText(CustomItem item) {
        String result;
        if (!StringUtils.hasLength(item.getValue()))
            result = "";
        else {

            try {
                BigDecimal bd = new BigDecimal(item.getValue());
                String value = String.valueOf(bd.longValue());
                item.setValue(value);
            } catch (Exception e) {
                mLogger.error(Utils.getStackTrace(e));
            }

            List<Map<String, Object>> values = item.getValues();
            if (values != null && values.size() > 0) {
                for (int i = 0; i < values.size(); i++) {
                    BigDecimal decimal = new BigDecimal(String.valueOf(values.get(i).get("id")));
                    String valuesId = String.valueOf(decimal.longValue());
                    if (item.getValue().equals(valuesId)) {
                        return String.valueOf(values.get(i).get("lable"));
                    }
                }
            }
            result = "";
        }
        return result;
    }

    /**
     * Maps a label value to its option id. On a match it overwrites the item value with the id and
     * returns that id; otherwise it returns "" and leaves the value unchanged.
     */
    private String setDeptname(CustomItem item) {
        String result;
        if (!StringUtils.hasLength(item.getValue()))
            result = "";
        else {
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
            result = "";
        }
        return result;
    }

    private void addTagView(List<Tag> tags, OnClickListener onClickListener) {

        View view = inflater.inflate(R.layout.item_tags, null);
        tagView = (MultTagDetailView) view.findViewById(R.id.item_tag);
        tagView.setGravity(Gravity.LEFT);
        tvTagNum = (TextView) view.findViewById(R.id.item_tag_right);
        TextView tvTagName = (TextView) view.findViewById(R.id.item_tag_name);

        // The tag row goes in at index 0 and is counted, so a person row added later lands after
        // it.
        this.addView(view, 0);
        this.commonItemCount++;

        this.tagView.setTagSize(1);
        this.tagView.setTags(tags);

        // The count is shown and the row made clickable only when a listener is given; without one
        // the count is hidden.
        if (onClickListener != null) {
            if (tags != null && tags.size() > 0) {
                tvTagNum.setVisibility(VISIBLE);
                tvTagNum.setText(tags.size() + "");
            } else {
                tvTagNum.setText("");
            }

            view.setOnClickListener(onClickListener);//处理点击事件
        } else {
            tvTagNum.setVisibility(GONE);
        }

        if (customType == CUSTOM_TYPE_DETAIL) {
            tvTagName.setTextColor(mContext.getResources().getColor(R.color.color_000000));
        } else {
            tvTagName.setTextColor(mContext.getResources().getColor(R.color.color_000000));
        }
    }

    private void addPersonView(int num, OnClickListener listener) {

        View view = inflater.inflate(R.layout.item_select, null);
        final TextView selectName = (TextView) view.findViewById(R.id.item_name);
        personNumView = (TextView) view.findViewById(R.id.item_value);

        selectName.setText(R.string.sale_emps);
        personNumView.setText(num + "");
        view.setOnClickListener(listener);

        // Inserted at commonItemCount, the number of counted rows in this layout so far; divider
        // rows are not part of that count.
        this.addView(view, this.commonItemCount);
        this.commonItemCount++;
    }

    /**
     * 动态添加和产品相关布局
     *
     * @param mappingName
     * @param item
     * @param rootView
     */
    public void addProductView(String mappingName, CustomItem item, LinearLayout rootView) {
        // The attachment row is put into rootView (the "more" section, as the item is non-common)
        // at index otherItems.size() - 1 and opens the contract attachment screen. It does not
        // change commonItemCount.
        if (item.getSortOrder() == SORT_PRODUCT_ATTACHMENT) {
            View view = inflater.inflate(R.layout.item_select, null);
            final TextView selectName = (TextView) view.findViewById(R.id.item_name);
            final TextView valueView = (TextView) view.findViewById(R.id.item_value);

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContractUtil.toContractAttachmentActivity(null, fragmentActivity,
                            ContractUtil.getContractAttachment(), ATTACHMENT_FLAG, true, false);
                }
            });
            selectName.setText(item.getLable());

            if (customType == CUSTOM_TYPE_DETAIL) {
                selectName.setTextColor(getResources().getColor(R.color.color_000000));
            }

            rootView.addView(view, otherItems.size() - 1);

            this.viewMaps.put(mappingName, view);
        } else {

            View view = inflater.inflate(R.layout.item_contract_select, null);
            LinearLayout productInfo = (LinearLayout) view.findViewById(R.id.item_product);
            LinearLayout select = (LinearLayout) view.findViewById(R.id.item_select);
            TextView selectName = (TextView) view.findViewById(R.id.item_name);
            TextView value = (TextView) view.findViewById(R.id.item_value);
            // The add-product row hides its name and shows a centred blue link. Tapping it starts
            // RelatedInfoActivity for result with request code 16, passing the discount text
            // currently shown and entity's customName as the customer id.
            if (item.getSortOrder() == SORT_PRODUCT_ADD) {
                selectName.setVisibility(GONE);
                value.setText(item.getLable());
                value.setGravity(Gravity.CENTER);
                value.setTextColor(getResources().getColor(R.color.dark_blue));

                productInfo.setBackgroundColor(getResources().getColor(R.color.white));
                select.setBackgroundColor(getResources().getColor(R.color.white));
                select.setPadding(0, 0, 0, 0);

                value.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //处理点击添加合同产品事件
                        Intent intent = new Intent(fragmentActivity, RelatedInfoActivity.class);
                        intent.putExtra("isCreate", true);
                        intent.putExtra("discount", getItemTextView("discount"));
                        intent.putExtra("module", Module.CONTRACT.getName());
                        intent.putExtra("itemId", "123");
                        intent.putExtra("name", "123");
                        intent.putExtra("custId", entity.get("customName"));
                        intent.putExtra("type", 16);
                        fragmentActivity.startActivityForResult(intent, 16);
                    }
                });
            } else if (item.getSortOrder() == SORT_PRODUCT_INFO || item.getSortOrder() == SORT_BASIC_INFO) {
                selectName.setText(item.getLable());
            } else {
                // Summary rows start at "0.00" for both prices and "100%" for the discount;
                // callers change them through setItemTextView or setItemData.
                if (item.getSortOrder() == SORT_PRODUCT_TOTAL) {
                    value.setText("0.00");
                } else if (item.getSortOrder() == SORT_PRODUCT_SCALE) {
                    value.setText("100%");
                } else if (item.getSortOrder() == SORT_PRODUCT_AFTER) {
                    value.setText("0.00");
                }

                select.setBackgroundColor(getResources().getColor(R.color.white));
                productInfo.setBackgroundColor(getResources().getColor(R.color.white));
                selectName.setText(item.getLable());
            }
            if (customType == CUSTOM_TYPE_DETAIL) {
                selectName.setTextColor(getResources().getColor(R.color.color_000000));
            }

            // Added at this view's current child count, which appends to this view; the row is
            // counted in commonItemCount.
            rootView.addView(view, getChildCount());

            this.commonItemCount++;
            this.viewMaps.put(mappingName, view);
        }
    }

    /**
     * Needs fragmentActivity, which addFromItem sets; the picker is created on first use and
     * reused.
     */
    private void showAndSetDate(DatePickUtil.DateType type, final CustomItem item, final TextView tv, final String fType) {
        if (datePickUtil == null) {
            datePickUtil = new DatePickUtil();
        }
        datePickUtil.showAndPickTime(type, item.getValue(), new DatePickListener() {

            @Override
            public void onDatePick(Date date, String dataString, DatePickUtil.DateType type) {
                // Typed date fields store DateUtils.dateToTime conversions of the picked text,
                // with a time-only pick prefixed by the fixed date 2000-01-01 to form a full
                // date-time. Plain date types store the picked text unchanged, and the row always
                // shows the picked text.
                if (CustomItemType.FDATE.getValue().equals(fType)) {
                    String time = DateUtils.dateToTime(dataString, "yyyy-MM-dd");
                    item.setValue(time);
                } else if (CustomItemType.FTIME.getValue().equals(fType)) {
                    String time = DateUtils.dateToTime("2000-01-01 " + dataString, "yyyy-MM-dd HH:mm");
                    item.setValue(time);
                } else if (CustomItemType.FDT.getValue().equals(fType)) {
                    String time = DateUtils.dateToTime(dataString, "yyyy-MM-dd HH:mm:ss");
                    item.setValue(time);
                } else
                    item.setValue(dataString);
                tv.setText(dataString);
                tv.setTextColor(getResources().getColor(R.color.color_333333));

            }
        }, fragmentActivity.getSupportFragmentManager());
    }

    /**
     * Shows a list dialog of option labels with a "not filled" row placed first by adddNullSel. A
     * choice updates the item but not entity, then notifies the select-change listener with the
     * text now shown.
     */
    private void showAndSetSelector(final TextView selectName, final CustomItem item, final TextView tv) {
        final List<ItemWithColor> itemWithColors = new ArrayList<ItemWithColor>();
        final List<Map<String, Object>> items = item.getValues();
        if (items != null && items.size() > 0) {
            adddNullSel(item, itemWithColors);
            for (int i = 0; i < items.size(); i++) {
                ItemWithColor model = new ItemWithColor(String.valueOf(items.get(i).get("lable")),
                        R.color.dialog_bg_normal);
                itemWithColors.add(model);
            }
            final ListDialog mDialog = new ListDialog(fragmentActivity);
            mDialog.setAdapter(new DialogItemWithColorAdapter(fragmentActivity, itemWithColors));
            mDialog.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if (items != null && items.size() > 0) {
                        // The extra first row means the tapped position is one ahead of the option
                        // index. For example, with options [A, B], row 0 gives -1 (not filled) and
                        // row 2 gives B.
                        if (items.size() < itemWithColors.size()) {
                            position = position - 1;// 无选择
                        }

                        // Choosing the "not filled" row stores "-1", or "" for a required item,
                        // so isMustItemFill finds that item unfilled.
                        if (position < 0) {
                            item.setValue(item.isMust() ? "" : "-1");
                        } else {
                            BigDecimal bd = new BigDecimal(String.valueOf(items.get(position).get("id")));
                            item.setValue(String.valueOf(bd.longValue()));
                        }

                        if (position > -1 && position < items.size()) {
                            tv.setText(String.valueOf(items.get(position).get("lable")));
                            tv.setTextColor(getResources().getColor(R.color.color_333333));

                        } else {
                            // Clearing a required field brings back its grey required prompt;
                            // clearing an optional one leaves the row empty.
                            if (item.isMust() && position == -1) {
                                String label = item.getLable() == null ? "" : item.getLable();
                                tv.setText(getResources().getString(R.string.customer_required_sel) + label);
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
            // A combobox without options only shows a toast.
            Utils.showToast(R.string.combbox_no_items);
        }
    }

    private void adddNullSel(CustomItem item, List<ItemWithColor> itemWithColors) {
        ItemWithColor model = new ItemWithColor(getResources().getString(R.string.not_write),
                R.color.dialog_bg_normal);
        itemWithColors.add(model);
    }

    /**
     * Fills the contract's subject, customer, total and begin date. customName first receives the
     * name on screen and in entity, then setItemValue replaces the stored value with the customer
     * id. The total is String.valueOf(double), so 1500 becomes "1500.0".
     */
    public void setAutoItemData(String subject, String customerName, String customerId, double salesAmount,
                                String beginDate) {
        this.setItemData("subject", subject);
        this.setItemData("customName", customerName);
        this.setItemData("total", String.valueOf(salesAmount));
        this.setItemData("begindate", beginDate);
        this.setItemValue("customName", customerId);
    }

    /**
     * 清除某个值
     *
     * @param mappingName
     */
    public void clearItemValue(String mappingName) {
        // Only the first matching item is cleared, with its value and the entity entry set to
        // null. A required row shows the required hint, an optional one becomes empty.
        if (!TextUtils.isEmpty(mappingName)) {
            for (CustomItem item : this.items) {
                if (mappingName.equals(item.getMappingName())) {
                    item.setValue(null);
                    entity.put(mappingName, null);

                    String text = item.isMust() ? getResources().getString(R.string.customer_required) : "";
                    View view = this.viewMaps.get(mappingName);
                    if (view != null) {
                        TextView textView = (TextView) view.findViewById(R.id.item_value);
                        textView.setText(text);
                        textView.setTextColor(getResources().getColor(R.color.color_333333));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Must be called before addFromItem, which reads it while building rows.
     */
    public void setModule(int module) {
        this.module = module;
    }

    public void setEditableCustmerName(boolean editableCustmerName) {
        isEditableCustmerName = editableCustmerName;
    }


    public void setApprovalDetail(boolean approvalDetail) {
        isApprovalDetail = approvalDetail;
    }

    /**
     * Ascending by sortOrder; comparing rather than subtracting keeps extreme sort values from
     * overflowing.
     */
    static class SortOrderComparator implements Comparator<CustomItem> {
        @Override
        public int compare(CustomItem lhs, CustomItem rhs) {
            return lhs.getSortOrder() < rhs.getSortOrder() ? -1
                    : lhs.getSortOrder() == rhs.getSortOrder() ? 0 : 1;
        }

    }

    /**
     * Returns the text currently shown in a row, for example "100%" for discount right after a
     * build, or "" when the row is missing.
     */
    public String getItemTextView(String mappingName) {
        TextView textView;
        String valueName = "";
        View view = viewMaps.get(mappingName);
        if (view != null) {
            Object object = view.findViewById(R.id.item_value);
            if (object != null) {
                textView = (TextView) object;
                valueName = textView.getText().toString();
            }
        }
        return valueName;
    }

    /**
     * Changes only the shown text; the item value and entity are left as they are.
     */
    public void setItemTextView(String mappingName, String text) {
        View view = viewMaps.get(mappingName);
        if (view != null) {
            Object object = view.findViewById(R.id.item_value);
            if (object != null) {
                TextView textView = (TextView) object;
                textView.setText(text);
            }
        }
    }

    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }


    public void setChangeCustmerMappingName(boolean changeCustmerMappingName) {
        isChangeCustmerMappingName = changeCustmerMappingName;
    }

    public void setChangeTextOrLineColorListener(ChangeTextOrLineColorListener changeTextOrLineColorListener) {
        this.changeTextOrLineColorListener = changeTextOrLineColorListener;
    }

    /**
     * Must be set before addFromItem, since product labels include it when built.
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }
}
