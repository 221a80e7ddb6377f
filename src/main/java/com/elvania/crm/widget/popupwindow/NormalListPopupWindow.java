/*
 * Shows a single ListView, found by listview_pop, as a drop-down that dims the hosting Activity
 * while it is open. setContentView inflates sample_popwindow_normal_list_layout when given null.
 * setItems copies rows into the window's own list and either refreshes the adapter or builds a
 * PopWindowNormalListAdapter with the optional title. showAsDropDown picks a right or centered
 * placement, shows the window, lowers the Activity window's alpha and installs a dismiss listener
 * that restores it and resets the optional topCenterImg icon.
 */
package com.elvania.crm.widget.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elvania.crm.adapter.PopWindowNormalListAdapter;
import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用的列表弹出框
 */
public class NormalListPopupWindow extends PopupWindow {

    /**
     * Cast to Activity by setBackgroundAlpha and read for resources in the centered branch, so it
     * must be set before showing; the first two constructors set it only when a content view
     * already exists.
     */
    private Context mContext;

    private WindowManager mWindowManager;

    private ListView listView;

    private BaseAdapter adapter;

    private List<PopModel> items = new ArrayList<PopModel>();

    /**
     * Reaches the adapter only when setItems builds it, so it must be set before the first call.
     */
    private String title = null;

    private ImageView topCenterImg;

    public NormalListPopupWindow(Activity context) {
        super();
        if (getContentView() != null) {
            mContext = context;
            mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            // Half the display minus a side margin, cast to int after the float subtraction: e.g.
            // 1080 / 2 = 540, minus a 30 px space_right_left_size, gives 510.
            int width = (int)(mWindowManager.getDefaultDisplay().getWidth() / 2 - mContext.getResources()
                    .getDimension(R.dimen.space_right_left_size));
            setWidth(width);
            setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public NormalListPopupWindow(Activity context, int width, int height) {
        super(width, height);
        this.mContext = context;
    }

    public NormalListPopupWindow(Activity context, View contentView) {
        super(contentView);
        if (getContentView() != null) {
            mContext = context;
            mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            int width = (int)(mWindowManager.getDefaultDisplay().getWidth() / 2 - mContext.getResources()
                    .getDimension(R.dimen.space_right_left_size));
            setWidth(width);
            setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public NormalListPopupWindow(Activity context, View contentView, int width, int height) {
        super(contentView, width, height);
        this.mContext = context;
    }

    public NormalListPopupWindow(Activity context, View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        this.mContext = context;
    }

    public NormalListPopupWindow(Activity context, View contentView, int width, int height, boolean focusable,
            BaseAdapter adapter) {
        super(contentView, width, height, focusable);
        this.mContext = context;
        setAdapter(adapter);
    }

    public NormalListPopupWindow(Activity context, View contentView, int width, int height, boolean focusable,
            List<PopModel> items) {
        super(contentView, width, height, focusable);
        this.mContext = context;
        this.items = items;
    }

    public ListView getListView() {
        return listView;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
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
        // The in-place copy keeps the adapter's list; a null argument throws after the clear.
        this.items.clear();
        this.items.addAll(items);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new PopWindowNormalListAdapter(MainApplication.getInstance(), this.items, title);
            if (listView != null) {
                listView.setAdapter(adapter);
            }
        }
    }

    public void setItems(List<PopModel> items, String title) {
        // The title is stored first so that a newly built adapter receives it; if an adapter
        // already exists, only the rows change.
        this.title = title;
        setItems(items);
    }

    @Override
    public void setContentView(View contentView) {
        if (contentView == null) {
            contentView = View.inflate(MainApplication.getInstance(), R.layout.sample_popwindow_normal_list_layout,
                    null);
            listView = (ListView)contentView.findViewById(R.id.listview_pop);
        } else {
            // A supplied layout must expose a ListView under listview_pop, or a
            // NullPointerException is thrown.
            View view = contentView.findViewById(R.id.listview_pop);
            // 有可能用户设定自己的一个布局在这里面，那么肯定就要赋值被指定为此类的实例
            if (view != null && view instanceof ListView) {
                listView = (ListView)view;
            } else {
                throw new NullPointerException("can not find ExpandableListView id for R.id.lvGroup");
            }
        }
        super.setContentView(contentView);
    }

    /**
     * 显示于anchor下
     * 
     * @param anchor
     *            锚点view
     * @param isRight
     *            尖头是朝右还是朝中
     */
    public void showAsDropDown(View anchor, boolean isRight) {
        WindowManager windowManager;
        int xoff = 0;
        int yoff = 0;
        // If the anchor, its context or the window manager is missing, the window is shown at
        // offset 0 with its current background, and the dimming and dismiss listener still apply.
        if (anchor == null || anchor.getContext() == null || (windowManager = (WindowManager)anchor.getContext()
                .getSystemService(Context.WINDOW_SERVICE)) == null) {
        	// 不应该走到这里
        } else {
            if (isRight) {
                // 从右滑出
                setBackgroundDrawable(anchor.getContext().getResources()
                        .getDrawable(R.drawable.popover_background_right));
                // Offset from the anchor's left edge: on a 1080 px screen it is 540 plus
                // DisplayUtil.dip2px(4) pixels, so the window starts just right of the screen's
                // middle.
                xoff = windowManager.getDefaultDisplay().getWidth() / 2 + DisplayUtil.dip2px(4);
            } else {
                // 居中滑出
                listView.setDivider(new ColorDrawable(mContext.getResources().getColor(R.color.space_line_color)));
                listView.setDividerHeight((int)mContext.getResources().getDimension(R.dimen.space_divider_height));
                setBackgroundDrawable(anchor.getContext().getResources().getDrawable(R.drawable.pop_window_bg));
                // For an anchor at x 0 and a 510 px window: 540 - 255 = 285, which centers the
                // window on screen.
                xoff = windowManager.getDefaultDisplay().getWidth() / 2 - this.getWidth() / 2;
            }
        }
        super.showAsDropDown(anchor, xoff, yoff);
        // Dimming runs after the window is shown; 0.6 leaves the Activity window at 60 percent
        // opacity.
        setBackgroundAlpha(0.6f);
        // Set on every show, replacing any dismiss listener the caller installed earlier.
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                setBackgroundAlpha(1f);
                // 弹框消失时更改顶部图片
                if (topCenterImg != null) {
                    topCenterImg.setImageResource(R.mipmap.customer_filter_down_new);
                }
            }
        });
    }

    @Override
    public void showAsDropDown(View anchor) {
        // Unlike the expandable variant, the one-argument form defaults to the right-hand
        // placement.
        showAsDropDown(anchor, true);
    }

    /**
     * 设置item的点击事件
     * 
     * @param listener
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        if (listView != null && listener != null) {
            listView.setOnItemClickListener(listener);
        }
    }

    /**
     * 设置窗口透明度
     */
    public void setBackgroundAlpha(float f) {
        // Changes the alpha of the whole Activity window through its layout params; 1f restores
        // full opacity.
        Activity activity = (Activity)mContext;
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = f;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * pop消失设置顶部的图片
     * 
     * @param topCenterImg
     */
    public void setTopCenterImg(ImageView topCenterImg) {
        // Held only so the dismiss listener can switch it back to customer_filter_down_new.
        this.topCenterImg = topCenterImg;
    }

}
