// Stand-in for the TipsView library (code.qiao.com.tipsview): makes a badge view draggable. The
// badge follows the finger; let go far enough from its place and it is hidden (onComplete), let
// go near it and it springs back (onCancel).
package code.qiao.com.tipsview;

import android.app.Activity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class TipsView {

    public interface DragListener {
        void onStart();

        void onComplete();

        void onCancel();
    }

    private final float mDismissDistance;

    private TipsView(Activity activity) {
        mDismissDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                activity.getResources().getDisplayMetrics());
    }

    public static TipsView create(Activity activity) {
        return new TipsView(activity);
    }

    public void attach(View badge, final DragListener listener) {
        badge.setOnTouchListener(new View.OnTouchListener() {
            private float mDownX;
            private float mDownY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mDownX = event.getRawX();
                        mDownY = event.getRawY();
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        if (listener != null) {
                            listener.onStart();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        v.setTranslationX(event.getRawX() - mDownX);
                        v.setTranslationY(event.getRawY() - mDownY);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        float dx = event.getRawX() - mDownX;
                        float dy = event.getRawY() - mDownY;
                        v.setTranslationX(0);
                        v.setTranslationY(0);
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        if (event.getActionMasked() == MotionEvent.ACTION_UP
                                && Math.sqrt(dx * dx + dy * dy) > mDismissDistance) {
                            v.setVisibility(View.INVISIBLE);
                            if (listener != null) {
                                listener.onComplete();
                            }
                        } else if (listener != null) {
                            listener.onCancel();
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
    }
}
