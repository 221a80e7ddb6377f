/*
 * Shows one schedule read-only, reusing the edit screen it extends. create starts it for a result
 * with the schedule and two item values; onCreate keeps those values and labels the right button
 * as edit; loadData fetches the schedule again by id and either shows it or closes. The right
 * button opens CalendarUpdateActivity.update, and a successful edit replaces the held schedule,
 * redraws it and hands the same intent back to this screen's caller.
 */
package com.elvania.crm.activity.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.schedule.Filter;
import com.elvania.crm.data.model.schedule.Prarams;
import com.elvania.crm.data.model.schedule.Schedlue;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 日程详情
 */
public class CalendarDetailActivity extends CalendarUpdateActivity {
    /**
     * onActivityResult reacts only to this request code, so any other result is ignored.
     */
    private final int REQUEST_CODE_EDIT = 1;

    /**
     * The extra keys here must match the ones onCreate reads back.
     */
    public static void create(Activity activity, int requestCode, Schedlue schedlue, String itemId, String itemName) {
        Intent i = new Intent(activity, CalendarDetailActivity.class);
        i.putExtra("schedlue", schedlue);
        i.putExtra("itemId", itemId);
        i.putExtra("itemName", itemName);
        activity.startActivityForResult(i, requestCode);
    }

    private String itemId;
    private String itemName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvRightNextText(R.string.edit);
        // Kept only so onTvRightNextClick can pass them on to the edit screen.
        itemId = getIntent().getStringExtra("itemId");
        itemName = getIntent().getStringExtra("itemName");
    }

    @Override
    protected void showTitle(boolean edit) {
        getTopbarTitle().setText("日程详情");
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.calendar_detail;
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Clears the handlers that super.setListener may have attached, so tapping these fields
        // cannot start editing on this screen.
        tvContent.setOnClickListener(null);
        tvTime.setOnClickListener(null);
        tvRemind.setOnClickListener(null);
        tvRelationBusiness.setOnClickListener(null);
    }

    @Override
    protected void loadData() {
        List<Filter> filter = new ArrayList<Filter>();
        // The query matches a.id against the held schedule's id, so it should return at most the
        // one schedule; only the first entry is used.
        filter.add(new Filter("=", "a.id", String.valueOf(schedlue.getId())));
        Prarams prarams = new Prarams("listView", filter);
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("data", new Gson().toJson(prarams));
        Type type = new TypeToken<Result<List<Schedlue>>>() {}.getType();
        showDialog();
        HttpRequestProxy.getInstance().request(type, R.string.action_calendar_executedto, paramsMap, new SubRequestCallback<List<Schedlue>>() {
            @Override
            public void success(List<Schedlue> schedlues) {
                dismissDialog();
                // A null or empty list means the schedule no longer exists, so the screen shows a
                // deletion notice and finishes without setting a result.
                if (schedlues == null || schedlues.isEmpty()) {
                    showToast("该日程已经被删除");
                    finish();
                } else showData(schedlues.get(0));
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                dismissDialog();
                // A failed request still closes the dialog and calls showData with null instead of
                // finishing.
                showData(null);
            }

            @Override
            public void serverFailure(RetrofitError error) {
                dismissDialog();
                showData(null);
            }
        }, true);
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        CalendarUpdateActivity.update(this, REQUEST_CODE_EDIT, schedlue, itemId, itemName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_EDIT: {
                    // The edited schedule replaces the held one, so a later edit starts from it;
                    // passing the same intent to setResult gives this screen's caller the edited
                    // schedule as well.
                    schedlue = (Schedlue) data.getSerializableExtra("schedlue");
                    showData(schedlue);
                    setResult(RESULT_OK, data);
                    break;
                }
                default: break;
            }
        }
    }

}
