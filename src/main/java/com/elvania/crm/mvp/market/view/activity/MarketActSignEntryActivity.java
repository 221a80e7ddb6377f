/*
 * Shows the sign-in, registration or paid sign-in entry form for one marketing activity, picked by
 * an integer mode read from the launching intent. onCreate creates the presenter and gives it the
 * activity's subscription set, then binds views, reads the intent, shows the sections for the
 * mode, asks the presenter to load the form and finally wires the clicks. The presenter returns
 * the form through setData, messages through showToast, and moves on through jumpToSignInActivity.
 * Button taps go back to the presenter with the activity id and the list item's id.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.mvp.market.presenter.MarketSignEntryPresenter;
import com.elvania.crm.mvp.market.view.IMarketActSignEntryView;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.CustomDataView;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

public class MarketActSignEntryActivity extends CommonActivity implements
		IMarketActSignEntryView, View.OnClickListener {

	/**
	 * Created first in onCreate and given this activity's mCompositeSubscription.
	 */
	private MarketSignEntryPresenter mPresenter;

	/**
	 * Mode value passed to CustomDataView.addFromItem for the form this screen builds.
	 */
	private static final int TYPE_EDIT = 2;

	/**
	 * List entry read from the intent; its id goes with both the confirm and the go-to-sign
	 * actions.
	 */
	private MarketActListInfo.DataBean.MarketActInfo mItem;
	@BindView(R.id.market_sign_top_tip)
	TextView mMarketSignTopTipTv;
	@BindView(R.id.market_happy_face_root_view)
	LinearLayout mMarketHappyFaceRootView;
	@BindView(R.id.market_sign_entry_view)
	CustomDataView mCustomDataView;
	@BindView(R.id.market_sign_bottom_tip)
	TextView mMarketSignBottomTipTv;
	@BindView(R.id.market_go_sign_tv)
	TextView mMarketGoSignTv;
	@BindView(R.id.market_go_sign_layout)
	RelativeLayout mMarketGoSignLayout;
	@BindView(R.id.market_confirm_tv)
	TextView mMarketConfirmTv;
	@BindView(R.id.market_confirm_layout)
	LinearLayout mMarketConfirmLayout;
	@BindView(R.id.emptyView)
	BasicEmptyView mEmptyView;
	@BindView(R.id.market_sign_number_charges_tv)
	TextView mMarketSignNumberChargesTv;
	@BindView(R.id.market_sign_number_reduce_tv)
	TextView mMarketNumberReduceTv;
	@BindView(R.id.market_sign_number_tv)
	TextView mMarketSignNumberTv;
	@BindView(R.id.market_sign_total_tv)
	TextView mMarketSignTotalTv;
	@BindView(R.id.market_sign_number_add_tv)
	TextView mMarketNumberAddTv;
	@BindView(R.id.market_sign_number_charges_root_view)
	LinearLayout mMarketSignNumberChargesRootView;

	/**
	 * Screen mode from the intent, 1 when the extra is absent. It decides which sections initView
	 * shows and is the argument to the presenter's loadData.
	 */
	private int mType;
	/**
	 * Activity id from the intent; null when the extra is missing.
	 */
	private String mActivityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPresenter = new MarketSignEntryPresenter(this);
		mPresenter.addCompositeSubscription(mCompositeSubscription);
		// Views must be bound before initView touches them. handIntent must run before initView
		// and loadData, because both read mType.
		ButterKnife.bind(this);
		handIntent(getIntent());
		initView();
		loadData();
		setOnListener();
	}

	private void setOnListener() {
		mMarketGoSignTv.setOnClickListener(this);
		mMarketConfirmTv.setOnClickListener(this);
		mMarketNumberReduceTv.setOnClickListener(this);
		mMarketNumberAddTv.setOnClickListener(this);
	}

	private void handIntent(Intent intent) {
		mType = intent.getIntExtra("intent_param_sign_type", 1);
		mActivityId = intent.getStringExtra("intent_param_activity_id");
		mItem = (MarketActListInfo.DataBean.MarketActInfo) intent
				.getSerializableExtra("intent_param_sign_list_item");
	}

	@Override
	protected void onTvLeftClick() {
		super.onTvLeftClick();
		finish();
	}

	private void initView() {
		// Every optional section is hidden first, so each case only turns on its own views. An
		// unknown mode leaves them all hidden and sets no title. For mode 2, the top tip, the
		// go-sign layout and the number and charges row become visible, while the happy-face view,
		// the bottom tip and the confirm layout stay gone.
		handViewGone();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// mType: 1 = sign in, 2 = registration, 3 = paid sign in
		switch (mType) {
			case 1:
				getTopbarTitle().setText(R.string.market_activities_in);
				mMarketSignBottomTipTv.setVisibility(View.VISIBLE);
				mMarketConfirmLayout.setVisibility(View.VISIBLE);
				break;
			case 2:
				getTopbarTitle().setText(R.string.market_activity_registration);
				mMarketSignTopTipTv.setVisibility(View.VISIBLE);
				mMarketGoSignLayout.setVisibility(View.VISIBLE);
				mMarketSignNumberChargesRootView.setVisibility(View.VISIBLE);
				break;
			case 3:
				getTopbarTitle().setText(R.string.market_activity_in_pay);
				mMarketHappyFaceRootView.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
		setTvLeft(0, R.mipmap.common_back);
	}

	private void handViewGone() {
		mMarketHappyFaceRootView.setVisibility(View.GONE);
		mMarketSignTopTipTv.setVisibility(View.GONE);
		mMarketSignBottomTipTv.setVisibility(View.GONE);
		mMarketGoSignLayout.setVisibility(View.GONE);
		mMarketConfirmLayout.setVisibility(View.GONE);
		mMarketSignNumberChargesRootView.setVisibility(View.GONE);
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.activity_market_act_sign_entry;
	}

	@Override
	public void loading() {
	}

	@Override
	public void loadNotData() {
	}

	@Override
	public void loadError() {
	}

	@Override
	public void loadContent() {
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void setData(CustomerBase data) {
		// Builds the form from the returned items and entity values, using TYPE_EDIT.
		mCustomDataView.addFromItem(data.getItems(), data.getEntity(), this, TYPE_EDIT);
	}

	@Override
	public void loadData() {
		mPresenter.loadData(mType);
	}

	@Override
	public void showToast(String message) {
		Utils.showToast(message);
	}

	@Override
	public void jumpToSignInActivity() {
		startActivity(new Intent(this, MarketSignResultActivity.class));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.market_confirm_tv:
				// Confirm button, made visible only in mode 1.
				mPresenter.confirmSignIn(mActivityId, mItem.getId());
				break;
			case R.id.market_sign_number_reduce_tv:
				// The number, charges and total text views go to the presenter unchanged. The same
				// three views are passed to addNumber below.
				mPresenter.reduceNumber(mMarketSignNumberTv, mMarketSignNumberChargesTv,
						mMarketSignTotalTv);
				break;
			case R.id.market_sign_number_add_tv:
				mPresenter.addNumber(mMarketSignNumberTv, mMarketSignNumberChargesTv,
						mMarketSignTotalTv);
				break;
			case R.id.market_go_sign_tv:
				// Go-sign button, made visible only in mode 2.
				mPresenter.goToSign(mActivityId, mItem.getId());
				break;
			default:
				break;
		}
	}
}
