/*
 * Shows a full-screen, title-less recording dialog with a microphone image, a progress bar and a
 * tip line. The caller feeds recording amplitude into setDialogImage to pick one of thirteen
 * microphone frames, and can also change the tip text or image directly.
 */
package com.elvania.crm.activity.im;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvania.saas.crm.R;

public class RecorderDialog extends Dialog {

    private LinearLayout llMic;

    private ProgressBar pbPrepare;

    private TextView tvTips;

    public TextView getTvTips() {
        return tvTips;
    }

    /**
     * tvTips is bound in the constructor, so this can be called any time after construction.
     */
    public void setTvTips(String tips) {
        this.tvTips.setText(tips);
    }

    public void setImageResource(int resId) {
        this.image.setImageResource(resId);
    }

    public LinearLayout getLlMic() {
        return llMic;
    }

    /**
     * Only replaces the stored reference; the view shown in the dialog's layout is not changed.
     */
    public void setLlMic(LinearLayout llMic) {
        this.llMic = llMic;
    }

    public ProgressBar getPbPrepare() {
        return pbPrepare;
    }

    public void setPbPrepare(ProgressBar pbPrepare) {
        this.pbPrepare = pbPrepare;
    }

    /** 录音界面的麦图标 */
    private ImageButton image;

    /**
     * requestWindowFeature has to come before setContentView, since Android rejects window feature
     * requests once content is added; findView then binds the views the setters rely on.
     */
    public RecorderDialog(Context context) {
        super(context, R.style.DialogStyle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.im_voice_dialog);
        findView();
    }

    private void findView() {
        llMic = (LinearLayout) this.findViewById(R.id.ll_mic);
        pbPrepare = (ProgressBar) this.findViewById(R.id.pb_prepare);
        image = (ImageButton) findViewById(R.id.talk_log);
        // Starts on the quietest frame until setDialogImage supplies an amplitude.
        image.setImageResource(R.mipmap.record_animate_01);
        tvTips = (TextView) findViewById(R.id.tv_tips);
        tvTips.setText("手指上滑，取消发送");
    }

    /**
     * @param value<br/>
     *            录音的振幅大小，按区间显示对应的麦图标。
     */
    public void setDialogImage(int value) {

        // Bands range from 200 to 4000 units wide; for example 500 is above 400 and below 800 and
        // picks frame 03, 12000 picks frame 09, and any negative value picks frame 01. Values of
        // 28000 or more match no branch and keep the previous frame.
        if (value < 200.0) {
            image.setImageResource(R.mipmap.record_animate_01);
        } else if (value > 200.0 && value < 400) {
            image.setImageResource(R.mipmap.record_animate_02);
        } else if (value > 400.0 && value < 800) {
            image.setImageResource(R.mipmap.record_animate_03);
        } else if (value > 800.0 && value < 1600) {
            image.setImageResource(R.mipmap.record_animate_04);
        } else if (value > 1600.0 && value < 3200) {
            image.setImageResource(R.mipmap.record_animate_05);
        } else if (value > 3200.0 && value < 5000) {
            image.setImageResource(R.mipmap.record_animate_06);
        } else if (value > 5000.0 && value < 7000) {
            image.setImageResource(R.mipmap.record_animate_07);
        } else if (value > 7000.0 && value < 10000.0) {
            image.setImageResource(R.mipmap.record_animate_08);
        } else if (value > 10000.0 && value < 14000.0) {
            image.setImageResource(R.mipmap.record_animate_09);
        } else if (value > 14000.0 && value < 17000.0) {
            image.setImageResource(R.mipmap.record_animate_10);
        } else if (value > 17000.0 && value < 20000.0) {
            image.setImageResource(R.mipmap.record_animate_11);
        } else if (value > 20000.0 && value < 24000.0) {
            image.setImageResource(R.mipmap.record_animate_12);
        } else if (value > 24000.0 && value < 28000.0) {
            image.setImageResource(R.mipmap.record_animate_13);
        }
    }
}
