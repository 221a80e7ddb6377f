/*
 * A scrollable filter panel with one FilterItemView row per FilterItem and reset and confirm
 * buttons. setData expands every group, sets each group's itemChecked flag from its values, and
 * hands each row the saved task selections and its index before setValue. Reset clears every row.
 * Confirm notifies the single OnSureClickListener, which reads the choices from the FilterItem
 * objects.
 */
package com.elvania.crm.widget.customer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class FilterView extends LinearLayout implements View.OnClickListener {
    private Context mContext;
    private ScrollView scrollView;
    private TextView tvReset, tvSure;
    private LinearLayout contentLayout;
    private List<FilterItem> items;
    /**
     * Rows in the same order as items; reset walks this list.
     */
    private List<FilterItemView> views;
    private OnSureClickListener listener;
    private List<FilterItemValue> progressItems;// 存放进度数据
    private List<FilterItemValue> priorityItems;// 存放重要程度数据

    private boolean isTask;

    public interface OnSureClickListener {
        void onSureClick(FilterView view);
    }

    public FilterView(Context context) {
        super(context);

        init(context, null);
    }

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.customer_list_filter, this);

        tvReset = (TextView) this.findViewById(R.id.filter_reset);
        tvSure = (TextView) this.findViewById(R.id.filter_sure);
        tvReset.setOnClickListener(this);
        tvSure.setOnClickListener(this);
        contentLayout = (LinearLayout) this.findViewById(R.id.filter_content);
        scrollView = (ScrollView) this.findViewById(im.quar.autolayout.R.id.scrollView);
        views = new ArrayList<FilterItemView>();
    }

    public void setListener(OnSureClickListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before setData, since the values are copied into each row only while rows are
     * built.
     */
    public void readSaveFilter(List<FilterItemValue> progressItems, List<FilterItemValue> priorityItems,
            boolean isTask) {
        this.progressItems = progressItems;
        this.priorityItems = priorityItems;
        this.isTask = isTask;
    }

    /**
     * Null or empty input returns at once and keeps the previous items and rows. Otherwise rows
     * are appended without clearing existing ones.
     */
    public void setData(List<FilterItem> items) {
        if (items == null || items.size() == 0) {
            return;
        }

        this.items = items;

        for (int index = 0; index < items.size(); index++) {
            FilterItem item = items.get(index);
            item.setChecked(true);

            List<FilterItemValue> values = item.getItems();
            // itemChecked becomes true when at least one value in the group is checked.
            boolean isChecked = false;
            for (int i = 0; i < values.size(); i++) {
                FilterItemValue value = values.get(i);
                if (value.isChecked()) {
                    isChecked = true;
                }
            }

            item.setItemChecked(isChecked);
            FilterItemView v = new FilterItemView(getContext());
            views.add(v);
            // The index doubles as filterCount, so for tasks the first row seeds from progress
            // values and the second from priority values.
            v.readSaveFilter(progressItems, priorityItems, isTask, index);
            v.setValue(item);
            contentLayout.addView(v);

            // Only the last row scrolls the panel when opened; post defers fullScroll so it runs
            // after the expanded content is laid out.
            if (index == items.size() - 1) {
                v.setOnOpenListener(new FilterItemView.OnOpenListener() {

                    @Override
                    public void onOpen() {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Clears rows and then rebuilds; with null or empty input the panel stays empty, but
     * this.items keeps the old list.
     */
    public void updateData(List<FilterItem> items) {
        contentLayout.removeAllViews();
        if (views == null) {
            views = new ArrayList<FilterItemView>();
        } else {
            views.clear();
        }
        setData(items);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.filter_reset:
            reset();
            break;
        case R.id.filter_sure:
            sure();
            break;
        default:
            break;
        }
    }

    private void reset() {
        if (views != null) {
            for (FilterItemView view : views) {
                view.reset();
            }
        }
    }

    /**
     * A listener must have been set through setListener before confirm is tapped.
     */
    public void sure() {
        listener.onSureClick(this);
    }
}
