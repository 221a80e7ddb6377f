/*
 * Builds a dialog holding a three-column grid of the given LBSSdkInfoHolder items, shown through
 * LBSAppGridAdapter with views_app_grid_item rows. Each tap is passed, together with that adapter,
 * to the listener set by the caller.
 */
package com.elvania.crm.widget.lbs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.elvania.crm.adapter.lbs.LBSAppGridAdapter;
import com.elvania.crm.data.holder.LBSSdkInfoHolder;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog to choose the map provider: a grid of the given providers (logo and name); a tap tells
 * the OnItemClickListener with the grid's adapter.
 */
public class LBSSwitchSDKDialog extends DialogFragment {

    /** Told which provider was tapped; the adapter gives the tapped LBSSdkInfoHolder. */
    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id, LBSAppGridAdapter lbsAppGridAdapter);
    }

    /**
     * Starts empty, so a null list in newInstance yields an empty grid rather than a null list for
     * the adapter.
     */
    private List<LBSSdkInfoHolder> lbsSdkInfoHolders = new ArrayList<LBSSdkInfoHolder>();
    private OnItemClickListener onItemClickListener;

    public static LBSSwitchSDKDialog newInstance(List<LBSSdkInfoHolder> lbsSdkInfoHolders) {
        LBSSwitchSDKDialog dialog = new LBSSwitchSDKDialog();
        if (lbsSdkInfoHolders != null) {
            dialog.lbsSdkInfoHolders = lbsSdkInfoHolders;
        }
        return dialog;
    }

    /**
     * Read at click time, not when the dialog is built, so it can be set any time before a tap.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so the click handler can hand this same instance to the listener.
        final LBSAppGridAdapter adapter = new LBSAppGridAdapter(lbsSdkInfoHolders, R.layout.views_app_grid_item);
        GridView gridView = new GridView(getActivity());
        gridView.setNumColumns(3);
        // 16 dp converted to pixels for the screen density, used as padding on all sides.
        int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        gridView.setPadding(pad, pad, pad, pad);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With a listener set, closing the dialog is left to it; with none, a tap just
                // closes the dialog.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(parent, view, position, id, adapter);
                } else {
                    dismiss();
                }
            }
        });
        return new AlertDialog.Builder(getActivity()).setView(gridView).create();
    }
}
