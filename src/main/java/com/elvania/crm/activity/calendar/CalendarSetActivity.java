/*
 * Keeps the filters the caller passes in three fixed sortFilter slots and shows their values on
 * the switches. Switch changes are written straight into those same filter objects, with value 0
 * meaning shown and 1 hidden. Reset only changes values locally. Save sends one userSetting add
 * request per entry of FilterList and counts the callbacks in dealHttpResult, so closing waits for
 * the last reply in whatever order the replies arrive.
 */
package com.elvania.crm.activity.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.ShSwitchView;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Edits three calendar display switches. On save it posts each setting separately and returns the
 * list once every request has succeeded; if any failed it stays open.
 */
public class CalendarSetActivity extends CommonActivity implements ShSwitchView.OnSwitchStateChangeListener, View.OnClickListener
{
    private ShSwitchView taskToggle;

    private ShSwitchView applyToggle;

    private ShSwitchView undoneToggle;

    /**
     * Filters received from the caller. sortFilter holds references into this list, so switch
     * changes are the values that get posted; after a fully successful save the list is rebuilt
     * from sortFilter.
     */
    private List<CalendarFilter> FilterList = new ArrayList<CalendarFilter>();

    /**
     * Fixed slots: 0 for leave and travel approvals, 1 for schedule events, 2 for not-completed
     * events. A slot stays null when its key never arrived.
     */
    private CalendarFilter[] sortFilter = new CalendarFilter[3];

    private RelativeLayout undoneLayout;
    
    private RelativeLayout tv_applyLayout;

    /**
     * Number of save callbacks received in the current save, compared with FilterList.size() to
     * detect the last one.
     */
    private int httpCount;

    /** Whether a save request of the current save failed; reset with httpCount. */
    private boolean saveFailed;

    /**
     * Not used for filtering here; it is only handed back unchanged with the result.
     */
    private Long currentSelectDate;

    public static void CalendarSettingCreate(Activity context, int requestCode, List<CalendarFilter> listFilter,Long currentSelectDate)
    {
        Intent intent = new Intent(context, CalendarSetActivity.class);
        // The list travels as a Serializable extra, so this screen works on a deserialized copy,
        // not on the caller's objects.
        intent.putExtra("calendarFilter", (Serializable)listFilter);
        intent.putExtra("date", currentSelectDate);
        context.startActivityForResult(intent, requestCode);
    }

    private TextView resetTv;

