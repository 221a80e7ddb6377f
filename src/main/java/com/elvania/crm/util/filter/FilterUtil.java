/*
 * Builds filter menus from field definitions fetched from the server, and turns a user's
 * selections back into request parameters. The two instance loaders send a request through
 * HttpRequestProxy and keep its RequestResult so that cancelHttp can abort it. Their callbacks
 * turn CustomItem lists into FilterItem lists with initFilterData, which can append a synthetic
 * tag item. On the way out, getFilterList calls getFilterLists, which classifies each item with
 * getType. filterList then joins each item's selected values into one comma-separated Filters
 * entry, and toJson serializes the list into the params map under "filters".
 */
package com.elvania.crm.util.filter;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Filters;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.CustomerFilterData;
import com.elvania.crm.data.model.task.Tag;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.task.FunctionUpgradeTask;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.customer.CustomerUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Only the two request handles are instance state; the static helpers keep nothing between calls,
 * but some of them sort the caller's tag list in place.
 */
public class FilterUtil {

    /**
     * The TYPE_* codes tell filterList which FilterItemValue field to write for each selected
     * value: the label, the value, the id, or the start/end date pair.
     */
    public static final int TYPE_LABLE = 1;

    public static final int TYPE_VALUE = 2;

    public static final int TYPE_ID = 3;

    public static final int TYPE_NEW_DATE = 4;

    /**
     * The FTYPE_* codes, plus ISLINKAGE and TWO_NUM_ROW, are what getType returns. getType returns
     * -1 when none of its branches match.
     */
    public static final int FTYPE_TEXT = 0;

    public static final int FTYPE_COMBOBOX = 1;

    public static final int FTYPE_NUMBER_EMP = 2;

    public static final int FTYPE_NUMBER_DATE = 3;

    public static final int FTYPE_NUMBER_SALESAMOUNT = 4;

    public static final int FTYPE_NUMBER_TIME = 5;

    public static final int FTYPE_NUMBER = 6;

    public static final int ISLINKAGE = 7;

    public static final int FTYPE_NEW_DATE = 8;

    public static final int TWO_NUM_ROW = 9;

    public static final int FTYPE_RADIO = 10;

    public static final int FTYPE_CHECKBOX = 11;

    /**
     * Handle of the pending request from the boolean overload of loadFilterData; cancelHttp
     * cancels it and sets it to null.
     */
    private RequestResult<CustomerFilterData> filterRequestResult;

    /**
     * Handle of the pending request from the String overload, cleared by cancelHttp in the same
     * way.
     */
    private RequestResult<List<CustomItem>> filter2RequestResult;

