/*
 * Shows the market activity check-in screen and sends its two action views to the sign-entry
 * screen. onCreate binds the annotated views, sets the title and back icon, then registers this
 * activity as the click listener. onClick tells MarketActSignEntryActivity which mode to use
 * through the intent_param_sign_type extra: 1 for the confirm view and 2 for the go-to-sign view.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.saas.crm.R;

public class MarketActivitiesInActivity extends CommonActivity implements View.OnClickListener {
	@BindView(R.id.market_activitie_in_title_tv)
	TextView mTitleTv;
	@BindView(R.id.market_activitie_in_time_tv)
	TextView mTimeTv;
	@BindView(R.id.market_activitie_in_address_tv)
	TextView mAddressTv;
	@BindView(R.id.market_activities_in_tel_et)
	EditText mEditText;
	@BindView(R.id.market_confirm_tv)
	TextView mMarketConfirmTv;
	@BindView(R.id.market_activities_in_go_to_sign)
	TextView mGoToSignTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binding must come before setOnListener, which calls methods on the bound views and would
		// fail on null fields.
		ButterKnife.bind(this);
		handleIntent(getIntent());
		initView();
		setOnListener();
	}

	private void handleIntent(Intent intent) {

	}

	private void setOnListener() {
		// Both the confirm view and the go-to-sign view get this listener.
		mMarketConfirmTv.setOnClickListener(this);
		mGoToSignTv.setOnClickListener(this);
	}

	private void initView() {
		getTopbarTitle().setText(R.string.market_activities_in);
		setTvLeft(0, R.mipmap.common_back);
	}

	@Override
	protected void onTvLeftClick() {
		super.onTvLeftClick();
		// finish runs after the parent's handling, so the left top-bar button closes this screen.
		finish();
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.activity_market_activitie_in;
	}

	@Override
	public void onClick(View v) {
		// Dispatch goes by view id, so only the two ids registered in setOnListener start
		// anything; any other id reaches default and does nothing.
		switch (v.getId()) {
		case R.id.market_confirm_tv:
			startActivity(new Intent(MarketActivitiesInActivity.this, MarketActSignEntryActivity.class)
					.putExtra("intent_param_sign_type", 1));
			break;
		case R.id.market_activities_in_go_to_sign:
			startActivity(new Intent(MarketActivitiesInActivity.this, MarketActSignEntryActivity.class)
					.putExtra("intent_param_sign_type", 2));

		default:
			break;
		}
	}

}
