/*
 * Lets the user choose a member to receive a lead, then submits the transfer. onCreate reads the
 * lead id from the intent. When the type is REPEAT_TYPE and a TrailTransferInfo with conflict
 * users was passed, it lists those users; otherwise it fetches candidates from the transfer-pre
 * action. Tapping a row marks that member as selected in the adapter. The save button then posts
 * leadsId and userId to the transfer action, and on success it returns RESULT_OK, broadcasts a
 * local remove for the lead and finishes.
 */
package com.elvania.crm.activity.Trail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.trail.TrailMemberAdapter;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.data.model.trail.TrailMemberInfo;
import com.elvania.crm.data.model.trail.TrailTransferInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class TrailTranfersMemberActivity extends CommonActivity implements View.OnClickListener {
    ListView listView;
    private TrailMemberAdapter adapter;
    private List<Object> objectList;
    private ArrayList<TrailInfo> transferTrailList = new ArrayList<TrailInfo>();
    /**
     * Intent "type" value meaning the caller also supplied conflict users under "trailTrailInfo".
     */
    public static final int REPEAT_TYPE = 300;

    private String trailId;

    private TextView mSaveTv;
    /**
     * Request handles are kept so each load or transfer cancels the previous one of its kind.
     */
    private RequestResult<List<TrailMemberInfo>> loadMemberRequestResult;
    private RequestResult<Object> trailTransRequestResult;

    @Override
    protected int getLayoutResID() {
        return R.layout.trail_tranfers_member_activity;
    }

    @Override
    protected void setListener() {

        super.setListener();
        // The save view is the only view this activity listens to, so onClick always means "save".
        findViewById(R.id.trail_tranfers_member_save).setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter holds one selected member, which each tap replaces; redrawing shows
                // the new mark.
                adapter.setSelcecMember((TrailMemberInfo) adapter.getItem(position));
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void findView() {
        super.findView();
        listView = (ListView) findViewById(R.id.trail_tranfers_member_listview);
        adapter = new TrailMemberAdapter(this, null);
        listView.setAdapter(adapter);
        mSaveTv = (TextView) findViewById(R.id.trail_tranfers_member_save);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.trail_translate);
        Intent intent = getIntent();
        trailId = intent.getStringExtra("trail_id");
        // A missing "type" gives -1, which falls through to loading candidates from the server.
        int type = intent.getIntExtra("type", -1);
        Serializable object = intent.getSerializableExtra("trailTrailInfo");
        if (type == REPEAT_TYPE && object != null) {
            TrailTransferInfo trailTransferInfo = (TrailTransferInfo) object;
            // An empty or missing conflict list also falls back to loading the full candidate
            // list.
            if (trailTransferInfo.getConflictUsers() != null && trailTransferInfo.getConflictUsers().size() > 0) {
                adapter.addListData(trailTransferInfo.getConflictUsers());
            } else {
                loadData();
            }
        } else {
            loadData();
        }
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }


    private void loadData() {
        if (loadMemberRequestResult != null) {
            loadMemberRequestResult.cancle();
            loadMemberRequestResult = null;
        }
        // The candidate request is sent with no parameters.
        HashMap<String, String> map = new HashMap<String, String>();

        loadMemberRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<List<TrailMemberInfo>>>() {
        }.getType(), R.string.action_trail_transfer_pre, map, new SubRequestCallback<List<TrailMemberInfo>>() {

            @Override
            public void success(List<TrailMemberInfo> trailMemberInfoList) {
                try {
                    // Failures while adding rows are logged, not thrown. The error callbacks below
                    // do nothing, so on failure the list just stays empty.
                    adapter.addListData(trailMemberInfoList);
                } catch (Exception e) {
                    logger.error("Exception: " + Utils.getStackTrace(e));
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
            }

            @Override
            public void serverFailure(RetrofitError error) {

            }
        }, true);
    }

    @Override
    public void onClick(View view) {
        // Without a selection only a toast is shown and nothing is sent. The user id is turned
        // into a string by concatenation.
        if (adapter.getSelcecMember() != null) {
            transferCustomer(adapter.getSelcecMember().getUserId() + "");
        } else {
            showToast(getResources().getString(R.string.trail_select_member));
        }
    }

    private void transferCustomer(String toUserId) {
        if (trailTransRequestResult != null) {
            trailTransRequestResult.cancle();
            trailTransRequestResult = null;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("leadsId", trailId);
        paramsMap.put("userId", toUserId);
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        // The reply is parsed as a plain Result and its payload is ignored; only success matters.
        trailTransRequestResult = HttpRequestProxy.getInstance().request((Type) Result.class, R.string.action_trail_transfer, paramsMap, (SubRequestCallback) new SubRequestCallback<Object>() {
            @Override
            public void success(Object customer) {
                showToast(R.string.trail_tip_transfer_success);
                Bundle bundle = new Bundle();
                bundle.putString("trail_id", trailId);
                // RESULT_OK with the original intent reaches the caller before finish. The local
                // broadcast carries trail_id so other screens can drop the lead.
                setResult(Activity.RESULT_OK, getIntent());
                sendBroadcastLocal("com.action.trail_info_remove", bundle);
                finish();
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
            }

            @Override
            public void serverFailure(RetrofitError error) {
            }
        }, true);
    }


    /**
     * Joins the ids with a trailing comma, e.g. ids 12 and 15 give "12,15,", and appends each lead
     * to transferTrailList. Gives "" when objectList is null.
     */
    private String getTransferId() {
        String id = "";
        if (objectList != null) {
            for (Object object : objectList) {
                TrailInfo trailInfo = (TrailInfo) object;
                transferTrailList.add(trailInfo);
                id = id + trailInfo.getId() + ",";
            }
        }
        return id;
    }
}
