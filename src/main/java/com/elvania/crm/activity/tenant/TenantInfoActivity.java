/*
 * Shows the tenant's subscription quotas (service end time, users, EDM sends, storage and call
 * minutes) as used/total summaries, fetched from the tenant-info action for the current user.
 * loadData moves the empty view through its loading, content or error states and stores the
 * fetched TenantInfo, which showData then renders; tapping the error view retries. Each quota row
 * opens a detail screen with the held TenantInfo and a type, using the type's value as the request
 * code. Only the call-time result is handled: a returned TenantInfo replaces the held one and is
 * redrawn, otherwise the data is fetched again.
 */
package com.elvania.crm.activity.tenant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.TenantInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.BaseEmptyView.EmptyViewListener;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class TenantInfoActivity extends CommonActivity implements OnClickListener {
  private TextView tvServiceTime;
  private TextView tvUserCount;
  private TextView tvEdm;
  private TextView tvStorage;
  private TextView tvCall;
  /**
   * Latest tenant data, either fetched by loadData or handed back from the call-time detail
   * screen; null until one of those succeeds, and passed as-is to every detail screen.
   */
  private TenantInfo tenantInfo;
  /**
   * Handle of the current tenant-info request, kept so a new load or onDestroy can cancel it.
   */
  private RequestResult<TenantInfo> tenantInfoRequestResult;
  private BasicEmptyView emptyView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTvLeft(0, R.mipmap.common_back);
    getTopbarTitle().setText(R.string.tenant_info);
    // loadData drives emptyView, so findView must already have assigned it by the time
    // super.onCreate returns.
    loadData();
  }

  private void showData() {
    // A null here, e.g. from a result intent without a data extra, shows the empty state instead
    // of the figures.
    if (tenantInfo == null) {
      emptyView.showEmpty();
    } else {
      // The EDM row is only ever hidden in this class, never shown again, so once hidden it stays
      // hidden for this screen's lifetime.
      if (!DataUtils.isEDMUsable()) {
        findViewById(R.id.tenant_edm).setVisibility(View.GONE);
      }
      tvServiceTime.setText(tenantInfo.getEndTime());
      // Each quota reads as current/limit followed by a unit string, e.g. 3 current and 10 allowed
      // users give "3/10" plus the unit.
      tvUserCount.setText(tenantInfo.getCurrentUserCount() + "/" + tenantInfo.getUserCount()
          + getResources().getString(R.string.unit_ge));
      tvEdm.setText(Utils.thousandBitSep(tenantInfo.getCurrentApplyCount()) + "/"
          + Utils.thousandBitSep(tenantInfo.getApplyCount()) + getResources().getString(R.string.unit_feng));

      // Used storage comes preformatted with its own unit from the model, while the limit is a
      // whole number of GB passed through the thousands separator.
      String usedStorage = tenantInfo.getCurrentStorageWithUnit();
      tvStorage.setText(usedStorage + "/" + Utils.thousandBitSep(tenantInfo.getStorage()) + "GB");

      // used duration is in seconds, shown as whole minutes rounded up
      int usedCallTime = (int) Math.ceil((float) tenantInfo.getUsedDuration() / 60);
      // E.g. 125 seconds used becomes ceil(2.083) = 3 minutes, shown against the call-minute
      // limit.
      tvCall.setText(Utils.thousandBitSep(usedCallTime) + "/" + Utils.thousandBitSep(tenantInfo.getCallDuration())
          + getResources().getString(R.string.minute));
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the call-time detail screen's result is acted on; the other detail screens are opened
    // with their own request codes, which fall through here.
    if (resultCode == Activity.RESULT_OK && requestCode == Common.TenantInfoType.CallTime.getValue()) {
      if (data != null) {
        // The detail screen returns a TenantInfo, which replaces the held one so no extra fetch is
        // needed.
        tenantInfo = (TenantInfo) data.getSerializableExtra("data");
        showData();
      } else {
        // An OK result without an intent leaves no data to use, so the tenant info is fetched
        // again.
        loadData();
      }
    }
  }

  private void loadData() {
    emptyView.showLoading();
    // Cancelling the previous request first keeps a retry or a result-driven reload from having
    // two responses race to overwrite tenantInfo.
    if (tenantInfoRequestResult != null) {
      tenantInfoRequestResult.cancle();
    }
    Map<String, String> paramsMap = new HashMap<String, String>();
    // The only parameter is the current user id, turned into a string by concatenation.
    paramsMap.put("userId", "" + DataUtils.getUserId());
    tenantInfoRequestResult =
        HttpRequestProxy.getInstance().request(new TypeToken<Result<TenantInfo>>() {
        }.getType(), R.string.action_tenant_info, paramsMap, new SubRequestCallback<TenantInfo>() {

          @Override
          public void success(TenantInfo tenantInfo) {
            // Content is shown before showData so that its empty-state switch for null data can
            // still override it.
            emptyView.showContent();
            TenantInfoActivity.this.tenantInfo = tenantInfo;
            showData();
          }

          @Override
          public void responseError(int resultCode, String errorMessage) {
            // Both failure kinds show the error view, whose click retries through the listener set
            // in findView.
            emptyView.showError();
          }

          @Override
          public void serverFailure(RetrofitError error) {
            emptyView.showError();
          }
        }, true);
  }

  @Override
  protected void findView() {
    super.findView();

    tvServiceTime = (TextView) findViewById(R.id.tenant_service_time_value);
    tvUserCount = (TextView) findViewById(R.id.tenantinfo_user_count);
    tvEdm = (TextView) findViewById(R.id.tenantinfo_edm_count);
    tvStorage = (TextView) findViewById(R.id.tenantinfo_storage_value);
    tvCall = (TextView) findViewById(R.id.tenantinfo_call_time);
    emptyView = (BasicEmptyView) findViewById(R.id.emptyView);
    // Tapping the error view reruns loadData, which cancels any pending request first.
    emptyView.setEmptyViewListener(new EmptyViewListener() {
      @Override
      public void onErrorViewClick(BaseEmptyView emptyView) {
        loadData();
      }
    });
  }

  @Override
  protected void setListener() {
    super.setListener();

    findViewById(R.id.tenant_service_time).setOnClickListener(this);
    findViewById(R.id.tenant_user).setOnClickListener(this);
    findViewById(R.id.tenant_edm).setOnClickListener(this);
    findViewById(R.id.tenant_storage).setOnClickListener(this);
    findViewById(R.id.tenant_call).setOnClickListener(this);
  }

  @Override
  protected void onTvLeftClick() {
    finish();
  }

  @Override
  protected int getLayoutResID() {
    return R.layout.activity_tenantinfo;
  }

  @Override
  public void onClick(View v) {
    Intent intent;
    switch (v.getId()) {
      case R.id.tenant_service_time:
        MobclickAgent.onEvent(this, "at_service_time");
        intent = new Intent(this, ServiceTimeActivity.class);
        intent.putExtra("data", tenantInfo);
        // A negative request code means Android delivers no result for the service-time screen, so
        // onActivityResult never sees it.
        startActivityForResult(intent, -1);
        break;
      case R.id.tenant_user:
        MobclickAgent.onEvent(this, "at_Number_of_users");
        intent = new Intent(this, TenantItemInfoActivity.class);
        // Every detail row passes the held TenantInfo, which is null until a load succeeds;
        // TenantItemInfoActivity then finishes at once.
        intent.putExtra("data", tenantInfo);
        intent.putExtra("type", Common.TenantInfoType.UserCount);
        // The request code is the type's own value, which lets onActivityResult tell the call-time
        // result apart.
        startActivityForResult(intent, Common.TenantInfoType.UserCount.getValue());
        break;
      case R.id.tenant_edm:
        MobclickAgent.onEvent(this, "at_EDM_transmission_rate");
        intent = new Intent(this, TenantItemInfoActivity.class);
        intent.putExtra("data", tenantInfo);
        intent.putExtra("type", Common.TenantInfoType.EdmSend);
        startActivityForResult(intent, Common.TenantInfoType.EdmSend.getValue());
        break;
      case R.id.tenant_storage:
        MobclickAgent.onEvent(this, "at_storage_space");
        intent = new Intent(this, TenantItemInfoActivity.class);
        intent.putExtra("data", tenantInfo);
        intent.putExtra("type", Common.TenantInfoType.Storage);
        startActivityForResult(intent, Common.TenantInfoType.Storage.getValue());
        break;
      case R.id.tenant_call:
        MobclickAgent.onEvent(this, "at_Domestic_call_time");
        intent = new Intent(this, TenantItemInfoActivity.class);
        intent.putExtra("data", tenantInfo);
        intent.putExtra("type", Common.TenantInfoType.CallTime);
        startActivityForResult(intent, Common.TenantInfoType.CallTime.getValue());
        break;
      default:
        break;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancels any in-flight request when the screen is destroyed and drops the handle.
    if (tenantInfoRequestResult != null) {
      tenantInfoRequestResult.cancle();
      tenantInfoRequestResult = null;
    }
  }

}
