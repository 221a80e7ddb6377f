/*
 * Tip screen on the common top-bar activity: it titles itself with the common tip text, labels the
 * right top-bar action "close" and finishes when that action is tapped.
 */
package com.elvania.crm.activity.login;

import android.os.Bundle;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.saas.crm.R;

public class ForbidUserTipActivity extends CommonActivity {

    /* (non-Javadoc)
     * @see com.elvania.crm.activity.CommonActivity#getLayoutResID()
     */
    @Override
    protected int getLayoutResID() {
        return R.layout.forbid_user_tip_activity;
    }

    /* (non-Javadoc)
     * @see com.elvania.crm.activity.CommonActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTopbarTitle().setText(R.string.common_tip);
        setTvRightNextText(R.string.common_close);
    }

    /* (non-Javadoc)
     * @see com.elvania.crm.activity.CommonActivity#onTvRightNextClick()
     */
    @Override
    protected void onTvRightNextClick() {
        // The base handler runs before finish, so whatever it does still happens on close.
        super.onTvRightNextClick();
        finish();
    }
}
