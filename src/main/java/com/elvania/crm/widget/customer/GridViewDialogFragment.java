/*
 * A dialog fragment holding a GridView and a cancel button, stretched to full width and moved down
 * by half the screen height. onCreateDialog sets the content, places the window, then binds
 * whatever adapter and click listener were set before creation. The max line setting, compared
 * with the grid's column count, decides whether the grid gets a fixed height.
 */
package com.elvania.crm.widget.customer;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.elvania.crm.util.DisplayUtil;
import com.elvania.saas.crm.R;

public class GridViewDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Used whenever mMaxLine is zero or negative.
     */
    private final int DEFULT_DIALOG_MAX_LINE = 4;
    /**
     * In dp; converted to pixels with DisplayUtil.dip2px when the grid height is fixed.
     */
    private final int DIALOG_MAX_HEIGHT = 210;

    private ListAdapter mAdapter;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private int mMaxLine;

    public static final GridViewDialogFragment newInstance() {
        GridViewDialogFragment gvdf = new GridViewDialogFragment();
        return gvdf;
    }

    public void setMaxLine(int maxLine) {
        mMaxLine = maxLine;
    }

    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.customDialog);
        dialog.setContentView(R.layout.customer_gridview_dialog);
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(this);
        dialog.setCanceledOnTouchOutside(true);

        setDialogLocation(dialog);
        setDialogAdapter(dialog);

        return dialog;
    }

    /**
     * With no adapter the grid stays empty and the click listener is not attached either.
     */
    private void setDialogAdapter(Dialog dialog) {
        GridView gridView = (GridView) dialog.findViewById(R.id.dialog_gv);
        if (mAdapter != null) {
            setListHeight(gridView, getNunColumns(gridView));
            gridView.setAdapter(mAdapter);
            gridView.setCacheColorHint(0);
            if (mOnItemClickListener != null) {
                gridView.setOnItemClickListener(mOnItemClickListener);
            }
        }
    }

    /**
     * Before Honeycomb the column count is taken as 3; later versions ask the GridView.
     */
    private int getNunColumns(GridView gridView) {
        int nunColumn = 3;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            nunColumn = gridView.getNumColumns();
        }
        return nunColumn;
    }

    /**
     * Compares the column count, not a row count, with mMaxLine: with the default 4, a grid of 5
     * columns gets a fixed 210 dp height, while 3 columns keep the layout height. A non-positive
     * mMaxLine is replaced by 4 for good.
     */
    private void setListHeight(GridView gridView, int numColumn) {
        if (mMaxLine <= 0) {
            mMaxLine = DEFULT_DIALOG_MAX_LINE;
        }
        if (numColumn > mMaxLine) {
            ViewGroup.LayoutParams params = gridView.getLayoutParams();
            params.height = DisplayUtil.dip2px(DIALOG_MAX_HEIGHT);
            gridView.setLayoutParams(params);
        }
    }

    private void setDialogLocation(Dialog dialog) {
        Window mWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.x = 0;
        // Vertical offset of half the display height.
        lp.y = getActivity().getWindowManager().getDefaultDisplay().getHeight() / 2;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View view) {
        // The cancel button is the only view wired to this listener, so any click here dismisses.
        dismissAllowingStateLoss();
        switch (view.getId()) {
        default:
            break;
        }
    }
}
