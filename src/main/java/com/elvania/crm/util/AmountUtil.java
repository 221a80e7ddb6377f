package com.elvania.crm.util;

import android.app.Activity;
import android.content.SharedPreferences;

import com.elvania.crm.storage.MainApplication;

/**
 * Shared intent-extra keys, request codes and guide-page flags used across screens; values here
 * act as contracts with whoever reads them, so changing one breaks the matching reader.
 */
public class AmountUtil {
    /**
     * 应用体验类型标识
     */
    public static final int EXPERIENCE_LOGIN_TYPE = 100; //登陆体验类型
    public static final int EXPERIENCE_REGISTER_TYPE=101;//注册登陆体验类型
    public static final String TITLE = "title";
    public static final String TYPE = "type";
    public static final String DATA = "data";
    public static final String FLAG = "flag";
    public static final String FILTER = "filter";
    public static final String NAME = "name";
    public static final String POSITION = "position";
    public static final String MODULE = "module";

    public static final String CONTRACTID = "contractId";

    /**
     * 列表高级搜索回调
     */
    public static final int FILTER_SORT_TYPE = 10000;
    //高级筛选
    public static final int RESULT_TYPE_FILTER = FILTER_SORT_TYPE + 2;

    //简单筛选/排序
    public static final int FILTER_CUSTOM_TYPE = 20001;

    public static final int SEL_EMP_PEOPLE = 60;


    public static final int FILTER_ALL = 20002; //排序

    public static final int FILTER_MORE = 20003;

    public static final int SEARCH_CALL_TYPE = 30000; //搜索
    /**
     * 30000 + 1 = 30001.
     */
    public static final int SEARCH_OPPO_TYPE = 30000 + 1; //搜索商机
    /**
     * 30000 + 2 = 30002, the same value as SEARCH_TYPE_CONTRACT, so a receiver cannot tell these
     * two apart by code alone.
     */
    public static final int SEARCH_PHONE_TYPE = 30000 + 2; //搜索电话号码
    /**
     * 30000 + 3 = 30003.
     */
    public static final int SEARCH_TYPE_MARKET_ACT=30000+3;//搜索营销

    /**
     * Equals SEARCH_PHONE_TYPE (30002); a switch holding both as case labels would not compile.
     */
    public static final int SEARCH_TYPE_CONTRACT = 30000+2;


    public static final String IS_DRAF = "isDraf"; //草稿标记

    /* 参数参数 */
    public static final String ID = "id";
    public static final String LAT = "lat";
    public static final String LNG = "lng";
    public static final String UNIT = "unit";
    public static final String PERIOD = "period";


    public static final String ISEDIT = "isEdit"; //是否编辑

    public static final String CONTACTID = "contactId";
    public static final String CONTACTNAME = "contactName";

    public static final String CUSTOMERID = "customerId";
    public static final String CUSTOMERNAME = "customerName";

    public static final String IS_HIGHSEA = "isHighSea";


    public static final String REASON = "reason";

    public static final String POOLID = "poolId";

    public static final String OPPO_WIN_ID = "oppoWinId";

    public static final String CONSTANT_OWNERID = "CONSTANT_OWNERID";

    public static final String ALL_DATA = "all_data";

    public static final String SEL_DATA = "sel_data";

    /**
     * 从签到添加客户过来得参数
     */
    public static final String ISSIGINADDCUST = "isSiginAddCust";
    public static final String ISADDOPPODIALOG = "isAddOppoDialog";
    public static final String WORKIDLIST = "workIdList";


    /**
     * Returns whether the guide identified by name was already shown, and marks it as shown on the
     * first call. So the first call returns false and every later call returns true; calling it
     * just to check the flag consumes the first showing.
     */
    public static boolean isGuideShow(String name) {
        boolean isShowed = false;
        SharedPreferences share = MainApplication.getInstance().getContext().getSharedPreferences(GuideShare.NAME, Activity.MODE_PRIVATE);
        isShowed = share.getBoolean(name, false);
        if (!isShowed) {
            // commit() writes synchronously so the flag is stored before the method returns.
            share.edit().putBoolean(name, true).commit();
        }
        return isShowed;
    }

    /**
     * 引导页第几页点击显示
     */
    public static final class GuideShare {
        public static final String NAME = "GuideShare";
        public static final String GUIDE_MARKET_LIST = "guide_market_list";//营销活动列表页

        public static final String GUIDE_MARKET_CREATE_LIST = "guide_market_create_list";//营销活动步骤页面
        public static final String GUIDE_CREAT_WORKREPORT = "guide_creat_workreport";//写工作报告

        public static final String GUIDE_WORKREPORT_DETAIL = "guide_workreport_detail";//工作报告详情

        public static final String GUIDE_WORKREPORT_LIST = "guide_workreport_list";//工作报告列表

        public static final String GUIDE_APPROVAL = "guide_approval";

        public static final String GUIDE_USER = "guide_user";//我规则

        public static final String GUIDE_SETTING = "guide_seting";//设置页面

        public static final String GUIDE_IM_PAGE = "guide_im_page";//消息列表页面

        public static final String GUIDE_CUSTOMER_LIST = "guide_customer_list";//客户列表页面

        public static final String GUIDE_CIRCLE_PAGE = "guide_circle_page";//圈子主页

        public static final String GUIDE_WRITE_DYNAMIC = "guide_write_dynamic";//圈子写动态

        public static final String GUIDE_CALL_HISTORY = "guide_call_history";//通话记录

        public static final String GUIDE_ATTENDANCE = "attendance_guide";// 考勤

        public static final String GUIDE_ATTENDANCE_LIST = "attendance_list_guide"; //打卡记录
    }

}
