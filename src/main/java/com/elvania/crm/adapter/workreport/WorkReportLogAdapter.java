/*
 * Lists a work report's activity log, one row per Dynamic record. Each row shows the creator's
 * avatar and name, whether the entry is a submission or a view, and when it happened.
 */
package com.elvania.crm.adapter.workreport;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.adapter.base.BaseListAdapter;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.dynamic.Dynamic;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.saas.crm.R;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 *<p>
 * 日报日志适配器
 *</p>
 */
public class WorkReportLogAdapter extends BaseListAdapter {

    private Set<Employee> mUsers;

    public WorkReportLogAdapter(Context mContext, List listData) {
        super(mContext, listData);
    }

    @Override
    public int getItemResource() {
        return R.layout.work_report_log_item;
    }

    @Override
    public View getItemView(int position, View convertView, ViewHolder holder) {
        ImageView userImg = holder.getView(R.id.work_report_log_item_userImag);
        TextView userTv = holder.getView(R.id.work_report_log_item_usertv);
        TextView userNameTv = holder.getView(R.id.work_report_log_item_name);
        TextView contentTv = holder.getView(R.id.work_report_log_item_content);
        TextView timeTv = holder.getView(R.id.work_report_log_item_time);

        // Items must be Dynamic: the raw list passed to the constructor is cast here, row by row.
        Dynamic dynamic = (Dynamic) getItem(position);

        // name starts null, so the employee lookup by creator id always runs; the same name feeds
        // both the avatar helper and the name text.
        String name = null;

        if (TextUtils.isEmpty(name)) {
            name = DataUtils.getEmployeeName(dynamic.getCreateBy());
        }
        UserIconUtil.getUserIcon(dynamic.getCreateBy(), name, userImg, userTv);

        //显示动态类型
        if ("addWorkreport".equals(dynamic.getItemTypeValue())) {
            // Only the type value addWorkreport reads as a submission; every other value, null
            // included, shows the viewed text.
            contentTv.setText(R.string.work_report_commit_log);
        } else {
            contentTv.setText(R.string.work_report_look);
        }

        //显示动态创建人
        userNameTv.setText(name);

        //显示创建时间(判断时间转化)
        Date date = DateUtils.stringToDate(dynamic.getCreateDate());
        // The creation string is parsed to a Date, then reformatted by getDateStr3.
        String dateStr = DateUtils.getDateStr3(date);
        timeTv.setText(dateStr);

        return convertView;
    }
}
