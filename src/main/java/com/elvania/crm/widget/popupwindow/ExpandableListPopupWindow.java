/*
 * Wraps a PopupWindow around an ExpandableListView found by the id lvGroup, either in a caller's
 * layout or in pop_group_list, which the overridden setContentView inflates when it is given null.
 * Group data lives in the items list owned by the window. setItems copies rows into it, then
 * either refreshes the existing adapter or builds a PopWindowExpandableListAdapter over that same
 * list and attaches it. showAsDropDown then picks a background and a horizontal offset for a right
 * or centered drop-down. Adapters and listeners reach the list only after setContentView has found
 * it.
 */
package com.elvania.crm.widget.popupwindow;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;

import com.elvania.crm.adapter.PopWindowExpandableListAdapter;
import com.elvania.crm.data.model.PopChild;
import com.elvania.crm.data.model.PopGroup;
import com.elvania.crm.storage.MainApplication;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 能够用来显示多层级弹出列表的弹出框
 */
public class ExpandableListPopupWindow extends PopupWindow {

    private Context mContext;

    private WindowManager mWindowManager;

    /**
     * Has no initializer, so a value stored by setContentView while super() is still running is
     * kept; an initializer would reset it to null after super() returns.
     */
    private CustomExpandableListView expandableListView;

    private BaseExpandableListAdapter adapter;

    /**
     * Adapters built by setItems read this list directly, so it is changed in place and not
     * replaced once an adapter exists.
     */
    private List<PopGroup> items = new ArrayList<PopGroup>();;

    public ExpandableListPopupWindow() {
        super();
        // Non-null only if super() already installed a content view through the overridden
        // setContentView; width is then half the display, e.g. 1080 px gives 540, and height wraps
        // the content.
        if (getContentView() != null) {
            mContext = getContentView().getContext();
            mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            setWidth(mWindowManager.getDefaultDisplay().getWidth() / 2);
            setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            // Integer division runs first: a 1920 px display gives 1920 / 5 = 384, times 2 = 768
            // px as the list's maximum height.
            expandableListView.setMaxHeight(mWindowManager.getDefaultDisplay().getHeight() / 5 * 2);
        }
    }

    public ExpandableListPopupWindow(int width, int height) {
        super(width, height);
    }

    public ExpandableListPopupWindow(View contentView) {
        super(contentView);
        if (getContentView() != null) {
            mContext = getContentView().getContext();
            mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            setWidth(mWindowManager.getDefaultDisplay().getWidth() / 2);
            setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public ExpandableListPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public ExpandableListPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }

    public ExpandableListPopupWindow(View contentView, int width, int height, boolean focusable,
            BaseExpandableListAdapter adapter) {
        super(contentView, width, height, focusable);
        setAdapter(adapter);
    }

    public ExpandableListPopupWindow(View contentView, int width, int height, boolean focusable,
            List<PopGroup> items) {
        super(contentView, width, height, focusable);
        this.items = items;
    }

    public ExpandableListView getExpandableListView() {
        return expandableListView;
    }

    public void setExpandableListView(CustomExpandableListView expandableListView) {
        this.expandableListView = expandableListView;
    }

    public BaseExpandableListAdapter getAdapter() {
    	return this.adapter;
    }
    
    public void setAdapter(BaseExpandableListAdapter adapter) {
        this.adapter = adapter;
        if (expandableListView != null) {
            expandableListView.setAdapter(adapter);
        }
    }

    public List<PopGroup> getItems() {
        return items;
    }

    /**
     * 设置列表
     * 
     * @param items
     */
    public void setItems(List<PopGroup> items) {
        // Copies into the window's own list instead of keeping the caller's, so the adapter's
        // reference stays valid; a null argument throws at addAll after the list is already
        // cleared.
        this.items.clear();
        this.items.addAll(items);
        // An existing adapter is only told to refresh, and it shows the new rows only if it reads
        // this.items.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            // The first call builds the adapter; if the list view has not been found yet, nothing
            // attaches it until setAdapter is called.
            adapter = new PopWindowExpandableListAdapter(MainApplication.getInstance(), this.items);
            if (expandableListView != null) {
                expandableListView.setAdapter(adapter);
            }
        }

    }

