/*
 * Edits one section of a work report: summary, plan or experience, chosen by the requestCode
 * extra. Text can be typed or dictated through FlyTekSpeechUtil. Saving returns the trimmed text
 * as "hasContent" and deletes the draft. Stopping without saving writes the draft to the
 * "WorkReport" preferences under WorkReportUtil.getWorkSaveKey(REQUEST_CODE). Leaving with any
 * text first asks for confirmation.
 */
package com.elvania.crm.activity.workreport;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.FlyTekSpeechUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.workreport.WorkReportUtil;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

public class WorkReportInputTextActivity extends CommonActivity implements View.OnClickListener,
        FlyTekSpeechUtil.FlyTekRecordListener {
    private EditText etRemark;// 备注输入框

    private View     btnSpeech;

    /**
     * Code 0 means summary and 1 means plan. Any other value, including -1 when the extra is
     * absent, means experience. The same code also selects the draft key.
     */
    private int      REQUEST_CODE;

    private String   hasContent;

    private SharedPreferences sharedPreferences;

    private FlyTekSpeechUtil speechUtil;

    /**
     * Cleared on save, so the onStop that follows finish() does not write back the draft that was
     * just removed.
     */
    private boolean isSaveInput = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextText(R.string.common_save);
        Intent intent = getIntent();
        hasContent = intent.getStringExtra("hasContent");
        REQUEST_CODE = intent.getIntExtra("requestCode", -1);
        if (REQUEST_CODE == 0) {
            getTopbarTitle().setText(getString(R.string.work_report_summary));
        } else if (REQUEST_CODE == 1) {
            getTopbarTitle().setText(getString(R.string.work_report_plan));
        } else {
            getTopbarTitle().setText(getString(R.string.work_report_experience));
        }
        etRemark.setText(hasContent);
        // Puts the cursor at the end, so dictated text lands after the existing content.
        etRemark.setSelection(etRemark.getText().length());
    }

    @Override
    protected void findView() {
        super.findView();
        etRemark = (EditText) findViewById(R.id.report_input);
        btnSpeech = findViewById(R.id.dynamic_btn_speech);
    }

    @Override
    protected void setListener() {
        super.setListener();
        btnSpeech.setOnClickListener(this);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.work_report_input_text;
    }

    private void initPreferences() {
        if (sharedPreferences == null) {
            sharedPreferences = MainApplication.getInstance().getSharedPreferences("WorkReport", MODE_PRIVATE);
        }
    }

    /**
     * Set when the dialog is confirmed, so the repeated onBackPressed skips the dialog and exits.
     */
    boolean isBack = false;

    @Override
    public void onBackPressed() {
        if (isBack) {
            super.onBackPressed();
        } else {
            if (!createDialog(true)) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onTvLeftClick() {
        if (!createDialog(false)) {
            finish();
        }
    }

    /**
     * Returns true only when a dialog was shown, and the caller then leaves the exit to the
     * confirm button. Empty text returns false so the caller exits at once. The length check is
     * not trimmed, so text made only of spaces still asks.
     */
    private boolean createDialog(final boolean backEvent) {
        boolean isCreateDialog = false;
        if (etRemark.getText().length() > 0) {
            final ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setMessageText(getString(R.string.work_report_exit_tip));
            confirmDialog.setCenter(true);
            confirmDialog.setmCancelText(getString(R.string.cancel));
            confirmDialog.setShowConfirm(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (backEvent) {
                        isBack = true;
                        onBackPressed();
                    } else {
                        finish();
                    }
                }
            });
            confirmDialog.show();
            isCreateDialog = true;
        }
        return isCreateDialog;
    }

    @Override
    protected void onTvRightNextClick() {
        initPreferences();
        // The draft is removed with a synchronous commit before the result is set and the activity
        // finishes.
        sharedPreferences.edit().remove(WorkReportUtil.getWorkSaveKey(REQUEST_CODE)).commit();
        isSaveInput = false;
        String newContent = etRemark.getText().toString().trim();
        Intent intent = new Intent();
        intent.putExtra("hasContent", newContent);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.dynamic_btn_speech:
            if (speechUtil == null) {
                speechUtil = new FlyTekSpeechUtil(this);
            }
            speechUtil.startSpeech(this);
            break;
        }
    }

    @Override
    public void onResult(String resultString, RecognizerResult results, boolean isLast) {
        int index = etRemark.getSelectionStart();
        Editable editable = etRemark.getEditableText();
        if (index >= 0 && index < editable.length()) {
            editable.insert(index, resultString);
        } else {
            editable.append(resultString);
        }
    }

    @Override
    public void onError(SpeechError speechError) {
    }

    @Override
    public void onInitError(int code) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        String mContent = etRemark.getText().toString();
        // Stores the untrimmed text whenever StringUtils.hasLength accepts it and the user has not
        // saved.
        if (isSaveInput && StringUtils.hasLength(mContent)) {
            initPreferences();
            String saveKey = WorkReportUtil.getWorkSaveKey(REQUEST_CODE);
            sharedPreferences.edit().putString(saveKey, mContent).commit();
        }
    }
}
