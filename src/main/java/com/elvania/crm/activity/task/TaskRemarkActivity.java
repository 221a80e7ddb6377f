/*
 * Lets the user edit a task remark by typing or by dictation, and hands the result back with
 * RESULT_OK under the extra "remark". The starting text comes from the same extra, and speech
 * results are spliced in at the cursor. Save returns the trimmed text directly. Back and the
 * top-left button go through checkRemarkChange, which asks before discarding an edit.
 */
package com.elvania.crm.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.util.FlyTekSpeechUtil;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

/**
 * 任务备注填写页面，包含讯飞语音功能
 */
public class TaskRemarkActivity extends CommonActivity implements FlyTekSpeechUtil.FlyTekRecordListener {
    private EditText etRemark;
    /**
     * The remark as received. It is what gets returned when the user leaves without keeping
     * changes.
     */
    private String remark;
    private ImageView mSpeech;
    private FlyTekSpeechUtil speechUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.remark);
        setTvRightNextText(R.string.common_save);
        remark = getIntent().getStringExtra("remark");
        etRemark.setText(remark);
        // Puts the cursor after the existing text, so typing or dictation continues at the end.
        etRemark.setSelection(etRemark.getText().length());
        mSpeech = (ImageView)findViewById(R.id.dynamic_btn_speech);
        initListener();
    }

    private void initListener() {
        mSpeech.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doSpeech();
            }
        });
    }

    private void doSpeech() {
        // The speech helper is created on the first tap only and reused afterwards.
        if (speechUtil == null) {
            speechUtil = new FlyTekSpeechUtil(this);
        }
        speechUtil.startSpeech(this);
    }

    @Override
    protected void findView() {
        super.findView();
        etRemark = (EditText)findViewById(R.id.et_remark);
    }

    /**
     * super is not called, so back never closes the screen by itself; leaving always goes through
     * saveRemarkAndExit.
     */
    @Override
    public void onBackPressed() {
        checkRemarkChange();
    }

    @Override
    protected void onTvLeftClick() {
        checkRemarkChange();// 退出时，检查备注是否有改变
    }

    @Override
    protected void onTvRightNextClick() {
        String newRemark = etRemark.getText().toString().trim();
        saveRemarkAndExit(newRemark);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.task_remark;
    }

    /** 检查备注是否有改变，有改变时弹出确认框 */
    private void checkRemarkChange() {
        final String newRemark = etRemark.getText().toString().trim();
        // The edited text is trimmed but the original is not. For example, an original of "note "
        // with no edits still counts as changed. A null original (extra missing) also always
        // counts as changed and shows the dialog.
        if (!newRemark.equals(remark)) {
            final ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setCenter(true);
            confirmDialog.setmCancelText(getResources().getString(R.string.cancel));
            confirmDialog.setMessageText(getString(R.string.work_report_remark_exit_tip));
            confirmDialog.setShowConfirm(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                    saveRemarkAndExit(newRemark);
                }
            });
            confirmDialog.setmCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                    // Declining keeps the original remark but still reports RESULT_OK.
                    saveRemarkAndExit(remark);
                }
            });
            confirmDialog.show();
        } else {
            saveRemarkAndExit(remark);
        }
    }

    private void saveRemarkAndExit(String remark) {
        ViewHelper.retractKeyboard(this);
        Intent data = new Intent();
        data.putExtra("remark", remark);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onResult(String result, RecognizerResult recognizerResult, boolean isLast) {
        // getSelectionStart is -1 when there is no cursor. In that case, and when the cursor is at
        // the very end, the text is appended; otherwise it goes in at the cursor. For example,
        // "abc" with the cursor at 1 and result "X" gives "aXbc". Every partial result is inserted
        // this way, because isLast is not checked.
        int index = etRemark.getSelectionStart();
        Editable edit = etRemark.getEditableText();
        if (index < 0 || index >= edit.length()) {
            edit.append(result);
        } else {
            edit.insert(index, result);
        }
    }

    @Override
    public void onError(SpeechError error) {
    }

    @Override
    public void onInitError(int errorCode) {
    }

}
