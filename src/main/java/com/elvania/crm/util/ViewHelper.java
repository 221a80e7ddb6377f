/*
 * Small view helpers with no shared state: hiding and showing the keyboard through
 * InputMethodManager, copying to the clipboard through the app context from MainApplication, and a
 * one-action pop-up placed at a touch point. Each helper returns quietly when its activity, view
 * or system service is null.
 */
package com.elvania.crm.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvania.crm.storage.MainApplication;

/**
 * Keyboard, clipboard and small pop-up helpers for views.
 */
public class ViewHelper {

    private ViewHelper() {
    }

    /**
     * Hides the soft keyboard of the activity's focused view.
     */
    public static void retractKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // Nothing may have focus; the decor view's token belongs to the same window, so the
            // keyboard can still be hidden.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }
        // Focus is requested first, because showSoftInput only shows the keyboard for the view
        // that has focus in its window.
        editText.requestFocus();
        InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // SHOW_IMPLICIT is not a forced request, so the system may still decline to show the
            // keyboard.
            manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Puts the text on the clipboard.
     */
    public static void copy(CharSequence text) {
        Context context = MainApplication.getInstance().getContext();
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null) {
            // "text" is the clip's label; null text becomes an empty clip.
            manager.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
        }
    }

    /**
     * Shows a small pop-up with one action (e.g. "复制") where the anchor was touched; a click runs
     * the listener and closes the pop-up.
     */
    public static void showTextTools(Activity activity, View anchor, int rawX, int rawY, String text,
            final View.OnClickListener listener) {
        if (activity == null || anchor == null) {
            return;
        }
        TextView action = new TextView(activity);
        action.setText(text);
        action.setTextColor(Color.WHITE);
        action.setTextSize(14);
        // dip2px converts dp to pixels. The horizontal padding is twice the vertical: 20 dp on the
        // sides and 10 dp above and below.
        int padding = DisplayUtil.dip2px(10);
        action.setPadding(padding * 2, padding, padding * 2, padding);
        action.setBackgroundColor(Color.parseColor("#CC333333"));
        // The last argument makes the pop-up focusable, so it receives touches and the back key.
        final PopupWindow popupWindow = new PopupWindow(action, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // PopupWindow needs a background drawable for outside touches to close it on older Android
        // releases; a transparent one leaves only the text's own background visible.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        // With NO_GRAVITY, rawX and rawY are screen offsets from the top-left. The pop-up sits 50
        // dp above the touch, clamped to 0, so a touch at 30 px where 50 dp is 150 px gives y = 0.
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, rawX, Math.max(0, rawY - DisplayUtil.dip2px(50)));
    }
}
