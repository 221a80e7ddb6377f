/*
 * Builds an approval form as a vertical stack of rows from a list of template items, picking for
 * each item a read-only label, single-line input, multi-line input, picker row or derived
 * capital-amount row from the editable flag, the item's read-only flag and its numeric field type.
 * Every row is appended to this layout and recorded in viewMaps under the item id. Typing, dialog
 * picks and results from launched activities are written back into the same FormTemplateItem
 * objects as default values, so the list given to addFromItem holds the form's current answers.
 * Picker rows store the tapped item id in currentClickId before starting an activity for a result,
 * and onDataResult later uses that id to find the row and item to update. Amount inputs push their
 * capital-amount text into a linked row through moneyRelations, which is filled while capital rows
 * are built; addFromItem must run before any row is tapped, because the click handlers need
 * fragmentActivity.
 */
package com.elvania.crm.widget.approval;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LongSparseArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.Trail.TrailHomePageActivity;
import com.elvania.crm.activity.approval.ApprovalContactListActivity;
import com.elvania.crm.activity.approval.ApprovalContractListActivity;
import com.elvania.crm.activity.approval.ApprovalCustomerListActivity;
import com.elvania.crm.activity.approval.ApprovalOppoListActivity;
import com.elvania.crm.activity.approval.ApprovalTrailListActivity;
import com.elvania.crm.activity.approval.IFormContentDataResult;
import com.elvania.crm.activity.approval.SelectItemActivity;
import com.elvania.crm.activity.contract.ContractHomePageActivity;
import com.elvania.crm.activity.customer.ContactMainActivity2;
import com.elvania.crm.activity.customer.CustomerHomePageActivity2;
import com.elvania.crm.activity.opportunity.OppoHomePageActivity;
import com.elvania.crm.adapter.DialogItemWithColorAdapter;
import com.elvania.crm.adapter.DialogItemWithColorAdapter.ItemWithColor;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.approval.CombboxValue;
import com.elvania.crm.data.model.form.FormTemplateItem;
import com.elvania.crm.listener.SalesDataLoadAccessible;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.DepartmentDaoImpl;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.MoneyUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements IFormContentDataResult so the host can pass results of activities started from picker
 * rows back into the form through onDataResult. Rows are inflated with a null parent and then
 * added with addView, which is why the inflate lint warning is suppressed.
 */
@SuppressLint("InflateParams")
public class FormContentView extends LinearLayout implements IFormContentDataResult {

    /**
     * Receives the errors raised while converting amounts and while looking up the department DAO.
     */
    private Logger mLogger = LoggerFactory.getLogger(FormContentView.class);

    private Context mContext;

    /**
     * When set, activities are started from this fragment so their results come back to it;
     * otherwise fragmentActivity starts them.
     */
    private Fragment fragment;

    /**
     * Set by addFromItem; it is the launch context, the context for list dialogs and the source of
     * the support fragment manager for the pickers, and the click handlers use it without a null
     * check.
     */
    private FragmentActivity fragmentActivity;

    private LayoutInflater inflater;

    /**
     * Single Calendar shared by every date and time picker, created on first use; if an item's
     * stored value cannot be parsed, the picker opens on whatever this calendar last held.
     */
    private Calendar mDialogDate;

    /**
     * Holds the most recently created date dialog; the range flow replaces it from inside its own
     * first callback.
     */
    private DatePickerDialog datePickerDialog;

    /**
     * Holds the most recent time dialog; the date-time flow creates it first and shows it from the
     * date callback.
     */
    private TimePickerDialog timePickerDialog;

    /**
     * Both ends of a date range in yyyy-MM-dd form; because the format is fixed-width and
     * zero-padded, comparing the strings orders them by date.
     */
    private String startTime, endTime;

    /**
     * The template list passed to addFromItem; lookups by id scan it linearly, and picked or typed
     * values are written into its elements.
     */
    List<FormTemplateItem> items;

    /**
     * Row root view for each item id; later updates read the value TextView as the root's third
     * child, so they depend on the child order in the row layouts.
     */
    private LongSparseArray<View> viewMaps = new LongSparseArray<View>();

    /**
     * Only stored and returned through the accessor pair; nothing else in this class reads it.
     */
    private SalesDataLoadAccessible loadAccessible;

    /**
     * Id of the picker row tapped last; a result that arrives after a different row was tapped is
     * written to that later row.
     */
    private long currentClickId;

    /**
     * Options split from sourceText by the last selector opened without a values list; the
     * item-click handler reads it by position.
     */
    private String[] selectorItems;

    /**
     * 金额输入项 id -> 对应的大写金额项 id
     */
    private LongSparseArray<Long> moneyRelations = new LongSparseArray<Long>();

    /**
     * 审批
     * 
     * @param context
     */
    public FormContentView(Context context) {
        // Keeps the context and its inflater for inflating every form row.
        super(context);
        mContext = context;
        inflater = LayoutInflater.from(mContext);
    };

