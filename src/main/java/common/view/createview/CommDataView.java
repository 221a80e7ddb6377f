/*
 * Builds a vertical form from a list of CustomItem field descriptions and a string map of record
 * values, in create, edit or detail mode. The public addFromItem fills each item's value from the
 * map, splits create-mode items into a top section and a collapsible "more" section, trims split
 * lines, then inflates one row per item by type and records it in viewMaps by mapping name. Edits,
 * pickers, dialogs, a checkbox bus event and setSearchResult write choices back into the items and
 * partly into the map. Flags, module, unit and listeners are read while rows are built, so set
 * them before addFromItem.
 */
package common.view.createview;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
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
import com.elvania.crm.listener.ICustomDataResult;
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
import com.elvania.crm.widget.customer.ChangeTextOrLineColorListener;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.ListDialog;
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
 * description: 动态添加布局
 */

public class CommDataView extends LinearLayout implements ICustomDataResult {
    private Logger mLogger = LoggerFactory.getLogger(CommDataView.class);

    /**
     * Display modes passed to addFromItem. Create drops split lines and splits rows into a top and
     * a "more" section; create and edit build input widgets; any other value, detail included,
     * builds read-only label rows.
     */
    public static final int CUSTOM_TYPE_CREATE = 1;
    public static final int CUSTOM_TYPE_EDIT = 2;
    public static final int CUSTOM_TYPE_DETAIL = 3;

    private Context mContext;
    private DatePickUtil datePickUtil;
    /**
     * The list last passed to addFromItem, kept by reference: edits write into its CustomItem
     * objects, so the caller reads results from the same list. It is null until addFromItem runs,
     * and the setItemData overloads loop over it.
     */
    private List<CustomItem> items;
    private DataViewOnClickListener listener;
    /**
     * Set only when an autocomplete row is tapped and read by setSearchResult. Both stay null
     * until the first such tap.
     */
    private CustomItem currentClickItem;
    private TextView currentClickView;
    /**
     * Record values keyed by mapping name, kept by reference, so selections written here are seen
     * by the caller. addArea and several click paths call get on it directly and need it to be
     * non-null.
     */
    private Map<String, String> entity;
    private FragmentActivity fragmentActivity;
    /**
     * Reset to zero on each rebuild. Besides the common field rows it is raised by the tag, person
     * and product rows.
     */
    private int commonItemCount;
    /**
     * Inner container of the collapsible block from addOtherLayout. It starts hidden and is
     * toggled by the block's "more" row.
     */
    private LinearLayout otherLayout;
    private int customType;
    /**
     * Create mode fills both lists; the other modes fill only commonItems. Both are cleared when
     * addFromItem rebuilds.
     */
    private List<CustomItem> commonItems = new ArrayList<>();
    private List<CustomItem> otherItems = new ArrayList<>();
    /**
     * Row view per mapping name. A later row with the same name replaces the earlier entry.
     * Split-line headers and the person and tag rows are not stored here.
     */
    private Map<String, View> viewMaps = new HashMap<>();
    private View.OnClickListener areaOnClickListener;
    private MultTagDetailView tagView;
    private TextView tvTagNum;
    private TextView personNumView;
    private TextView productNumView;
    private ScrollView scrollView;
    /**
     * When true, addFromItem marks the cust_id item not editable, so it is built as a label row.
     */
    private boolean isEditableCustmerName;
    /**
     * Together with detail mode, keeps only items that have a value or are split lines, and then
     * collapses runs of split lines.
     */
    private boolean isApprovalDetail = false;
    /**
     * When true, addFromItem renames the cust_id item to customerName before reading its value, so
     * it shows the display name that setCustomerInfo stores under that key.
     */
    private boolean isChangeCustmerMappingName;
    private LayoutInflater inflater;
    private Fragment fragment;
    /**
     * Text of the district row. isMustItemFill treats a required district as filled whenever this
     * has text, because the district item's own value is not set by addArea.
     */
    private String areaStr;
    private TextView areaTv;
    private int module;
    private ChangeTextOrLineColorListener changeTextOrLineColorListener;
    private DataItemInfoListener dataItemInfoListener;
    private DataItemSelectChangeListener dataItemSelectChangeListener;
    private DataItemHelpClickListener dataItemHelpClickListener;
    /**
     * Suffix appended to salesAmount in edit rows and to salesAmount and total in label rows. It
     * is empty by default and read only while rows are built.
     */
    private String unit = "";
    /** The bus subscription awaiting the answer of the checkbox picker opened last. */
    private Subscription checkboxSubscription;

    /**
     * Both constructors keep the context and cache an inflater for it, which every row builder
     * uses.
     */
    public CommDataView(Context context) {
        super(context);
        this.mContext = context;
        inflater = LayoutInflater.from(mContext);

    }

