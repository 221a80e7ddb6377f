/*
 * Lets the user write a comment on a task or calendar record and post it. A shared create layout
 * is reused with most of its rows and buttons hidden, which leaves the text field, the emoji panel
 * and speech input. The send button is enabled only while the trimmed text is non-empty. Sending
 * posts the record id and the text to an action chosen by the module, and on success hands the
 * reply back through setResult and closes. At most one request is kept in
 * taskCommentRequestResult; it is cancelled before a new send and in onDestroy.
 */
package com.elvania.crm.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.task.Content;
import com.elvania.crm.data.model.task.TaskComment;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.FlyTekSpeechUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.XEmojiView;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 任务评论界面
 */
public class TaskCommentCreateActivity extends CommonActivity implements View.OnClickListener, FlyTekSpeechUtil.FlyTekRecordListener {
    /**
     * The only input; its trimmed text drives the send button state and its raw text is what gets
     * posted.
     */
    private EditText mContent;

    private TextView btnSend;

    private ImageView mSpeech;

    private View btnImage;// 图片

    private View btnFile;// 附件

    private View btnFace;// 表情

    /**
     * Lets the face button toggle the panel; showFace and hideFace keep it in step with the
     * panel's visibility.
     */
    private boolean isFaceShow = false;// 表情
    private XEmojiView xEmojiView;// 表情

    /**
     * Read in onCreate with a default of -1, so a missing extra is sent as the string "-1".
     */
    private Long id;// 记录id
    /**
     * The "" default is overwritten in onCreate by the intent extra, which may be null; comment()
     * calls equals on the constant, so null selects the task branch.
     */
    private String moudle = "";// 模块名

    // 语音对象
    private FlyTekSpeechUtil speechUtil;
    /**
     * Handle to the request in flight, so a new send or onDestroy can cancel it.
     */
    private RequestResult<TaskComment> taskCommentRequestResult;// 评论记录

    @Override
    protected int getLayoutResID() {// 获取界面
        return R.layout.dynamic_create;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {// 数据初始化
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.task_comment_create);
        setTvRightNextText(R.string.send);
        btnSend = getTvRightNext();
        // Starts disabled because the field is empty; the text watcher enables it once text is
        // typed.
        btnSend.setEnabled(false);
        btnSend.setTextColor(getResources().getColor(R.color.unable_send));// 是否发送
        id = getIntent().getLongExtra("id", -1);// 任务、日历id
        moudle = getIntent().getStringExtra("moudle");
    }

    @Override
    protected void findView() {
        super.findView();

        mContent = (EditText) findViewById(R.id.et_content);// 输入框

        // 权限
        View tvPrivilegeSetting = findViewById(R.id.ly_privilege_setting);
        tvPrivilegeSetting.setVisibility(View.GONE);
        // 位置
        View tvPosition = findViewById(R.id.ly_dynamic_position);
        tvPosition.setVisibility(View.GONE);
        // 类型
        View tvType = findViewById(R.id.ly_dynamic_type);
        tvType.setVisibility(View.GONE);

        View btnAt = findViewById(R.id.dynamic_btn_at);// @人
        btnAt.setVisibility(View.INVISIBLE);
        View btnTopic = findViewById(R.id.dynamic_btn_topic);// 标签
        btnTopic.setVisibility(View.INVISIBLE);
        btnImage = findViewById(R.id.dynamic_btn_image);
        btnImage.setVisibility(View.INVISIBLE);
        btnFile = findViewById(R.id.dynamic_btn_file);
        btnFile.setVisibility(View.INVISIBLE);
        btnFace = findViewById(R.id.dynamic_btn_face);// 表情
        xEmojiView = (XEmojiView) findViewById(R.id.emotion_layout);// 表情
        // Ties the emoji panel to mContent, so it must run after mContent is looked up.
        xEmojiView.initEmotionUI(mContent);

        mSpeech = (ImageView) findViewById(R.id.dynamic_btn_speech);// 语音输入
    }

