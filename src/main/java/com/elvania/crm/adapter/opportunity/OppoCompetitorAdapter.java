/*
 * Lists an opportunity's competitors as swipeable rows: each item is a map whose "name" entry
 * fills the content view, and the swipe action view offers a single delete button.
 * SwipeLayoutAdapter receives both layout ids and the window width, and it calls setContentView
 * and setActionView per row. Delete clicks go to the fragment, which reads the tapped competitor
 * map from the button's tag.
 */
package com.elvania.crm.adapter.opportunity;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.elvania.crm.fragment.opportunity.OppoCompetitorFragment;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.List;
import java.util.Map;

public class OppoCompetitorAdapter extends SwipeLayoutAdapter<Map<String, String>> {


    private FragmentActivity activity;
    private OppoCompetitorFragment fragment;
    /**
     * Held by reference; setItems swaps it without refreshing the list view.
     */
    private List<Map<String, String>> items;
    private Long oppoId;

    public List<Map<String, String>> getItems() {
        return items;
    }

    public void setItems(List<Map<String, String>> items) {
        this.items = items;
    }

    /**
     * The context must be a FragmentActivity or the cast below throws ClassCastException.
     */
    public OppoCompetitorAdapter(Context context, OppoCompetitorFragment fragment, List<Map<String, String>> items, ItemClickListener<Map<String, String>> listener, Long oppoId) {
        super(context, R.layout.oppo_competitor_item, R.layout.oppo_competitor_list_item_action, DisplayUtil.getWindowWidth());
        activity = (FragmentActivity) context;
        this.fragment = fragment;
        this.items = items;
        this.itemCliclListener = listener;
        this.oppoId = oppoId;

    }


    @Override
    public void setContentView(View contentView, int position, HorizontalScrollView parent) {
        super.setContentView(contentView, position, parent);
        // A new holder is built on every bind, so the name view is looked up each time.
        ViewHolder holder = new ViewHolder(contentView);
        Map<String, String> oppoCompetitor = getItem(position);
        if (oppoCompetitor != null) {
            holder.competitorName.setText(oppoCompetitor.get("name"));
        }
    }

    @Override
    public void setActionView(View actionView, int position, HorizontalScrollView parent) {
        final Map<String, String> oppoCompetitor = getItem(position);
        if (oppoCompetitor != null) {
            TextView actionDeleteView = (TextView) actionView.findViewById(R.id.action_0);
            // The fragment serves as one shared click listener for all rows, so the tag is how it
            // knows which competitor to delete.
            actionDeleteView.setTag(oppoCompetitor);
            actionDeleteView.setText(R.string.delete);
            actionDeleteView.setOnClickListener(fragment);
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Map<String, String> getItem(int position) {
        // A null list or any position outside 0..size-1 yields null, and both bind methods then
        // leave the row unbound.
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    class ViewHolder {
        TextView competitorName;

        public ViewHolder(View contentView) {
            competitorName = (TextView) contentView.findViewById(R.id.oppo_competitor_name);
        }
    }
}