    public FormContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        inflater = LayoutInflater.from(mContext);
    }

    public SalesDataLoadAccessible getLoadAccessible() {
        return loadAccessible;
    }

    /**
     * 处理页面数据接口之间的传递
     * 
     * @param loadAccessible
     */
    public void setLoadAccessible(SalesDataLoadAccessible loadAccessible) {
        this.loadAccessible = loadAccessible;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Appends one row per item in list order; a second call adds more rows after the existing ones
     * and replaces items and the viewMaps entries for repeated ids. When isCanEdit is false every
     * item becomes a read-only label, using the multi-line variant for type 3. A null or empty
     * list adds no rows, but it still replaces the items field.
     */
    public void addFromItem(List<FormTemplateItem> items, FragmentActivity fragmentActivity,
            boolean isCanEdit) {
        this.fragmentActivity = fragmentActivity;
        this.items = items;
        if (null != items && items.size() > 0) {
            for (FormTemplateItem formItem : items) {
                if (isCanEdit) {
                    if (!TextUtils.isEmpty(formItem.getDefaultValue())
                            && TextUtils.isEmpty(formItem.getDefaultValue()))
                        formItem.setDefaultValue(formItem.getDefaultValue());
                    // In editable mode a read-only item is shown as a plain label, except a type
                    // 13 capital amount, which still gets its derived row so it can follow its
                    // amount input.
                    if (formItem.getIsReadonly() == 1) {
                        switch (formItem.getFieldType()) {
                            case 13: // 大写金额
                                addCapitalMoneyView(formItem);
                                break;
                            default:
                                addLabelView(formItem);
                                break;
                        }

                    } else {
                        // Editable items whose type has no case here, such as 12, get no row at
                        // all, so they are neither shown nor tracked in viewMaps.
                        switch (formItem.getFieldType()) {
                            case 0:
                            case 80:
                            case 81:
                            case 82:
                                addLabelView(formItem);
                                break;
                            // Types 1, 2 and 16 share the single-line input; addEditView restricts
                            // 1 and 16 to decimal digits, and 16 also feeds a linked capital row.
                            case 1:
                            case 2:
                            case 16: // 金额
                                addEditView(formItem);
                                break;
                            case 3: // 多行文本
                                addEditAreaView(formItem);
                                break;
                            // Every one of these types opens a dialog or another screen on tap;
                            // addSelectView branches on the type again to choose which.
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 14:
                            case 15:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                                addSelectView(formItem);
                                break;
                            case 13: // 大写金额
                                addCapitalMoneyView(formItem);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    if (formItem.getFieldType() == 3) {
                        addLabelAreaView(formItem);
                    } else {
                        addLabelView(formItem);
                    }
                }
            }
        }
    }

    /**
     * Read-only multi-line row used for type 3 when the form is not editable; a null label or
     * value is shown as empty text.
     */
    private void addLabelAreaView(FormTemplateItem item) {
        View view = inflater.inflate(R.layout.approval_form_labelarea, null);
        TextView labelareaName = (TextView)view.findViewById(R.id.form_labelarea_name);
        TextView labelareaValue = (TextView)view.findViewById(R.id.form_labelarea_value);
        labelareaName.setText(item.getLabel() == null ? "" : item.getLabel());
        labelareaValue.setText(item.getDefaultValue() == null ? "" : item.getDefaultValue());
        labelareaValue.setContentDescription(item.getLabel());
        addView(view);
        viewMaps.put(item.getId(), view);
    }

    /**
     * Single-line input row whose watcher copies every edit into the item's default value, so the
     * item always mirrors the field; for type 16 the watcher also refreshes the linked
     * capital-amount row.
     */
    private void addEditView(FormTemplateItem item) {
        View view = inflater.inflate(R.layout.approval_form_text, null);
        TextView textName = (TextView)view.findViewById(R.id.form_text_name);
        EditText textValue = (EditText)view.findViewById(R.id.form_text_value);
        TextView textRequired = (TextView)view.findViewById(R.id.form_text_required);
        TextView textSuffix = (TextView)view.findViewById(R.id.form_text_suffix);
        textName.setText(item.getLabel() == null ? "" : item.getLabel());
        // The text is set before the watcher is attached, so building the row neither writes the
        // default back nor touches the capital row.
        textValue.setText(item.getDefaultValue() == null ? "" : item.getDefaultValue());
        textValue.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    item.setDefaultValue(s.toString());
                    // For an amount, moneyRelations maps this item's id to its capital row; the
                    // converted text is shown in that row and also stored as the capital item's
                    // default value so it is submitted with the form.
                    if (16 == item.getFieldType()) {
                        try {
                            Long id = moneyRelations.get(item.getId());
                            if (id != null) {
                                ViewGroup tempView = (ViewGroup)viewMaps.get(id);
                                // Capital rows use the label layout, whose value TextView is
                                // expected as the third child of the root.
                                TextView tvMoney = (TextView)tempView.getChildAt(2);
                                String capitalMoney = MoneyUtil.toChinese(s.toString());
                                tvMoney.setText(capitalMoney);
                                FormTemplateItem fItem = null;
                                // Scans the whole list without breaking out, so if several items
                                // share the id the last one found receives the text.
                                for (int i = 0; i < items.size(); i++) {
                                    if (items.get(i) != null) {
                                        if (items.get(i).getId() > 0
                                                && id == items.get(i).getId()) {
                                            fItem = items.get(i);
                                        }
                                    }
                                }
                                if (fItem != null) {
                                    fItem.setDefaultValue(capitalMoney);
                                }

                            }
                        } catch (Exception e) {
                            mLogger.error("Exception:" + Utils.getStackTrace(e));
                        }
                    }

                }
            }
        });
        // Types 16 and 1 accept only unsigned decimals: DigitsKeyListener(false, true) means no
        // sign but one decimal point. The key listener is set after the input type and replaces
        // the way keys are filtered; type 2 keeps the layout's default input.
        switch (item.getFieldType()) {
            case 16:
            case 1:
                textValue.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                DigitsKeyListener digitsKeyListener = new DigitsKeyListener(false, true);
                textValue.setKeyListener(digitsKeyListener);
                break;
        }
        // The required marker is shown only when isRequire is exactly 1.
        if (item.getIsRequire() == 1) {
            textRequired.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(item.getSuffixLabel())) {
            textSuffix.setText(item.getSuffixLabel());
        }

        if (!TextUtils.isEmpty(item.getPlaceholder())) {
            textValue.setHint(item.getPlaceholder());
        }
        textValue.setContentDescription(item.getLabel());
        addView(view);
        viewMaps.put(item.getId(), view);
    }

    /**
     * Multi-line input row; its watcher also writes every edit into the item's default value.
     */
    private void addEditAreaView(FormTemplateItem item) {
        View view = inflater.inflate(R.layout.approval_form_textarea, null);
        TextView textareaName = (TextView)view.findViewById(R.id.form_textarea_name);
        EditText textareaValue = (EditText)view.findViewById(R.id.form_textarea_value);
        TextView textRequired = (TextView)view.findViewById(R.id.form_textarea_required);

        // This watcher is attached before the text is set below, so the initial setText fires it
        // and writes the shown value back, turning a null default into an empty string.
        textareaValue.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    item.setDefaultValue(s.toString());
                }
            }
        });

        if (item.getIsRequire() == 1) {
            textRequired.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(item.getPlaceholder())) {
            textareaValue.setHint(item.getPlaceholder());
        }
        textareaName.setText(item.getLabel() == null ? "" : item.getLabel());
        textareaValue.setText(item.getDefaultValue() == null ? "" : item.getDefaultValue());
        textareaValue.setContentDescription(item.getLabel());
        addView(view);
        viewMaps.put(item.getId(), view);
    }

    /**
     * Read-only row; the text shown depends on the type, and tapping it may open a linked record
     * through isClick.
     */
    private void addLabelView(FormTemplateItem item) {
        View view = inflater.inflate(R.layout.approval_form_label, null);
        TextView labelName = (TextView)view.findViewById(R.id.form_label_name);
        TextView labelValue = (TextView)view.findViewById(R.id.form_label_value);
        labelName.setText(item.getLabel() == null ? "" : item.getLabel());
        // Type 15 stores a range as "start,end" and shows it as "start ~ end"; a value without a
        // comma leaves the layout's own text in place.
        if (item.getFieldType() == 15) {
            String date = item.getDefaultValue();
            if (date != null) {
                String[] dates = date.split(",");
                if (dates != null && dates.length > 1) {
                    labelValue.setText(dates[0] + " ~ " + dates[1]);
                }
            }
        } else {
            String value;
            // 如果item中的values有值，则取item的value内容
            if (null != item.getValues() && item.getValues().size() > 0) {
                value = getSelectorText(item);
            } else {
                // Types 10 and 14 prefer the display text and fall back to the raw value; types 17
                // to 21 keep a record id as their value, so only the display text is shown.
                switch (item.getFieldType()) {
                    case 10:
                    case 14:
                        if (!StringUtils.hasLength(item.getShowValue())) {
                            value = item.getDefaultValue() == null ? "" : item.getDefaultValue();
                        } else {
                            value = item.getShowValue();
                        }
                        break;
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                        value = item.getShowValue() == null ? "" : item.getShowValue();
                        break;
                    default:
                        value = item.getDefaultValue() == null ? "" : item.getDefaultValue();
                        break;
                }
            }

            // A suffix is appended after one space, so the value 100 with the suffix kg reads "100
            // kg".
            if (null != value && item.getSuffixLabel() != null) {
                value = value.concat(" " + item.getSuffixLabel());
            }
            value = value == null ? "" : value;
            labelValue.setText(value);
        }
        labelValue.setContentDescription(item.getLabel());
        addView(view);
        viewMaps.put(item.getId(), view);
        // Every label row gets a click listener, but it only acts for types 17 to 21.
        isClick(view, item);
    }

    /**
     * For types 17 to 21 with non-empty display text, a tap opens the linked record's home screen
     * and passes the stored default value as its id. Any other type, or an empty display text,
     * does nothing.
     */
    private void isClick(View view, final FormTemplateItem item) {
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (StringUtils.hasLength(item.getShowValue())) {
                    switch (item.getFieldType()) {
                        case 17: {
                            Intent intent = new Intent(fragmentActivity,
                                    CustomerHomePageActivity2.class);
                            intent.putExtra("custId", item.getDefaultValue());
                            goToActivity(intent);
                            break;
                        }
                        case 18: {
                            Intent intent = new Intent(fragmentActivity,
                                    ContactMainActivity2.class);
                            if (StringUtils.hasLength(item.getDefaultValue())) {
                                // Long.valueOf requires the stored contact id to be a decimal
                                // number; with no value the screen is opened without the extra.
                                intent.putExtra("contactId", Long.valueOf(item.getDefaultValue()));
                            }
                            goToActivity(intent);
                            break;
                        }
                        case 19: {
                            Intent intent = new Intent(fragmentActivity,
                                    ContractHomePageActivity.class);
                            intent.putExtra("id", item.getDefaultValue());
                            goToActivity(intent);
                            break;
                        }
                        case 20: {
                            Intent intent = new Intent(fragmentActivity, OppoHomePageActivity.class);
                            intent.putExtra("id", item.getDefaultValue());
                            goToActivity(intent);
                            break;
                        }
                        case 21: {
                            Intent intent = new Intent(fragmentActivity,
                                    TrailHomePageActivity.class);
                            intent.putExtra("custId", item.getDefaultValue());
                            goToActivity(intent);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Capital-amount row: records relId in moneyRelations so later edits of the linked amount
     * update this row, and converts the amount's current value right away. The items field is
     * already set because addFromItem assigns it before building rows.
     */
    private void addCapitalMoneyView(FormTemplateItem item) {
        View view = inflater.inflate(R.layout.approval_form_label, null);
        TextView labelName = (TextView)view.findViewById(R.id.form_label_name);
        TextView labelValue = (TextView)view.findViewById(R.id.form_label_value);
        labelName.setText(item.getLabel() == null ? "" : item.getLabel());
        Long relId = item.getRelId();
        if (relId != null) {
            moneyRelations.put(relId, item.getId());
            FormTemplateItem fItem = null;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) != null) {
                    // The linked amount is found only if it is in the same list and has a positive
                    // id; the last match wins.
                    if (items.get(i).getId() > 0 && relId == items.get(i).getId()) {
                        fItem = items.get(i);
                    }
                }
            }
            if (fItem != null) {
                String defaultValue;
                if (TextUtils.isEmpty(fItem.getDefaultValue())) {
                    defaultValue = fItem.getDefaultValue();
                } else {
                    defaultValue = fItem.getDefaultValue();
                }
                // If the linked amount has no value, the capital item keeps its own default value.
                if (!TextUtils.isEmpty(defaultValue)) {
                    String cValue = MoneyUtil.toChinese(defaultValue);
                    item.setDefaultValue(cValue);
                }
            }

        }

        labelValue.setText(item.getDefaultValue() == null ? "" : item.getDefaultValue());
        labelValue.setContentDescription(item.getLabel());
        addView(view);
        viewMaps.put(item.getId(), view);
    }

    /**
     * Picker row; the tap handler chooses between an in-place dialog and an activity started for a
     * result, and the shown text depends on the type.
     */
    private void addSelectView(final FormTemplateItem item) {
        View view = inflater.inflate(R.layout.approval_form_date, null);
        TextView selectName = (TextView)view.findViewById(R.id.form_date_name);
        final TextView selectValue = (TextView)view.findViewById(R.id.form_date_value);
        TextView textRequired = (TextView)view.findViewById(R.id.form_date_required);
        selectName.setText(item.getLabel() == null ? "" : item.getLabel());

        // Most types show the raw value. Types 10 and 14 show the display text when present,
        // falling back to the raw value, and types 17 to 21 show only the display text because
        // their value is a record id.
        if (item.getFieldType() != 17
                && item.getFieldType() != 18
                && item.getFieldType() != 19
                && item.getFieldType() != 20
                && item.getFieldType() != 21
                && item.getFieldType() != 14
                && item.getFieldType() != 10) {
            selectValue.setText(item.getDefaultValue() == null ? "" : item.getDefaultValue());
        } else if (item.getFieldType() == 14
                || item.getFieldType() == 10) {
            selectValue.setText(StringUtils.hasLength(item.getShowValue()) ? item.getShowValue()
                    : item.getDefaultValue() == null ? "" : item.getDefaultValue());
        } else {
            selectValue.setText(item.getShowValue() == null ? "" : item.getShowValue());
        }
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Recorded before any launch so that onDataResult can find which row the returned
                // data belongs to.
                currentClickId = item.getId();
                switch (item.getFieldType()) {
                    case 4:
                    case 5:
                        // Type 4 picks a date only; type 5 picks a date and then a time.
                        showAndSetDate(item.getFieldType() != 4, item,
                                selectValue);
                        break;
                    case 6:
                        showAndSetSelector(item, selectValue);
                        break;
                    case 7:
                        showAndSetTime(item, selectValue);
                        break;
                    // Types 8 and 9 open the same option screen built from sourceText, single
                    // choice for 8 and multiple for 9; both use request code 8, which onDataResult
                    // handles the same way as 9.
                    case 8: {
                        Intent iR = new Intent(fragmentActivity, SelectItemActivity.class);
                        iR = getIntentByItem(iR, item, true);
                        goToActivity(iR, 8);
                        break;
                    }
                    case 9: {
                        Intent iC = new Intent(fragmentActivity, SelectItemActivity.class);
                        iC = getIntentByItem(iC, item, false);
                        goToActivity(iC, 8);
                        break;
                    }
                    case 10:
                        showAndSelectDep(item, selectValue);
                        break;
                    case 11:
                        showSelectCity(item, selectValue);
                        break;
                    // The employee picker uses request code 14; onDataResult then expects an
                    // Employee and stores its display name.
                    case 14: {
                        Intent iUser = new Intent(fragmentActivity, ContactsActivity.class);
                        iUser.putExtra("module", Common.Module.APPROVAL.getValue());
                        iUser.putExtra("radio", true);
                        goToActivity(iUser, 14);
                        break;
                    }
                    case 15:
                        showAndSetTimeSection(item, selectValue);
                        break;
                    // The record pickers for types 17 to 21 all return through request code 8;
                    // onDataResult then stores the joined ids as the value and shows the joined
                    // labels.
                    case 17: {
                        Intent intentCustomer = new Intent(fragmentActivity,
                                ApprovalCustomerListActivity.class);
                        intentCustomer.putExtra("isRadio", true);
                        intentCustomer.putExtra("label", item.getLabel());
                        intentCustomer.putExtra("module",
                                Common.Module.CUSTOMER);
                        goToActivity(intentCustomer, 8);
                        break;
                    }
                    case 18: {
                        Intent intentContact = new Intent(fragmentActivity,
                                ApprovalContactListActivity.class);
                        intentContact.putExtra("isRadio", true);
                        intentContact.putExtra("label", item.getLabel());
                        intentContact.putExtra("module",
                                Common.Module.CONTACT);
                        goToActivity(intentContact, 8);
                        break;
                    }
                    case 19: {
                        Intent intentContract = new Intent(fragmentActivity,
                                ApprovalContractListActivity.class);
                        intentContract.putExtra("isRadio", true);
                        intentContract.putExtra("label", item.getLabel());
                        intentContract.putExtra("module",
                                Common.Module.CONTRACT);
                        goToActivity(intentContract, 8);
                        break;
                    }
                    case 20: {
                        Intent intentOpportunity = new Intent(fragmentActivity,
                                ApprovalOppoListActivity.class);
                        intentOpportunity.putExtra("isRadio", true);
                        intentOpportunity.putExtra("label", item.getLabel());
                        intentOpportunity.putExtra("module",
                                Common.Module.opportunity);
                        goToActivity(intentOpportunity, 8);
                        break;
                    }
                    case 21: {
                        Intent intentTrail = new Intent(fragmentActivity,
                                ApprovalTrailListActivity.class);
                        intentTrail.putExtra("isRadio", true);
                        intentTrail.putExtra("label", item.getLabel());
                        intentTrail.putExtra("module", Common.Module.TRAIL);
                        goToActivity(intentTrail, 8);
                        break;
                    }
                    default:
                        break;
                }
            }
        });

        // The required marker is shown only when isRequire is exactly 1.
        if (item.getIsRequire() == 1) {
            textRequired.setVisibility(View.VISIBLE);
        }
        // The placeholder is written as the row's text, not as a hint, and only when there is no
        // default value; it is never copied into the item.
        if (!TextUtils.isEmpty(item.getPlaceholder())
                && TextUtils.isEmpty(item.getDefaultValue())) {
            selectValue.setText(item.getPlaceholder());
        }
        view.setContentDescription(item.getLabel());
        addView(view);
        viewMaps.put(item.getId(), view);
    }

    /**
     * Builds the option list by splitting sourceText on commas: "A,B,C" gives three CombboxValue
     * entries labelled A, B and C with no id set, and a null sourceText gives an empty list. The
     * list goes into the intent with the single-choice flag and the label.
     */
    private Intent getIntentByItem(Intent intent, FormTemplateItem item, boolean isRadio) {

        List<CombboxValue> radioItems = new ArrayList<CombboxValue>();
        String data = item.getSourceText();
        if (data != null) {
            String[] datas = data.split(",");
            if (null != datas) {
                for (int j = 0; j < datas.length; j++) {
                    CombboxValue value = new CombboxValue();
                    value.setLabel(datas[j]);
                    radioItems.add(value);
                }
            }
        }
        intent.putExtra("isRadio", isRadio);
        intent.putExtra("label", item.getLabel());
        intent.putExtra("data", (Serializable)radioItems);
        return intent;
    }

    /**
     * Starts the screen for a result from the fragment when one is set, so the result comes back
     * to that fragment; otherwise the activity starts it.
     */
    private void goToActivity(Intent intent, int requestCode) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            fragmentActivity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Same routing as the overload above, for screens that return no result.
     */
    private void goToActivity(Intent intent) {
        if (fragment != null) {
            fragment.startActivity(intent);
        } else {
            fragmentActivity.startActivity(intent);
        }
    }

    /**
     * 获取下拉框当前显示文字
     * 
     * @param item
     * @return
     */
    private String getSelectorText(FormTemplateItem item) {
        List<CombboxValue> values = item.getValues();
        if (TextUtils.isEmpty(item.getDefaultValue())) {
            item.setDefaultValue(values.get(0).getId() + "");
        }
        if (null != values && values.size() > 0) {
            for (int i = 0; i < values.size(); i++) {
                if (item.getDefaultValue().equals(values.get(i).getId() + "")) {
                    return values.get(i).getLabel();
                }
            }
        }
        return "";
    }

    /**
     * With isTime false the date dialog alone sets the value as yyyy-MM-dd. With isTime true the
     * date dialog's callback opens the time dialog, and only the time callback writes the combined
     * date and time into the item, so dismissing the time step leaves the item unchanged. Both
     * dialogs start from mDialogDate, loaded from the stored value when it parses.
     */
    private void showAndSetDate(boolean isTime, final FormTemplateItem item, final TextView tv) {
        if (mDialogDate == null) {
            mDialogDate = Calendar.getInstance();
        }
        if (isTime) {
            Date date = DateUtils.stringDateTimeToDate(item.getDefaultValue());
            if (date != null) {
                mDialogDate.setTime(date);
            }
            timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {

                    // The five-argument set leaves seconds and milliseconds as they were, so they
                    // are zeroed here to keep the stored time exact to the minute.
                    mDialogDate.set(mDialogDate.get(Calendar.YEAR), mDialogDate.get(Calendar.MONTH),
                            mDialogDate.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                    mDialogDate.set(Calendar.SECOND, 0);
                    mDialogDate.set(Calendar.MILLISECOND, 0);
                    item.setDefaultValue(DateUtils.getDateTimeString(mDialogDate.getTime()));
                    tv.setText(item.getDefaultValue());
                }
            }, mDialogDate.get(Calendar.HOUR_OF_DAY), mDialogDate.get(Calendar.MINUTE), false, true);
            datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                    // Keeps the current hour and minute while changing the date, so the following
                    // time pick combines with the chosen day.
                    mDialogDate.set(year, month, day, mDialogDate.get(Calendar.HOUR_OF_DAY),
                            mDialogDate.get(Calendar.MINUTE));
                    timePickerDialog.setVibrate(true);
                    timePickerDialog.setCloseOnSingleTapMinute(false);
                    timePickerDialog.show(fragmentActivity.getSupportFragmentManager(),
                            "TimePickerDialog");
                }
            }, mDialogDate.get(Calendar.YEAR), mDialogDate.get(Calendar.MONTH),
                    mDialogDate.get(Calendar.DAY_OF_MONTH), true);
        } else {
            Date date = DateUtils.stringDateToDate(item.getDefaultValue());
            if (date != null) {
                mDialogDate.setTime(date);
            }
            datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                    mDialogDate.set(year, month, day, mDialogDate.get(Calendar.HOUR_OF_DAY),
                            mDialogDate.get(Calendar.MINUTE));
                    item.setDefaultValue(DateUtils.getDateString(mDialogDate.getTime(), "yyyy-MM-dd"));
                    tv.setText(item.getDefaultValue());
                }
            }, mDialogDate.get(Calendar.YEAR), mDialogDate.get(Calendar.MONTH),
                    mDialogDate.get(Calendar.DAY_OF_MONTH), true);
        }

        datePickerDialog.setVibrate(true);
        // Both date flows allow years 1900 to 2050 and stay open after a day is tapped until the
        // user confirms.
        datePickerDialog.setYearRange(1900, 2050);
        datePickerDialog.setCloseOnSingleTapDay(false);
        datePickerDialog.show(fragmentActivity.getSupportFragmentManager(), "DatePickerDialog");
    }

    /**
     * Time-only picker: only hour and minute are set on the shared calendar, so its date part
     * stays whatever it was, and only the formatted time is stored.
     */
    private void showAndSetTime(final FormTemplateItem item, final TextView tv) {
        if (mDialogDate == null) {
            mDialogDate = Calendar.getInstance();
        }
        Date date = DateUtils.stringTimeToTime(item.getDefaultValue());
        if (date != null) {
            mDialogDate.setTime(date);
        }
        timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                mDialogDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                mDialogDate.set(Calendar.MINUTE, minute);
                item.setDefaultValue(DateUtils.getTimeString(mDialogDate.getTime()));
                tv.setText(item.getDefaultValue());
            }
        }, mDialogDate.get(Calendar.HOUR_OF_DAY), mDialogDate.get(Calendar.MINUTE), false, true);

        timePickerDialog.setVibrate(true);
        timePickerDialog.setCloseOnSingleTapMinute(false);
        timePickerDialog.show(fragmentActivity.getSupportFragmentManager(), "TimePickerDialog");
    }

    /**
     * Picks a date range in two steps: the first dialog sets the start, and its callback opens a
     * second dialog for the end. Both dialogs open on today's date, not on the stored range.
     */
    private void showAndSetTimeSection(final FormTemplateItem item, final TextView tv) {
        if (mDialogDate == null) {
            mDialogDate = Calendar.getInstance();
        }
        datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                mDialogDate.set(year, month, day, mDialogDate.get(Calendar.HOUR_OF_DAY),
                        mDialogDate.get(Calendar.MINUTE));
                // Only the date part matters, since it is formatted as yyyy-MM-dd.
                startTime = DateUtils.getDateString(mDialogDate.getTime(), "yyyy-MM-dd");
                datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                        mDialogDate.set(year, month, day, mDialogDate.get(Calendar.HOUR_OF_DAY),
                                mDialogDate.get(Calendar.MINUTE));
                        endTime = DateUtils.getDateString(mDialogDate.getTime(), "yyyy-MM-dd");
                        // An end on or after the start is stored as "start,end" and shown as
                        // "start~end"; an earlier end shows a toast and leaves the item and the
                        // row unchanged.
                        if (endTime.compareTo(startTime) >= 0) {
                            item.setDefaultValue(startTime + "," + endTime);
                            tv.setText(startTime + "~" + endTime);
                        } else {
                            Utils.showToast(R.string.approval_date_section_error_tips);
                        }
                    }
                }, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance()
                        .get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH), true);
                datePickerDialog.setVibrate(true);
                datePickerDialog.setYearRange(1900, 2050);
                datePickerDialog.setCloseOnSingleTapDay(false);
                datePickerDialog.show(fragmentActivity.getSupportFragmentManager(),
                        "DatePickerDialog");
            }
        }, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH), true);

        datePickerDialog.setVibrate(true);
        datePickerDialog.setYearRange(1900, 2050);
        datePickerDialog.setCloseOnSingleTapDay(false);
        datePickerDialog.show(fragmentActivity.getSupportFragmentManager(), "DatePickerDialog");
    }

    /**
     * Options come from the item's values, in which case the option id is stored, or, when there
     * are none, from sourceText split on commas, in which case the option text itself is stored.
     * With sourceText "Red,Blue", tapping position 1 stores and shows "Blue". The local items list
     * hides the field of the same name.
     */
    private void showAndSetSelector(final FormTemplateItem item, final TextView tv) {
        List<ItemWithColor> itemWithColors = new ArrayList<ItemWithColor>();
        final List<CombboxValue> items = item.getValues();
        if (null != items && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                ItemWithColor model = new ItemWithColor(items.get(i).getLabel(),
                        R.color.dialog_bg_normal);
                itemWithColors.add(model);
            }
        } else {
            // values为空时，取sourceText中逗号分隔的选项
            String data = item.getSourceText();
            if (data != null) {
                selectorItems = data.split(",");
                if (null != selectorItems) {
                    for (int i = 0; i < selectorItems.length; i++) {
                        ItemWithColor model = new ItemWithColor(selectorItems[i],
                                R.color.dialog_bg_normal);
                        itemWithColors.add(model);
                    }
                }
            }
        }

        final ListDialog mDialog = new ListDialog(fragmentActivity);
        mDialog.setAdapter(new DialogItemWithColorAdapter(fragmentActivity, itemWithColors));
        mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (null != items && items.size() > 0) {
                    item.setDefaultValue(items.get(position).getId() + "");
                    tv.setText(items.get(position).getLabel());
                } else {
                    // Guards against a position beyond the parsed options, including when
                    // sourceText was null and no options were parsed.
                    if (null != selectorItems && selectorItems.length > position) {
                        item.setDefaultValue(selectorItems[position]);
                        tv.setText(selectorItems[position]);
                    }

                }
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    /**
     * Lists every department from the local database and stores the chosen department's name, not
     * an id. If getting the DAO throws SQLException, the error is logged and no dialog appears.
     */
    private void showAndSelectDep(final FormTemplateItem item, final TextView tv) {
        DepartmentDaoImpl dao = null;
        try {
            dao = DBHelper.getInstance().getDao(Department.class);
        } catch (SQLException e) {
            mLogger.error("SQLException:" + Utils.getStackTrace(e));

        }
        if (dao != null) {
            final List<Department> datas = dao.getAllData();
            List<ItemWithColor> itemWithColors = new ArrayList<ItemWithColor>();

            if (datas != null) {
                for (int i = 0; i < datas.size(); i++) {
                    ItemWithColor model = new ItemWithColor(datas.get(i).getDeptName(),
                            R.color.dialog_bg_normal);
                    itemWithColors.add(model);
                }

            }

            final ListDialog mDialog = new ListDialog(fragmentActivity);
            mDialog.setAdapter(new DialogItemWithColorAdapter(fragmentActivity, itemWithColors));
            mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    item.setDefaultValue(datas.get(position).getDeptName() + "");
                    tv.setText(datas.get(position).getDeptName());
                    mDialog.dismiss();
                }
            });
            mDialog.show();
        }
    }

    /**
     * The city dialog currently open; it is cleared once a city is chosen.
     */
    CityDialog dialog = null;

    /**
     * Stores a chosen place as "province,city", or as a single name when both names are equal.
     * Reopening splits the stored value to preselect it, and a single stored name is passed as
     * both province and city.
     */
    private void showSelectCity(final FormTemplateItem item, final TextView tv) {
        dialog = CityDialog.newInstance();
        dialog.setOnCitySelectListener(new CityDialog.OnCitySelected() {

            @Override
            public void onCitySelected(String province, String city, int provinceID) {
                if (null != province && null != city) {
                    String place = null;
                    if (province.equals(city)) {
                        place = province;
                    } else {
                        place = province + "," + city;
                    }
                    item.setDefaultValue(place);
                    tv.setText(place);
                }
                dialog = null;
            }

            @Override
            public void onAreaSelected(String province, String city, String area) {

            }
        });

        String value = item.getDefaultValue();
        if (TextUtils.isEmpty(value)) {
            dialog.show(fragmentActivity);
        } else {
            String[] values = value.split(",");
            if (null != values && values.length > 1) {
                dialog.show(fragmentActivity, values[0], values[1]);
            } else {
                dialog.show(fragmentActivity, value, value);
            }

        }
    }

    /**
     * Handles data returned by the activities that picker rows started. For types 8 and 9 the
     * labels and ids are joined with commas: picks labelled A and B with ids 1 and 2 give the
     * value "A,B" and the ids "1,2". For type 14 the value is the employee's display name, or an
     * empty string if the data is not an Employee. Other types change nothing.
     */
    @Override
    public void onDataResult(int type, int index, Object data) {
        String value = null;
        String id = null;
        switch (type) {
            case 8:
            case 9:
                @SuppressWarnings("unchecked")
                List<CombboxValue> items = (List<CombboxValue>)data;
                StringBuffer values = new StringBuffer();
                StringBuffer ids = new StringBuffer();
                // The type 8 and 9 branch assumes data is a non-null list; an empty list gives
                // empty strings for both the value and the ids.
                for (int i = 0; i < items.size(); i++) {
                    values.append(items.get(i).getLabel());
                    ids.append(items.get(i).getId());
                    if (i != items.size() - 1) {
                        values.append(",");
                        ids.append(",");
                    }
                }
                value = values.toString();
                id = ids.toString();
                break;
            case 14:
                if (null != data && data instanceof Employee) {
                    Employee e = (Employee)data;
                    value = e.getDisplayName();
                } else {
                    value = "";
                }
                break;
            default:
                break;
        }
        if (null != value) {
            // The row of the last tapped picker must be in viewMaps, with its value TextView as
            // the third child of the root.
            ViewGroup childView = (ViewGroup)viewMaps.get(currentClickId);
            View lastChildView = childView.getChildAt(2);
            TextView valueView = (TextView)lastChildView;
            valueView.setText(value);
            FormTemplateItem fItem = null;
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i) != null) {
                    if (this.items.get(i).getId() > 0
                            && currentClickId == this.items.get(i).getId()) {
                        fItem = this.items.get(i);
                    }
                }
            }
            if (null != fItem) {
                // Record pickers store the joined ids and show the labels, so the item's display
                // text is not updated here; every other type stores the shown text itself.
                switch (fItem.getFieldType()) {
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                        fItem.setDefaultValue(id);
                        break;
                    default:
                        fItem.setDefaultValue(value);
                        break;
                }

            }
        }
    }
}