    public void loadFilterData(int actionHttp, final boolean isNew, final FilterResult listener,
                               final boolean isShowTag) {
        // Cancels any request this instance still holds from either overload before it stores the
        // new handle.
        cancelHttp();
        HashMap<String, String> params = new HashMap<String, String>();
        // The flag is sent as "isnew"="1" only when it is true; false leaves the key out.
        if (isNew) {
            params.put("isnew", "1");
        }
        filterRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<CustomerFilterData>>() {
                }.getType(), actionHttp, params,
                new SubRequestCallback<CustomerFilterData>() {

                    @Override
                    public void success(CustomerFilterData result) {
                        List<FilterItem> filterItems = null;
                        List<Tag> allTags = null;
                        if (result != null) {
                            allTags = result.getTags();
                            if (allTags != null) {
                                // Sorts descending by tag id. This is the same list that goes to
                                // initFilterData, and getTagFilterItem sorts it again in the same
                                // order.
                                Collections.sort(allTags, new Comparator<Tag>() {

                                    @Override
                                    public int compare(Tag lhs, Tag rhs) {
                                        return rhs.getTagid().compareTo(lhs.getTagid());
                                    }
                                });
                            }
                            // When the result is null, the listener gets null for both lists, not
                            // empty lists.
                            filterItems =
                                    initFilterData(result.getItems(), result.getTags(), isShowTag);
                        }
                        if (listener != null) listener.success(filterItems, allTags);
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // Both error paths report only fail(); the code and message are not passed
                        // on.
                        if (listener != null) listener.fail();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        if (listener != null) listener.fail();
                    }

                }, true);
    }

    /**
     * Unlike the other overload, the key is "isNew" and its value is sent as given, but only when
     * the string is non-empty.
     */
    public void loadFilterData(final Context mContext, int actionHttp, String isNew,
                               final FilterResult listener, final boolean isShowTag) {
        cancelHttp();
        HashMap<String, String> params = new HashMap<String, String>();
        if (StringUtils.hasLength(isNew)) {
            params.put("isNew", isNew);
        }
        filter2RequestResult =
                HttpRequestProxy.getInstance().request(
                        new TypeToken<Result<List<CustomItem>>>() {
                        }.getType(), actionHttp, params, new SubRequestCallback<List<CustomItem>>() {

                            @Override
                            public void success(List<CustomItem> result) {
                                List<FilterItem> filterItems = null;
                                // This response carries no tags. With isShowTag set,
                                // getTagFilterItem(null) still appends a tag item, and its value
                                // list is empty. A null response list gives a null result, and no
                                // tag item is added.
                                filterItems = initFilterData(result, null, isShowTag);
                                if (listener != null) listener.success(filterItems, null);
                            }

                            @Override
                            public void responseError(int resultCode, String errorMessage) {
                                // For result code 999666 this starts a FunctionUpgradeTask with
                                // the server message, then reports failure like any other error.
                                if (resultCode == 999666) {
                                    new FunctionUpgradeTask(mContext, errorMessage)
                                            .execute(new Void[]{});
                                }
                                if (listener != null) listener.fail();
                            }

                            @Override
                            public void serverFailure(RetrofitError error) {
                                if (listener != null) listener.fail();
                            }

                        }, true);
    }

    public static FilterItem initFilterByTimeData(FilterItem filterItem, Context mContext,
                                                  String ftype) {
        // Presets are added only when the item has no values yet, so calling this again does not
        // duplicate them. A null item is returned as null.
        if (filterItem != null && (filterItem.getItems() == null || filterItem.getItems().size() <= 0)) {
            // 单选
            filterItem.setRadio(true);
            List<FilterItemValue> values = new ArrayList<FilterItemValue>();
            // Items whose ftype equals FTIME skip the week and month presets and get only the
            // customRange entry.
            if (!Common.CustomItemType.FTIME.getValue().equals(ftype)) {
                FilterItemValue thisWeek = new FilterItemValue();
                thisWeek.setValue("thizWeek");
                thisWeek.setId(0l);
                thisWeek.setLabel(mContext.getString(R.string.work_report_filter_item_this_week));
                values.add(thisWeek);

                // Each bound is a date string from DateUtils with " 00:00" appended, parsed with
                // pattern "yyyy-MM-dd HH:mm". The start uses argument 0 and the end uses argument
                // 1.
                Long startDateL =
                        Long.valueOf(DateUtils.dateToTime(DateUtils.getMondayOfWeek(0) + " 00:00",
                                "yyyy-MM-dd HH:mm"));
                Long endDateL =
                        Long.valueOf(DateUtils.dateToTime(DateUtils.getMondayOfWeek(1) + " 00:00",
                                "yyyy-MM-dd HH:mm"));

                thisWeek.setStartDate(startDateL);
                thisWeek.setEndDate(endDateL);

                FilterItemValue thisMonth = new FilterItemValue();
                thisMonth.setId(1l);
                thisMonth.setValue("thizMonth");
                values.add(thisMonth);
                thisMonth.setLabel(mContext.getString(R.string.work_report_filter_item_this_month));

                // The month bounds are built the same way, from getFirstDayOfMonth(0) and
                // getFirstDayOfMonth(1).
                Long startMonthDateL =
                        Long.valueOf(DateUtils.dateToTime(DateUtils.getFirstDayOfMonth(0) + " 00:00",
                                "yyyy-MM-dd HH:mm"));
                Long endMonthDateL =
                        Long.valueOf(DateUtils.dateToTime(DateUtils.getFirstDayOfMonth(1) + " 00:00",
                                "yyyy-MM-dd HH:mm"));
                thisMonth.setStartDate(startMonthDateL);
                thisMonth.setEndDate(endMonthDateL);
            }

            // The customRange entry is always appended last. It has id 20001 and sets no value and
            // no dates.
            FilterItemValue customRange = new FilterItemValue();
            customRange.setId(20001l);
            customRange.setLabel("\u81ea\u5b9a\u4e49");
            values.add(customRange);
            filterItem.setItems(values);
        }
        return filterItem;
    }

    public static List<FilterItem> initFilterData(List<CustomItem> items, List<Tag> tags,
                                                  boolean isShowTag) {
        List<FilterItem> filterItems = null;
        // Null input returns null. No tag item is added in that case, even when isShowTag is true.
        if (items != null) {
            filterItems = new ArrayList<FilterItem>();
            for (int i = 0; i < items.size(); i++) {
                CustomItem cItem = items.get(i);
                FilterItem item = new FilterItem();
                item.setId(cItem.getId());
                item.setLabel(cItem.getLable());
                item.setEnable(true);
                item.setRadio(false);
                item.setFtype(cItem.getFtype());
                item.setMappingName(cItem.getMappingName());
                item.setIsFilter(cItem.isFilter());
                item.setNumber(cItem.isNumber());
                List<FilterItemValue> values = new ArrayList<FilterItemValue>();
                List<Map<String, Object>> cValues = cItem.getValues();
                // When the values list is null, the item's own value list is never set. It stays
                // whatever FilterItem starts with, not the empty list built above.
                if (cValues != null) {
                    for (int j = 0; j < cValues.size(); j++) {
                        Map<String, Object> cValue = cValues.get(j);
                        FilterItemValue value = new FilterItemValue();
                        // Gson reads JSON numbers inside an untyped Map as Double, so the id is
                        // parsed as a double and rounded. For example, an id read as 12.0 becomes
                        // 12L.
                        value.setId(Math.round(Double.valueOf(cValue.get("id").toString())));
                        value.setLabel(String.valueOf(cValue.get("lable")));
                        // Each value records its item's id as parent, the same way the tag values
                        // record -1.
                        value.setParentId(cItem.getId());
                        values.add(value);
                    }
                    item.setItems(values);
                }
                filterItems.add(item);
            }

            if (isShowTag) {
                // getTagFilterItem always returns an item, so this null check never skips the
                // append.
                FilterItem tagItem = getTagFilterItem(tags);
                if (tagItem != null) {
                    filterItems.add(tagItem);
                }
            }
        }
        return filterItems;
    }

    /**
     * 获取 标签 FilterItem
     */
    public static FilterItem getTagFilterItem(List<Tag> tags) {
        // Sorts the caller's list in place, descending by tag id, so the tag values appear in that
        // order.
        if (tags != null) {
            Collections.sort(tags, new Comparator<Tag>() {

                @Override
                public int compare(Tag lhs, Tag rhs) {
                    return rhs.getTagid().compareTo(lhs.getTagid());
                }
            });
        }

        // Id -1 and mapping name "tagId" identify the synthetic tag item. getFilterLists
        // recognizes it through the isTag flag.
        FilterItem item = new FilterItem();
        item.setId(-1l);
        // The label comes from the application context, so no Context has to be passed in.
        item.setLabel(MainApplication.getInstance().getContext().getResources()
                .getString(R.string.task_tag));
        item.setEnable(true);
        item.setRadio(true);
        item.setIsFilter(true);
        item.setMappingName("tagId");
        item.setIsTag(true);
        item.setFtype(Common.CustomItemType.COMBOBOX.getValue());
        List<FilterItemValue> values = new ArrayList<FilterItemValue>();
        // A null tag list still yields the item, with an empty value list.
        if (tags != null) {
            for (Tag tag : tags) {
                FilterItemValue value = new FilterItemValue();
                value.setId(tag.getTagid());
                value.setLabel(tag.getTagname());
                value.setParentId(-1l);
                values.add(value);
            }
        }
        item.setItems(values);
        return item;
    }

    /**
     * Cancels and clears both handles. A second call finds both null and does nothing.
     */
    public void cancelHttp() {
        if (filterRequestResult != null) {
            filterRequestResult.cancle();
            filterRequestResult = null;
        }
        if (filter2RequestResult != null) {
            filter2RequestResult.cancle();
            filter2RequestResult = null;
        }
    }

    public static String getFilterList(List<FilterItem> filterItems,
                                       Map<String, String> paramsMap
    ) {
        // When toJson returns "", the "filters" key is left as it was. It is neither set nor
        // removed.
        String filterString = "";
        filterString = toJson(getFilterLists(filterItems, paramsMap));
        if (StringUtils.hasLength(filterString)) {
            // paramsMap must be non-null here whenever at least one non-tag item has a selection,
            // because the JSON is then non-empty.
            paramsMap.put("filters", filterString);
        }
        return filterString;
    }

    public static List<Filters> getFilterLists(List<FilterItem> filterItems,
                                               Map<String, String> paramsMap
    ) {
        List<Filters> filterList = new ArrayList<Filters>();
        // Each item adds at most one Filters entry. Tag items add none and write to paramsMap
        // instead.
        if (filterItems != null) {
            for (FilterItem filterItem : filterItems) {
                if (filterItem.isTag()) {
                    List<FilterItemValue> values = filterItem.getSelItemValue();
                    StringBuffer tagIds = new StringBuffer();
                    if (values != null) {
                        for (FilterItemValue value : values) {
                            // the entry with id 20002 is not a real tag
                            if (value.getId() == 20002l) {
                                continue;
                            }
                            tagIds.append(value.getId()).append(",");
                        }
                    }
                    // Drops the trailing comma. For example, selected ids 5, 20002 and 3 give
                    // "5,3". With nothing selected the string is "", and it is still written under
                    // the mapping name.
                    int index = tagIds.lastIndexOf(",");
                    if (index > -1) {
                        tagIds.deleteCharAt(index);
                    }
                    if (paramsMap != null) {
                        paramsMap.put(filterItem.getMappingName(), tagIds.toString());
                    }
                } else {
                    // Only items with at least one selected value produce a Filters entry.
                    int type = getType(filterItem.getFtype(), filterItem.getMappingName(), filterItem.isNumber());
                    List<FilterItemValue> values = filterItem.getSelItemValue();
                    if (values != null && values.size() > 0) {
                        if (type == FTYPE_COMBOBOX || type == FTYPE_NUMBER_EMP
                                || type == FTYPE_NUMBER_DATE || type == FTYPE_RADIO
                                || type == FTYPE_CHECKBOX) {
                            // Only the first selected value is checked. If its id is 20002, the
                            // whole item is skipped; a 20002 entry in a later position is written
                            // out with the rest.
                            if (values.get(0).getId() != 20002) {
                                filterList(
                                        filterList,
                                        values,
                                        filterItem,
                                        type == FTYPE_NUMBER_DATE ? TYPE_VALUE : TYPE_ID);
                            }
                        } else if (type == FTYPE_NEW_DATE) {
                            if (values.get(0).getId() != 20002) {
                                filterList(filterList, values, filterItem,
                                        TYPE_NEW_DATE);
                            }
                        } else {
                            // Everything else, including text, plain number, district, TWO_NUM_ROW
                            // and -1, sends labels. FTYPE_NUMBER_SALESAMOUNT sends values instead.
                            filterList(filterList, values, filterItem,
                                    type == FTYPE_NUMBER_SALESAMOUNT ? TYPE_VALUE : TYPE_LABLE);
                        }
                    }
                }
            }
        }
        return filterList;
    }

    /**
     * Appends exactly one Filters entry to filterList. The entry's filter name and type come from
     * the item, and its values string is built from the selections.
     */
    public static void filterList(List filterList, List<FilterItemValue> values,
                                  FilterItem filterItem, int type
    ) {
        Filters filter = new Filters();
        filter.setFilter(filterItem.getMappingName());
        filter.setType(filterItem.getFtype());
        StringBuilder builder = new StringBuilder();
        for (FilterItemValue filterItemValue : values) {
            if (type == TYPE_LABLE) {
                if ("district".equals(filterItem.getMappingName())) {
                    // For "district", each label is rebuilt from the value's province, city and
                    // area through CustomerUtil.getPlaceAll.
                    builder.append(CustomerUtil.getPlaceAll(filterItemValue.getProvince(),
                            filterItemValue.getCity(), filterItemValue.getArea()));
                } else {
                    builder.append(filterItemValue.getLabel());
                }
            } else if (type == TYPE_VALUE) {
                builder.append(filterItemValue.getValue());
            } else if (type == TYPE_ID) {
                builder.append(filterItemValue.getId());
            } else if (type == TYPE_NEW_DATE) {
                // A date pair is written as "start,end", so several selections give a flat list.
                // For example, two pairs give "s1,e1,s2,e2".
                builder.append(filterItemValue.getStartDate() + "," + filterItemValue.getEndDate());
            }
            builder.append(",");
        }
        // Only the final separator is removed, so commas that are inside labels or date pairs
        // stay.
        int index = builder.lastIndexOf(",");
        if (index > -1) {
            builder.deleteCharAt(index);
        }
        // For TIME and DT fields, the text is split at the first comma and the two halves get "
        // 00:00" and " 23:59". For example, "A,B" becomes "A 00:00,B 23:59". Everything after the
        // first comma counts as the second half, so "A,B,C" becomes "A 00:00,B,C 23:59". Text
        // without a comma is passed through unchanged.
        if (filterItem.getFtype().equals(Common.CustomItemType.TIME.getValue())
                || filterItem.getFtype().equals(Common.CustomItemType.DT.getValue())) {
            String content = builder.toString();
            if (StringUtils.hasLength(content) && content.indexOf(",") != -1) {
                String time1 =
                        content.substring(0, content.indexOf(",")) + " 00:00";
                String time2 =
                        content.substring(content.indexOf(",") + 1, content.length()) + " 23:59";
                content = time1 + "," + time2;
            }
            filter.setValues(content);
        } else {
            String value = "";
            // getType is computed again here from the same three fields, so checkbox items get
            // their joined ids passed through StringUtils.sortById.
            if (getType(
                    filterItem.getFtype(),
                    filterItem.getMappingName(),
                    filterItem.isNumber())
                    == FTYPE_CHECKBOX) {
                value = StringUtils.sortById(builder.toString());
            } else {
                value = builder.toString();
            }
            filter.setValues(value);
        }
        filterList.add(filter);
    }

    public static String toJson(List<Filters> filterList) {
        String josn = "";
        // A null or empty list gives "", which callers use to mean no filters. Otherwise the
        // result is the Gson JSON array.
        if (filterList != null && filterList.size() > 0) {
            josn = new Gson().toJson(filterList);
        }
        return josn;
    }

    public static int getType(String ftype, String mappingName, boolean isNumber) {
        int flag = -1;
        // Branch order matters because NUMBER appears in several branches. For example, NUMBER
        // with "createdDate" gives FTYPE_NUMBER_DATE, NUMBER with isNumber true gives
        // FTYPE_NUMBER_SALESAMOUNT, and NUMBER with "distributeStatus" gives FTYPE_NUMBER even
        // when isNumber is true.
        if (Common.CustomItemType.TEXT.getValue().equals(ftype)
                || Common.CustomItemType.AUTOCOMPLETE.getValue().equals(ftype)) {
            flag = FTYPE_TEXT;
        } else if (Common.CustomItemType.COMBOBOX.getValue().equals(ftype)) {
            flag = FTYPE_COMBOBOX;
        } else if (Common.CustomItemType.NUMBER.getValue().equals(ftype)
                && ("createdBy".equals(mappingName) || "updatedBy".equals(mappingName) || "reporter".equals(mappingName))) {
            flag = FTYPE_NUMBER_EMP;
        } else if (Common.CustomItemType.NUMBER.getValue().equals(ftype)
                && "distributeStatus".equals(mappingName)) {
            flag = FTYPE_NUMBER;
        } else if (Common.CustomItemType.NUMBER.getValue().equals(ftype)
                && ("createdDate".equals(mappingName) || "updatedDate".equals(mappingName))) {
            flag = FTYPE_NUMBER_DATE;
        } else if (Common.CustomItemType.NUMBER.getValue().equals(ftype)
                && ("salesAmount".equals(mappingName) || isNumber)) {
            flag = FTYPE_NUMBER_SALESAMOUNT;
        } else if (Common.CustomItemType.DT.getValue().equals(ftype)
                || Common.CustomItemType.TIME.getValue().equals(ftype)
                || Common.CustomItemType.DATE.getValue().equals(ftype)) {
            flag = FTYPE_NUMBER_DATE;
        } else if (Common.CustomItemType.FDT.getValue().equals(ftype)
                || Common.CustomItemType.FTIME.getValue().equals(ftype)
                || Common.CustomItemType.FDATE.getValue().equals(ftype)) {
            flag = FTYPE_NEW_DATE;
        } else if (Common.CustomItemType.NUMBER.getValue().equals(ftype)) {
            flag = FTYPE_NUMBER;
        } else if ("district".equals(mappingName)) {
            flag = ISLINKAGE;
        } else if ("twoNumRow".equals(ftype)) {
            // The last three branches compare against string literals rather than
            // Common.CustomItemType values. An ftype that matches nothing leaves -1.
            flag = TWO_NUM_ROW;
        } else if ("radio".equals(ftype)) {
            flag = FTYPE_RADIO;
        } else if ("checkbox".equals(ftype)) {
            flag = FTYPE_CHECKBOX;
        }
        return flag;
    }

    /**
     * Callback for the loaders. success() may receive null lists, and only the boolean overload
     * ever passes tags.
     */
    public interface FilterResult {

        public void success(List<FilterItem> filterItems, List<Tag> tags);

        public void fail();
    }

}
