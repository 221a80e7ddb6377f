/*
 * Builds a bottom-sheet menu in code: a list of centred titles over a grey strip, then a separate
 * cancel row, all inside a full-width PopupWindow. showDialog dims the owner's window before
 * showing, and the dismiss listener set in the constructor brings the alpha back to 1 whatever
 * closed the menu, so the two must stay paired. A title tap dismisses first and then passes the
 * title at that position to the listener.
 */
package com.elvania.crm.mvp.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A menu of titles that slides up from the bottom of the screen, with a cancel row under it. The
 * owner's window is dimmed while it shows; a tap on a title closes it and reports the title.
 */
public class CommPopWindow extends PopupWindow {

    public interface onCommPopItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id, String mTitle);
    }

    /**
     * May be null, and then no dimming happens at all, since setBackgroundAlpha returns early.
     */
    private final Window mWindow;

    public CommPopWindow(Context context, final String[] titles, final onCommPopItemClickListener listener, Window window) {
        super(context);
        this.mWindow = window;
        // Turns dp into pixels: at density 2 the 48dp cancel row is 96px tall and its 8dp gap is
        // 16px.
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.parseColor("#F2F2F2"));

        ListView listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The platform's one-line row is reused and only restyled; position indexes titles
                // directly, as the adapter is backed by that array.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setGravity(Gravity.CENTER);
                view.setTextColor(Color.parseColor("#333333"));
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing first runs the dismiss listener, so the window is back at full
                // opacity before the caller's code runs.
                dismiss();
                if (listener != null) {
                    listener.onItemClick(parent, view, position, id, titles[position]);
                }
            }
        });
        content.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView cancel = new TextView(context);
        cancel.setText("取消");
        cancel.setGravity(Gravity.CENTER);
        cancel.setTextColor(Color.parseColor("#333333"));
        cancel.setBackgroundColor(Color.WHITE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density));
        cancelParams.topMargin = (int) (8 * density);
        content.addView(cancel, cancelParams);

        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the back key closes it. A background drawable is set because older
        // PopupWindow code dismisses on an outside touch only when one exists; being transparent,
        // it leaves the grey strip visible.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1f);
            }
        });
    }

    /**
     * Shows the menu at the bottom of the window that holds the given view.
     */
    public void showDialog(View parent) {
        setBackgroundAlpha(0.5f);
        showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Changes take effect only once the edited attributes are written back with setAttributes.
     */
    private void setBackgroundAlpha(float alpha) {
        if (mWindow == null) {
            return;
        }
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.alpha = alpha;
        mWindow.setAttributes(lp);
    }
}
