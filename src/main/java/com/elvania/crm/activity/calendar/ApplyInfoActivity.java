/*
 * Shows a read-only detail screen for one approval request. The static launcher puts an
 * ApprovalEntity into the Intent under the key "approval". onCreate calls findMyView, which reads
 * that extra back. Only when the extra is present does initData fill six text views from the
 * entity.
 */
package com.elvania.crm.activity.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.util.DateUtils;
import com.elvania.saas.crm.R;

import java.util.Date;

public class ApplyInfoActivity extends CommonActivity implements View.OnClickListener {
	private TextView applyTypetv, applytimetv,applyStateTv, applystartTimetv, applyEndTimeTv, applyByTv;
	
	private ApprovalEntity entity;
	/**
	 * The entity is read back with getSerializableExtra, so it must survive Serializable
	 * transport. The "approval" key here has to match the one read in findMyView.
	 */
	public static void createApplyInfoActivity(Context context,ApprovalEntity entity) {
		Intent intent = new Intent(context, ApplyInfoActivity.class);
		intent.putExtra("approval",  entity);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTvLeft(0, R.mipmap.common_back);
		getTopbarTitle().setText(R.string.approval_apply_detail);
		findMyView();
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.approval_info;
	}

	protected void findMyView() {
		applyTypetv = (TextView) findViewById(R.id.applyTypetv);
		applytimetv = (TextView) findViewById(R.id.applytimetv);
		applyStateTv= (TextView) findViewById(R.id.applyStateTv);
		applystartTimetv = (TextView) findViewById(R.id.applystartTimetv);
		applyEndTimeTv = (TextView) findViewById(R.id.applyEndTimeTv);
		applyByTv = (TextView) findViewById(R.id.applyByTv);
		
		// If the extra is absent, entity stays null, initData is skipped, and every text view
		// keeps its layout default.
		entity = (ApprovalEntity) getIntent().getSerializableExtra("approval");
		
		if (null != entity) {
			initData();
		}
	}

	@Override
	protected void setListener() {
		super.setListener();
	}

	@Override
	protected void onTvLeftClick() {
		super.onTvLeftClick();
		// Makes the top-bar back icon behave like the system back key and close this screen.
		onBackPressed();
	}

	@Override
	public void onClick(View v) {
		
	}

	private void initData() {
		applyTypetv.setText(entity.getName());
		applyStateTv.setText(entity.getStateDes());
		// The create, start and end values go through new Date(long), so they are read as epoch
		// milliseconds and shown to the minute.
		applytimetv.setText(DateUtils.getDateString(new Date(entity.getCreateon()),
				"yyyy-MM-dd HH:mm"));
		applystartTimetv.setText(DateUtils.getDateString(new Date(entity.getStartTime()),
				"yyyy-MM-dd HH:mm"));
		applyEndTimeTv.setText(DateUtils.getDateString(new Date(entity.getEndTime()),
				"yyyy-MM-dd HH:mm"));
		applyByTv.setText(entity.getDisplay_name());

	}

}
