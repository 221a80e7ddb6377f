/*
 * One collapsible filter group: tapping the header expands or collapses it, a grid lists the
 * group's values for checking, and a horizontal recycler lists the selected values, where a tap
 * removes one. State lives in checked flags. The FilterItem's flag means expanded, and each
 * value's flag means selected. selectedItems holds the selected values, and after each change
 * refreshAndCheckDatas recomputes the group's itemChecked flag and redraws both adapters.
 * readSaveFilter must run before setValue so task rows can fill their selection from saved
 * progress or priority values.
 */
package com.elvania.crm.widget.customer;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.adapter.customer.FilterItemGridAdapter;
import com.elvania.crm.adapter.customer.FilterItemRecyclerAdapter;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class FilterItemView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener,
        FilterItemRecyclerAdapter.OnItemClick {
    private FilterItem item;
    private GridView gridView;
    private TextView tvName;
    private View content;
    private ImageView ivTag;
    private FilterItemGridAdapter mAdapter;

    private RecyclerView rView;
    private FilterItemRecyclerAdapter recyclerAdapter;

    /**
     * The recycler's click position is used as an index into this list, so its order must match
     * what the recycler shows.
     */
    private List<FilterItemValue> selectedItems = new ArrayList<>();
    /**
     * Set from the row's index in FilterView.setData: 0 seeds from progressItems, 1 from
     * priorityItems, and any other value seeds nothing.
     */
    private int filterCount;// 判断是重要程度还是进度
    private boolean isTask;// 判断是否是任务
    private List<FilterItemValue> progressItems;// 存放进度数据
    private List<FilterItemValue> priorityItems;// 存放重要程度数据

    public interface OnOpenListener {
        void onOpen();
    }

    private OnOpenListener listener;

    public FilterItemView(Context context) {
        super(context);

        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.filter_item, this);
        gridView = (GridView) this.findViewById(R.id.filter_item_gridview);
        tvName = (TextView) this.findViewById(R.id.filter_item_name);
        content = this.findViewById(R.id.filter_item_content);
        ivTag = (ImageView) this.findViewById(R.id.filter_item_tag);
        rView = (RecyclerView) this.findViewById(R.id.filter_item_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rView.setLayoutManager(layoutManager);

        this.findViewById(R.id.filter_item_head).setOnClickListener(this);

        mAdapter = new FilterItemGridAdapter(getContext());
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(this);

        recyclerAdapter = new FilterItemRecyclerAdapter(getContext(), this);
        rView.setAdapter(recyclerAdapter);
    }

    /**
     * Expansion follows item.isChecked(); FilterView sets that true before calling, so rows start
     * expanded.
     */
    public void setValue(FilterItem item) {
        this.item = item;
        mAdapter.setItems(item.getItems());
        tvName.setText(item.getLabel());
        // FilterView attaches the open listener only after setValue returns, so this initial
        // expand fires no listener.
        showOrHideContent(item.isChecked());

        setSelectedItems();
    }

    public void readSaveFilter(List<FilterItemValue> progressItems, List<FilterItemValue> priorityItems,
            boolean isTask, int filterCount) {
        this.progressItems = progressItems;
        this.priorityItems = priorityItems;
        this.isTask = isTask;
        this.filterCount = filterCount;
    }

    /**
     * Rebuilds the selection from the values' checked flags. For a task, rows 0 and 1 then replace
     * it with the saved values, e.g. two checked grid values but three saved progress values leave
     * three selected items.
     */
    private void setSelectedItems() {
        if (item == null || item.getItems() == null) {
            return;
        }
        if (selectedItems != null) {
            selectedItems.clear();
        }

        for (int i = 0; i < item.getItems().size(); i++) {
            if (item.getItems().get(i).isChecked()) {
                selectedItems.add(item.getItems().get(i));
            }
        }

        recyclerAdapter.setItems(selectedItems);

        if (isTask) {
            if (filterCount == 0) {// 意味着是进度
                selectedItems.clear();
                // When isTask is true and filterCount is 0, progressItems must already be set by
                // readSaveFilter; the same holds for priorityItems when filterCount is 1.
                for (FilterItemValue itemV : progressItems) {
                    selectedItems.add(itemV);
                }
            } else if (filterCount == 1) {
                selectedItems.clear();
                for (FilterItemValue itemV : priorityItems) {
                    selectedItems.add(itemV);
                }
            }

            refreshAndCheckDatas();
        }

    }

    /**
     * Expands the group, unchecks every value and empties the selection; refreshAndCheckDatas then
     * sets itemChecked to false.
     */
    public void reset() {
        if (item != null) {
            showOrHideContent(true);
            List<FilterItemValue> values = this.item.getItems();
            if (values != null) {
                for (int i = 0; i < values.size(); i++) {
                    values.get(i).setChecked(false);
                }
            }

            if (selectedItems != null) {
                selectedItems.clear();
            }

            refreshAndCheckDatas();
        }
    }

    /**
     * Requires item to be set; itemChecked becomes true if any value is checked, and when the
     * value list is null nothing is redrawn.
     */
    private void refreshAndCheckDatas() {
        if (item.getItems() != null) {
            boolean isItemChecked = false;

            for (int i = 0; i < item.getItems().size(); i++) {
                if (item.getItems().get(i).isChecked()) {
                    isItemChecked = true;
                }
            }

            item.setItemChecked(isItemChecked);
            mAdapter.notifyDataSetChanged();
            recyclerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.filter_item_head:
            showOrHideContent();
            break;
        default:
            break;
        }
    }

    private void showOrHideContent(boolean isShow) {
        // Writes the expand state into the item too, so a later setValue restores it.
        this.item.setChecked(isShow);
        if (isShow) {
            content.setVisibility(View.VISIBLE);
            ivTag.setImageResource(R.mipmap.filter_up);

            if (listener != null) {
                listener.onOpen();
            }
        } else {
            content.setVisibility(View.GONE);
            ivTag.setImageResource(R.mipmap.filter_down);
        }
    }

    /**
     * Flips the expand state; the flag is also written by the overload it calls.
     */
    private void showOrHideContent() {
        if (this.item.isChecked()) {
            this.item.setChecked(false);
            showOrHideContent(false);
        } else {
            this.item.setChecked(true);
            showOrHideContent(true);
        }
    }

    /**
     * Toggles the tapped value; in a radio group every other value is then unchecked. E.g. with A
     * checked, tapping B leaves only B; tapping B again leaves none.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (item == null) {
            return;
        }
        List<FilterItemValue> items = mAdapter.getItems();
        if (items != null) {
            FilterItemValue value = items.get(position);
            if (value.isChecked()) {
                selectedItems.remove(value);
                value.setChecked(false);
            } else {
                selectedItems.add(value);
                value.setChecked(true);
            }

            if (item.isRadio()) {
                for (int i = 0; i < items.size(); i++) {
                    if (i != position) {
                        items.get(i).setChecked(false);
                        selectedItems.remove(items.get(i));
                    }
                }
            }
        }

        refreshAndCheckDatas();
    }

    public void setOnOpenListener(OnOpenListener listener) {
        this.listener = listener;
    }

    /**
     * Unchecks the value as well as removing it, so the grid and itemChecked agree with the
     * shortened selection.
     */
    @Override
    public void onItemClick(int position) {
        if (selectedItems != null) {
            selectedItems.get(position).setChecked(false);
            selectedItems.remove(position);
            refreshAndCheckDatas();
        }
    }

}
