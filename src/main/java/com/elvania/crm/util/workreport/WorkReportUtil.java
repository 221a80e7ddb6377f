/*
 * Static helpers for the work-report screens: starting the input, attachment, reply, log and
 * user-activity screens with their Intent extras, and formatting report data for display.
 * Attachment lists become URL arrays, comma-separated employee ids become an employee list plus a
 * joined name string, and report type codes (0, 1, 2) become titles, date ranges and
 * SharedPreferences keys. dealDiscussion moves log entries out of a discussion list and into the
 * static WorkReportDetailActivity.logItems, so that list is shared with the detail screen and is
 * rebuilt on each call that gets a non-empty list.
 */
package com.elvania.crm.util.workreport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.elvania.crm.activity.dynamic.UserDynamicActivity;
import com.elvania.crm.activity.workreport.WorkReportAttachmentActivity;
import com.elvania.crm.activity.workreport.WorkReportDetailActivity;
import com.elvania.crm.activity.workreport.WorkReportInputTextActivity;
import com.elvania.crm.activity.workreport.WorkReportLogActivity;
import com.elvania.crm.activity.workreport.WorkReportReplyApprovalActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.customer.CboValue;
import com.elvania.crm.data.model.dynamic.Dynamic;
import com.elvania.crm.data.model.workreport.WorkReporPeopleInfo;
import com.elvania.crm.data.model.workreport.WorkReportAttachment;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.attendance.AttendanceUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkReportUtil {
    private static final Logger logger = LoggerFactory.getLogger(WorkReportUtil.class);

    /**
     * SharedPreferences keys that getWorkSaveKey returns for the three report types.
     */
    public static final String WORK_REPORT_SUMMARY = "workReportSummary";
    public static final String WORK_REPORT_PLAN = "workReportPlan";
    public static final String WORK_REPORT_EXPERIENCE = "workReportExperience";

    /**
     * 跳转到输入文本界面
     *
     * @param fragment
     * @param activity
     * @param content
     * @param requestCode RequestCode
     */
    public static void toInputTextActivity(Fragment fragment, Activity activity, String content, int requestCode) {
        // The text is passed under "hasContent". The request code is also put into the Intent so
        // the input screen can read it. The fragment starts the screen, so the result arrives in
        // the fragment's onActivityResult, and the fragment must not be null.
        Intent intent = new Intent(activity, WorkReportInputTextActivity.class);
        intent.putExtra("hasContent", content);
        intent.putExtra("requestCode", requestCode);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * 跳转到审批回复
     * 
     * @param activity
     * @param requestCode
     */
    public static void toReplyApprovalActivity(Activity activity, int requestCode) {
        // The result comes back to this activity's onActivityResult under requestCode.
        Intent intent = new Intent(activity, WorkReportReplyApprovalActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 跳转到附件修改界面
     *
     * @param fragment
     * @param activity
     * @param attachments 附件信息
     * @param requestCode RequestCode
     * @param editable true 可以点击删除，加号 false 可以点击放大图片
     */
    public static void toWorkReportAttachmentActivity(Fragment fragment, Activity activity,
            ArrayList<WorkReportAttachment> attachments, int requestCode, boolean editable) {
        Intent i = new Intent(activity, WorkReportAttachmentActivity.class);
        i.putExtra("attachments", attachments);
        i.putExtra("editable", editable);
        // When a fragment is given it starts the screen, so the result goes to the fragment.
        // Otherwise the activity receives it.
        if (fragment != null) {
            fragment.startActivityForResult(i, requestCode);
        } else {
            activity.startActivityForResult(i, requestCode);
        }
    }
    
    /**
     * 返回图片链接地址
     * @param items
     * @return
     */
    public static String[] getUriArrayFromWorkReport(List<WorkReportAttachment> items) {
        // Returns null for a null list and an empty array for an empty list.
        String[] uris = null;
        if (items != null) {
            ArrayList<String> listUrl = new ArrayList<String>();
            for (WorkReportAttachment item : items) {
                String filePath = item.getFilePath();
                String mongodbFileId = item.getMongodbFileId();
                String fileUrl = item.getFileUrl();
                // Source order is filePath, then fileUrl, then a URL built from mongodbFileId. An
                // item with none of the three is skipped, so the array can be shorter than the
                // list and indexes may not line up.
                if (StringUtils.hasLength(filePath)) {
                    // 优先使用文件路径
                    listUrl.add(filePath);
                } else {
                    if (StringUtils.hasLength(fileUrl)) {
                        // 若附件的Url不为空，直接显示Url
                        listUrl.add(fileUrl);
                    } else if (StringUtils.hasLength(mongodbFileId)) {
                        // The URL is the base from Config.localize, a "/" and the file id.
                        String requestImageUrl = Config.localize("http://files.example");
                        String url = requestImageUrl + "/" + mongodbFileId;
                        listUrl.add(url);
                    }
                }
            }
            uris = listUrl.toArray(new String[0]);
        }
        return uris;
    }
    
    /**
     * 跳转到动态创建界面
     * 
     * @param activity
     * @param actionType
     * @param id
     * @param name
     * @param mDynamicType
     */
    public static void toDynamicCreateActivity(FragmentActivity activity, int actionType, Long id, String name,
            int mDynamicType) {
        // Sends the work-report item type, the id as both the String "groupId" and the Long "id",
        // and a CboValue labelled with the work-report type text.
        Intent intent = new Intent();
        intent.setClass(activity, WorkReportReplyApprovalActivity.class);
        intent.putExtra("actionType", actionType);
        intent.putExtra("groupTypeId", Common.ItemTypeEnum.Workreport.getValue());
        intent.putExtra("groupId", String.valueOf(id));
        intent.putExtra("groupName", name);
        intent.putExtra("mDynamicType", mDynamicType);
        intent.putExtra("id", id);
        intent.putExtra("topBarTitle", "工作报告");
        intent.putExtra("isDynamicOperationVisible", true);
        CboValue cboValue = new CboValue();
        cboValue.setLabel(Common.ItemTypeEnum.Workreport.getText());
        intent.putExtra("cboValue", cboValue);
        // mDynamicType is used both as an extra and as the request code for the result.
        activity.startActivityForResult(intent, mDynamicType);
    }
    
    /**
     * 跳转到工作报告日志界面
     * 
     * @param activity
     * @param id
     */
    public static void toLogActivity(FragmentActivity activity, Long id) {
        Intent intent = new Intent();
        intent.setClass(activity, WorkReportLogActivity.class);
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    /**
     * 工作报告评论人的动态
     *
     * @param context
     * @param userId
     */
    public static void toUserDynamicActivity(Context context, Long userId) {
        // A null userId opens nothing.
        if (userId != null) {
            Intent intent = new Intent(context, UserDynamicActivity.class);
            intent.putExtra("userId", userId);
            context.startActivity(intent);
        }
    }
    
    /**
     * 根据多个员工id返回员工列表和员工名
     * @param ids
     * @return
     */
    public static WorkReporPeopleInfo getEmployeeByIds(String ids){
        WorkReporPeopleInfo workReporPeopleInfo = null;
        
        // Returns null when ids is null or empty, otherwise an info object even if no employee is
        // found.
        if (StringUtils.hasLength(ids)) {
            String[] idArray = ids.split(",");
            if (idArray != null) {
                workReporPeopleInfo = new WorkReporPeopleInfo();
                //员工列表
                List<Employee> employeeList = new ArrayList<Employee>();
                //员工名
                StringBuilder names = new StringBuilder();
                //剩余的id数量
                int idLength = idArray.length;
                for (String id : idArray) {
                    idLength --;
                    // Each id must parse as a Long, or NumberFormatException is thrown. Ids whose
                    // employee is not found add nothing.
                    Employee employee = DataUtils.getEmployee(Long.valueOf(id));
                    if (employee != null) {
                        employeeList.add(employee);
                        String realName = employee.getRealName();
                        if (StringUtils.hasLength(realName)) {
                            names.append(realName);
                            // Example: "3,5" with both employees found gives "A,B". After "3" one
                            // id remains, so a comma is added, and after "5" none remain.
                            if (idLength > 0) {
                                names.append(",");
                            }
                        }
                    }
                }
                workReporPeopleInfo.setEmployeeList(employeeList);
                workReporPeopleInfo.setEmpName(names.toString());
            }
        }
        return workReporPeopleInfo;
    }

    public static String getWorkReportType(int type){
        String workReportType = "";
        // Titles come from string resources through the application singleton. Any type other than
        // 0, 1 or 2 returns "".
        Resources resource = MainApplication.getInstance().getContext().getResources();
        switch (type) {
        case 0:
            workReportType = resource.getString(R.string.work_report_title_daily);
            break;
        case 1:
            workReportType = resource.getString(R.string.work_report_title_weekly);
            break;
        case 2:
            workReportType = resource.getString(R.string.work_report_title_monthly);
            break;
        default:
            break;
        }
        return workReportType;
    }
    
    /**
     * 把日志从评论里区分出来
     * 
     * @param items
     * @return
     */
    public static List<Dynamic> dealDiscussion(List<Dynamic> items) {
        // A null or empty list is returned unchanged, and logItems keeps its earlier contents.
        if (items != null && items.size() != 0) {
            if (WorkReportDetailActivity.logItems == null) {
                WorkReportDetailActivity.logItems = new ArrayList<Dynamic>();
            }
            // Cleared on each call, so logItems holds only the logs from the latest list.
            WorkReportDetailActivity.logItems.clear();
            int i = 0;
            // i is not advanced after a removal, because the next element shifts into slot i.
            // Example: [comment, addWorkreport, viewWorkreport, comment] leaves items as [comment,
            // comment] and logItems with two entries.
            while (i < items.size()) {
                Dynamic dynamic = items.get(i);
                if ("addWorkreport".equals(dynamic.getItemTypeValue()) ||
                        "viewWorkreport".equals(dynamic.getItemTypeValue())) {
                    // 日志移出评论列表，下标不变
                    WorkReportDetailActivity.logItems.add(dynamic);
                    // remove(Object) drops the first element equal to dynamic and changes the
                    // caller's list in place.
                    items.remove(dynamic);
                } else {
                    i++;
                }
            }
        }
        return items;
    }

    /**
     * 根据类型显示工作报告日期
     *
     * @param workReportType 工作报告类型 日0 周1 月2
     * @param startTime      开始时间
     * @param endTime        结束时间
     * @return
     */
    public static String getWorkTime(int workReportType, String startTime, String endTime) {
        // Daily uses startTime cut at 10, weekly joins startTime and endTime each cut at 10 with
        // "~", and monthly uses startTime cut at 7. Other types return "".
        String repportTime = "";
        switch (workReportType) {
        case 0:
            repportTime = AttendanceUtil.subSting(startTime, 10);
            break;
        case 1:
            repportTime = AttendanceUtil.subSting(startTime, 10) + "~" + AttendanceUtil.subSting(endTime, 10);
            break;
        case 2:
            repportTime = AttendanceUtil.subSting(startTime, 7);
            break;
        default:
            break;
        }
        return repportTime;
    }

    /**
     * 根据类型显示工作报告日期
     *
     * @param workReportType 工作报告类型 日0 周1 月2
     * @param startTime      开始时间
     * @param endTime        结束时间
     * @return
     */
    public static String getWorkTime2(int workReportType, String startTime, String endTime) {
        String repportTime = "";
        switch (workReportType) {
        case 0:
            // When the first 4 characters match AttendanceUtil.getYear(), the 5..10 slice is used
            // so the year is left out. Otherwise the cut at 10 is used, as in getWorkTime.
            if (AttendanceUtil.getYear().equals(AttendanceUtil.subSting(startTime, 4))) {
                repportTime = AttendanceUtil.subSting(startTime, 5, 10);
            } else {
                repportTime = AttendanceUtil.subSting(startTime, 10);
            }
            break;
        case 1:
            // For weekly reports only endTime's year is checked, and that one result decides the
            // format of both ends of the range.
            if (AttendanceUtil.getYear().equals(AttendanceUtil.subSting(endTime, 4))) {
                repportTime = AttendanceUtil.subSting(startTime, 5, 10) + "~"
                        + AttendanceUtil.subSting(endTime, 5, 10);
            } else {
                repportTime = AttendanceUtil.subSting(startTime, 10) + "~" + AttendanceUtil.subSting(endTime, 10);
            }
            break;
        case 2:
            repportTime = AttendanceUtil.subSting(startTime, 7);
            break;
        default:
            break;
        }
        return repportTime;
    }
    
    /**
     * 返回新增、编辑时SharedPreferences保存的key
     * @param workReportType 工作报告类型
     * @return
     */
    public static String getWorkSaveKey(int workReportType){
        String saveKey;
        
        // 0 maps to the summary key, 1 to the plan key, and any other value, 2 or negative ones
        // included, to the experience key.
        if (workReportType == 0) {
            //工作总结
            saveKey = WORK_REPORT_SUMMARY;                    
        } else if (workReportType == 1) {
            //工作计划
            saveKey = WORK_REPORT_PLAN;
        } else {
            //工作心得
            saveKey = WORK_REPORT_EXPERIENCE;
        }
        return saveKey;
    }

}
