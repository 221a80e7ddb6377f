/*
 * Shows a GridView found by the id gv_pop in a full-width PopupWindow, inflating
 * common_popupwindows when setContentView is given null. setItems copies models into the window's
 * own list, then either refreshes the adapter or builds a PopWindowsAdapter over that list with
 * the popupwindows_item row layout. showAsDropDown pushes the window toward the screen's right
 * edge and lifts it slightly. The grid must be found before setAdapter or setOnItemClickListener
 * can reach it.
 */
package com.elvania.crm.widget.popupwindow;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.elvania.crm.adapter.PopWindowsAdapter;
import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 能够用来显示GridView的弹出框
 */
public class GridViewPopupWindow extends PopupWindow {

    private Context mContext;

    private WindowManager mWindowManager;

    private GridView gridView;

    private BaseAdapter adapter;

    private List<PopModel> items = new ArrayList<PopModel>();;

    public GridViewPopupWindow() {
        super();
        // Width is the whole display width, e.g. 1080 px, so the drop-down spans the screen.
        if (getContentView() != null) {
            mContext = getContentView().getContext();
            mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            setWidth(mWindowManager.getDefaultDisplay().getWidth());
            setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public GridViewPopupWindow(int width, int height) {
        super(width, height);
    }

    public GridViewPopupWindow(View contentView) {
        super(contentView);
        if (getContentView() != null) {
            mContext = getContentView().getContext();
            mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            setWidth(mWindowManager.getDefaultDisplay().getWidth());
            setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public GridViewPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public GridViewPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }

    public GridView getGridView() {
        return gridView;
    }

    public void setGridView(GridView gridView) {
        this.gridView = gridView;
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        if (gridView != null) {
            gridView.setAdapter(adapter);
        }
    }

    public List<PopModel> getItems() {
        return items;
    }

    /**
     * 设置列表
     * 
     * @param items
     */
    public void setItems(List<PopModel> items) {
        // Filling the list in place keeps the one the adapter was built on; a null argument throws
        // at addAll after the clear.
        this.items.clear();
        this.items.addAll(items);
        // An existing adapter is only refreshed, so one passed to setAdapter shows these rows only
        // if it reads this.items.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new PopWindowsAdapter(this.items, R.layout.popupwindows_item);
            if (gridView != null) {
                gridView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void setContentView(View contentView) {
        if (contentView == null) {
            contentView = View.inflate(MainApplication.getInstance(), R.layout.common_popupwindows, null);
            gridView = (GridView)contentView.findViewById(R.id.gv_pop);
        } else {
            // A supplied layout must hold a GridView under gv_pop; otherwise a
            // NullPointerException is thrown and no content view is set.
            View view = contentView.findViewById(R.id.gv_pop);
            // 有可能用户设定自己的一个布局在这里面，那么肯定就要赋值被指定为此类的实例
            if (view != null && view instanceof GridView) {
                gridView = (GridView)view;
            } else {
                throw new NullPointerException("can not find ExpandableListView id for R.id.lvGroup");
            }
        }
        super.setContentView(contentView);
    }

    @Override
    public void showAsDropDown(View anchor) {
        int xoff = 0;
        int yoff = 0;
        // With no anchor or context both offsets stay 0; with no window manager xoff stays 0, but
        // the upward shift still applies.
        if (anchor == null || anchor.getContext() == null) {
        	// 不应该走到这里
        } else {
            WindowManager windowManager = (WindowManager)anchor.getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                // Relative to the anchor's left edge: a full-width 1080 px window gives 1080 -
                // 1080 = 0, while a 600 px window would get 480.
                xoff = windowManager.getDefaultDisplay().getWidth() - this.getWidth();
            }
            // A negative yoff lifts the window by DisplayUtil.dip2px(7) pixels above the anchor's
            // bottom edge.
            yoff = -DisplayUtil.dip2px(7);
        }

        super.showAsDropDown(anchor, xoff, yoff);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * 设置item的点击事件
     * 
     * @param listener
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // A null listener is skipped, so it cannot clear an earlier one.
        if (gridView != null && listener != null) {
            gridView.setOnItemClickListener(listener);
        }
    }

}
