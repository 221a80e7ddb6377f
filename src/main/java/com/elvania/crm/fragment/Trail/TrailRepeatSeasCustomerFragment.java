/*
 * Shows the customers a lead conflicts with and lets the user move on to
 * TrailTranfersMemberActivity to transfer the lead. onActivityCreated reads a TrailTransferInfo
 * from the arguments, shows its company name and lists its conflict entries in
 * TrailRepeatSeasAdapter. Confirm opens the member screen with the lead id and the transfer info.
 * When that screen returns RESULT_OK, this fragment passes RESULT_OK to its own activity and
 * finishes it.
 */
package com.elvania.crm.fragment.Trail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.elvania.crm.activity.Trail.TrailTranfersMemberActivity;
import com.elvania.crm.adapter.trail.TrailRepeatSeasAdapter;
import com.elvania.crm.data.model.trail.TrailConflictInfo;
import com.elvania.crm.data.model.trail.TrailTransferInfo;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.widget.NoScrollListView;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.List;

public class TrailRepeatSeasCustomerFragment extends CommonFragment implements View.OnClickListener {

    /**
     * Request code for the member screen. It is started through the fragment, so the result comes
     * back to this fragment's onActivityResult.
     */
    private final int TRANSFER_TRAIL_TYPE = 10000;
    NoScrollListView listView;
    TrailRepeatSeasAdapter adapter;
    TextView mCompanyName;
    TextView mSureBtn;
    TrailTransferInfo trailTransferInfo;
    TextView tipTv;
    int type = 0;

    public static TrailRepeatSeasCustomerFragment newInstance() {
        TrailRepeatSeasCustomerFragment frag = new TrailRepeatSeasCustomerFragment();
        return frag;
    }

    @Override
    protected int getLayoutResID() {
        // Shares its layout with TrailRepeatOwerCustomerFragment; findView replaces the confirm
        // button's text.
        return R.layout.trail_repeat_ower_customer_frag;
    }

    @Override
    protected void findView(View view) {
        super.findView(view);
        listView = (NoScrollListView) view.findViewById(R.id.trail_repeat_ower_customer_listview);
        tipTv = (TextView) view.findViewById(R.id.trail_repeat_ower_customer_tip);
        mCompanyName = (TextView) view.findViewById(R.id.trail_repeat_ower_customer_company_name);
        View cancelBtn = view.findViewById(R.id.trail_transfer_cancel_btn);
        cancelBtn.setOnClickListener(this);

        mSureBtn = (TextView) view.findViewById(R.id.trail_transfer_sure_btn);
        mSureBtn.setText(getResources().getString(R.string.trail_translate));
        mSureBtn.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // The caller must have set arguments with trailCustomerInfo, type and employeeId; there is
        // no null check on the bundle.
        Serializable object = bundle.getSerializable("trailCustomerInfo");
        type = bundle.getInt("type");
        employeeId = bundle.getLong("employeeId");

        tipTv.setText("该线索与以下客户冲突,你可以选择把线索转移");

        List<TrailConflictInfo> infoConflict = null;
        if (object != null) {
            trailTransferInfo = (TrailTransferInfo) object;
            infoConflict = trailTransferInfo.getInfoConflict();
            mCompanyName.setText(trailTransferInfo.getLeads().getCompName());
        }

        // The adapter is attached even when infoConflict is null.
        adapter = new TrailRepeatSeasAdapter(getActivity(), infoConflict);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.trail_transfer_sure_btn: {
                // Without transfer info, confirm does nothing.
                if (trailTransferInfo == null) {
                    break;
                }
                Intent intent = new Intent(getActivity(), TrailTranfersMemberActivity.class);
                intent.putExtra("trail_id", trailTransferInfo.getLeads().getId() + "");
                // The lead id goes as a String, with a fixed type of 300 and the whole
                // TrailTransferInfo.
                intent.putExtra("type", 300);
                intent.putExtra("trailTrailInfo", trailTransferInfo);
                startActivityForResult(intent, TRANSFER_TRAIL_TYPE);
                break;
            }
            case R.id.trail_transfer_cancel_btn:
                getActivity().finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK closes this screen, whatever the requestCode. Other results leave it open.
        if (resultCode == FragmentActivity.RESULT_OK) {
            getActivity().setResult(FragmentActivity.RESULT_OK);
            getActivity().finish();
        }
    }

}
