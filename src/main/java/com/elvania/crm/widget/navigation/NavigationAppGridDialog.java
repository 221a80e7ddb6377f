/*
 * Shows the given NaviAppDataHolder items in a three-column grid through NavigationAppGridAdapter.
 * A tap builds a navigation Intent from that item's source and destination points with
 * NavigationUtils, closes the dialog and starts the Intent.
 */
package com.elvania.crm.widget.navigation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.elvania.crm.adapter.navigation.NavigationAppGridAdapter;
import com.elvania.crm.data.holder.NaviAppDataHolder;
import com.elvania.crm.util.map.NavigationUtils;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog to choose the navigation app when several are installed: a grid of the apps (icon and
 * name); a tap starts navigation from the source to the destination point in that app.
 */
public class NavigationAppGridDialog extends DialogFragment {

    /**
     * Starts empty, so a null list in newInstance gives an empty grid.
     */
    private List<NaviAppDataHolder> appDataHolders = new ArrayList<NaviAppDataHolder>();

    public static NavigationAppGridDialog newInstance(List<NaviAppDataHolder> appDataHolders) {
        NavigationAppGridDialog dialog = new NavigationAppGridDialog();
        if (appDataHolders != null) {
            dialog.appDataHolders = appDataHolders;
        }
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NavigationAppGridAdapter adapter = new NavigationAppGridAdapter(appDataHolders, R.layout.views_app_grid_item);
        GridView gridView = new GridView(getActivity());
        gridView.setNumColumns(3);
        int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        gridView.setPadding(pad, pad, pad, pad);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped item is read back from the same adapter the grid shows.
                NaviAppDataHolder holder = adapter.getItem(position);
                Intent intent = null;
                // Only the two map types checked here produce an Intent; any other type leaves it
                // null.
                if (holder.getNaviAppType() == NaviAppDataHolder.NAVI_A_MAP) {
                    intent = NavigationUtils.naviWithAMap(holder.getSourcePointInfo(), holder.getDestPointInfo());
                } else if (holder.getNaviAppType() == NaviAppDataHolder.NAVI_BAIDU_MAP) {
                    intent = NavigationUtils.naviWithBaiduMap(holder.getSourcePointInfo(), holder.getDestPointInfo());
                }
                // The dialog closes on every tap. An activity is started only when an Intent was
                // built, so an unknown type just closes the dialog.
                dismiss();
                if (intent != null) {
                    startActivity(intent);
                }
            }
        });
        return new AlertDialog.Builder(getActivity()).setView(gridView).create();
    }
}