    private TextView saveTv;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText("日程设置");
    }

    @Override
    protected void findView()
    {
        super.findView();
        resetTv = (TextView)findViewById(R.id.count_filter_reset);
        saveTv = (TextView)findViewById(R.id.count_filter_sure);
        saveTv.setText(R.string.common_save);
        applyToggle = (ShSwitchView)findViewById(R.id.toggle_apply);
        taskToggle = (ShSwitchView)findViewById(R.id.toggle_task);
        undoneToggle = (ShSwitchView)findViewById(R.id.toggle_undone_task);
        undoneLayout = (RelativeLayout)findViewById(R.id.undone_layout);
        FilterList = (List<CalendarFilter>)getIntent().getSerializableExtra("calendarFilter");
        // Defaults to the current time when the caller passes no date.
        currentSelectDate = getIntent().getLongExtra("date", new Date().getTime());
        
        tv_applyLayout = (RelativeLayout) findViewById(R.id.tv_applyLayout);
        // The tv_applyLayout row is hidden here and nothing in this screen shows it again.
        tv_applyLayout.setVisibility(View.GONE);

        initData();
    }

    private void initData()
    {
        if (FilterList != null && FilterList.size() > 0)
        {
            for (CalendarFilter mFilter : FilterList)
            {
                // Keys other than these three are skipped here, but they are still posted on save
                // because updataSeting walks all of FilterList.
                if (mFilter.getKey().equals("showLeaveTravelAprv"))
                {
                    // A value of 0 turns the switch on; any other value, such as 1, turns it off.
                    applyToggle.setOn(mFilter.getValue() == 0 ? true : false);
                    sortFilter[0] = mFilter;

                }
                else if (mFilter.getKey().equals("showScheduleEvent"))
                {
                    taskToggle.setOn(mFilter.getValue() == 0 ? true : false);
                    sortFilter[1] = mFilter;

                }
                else if (mFilter.getKey().equals("showNotCompletedScheduleEvent"))
                {
                    undoneToggle.setOn(mFilter.getValue() == 0 ? true : false);
                    sortFilter[2] = mFilter;
                }
            }
            // The uncompleted-events switch only makes sense while schedule events are shown. When
            // no "showScheduleEvent" filter arrived, the option stays visible.
            if (sortFilter[1] != null && sortFilter[1].getValue() == 1)
            {
                undoneLayout.setVisibility(View.GONE);
            }
            else
            {
                undoneLayout.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Keeps the not-completed row in step with the schedule-events switch.
     */
    private void setUndoneLayoutShow(boolean show)
    {
        undoneLayout.setVisibility(show ? View.VISIBLE : View.GONE);

    }

    @Override
    protected void setListener()
    {
        super.setListener();
        resetTv.setOnClickListener(this);
        saveTv.setOnClickListener(this);
        applyToggle.setOnSwitchStateChangeListener(this);
        taskToggle.setOnSwitchStateChangeListener(this);
        undoneToggle.setOnSwitchStateChangeListener(this);
    }

    @Override
    protected int getLayoutResID()
    {
        return R.layout.calendar_setting;
    }

    @Override
    public void onSwitchStateChange(ShSwitchView view, boolean isOn)
    {
        switch (view.getId())
        {
            case R.id.toggle_apply:

                try
                {
                    // A switch whose filter never arrived changes nothing that gets saved.
                    if (sortFilter[0] != null)
                    {
                        sortFilter[0].setValue(isOn ? 0 : 1);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                break;
            case R.id.toggle_task:

                // Turning schedule events off hides the not-completed row at once, but that
                // filter's stored value is kept.
                setUndoneLayoutShow(isOn);
                try
                {
                    if (sortFilter[1] != null)
                    {
                        sortFilter[1].setValue(isOn ? 0 : 1);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                break;
            case R.id.toggle_undone_task:
                try
                {
                    if (sortFilter[2] != null)
                    {
                        sortFilter[2].setValue(isOn ? 0 : 1);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                break;

            default:
                break;
        }

    }

    @Override
    protected void onTvLeftClick()
    {
        super.onTvLeftClick();
        // Closing this way sets no result, so the caller receives RESULT_CANCELED and keeps its
        // own filters.
        finish();
    }

    @Override
    public void onClick(View v)
    {

        switch (v.getId())
        {
            case R.id.count_filter_reset:
                reset();
                break;
            case R.id.count_filter_sure:
                updataSeting();
                break;

            default:
                break;
        }
    }

    private boolean toggle(String str)
    {
        return str.equals("0");
    }

    private void convertArraysToList()
    {
        try
        {
            FilterList = new ArrayList<CalendarFilter>();
            Collections.addAll(FilterList, sortFilter);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Restores the defaults: approvals and events shown (0), not-completed events hidden (1).
     * Nothing is sent until Save is tapped.
     */
    private void reset()
    {
        if (FilterList != null && FilterList.size() > 0)
        {
            for (CalendarFilter mFilter : FilterList)
            {
                if (mFilter.getKey().equals("showLeaveTravelAprv"))
                {
                    mFilter.setValue(0);
                    applyToggle.setOn(true);
                    sortFilter[0] = mFilter;
                }
                else if (mFilter.getKey().equals("showScheduleEvent"))
                {
                    mFilter.setValue(0);
                    taskToggle.setOn(true);
                    sortFilter[1] = mFilter;
                }
                else if (mFilter.getKey().equals("showNotCompletedScheduleEvent"))
                {
                    mFilter.setValue(1);
                    undoneToggle.setOn(false);
                    sortFilter[2] = mFilter;
                }

            }
            // Shown because the reset has just turned schedule events on.
            undoneLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updataSeting()
    {
        // Both are cleared first so a repeated Save counts afresh. A null or empty list sends
        // nothing and leaves the screen open.
        httpCount = 0;
        saveFailed = false;
        if (isFilterListData())
        {

            showDialog();
            for (final CalendarFilter mFilter : FilterList)
            {
                HashMap<String, String> paramsMap = new HashMap<String, String>();
                // id and userId are sent only when present, and every value goes as a string. For
                // example, a filter with value 1 and sort 2 sends "1" and "2".
                if (mFilter.getId() != null)
                {
                    paramsMap.put("id", "" + mFilter.getId());
                }
                if (mFilter.getUserId() != null)
                {
                    paramsMap.put("userId", "" + mFilter.getUserId());
                }
                paramsMap.put("key", mFilter.getKey());
                paramsMap.put("value", "" + mFilter.getValue());
                paramsMap.put("code", mFilter.getCode());
                paramsMap.put("description", mFilter.getDescription());
                paramsMap.put("sort", "" + mFilter.getSort());

                Type type = new TypeToken<Result<List<Object>>>()
                {
                }.getType();

                // All requests go out at once and may answer in any order; none waits for another.
                HttpRequestProxy.getInstance().request(type, R.string.action_userSetting_add, paramsMap, new SubRequestCallback<List<Object>>()
                {

                    @Override
                    public void success(List<Object> objects)
                    {
                        // Every outcome counts toward completion. The screen closes only when all
                        // saves succeeded.
                        dealHttpResult();
                    }

                    @Override
                    public void responseError(int errorCode, String msg)
                    {
                        saveFailed = true;
                        dealHttpResult();
                    }

                    @Override
                    public void serverFailure(RetrofitError error)
                    {
                        saveFailed = true;
                        dealHttpResult();
                    }
                });
            }
        }

    }

    private void dealHttpResult()
    {
        // With three filters, the first two callbacks only raise the count to 1 and then 2. The
        // third makes it 3, equal to FilterList.size(), and ends the save.
        httpCount++;
        if (isFilterListData())
        {
            if (httpCount == FilterList.size())
            {
                dismissDialog();
                if (saveFailed)
                {
                    // Stays open with the chosen values, so the caller keeps what the server has.
                    Utils.showToast(R.string.common_operate_fail);
                    return;
                }
                // The returned list is rebuilt from the three slots in fixed order, approvals
                // first.
                convertArraysToList();
                Intent data = new Intent();
                // Returned under "schedlue" together with the unchanged date.
                data.putExtra("schedlue", (Serializable)FilterList);
                data.putExtra("date", currentSelectDate);
                setResult(RESULT_OK, data);
                finish();
            }
        }

    }

    private boolean isFilterListData()
    {
        return FilterList != null && FilterList.size() > 0;
    }
}
