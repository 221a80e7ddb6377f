/*
 * Lists the people whose ids arrive as a comma-separated intent extra, titled either as copy
 * recipients or as reviewers. When both ccIds and checkerIds are present, ccIds wins. An optional
 * serialized list of check infos is indexed by checker id and handed to the adapter. If neither
 * extra is present, finish is called, but showData still runs with items left null.
 */
package com.elvania.crm.activity.workreport;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.workreport.WorkReportCheckerAdapter;
import com.elvania.crm.data.model.workreport.WorkReportCheckInfo;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class WorkReportCheckerActivity extends CommonActivity {
    private ListView mlist;
    private List<String> items;
    private WorkReportCheckerAdapter mAdapter;
    private HashMap<Long,WorkReportCheckInfo> checkInfoMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);

        String ccIds = getIntent().getStringExtra("ccIds");
        String checkerIds = getIntent().getStringExtra("checkerIds");
        // The extra is cast without a check, so it must be a List of WorkReportCheckInfo.
        Serializable serializable=getIntent().getSerializableExtra("checkInfos");
        if(serializable!=null){
        	List<WorkReportCheckInfo>workReportCheckInfoList=(List<WorkReportCheckInfo>) serializable;
        	dealCheckForMap(workReportCheckInfoList);
        }
        if (!TextUtils.isEmpty(ccIds)) {

            // A value like "1,2,3" yields three id strings. Arrays.asList returns a fixed-size
            // list, so it cannot be added to or removed from.
            items = Arrays.asList(ccIds.split(","));
            getTopbarTitle().setText("抄送人");

        } else if (!TextUtils.isEmpty(checkerIds)) {
            items = Arrays.asList(checkerIds.split(","));
            getTopbarTitle().setText("批阅人");
        } else {
            finish();
        }
        showData();
    }

    /**
     * Null or empty input leaves checkInfoMap null. If two infos share a checker id, the later one
     * replaces the earlier.
     */
    private void dealCheckForMap(List<WorkReportCheckInfo> workReportCheckInfoList) {
    	if(workReportCheckInfoList==null||workReportCheckInfoList.size()==0){
    		return;
    	}
    	checkInfoMap=new HashMap<Long,WorkReportCheckInfo>();
		for(WorkReportCheckInfo workReportCheckInfo:workReportCheckInfoList){
			checkInfoMap.put(workReportCheckInfo.getCheckerId(), workReportCheckInfo);
		}
	}

	@Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void findView() {
        super.findView();
        mlist = (ListView) findViewById(R.id.work_report_checker);
    }

    /**
     * The first call creates the adapter and hands it the check-info map. Later calls only swap in
     * new items and refresh.
     */
    private void showData() {
        if (mAdapter == null) {
            mAdapter = new WorkReportCheckerAdapter(this, items);
            mAdapter.setCheckInfoMap(checkInfoMap);
            mlist.setAdapter(mAdapter);
        } else {
            mAdapter.setItems(items);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.work_report_checker;
    }
}
