/*
 * Wraps a PopupWindow holding a ListView of PopModel items, shown as a dropdown under an anchor
 * view. Each showPopupWindow call stores a caller-chosen tag and hands new items to the adapter,
 * so one instance can serve several anchors; an item click reports the position, that tag and the
 * clicked model to the listener and then closes the popup.
 */
package com.elvania.crm.widget.task;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elvania.crm.adapter.task.ListPopupWindowAdapter;
import com.elvania.crm.data.model.PopModel;
import com.elvania.saas.crm.R;

import java.util.ArrayList;

public class ListPopupWindow {
    private ArrayList<PopModel> listItems = new ArrayList<PopModel>();
    private ListPopupWindowAdapter adapter;

    private ListView listView;
    private PopupWindow popupWindow;

    /**
     * Caller-supplied id for the current showing, echoed back in item clicks so the listener can
     * tell which menu was used.
     */
    private int tag;

    public ListPopupWindow(Activity activity) {
        this.adapter = new ListPopupWindowAdapter(activity, listItems);

        View contentView = View.inflate(activity, R.layout.common_popupwindow_list, null);
        listView = (ListView) contentView.findViewById(R.id.popupwindow_list_listview);
        listView.setAdapter(adapter);

        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(contentView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener a click does nothing and the popup stays open.
                if(listener != null) {
                    // The model is null when the adapter has no list.
                    listener.onItemClick(position, tag, adapter.getModelList() == null? null: adapter.getModelList().get(position));
                    dismissPopupWindow();
                }
            }
        });
    }

    public ListView getListView() {
        return listView;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void setOnItemClickListener(OnPopupWindowItemClickListener listener) {
        this.listener = listener;
    }

    private OnPopupWindowItemClickListener listener;

    public interface OnPopupWindowItemClickListener {
        void onItemClick(int position, int tag, PopModel model);
    }

    /**
     * width and animStyle are set on the shared window, so they stay in effect for later showings
     * until changed again.
     */
    public void showPopupWindow(int width, int animStyle, View view, ArrayList<PopModel> listItems, int tag) {
        this.tag = tag;
        this.adapter.refresh(listItems);
        popupWindow.setWidth(width);
        popupWindow.setAnimationStyle(animStyle);
        popupWindow.showAsDropDown(view);
    }

    public void dismissPopupWindow() {
        if(popupWindow != null){
            popupWindow.dismiss();
        }
    }
}
