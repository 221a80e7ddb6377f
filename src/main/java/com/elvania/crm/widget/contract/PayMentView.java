/*
 * Builds a vertical payment form from a list of EditPayMentItem objects, adding one row per item
 * in list order: a read-only label, an EditText, a tap-to-choose selector or a titled divider,
 * depending on the item's editable flag and Ftype. Each row except dividers is registered in
 * viewMaps under the item's mapping name, and getItemView, setItemData, getItemTextView and
 * isMustItemFill look rows up there. User input is written back into the same item objects the
 * caller passed in, so the caller reads results from its own list. Call the public addFromItem
 * first, because addOneItem inserts into the list it stored and selectors and date pickers need
 * the FragmentActivity it set. setScrollView is optional and lets validation scroll to the first
 * blank required row.
 */
package com.elvania.crm.widget.contract;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvania.crm.adapter.DialogItemWithColorAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.contract.EditPayMentItem;
import com.elvania.crm.listener.ICustomDataResult;
import com.elvania.crm.util.DatePickUtil;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.saas.crm.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayMentView extends LinearLayout implements ICustomDataResult
{
    /**
     * Collapsible container built by addOtherLayout. It starts hidden, and its header click
     * handler toggles it between GONE and VISIBLE.
     */
    private LinearLayout otherLayout;
    /**
     * The caller's own list, held by reference rather than copied. addOneItem inserts into it, and
     * row listeners, setItemData and the selector dialog overwrite values on its elements.
     */
    private List<EditPayMentItem> items;
    private EditPayMentItem item;
    private DatePickUtil datePickUtil;
    /**
     * Rows are built only when this is PAYMENT_TYPE_CREATE or PAYMENT_TYPE_EDIT. Any other value
     * leaves the form empty. In create mode it also controls how the last row's bottom line is
     * drawn.
     */
    private int customType;
    public static final int PAYMENT_TYPE_CREATE = 1;
    public static final int PAYMENT_TYPE_EDIT = 2;
    /**
     * Host for ListDialog and for the date picker's fragment manager. It must be set through
     * addFromItem or addOneItem before any selector row is tapped.
     */
    private FragmentActivity fragmentActivity;
    /**
     * Mapping name to row view. A later item with the same mapping name replaces the earlier
     * entry, so only the last such row can be reached by name.
     */
    private Map<String, View> viewMaps = new HashMap<String, View>();
    /**
     * Optional. When it is null, validation only recolors lines and does not scroll.
     */
    private ScrollView scrollView;

    public PayMentView(Context context)
    {
        super(context);
        // Both constructors set mContext and inflater here, because every row builder inflates
        // through inflater.
        mContext = context;
        inflater = LayoutInflater.from(mContext);
    }
    
    public PayMentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        inflater = LayoutInflater.from(mContext);
    }

    private Context mContext;
    private LayoutInflater inflater;

    @Override
    public void setSearchResult(String itemId, String itemName)
    {
    }

    /**
     * Inserts item at itemPosition into the list stored by the public addFromItem, then rebuilds
     * the whole form from that list. itemPosition must be between 0 and the list size, as List.add
     * requires. A null item still clears the existing rows but adds nothing back.
     */
    public void addOneItem(EditPayMentItem item, FragmentActivity currentActivity, int customType, int itemPosition)
    {
        this.fragmentActivity = currentActivity;
        this.item = item;
        this.customType = customType;
        // Rows are removed only when at least one row is registered. Divider lines are never put
        // in viewMaps, so a form made only of dividers is not cleared here.
        if(viewMaps != null && viewMaps.size() > 0){
            viewMaps.clear();
            removeAllViews();
        }
        if (item != null) {
            items.add(itemPosition, item);
            addFromItem(items, true);
        }
    }
    
    /**
     * 
     * @param items 数据对象集合
     * @param currentActivity 所在的FragmentActivity
     * @param customType 页面的展现类型
     */
    public void addFromItem(List<EditPayMentItem> items, FragmentActivity currentActivity, int customType)
    {
        // The reference replaces any earlier list. Passing null removes the current rows and
        // builds nothing.
        this.fragmentActivity = currentActivity;
        this.items = items;
        this.customType = customType;
        if(viewMaps != null && viewMaps.size() > 0){
            viewMaps.clear();
            removeAllViews();
        }
        if (items != null) {
            addFromItem(items, true);
        }
    }

    /**
     * When isCommon is true, rows go straight into this view. When it is false, they go into the
     * hidden collapsible container from addOtherLayout. Both public entry points pass true.
     */
    private void addFromItem(List<EditPayMentItem> items, boolean isCommon)
    {
        LinearLayout rootLayout = null;
        if (!isCommon) {
           rootLayout = addOtherLayout();
        }
        if (rootLayout == null) {
            rootLayout = this;
        }
        if (items != null && items.size() > 0)
        {
            for (int i = 0; i < items.size(); i++)
            {
                EditPayMentItem payMentItem = items.get(i);
                // 根据后台返回的Ftype来区分展示类型
                if (customType == PAYMENT_TYPE_CREATE || customType == PAYMENT_TYPE_EDIT)
                {
                    // isLine decides whether a row keeps its colored bottom line (true) or has it
                    // painted white. Example: in create mode with 3 items, i = 2 goes to
                    // isCreateSplitLine and gets false. In edit mode, i = 1 gets false when
                    // items[2] has Ftype "splitline", because isSplitLine looks at the next item.
                    boolean isLine = false;
                    if(customType == PAYMENT_TYPE_CREATE && items != null && items.size() - 1 == i){
                        isLine = isCreateSplitLine(items, i);
                    }else {
                        isLine = isSplitLine(items, i);
                    }

                    // 根据后台返回的editable是否可编辑来区分展示类型
                    if (!payMentItem.isEditable())
                    {
                        // The editable flag is checked before Ftype, so every non-editable item
                        // becomes a label row, or a divider when its Ftype is "splitline".
                        addLabelView(payMentItem,rootLayout, isLine);
                    }
                    else if (payMentItem.getFtype().equals(Common.CustomItemType.TEXT.getValue())
                            || payMentItem.getFtype().equals(Common.CustomItemType.TEXTAREA.getValue())
                            || payMentItem.getFtype().equals(Common.CustomItemType.NUMBER.getValue())
                            || payMentItem.getFtype().equals(Common.CustomItemType.PHONE.getValue()))
                    {
                        addEditView(payMentItem,rootLayout, isLine);
                    }
                    else if (payMentItem.getFtype().equals(Common.CustomItemType.DATE.getValue())
                            || payMentItem.getFtype().equals(Common.CustomItemType.TIME.getValue())
                            || payMentItem.getFtype().equals(Common.CustomItemType.DT.getValue())
                            || payMentItem.getFtype().equals(Common.CustomItemType.COMBOBOX.getValue())
                            || payMentItem.getFtype().equals(Common.CustomItemType.AUTOCOMPLETE.getValue())
                            || payMentItem.getFtype().equals(Common.CustomItemType.FDATE.getValue())
                            || payMentItem.getFtype().equals(Common.CustomItemType.FTIME.getValue())
                            || payMentItem.getFtype().equals(Common.CustomItemType.FDT.getValue()))
                    {
                        addSelectView(payMentItem,rootLayout, isLine);
                    } else if(payMentItem.getFtype().equals("splitline")){
                        // An editable item whose Ftype matches none of these branches produces no
                        // row and gets no viewMaps entry.
                        addDividingLine(payMentItem, rootLayout);
                    }
                }
            }
        }
    }

    /**
     * Inflates a header plus a hidden container, adds both to this view, and returns the container
     * for rows to be added into.
     */
    private LinearLayout addOtherLayout()
    {
        View view = inflater.inflate(R.layout.custom_item_not_comm_layout, null);
        final View moreLayout = view.findViewById(R.id.custom_item_comm_more_layout);
        final TextView moreTv = (TextView) view.findViewById(R.id.custom_item_comm_other_tv);
        final ImageView moreImg = (ImageView) view.findViewById(R.id.custom_item_comm_more_img);
        LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.custom_item_comm_other_layout);
        otherLayout = rootLayout;
        otherLayout.setVisibility(View.GONE);
        addView(view);

        moreLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (otherLayout != null)
                {
                    // The header text and arrow icon change together with the container's
                    // visibility, so the label always names the action the next click performs.
                    if (otherLayout.getVisibility() == View.GONE)
                    {
                        otherLayout.setVisibility(View.VISIBLE);
                        moreTv.setText("收起");
                        moreImg.setImageResource(R.mipmap.more_up_blue_filter);
                    }
                    else
                    {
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
     * Builds a label plus an EditText row. The Ftype and mapping name choose the line mode, the
     * length limit and the accepted characters. Typed text is copied into item by a TextWatcher.
     */
    private void addEditView(final EditPayMentItem item,LinearLayout rootLayout, boolean isLine) {
        View view = inflater.inflate(R.layout.item_edittext, null);
        TextView textName = (TextView) view.findViewById(R.id.item_name);
        final EditText textValue = (EditText) view.findViewById(R.id.item_value);
        final TextView textUnit = (TextView) view.findViewById(R.id.item_unit);
        // The unit text is set on every row, but this method makes it visible only for a NUMBER
        // item whose mapping name is "amount".
        textUnit.setText(UserInfoUtil.unit);
        final ImageView helpImg = (ImageView) view.findViewById(R.id.help_img);
        textValue.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && customType == PAYMENT_TYPE_EDIT) {
                }
            }
        });
        View mLine = view.findViewById(R.id.item_line);
        // A false isLine paints the row's bottom line white instead of drawing it in its own
        // color.
        if(!isLine){
            mLine.setBackgroundResource(R.color.white);
        }
        String textNameStr = item.getLable() == null ? "" : item.getLable();
        textName.setText(textNameStr);
        if (Common.CustomItemType.TEXTAREA.getValue().equals(item.getFtype())) {
            textValue.setSingleLine(false);
            // Text areas wrap over several lines and accept up to 500 characters. Every other text
            // row is single-line with a 100-character limit.
            textValue.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
        } else {
            textValue.setSingleLine(true);
            textValue.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
            if (item.getFtype().equals(
                    Common.CustomItemType.NUMBER.getValue()) || "actualCost".equals(item.getMappingName())
                    || "expectedIncome".equals(item.getMappingName()) || "cost".equals(item.getMappingName())) {
                if("amount".equals(item.getMappingName())){
                    textUnit.setVisibility(View.VISIBLE);
                }
                // Reached for NUMBER items and for the three cost and income mapping names. The
                // DigitsKeyListener(false, true) accepts unsigned digits and a decimal point.
                textValue.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                textValue.setKeyListener(new DigitsKeyListener(false, true));
            } 
            if("inviteNum".equals(item.getMappingName())
                    || "tel".equals(item.getMappingName()) || "mobile".equals(item.getMappingName()) 
                    || "actualNum".equals(item.getMappingName()) || "benefitsEndDate".equals(item.getMappingName())){
                // Digits-only input for these mapping names. It replaces the decimal listener
                // above if both apply. These rows get no TextWatcher, so this view does not copy
                // their typed text into the item.
                textValue.setKeyListener(DigitsKeyListener
                        .getInstance("0123456789"));
            } else {
                textValue.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {
                        if(item.getFtype().equals(Common.CustomItemType.TEXTAREA.getValue())){
                            textValue.getLineCount();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // A NUMBER field holding only "." is cleared.
                        if(item.getFtype().equals(Common.CustomItemType.NUMBER.getValue())){
                            if(".".equals(s.toString())){
                                textValue.setText("");
                            }
                        }
                        item.setValue(s.toString());
                        
                    }
                });
            }
        }
        if(item.isMust()) {
            textValue.setHint(getResources().getString(R.string.customer_required_new));
        }
        // Runs after the TextWatcher is attached. For watched rows, the initial text is therefore
        // written straight back into the item, and a null value becomes "".
        textValue.setText(item.getValue() == null ? "" : item.getValue());
        rootLayout.addView(view);
        viewMaps.put(item.getMappingName(), view);
 
    }

    /**
     * Builds a read-only name and value row. FDT, FDATE and FTIME values are formatted through
     * DateUtils.stringTimeToDate with the pattern for that type. An empty date value, or a null
     * formatted result, is shown as an empty string.
     */
    private void addLabelView(final EditPayMentItem payMentItem, LinearLayout rootView, boolean isLine) {
        if (payMentItem.getFtype().equals("splitline")) {
            // A non-editable splitline item's divider is added to this view itself rather than to
            // rootView, and it is not registered in viewMaps.
            addDividingLine(payMentItem, PayMentView.this);
        } else{
            View view = inflater.inflate(R.layout.item_label, null);
            TextView labelName = (TextView) view.findViewById(R.id.item_name);
            TextView labelValue = (TextView) view.findViewById(R.id.item_value);
            final ImageView helpImg = (ImageView) view.findViewById(R.id.help_img);
            View line = view.findViewById(R.id.item_line);
            if(!isLine){
                line.setBackgroundResource(R.color.white);
            }
            labelName.setText(payMentItem.getLable() == null ? "" : payMentItem.getLable());
            String value = "";
            if (payMentItem.getFtype().equals(Common.CustomItemType.FDT.getValue())) {
                if(StringUtils.hasLength(payMentItem.getValue())){
                    value = DateUtils.stringTimeToDate(payMentItem.getValue(), "yyyy-MM-dd HH:mm");
                }
            } else if (payMentItem.getFtype().equals(Common.CustomItemType.FDATE.getValue())) {
                if(StringUtils.hasLength(payMentItem.getValue())){
                    value = DateUtils.stringTimeToDate(payMentItem.getValue(), "yyyy-MM-dd");
                }
            } else if (payMentItem.getFtype().equals(Common.CustomItemType.FTIME.getValue())) {
                if(StringUtils.hasLength(payMentItem.getValue())){
                    value = DateUtils.stringTimeToDate(payMentItem.getValue(), "HH:mm");
                }
            } else {
                value = payMentItem.getValue() == null ? "" : payMentItem.getValue();
            }
            if(value == null){
                value = "";
            }
            labelValue.setText(value);
            rootView.addView(view);
            viewMaps.put(payMentItem.getMappingName(), view);
        }
    }
    
    /**
     * Builds a tap-to-choose row. COMBOBOX items show the label of their selected option, date and
     * time types open the picker, and the tap handler chooses its action from the Ftype.
     */
    private void addSelectView(final EditPayMentItem item,LinearLayout rootLayout, boolean isLine) {
        View view = inflater.inflate(R.layout.item_select, null);
        final TextView selectName = (TextView) view.findViewById(R.id.item_name);
        final TextView selectValue = (TextView) view.findViewById(R.id.item_value);
        final ImageView helpImg = (ImageView) view.findViewById(R.id.help_img);
        View mLine = view.findViewById(R.id.item_line);
        if(!isLine){
            mLine.setBackgroundResource(R.color.white);
        }
        String selectNameStr = item.getLable() == null ? "" : item.getLable();
        selectName.setText(selectNameStr);
        String value = item.getValue();
        if (item.getFtype().equals(Common.CustomItemType.COMBOBOX.getValue())) {
            // getSelectorText may rewrite item's value in place. For example, "2.0" becomes "2",
            // so the paytype checks below and the required check further down see the normalized
            // string.
            value = getSelectorText(item);
            if("paytype".equals(item.getMappingName())){
                // {label:"支票",value:0},{label:"现金",value:1},{label:"银行转账",value:2},{label:"其他",value:3}
                if("0".equals(String.valueOf(item.getValue()))){
                    value = "支票";
                }else if("1".equals(String.valueOf(item.getValue()))){
                    value = "现金";
                }else if("2".equals(String.valueOf(item.getValue()))){
                    value = "银行转账";
                }else if("3".equals(String.valueOf(item.getValue()))){
                    value = "其他";
                }
            }
        } 
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(customType == PAYMENT_TYPE_EDIT){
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
                    
                }
            }

        });
        
        // This check reads item.getValue(), not the resolved label. A required COMBOBOX whose
        // value matches no option id shows an empty text, not the prompt.
        if (item.isMust() && TextUtils.isEmpty(item.getValue())) {
            selectValue.setText(getResources().getString(R.string.customer_required_sel) + selectNameStr);
        } else {
            if(StringUtils.hasLength(value)){
                // The dark text color is set only for a non-empty value, so an empty value keeps
                // the layout's own color.
                selectValue.setTextColor(getResources().getColor(R.color.color_333333));
            }
            selectValue.setText(value);
        }
        rootLayout.addView(view);
        viewMaps.put(item.getMappingName(), view);
    }
    
    /**
     * Draws a divider showing the item's label. It is never put in viewMaps, so name lookups
     * return null for it.
     */
    private void addDividingLine(EditPayMentItem payMentItem, LinearLayout rootLayout) {
        View view = inflater.inflate(R.layout.item_dividing_line, null);
        TextView textView = (TextView) view.findViewById(R.id.cust_item_splitline);
        textView.setText(payMentItem.getLable());
        rootLayout.addView(view); 
    }

    /**
     * Returns true only when the list is non-empty and no required item other than "ownerId" is
     * blank after trimming. A null or empty list returns false. Only the first blank item raises a
     * toast and scrolls. Example: A and B both required and blank: A shows a toast, gets a red
     * line and is scrolled to, and isFindMust becomes false. B then gets a red line with no toast
     * and no scroll, and the method returns false.
     */
    public boolean isMustItemFill(boolean isEdit) {
        boolean isFindMust = false;
        if (items != null && items.size() != 0)
        {
            isFindMust = true;
            for (int i = 0; i < items.size(); i++)
            {
                EditPayMentItem item = items.get(i);

                // 必填校验,忽略负责人
                if (!"ownerId".equals(item.getMappingName()))
                {
                    String value = item.getValue() == null ? "" : item.getValue().trim();
                    if (item.isMust() && TextUtils.isEmpty(value))
                    {
                        if (isFindMust)
                        {
                            Utils.showToast(item.getLable() + "未填写");
                        }
                        // The flag is passed inverted, so the call scrolls only while no earlier
                        // blank item has been found.
                        changeLayoutBackground(item.getMappingName(), !isFindMust, R.color.red);
                        isFindMust = false;
                    }
                    else if (item.isMust())
                    {
                        // Filled items never scroll, so the scroll stays on the first empty item.
                        changeLayoutBackground(item.getMappingName(), true, R.color.dividing_line_color);
                    }
                }
            }
        }

        return isFindMust;
    }
    
    /**
     * Sets the row's bottom-line color to resId. When isFindMust is false and a scroll view is
     * set, it also scrolls to the row's top offset within the row's parent. A mapping name without
     * a row does nothing.
     */
    private void changeLayoutBackground(String mappingName, boolean isFindMust,int resId)
    {
        View view = getItemView(mappingName);
        if (view != null)
        {
            View lineView = view.findViewById(R.id.item_line);
            if (lineView != null)
            {
                lineView.setBackgroundColor(getResources().getColor(resId));
            }
            if (scrollView != null)
            {
                if (!isFindMust)
                {
                    scrollView.scrollTo(0, view.getTop());
                }
            }
        }
    }
    
    public void setScrollView(ScrollView scrollView){
        this.scrollView = scrollView;
    }

    /**
     * Returns null for dividers, for unrecognized Ftypes and for unknown mapping names.
     */
    public View getItemView(String mappingName) {
        View view = null;
        if (viewMaps != null) {
            view =  viewMaps.get(mappingName);
        }
        return view;
    }
    
    /**
     * Shows value as-is in the row, in the dark text color, and stores the same string into every
     * item with that mapping name. No option-label lookup or date conversion is done. On a watched
     * text row, setText also fires its TextWatcher.
     */
    public void setItemData(String mappingName, String value) {
        if (viewMaps != null) {
            View view = viewMaps.get(mappingName);
            if (view != null) {
                // The item_value view is a TextView or an EditText in the label, edit and select
                // layouts, so the cast holds for every registered row.
                TextView textView = (TextView) view.findViewById(R.id.item_value);
                textView.setText(value);
                textView.setTextColor(PayMentView.this.getResources().getColor(R.color.color_333333));
            }
            //同步到item
            for(EditPayMentItem item : items){
                String name = item.getMappingName();
                if(mappingName.equals(name)){
                    item.setValue(value);
                }
            }
        }
    }

    /**
     * Returns the displayed text, not the item's value. For a blank required selector, this is the
     * prompt text. It returns "" when no row or value view exists.
     */
    public String getItemTextView(String mappingName){
        String valueName = "";
        View view = viewMaps.get(mappingName);
        if(view != null){
            View itemValueView = view.findViewById(R.id.item_value);
            if(itemValueView != null) {
                TextView valueView = (TextView) itemValueView;
                valueName = valueView.getText().toString();
            }
        }
        return valueName;
    }
    
    /**
     * Returns false only when the next item's Ftype is "splitline", so the line above a divider is
     * whitened. The last item returns true.
     */
    private boolean isSplitLine(List<EditPayMentItem> items, int currentPosition){
        boolean isLine = true;
        EditPayMentItem payMentItem = null;
        if(currentPosition + 1 < items.size()) {
            payMentItem = items.get(currentPosition + 1);
        }
        if(payMentItem != null){
            if("splitline".equals(payMentItem.getFtype())){
                isLine = false;
            }
        }
        return isLine;
    }
    
    /**
     * Called only for the last index in create mode, where its condition holds and it returns
     * false.
     */
    private boolean isCreateSplitLine(List<EditPayMentItem> items, int currentPosition){
        boolean isLine = true;
        if(customType == PAYMENT_TYPE_CREATE && items != null && items.size() - 1 == currentPosition){
            isLine = false;
        }
        return isLine;
    }
    
    /**
     * Normalizes a numeric value to an integer string with BigDecimal.longValue, which drops any
     * fraction, so "3.7" becomes "3". It writes that string back into the item, and a non-numeric
     * value is left unchanged. It then returns the "label" of the first option whose "id"
     * normalizes to the same string. It returns "" for an empty value or no match.
     */
    private String getSelectorText(EditPayMentItem item)
    {
        String s = "";
        if (StringUtils.hasLength(item.getValue()))
        {
            // 把数值形式的值统一成整数字符串
            try
            {
                BigDecimal bd = new BigDecimal(item.getValue());
                String value = String.valueOf(bd.longValue());
                item.setValue(value);
            }
            catch (Exception e)
            {
                
            }
            List<Map<String, Object>> values = item.getValues();
            if (values != null && values.size() > 0)
            {
                for (int i = 0; i < values.size(); i++)
                {
                    // Outside the try block, so each option's "id" must be numeric or this call
                    // throws.
                    BigDecimal decimal = new BigDecimal(String.valueOf(values.get(i).get("id")));
                    String valuesId = String.valueOf(decimal.longValue());
                    if (item.getValue().equals(valuesId))
                    {
                        s = String.valueOf(values.get(i).get("label"));
                        break;
                    }
                }
            }
        }
        return s;
    }
    
    /**
     * Opens a ListDialog with a "not filled" entry at position 0, followed by one entry per
     * option. Each choice writes the option id, normalized to an integer string, into item and
     * updates tv. The local items holds the item's options, not the form's item list.
     */
    private void showAndSetSelector(final TextView selectName, final EditPayMentItem item,
            final TextView tv) {
        final List<DialogItemWithColorAdapter.ItemWithColor> itemWithColors = new ArrayList<DialogItemWithColorAdapter.ItemWithColor>();
        final List<Map<String, Object>> items = item.getValues();
        if (items != null && items.size() > 0) {
            adddNullSel(item, itemWithColors);
            for (int i = 0; i < items.size(); i++) {
                DialogItemWithColorAdapter.ItemWithColor model = new DialogItemWithColorAdapter.ItemWithColor(
                        String.valueOf(items.get(i).get("label")),
                        R.color.dialog_bg_normal);
                itemWithColors.add(model);
            }
            final ListDialog mDialog = new ListDialog(fragmentActivity);
            mDialog.setAdapter(new DialogItemWithColorAdapter(fragmentActivity,
                    itemWithColors));
            mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    if (items != null && items.size() > 0) {
                        // The dialog list has one more entry than there are options, so positions
                        // shift down by one. Example: with options [a, b], tapping b at position 2
                        // gives 1, which is items.get(1). Tapping the first entry gives -1.
                        if(items.size() < itemWithColors.size()){
                            position --;
                        }
                        if(position < 0){
                            // Choosing the empty entry stores "-1", or an empty string for a
                            // required item, so isMustItemFill finds that item unfilled.
                            item.setValue(item.isMust() ? "" : "-1");
                        }else{
                            BigDecimal bd = new BigDecimal(String.valueOf(items.get(position).get("id")));
                            item.setValue(String.valueOf(bd.longValue()));
                        }
                        // A real option shows its label in the dark color. The "not filled" entry
                        // shows the grey required prompt for required items and empty text
                        // otherwise.
                        if (position > -1 && position < items.size()) {
                            tv.setText(String.valueOf(items.get(position).get(
                                    "label")));
                            tv.setTextColor(PayMentView.this.getResources().getColor(R.color.color_333333));
                        } else {
                            if (item.isMust() && position == -1) {

                                String s = item.getLable() == null ? "" : item.getLable();
                                tv.setText(PayMentView.this.getResources()
                                        .getString(R.string.customer_required_sel)
                                        + s);
                                tv.setTextColor(PayMentView.this.getResources().getColor(R.color.color_999999));
                            }else{
                                tv.setText("");
                            }
                        }
                    }

                    mDialog.dismiss();
                }
            });
            mDialog.show();
        } else {
            // No options means no dialog, only a toast.
            Utils.showToast(R.string.combbox_no_items);
        }
    }
    
    /**
     * 添加“不填写”选项
     * 
     * @param item
     * @param itemWithColors
     */
    private void adddNullSel(
            EditPayMentItem item,
            List<DialogItemWithColorAdapter.ItemWithColor> itemWithColors) {
        // Adds the "not filled" entry, which must stay first for the position shift in
        // showAndSetSelector to line up.
        DialogItemWithColorAdapter.ItemWithColor model = new DialogItemWithColorAdapter.ItemWithColor(getResources()
                .getString(R.string.not_write),
                R.color.dialog_bg_normal);
        itemWithColors.add(model);
    }
    
    /**
     * Creates DatePickUtil once and reuses it, starting the picker from the item's current value.
     * The row always displays the picker's string. FDATE, FTIME and FDT values are stored after
     * conversion by DateUtils.dateToTime, while other types store the picker's string unchanged.
     */
    private void showAndSetDate(DatePickUtil.DateType type, final EditPayMentItem item, final TextView tv, final String fType) {
        if (datePickUtil == null) {
            datePickUtil = new DatePickUtil();
        }
        datePickUtil.showAndPickTime(type, item.getValue(),
                new DatePickUtil.DatePickListener() {
                    @Override
                    public void onDatePick(Date date, String dataString,
                            DatePickUtil.DateType type) {
                        if(Common.CustomItemType.FDATE.getValue().equals(fType)) {
                            String time = DateUtils.dateToTime(dataString, "yyyy-MM-dd");
                            item.setValue(time);
                        } else if(Common.CustomItemType.FTIME.getValue().equals(fType)) {
                            // A time-only pick is given a fixed date prefix so that it parses
                            // under a date-time pattern. For example, "09:30" becomes "2000-01-01
                            // 09:30", which is parsed as "yyyy-MM-dd HH:mm".
                            String time = DateUtils.dateToTime("2000-01-01 " + dataString, "yyyy-MM-dd HH:mm");
                            item.setValue(time);
                        }else if(Common.CustomItemType.FDT.getValue().equals(fType)){
                            // FDT values are parsed with seconds, whereas addLabelView displays
                            // FDT values with the "yyyy-MM-dd HH:mm" pattern.
                            String time = DateUtils.dateToTime(dataString, "yyyy-MM-dd HH:mm:ss");
                            item.setValue(time);
                        }else{
                            item.setValue(dataString);
                        }
                        tv.setText(dataString);
                        tv.setTextColor(PayMentView.this.getResources().getColor(R.color.color_333333));
                    }
                }, fragmentActivity.getSupportFragmentManager());
    }

}
