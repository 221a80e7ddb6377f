/*
 * Shows the result screen after a market sign-in, reading a num extra from the launching intent
 * and closing when either back control is tapped. onCreate sets the layout, binds the views, reads
 * the intent, then registers this activity as click listener on both back views.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvania.saas.crm.R;

public class MarketSignResultActivity extends FragmentActivity implements View.OnClickListener {
	private String mNum;

	@BindView(R.id.top_back_tv)
	TextView mTopBackTv;

	@BindView(R.id.market_sign_result_num_tv)
	TextView mNumTv;

	@BindView(R.id.back_tv)
	ImageView mBackTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before ButterKnife.bind, because binding looks the views up in
		// the content view.
		setContentView(R.layout.activity_market_sign_result);
		ButterKnife.bind(this);

		handIntent(getIntent());

		initView();

		setOnlistener();
	}

	private void handIntent(Intent intent) {
		// A null intent leaves mNum null rather than failing.
		if (intent != null) {
			mNum = intent.getStringExtra("num");
		}
	}

	private void setOnlistener() {
		mTopBackTv.setOnClickListener(this);
		mBackTv.setOnClickListener(this);
	}

	private void initView() {

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.top_back_tv:
			finish();
			break;

		case R.id.back_tv:
			finish();
			break;
		default:
			break;
		}
	}
}
