/*
 * Shows one calendar schedule on its own layout and turns off the editing that the parent screen
 * would otherwise offer. onCreate reads the intent extras first, then fires two independent
 * requests. loadDetailData fills the form and keeps the loaded Schedlues, while checkPermission
 * fills mPerssion, which onTvRightNextClick consults. Both requests send their parameters as the
 * JSON of a Prarams under a single "data" key. Outcomes travel back through setResult, and a
 * successful edit returns the edited schedule and closes this screen.
 */
package com.elvania.crm.activity.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.schedule.Prarams;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.EmptyView;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 再改的日程详情
 */
public class CalendarDetailREActivity extends CalendarUpdateREActivity implements BaseEmptyView.EmptyViewListener
{
    /**
     * Starts the screen for a result under the caller's request code; employId later decides in
     * checkPermission whether permissions are asked for another user.
     */
    public static void create(Activity activity, int code, String id, Schedlues schedlue, String itemId, String itemName, Long employId)
    {
        Intent intent = new Intent(activity, CalendarDetailREActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("itemId", itemId);
        intent.putExtra("itemName", itemName);
        intent.putExtra("schedlues", schedlue);
        intent.putExtra("employid", employId);
        activity.startActivityForResult(intent, code);
    }

    /**
     * Request code for the edit screen; onActivityResult matches on it to take back the edited
     * schedule.
     */
    public static final int REQUEST_CODE_EDIT = 1;

    private String itemId;

    private String itemName;

    private String id;

    private Schedlues schedlues;

    /**
     * Permission names split from the server string, such as "edit" and "delete". It stays null
     * until checkPermission succeeds, which makes every hasPerssion check false.
     */
    private String[] mPerssion;

    private EmptyView mEmptyView;

    private Long employId;

    @Override
    protected int getLayoutResID()
    {
        return R.layout.calendar_detail_re;
    }

    @SuppressWarnings("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTvRightNextText(R.string.edit);

        itemId = getIntent().getStringExtra("itemId");
        itemName = getIntent().getStringExtra("itemName");
        id = getIntent().getStringExtra("id");
        // Without the extra the viewer's own id is used, so checkPermission takes the "user_id"
        // branch.
        employId = getIntent().getLongExtra("employid", DataUtils.getUserId());
        schedlues = (Schedlues)getIntent().getSerializableExtra("schedlues");

        findViewById(R.id.allDayLayout).setVisibility(View.GONE);
        findViewById(R.id.rl_sysn).setVisibility(View.GONE);
        findViewById(R.id.toggle_personal).setVisibility(View.INVISIBLE);
        findViewById(R.id.ll_create).setVisibility(View.VISIBLE);

        mEmptyView = (EmptyView)findViewById(R.id.calendar_empty_view);
        mEmptyView.setEmptyViewListener(this);

        // Both requests need id and employId, so the extras are read above before either is sent.
        loadDetailData();

        checkPermission();
    }

    @Override
    protected void setListener()
    {
        super.setListener();
        // Removes each row click listener the parent set, so tapping a row on this screen opens no
        // editor.
        titleLayout.setOnClickListener(null);
        llStartTime.setOnClickListener(null);
        llEnd_time.setOnClickListener(null);
        llRemind.setOnClickListener(null);
        llParticipant.setOnClickListener(null);
        llRelationBusiness.setOnClickListener(null);
        llRepeat.setOnClickListener(null);
        llEndRepeat.setOnClickListener(null);
        llRemark.setOnClickListener(null);
        llType.setOnClickListener(null);
        llInCharge.setOnClickListener(null);
        llLimit.setOnClickListener(null);
    }

    /**
     * 加载日程详情数据
     */
    private void loadDetailData()
    {
        // Asks for the detail of id with the "queryDetail" operation; the dialog shown below stays
        // up until one of the callbacks dismisses it.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        Prarams prarams = new Prarams("queryDetail", params);
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("data", new Gson().toJson(prarams));
        Log.e("detail", "获取详情--》" + paramsMap.toString());
        Type type = new TypeToken<Result<Schedlues>>()
        {
        }.getType();
        showDialog();
        HttpRequestProxy.getInstance().request(type, R.string.action_calendarNew_queryDetail, paramsMap, new SubRequestCallback<Schedlues>()
        {
            @Override
            public void success(Schedlues schedlues)
            {
                dismissDialog();
                tvRightNext.setVisibility(View.VISIBLE);
                // A null body means the schedule is gone. Nothing is shown, and RESULT_OK is set
                // without closing, so the caller gets it when the user leaves.
                if (null != schedlues)
                {
                    showData(schedlues, true);
                    // Kept so a later edit starts from the loaded schedule rather than the one
                    // passed in the intent.
                    CalendarDetailREActivity.this.schedlues = schedlues;
                }
                else
                {
                    showToast("该日程已经被删除");
                    setResult(Activity.RESULT_OK);
                }
            }

            // Hides the edit button and lets the empty view show an error; tapping that view calls
            // onErrorViewClick, which reloads.
            @Override
            public void responseError(int errorCode, String msg)
            {
                dismissDialog();
                showData(null, false);
                setResult(Activity.RESULT_OK);
                mEmptyView.showError();
                tvRightNext.setVisibility(View.GONE);
            }

            // A server failure only clears the form; the edit button keeps whatever visibility it
            // had before.
            @Override
            public void serverFailure(RetrofitError error)
            {
                dismissDialog();
                showData(null, true);
            }
        }, true);
    }

    @Override
    protected void showTitle(boolean edit)
    {
        getTopbarTitle().setText("日程详情");
    }

    @Override
    protected void onTvRightNextClick()
    {
        if (hasPerssion("edit"))
        {
            // The delete permission is checked here and passed along to the edit screen.
            update(this, REQUEST_CODE_EDIT, itemId, itemName, schedlues, hasPerssion("delete"));
        }
        else
        {
            showToast("没有编辑权限");
        }
    }

    /**
     * Exact, case-sensitive match against each entry of mPerssion; false when the array is null or
     * empty.
     */
    private boolean hasPerssion(String per)
    {
        boolean contain = false;
        if (null != mPerssion && mPerssion.length > 0 && mPerssion.length > 0)
        {
            for (String msg : mPerssion)
            {
                if (msg.equals(per))
                {
                    return true;
                }
            }
        }
        return contain;
    }

    /**
     * 查询当前任务的操作权限
     */
    private void checkPermission()
    {
        Long myId = DataUtils.getUserId();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        // 相当于以主人得身份来查看任务 详情
        if (!String.valueOf(employId).equals(String.valueOf(myId)))
        {
            params.put("other_user_id", employId);
        }
        else
        {
            params.put("user_id", DataUtils.getUserId());
        }
        params.put("module", Common.Module.CALENDAR.getName());

        Prarams prarams = new Prarams("getPermissionList", params);
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("data", new Gson().toJson(prarams));
        Log.e("checkPermission", "--->>" + paramsMap.toString());
        Type type = new TypeToken<Result<PermissionEntity>>()
        {
        }.getType();
        HttpRequestProxy.getInstance().request(type, R.string.action_query_permission, paramsMap, new SubRequestCallback<PermissionEntity>()
        {
            @Override
            public void success(PermissionEntity entity)
            {
                Log.e("checkPermission", "-permission-->>" + entity.getPermission());
                String perssion = entity.getPermission();
                // For example, "edit|delete" becomes ["edit", "delete"]. The regex escape is
                // needed because split takes a pattern and a bare "|" would match the empty
                // string. A null permission string gives no tokens.
                mPerssion = null == perssion ? new String[0] : perssion.split("\\|");
                if(!hasPerssion("edit")){
                	setTvRightNextText(0);
                }else{
                	setTvRightNextText(R.string.edit);
                }
            }

            // Failures are ignored: mPerssion stays null, so onTvRightNextClick refuses editing
            // with a toast.
            @Override
            public void responseError(int errorCode, String msg)
            {
            }

            @Override
            public void serverFailure(RetrofitError error)
            {
            }
        }, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results from either child screen are ignored.
        if (resultCode != RESULT_OK)
        {
            return;
        }
        switch (requestCode)
        {
            case REQUEST_CODE_EDIT:
                // The edited schedule comes back under "schedlue". When present it is shown, the
                // same intent is forwarded to this screen's caller and the screen closes; when
                // absent nothing changes.
                schedlues = (Schedlues)data.getSerializableExtra("schedlue");
                if (null != schedlues)
                {
                    showData(schedlues, true);
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            case 60003:
                // Request code 60003 brings back a "tags" list, which replaces calendarTags and is
                // displayed.
                calendarTags = (ArrayList)data.getSerializableExtra("tags");
                setTagDisplayText(calendarTags);
                break;
            default:
                break;
        }
    }

    @Override
    public void onErrorViewClick(BaseEmptyView emptyView)
    {
        loadDetailData();
    }
}
