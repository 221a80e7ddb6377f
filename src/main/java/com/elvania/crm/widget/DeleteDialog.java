/*
 * Full-screen confirmation dialog showing a message with yes and no image buttons. The view is
 * inflated again on each show(), so text is read at that moment and each display replays the
 * entrance animations. Either button plays exit animations and dismisses the dialog after 500 ms.
 * Only yes calls OnConfirmListener, right away and before the dialog closes.
 */
package com.elvania.crm.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvania.saas.crm.R;

/**
 * 删除的弹框
 */
public class DeleteDialog extends Dialog {

    private OnConfirmListener onConfirmListener;

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    /**
     * Stays null when the one-argument constructor is used, because nothing else here sets it.
     */
    private String text;

    public DeleteDialog(Context context) {
        super(context, R.style.Dialog_Fullscreen);
    }

    public DeleteDialog(final Context context, int text, OnConfirmListener onConfirmListener) {
        super(context, R.style.Dialog_Fullscreen);
        // The int is a string resource id, resolved now with context.getString.
        this.text = context.getString(text);
        this.onConfirmListener = onConfirmListener;
    }

    public DeleteDialog(final Context context, String text, OnConfirmListener onConfirmListener) {
        super(context, R.style.Dialog_Fullscreen);
        this.text = text;
        this.onConfirmListener = onConfirmListener;
    }

    @Override
    public void show() {
        // The content must be built before super.show() so the new view is in place when the
        // window appears.
        initView(getContext());
        super.show();
    }

    @SuppressLint("InlinedApi")
    private void initView(Context context) {
        View view = View.inflate(context, R.layout.delete_dialog, null);
        View rootView = view.findViewById(R.id.root_view);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_text);
        ImageView ivYes = (ImageView) view.findViewById(R.id.iv_yes);
        ImageView ivNo = (ImageView) view.findViewById(R.id.iv_no);

        tvContent.setText(text);

        // 各控件入场动画
        rootView.setAnimation(getAlphaAnimation(0f, 1f, 500, true));
        ivYes.setAnimation(getTranslateAnimation(0, 0, 1000, 0, 400, false));
        ivNo.setAnimation(getTranslateAnimation(0, 0, 1500, 0, 500, false));
        // 各控件点击事件监听
        ivYes.setOnClickListener(new OnMyClickListener(rootView, ivYes, ivNo));
        ivNo.setOnClickListener(new OnMyClickListener(rootView, ivYes, ivNo));
        // The inlined-API lint warning for this status-bar flag is suppressed by the method
        // annotation.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 加载视图
        setContentView(view, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * 透明度渐变动画
     */
    private AlphaAnimation getAlphaAnimation(float fromAlpha, float toAlpha, long duration, boolean fillAfter) {
        AlphaAnimation alpha = new AlphaAnimation(fromAlpha, toAlpha);
        alpha.setDuration(duration);
        alpha.setFillAfter(fillAfter);
        return alpha;
    }

    /**
     * 位移动画
     */
    private TranslateAnimation getTranslateAnimation(float translateXFrom, float translateXTo, float translateYFrom,
            float translateYTo, long duration, boolean fillAfter) {
        TranslateAnimation a = new TranslateAnimation(translateXFrom, translateXTo, translateYFrom, translateYTo);
        a.setDuration(duration);
        a.setFillAfter(fillAfter);
        return a;
    }

    /**
     * 点击事件监听
     */
    class OnMyClickListener implements android.view.View.OnClickListener {
        View rootView, yes, no;

        public OnMyClickListener(View rootView, ImageView yes, ImageView no) {
            this.rootView = rootView;
            this.yes = yes;
            this.no = no;
        }

        @Override
        public void onClick(View view) {
            // Exit animations run the entrance animations in reverse. The root fades out over the
            // same 500 ms as the dismiss delay.
            rootView.startAnimation(getAlphaAnimation(1f, 0f, 500, true));
            yes.startAnimation(getTranslateAnimation(0, 0, 0, 1000, 500, false));
            no.startAnimation(getTranslateAnimation(0, 0, 0, 1500, 400, false));

            // The Handler is bound to the looper of the clicking thread. isShowing stops a second
            // dismiss if the dialog has already closed, for example after a double tap.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (isShowing()) {
                        dismiss();
                    }
                }
            }, 500);

            switch (view.getId()) {
            case R.id.iv_yes:
                // The confirm callback runs at once, while the exit animations play.
                if (onConfirmListener != null) {
                    onConfirmListener.onConfirm();
                }
                break;

            default:
                break;
            }
        }
    }

    public interface OnConfirmListener {
        public void onConfirm();
    }
}