    /**
     * 设置列表
     * 
     * @param items
     * @param deptChilds
     * @param childs
     * @param topTitle
     * @param isCentor
     */
    public void setItems(List<PopGroup> items, List<PopChild> deptChilds, List<PopChild> childs, String topTitle,
            boolean isCentor) {
        this.items.clear();
        this.items.addAll(items);
        // Once an adapter exists it is kept, so deptChilds, childs, topTitle and isCentor take
        // effect only on the call that builds it here.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new PopWindowExpandableListAdapter(MainApplication.getInstance(), this.items, deptChilds,
                    childs, topTitle, isCentor);
            if (expandableListView != null) {
                expandableListView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void setContentView(View contentView) {
        // A null view selects the default pop_group_list layout, and its lvGroup child becomes the
        // list.
        if (contentView == null) {
            contentView = View.inflate(MainApplication.getInstance(), R.layout.pop_group_list, null);
            expandableListView = (CustomExpandableListView)contentView.findViewById(R.id.lvGroup);
        } else {
            View view = contentView.findViewById(R.id.lvGroup);
            // 有可能用户设定自己的一个布局在这里面，那么肯定就要赋值被指定为此类的实例
            if (view != null && view instanceof ExpandableListView) {
                expandableListView = (CustomExpandableListView)view;
            } else {
                // A supplied layout without an ExpandableListView under lvGroup is rejected before
                // the platform receives it.
                throw new NullPointerException("can not find ExpandableListView id for R.id.lvGroup");
            }
        }
        // Runs after the list is found so that later adapter and listener setters have a target;
        // an adapter already held is not reattached here.
        super.setContentView(contentView);
    }

    /**
     * 显示于anchor下
     * 
     * @param anchor
     *            锚点view
     * @param isRight
     *            是右出还是中出
     */
    public void showAsDropDown(View anchor, boolean isRight) {
        WindowManager windowManager;
        int xoff = 0;
        int yoff = 0;
        // The assignment inside the condition captures the window manager; if the anchor or its
        // context is missing, both offsets stay 0 and the background is left as it was.
        if (anchor == null || anchor.getContext() == null || (windowManager = (WindowManager)anchor.getContext()
                .getSystemService(Context.WINDOW_SERVICE)) == null) {
        	// 不应该走到这里
        } else {
            if (isRight) {
                // 从右滑出
                setBackgroundDrawable(anchor.getContext().getResources()
                        .getDrawable(R.drawable.popover_background_right));
                // Offsets are relative to the anchor's left edge: on a 1080 px display, a 540 px
                // window gets xoff 540, which is flush right when the anchor starts at x 0.
                xoff = windowManager.getDefaultDisplay().getWidth() - this.getWidth();
            } else {
                // 居中滑出
                setBackgroundDrawable(anchor.getContext().getResources().getDrawable(R.drawable.pop_window_bg));
                // For an anchor at x 0 this centers the window on screen: 1080 / 2 - 540 / 2 =
                // 270.
                xoff = windowManager.getDefaultDisplay().getWidth() / 2 - this.getWidth() / 2;
            }
        }

        super.showAsDropDown(anchor, xoff, yoff);
    }

    @Override
    public void showAsDropDown(View anchor) {
        // The one-argument form, which the factory uses, takes the centered placement.
        showAsDropDown(anchor, false);
    }

    /**
     * 设置父列表item的点击事件
     * 
     * @param listener
     */
    public void setOnGroupClickListener(ExpandableListView.OnGroupClickListener listener) {
        // A null listener is ignored, so it cannot clear one set earlier, and calls made before
        // setContentView are dropped.
        if (expandableListView != null && listener != null) {
            expandableListView.setOnGroupClickListener(listener);
        }
    }

    /**
     * 设置子列表item的点击事件
     * 
     * @param listener
     */
    public void setOnChildClickListener(ExpandableListView.OnChildClickListener listener) {
        if (expandableListView != null && listener != null) {
            expandableListView.setOnChildClickListener(listener);
        }
    }

}
