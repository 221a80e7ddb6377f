/*
 * Search bar that combines a text field with voice input. init looks up the field and its back,
 * clear and microphone buttons among this layout's children and wires them, so it must run after
 * those children exist and before other calls. Typing reports each trimmed change to the
 * SearchResult listener. The keyboard search action reports the trimmed text as a search. A speech
 * result is inserted at the cursor and reported as a search at once. The isSpeechSeach flag keeps
 * the text change caused by a speech insertion from also being reported as a keyword change.
 */
package com.elvania.crm.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.elvania.crm.util.FlyTekSpeechUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.saas.crm.R;

/**
 * 语音搜索layout
 */
public class SpeechSearchLayout extends LinearLayout implements View.OnClickListener,
        FlyTekSpeechUtil.FlyTekRecordListener {

    private EditText xSearch;
    private ImageView btnCacel;
    private ImageView btnClear;
    private ImageView btnMicrophone;

    /**
     * Last trimmed text seen by the keyword watcher.
     */
    String keyword = "";

    /**
     * Set by init; the back button casts it to Activity and finishes it.
     */
    private Context mContext;

    private String searchText;

    private FlyTekSpeechUtil speechUtil;

    /**
     * True only while onResult inserts text, which fires the keyword watcher synchronously inside
     * that window.
     */
    private boolean isSpeechSeach;

    public SpeechSearchLayout(Context context) {
        super(context);
    }

    public SpeechSearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpeechSearchLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SpeechSearchLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 关键字变化监听
     */
    private class OnKeywordsChangeListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Because the text is trimmed, text made only of spaces counts as empty and shows the
            // microphone again.
            keyword = s.toString().trim();
            if (keyword.length() > 0) {
                btnClear.setVisibility(VISIBLE);
                btnMicrophone.setVisibility(GONE);
            } else {
                btnClear.setVisibility(GONE);
                btnMicrophone.setVisibility(VISIBLE);
            }

            if (searchResultListener != null && !isSpeechSeach) {
                searchResultListener.onEditTextChanged(keyword);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    public void init(Context context) {
        this.mContext = context;
        findView();
        setListener();
    }

    /**
     * 初始化控件
     */
    private void findView() {

        xSearch = (EditText) findViewById(R.id.et_keywords);
        btnCacel = (ImageView) findViewById(R.id.btn_back);
        btnClear = (ImageView) findViewById(R.id.btn_clear);
        btnMicrophone = (ImageView) findViewById(R.id.btn_microphone);
    }

    /**
     * 设置监听事件
     */
    private void setListener() {
        xSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        xSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Only the search action is handled. Empty text shows a toast and returns
                    // false, while non-empty text returns true even when no listener is set.
                    String searchText = xSearch.getText().toString().trim();
                    if (!TextUtils.isEmpty(searchText)) {
                        SpeechSearchLayout.this.searchText = (TextUtils.isEmpty(searchText) ? "" : searchText);
                        if (StringUtils.hasLength(SpeechSearchLayout.this.searchText) &&
                            searchResultListener != null) {
                            ViewHelper.hideKeyboard(xSearch);
                            searchResultListener.onSearchResult(SpeechSearchLayout.this.searchText);
                        }
                        return true;
                    } else {
                        Utils.showToast(R.string.input_search_keyword);
                    }
                }
                return false;
            }
        });
        btnCacel.setOnClickListener(this);
        btnMicrophone.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        xSearch.addTextChangedListener(new OnKeywordsChangeListener());
    }

    @Override
    public void onResult(String result, RecognizerResult recognizerResult, boolean last) {
        // 获取输入框选中位置
        int index = xSearch.getSelectionStart();
        isSpeechSeach = true;
        // Example: text abc with the cursor at 1 and result X gives aXbc; a cursor at the end, or
        // -1, appends instead and gives abcX.
        Editable edit = xSearch.getEditableText();
        // 插入修改
        if (index >= 0 && index < edit.length()) {
            edit.insert(index, result);
        } else {
            edit.append(result);
        }
        // The full untrimmed text, not just the recognised part, is reported as the search.
        searchText = xSearch.getText().toString();
        if (StringUtils.hasLength(searchText) && searchResultListener != null) {
            searchResultListener.onSearchResult(searchText);
        }
        isSpeechSeach = false;
    }

    @Override
    public void onError(SpeechError speechError) {

    }

    @Override
    public void onInitError(int code) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                ViewHelper.hideKeyboard(xSearch);
                ((Activity) mContext).finish();
                break;
            case R.id.btn_microphone: {
                // 初始化识别对象
                if (speechUtil == null)
                    speechUtil = new FlyTekSpeechUtil(mContext);
                // The recognizer object is created once per layout, but the engine is set up again
                // on each tap, and this layout is passed as the listener for results.
                speechUtil.initFlyTechEngin();
                // 设置参数
                speechUtil.setParameter("vad_eos", "2000");
                // 设置听写结果是否结果动态修正，为“1”则在听写过程中动态递增地返回结果，否则只在听写结束之后返回最终结果
                speechUtil.setParameter("asr_ptt", "0");

                speechUtil.startSpeech(this);
                break;
            }
            case R.id.btn_clear:
                // Emptying the field fires the keyword watcher, which swaps back to the microphone
                // button and reports an empty keyword.
                xSearch.setText(null);
                break;
        }
    }

    /**
     * 该类通知EditText内容修改，和输入完毕的监听
     */
    public interface SearchResult {
        /**
         * Called for typed changes but not for changes made by a speech insertion.
         */
        public void onEditTextChanged(String keyword);

        public void onSearchResult(String searchValue);
    }

    private SearchResult searchResultListener;

    /**
     * The listener may stay null; each call site checks it before use.
     */
    public void setSearchResultListener(SearchResult searchResultListener) {
        this.searchResultListener = searchResultListener;
    }

    public void setEdHint(String hint) {
        // Before init the field is null, so the hint is dropped.
        if (xSearch != null) {
            xSearch.setHint(hint);
        }
    }

    public void hideKeyboard() {
        ViewHelper.hideKeyboard(xSearch);
    }
}
