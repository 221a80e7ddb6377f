/*
 * Shows short toasts for one screen and keeps each shown toast in a list, so removeAll can cancel
 * them together. Requests from any thread go through onMain, so a toast is always built, placed
 * and shown on the main thread, which is also the only place the list is filled.
 */
package com.elvania.crm.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Toasts of one screen, which it can place and take away all at once when it closes.
 */
public class ToastUtil {

    private final Context context;
    private final List<Toast> toasts = new ArrayList<Toast>();
    /**
     * -1 means no gravity has been chosen, and the system placement is used.
     */
    private int gravity = -1;

    public ToastUtil(Context context) {
        // The application context is kept, so the held toasts do not hold on to a screen's
        // context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void showToast(final String text) {
        onMain(new Runnable() {
            @Override
            public void run() {
                show(Toast.makeText(context, text, Toast.LENGTH_SHORT));
            }
        });
    }

    public void showToast(final int resId) {
        onMain(new Runnable() {
            @Override
            public void run() {
                show(Toast.makeText(context, resId, Toast.LENGTH_SHORT));
            }
        });
    }

    /** Screens also toast from their worker threads (e.g. a save task): the toast is made on the main thread. */
    private static void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    private void show(Toast toast) {
        if (gravity != -1) {
            // CENTER gets no vertical offset, while every other gravity is moved 100 pixels off
            // its edge.
            toast.setGravity(gravity, 0, gravity == Gravity.CENTER ? 0 : 100);
        }
        toasts.add(toast);
        toast.show();
    }

    /**
     * Takes away every toast this one showed.
     */
    public void removeAll() {
        // removeAll does not go through onMain, so it belongs on the main thread with show.
        for (Toast toast : toasts) {
            toast.cancel();
        }
        toasts.clear();
    }
}
