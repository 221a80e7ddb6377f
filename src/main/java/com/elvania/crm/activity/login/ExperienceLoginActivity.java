/*
 * Shows the experience_login layout in a screen without a top bar. findView only runs the
 * base-class lookup, and click events are received but ignored.
 */
package com.elvania.crm.activity.login;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.activity.CommonNoTopBarActivity;
import com.elvania.saas.crm.R;

/**
 * <p>
 * Desc 体验客户页面1
 * </p>
 */
@SuppressLint("NewApi")
public class ExperienceLoginActivity extends CommonNoTopBarActivity implements View.OnClickListener {

    private TextView userNameEd;

    private EditText passwordEd;

    private ImageView clearUser;

    private ImageView  mbackImag;

    @Override
    protected int getLayoutResID() {
        return R.layout.experience_login;
    }

    @Override
    protected void findView() {
        // Only the base-class lookup runs; this class binds no views of its own layout.
        super.findView();
    }

    @Override
    public void onClick(View view) {

    }
}
