/*
 * Turns a plain edit box into a chip-style recipient editor: each Recipient becomes a Button
 * inserted just before a single trailing EditText, so button indexes line up with mRecipients.
 * init must run first to inflate that EditText, load the user's MailContact rows and set sizes.
 * Typing filters those contacts into a popup on the MailSendActivity, delete keys first select and
 * then remove the last chip, and losing focus validates the typed text as an address. onMeasure
 * and onLayout wrap the children into rows and share paddingTop to centre them, while
 * showMailAddressText and onClicked switch between this editor and a one-line summary TextView.
 */
package com.elvania.crm.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvania.crm.activity.mail.MailSendActivity;
import com.elvania.crm.data.model.mail.MailContact;
import com.elvania.crm.data.model.mail.Recipient;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.mail.MailContactsDaoImpl;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class XMailAddressView2 extends RelativeLayout {

    /**
     * Child index of the highlighted chip, or -1 for none; deleteItem uses it as an index into
     * both the children and mRecipients, so the two must keep the same order.
     */
    private int                   mSelected   = -1;

    private TextView              mAddressText;

    private EditText              mEdit;

    private ArrayList<Recipient>  mRecipients = new ArrayList<Recipient>();

    /**
     * Set in init, then overwritten in measureHeight by each Button's measured height, so the last
     * Button measured decides the row height used by onLayout.
     */
    private int                   mBtnHeight  = 0;

    /**
     * Gap in pixels between chips horizontally and between rows vertically.
     */
    private int                   mPadding    = 0;

    private MailSendActivity      activity;

    private MailContactsDaoImpl   mailContactsDao;

    /**
     * Every contact of the user, loaded once in init; it stays an empty list if the query throws.
     */
    private List<MailContact>     items       = new ArrayList<MailContact>();

    /**
     * Contacts matching the current text, rebuilt on every text change and handed to the
     * activity's popup.
     */
    private List<MailContact>     popItems    = new ArrayList<MailContact>();

    /**
     * Addresses already in popItems, so a contact address listed twice is suggested once.
     */
    private List<String>          selectsMails= new ArrayList<String>();

    /**
     * Vertical offset computed in measureHeight and read by onLayout, so it is only correct after
     * a measure pass.
     */
    private int                   paddingTop  = 0;

    private ImageButton           mBtnSelectAllContacts;

    public XMailAddressView2(Context context){
        super(context);
    }

    public XMailAddressView2(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * Must be called before addViews or addRecipent, because they insert buttons relative to the
     * EditText added here.
     */
    public void init(MailSendActivity activity, TextView addressText, ImageButton btnSelectAllContacts, Long empId) {
        this.activity = activity;
        this.mAddressText = addressText;
        this.mBtnSelectAllContacts = btnSelectAllContacts;

        mEdit = (EditText) View.inflate(getContext(), R.layout.compose_addr_view_et_layout, null);
        mEdit.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Backspace on key-down: with a chip selected it removes that chip; with an empty
                // field the first press only selects the last chip and a second press removes it.
                // Otherwise false lets the EditText delete a character.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mSelected != -1) {
                        deleteItem();
                        return true;
                    } else if ("".equals(mEdit.getText().toString())) {
                        deleteItem();
                        mEdit.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });
        // 当EditText失去焦点时确认收件人地址并转换成TextView
        mEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View arg0, boolean arg1) {
                if (!arg1) {
                    showMailAddressText();
                }
            }
        });

        // 输入内容变化时清除选中状态并刷新联系人联想列表
        mEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any typing drops the chip selection, so the next backspace edits text instead of
                // removing a chip.
                clearBtnSelected();

                // Empty input passes null, which makes changeList find no matches and hide the
                // popup.
                String str = null;
                if (StringUtils.hasLength(s)) str = s.toString();
                changeList(str);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        addView(mEdit);

        // If the lookup throws, the exception is only printed and items keeps its empty list, so
        // no suggestions appear.
        DBHelper helper = DBHelper.getInstance();
        try {
            mailContactsDao = (MailContactsDaoImpl) helper.getDao(MailContact.class);
            items = mailContactsDao.getDataByUserId(empId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        mBtnHeight = DisplayUtil.dip2px(28);
        mPadding = DisplayUtil.dip2px(5);
    }

    public EditText getmEdit() {
        return mEdit;
    }

    /**
     * Stores the caller's list itself, so later additions and removals here change that list; call
     * addViews afterwards to create the chips.
     */
    public void setRecipients(ArrayList<Recipient> recipients) {
        this.mRecipients = recipients;
    }

    public ArrayList<Recipient> getRecipients() {
        return this.mRecipients;
    }

    /**
     * Creates chips for recipients already in the list without adding them to it a second time.
     */
    public void addViews() {
        for (Recipient recipient : mRecipients) {
            this.addRecipent(recipient, false);
        }
    }

    /**
     * Inserts at getChildCount() - 1, just before the EditText; with two chips and the edit (3
     * children) the new chip lands at index 2 and the edit moves to 3.
     */
    public void addRecipent(Recipient recipient, boolean isAddToList) {
        if (isAddToList) {
            mRecipients.add(recipient);
        }
        Button btn = (Button) View.inflate(getContext(), R.layout.compose_addr_view_btn_layout, null);
        if (StringUtils.hasLength(recipient.getName())) {
            btn.setText(recipient.getName());
        } else {
            btn.setText(recipient.getMail());
        }
        addView(btn, getChildCount() - 1);

        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks only the tapped chip as selected and records its index, then focuses the
                // edit with the cursor hidden so the next backspace reaches onKey and removes this
                // chip.
                int size = getChildCount();
                for (int i = 0; i < size; i++) {
                    View view = getChildAt(i);
                    if (view == v) {
                        mSelected = i;
                        view.setSelected(true);
                    } else {
                        view.setSelected(false);
                    }
                }
                mEdit.setCursorVisible(false);
                mEdit.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mEdit, 0);
            }
        });
    }

    /**
     * Does nothing when no chip is selected; otherwise clears every Button's highlight and resets
     * the index.
     */
    private void clearBtnSelected() {
        if (mSelected != -1) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View view = getChildAt(i);
                if (view instanceof Button) {
                    view.setSelected(false);
                }
            }
            mSelected = -1;
        }
    }

    /**
     * Flow layout: children are placed left to right and wrap to a new row when they would pass
     * the right edge r - l. Example with zero view padding, mPadding 10, width 300 and chips 120
     * wide: the first goes at 10..130, the second at 140..260, and the third would end at 390, so
     * it wraps to left 10 one row lower.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int count = this.getChildCount();
        int height = r - l;
        int curPaddingLeft = getPaddingLeft();
        int curPaddingTop = getPaddingTop();
        curPaddingLeft = curPaddingLeft + mPadding;
        curPaddingTop += paddingTop;
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view.getVisibility() != View.GONE) {
                int width = view.getMeasuredWidth();

                // A single child is never wrapped, so a lone EditText stays on the first row.
                if ((curPaddingLeft + width <= height) || count <= 1) {
                    // do nothing
                } else {
                    curPaddingLeft = getPaddingLeft() + mPadding;
                    curPaddingTop += mBtnHeight + mPadding;
                }

                int right = curPaddingLeft + width;
                // The trailing EditText is stretched so its right edge is r, taking the rest of
                // its row.
                if (i == (count - 1) && view instanceof EditText) {
                    right = r;
                }
                view.layout(curPaddingLeft, curPaddingTop, right, curPaddingTop + mBtnHeight);

                curPaddingLeft += width + mPadding;
            }
        }
    }

    /**
     * Width comes straight from the spec; height grows with the number of wrapped rows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = measureHeight(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Reads the child sizes measured by super.onMeasure. It adds one row per wrap to the spec
     * height and sets paddingTop to centre the rows. Example: spec height 100, row 28, mPadding 5,
     * one wrap: totalHeight 28 + 33 = 61, result 133, paddingTop (133 - 61) / 2 = 36.
     */
    private int measureHeight(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int result = height;

        int curPaddingLeft = mPadding;

        int childCount = getChildCount();

        int totalHeight = 0;
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view instanceof Button) {
                mBtnHeight = view.getMeasuredHeight();
            }
            // The first child seeds one row of height.
            if (totalHeight == 0) {
                totalHeight = mBtnHeight;
            }
            if (view.getVisibility() != View.GONE) {
                if (curPaddingLeft + view.getMeasuredWidth() <= width || childCount <= 1) {
                    // do nothing
                } else {
                    totalHeight += mBtnHeight + mPadding;
                    result += mBtnHeight + mPadding;
                    // After a wrap the cursor is placed just past the wrapped child, and continue
                    // skips the normal advance.
                    curPaddingLeft = mPadding * 2 + view.getMeasuredWidth();
                    continue;
                }
                curPaddingLeft += view.getMeasuredWidth() + mPadding;
            }
        }
        result = Math.max(result, height);
        paddingTop = (result - totalHeight) / 2;
        return result;
    }

    /**
     * Two-stage delete: with nothing selected it selects the last chip, and with a selection it
     * removes that chip from both the list and the children.
     */
    public void deleteItem() {
        if (mSelected != -1) {
            mRecipients.remove(mSelected);

            removeViewAt(mSelected);
            mSelected = -1;
        } else {
            if (getChildCount() > 1) {
                // getChildCount() - 2 is the last chip, because the EditText is always the final
                // child.
                mSelected = getChildCount() - 2;
                View view = getChildAt(mSelected);
                view.setSelected(true);
            }
        }
    }

    /**
     * Reopens the editor in place of the summary text, with the cursor and keyboard shown and no
     * chip selected.
     */
    public void onClicked() {
        mAddressText.setVisibility(View.GONE);
        this.setVisibility(View.VISIBLE);
        mEdit.setCursorVisible(true);
        mEdit.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(mEdit, 0);
        clearBtnSelected();
    }

    /**
     * Commits any typed address as a new chip, then collapses to the summary text. Returns false
     * only when the typed text failed validation and was discarded. Example: recipients named "A"
     * and unnamed "b@x" show as "A;b@x".
     */
    public boolean showMailAddressText() {
        boolean isAddr = true;
        String toStr = mEdit.getText().toString();
        if (!"".equals(toStr)) {
            if (!StringUtils.validateEmail(toStr)) {
                Utils.showToast(R.string.mail_receiver_error);
                mEdit.setText("");
                isAddr = false;
            } else {
                Recipient recipient = new Recipient();
                recipient.setMail(mEdit.getText().toString());
                addRecipent(recipient, true);
                mEdit.setText("");
            }
        }

        StringBuilder receiver = new StringBuilder();
        if (mRecipients != null) {
            for (int i = 0; i < mRecipients.size(); i++) {
                Recipient reci = mRecipients.get(i);
                if (TextUtils.isEmpty(reci.getName())) {
                    receiver.append(reci.getMail());
                } else {
                    receiver.append(reci.getName());
                }
                if (i != mRecipients.size() - 1) {
                    receiver.append(";");
                }
            }
        }

        mAddressText.setVisibility(View.VISIBLE);
        mAddressText.setText(receiver.toString());
        setVisibility(View.GONE);
        return isAddr;
    }

    // 文字超出宽度时截断，并追加"...等N人"
    private void resetMailAddressText(String toStatus, TextView mMailAddr, int endIndex) {
        if (toStatus == null) {
            mMailAddr.setText("");
        }
        Paint tp = mMailAddr.getPaint();
        int mLimitContactsLength = mMailAddr.getWidth();
        if (tp.measureText(toStatus) <= mLimitContactsLength) {
            mMailAddr.setText(toStatus);
        } else {
            String suffix = "..." + "等" + endIndex + "人";
            float remainingWidth = tp.measureText(suffix);
            char[] text = toStatus.toCharArray();
            float drawnWidth = 0;
            for (int i = 0; i < text.length; i++) {
                float charWidth = tp.measureText(text, i, 1);
                if (mLimitContactsLength - drawnWidth - remainingWidth < charWidth) {
                    mMailAddr.setText(toStatus.subSequence(0, i) + suffix);
                    return;
                }
                drawnWidth += charWidth;
            }
        }
    }

    /**
     * Each recipient is written as name<mail>; or just mail;, so the result ends with ";" when the
     * list is non-empty, e.g. "A<a@x>;b@x;".
     */
    public String getAddressText() {
        StringBuilder toStr = new StringBuilder();
        for (Recipient reci : mRecipients) {
            String name = reci.getName();
            String mail = reci.getMail();
            if (StringUtils.hasLength(name)) {
                toStr.append(name).append("<").append(mail).append(">").append(";");
            } else {
                toStr.append(mail).append(";");
            }
        }
        return toStr.toString();
    }

    @SuppressLint("NewApi")
    private void changeList(String searchStr) {

        popItems.clear();
        selectsMails.clear();
        if (StringUtils.hasLength(searchStr)) {
            if (null != items && items.size() > 0) {
                for (MailContact item : items) {
                    String name = item.getName();
                    String mail = item.getMailAddress();
                    if (StringUtils.hasLength(mail) && !selectsMails.contains(mail)) {
                        if ((StringUtils.hasLength(name) && name.contains(searchStr)) || mail.contains(searchStr)){
                            selectsMails.add(mail);
                            popItems.add(item);
                        }
                    }
                }
            }
        }

        // The popup is moved up 60 pixels from the edit's on-screen top.
        if (popItems != null && popItems.size() > 0) {
            activity.showPop(popItems);
            int[] location = new int[2];
            mEdit.getLocationOnScreen(location);
            int y = location[1];
            activity.getLlAddressPop().setY(y - 60);
        } else {
            activity.HidePop();
        }
    }

}
