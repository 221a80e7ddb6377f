/*
 * Reformats the text of a TextView as it changes, as either a mobile or a landline number, using
 * the StringUtils formatters. The number type is fixed by the constructor or setNumberType. When
 * it is negative, it is detected from the text on the first change that allows it. When formatting
 * alters the text, the optional listener gets both strings. The text is then written back with
 * this watcher detached, so the write does not re-enter onTextChanged.
 */
package com.elvania.crm.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneNumberTextWatcher implements TextWatcher {
    private TextView            edTxt;

    private int                 numberType          = -1;
    /**
     * True only for a type set by detection, so clearing the text resets that type but keeps one
     * given by the caller.
     */
    private boolean             detected            = false;
    public static final int NUMBER_TYPE_MOBILE = 0;
    public static final int NUMBER_TYPE_TEL    = 1;
    public static final int NUMBER_TYPE_ALL    = -1;

    private static final Logger logger          = LoggerFactory.getLogger(HttpRequestProxy.class);

    public interface NumberFormatListener {
        /**
         * 当号码被过滤
         * 
         * @param originPhone 用户输入的手机号码
         * @param formatedPhone 过滤后的手机号码
         */
        void onFormated(String originPhone, String formatedPhone);
    }

    private NumberFormatListener listener;

    public void setListener(NumberFormatListener listener) {
        this.listener = listener;
    }

    public PhoneNumberTextWatcher(TextView edTxtPhone) {
        super();
        this.edTxt = edTxtPhone;
    }

    public PhoneNumberTextWatcher(TextView edTxtPhone, int numberType) {
        this.edTxt = edTxtPhone;
        // Any other value, such as 5, becomes NUMBER_TYPE_ALL and turns on detection.
        this.numberType = (numberType == NUMBER_TYPE_MOBILE || numberType == NUMBER_TYPE_TEL) ? numberType
                : NUMBER_TYPE_ALL;
    }

    public void setNumberType(int numberType) {
        this.numberType = numberType;
        this.detected = false;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        String orgPhone = charSequence.toString();
        if (null == orgPhone || orgPhone.isEmpty()) {
            if (detected) {
                numberType = NUMBER_TYPE_ALL;
                detected = false;
            }
            return;
        }
        // 类型未定时自动判断：输入框按首位数字判断，否则按号码格式判断
        if (numberType < 0) {
            // Editable input is judged by its first character only. Text starting with any other
            // digit stays undetermined and is tried again on the next change.
            if (edTxt instanceof EditText) { // 加上这个防呆机制，防止 edTxt是 TextView的情况
                if (orgPhone.startsWith("1")) {
                    numberType = NUMBER_TYPE_MOBILE;
                } else if (orgPhone.startsWith("0") || orgPhone.startsWith("4")
                        || orgPhone.startsWith("8")) {
                    numberType = NUMBER_TYPE_TEL;
                }
            } else {
                if (StringUtils.checkMobile(orgPhone)) {
                    numberType = NUMBER_TYPE_MOBILE;
                } else if (StringUtils.checkPhone(orgPhone)) {
                    numberType = NUMBER_TYPE_TEL;
                }
            }
            detected = numberType >= 0;
        }
        String fomatedPhone;
        // Undetermined input falls to the default branch and is formatted as a mobile number.
        switch (numberType) {
            case NUMBER_TYPE_TEL:
                fomatedPhone = StringUtils.formatTelNumber(orgPhone);
                break;
            default:
                fomatedPhone = StringUtils.formatMobileNumberMode01(orgPhone);
                break;
        }
        // When the formatter returns the input unchanged nothing is written, which is what stops
        // the reformatting from repeating.
        if (!fomatedPhone.contentEquals(charSequence.toString())) {
            if (null != listener) {
                listener.onFormated(charSequence.toString(), fomatedPhone);
            }
            edTxt.removeTextChangedListener(this);
            edTxt.setText(fomatedPhone.toString());

            if (edTxt instanceof EditText) {// 确认光标放到号码的最后位置
                ((EditText) edTxt).setSelection(edTxt.getText().toString().length());
            }
            edTxt.addTextChangedListener(this);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
