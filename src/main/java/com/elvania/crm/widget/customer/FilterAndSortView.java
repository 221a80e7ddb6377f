/*
 * A popup panel that shows either a sort list or a filter view, never both, over a shade view.
 * setData hands the sort items to the list adapter and the filter items to FilterView. The
 * show/dismiss toggles hide whichever panel is open and report each hide through
 * OnDismissListener. Sort picks and filter confirmations reach the host through OnChooseListener.
 * Every public method relies on init having inflated the layout and looked up the child views,
 * which both constructors do.
 */
package com.elvania.crm.widget.customer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elvania.crm.adapter.customer.SortListAdapter;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.data.model.customer.SortItem;
import com.elvania.saas.crm.R;

import java.util.List;

public class FilterAndSortView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener,
        FilterView.OnSureClickListener {
    private Context mContext;
    private ListView sortListView;
    private FilterView filterView;
    private View shadeView;
    private OnDismissListener onDismissListener;
    private OnChooseListener onChooseListener;

    /**
     * onItemClick rewrites the checked flags on the objects in this list, so the flags always mark
     * the current sort choice.
     */
    private List<SortItem> sortItems;
    /**
     * FilterView and its rows set checked flags on the elements of this same list, so onSureClick
     * can pass it back as the current filter selection.
     */
    private List<FilterItem> filterItems;
    private ViewGroup filterContent;

    private SortListAdapter mAdapter;

    /**
     * 点事件处理接口
     *
     */
    public interface OnChooseListener {
        /**
         * Called after the filter confirm button, with the list given to setData whose flags now
         * hold the user's choices.
         */
        void onFilterClickListener(List<FilterItem> filterItems);

        /**
         * Called only when the user picks a sort item that was not already checked, with its index
         * and the item.
         */
        void onItemClickListener(int position, SortItem sortItem);
    }

    /**
     * 这个接口只是提供了获取控制当前view是否已经处于显示状态(0:筛选，1:排序)
     *
     */
    public interface OnDismissListener {
        void onDismiss(FilterAndSortView parent, int activeView);
    }

    public FilterAndSortView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public FilterAndSortView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    private void init() {
        // Inflating with this as root attaches the layout's children to this LinearLayout, so the
        // findViewById calls below search that layout.
        LayoutInflater.from(mContext).inflate(R.layout.layout_filter_popup, this);
        sortListView = (ListView) this.findViewById(R.id.filter_popupu_list);
        filterView = (FilterView) this.findViewById(R.id.filter_popupu_filter);
        shadeView = this.findViewById(R.id.filter_popupu_shade);

        // Tapping the shade closes whichever panel is open.
        shadeView.setOnClickListener(this);
        sortListView.setOnItemClickListener(this);

        mAdapter = new SortListAdapter(mContext);
        sortListView.setAdapter(mAdapter);

        // The filter view's confirm button comes back here through onSureClick.
        filterView.setListener(this);

        filterContent = (ViewGroup) this.findViewById(R.id.filter_content);
    }

    /**
     * Only takes effect if called before setData, because FilterView copies these values into each
     * row while it builds the rows.
     */
    public void readSaveFilter(List<FilterItemValue> progressItems, List<FilterItemValue> priorityItems,
            boolean isTask) {
        filterView.readSaveFilter(progressItems, priorityItems, isTask);
    }

    public void setData(List<SortItem> sortItems, List<FilterItem> filterItems) {
        this.filterItems = filterItems;
        this.sortItems = sortItems;

        // FilterView.setData appends rows; updateData is the path that clears old rows first.
        filterView.setData(this.filterItems);
        mAdapter.setItems(this.sortItems);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds only the filter rows; this.filterItems keeps the list from setData, and that list
     * is what onSureClick reports.
     */
    public void updateData(List<FilterItem> filterItems) {
        filterView.updateData(filterItems);
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void setOnChooseListener(OnChooseListener onChooseListener) {
        this.onChooseListener = onChooseListener;
    }

    /**
     * 被点击事件处理
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.filter_popupu_shade:
            dismissContent();
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the item that is already checked just closes the panel, with no choose callback.
        if (sortItems.get(position).isChecked()) {
            dismissContent();
        } else {
            // Single choice: only the tapped index stays checked, e.g. with three items and a tap
            // on index 2 the flags become false, false, true.
            for (int i = 0; i < sortItems.size(); i++) {
                if (position == i) {
                    sortItems.get(i).setChecked(true);
                } else {
                    sortItems.get(i).setChecked(false);
                }
            }
            sortItems.get(position).setChecked(true);

            // Redraw first so the new check mark is shown before the listener runs and the panel
            // closes.
            mAdapter.notifyDataSetChanged();
            onChooseListener.onItemClickListener(position, sortItems.get(position));
            dismissContent();
        }
    }

    /**
     * Animation listener that hides its view when the animation ends if flag is 1; with flag 0 it
     * does nothing at the end.
     */
    class AnimationL implements Animation.AnimationListener {
        View v;
        int flag; // 0 show 1 dismiss

        public AnimationL(View view, int flag) {
            v = view;
            this.flag = flag;
        }

        public void onAnimationStart(Animation animation) {

        }

        public void onAnimationEnd(Animation animation) {
            if (flag == 1) {
                v.setVisibility(View.GONE);
            }
        }

        public void onAnimationRepeat(Animation animation) {

        }

    }

    /**
     * Hides the shade and then at most one panel, checking the sort list first; reports 1 for sort
     * and 0 for filter. If neither is visible, only the shade is hidden and no callback fires.
     */
    public void dismissContent() {
        shadeView.setVisibility(View.GONE);
        if (sortListView.getVisibility() == View.VISIBLE) {
            sortListView.setVisibility(View.GONE);
            onDismissListener.onDismiss(this, 1);
        } else if (filterView.getVisibility() == View.VISIBLE) {
            filterView.setVisibility(View.GONE);
            onDismissListener.onDismiss(this, 0);
        }
    }

    /**
     * Returns true only when this call opened the sort list. An open filter view is hidden first,
     * with callback 0, so the two panels never show together.
     */
    public boolean showOrDismissSortList() {
        boolean result = false;
        if (sortListView.getVisibility() == View.VISIBLE) {
            dismissContent();
        } else {
            if (filterView.getVisibility() == View.VISIBLE) {
                filterView.setVisibility(View.GONE);
                onDismissListener.onDismiss(this, 0);
            }

            shadeView.setVisibility(View.VISIBLE);
            // show() only starts the entry animation; visibility is set on the next line.
            show(sortListView);
            sortListView.setVisibility(View.VISIBLE);

            result = true;
        }
        return result;
    }

    /**
     * Mirror of showOrDismissSortList: returns true only when it opened the filter view, and first
     * hides an open sort list with callback 1.
     */
    public boolean showOrDismissFilterView() {
        boolean result = false;
        if (filterView.getVisibility() == View.VISIBLE) {
            dismissContent();
        } else {
            if (sortListView.getVisibility() == View.VISIBLE) {
                sortListView.setVisibility(View.GONE);
                onDismissListener.onDismiss(this, 1);
            }

            shadeView.setVisibility(View.VISIBLE);
            show(filterView);
            filterView.setVisibility(View.VISIBLE);

            result = true;
        }
        return result;
    }

    /**
     * Loads a new Animation from the resource on every call.
     */
    private void show(View view) {
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.push_top_in);
        view.startAnimation(animation);
    }

    @Override
    public void onSureClick(FilterView view) {
        // Closing comes first, so the host's filter callback runs with the panel already hidden.
        this.dismissContent();
        if (onChooseListener != null) {
            onChooseListener.onFilterClickListener(filterItems);
        }
    }

}
