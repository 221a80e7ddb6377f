/*
 * Edits a schedule title of at most 80 characters, typed or dictated, and always returns it to the
 * caller as RESULT_OK under "title". The save button returns the trimmed text. Back and the
 * top-left button go through checkRemarkChange, which asks first when the text changed and
 * otherwise returns the original. Speech results from FlyTekSpeechUtil are inserted at the cursor.
 */
package com.elvania.crm.activity.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.util.FlyTekSpeechUtil;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

public class CalendarTitleActivity extends CommonActivity implements View.OnClickListener, FlyTekSpeechUtil.FlyTekRecordListener
{
    public static void create(Activity activity, String remark, int requestCode)
    {
        Intent intent = new Intent(activity, CalendarTitleActivity.class);
        intent.putExtra("title", remark);
        activity.startActivityForResult(intent, requestCode);
    }

    private EditText etTitle;

    private String title;

    private FlyTekSpeechUtil speechUtil;

    private View btnSpeech;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText("日程内容");
        setTvRightNextText(R.string.common_save);
        title = getIntent().getStringExtra("title");
        etTitle.setText(title);
        // With the cursor at the end, dictated text is appended after the existing title.
        etTitle.setSelection(etTitle.getText().length());

    }

    @Override
    protected void findView()
    {
        super.findView();
        etTitle = (EditText)findViewById(R.id.et_remark);
        // The filter also caps text inserted by speech results, since those edit the same
        // Editable.
        InputFilter[] filters =
        { new InputFilter.LengthFilter(80) };
        etTitle.setFilters(filters);

        btnSpeech = findViewById(R.id.dynamic_btn_speech);
    }

    @Override
    protected void setListener()
    {
        super.setListener();
        btnSpeech.setOnClickListener(this);
    }

    @Override
    public void onBackPressed()
    {
        // Back goes through the same path as the top-left button instead of closing with no
        // result.
        onTvLeftClick();
    }

    @Override
    protected void onTvLeftClick()
    {
        checkRemarkChange();
    }

    @Override
    protected void onTvRightNextClick()
    {
        String newRemark = etTitle.getText().toString().trim();
        saveRemarkAndExit(newRemark);
    }

    @Override
    protected int getLayoutResID()
    {
        return R.layout.task_remark;
    }

    // 检测备注输入内容是否发生改变
    private void checkRemarkChange()
    {
        final String newRemark = etTitle.getText().toString().trim();
        // The text is trimmed before comparing, so adding only spaces at the ends counts as no
        // change. If no title was passed, title is null and the dialog always shows.
        if (!newRemark.equals(title))
        {
            final ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setCenter(true);
            confirmDialog.setmCancelText(getResources().getString(R.string.cancel));
            confirmDialog.setMessageText(getString(R.string.work_report_title_exit_tip));
            confirmDialog.setShowConfirm(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    confirmDialog.dismiss();
                    // Confirming returns the edited text.
                    saveRemarkAndExit(newRemark);
                }
            });
            confirmDialog.setmCancelClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    confirmDialog.dismiss();
                    // Cancelling returns the original, so either choice closes the screen.
                    saveRemarkAndExit(title);
                }
            });
            confirmDialog.show();
        }
        else
        {
            saveRemarkAndExit(title);
        }
    }

    // 保存备注信息并退出
    private void saveRemarkAndExit(String title)
    {
        ViewHelper.retractKeyboard(this);
        Intent data = new Intent();
        data.putExtra("title", title);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    // 点击语音按钮启动讯飞语音输入
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.dynamic_btn_speech:
                // The speech helper is created on the first tap and reused afterwards.
                if (speechUtil == null)
                    speechUtil = new FlyTekSpeechUtil(this);
                speechUtil.startSpeech(this);
                break;
        }
    }

    @Override
    public void onInitError(int code)
    {

    }

    @Override
    public void onResult(String result, RecognizerResult recognizerResult, boolean isLast)
    {
        int index = etTitle.getSelectionStart();
        Editable edit = etTitle.getEditableText();
        // Each result chunk is inserted at the cursor; when the cursor is at the end or missing
        // (-1), the text is appended. isLast is not checked, so every chunk lands in the text.
        if (index >= 0 && index < edit.length())
        {
            edit.insert(index, result);
        }
        else
        {
            edit.append(result);
        }
    }

    @Override
    public void onError(SpeechError error)
    {

    }
}
