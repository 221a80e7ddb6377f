package com.elvania.crm.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.netease.helper.IMManager;
import com.netease.runnable.IMFileUpload;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.AuthzApp;
import com.elvania.crm.data.model.ManageUser;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.data.model.UserDetail;
import com.elvania.crm.data.model.customer.saas.Right;
import com.elvania.crm.data.model.dynamic.Topic;
import com.elvania.crm.data.model.dynamic.TopicType;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.service.LogoutService;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.storage.dao.AuthzAppDaoImpl;
import com.elvania.crm.storage.dao.ManageUserDaoImpl;
import com.elvania.crm.storage.dao.RightDaoImpl;
import com.elvania.crm.storage.dao.TenantDaoImpl;
import com.elvania.crm.storage.dao.UserDetailDaoImpl;
import com.elvania.crm.storage.dao.dynamic.TopicDaoImpl;
import com.elvania.crm.storage.dao.dynamic.TopicTypeDaoImpl;
import com.elvania.crm.util.dynamic.DynamicUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs logout cleanup on a background thread and reports completion through the static handler.
 */
public class CleanLoginDataUtil {

	public static CleanCallBack cleanCallBack;

    public static void cleanLoginData(final Context mContext, CleanCallBack callBack){
    	// Kept in a static field; a later call replaces the callback of an earlier one.
    	cleanCallBack = callBack;
    	
    	new Thread(new Runnable() {
            String loginCode;

            @Override
            public void run() {
                try {
                    HttpRequestProxy.getInstance().shutdownThreadPool();

                    //清除筛选条件
                    SharedPreferences tasFilterPreferences = mContext.getSharedPreferences("TaskListFilter", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = tasFilterPreferences.edit();
                    editor.clear();
                    editor.commit();

                    //登出网易云信
                    IMManager.logoutIM();

                    //删除消息队列
                    IMFileUpload.clearFileUploadQue();

                    NotificationUtils.getInstance().getNotificationManager().cancelAll();

                    //移除所有的任务提醒
                    TaskAlarmManager.cancelTaskAlarm();

                    PrefercesService preferces = MainApplication.getInstance().getPreferces();

                    // Read before clearModelUser, which would remove it; LogoutService needs this
                    // code.
                    loginCode = preferces.getLogin().getCode();

                    //物理删除
                    preferces.clearModelUser();
                    
                    Intent logoutIntent = new Intent(mContext, LogoutService.class);
                    logoutIntent.putExtra("code", loginCode);
                    mContext.startService(logoutIntent);

                    //关闭朋友线程
                    DynamicUtil.shutdown();

                    //重新登录时需要清理朋友线程的本地数据库，避免多用户间数据不统一
                    DynamicUtil.deleteAllDynamic();
                    
                    //清除本地数据库数据
                    DBHelper dbHelper = DBHelper.getInstance();
                    ((TenantDaoImpl) dbHelper.getDao(Tenant.class)).deleteAll();
                    ((ManageUserDaoImpl) dbHelper.getDao(ManageUser.class)).deleteAll();
                    ((RightDaoImpl) dbHelper.getDao(Right.class)).deleteAll();

                    ((TopicTypeDaoImpl) dbHelper.getDao(TopicType.class)).deleteAll();
                    ((TopicDaoImpl) dbHelper.getDao(Topic.class)).deleteAll();

                    ((UserDetailDaoImpl) dbHelper.getDao(UserDetail.class)).deleteAll();
                    
                    ((AuthzAppDaoImpl) dbHelper.getDao(AuthzApp.class)).deleteAuthzApps();
                    
                    //清除sharePreference
                    Config.clearPreferces();
                    // The callback is sent on both success and failure, so the caller always
                    // continues its logout flow.
                    handler.sendEmptyMessage(0);
                } catch (Exception exception) {
                    recordError(exception);
                    handler.sendEmptyMessage(0);
                } finally {
                    HttpUtil.releaseResource();
                    RequestTaskUtil.clearResource();
                }
            }
        }).start();
    }
    
    /**
     * Created without an explicit Looper, so it binds to the thread that loads this class;
     * callbacks run there, normally the main thread.
     */
    public static Handler handler = new Handler(){
    	public void handleMessage(Message msg) {
    		if(cleanCallBack!=null){
    			cleanCallBack.cleanBack();
    		}
    	}
    };
	

	public static interface CleanCallBack{
		public void cleanBack();
	}

    public static void recordError(Exception exception) {
        Logger logger = LoggerFactory.getLogger(MainApplication.class);

        logger.error(Utils.getStackTrace(exception));
    }
}
