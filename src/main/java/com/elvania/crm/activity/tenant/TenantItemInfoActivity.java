/*
 * Shows one quota of a TenantInfo, picked by the type extra, as a progress bar plus total, used
 * and remaining figures. initData reads the TenantInfo and type passed in, closing the screen when
 * the intent or the data is missing; calculateData sets titles, unit and the three numbers for
 * that type, and showData renders them. For call time a buy button opens BuyCallTimeActivity,
 * whose result either merges new quota limits into the held TenantInfo or triggers a refetch. A
 * merge or a successful refetch is then set as this screen's RESULT_OK result for the caller.
 */
package com.elvania.crm.activity.tenant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.Common.TenantInfoType;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.TenantInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class TenantItemInfoActivity extends CommonActivity implements OnClickListener {
  private ProgressBar progressBar;
  private TextView tvProgress;
  private TextView tvTotal;
  private TextView tvUsed;
  private TextView tvResidue;
  private TenantInfo tenantInfo;
  private RequestResult<TenantInfo> tenantInfoRequestResult;
  /**
   * Default only; initData replaces it with the type extra.
   */
  private TenantInfoType type = TenantInfoType.UserCount;
  private int maxProgress;
  private int progress;
  private String progressData;
  private String unit;
  private TextView totalTitle;
  private TextView usedTitle;
  private TextView residueTitle;
  /**
   * Figures for the current type: users and sends as counts, storage in MB, call time in minutes.
   * Residue is total minus used and goes negative when usage exceeds the limit.
   */
  private int totalData;
  private int usedData;
  private int residueData;
  private Button button;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTvLeft(0, R.mipmap.common_back);
    // initData leads to calculateData, which writes to the title views, so findView must have
    // assigned them during super.onCreate.
    initData();
  }

  private void initData() {
    Intent intent = getIntent();
    if (intent != null) {
      type = (TenantInfoType) intent.getSerializableExtra("type");
      tenantInfo = (TenantInfo) intent.getSerializableExtra("data");
      if (tenantInfo != null) {
        calculateData();
      } else {
        // Without a TenantInfo there is nothing to show, so the screen closes straight away, e.g.
        // when opened before the parent's first load succeeded.
        finish();
      }
    } else {
      finish();
    }
  }

  private void calculateData() {
    // Stays 0 when no case matches, which leaves the top bar title unchanged.
    int title = 0;
    switch (type) {
      case UserCount:
        totalTitle.setText(R.string.tenant_user_total);
        usedTitle.setText(R.string.tenant_user_current);
        residueTitle.setText(R.string.tenant_user_residue);
        title = R.string.tenant_user;
        unit = getResources().getString(R.string.unit_ge);
        // E.g. 10 allowed and 3 current users give residue 7.
        residueData = tenantInfo.getUserCount() - tenantInfo.getCurrentUserCount();
        totalData = tenantInfo.getUserCount();
        usedData = tenantInfo.getCurrentUserCount();
        break;
      case EdmSend:
        totalTitle.setText(R.string.tenant_edm_total);
        usedTitle.setText(R.string.tenant_edm_sent);
        residueTitle.setText(R.string.tenant_edm_residue);
        title = R.string.tenant_edm;
        unit = getResources().getString(R.string.unit_feng);
        residueData = tenantInfo.getApplyCount() - tenantInfo.getCurrentApplyCount();
        totalData = tenantInfo.getApplyCount();
        usedData = tenantInfo.getCurrentApplyCount();
        break;
      case Storage:
        totalTitle.setText(R.string.tenant_storage_total);
        usedTitle.setText(R.string.tenant_used);
        residueTitle.setText(R.string.tenant_unUsed);
        title = R.string.tenant_storage;
        unit = "MB";
        // The limit is held in GB and converted to MB so used and total share one unit, e.g. 10 GB
        // becomes 10240 MB.
        totalData = tenantInfo.getStorage() * 1024;
        usedData = tenantInfo.getCurrentStroageInt();
        residueData = totalData - usedData;
        break;
      case CallTime:
        totalTitle.setText(R.string.tenant_call_time_total);
        usedTitle.setText(R.string.tenant_used);
        residueTitle.setText(R.string.tenant_unUsed);
        title = R.string.tenant_call_time;
        unit = getResources().getString(R.string.minute);
        totalData = tenantInfo.getCallDuration();
        // used duration is in seconds, shown as whole minutes rounded up
        usedData = (int) Math.ceil((float) tenantInfo.getUsedDuration() / 60);
        // E.g. a 100-minute quota with 125 seconds used gives 3 used and 97 remaining.
        residueData = totalData - usedData;
        break;
      default:
        break;
    }

    if (title != 0) {
      getTopbarTitle().setText(title);
    }
    showData();
  }

  private void showData() {
    // The bar's max and progress take the same unit as the figures, so storage compares MB with
    // MB.
    progressBar.setMax(totalData);
    progressBar.setProgress(usedData);
    if (type == TenantInfoType.Storage) {
      // Storage text uses the model's own formatted used value against the GB limit, not the MB
      // figures computed above.
      progressData = tenantInfo.getCurrentStorageWithUnit() + "/" + tenantInfo.getStorage() + "GB";
      tvProgress.setText(progressData);
      tvTotal.setText(Utils.thousandBitSep(tenantInfo.getStorage()) + "GB");
      tvUsed.setText(tenantInfo.getCurrentStorageWithUnit());

      String residueDataUnit;
      // Below 1024 MB the remainder stays in MB; from 1024 up it is shown in GB with three
      // decimals, e.g. 1536 MB becomes 1.500GB. A negative remainder also takes the MB branch.
      if (residueData < 1024) {
        residueDataUnit = residueData + "MB";
      } else {
        float residueDataGb = ((float) residueData) / 1024;
        DecimalFormat format = new DecimalFormat("0.000");
        residueDataUnit = format.format(residueDataGb) + "GB";
      }
      tvResidue.setText(residueDataUnit);
    } else {
      progressData = Utils.thousandBitSep(usedData) + "/" + Utils.thousandBitSep(totalData);
      tvProgress.setText(progressData);
      tvTotal.setText(Utils.thousandBitSep(totalData) + unit);
      tvUsed.setText(Utils.thousandBitSep(usedData) + unit);
      tvResidue.setText(Utils.thousandBitSep(residueData) + unit);
    }
    // Only call time can be bought, so the buy button is shown for that type alone.
    if (type == TenantInfoType.CallTime) {
      button.setVisibility(View.VISIBLE);
      button.setText(R.string.buy);
    } else {
      button.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any RESULT_OK is handled regardless of request code; the only screen started for a result
    // here is BuyCallTimeActivity.
    if (resultCode == Activity.RESULT_OK) {
      if (data != null) {
        TenantInfo tenantInfo = (TenantInfo) data.getSerializableExtra("data");
        // Only limits and the service period are copied over; the held usage counts are kept, and
        // the figures are recalculated from the merged object.
        if (tenantInfo != null && this.tenantInfo != null) {
          this.tenantInfo.setApplyCount(tenantInfo.getApplyCount());
          this.tenantInfo.setUserCount(tenantInfo.getUserCount());
          this.tenantInfo.setStorage(tenantInfo.getStorage());
          this.tenantInfo.setCallDuration(tenantInfo.getCallDuration());
          this.tenantInfo.setStartTime(tenantInfo.getStartTime());
          this.tenantInfo.setEndTime(tenantInfo.getEndTime());
          calculateData();
          // The intent goes back as this screen's result, so the parent sees RESULT_OK with a
          // TenantInfo under the call-time request code it used to open this screen.
          data.putExtra("data", tenantInfo);
          setResult(RESULT_OK, data);
          return;
        }
      }
      // RESULT_OK without usable data falls back to a fresh fetch.
      loadData();
    }
  }

  private void loadData() {
    showDialog();
    // Cancelling the previous request keeps two responses from both overwriting tenantInfo.
    if (tenantInfoRequestResult != null) {
      tenantInfoRequestResult.cancle();
    }
    Map<String, String> paramsMap = new HashMap<String, String>();
    paramsMap.put("userId", "" + DataUtils.getUserId());
    Type type = new TypeToken<Result<TenantInfo>>() {}.getType();
    tenantInfoRequestResult =
        HttpRequestProxy.getInstance().request(type, R.string.action_tenant_info, paramsMap, new SubRequestCallback<TenantInfo>() {

          @Override
          public void success(TenantInfo tenantInfo) {
            dismissDialog();
            // The fetched object replaces the held one entirely, usage included.
            TenantItemInfoActivity.this.tenantInfo = tenantInfo;
            calculateData();
            // Setting the result here lets the parent adopt the fresh data when this screen
            // closes, with no fetch of its own.
            Intent intent = new Intent();
            intent.putExtra("data", tenantInfo);
            setResult(RESULT_OK, intent);
          }

          @Override
          public void responseError(int resultCode, String errorMessage) {
            // On failure only the dialog is dismissed; the previous figures stay and no new result
            // is set.
            dismissDialog();
          }

          @Override
          public void serverFailure(RetrofitError error) {
            dismissDialog();
          }
        }, true);
  }

  @Override
  protected void findView() {
    super.findView();

    progressBar = (ProgressBar) findViewById(R.id.tenantinfo_item_progress);
    tvProgress = (TextView) findViewById(R.id.tenantinfo_item_value);
    tvTotal = (TextView) findViewById(R.id.tenantinfo_item_total);
    tvUsed = (TextView) findViewById(R.id.tenantinfo_item_current);
    tvResidue = (TextView) findViewById(R.id.tenantinfo_item_residue);
    totalTitle = (TextView) findViewById(R.id.tenantinfo_total_title);
    usedTitle = (TextView) findViewById(R.id.tenantinfo_used_title);
    residueTitle = (TextView) findViewById(R.id.tenantinfo_residue_title);
    button = (Button) findViewById(R.id.btn_buy);
  }

  @Override
  protected void setListener() {
    super.setListener();
    button.setOnClickListener(this);
  }

  @Override
  protected void onTvLeftClick() {
    finish();
  }

  @Override
  protected int getLayoutResID() {
    return R.layout.activity_tenantinfo_item;
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_buy:
        // The button is hidden for other types, and this check keeps a click from opening the
        // purchase screen for them anyway.
        if (type == TenantInfoType.CallTime) {
          Intent intent = new Intent(this, BuyCallTimeActivity.class);
          startActivityForResult(intent, TenantInfoType.CallTime.getValue());
        }
        break;
      default:

        break;
    }
  }
}
