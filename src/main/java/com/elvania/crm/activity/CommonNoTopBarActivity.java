/*
 * Base activity that inflates its layout and then calls the findView and setListener hooks, in
 * that order, so subclasses bind views before wiring listeners. It registers each instance with
 * MainApplication on create and unregisters it on destroy. It also owns a ToastUtil that the
 * showToast methods use.
 */
package com.elvania.crm.activity;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;

import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.util.ToastUtil;

import java.util.List;

public abstract class CommonNoTopBarActivity extends BaseActivity {

    protected abstract int getLayoutResID();

    private ToastUtil mToastUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        // setContentView has to come before findView, because findViewById only finds views in the
        // inflated layout.
        setContentView(getLayoutResID());

        findView();

        setListener();

        MainApplication.getInstance().addActivity(this);

        try {
            mToastUtil = new ToastUtil(getApplicationContext());
        } catch (Exception ex) {
            logger.error(ex.getStackTrace().toString());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mToastUtil != null) {
            mToastUtil.removeAll();
            mToastUtil = null;
        }
        MainApplication.getInstance().removeActivity(this.getClass().getName(), this.hashCode());
    }


    protected void findView() {
        
    }

    protected void setListener() {
        
    }

    /**
     * <p>
     * 描述：显示toast提示，页面结束或文本为空时不显示
     * </p>
     * 
     * @param text
     */
    protected void showToast(String text) {

        if (isFinishing()) {
            return;
        }

        if (TextUtils.isEmpty(text)) {
            return;
        }

        mToastUtil.showToast(text);
    }

    /**
     * <p>
     * 描述：提供的toast提示 可以设置不同的Toast对齐方式
     * </p>
     * 
     * @param text
     * @param gravity
     *            系统自带android.view.Gravity
     *            {Gravity.TOP,Gravity.BOTTOM,Gravity.CENTER
     *            ,Gravity.RIGHT,Gravity.LEFT}
     */
    protected void showToast(String text, int gravity) {

        if (isFinishing()) {
            return;
        }

        if (TextUtils.isEmpty(text)) {
            return;
        }

        mToastUtil.setGravity(gravity);
        mToastUtil.showToast(text);
    }

    /**
     * Unlike the string versions, this one has no empty check; only a finishing activity
     * suppresses the toast.
     */
    protected void showToast(int resId) {

        if (isFinishing()) {
            return;
        }

        mToastUtil.showToast(resId);
    }

    /**
     * <p>
     * 描述：本地分页总页数计算 默认每页20条
     * </p>
     * 
     * @param list
     * @return int
     */
    public int getLocalPageCount(List<?> list) {
        // Integer division by 20: 45 items give 2, 40 give 2, 19 give 0, and a null list gives 0.
        return list == null ? 0 : list.size() / 20;
    }

    /**
     * Returns null if the application, preferences or tenant is missing, or if the tenant has no
     * dbid; callers that unbox the Long must check for null first.
     */
    public Long getDbId() {
        Long dbid = null;
        MainApplication instance = MainApplication.getInstance();
        if (instance != null) {
            PrefercesService preferces = instance.getPreferces();
            if (preferces != null) {
                Tenant tenant = preferces.getTenant();
                if (tenant != null) {
                    dbid = tenant.getDbid();
                }
            }
        }
        return dbid;
    }

}
