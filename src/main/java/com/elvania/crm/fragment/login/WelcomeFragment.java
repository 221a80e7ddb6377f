/*
 * Shows the entry choices of the login pager: login, register and the experience version. Each
 * button tells the host PreLoginActivity which operation was chosen and sets the pager heights. It
 * then places the matching fragment at page 1, moves the pager there and pushes the new index onto
 * the activity's page stack.
 */
package com.elvania.crm.fragment.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.adapter.login.LoginViewPagerAdapter;
import com.elvania.crm.widget.LoginViewPager;
import com.elvania.saas.crm.R;

/**
 * 登录、注册、体验界面切换页.
 */
public class WelcomeFragment extends BaseLoginFragment implements View.OnClickListener {
    /**
     * Host activity and its pager are both set in onActivityCreated; onClick needs both to be
     * present.
     */
    private PreLoginActivity activity;
    private LoginViewPager viewPager;
    private LoginViewPagerAdapter adapter;
    private Button btnRegister;
    private Button btnLogin;
    private TextView tvExperience;

    /** {@inheritDoc} */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_welcome, container, false);
        btnRegister = (Button)rootView.findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(this);
        btnLogin = (Button)rootView.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);
        tvExperience = (TextView)rootView.findViewById(R.id.btn_experience);
        tvExperience.setOnClickListener(this);
        // UAT、VIP环境下隐藏体验入口
        if ("PRD".equals("UAT") || "PRD".equals("VIP")) {
            tvExperience.setVisibility(View.INVISIBLE);
        }
        return rootView;
    }

    /** {@inheritDoc} */
    @Override
    public void refreshData(Bundle data) {

    }

    /** {@inheritDoc} */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.activity = (PreLoginActivity)getActivity();
        this.adapter = this.activity.getAdapter();
        viewPager = (LoginViewPager)this.activity.findViewById(R.id.view_pager_login);
    }

    @Override
    public void onClick(View view) {
        // All three branches follow the same order: swpFragmentIndex assigns page 1 before
        // setCurrentItem(1), and the index pushed afterwards is the pager's current item, which is
        // 1.
        switch (view.getId()) {
            case R.id.btn_login:// 点击登录
                // The operation numbers 1, 2 and 3 match the second argument of swpFragmentIndex
                // and the index passed to getTheFragment in each branch.
                activity.setOperatItem(1, null);
                activity.setmLoginPagerAction(false);
                // 设置viewpager高度增量
                activity.setViewPagerDIFHeight(0.38f, 0.63f, true);
                activity.swpFragmentIndex(1, 1);
                viewPager.setCurrentItem(1);
                activity.getPagerIndexStack().push(viewPager.getCurrentItem());
                break;
            case R.id.btn_register:// 点击注册
                activity.setOperatItem(2, null);
                activity.setmLoginPagerAction(false);
                // 注册界面显示高度比例
                activity.setViewPagerDIFHeight(0.38f, 0.68f, true);
                activity.swpFragmentIndex(1, 2);
                // Right after the switch, the fragment at index 2 is cast to RegisterFragment and
                // asked to load its image code, so that index must hold a RegisterFragment.
                viewPager.setCurrentItem(1);
                ((RegisterFragment)activity.getTheFragment(2)).loadImagCode();
                activity.getPagerIndexStack().push(viewPager.getCurrentItem());
                break;
            case R.id.btn_experience:// 点击体验版
                activity.setOperatItem(3, null);
                activity.setmLoginPagerAction(false);
                activity.setViewPagerDIFHeight(0.38f, 0.68f, true);
                activity.swpFragmentIndex(1, 3);
                // As with register, the fragment at index 3 must be an ExperienceFragment, because
                // it is cast and asked to load its image code.
                viewPager.setCurrentItem(1);
                ((ExperienceFragment)activity.getTheFragment(3)).loadImagCode();
                activity.getPagerIndexStack().push(viewPager.getCurrentItem());
                break;
            default:
                break;
        }
    }
}