    @Override
    protected void setListener() {
        super.setListener();

        btnImage.setOnClickListener(this);
        btnFile.setOnClickListener(this);
        btnFace.setOnClickListener(this);

        // 输入框监听
        mContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // 当编辑框内容发生改变的时候，来判断是否输入了未完成的内容，如有，将发送按钮显示为可点击状态
            @Override
            public void afterTextChanged(Editable s) {
                // Trimming keeps whitespace-only input such as "   " from enabling send, though
                // the untrimmed text is what comment() posts.
                String content = s.toString().trim();

                if (content.length() > 0) {
                    btnSend.setEnabled(true);
                    btnSend.setTextColor(getResources().getColor(R.color.white));
                } else {
                    btnSend.setEnabled(false);
                    btnSend.setTextColor(getResources().getColor(R.color.unable_send));
                }
            }

        });

        // Touching the field closes the emoji panel; returning false lets the touch go on, so the
        // field still takes focus.
        mContent.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideFace();
                return false;
            }
        });

        // Same close-on-touch for the surrounding content area.
        findViewById(R.id.content_layout).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideFace();
                return false;
            }
        });

        mSpeech.setOnClickListener(this);
    }

    @Override
    protected void onTvLeftClick() {// 左侧按钮
        // Asks for confirmation only when there is non-whitespace text; either path finishes
        // without setting a result.
        if (mContent.getText().toString().trim().length() > 0) {
            final ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setMessageText(getString(R.string.new_comment_delete_message));
            confirmDialog.setShowConfirm(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                    finish();
                }
            });
            confirmDialog.show();
        } else {
            finish();
        }
    }

    @Override
    protected void onTvRightNextClick() {
        comment();
    }

    private void comment() {// 评论
        // The dialog opened here is closed in each of the three callbacks through
        // Utils.dismissDialog.
        showDialog();
        // Drops any earlier request so that a second tap does not leave two replies both trying to
        // set a result and finish.
        if (taskCommentRequestResult != null) {
            taskCommentRequestResult.cancle();
            taskCommentRequestResult = null;
        }

        Map<String, String> paramsMap = new HashMap<>();
        int action = 0;
        // The calendar module selects the issue action; any other value, null included, selects
        // the task comment action. The action is a string resource id passed to the request proxy.
        if (Common.Module.CALENDAR.getName().equals(moudle)) {// 日历
            action = R.string.action_add_issues;
        } else {// 任务
            action = R.string.action_task_add_comment;
        }
        paramsMap.put("id", String.valueOf(id));
        paramsMap.put("content", mContent.getText().toString());

        Log.e("moudle-->", moudle + ":--->" + getString(action));
        taskCommentRequestResult = HttpRequestProxy.getInstance().request(TaskComment.class, action, paramsMap, new SubRequestCallback<TaskComment>() {

            @Override
            public void success(TaskComment result) {

                Utils.dismissDialog();
                Utils.showToast(R.string.customer_comment_success);
                // Puts the typed text into the reply so the caller gets the content as entered; a
                // null reply is still passed back as the extra.
                if (result != null) {
                    Content content = new Content();
                    content.setContent(mContent.getText().toString());
                    result.setContent(content);
                }

                Intent intent = new Intent();
                intent.putExtra("taskComment", result);// 评论记录
                // The caller receives RESULT_OK with the comment under the "taskComment" key.
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                // On failure only the dialog closes; the screen and its text stay, so the user can
                // send again.
                Utils.dismissDialog();
            }

            @Override
            public void serverFailure(RetrofitError error) {
                Utils.dismissDialog();
            }
        }, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.dynamic_btn_face:
            if (isFaceShow == false) {
                showFace();
            } else {
                hideFace();
            }
            break;
        case R.id.dynamic_btn_speech:
            MobclickAgent.onEvent(this, "j_Voice_input");// 语音输入
            // Created on the first speech tap and reused after that.
            if (speechUtil == null) {
                speechUtil = new FlyTekSpeechUtil(this);
            }
            speechUtil.startSpeech(this);
            break;
        default:
            break;
        }

    }

    /**
     * The guard skips the work when the panel is already visible; ViewHelper.retractKeyboard runs
     * after the panel is shown.
     */
    private void showFace() {
        if (isFaceShow == false) {
            xEmojiView.setVisibility(View.VISIBLE);
            isFaceShow = true;
            ViewHelper.retractKeyboard(this);
        }
    }

    /**
     * No guard, so the touch listeners can call it on every touch; it just sets GONE again.
     */
    private void hideFace() {
        xEmojiView.setVisibility(View.GONE);
        isFaceShow = false;
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops a late reply from calling setResult or finish on a screen that is
        // gone. A screen that is only stopped keeps its request, so its dialog still closes.
        if (taskCommentRequestResult != null) {
            taskCommentRequestResult.cancle();
            taskCommentRequestResult = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResult(String result, RecognizerResult recognizerResult, boolean isLast) {// 语音识别感觉处理
        // Inserts recognised text at the cursor, for example "abc" with the cursor at 1 and result
        // "x" gives "axbc". An index of -1, or one equal to the length, falls through to append,
        // so the same case with the cursor at 3 gives "abcx".
        int index = mContent.getSelectionStart();
        Editable edit = mContent.getEditableText();
        if (index >= 0 && index < edit.length()) {
            edit.insert(index, result);
        } else {
            edit.append(result);
        }
    }

    @Override
    public void onInitError(int code) {

    }

    @Override
    public void onError(SpeechError error) {

    }
}