    public CommDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        inflater = LayoutInflater.from(mContext);
    }

    public void setOnDataViewClickListener(DataViewOnClickListener listener) {
        this.listener = listener;
    }

    public void setDataItemInfoListener(DataItemInfoListener listener) {
        this.dataItemInfoListener = listener;
    }

    public void setDataItemSelectChangeListener(DataItemSelectChangeListener listener) {
        this.dataItemSelectChangeListener = listener;
    }

    public void setDataItemHelpClickListener(DataItemHelpClickListener listener) {
        this.dataItemHelpClickListener = listener;
    }

    @Override
    public void setSearchResult(String itemId, String itemName) {
        // Customer picked for cust_id: the id is stored under cust_id and the name under
        // customerName.
        if ("cust_id".equals(currentClickItem.getMappingName())) {
            setCustomerInfo(itemId, itemName);
        } else if ("custId".equals(currentClickItem.getMappingName())) {
            entity.put("custId", itemId);
            entity.put("custName", itemName);
            currentClickItem.setValue(itemName);
            if (entity.containsKey("contactId")) {
                entity.remove("contactId");
            }
            if (entity.containsKey("contactName")) {
                entity.remove("contactName");
            }
            if (entity.containsKey("activityId")) {
                entity.remove("activityId");
            }

            // clearData then writes "0" for contactId and activityId, so after this step the map
            // holds contactId = "0" and not a missing key.
            for (CustomItem item : items) {
                if ("contactId".equals(item.getMappingName()) || "activityId".equals(item.getMappingName())) {
                    clearData(item, item.getMappingName());
                }
            }
        } else if ("contactId".equals(currentClickItem.getMappingName())) {
            entity.put("contactId", itemId);
            entity.put("contactName", itemName);
            currentClickItem.setValue(itemName);
        }
        // Runs for every branch, and also for an autocomplete name with no branch above, so the
        // tapped row always shows the picked name in dark text.
        currentClickView.setText(itemName);
        currentClickView.setTextColor(getResources().getColor(R.color.color_333333));
    }

    /**
     * 清楚数据
     *
     * @param item
     */
    private void clearData(CustomItem item, String mappingName) {
        // Expects a row for mappingName in viewMaps. The "0" written into entity is the marker
        // that addFromItem later shows as empty for contactId.
        View detailView = viewMaps.get(mappingName);
        TextView tv = (TextView) detailView.findViewById(R.id.item_value);
        item.setValue("");
        entity.put(mappingName, "0");
        if (item.isMust() && tv != null) {
            // A required field gets the required-input prompt followed by its label; an optional
            // one is blanked.
            String tip = getResources().getString(R.string.customer_required_intput) + item.getLable();
            tv.setText(tip);
        } else if (tv != null) {
            tv.setText("");
        }
    }

    /**
     * Writes only the map and the item value. When called from setSearchResult, the row text is
     * set afterwards by that method.
     */
    public void setCustomerInfo(String itemId, String itemName) {
        entity.put("cust_id", itemId);
        entity.put("customerName", itemName);
        currentClickItem.setValue(itemName);
    }

    /**
     * Returns true when every required item has a non-blank value. It returns false when items is
     * null or empty. Every unfilled required row gets a red line, but only the first one shows a
     * toast and is scrolled to. Example: A required and empty, B required "x", C required "  ":
     * toast for A, A and C red, B reset, result false.
     */
    public boolean isMustItemFill(boolean isEdit) {
        if (items == null || items.size() == 0) return false;

        boolean isFindMust = false;
        for (int i = 0; i < items.size(); i++) {
            CustomItem item = items.get(i);
            //编辑时不校验 cust_pool
            if (isEdit && "cust_pool".equals(item.getMappingName())) continue;

            // Null and whitespace-only values both count as empty because of the trim.
            if (item.isMust() && TextUtils.isEmpty(item.getValue() == null ? "" : item.getValue().trim())) {
                // A required district counts as filled by areaStr alone, and its line is reset to
                // the normal color.
                if ("district".equals(item.getMappingName()) && StringUtils.hasLength(areaStr)) {
                    changeLayoutBackground(item.getMappingName(), isFindMust, R.color.dividing_line_color);
                } else {
                    // isFindMust is false only until the first gap, so only the first gap gets the
                    // toast.
                    if (!isFindMust) {
                        Utils.showToast(item.getLable() + "未填写");
                    }
                    changeLayoutBackground(item.getMappingName(), isFindMust, R.color.red);
                    isFindMust = true;
                }
            } else if (item.isMust()) {
                // Resets the line of a filled required row, so a row flagged red by an earlier
                // check clears once it is filled.
                changeLayoutBackground(item.getMappingName(), isFindMust, R.color.dividing_line_color);
            }
        }
        return !isFindMust;
    }

    private void changeLayoutBackground(String mappingName, boolean isFindMust, int background) {
        // Does nothing when the mapping name has no row.
        View view = getItemView(mappingName);
        if (view != null) {
            View lineView = view.findViewById(R.id.item_line);
            if (lineView != null) {
                lineView.setBackgroundColor(getResources().getColor(background));
            }
            // Scrolls only while no gap has been found. Filled rows before the first gap also
            // scroll to themselves, so the first gap's scroll is the last one applied; with no
            // gap, the view ends at the last required row.
            if (scrollView != null && !isFindMust) {
                scrollView.scrollTo(0, view.getTop());
            }
        }
    }

    public void setTags(List<Tag> tags, View.OnClickListener onClickListener) {
        // Adds the tag row only once more than one row exists and no tag row is present; later
        // calls just refresh it. A null or empty list blanks the count.
        if (viewMaps != null && viewMaps.size() > 1 && tagView == null) {
            addTagView(tags, onClickListener);
        } else if (tagView != null) {
            tagView.setTags(tags);
            tvTagNum.setText(tags == null || tags.size() == 0 ? "" : (tags.size() + ""));
        }
    }

    public void setArea(String areaStr) {
        // Stored even before a district row exists, so validation sees it; areaTv is set only once
        // addArea has run.
        this.areaStr = areaStr;
        if (areaTv != null) {
            areaTv.setText(areaStr);
        }
    }

    public List<Tag> getTags() {
        // Null until setTags has added the tag row.
        return tagView != null ? tagView.getTags() : null;
    }

    public void setPersonNum(int num, View.OnClickListener listener) {
        // Same guard as setTags: the row is built on the first call after the form has rows, and
        // later calls only update the number.
        if (viewMaps != null && viewMaps.size() > 1 && personNumView == null) {
            addPersonView(num, listener);
        } else if (personNumView != null) {
            personNumView.setText(num + "");
        }
    }

    public void setProductNum(int num) {
        // No-op until a product row exists. Zero or a negative count shows blank text.
        if (productNumView != null) {
            if (num > 0) {
                productNumView.setText(num + "");
            } else {
                productNumView.setText("");
            }
        }
    }

    /**
     * 设置地位view
     */
    public void setLocationView(String mappingName, int imageSrc, View.OnClickListener onClickListener) {
        // Shows the row's image button and the vertical divider next to it. Nothing happens when
        // no row exists for mappingName.
        if (viewMaps != null) {
            View view = viewMaps.get(mappingName);
            if (view != null) {
                ImageView imageView = (ImageView) view.findViewById(R.id.item_iv);
                if (imageView != null) {
                    imageView.setImageResource(imageSrc);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setOnClickListener(onClickListener);
                }
                View verticalLine = view.findViewById(R.id.item_vertical_line);
                if (verticalLine != null) {
                    verticalLine.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Updates the text of each matching row and the value of each matching item. Unlike the
     * single-value overload, it neither writes entity nor changes the text color. Call it after
     * addFromItem, since it loops over items.
     */
    public void setItemData(Map<String, String> values) {

        if (viewMaps != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                View view = viewMaps.get(entry.getKey());
                if (view != null) {
                    TextView textView = (TextView) view.findViewById(R.id.item_value);
                    textView.setText(entry.getValue());

                }
            }
            for (CustomItem item : items) {
                String name = item.getMappingName();
                String value = values.get(name);
                if (value != null) {
                    item.setValue(value);
                }
            }
        }
    }

    public void hideView(String mappingName) {
        // No-op for a name with no row. The item stays in items, so validation still checks it.
        if (viewMaps != null) {
            View view = viewMaps.get(mappingName);
            if (view != null) {
                view.setVisibility(GONE);
            }
        }
    }

    public void showView(String mappingName) {
        if (viewMaps != null) {
            View view = viewMaps.get(mappingName);
            if (view != null) {
                view.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Besides the row text and item value, it writes the map and darkens the text.
     * selectStatusName uses it to fill finishDate. The map is written only when an item with this
     * mapping name exists.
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
                String name = item.getMappingName();
                if (mappingName.equals(name)) {
                    item.setValue(value);
                    entity.put(mappingName, value);
                }
            }
        }
    }

    /**
     * Stores the id and the display text under separate keys. Example: ("x", "7", "xName", "A")
     * shows "A", sets the item value to "A", and puts x = "7" and xName = "A" into entity.
     */
    public void setItemData(String mappingName, String mappingValue, String mappingFieldName, String mappingFieldValue) {

        if (viewMaps != null) {
            View view = viewMaps.get(mappingName);
            if (view != null) {
                TextView textView = (TextView) view.findViewById(R.id.item_value);
                textView.setText(mappingFieldValue);
            }
            for (CustomItem item : items) {
                String name = item.getMappingName();
                if (mappingName.equals(name)) {
                    item.setValue(mappingFieldValue);
                    entity.put(mappingName, mappingValue);
                    entity.put(mappingFieldName, mappingFieldValue);
                }
            }
        }
    }

    /**
     * Keeps references to the list, map and activity; the activity later hosts the date picker and
     * list dialogs. Each item's value is taken from the map, the items are grouped, and then rows
     * are built.
     */
    public void addFromItem(List<CustomItem> items, Map<String, String> entity, FragmentActivity fragmentActivity, int customType) {
        this.fragmentActivity = fragmentActivity;
        this.items = items;
        this.entity = entity;
        this.customType = customType;

        //初始化一些字段
        if (viewMaps != null && viewMaps.size() > 0) {
            // Clearing views, the map of rows and the counter lets a second call rebuild instead
            // of appending. The tag and person rows are dropped, so setTags and setPersonNum add
            // them again.
            viewMaps.clear();
            this.removeAllViews();
            commonItemCount = 0;
            commonItems.clear();
            otherItems.clear();
            tagView = null;
            personNumView = null;

        }

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                CustomItem item = items.get(i);

                //去掉为空的项
                if (TextUtils.isEmpty(item.getLable())) {
                    // An item without a label gets no row.
                    continue;
                }

                //创建页面不添加分割线view
                if (customType == CUSTOM_TYPE_CREATE && "splitline".equals(item.getFtype())) {
                    continue;
                }

                //客户字段不能编辑
                if (isEditableCustmerName) {
                    if ("cust_id".equals(item.getMappingName())) {
                        item.setEditable(false);
                    }
                }

                if (isChangeCustmerMappingName) {
                    if ("cust_id".equals(item.getMappingName())) {
                        item.setMappingName("customerName");
                    }
                }

                // 对特殊类型的类型数据做处理
                if (entity != null) {
                    // Items with no map entry keep whatever value they already had.
                    String value = entity.get(item.getMappingName());
                    //非合同模块的自动完成字段，显示值取 MappingFieldName
                    if (Common.CustomItemType.AUTOCOMPLETE.getValue().equals(item.getFtype())
                            && Common.Module.CONTRACT.getValue() != module) {
                        // The display text comes from the field-name key, while the id stays under
                        // the mapping name.
                        value = entity.get(item.getMappingFieldName());
                        if ("ownerId".equals(item.getMappingName())) {
                            // An autocomplete ownerId needs a numeric ownerId entry in the map;
                            // Long.parseLong throws for a missing or non-numeric one.
                            long ownerId = Long.parseLong(entity.get(item.getMappingName()));
                            item.setId(ownerId);
                            item.setValue(ownerId + "");
                        }
                    }

                    if ("contactId".equals(item.getMappingName())) {
                        // "0" is the no-contact marker written by clearData, so it is shown as
                        // empty.
                        if ("0".equals(entity.get(item.getMappingName()))) {
                            value = "";
                        }
                    }
                    if ("followPeriod".equals(item.getMappingName()) && entity != null) {
                        // These fields show a display value kept under another key; distributeDate
                        // and lastFollowPeriod both read lastFollowPeriodVal.
                        value = entity.get("followPeriodVal");
                    }
                    if ("distributeDate".equals(item.getMappingName()) && entity != null) {
                        value = entity.get("lastFollowPeriodVal");
                    }
                    if ("distributeStatus".equals(item.getMappingName())
                            && entity != null) {
                        value = entity.get("distributeStatusVal");
                    }
                    if ("lastFollowPeriod".equals(item.getMappingName())
                            && entity != null) {
                        value = entity.get("lastFollowPeriodVal");
                    }
                    if ("activityId".equals(item.getMappingName())) {
                        if (entity != null) {
                            // The activity row shows the activity name, not its id.
                            value = entity.get("activityName");
                        }
                    }
                    // The pool falls back to poolId only when there is no entry under its own
                    // name.
                    if ("cust_pool".equals(item.getMappingName()) && value == null) {
                        value = entity.get("poolId");
                    }
                    if (value != null) {
                        //科学技术法 转 普通数字的方式
                        if (Common.CustomItemType.NUMBER.getValue().equals(item.getFtype())
                                && !"createdDate".equals(item.getMappingName())
                                && !"updatedDate".equals(item.getMappingName())
                                && !"distributeStatus".equals(item.getMappingName())
                                && !"winRate".equals(item.getMappingName())) {
                            // Turns numbers into plain text. "1.5E3" becomes 1500.0, which is
                            // whole, so the result is "1500". "1.25E1" becomes 12.5, so BigDecimal
                            // gives "12.5". For 1e20, Math.round clamps to Long.MAX_VALUE, the
                            // difference is not zero, and the result is "100000000000000000000".
                            // Non-numeric text makes Double.valueOf throw.
                            if (StringUtils.hasLength(value)) {
                                double dValue = Double.valueOf(value);
                                if (Math.round(dValue) - dValue == 0) {
                                    value = String.valueOf((long) dValue);
                                } else {
                                    BigDecimal big = new BigDecimal(value);
                                    value = big.toPlainString();
                                }
                            }
                        }
                        if (value == null) {
                            value = "";
                        }
                        item.setValue(value);
                    }
                }
                if (customType == CUSTOM_TYPE_CREATE) {
                    // Required items always go to the top section even when they are not marked
                    // common, so they are never hidden in the collapsed "more" block.
                    if (item.isCommon() || item.isMust()) {
                        commonItems.add(item);
                    } else {
                        otherItems.add(item);
                    }

                    // Re-sorted after every addition, so each list ends in ascending sortOrder.
                    // Collections.sort is stable, so equal sort orders keep their input order.
                    if (commonItems != null && commonItems.size() > 1) {
                        Collections.sort(commonItems, new SortOrderComparator());
                    }

                    if (otherItems != null && otherItems.size() > 1) {
                        Collections.sort(otherItems, new SortOrderComparator());
                    }
                } else {

                    // Evaluates as (approval detail and detail mode and (has value or split line))
                    // or not approval detail. So outside approval detail every item is kept, and
                    // non-create modes never use the "more" section.
                    if (isApprovalDetail && customType == CUSTOM_TYPE_DETAIL
                            && (StringUtils.hasLength(item.getValue()) ||
                            "splitline".equals(item.getFtype())) || !isApprovalDetail) {
                        commonItems.add(item);
                    }

                }

            }
        }

        //去掉分割线
        if (isApprovalDetail && customType == CUSTOM_TYPE_DETAIL) {
            // With value-less items dropped, split lines that now sit next to each other would
            // show as empty section headers.
            removeAdjacentSplitline(commonItems);
        }

        if (customType == CUSTOM_TYPE_DETAIL || customType == CUSTOM_TYPE_EDIT) {
            // Edit and detail strip trailing split lines; create mode has already skipped them.
            removeLastSplitline(commonItems);
        }

        // The top section is built first. addOtherLayout appends its block at the end, so the
        // collapsible section always follows the common rows.
        addFromItem(commonItems, true);
        if (otherItems != null && otherItems.size() > 0) {
            addFromItem(otherItems, false);
        }

    }

    /**
     * 去掉相邻的 分割线
     *
     * @param commonItems
     */
    private void removeAdjacentSplitline(List<CustomItem> commonItems) {
        // Keeps a split line only when the next item is not a split line, so a run collapses to
        // its last member and a trailing one is removed. Example: [A, S1, S2, B, S3] becomes [A,
        // S2, B]. A leading split line followed by a field stays.
        if (commonItems != null && commonItems.size() > 0) {
            int i = 0;
            while (i < commonItems.size()) {
                CustomItem customItem = commonItems.get(i);

                if ("splitline".equals(customItem.getFtype())) {
                    CustomItem nextCustItem = null;
                    int nextPosition = i + 1;
                    if (commonItems.size() > nextPosition) {
                        nextCustItem = commonItems.get(nextPosition);
                    }

                    if (nextCustItem == null) {
                        // After a removal the index is not advanced, because the next item has
                        // shifted into slot i and still needs checking.
                        commonItems.remove(customItem);
                        continue;
                    }

                    if (!"splitline".equals(nextCustItem.getFtype())) {
                        i++;
                        continue;
                    } else {
                        commonItems.remove(customItem);
                        continue;
                    }

                }
                i++;
            }
        }
    }

    /**
     * 删除最后一个分割线
     *
     * @param commonItems
     */
    private void removeLastSplitline(List<CustomItem> commonItems) {
        // Pops split lines off the end until a field is last or the list is empty. Example: [A, S,
        // S] becomes [A]. A null list stops at once.
        boolean flag = true;
        while (flag) {
            if (commonItems != null && commonItems.size() > 0) {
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
     * Builds the rows of one section. The common section goes straight into this view; the other
     * section goes into a new collapsible block.
     */
    private void addFromItem(List<CustomItem> items, boolean isCommon) {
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
                // Recorded so that the increment below can tell whether the row builder already
                // raised the counter itself.
                int countBefore = commonItemCount;
                boolean isLine;
                if (customType == CUSTOM_TYPE_CREATE || customType == CUSTOM_TYPE_EDIT) {
                    // A default fills only an empty value, and only when the item has one. Edit
                    // mode never applies a gender default. Create mode sets gender to "男" whatever
                    // the default text is; for example a default "X" is first written, then
                    // replaced.
                    if (item.isHas_default_value()) {
                        if (!TextUtils.isEmpty(item.getDefaultValue()) && TextUtils.isEmpty(item.getValue())) {
                            if (!"gender".equals(item.getMappingName()) || ("gender".equals(item.getMappingName()) && customType == CUSTOM_TYPE_CREATE)) {
                                item.setValue(item.getDefaultValue());
                            }
                            if ("gender".equals(item.getMappingName()) && customType == CUSTOM_TYPE_CREATE) {
                                item.setValue("男");
                            }
                        }
                    }

                    // In create mode the last row of a section has no bottom line; otherwise a
                    // row's line is hidden when the next item is a split line.
                    if (customType == CUSTOM_TYPE_CREATE && items != null && items.size() - 1 == i) {
                        isLine = isCreateSplitLine(items, i);
                    } else {
                        isLine = isSplitLine(items, i);
                    }
                    // Non-editable items become label rows whatever their type. The district check
                    // comes before the type checks, so it always gets the area row.
                    if (!item.isEditable()) {
                        addLabelView(item, rootLayout, isLine);
                    } else if ("district".equals(item.getMappingName())) {
                        addArea(item, rootLayout, isLine);
                    } else if (item.getFtype().equals(Common.CustomItemType.TEXT.getValue()) ||
                            item.getFtype().equals(Common.CustomItemType.TEXTAREA.getValue()) ||
                            item.getFtype().equals(Common.CustomItemType.NUMBER.getValue()) ||
                            item.getFtype().equals(Common.CustomItemType.PHONE.getValue())) {
                        addEditView(item, rootLayout, isLine);
                    } else if (item.getFtype().equals(Common.CustomItemType.DATE.getValue()) ||
                            item.getFtype().equals(Common.CustomItemType.TIME.getValue()) ||
                            item.getFtype().equals(Common.CustomItemType.DT.getValue()) ||
                            item.getFtype().equals(Common.CustomItemType.COMBOBOX.getValue()) ||
                            item.getFtype().equals(Common.CustomItemType.AUTOCOMPLETE.getValue()) ||
                            item.getFtype().equals(Common.CustomItemType.FDATE.getValue()) ||
                            item.getFtype().equals(Common.CustomItemType.FTIME.getValue()) ||
                            item.getFtype().equals(Common.CustomItemType.FDT.getValue())
                            ) {
                        addSelectView(item, rootLayout, isLine);
                    } else if (item.getFtype().equals("splitline")) {
                        addDividingLine(item, rootLayout);
                    } else if (item.getFtype().equals(Common.CustomItemType.CHECKBOX.getValue())) {
                        addCheckBoxView(item, rootLayout, isLine);
                    } else {
                        // An unknown type gets no row, and continue also skips the counter update
                        // below.
                        continue;
                    }
                } else {
                    // Detail mode makes every item a read-only label row.
                    isLine = isSplitLine(items, i);
                    addLabelView(item, rootLayout, isLine);
                }
                // commonItemCount is the number of rows in the top section. addPersonView and
                // addProductView insert at this index, so their rows land after the common items
                // and before the "more" section. A product row has counted itself already.
                if (isCommon && commonItemCount == countBefore) {
                    commonItemCount++;
                }
            }
        }
    }

    /**
     * 处理多选项
     *
     * @param customItem
     * @param rootLayout
     * @param isLine
     */
    private void addCheckBoxView(final CustomItem customItem, LinearLayout rootLayout, boolean isLine) {
        // The value view's tag holds the item label. handleMultiDataBack compares bus events
        // against it to know which row they answer.
        View view = inflater.inflate(R.layout.item_checkbox, null);
        TextView checkboxName = (TextView) view.findViewById(R.id.item_name);
        final TextView checkboxValue = (TextView) view.findViewById(R.id.item_value);
        View mLine = view.findViewById(R.id.item_line);
        viewMaps.put(customItem.getMappingName(), view);
        checkboxValue.setTag(customItem.getLable());

        if (!isLine) {
            // Painting the line white hides the divider under this row; every row builder uses
            // this for isLine false.
            mLine.setBackgroundResource(R.color.white);
        }

        checkboxName.setText(customItem.getLable() + "");
        if (!TextUtils.isEmpty(customItem.getValue())) {
            // The item value holds comma-separated ids, shown here as the matching option labels.
            checkboxValue.setText("" + handleMultiId2String(customItem.getValues(), customItem.getValue()));
        }

        if (customItem.isMust()) {
            checkboxValue.setHint("请选择" + customItem.getLable());
            checkboxValue.setHintTextColor(mContext.getResources().getColor(R.color.color_999999));
        }


        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subscribes before the picker activity is launched. The item list sent to the
                // picker is built with the stored ids already checked.
                handleMultiDataBack(customItem, checkboxValue);
                Intent intent = new Intent(mContext, CheckboxActivity.class);
                intent.putExtra("title", customItem.getLable());
                // The cast holds because encapsoluteValuesToList builds an ArrayList.
                intent.putExtra("data", (ArrayList<CheckboxItem>) encapsoluteValuesToList(customItem));
                mContext.startActivity(intent);
            }
        });
        rootLayout.addView(view);
    }

    /**
     * 多选选中回调
     *
     * @param customItem
     * @param checkboxValue
     */
    private void handleMultiDataBack(final CustomItem customItem, final TextView checkboxValue) {
        // Each tap releases the subscription of the tap before, and the subscription is released
        // when its picker answers or this view is detached. It writes only when the event flag
        // equals this view's tag, which is the item label set in addCheckBoxView.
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
                // Joins the labels and ids of the checked entries with commas and then drops the
                // trailing comma. Example: checked (3, "A") and (7, "B") give "A,B" and "3,7".
                // With nothing checked, both stay empty, so the row is cleared.
                String checkItemNames = "";
                String checkItemIds = "";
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
                // An event whose flag differs is ignored and the subscription stays active. The
                // first matching event writes the row and item and then ends the subscription.
                if (checkboxEvent.getFlag().equals((String) checkboxValue.getTag())) {
                    checkboxValue.setText(checkItemNames);
                    // The stored value is the id list passed through StringUtils.sortById, while
                    // the row shows the names.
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
     * 多选 selector 请求回来封装数据，在Selector中选中展示
     *
     * @param customItem
     * @return
     */
    private List<CheckboxItem> encapsoluteValuesToList(CustomItem customItem) {

        List<CheckboxItem> mCheckboxItems = new ArrayList<>();
        // Turns each option map into a CheckboxItem. The entry is added to the list when its
        // "lable" key is met, and the id may be set before or after that on the same object, so
        // key order does not matter. A map without "lable" gives no entry.
        for (int i = 0; i < customItem.getValues().size(); i++) {
            Map<String, Object> valueMap = customItem.getValues().get(i);
            CheckboxItem sortItem = new CheckboxItem();
            Iterator<Map.Entry<String, Object>> iterator = valueMap.entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                String key = next.getKey();
                if ("id".equals(key)) {
                    // Ids pass through BigDecimal, so a value such as "3.0" or "3E0" becomes 3
                    // before Long.parseLong.
                    String valuesId = handleScienceNumToString(next.getValue() + "");
                    sortItem.setId(Long.parseLong(valuesId));
                }
                if ("lable".equals(next.getKey())) {
                    sortItem.setLabel(next.getValue() + "");
                    mCheckboxItems.add(sortItem);
                }
            }
        }
        handleDataSelect(customItem, mCheckboxItems);
        return mCheckboxItems;
    }

    @NonNull
    private String handleScienceNumToString(String s) {
        BigDecimal bd = new BigDecimal("" + s);
        String valuesId = String.valueOf(bd.longValue());
        return valuesId;
    }

    /**
     * selector选中字段
     *
     * @param customItem
     * @param mCheckboxItems
     */
    private void handleDataSelect(CustomItem customItem, List<CheckboxItem> mCheckboxItems) {
        // An empty value leaves every entry unchecked.
        if (!TextUtils.isEmpty(customItem.getValue())) {
            String[] items = customItem.getValue().split(",");
            for (int i = 0; i < mCheckboxItems.size(); i++) {
                CheckboxItem checkboxItem = mCheckboxItems.get(i);
                if (isChecked(items, "" + checkboxItem.getId())) {
                    checkboxItem.setChecked(true);
                }
            }
        }
    }

    /**
     * Each stored id is normalized too, so "3.0" in the value matches option 3. A non-numeric
     * stored id throws.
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
     * 多选的id串转换为名称串
     *
     * @param values
     * @param value
     * @return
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
        return sb.toString().length() == 0 ? "" : sb.toString().substring(0, sb.toString().length() - 1);
    }

    private boolean isConstains(String id, String[] idArray) {
        for (int i = 0; i < idArray.length; i++) {
            String item = idArray[i];
            // Exact string comparison, so "3" and "03" do not match.
            if (id.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 由ID查询Value
     *
     * @param values selector请求回来的字段
     * @param id     选中id
     * @return
     */
    private String getValuesById(List<Map<String, Object>> values, String id) {
        if (values != null && !TextUtils.isEmpty(id)) {
            for (int i = 0; i < values.size(); i++) {
                String value = (values.get(i).get("id") + "");
                String newValue = handleScienceNumToString(value);
                if (id.equals(newValue)) {
                    return (String) values.get(i).get("lable");
                }
            }
        }
        return null;
    }

    private boolean isSplitLine(List<CustomItem> items, int currentPosition) {
        // True unless the next item is a split line, so the last item of a list always gets a line
        // here.
        boolean isLine = true;
        CustomItem customItem = null;
        int nextPosition = currentPosition + 1;
        if (nextPosition < items.size()) {
            customItem = items.get(nextPosition);
        }
        if (customItem != null && "splitline".equals(customItem.getFtype())) {
            isLine = false;
        }
        return isLine;
    }

    private boolean isCreateSplitLine(List<CustomItem> items, int currentPosition) {
        // False only for the last position in create mode. addFromItem calls it only for that
        // position.
        boolean isLine = true;
        if (customType == CUSTOM_TYPE_CREATE && items != null && items.size() - 1 == currentPosition) {
            isLine = false;
        }
        return isLine;
    }

    /**
     * 分割线
     */
    private void addDividingLine(CustomItem item, LinearLayout rootLayout) {
        // A labelled section header. It is not stored in viewMaps, so it cannot be looked up by
        // mapping name.
        View view = inflater.inflate(R.layout.item_dividing_line, null);
        TextView textView = (TextView) view.findViewById(R.id.cust_item_splitline);
        textView.setText(item.getLable());
        rootLayout.addView(view);
    }

    /**
     * 可编辑输入框
     *
     * @param item
     */
    private void addEditView(final CustomItem item, LinearLayout rootLayout, boolean isLine) {
        View view = inflater.inflate(R.layout.item_edittext, null);
        TextView textName = (TextView) view.findViewById(R.id.item_name);
        final EditText textValue = (EditText) view.findViewById(R.id.item_value);
        // Only salesAmount shows the unit next to its input, using the unit value at build time.
        if (item.getMappingName().equals("salesAmount")) {
            TextView unitTv = (TextView) view.findViewById(R.id.unit_tv);
            unitTv.setVisibility(View.VISIBLE);
            unitTv.setText(getUnit());
        }
        final ImageView helpImg = (ImageView) view.findViewById(R.id.help_img);

        // In edit mode, focusing the field reports the mapping name and module through
        // MobileUtil.mobileClickEdit.
        textValue.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (customType == CUSTOM_TYPE_EDIT) {
                        MobileUtil.mobileClickEdit(item.getMappingName(), module);
                    }
                }
            }
        });

        // Mobile numbers are formatted as typed, and the item stores the digits cleaned by
        // StringUtils.getCleanNumber, not the formatted text.
        if ("mobile".equals(item.getMappingName())) {
            textValue.setSingleLine();
            textValue.addTextChangedListener(new PhoneNumberTextWatcher(textValue, 0) {
                @Override
                public void afterTextChanged(Editable editable) {
                    super.afterTextChanged(editable);
                    item.setValue(StringUtils.getCleanNumber(editable.toString()));
                }
            });
        } else if ("tel".equals(item.getMappingName()) || "fax".equals(item.getMappingName()) ||
                "compTel".equals(item.getMappingName()) || "compFax".equals(item.getMappingName())) {
            // Landline and fax fields use the same watcher in its other mode and also store the
            // cleaned number.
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
                    if (item.getFtype().equals(Common.CustomItemType.TEXTAREA.getValue())) {
                        int lineCount = textValue.getLineCount();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // A lone "." in a number field is cleared. setText fires this watcher again
                    // with "", so the item ends with an empty value and not ".".
                    if (item.getFtype().equals(Common.CustomItemType.NUMBER.getValue())) {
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
        String textNameStr = item.getLable() == null ? "" : item.getLable();

        textName.setText(textNameStr);
        // The watchers are attached above, so this initial text already passes through them; a
        // phone value is stored in its cleaned form straight away.
        textValue.setText(item.getValue() == null ? "" : item.getValue());

        // Text areas are multi-line up to 500 characters, other fields single-line up to 100. The
        // filters are set after the initial text, so they limit later edits.
        if (Common.CustomItemType.TEXTAREA.getValue().equals(item.getFtype())) {
            textValue.setSingleLine(false);
            textValue.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        } else {
            textValue.setSingleLine(true);
            textValue.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});

            if (item.getFtype().equals(Common.CustomItemType.NUMBER.getValue())
                    || "actualCost".equals(item.getMappingName())//实际费用
                    || "expectedIncome".equals(item.getMappingName())//预计收入
                    || "cost".equals(item.getMappingName())//费用
                    ) {
                // The key listener then allows digits and one decimal point but no sign.
                textValue.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                textValue.setKeyListener(new DigitsKeyListener(false, true));
            }


            // Counts, phone fields and benefitsEndDate accept only the digits 0 to 9. This
            // replaces any decimal key listener set just above.
            if ("inviteNum".equals(item.getMappingName())//预计邀请人数
                    || "tel".equals(item.getMappingName())
                    || "mobile".equals(item.getMappingName())
                    || "actualNum".equals(item.getMappingName())//实际到场人数
                    || "benefitsEndDate".equals(item.getMappingName())//收益结束期数
                    ) {
                textValue.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            }
        }

        if (item.isMust()) {
            // Only required fields get the required hint; optional empty fields show nothing.
            textValue.setHint(getResources().getString(R.string.customer_required));
        }

        if (changeTextOrLineColorListener != null) {
            // The color hook gets null for the line, since edit rows pass only the name and value
            // views.
            changeTextOrLineColorListener.setTextColorAndLineColor(null, textName, textValue);
        }
        textValue.setContentDescription(item.getLable());

        rootLayout.addView(view);

        // Stored after the row is added, so lookups by mapping name find this row.
        viewMaps.put(item.getMappingName(), view);
        handleHelpShowAndClick(item, helpImg);
        // The listener gets the row with its label and its starting text.
        if (dataItemInfoListener != null) {
            dataItemInfoListener.itemInfo(view, item, textName.getText().toString(), textValue.getText().toString());
        }
    }


    /**
     * 不可编辑的Label
     *
     * @param item
     */
    private void addLabelView(final CustomItem item, LinearLayout rootView, boolean isLine) {

        // productName becomes the product count row, inserted at the common count position instead
        // of being added to rootView.
        if ("productName".equals(item.getMappingName())) {
            addProductView("productName");

        } else if (item.getFtype().equals("splitline")) {
            // Split lines on the label path are always added to this view, even when rootView is
            // the collapsible layout.
            addDividingLine(item, this);
        } else {

            View view = inflater.inflate(R.layout.item_label, null);
            TextView labelName = (TextView) view.findViewById(R.id.item_name);
            final TextView labelValue = (TextView) view.findViewById(R.id.item_value);
            ImageView helpImg = (ImageView) view.findViewById(R.id.help_img);

            if ("mobile".equals(item.getMappingName())) {
                // In labels the phone watchers only format the shown text; nothing is written back
                // to the item.
                labelValue.addTextChangedListener(new PhoneNumberTextWatcher(labelValue, 0));
            } else if ("tel".equals(item.getMappingName()) || "fax".equals(item.getMappingName()) ||
                    "compTel".equals(item.getMappingName()) || "compFax".equals(item.getMappingName())) {
                labelValue.addTextChangedListener(new PhoneNumberTextWatcher(labelValue, 1));
            }

            View line = view.findViewById(R.id.item_line);
            if (!isLine) {
                line.setBackgroundResource(R.color.white);
            }

            // Outside detail mode, read-only rows use the darker input colors.
            if (customType != CUSTOM_TYPE_DETAIL) {
                labelName.setTextColor(mContext.getResources().getColor(R.color.color_000000));
                labelValue.setTextColor(mContext.getResources().getColor(R.color.color_333333));
            }

            labelName.setText(item.getLable() == null ? "" : item.getLable());
            String value;
            // Combo boxes show a label: gender shows its stored text, deptName falls back to the
            // user's own department name when null, and other fields map the id to its option
            // label.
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
                    // getSelectorText also normalizes the stored id in both the item and the map.
                    value = getSelectorText(item);
                    if ("cust_pool".equals(item.getMappingName()) && TextUtils.isEmpty(value)) {
                        if (entity != null) {
                            // When the pool id matches no option, the pool name from the map is
                            // shown.
                            value = entity.get("poolName");
                        }
                    }
                }

            } else if (item.getFtype().equals(Common.CustomItemType.FDT.getValue())) {
                // Stored times are converted with DateUtils.stringTimeToDate into the pattern for
                // each type; an empty value shows nothing.
                if (StringUtils.hasLength(item.getValue())) {
                    value = DateUtils.stringTimeToDate(item.getValue(), "yyyy-MM-dd HH:mm");
                } else {
                    value = "";
                }
            } else if (item.getFtype().equals(Common.CustomItemType.FDATE.getValue())) {
                if (StringUtils.hasLength(item.getValue())) {
                    value = DateUtils.stringTimeToDate(item.getValue(), "yyyy-MM-dd");
                } else {
                    value = "";
                }
            } else if (item.getFtype().equals(Common.CustomItemType.FTIME.getValue())) {
                if (StringUtils.hasLength(item.getValue())) {
                    value = DateUtils.stringTimeToDate(item.getValue(), "HH:mm");
                } else {
                    value = "";
                }
            } else if (item.getValue() == null) {
                value = "";
            } else {
                value = item.getValue();
            }
            if ("createdBy".equals(item.getMappingName())
                    || "updatedBy".equals(item.getMappingName())
                    || "ownerId".equals(item.getMappingName())) {
                // Creator, updater and owner show the employee name for the stored numeric id,
                // replacing any text chosen above.
                value = DataUtils.getEmployeeName(NumberUtils.parseLong(item.getValue()));//负责人
            } else if (("salesAmount".equals(item.getMappingName())
                    || "total".equals(item.getMappingName()))
                    && StringUtils.hasLength(value)) {
                // Amounts with text are formatted with the pattern ###,###.## and the unit
                // appended. Non-numeric text makes new BigDecimal throw.
                value = OppoUtil.numberFormat(new BigDecimal(value), "###,###.##") + getUnit();
            }
            if (item.getFtype().equals(Common.CustomItemType.CHECKBOX.getValue())) {
                // Checkbox ids become the comma-joined labels of the matching options.
                value = handleMultiId2String(item.getValues(), value);
            }

            labelValue.setText(value == null ? "" : value);
            if (changeTextOrLineColorListener != null) {
                changeTextOrLineColorListener.setTextColorAndLineColor(line, labelName, labelValue);
            }
            if ("cstName".equals(item.getMappingName()) && TextUtils.isEmpty(value)) {
                // An empty cooperation status shows the customer_cooperationStatus_not string.
                labelValue.setText(R.string.customer_cooperationStatus_not);
                // When required in create mode, the option whose label equals that string is found
                // and its id is stored, so what is shown is also what is saved. Any error here is
                // printed and the value stays empty.
                if (item.isMust() && customType == CUSTOM_TYPE_CREATE) {
                    try {
                        List<Map<String, Object>> values = item.getValues();
                        if (values != null && values.size() > 0) {
                            for (int i = 0; i < values.size(); i++) {
                                String lable = String.valueOf(values.get(i).get("lable"));
                                if (mContext.getString(R.string.customer_cooperationStatus_not).equals(lable)) {
                                    String valuesId = String.valueOf(new BigDecimal(String.valueOf(values.get(i).get("id"))).longValue());
                                    item.setValue(valuesId);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            labelValue.setContentDescription(item.getLable());
            rootView.addView(view);

            // Stored by mapping name; an item with the same name replaces this row in the map.
            viewMaps.put(item.getMappingName(), view);
            handleHelpShowAndClick(item, helpImg);
            if (dataItemInfoListener != null) {
                dataItemInfoListener.itemInfo(view, item, labelName.getText().toString(), labelValue.getText().toString());
            }
        }

    }


    private void addSelectView(final CustomItem item, LinearLayout rootLayout, boolean isLine) {
        View view = inflater.inflate(R.layout.item_select, null);
        final TextView selectName = (TextView) view.findViewById(R.id.item_name);
        final TextView selectValue = (TextView) view.findViewById(R.id.item_value);
        final ImageView helpImg = (ImageView) view.findViewById(R.id.help_img);

        View mLine = view.findViewById(R.id.item_line);
        if (!isLine) {
            mLine.setBackgroundResource(R.color.white);
        }
        String selectNameStr = item.getLable() == null ? "" : item.getLable();
        selectName.setText(selectNameStr);
        String value;
        if (item.getFtype().equals(Common.CustomItemType.COMBOBOX.getValue())) {

            // An empty department defaults to the user's own department id; an empty status
            // defaults to "0".
            if ("deptId".equals(item.getMappingName()) && item.getValue() == null) {
                Long deptId = DataUtils.getUserDeptId();
                if (deptId != null) {
                    item.setValue(deptId + "");
                }
            }

            if ("status".equals(item.getMappingName()) && item.getValue() == null) {
                item.setValue(String.valueOf(0));
            }

            if ("gender".equals(item.getMappingName())) {
                value = item.getValue();
            } else if ("deptName".equals(item.getMappingName())) {
                // With no value, the user's department id is stored and the user's department name
                // is shown.
                if (item.getValue() == null) {
                    item.setValue(DataUtils.getUserDeptId() + "");
                    value = DataUtils.getUserDeptName();
                } else {
                    // setDeptname treats the value as a name and swaps in the matching option's
                    // id. With no match, the department name and id are taken from the map
                    // instead.
                    if (!StringUtils.hasLength(setDeptname(item))) {
                        value = entity.get("deptName");
                        item.setValue(entity.get("deptId"));
                    } else {
                        // With a match, getSelectorText turns the swapped id back into its label
                        // for display.
                        value = getSelectorText(item);
                    }
                }
            } else {
                value = getSelectorText(item);
                if ("cust_pool".equals(item.getMappingName()) && TextUtils.isEmpty(value)) {
                    if (entity != null) {
                        value = entity.get("poolName");
                    }
                }
            }

        } else if (item.getFtype().equals(Common.CustomItemType.FDT.getValue())) {
            if (StringUtils.hasLength(item.getValue())) {
                value = DateUtils.stringTimeToDate(item.getValue(), "yyyy-MM-dd HH:mm");
            } else {
                value = "";
            }
        } else if (item.getFtype().equals(Common.CustomItemType.FDATE.getValue())) {
            if (StringUtils.hasLength(item.getValue())) {
                value = DateUtils.stringTimeToDate(item.getValue(), "yyyy-MM-dd");
            } else {
                value = "";
            }
        } else if (item.getFtype().equals(Common.CustomItemType.FTIME.getValue())) {
            if (StringUtils.hasLength(item.getValue())) {
                value = DateUtils.stringTimeToDate(item.getValue(), "HH:mm");
            } else {
                value = "";
            }
        } else if (item.getValue() == null) {
            value = "";
        } else {
            value = item.getValue();
        }
        if ("ownerId".equals(item.getMappingName())) {
            // The owner row shows the employee name for the stored numeric id.
            value = DataUtils.getEmployeeName(NumberUtils.parseLong(item.getValue()));//负责人
        }
        // Text with content is darkened; empty text keeps the layout's default color.
        if (StringUtils.hasLength(value)) {
            selectValue.setTextColor(getResources().getColor(R.color.color_333333));
        }
        selectValue.setText(value);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap in edit mode is reported through MobileUtil.mobileClickEdit before the
                // picker opens.
                if (customType == CUSTOM_TYPE_EDIT) {
                    MobileUtil.mobileClickEdit(item.getMappingName(), module);
                }
                if (item.getFtype().equals(Common.CustomItemType.COMBOBOX.getValue())) {
                    showAndSetSelector(selectName, item, selectValue);
                } else if (item.getFtype().equals(Common.CustomItemType.DATE.getValue())
                        || item.getFtype().equals(Common.CustomItemType.FDATE.getValue())) {
                    showAndSetDate(DatePickUtil.DateType.DATE, item, selectValue, item.getFtype());
                } else if (item.getFtype().equals(Common.CustomItemType.DT.getValue())
                        || item.getFtype().equals(Common.CustomItemType.FDT.getValue())) {
                    showAndSetDate(DatePickUtil.DateType.DT, item, selectValue, item.getFtype());
                } else if (item.getFtype().equals(Common.CustomItemType.TIME.getValue())
                        || item.getFtype().equals(Common.CustomItemType.FTIME.getValue())) {
                    showAndSetDate(DatePickUtil.DateType.TIME, item, selectValue, item.getFtype());
                } else if (item.getFtype().equals(Common.CustomItemType.AUTOCOMPLETE.getValue())) {
                    // The tapped item and view are remembered so that setSearchResult can write
                    // the chosen result. No search starts if no listener is set.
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
                            // Contact and activity searches receive the current customer id and
                            // name, so they are scoped to that customer.
                            listener.onSearchBusiness(Common.Module.CONTACT, entity.get("custId"), entity.get("custName"));
                        }
                    } else if ("activityId".equals(item.getMappingName())) {
                        if (listener != null) {
                            listener.onSearchBusiness(Common.Module.MARKET_ACT, entity.get("custId"), entity.get("custName"));
                        }
                    } else {
                        if (listener != null) {
                            // Any other autocomplete field passes its mapping name as the third
                            // argument and no module.
                            listener.onSearchBusiness(null, null, item.getMappingName());
                        }
                    }
                }
            }
        });
        if (item.isMust()) {
            if (TextUtils.isEmpty(item.getValue())) {
                // A required empty select shows a prompt in its value view. The item value stays
                // empty, but getItemTextViewName returns this prompt text.
                selectValue.setText(getResources().getString(R.string.customer_required_sel) + selectNameStr);
            }
        }

        if (changeTextOrLineColorListener != null) {
            changeTextOrLineColorListener.setTextColorAndLineColor(mLine, selectName, selectValue);
        }

        // This row's content description is set on the whole row, not on the value view.
        view.setContentDescription(item.getLable());
        rootLayout.addView(view);

        viewMaps.put(item.getMappingName(), view);
        handleHelpShowAndClick(item, helpImg);
        if (dataItemInfoListener != null) {
            dataItemInfoListener.itemInfo(view, item, selectName.getText().toString(), selectValue.getText().toString());
        }
    }


    private void handleHelpShowAndClick(final CustomItem item, ImageView helpImg) {
        // The help icon shows only for items flagged for help, and a tap reports the item's
        // mapping name to the help listener.
        if (item.isHelp()) {
            helpImg.setVisibility(VISIBLE);
            helpImg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dataItemHelpClickListener != null) {
                        dataItemHelpClickListener.onClickHelpImg(item.getMappingName());
                    }
                }
            });
        } else {
            helpImg.setVisibility(GONE);
        }
    }

    private LinearLayout addOtherLayout() {
        // The block is appended at the end of this view with its item layout hidden. The field
        // points at the latest block, which the toggle below reads.
        View view = inflater.inflate(R.layout.custom_item_not_comm_layout, null);
        final View moreLayout = view.findViewById(R.id.custom_item_comm_more_layout);
        final TextView moreTv = (TextView) view.findViewById(R.id.custom_item_comm_other_tv);
        final ImageView moreImg = (ImageView) view.findViewById(R.id.custom_item_comm_more_img);
        LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.custom_item_comm_other_layout);
        otherLayout = rootLayout;

        otherLayout.setVisibility(GONE);
        addView(view);

        moreLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the hidden state and swaps the toggle text and arrow icon between
                // "收起" and "更多信息".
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


    private String getSelectorText(CustomItem item) {
        // An empty value returns "" and leaves the item and the map as they are.
        if (!StringUtils.hasLength(item.getValue())) {
            return "";
        }
        try {
            // Normalizes the id in both the item and the map, for example "2.0" becomes "2". A
            // non-numeric value is logged and left as it is.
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
                // Option ids are normalized the same way before comparison. A non-numeric option
                // id throws here, outside the try. Example: value "2" with options 1.0 and 2.0
                // returns the second label.
                BigDecimal decimal = new BigDecimal(String.valueOf(values.get(i).get("id")));
                String valuesId = String.valueOf(decimal.longValue());
                if (item.getValue().equals(valuesId)) {
                    return String.valueOf(values.get(i).get("lable"));
                }
            }
        }
        return "";
    }

    /**
     * 设置部门名称
     *
     * @param item
     * @return
     */
    private String setDeptname(CustomItem item) {
        // Looks for the option whose label equals the current value. On a match the item value
        // becomes the raw option id, which is also returned; otherwise it returns "".
        if (!StringUtils.hasLength(item.getValue())) {
            return "";
        }
        List<Map<String, Object>> values = item.getValues();
        if (values != null && values.size() > 0) {
            for (int i = 0; i < values.size(); i++) {
                String lable = String.valueOf(values.get(i).get("lable"));

                if (StringUtils.hasLength(lable) && lable.equals(item.getValue())) {
                    item.setValue(values.get(i).get("id") + "");//设置部门ID
                    return values.get(i).get("id") + "";
                }
            }
        }
        return "";
    }

    private void addTagView(List<Tag> tags, OnClickListener onClickListener) {
        View view = inflater.inflate(R.layout.item_tags, null);
        tagView = (MultTagDetailView) view.findViewById(R.id.item_tag);
        tagView.setGravity(Gravity.LEFT);
        tvTagNum = (TextView) view.findViewById(R.id.item_tag_right);
        TextView tvTagName = (TextView) view.findViewById(R.id.item_tag_name);
        // The tag row goes at index 0 and counts as a common row, so person and product rows
        // inserted later sit below it.
        addView(view, 0);
        commonItemCount++;
        tagView.setTagSize(1);
        tagView.setTags(tags);

        // With a click listener, the row opens it and shows the tag count when there is at least
        // one tag. Without one, the count is hidden and the row is not clickable.
        if (onClickListener != null) {
            if (tags != null && tags.size() > 0) {
                tvTagNum.setVisibility(View.VISIBLE);
                tvTagNum.setText(tags.size() + "");
            } else {
                tvTagNum.setText("");
            }
            view.setOnClickListener(onClickListener);
        } else {
            tvTagNum.setVisibility(View.GONE);
        }
        if (customType == CUSTOM_TYPE_DETAIL) {
            tvTagName.setTextColor(mContext.getResources().getColor(R.color.color_999999));
        } else {
            tvTagName.setTextColor(mContext.getResources().getColor(R.color.color_000000));
        }

    }

    private void addArea(final CustomItem customItem, LinearLayout rootLayout, boolean isLine) {
        View view = inflater.inflate(R.layout.item_select, null);
        // The area click listener must be set before addFromItem; setting it later does not reach
        // a row already built.
        if (areaOnClickListener != null) {
            view.setOnClickListener(areaOnClickListener);
        }
        final TextView selectName = (TextView) view.findViewById(R.id.item_name);
        areaTv = (TextView) view.findViewById(R.id.item_value);
        selectName.setText(getResources().getString(R.string.trail_area));
        viewMaps.put(customItem.getMappingName(), view);

        // Overwriting the label makes the toast in isMustItemFill name the area field correctly.
        customItem.setLable(getResources().getString(R.string.trail_area));

        View mLine = view.findViewById(R.id.item_line);
        if (!isLine) {
            mLine.setBackgroundResource(R.color.white);
        }

        rootLayout.addView(view);

        String text = "";
        if (customType == CUSTOM_TYPE_DETAIL) {
            areaTv.setTextColor(mContext.getResources().getColor(R.color.color_999999));
        } else {
            areaTv.setTextColor(mContext.getResources().getColor(R.color.color_333333));
            if (customItem.isMust()) {
                areaTv.setHint("请选择地区");
                areaTv.setHintTextColor(mContext.getResources().getColor(R.color.color_999999));
            }
        }
        // Text is built only when both province and city have text, as "province,city" with
        // ",area" added when area has text. It also sets areaStr, so a required district passes
        // validation.
        if (!TextUtils.isEmpty(entity.get("province")) && !TextUtils.isEmpty(entity.get("city"))) {
            String areaAllStr = entity.get("province") + "," + entity.get("city");
            if (!TextUtils.isEmpty(entity.get("area"))) {
                areaAllStr += "," + entity.get("area");
            }
            text = areaAllStr;
            areaTv.setText(text);
            areaStr = areaAllStr;
        }
        if (dataItemInfoListener != null) {
            dataItemInfoListener.itemInfo(view, customItem, selectName.getText().toString(), areaTv.getText().toString());
        }
    }

    private void addPersonView(int num, OnClickListener listener) {
        View view = inflater.inflate(R.layout.item_select, null);
        TextView selectName = (TextView) view.findViewById(R.id.item_name);
        personNumView = (TextView) view.findViewById(R.id.item_value);
        selectName.setText(R.string.sale_emps);
        personNumView.setText(num + "");
        view.setOnClickListener(listener);
        // Inserted after the common rows and before the "more" block. It is not stored in
        // viewMaps.
        addView(view, commonItemCount);
        commonItemCount++;
    }

    /**
     * Also used by addLabelView for productName. The row goes at the common count position and is
     * stored in viewMaps under mappingName.
     */
    public void addProductView(String mappingName) {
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
        viewMaps.put(mappingName, view);
    }

    public View getItemView(String mappingName) {
        // Returns null for a name with no row.
        View view = null;
        if (viewMaps != null) {
            view = viewMaps.get(mappingName);
        }
        return view;
    }

    private void showAndSetDate(DatePickUtil.DateType type, final CustomItem item, final TextView tv, final String fType) {
        // The picker helper is created on first use and reused.
        if (datePickUtil == null) {
            datePickUtil = new DatePickUtil();
        }

        //值为0时不弹出选择器
        if (item == null || item.getValue() == null || !"0".equals(item.getValue())) {

            // The picker starts from the current value and runs in fragmentActivity's fragment
            // manager, which addFromItem must have set.
            datePickUtil.showAndPickTime(type, item.getValue(), new DatePickUtil.DatePickListener() {
                @Override
                public void onDatePick(Date date, String dataString, DatePickUtil.DateType type) {
                    // FDATE, FTIME and FDT store server times made by DateUtils.dateToTime, while
                    // DATE, DT and TIME store the picked string as it is.
                    if (Common.CustomItemType.FDATE.getValue().equals(fType)) {
                        //yyyy-mm-dd 时间转化成服务器时间
                        String time = DateUtils.dateToTime(dataString, "yyyy-MM-dd");
                        item.setValue(time);
                    } else if (Common.CustomItemType.FTIME.getValue().equals(fType)) {
                        //20:12 时间转化为服务器时间
                        String time = DateUtils.dateToTime("2000-01-01 " + dataString, "yyyy-MM-dd HH:mm");
                        item.setValue(time);
                    } else if (Common.CustomItemType.FDT.getValue().equals(fType)) {
                        //日期时间转化为服务器时间
                        String time = DateUtils.dateToTime(dataString, "yyyy-MM-dd HH:mm:ss");
                        item.setValue(time);
                    } else {
                        item.setValue(dataString);
                    }
                    // The row always shows the picked string, whatever form is stored.
                    tv.setText(dataString);
                    tv.setTextColor(getResources().getColor(R.color.color_333333));
                }
            }, fragmentActivity.getSupportFragmentManager());
        }

    }


    /**
     * Selector 选中后会设置Selector字段，MappingName设置选中的ID,文本设置选中的名字
     * 选中"赢单"时先弹出确认框，确认后将当前时间设置到 finishDate 字段
     *
     * @param tv
     * @param item
     */
    private void showAndSetSelector(final TextView selectName, final CustomItem item, final TextView tv) {

        final List<DialogItemWithColorAdapter.ItemWithColor> items = new ArrayList<>();
        final List<Map<String, Object>> items1 = item.getValues();

        if (items1 != null && items1.size() > 0) {
            // The "not write" entry always comes first, so dialog positions are one higher than
            // option indexes.
            adddNullSel(item, items);
            for (int i = 0; i < items1.size(); i++) {
                DialogItemWithColorAdapter.ItemWithColor model = new DialogItemWithColorAdapter.ItemWithColor(String.valueOf(items1.get(i).get("lable")), R.color.dialog_bg_normal);
                items.add(model);
            }

            final ListDialog mDialog = new ListDialog(fragmentActivity);

            mDialog.setAdapter(new DialogItemWithColorAdapter(fragmentActivity, items));
            mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (items1 != null && items1.size() > 0) {
                        // Shifts the tapped position to an option index, so -1 means the "not
                        // write" entry.
                        if (items1.size() < items.size()) {
                            position = position - 1;
                        }
                        //选中的是 赢单 时需要确认
                        if (position > -1 && position < items1.size()
                                && !items1.get(position).containsKey("statusName")) {

                        } else if (position > -1 && position < items1.size()
                                && items1.get(position).containsKey("statusName")
                                && "赢单".equals(items1.get(position).get("statusName"))) {
                            // Picking the status "赢单" only opens a confirmation. The value, text
                            // and change listener are left untouched unless it is confirmed.
                            selectStatusName(tv, items1.get(position), item);
                            mDialog.dismiss();
                            return;
                        }

                        if (position < 0) {
                            // Clearing stores "-1"; the checks below then turn it into "" for
                            // gender and required fields, so only optional non-gender fields keep
                            // "-1".
                            item.setValue("-1");
                        } else {
                            if ("gender".equals(item.getMappingName())) {
                                // Gender stores the label text; other fields store the option id
                                // in whole-number form.
                                item.setValue(String.valueOf(items1.get(position).get("lable")));
                            } else {
                                BigDecimal bd = new BigDecimal(String.valueOf(items1.get(position).get("id")));
                                item.setValue(String.valueOf(bd.longValue()));
                            }
                        }
                        if ("gender".equals(item.getMappingName())) {
                            if (position == -1) {
                                item.setValue("");
                            }
                        }
                        //必填字段选择不填写时清空
                        if (item.isMust()) {
                            if (position == -1) {
                                item.setValue("");
                            }
                        }

                        // The row shows the chosen label. A cleared required field shows the grey
                        // prompt; a cleared optional field shows nothing.
                        if (position > -1 && position < items1.size()) {
                            tv.setText(String.valueOf(items1.get(position).get("lable")));
                            tv.setTextColor(getResources().getColor(R.color.color_333333));
                        } else if (item.isMust() && position == -1) {
                            String s = item.getLable() == null ? "" : item.getLable();
                            tv.setText(getResources().getString(R.string.customer_required_sel) + s);
                            tv.setTextColor(getResources().getColor(R.color.color_999999));
                        } else {
                            tv.setText("");
                        }

                    }
                    mDialog.dismiss();
                    // The listener gets the item and the text now displayed, which for a cleared
                    // required field is the prompt.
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
     * 添加"不填写"选项
     *
     * @param item
     * @param items
     */
    private void adddNullSel(CustomItem item, List<DialogItemWithColorAdapter.ItemWithColor> items) {
        DialogItemWithColorAdapter.ItemWithColor model;
        // Added as the first dialog entry; showAndSetSelector maps its position to -1.
        model = new DialogItemWithColorAdapter.ItemWithColor(getResources().getString(R.string.not_write), R.color.dialog_bg_normal);
        items.add(model);
    }

    /**
     * 选中赢单状态时，需要展示确认dialog
     *
     * @param tv
     * @param map
     * @param item
     */
    private void selectStatusName(final TextView tv, final Map<String, Object> map, final CustomItem item) {
        // The context must be a FragmentActivity for this cast. Cancelling only closes the dialog,
        // so nothing changes.
        final ConfirmDialog confirmDialog = new ConfirmDialog((FragmentActivity) mContext);
        confirmDialog.setCenter(true);
        confirmDialog.setmCancelText(mContext.getResources().getString(R.string.cancel));
        confirmDialog.setMessageText(mContext.getString(R.string.oppo_tip_win));
        confirmDialog.setShowConfirm(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                tv.setText(String.valueOf(map.get("lable")));
                tv.setTextColor(getResources().getColor(R.color.color_333333));
                BigDecimal bd = new BigDecimal(String.valueOf(map.get("id")));
                item.setValue(String.valueOf(bd.longValue()));

                //完成日期设置为当前时间
                String date = DateUtils.getTime();
                // finishDate gets the current time through setItemData, which updates its row when
                // one exists, and the item and map only when an item with that name exists.
                setItemData("finishDate", date);
            }
        });
        confirmDialog.show();
    }


    public void setModule(int module) {
        // Read while rows are built, for the contract check on autocomplete values, and on each
        // edit-mode focus or tap report, so set it before addFromItem.
        this.module = module;
    }

    static class SortOrderComparator implements Comparator<CustomItem> {

        @Override
        public int compare(CustomItem t1, CustomItem t2) {
            // Ascending sortOrder; for example 3 against 5 gives -1, so 3 comes first.
            return t1.getSortOrder() < t2.getSortOrder() ? -1 : t1.getSortOrder() == t2.getSortOrder() ? 0 : 1;
        }
    }

    public void setEditableCustmerName(boolean isEditableCustmerName) {
        // Read only inside addFromItem, so set it before building.
        this.isEditableCustmerName = isEditableCustmerName;
    }

    public void setApprovalDetail(boolean isApprovalDetail) {
        // Read only inside addFromItem and addTagView's callers, so set it before building.
        this.isApprovalDetail = isApprovalDetail;
    }

    public String getItemTextViewName(String mappingName) {
        // Returns the text the row shows, prompts included, or "" when no row exists.
        String valueName = "";
        final View view = viewMaps.get(mappingName);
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
        // Only stored here; addArea attaches it when the district row is built.
        this.areaOnClickListener = areaOnClickListener;
    }

    public void setScrollView(ScrollView scrollView) {
        // Used by validation to scroll to unfilled rows. Without it, rows are only recolored.
        this.scrollView = scrollView;
    }

    public void setChangeCustmerMappingName(boolean isChangeCustmerMappingName) {
        // Read only inside addFromItem, so set it before building.
        this.isChangeCustmerMappingName = isChangeCustmerMappingName;
    }

    public void setChangeTextOrLineColorListener(ChangeTextOrLineColorListener listener) {
        // Applied as edit, label and select rows are built; rows built earlier keep their colors.
        this.changeTextOrLineColorListener = listener;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        // Read only while rows are built, so a later change does not update amounts already shown.
        this.unit = unit;
    }
}
