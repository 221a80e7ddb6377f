/*
 * Detects the soft keyboard opening and closing from the root view's height on each global layout
 * pass; constructing a subclass registers the observer at once. A height below the first one
 * recorded calls afterKeyBoardShow once, and a return to exactly that height calls
 * afterKeyBoardHide 100 ms later.
 */
package com.elvania.crm.listener;

import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

public abstract class KeyBoardStateListener {
    public KeyBoardStateListener(View rootView) {
        execute(rootView);
    }

    private void execute(final View rootView) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
            // The baseline is the first height seen while the view is shown, so the keyboard is
            // assumed to be closed at that moment.
            int viewHight = 0;
            boolean showing = false;

            @Override
            public void onGlobalLayout() {
                if (rootView.isShown()) {
                    int nowHeight = rootView.getHeight();
                    if (viewHight == 0) {
                        viewHight = nowHeight;
                    }
                    if (nowHeight < viewHight) {
                        if (!showing) {
                            showing = true;
                            afterKeyBoardShow();
                        }
                    } else {
                        // Heights above the baseline change nothing, and the baseline is never
                        // updated.
                        if (nowHeight == viewHight) {
                            if (showing) {
                                showing = false;
                                new Handler().postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        afterKeyBoardHide();
                                    }
                                }, 100);
                            }
                        }
                    }
                }
            }
        });
    }

    protected abstract void afterKeyBoardShow();

    protected abstract void afterKeyBoardHide();
}
