/*
 * Converts between dp and pixels and reads the screen size from the application's display metrics.
 * It also finds the status bar height, which translucentStatus and resetViewHeight use to lay out
 * screens under a translucent status bar; both do nothing below KitKat. isKeyboardShown compares a
 * root view with the visible window frame to tell whether the soft keyboard is up. Every method is
 * static and needs the MainApplication instance to exist.
 */
package com.elvania.crm.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.elvania.crm.storage.MainApplication;

/**
 * Screen sizes and conversions between dp and pixels.
 */
public class DisplayUtil {

    private DisplayUtil() {
    }

    /**
     * Looked up on every call rather than cached.
     */
    private static DisplayMetrics metrics() {
        return MainApplication.getInstance().getResources().getDisplayMetrics();
    }

    public static int dip2px(float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative input. For
        // example, 10 dp at density 2.75 is 27.5 + 0.5 = 28.0, which gives 28.
        return (int) (dp * metrics().density + 0.5f);
    }

    public static int px2dip(float px) {
        // This is the same rounding in the other direction: 28 px at density 2.75 is about 10.18 +
        // 0.5, which gives 10.
        return (int) (px / metrics().density + 0.5f);
    }

    public static int getWindowWidth() {
        return metrics().widthPixels;
    }

    public static int getWindowHight() {
        return metrics().heightPixels;
    }

    /**
     * The height of the status bar, 25 dp when the system does not tell it.
     */
    public static int getStatusHeight(Activity activity) {
        Context context = activity != null ? activity : MainApplication.getInstance();
        // The system dimension is looked up by name. The id is 0 when the resource is not found,
        // and a found value of 0 also falls through to the dp default.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            int height = context.getResources().getDimensionPixelSize(id);
            if (height > 0) {
                return height;
            }
        }
        return dip2px(25);
    }

    /**
     * Lets the screen draw under a translucent status bar, with the given view (if any) sized as
     * the bar's placeholder.
     */
    public static void translucentStatus(Activity activity, TextView statusView) {
        // Below KitKat, or without an activity, the placeholder is hidden so no empty band is left
        // above the content.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (statusView != null) {
                statusView.setVisibility(View.GONE);
            }
            return;
        }
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (statusView != null) {
            ViewGroup.LayoutParams params = statusView.getLayoutParams();
            if (params != null) {
                // The height is set only when the placeholder already has layout params; without
                // them its height stays as it is, but it still becomes visible.
                params.height = getStatusHeight(activity);
                statusView.setLayoutParams(params);
            }
            statusView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the view taller by the status bar, so its content stays below the bar.
     */
    public static void resetViewHeight(Activity activity, View view) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        int status = getStatusHeight(activity);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Only a fixed height grows, because MATCH_PARENT and WRAP_CONTENT are negative and 0 is
        // skipped, so those views get only the extra top padding. For example, a 48 px bar with a
        // 24 px status bar becomes 72 px tall with 24 px more top padding, so its content keeps 48
        // px below the bar.
        if (params != null && params.height > 0) {
            params.height += status;
            view.setLayoutParams(params);
        }
        // Padding is added on each call, so calling this twice for one view moves its content down
        // twice.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + status, view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * True when the soft keyboard covers part of the root view.
     */
    public static boolean isKeyboardShown(View rootView) {
        if (rootView == null) {
            return false;
        }
        // This is in dp and is scaled by the density below.
        final int softKeyboardHeight = 100;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        // The visible frame shrinks by the keyboard's height. At density 3 the gap must exceed 300
        // px to count as a keyboard, so smaller gaps are not counted.
        int heightDiff = rootView.getBottom() - r.bottom;
        return heightDiff > softKeyboardHeight * metrics().density;
    }
}
