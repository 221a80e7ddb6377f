/*
 * Asks the server how a lead should become a customer, then shows the matching fragment. onCreate
 * reads "mTrailId" and calls createTrail. That method cancels any earlier check, shows a progress
 * dialog and posts the id and owner to the check-customer-type action. On success the retStatus
 * code goes to intentFragmet, which swaps the container for the fragment chosen by that code. Each
 * fragment receives the response, the employee id, the isSeach flag and the code in its bundle.
 * The request is cancelled when the activity is destroyed.
 */
package com.elvania.crm.activity.Trail;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.trail.TrailTransferInfo;
import com.elvania.crm.fragment.Trail.TrailCreateCustomerFragment;
import com.elvania.crm.fragment.Trail.TrailRepeatOwerCustomerFragment;
import com.elvania.crm.fragment.Trail.TrailRepeatSeasCustomerFragment;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class TrailTransferCustomerActivity extends CommonActivity {
    BaseEmptyView emptyView;

    private String trailId = "";
    /**
     * Passed to every fragment as "flag".
     */
    private boolean isSeach;
    private RequestResult<TrailTransferInfo> newTransferRequestResult;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.trail_transfer_customer);
        trailId = getIntent().getStringExtra("mTrailId");
        createTrail(trailId);
    }

    @Override
    protected int getLayoutResID() {

        return R.layout.trail_transfer_customer_activity;
    }

    @Override
    protected void findView() {
        super.findView();
    }

    @Override
    protected void setListener() {
        super.setListener();
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    private void createTrail(String id) {
        if (newTransferRequestResult != null) {
            newTransferRequestResult.cancle();
            newTransferRequestResult = null;
        }

        Map<String, String> paramsMap = new HashMap<String, String>();
        // The id is null if the intent lacked "mTrailId"; HashMap accepts null values.
        paramsMap.put("id", id);
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        if (paramsMap != null) {
            showDialog();
            // The reply is deserialized directly into TrailTransferInfo rather than a Result
            // wrapper.
            newTransferRequestResult = HttpRequestProxy.getInstance().request(TrailTransferInfo.class, R.string.action_trail_checkcustometype, paramsMap,
                    new SubRequestCallback<TrailTransferInfo>() {
                        @Override
                        public void success(TrailTransferInfo trailTransferInfo) {
                            try {
                                // A null retStatus shows no fragment and leaves the screen empty.
                                // The dialog is still dismissed in finally.
                                if (trailTransferInfo.getRetStatus() != null) {
                                    intentFragmet(trailTransferInfo.getRetStatus().getCode(), trailTransferInfo);
                                }
                            } catch (Exception e) {
                                logger.error("Exception: " + Utils.getStackTrace(e));
                            } finally {
                                dismissDialog();
                            }
                        }

                        @Override
                        public void responseError(int resultCode, String errorMessage) {
                            // Every outcome dismisses the dialog, so it never outlives the
                            // request.
                            dismissDialog();
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            dismissDialog();
                        }
                    }, true);
        }
    }


    /**
     * Code 0 shows the create-customer fragment. Codes 3 and 5 share
     * TrailRepeatOwerCustomerFragment, and codes 4 and 6 share TrailRepeatSeasCustomerFragment.
     * The "type" entry lets a shared fragment tell its two codes apart. Any other code leaves the
     * container untouched.
     */
    private void intentFragmet(int type, TrailTransferInfo customerInfo) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        switch (type) {
            case 0:
                TrailCreateCustomerFragment trailCreateCustomerFragment = TrailCreateCustomerFragment.newInstance();
                bundle.putSerializable("trailCustomerInfo", customerInfo);
                bundle.putLong("employeeId", employeeId);
                bundle.putBoolean("flag", isSeach);
                trailCreateCustomerFragment.setArguments(bundle);
                transaction.replace(R.id.trail_transfer_customer_flayout, trailCreateCustomerFragment);
                // commitAllowingStateLoss does not throw if the response arrives after the
                // activity saved its state, but the change can then be lost on restore.
                transaction.commitAllowingStateLoss();
                break;
            case 6:
                TrailRepeatSeasCustomerFragment trailRepeatSeasCustomerFragment = TrailRepeatSeasCustomerFragment.newInstance();
                bundle.putSerializable("trailCustomerInfo", customerInfo);
                bundle.putLong("employeeId", employeeId);
                bundle.putBoolean("flag", isSeach);
                trailRepeatSeasCustomerFragment.setArguments(bundle);
                transaction.replace(R.id.trail_transfer_customer_flayout, trailRepeatSeasCustomerFragment);
                transaction.commitAllowingStateLoss();
                break;
            case 3:
                TrailRepeatOwerCustomerFragment trailRepeatOtherFragment = TrailRepeatOwerCustomerFragment.newInstance();
                bundle.putSerializable("trailCustomerInfo", customerInfo);
                bundle.putLong("employeeId", employeeId);
                bundle.putBoolean("flag", isSeach);
                trailRepeatOtherFragment.setArguments(bundle);
                transaction.replace(R.id.trail_transfer_customer_flayout, trailRepeatOtherFragment);
                transaction.commitAllowingStateLoss();
                break;
            case 4:
                TrailRepeatSeasCustomerFragment trailRepeatSeasCustomerOtherFragment = TrailRepeatSeasCustomerFragment.newInstance();
                bundle.putSerializable("trailCustomerInfo", customerInfo);
                bundle.putLong("employeeId", employeeId);
                bundle.putBoolean("flag", isSeach);
                trailRepeatSeasCustomerOtherFragment.setArguments(bundle);
                transaction.replace(R.id.trail_transfer_customer_flayout, trailRepeatSeasCustomerOtherFragment);
                transaction.commitAllowingStateLoss();
                break;
            case 5:
                TrailRepeatOwerCustomerFragment trailRepeatOwerSeasFragment = TrailRepeatOwerCustomerFragment.newInstance();
                bundle.putSerializable("trailCustomerInfo", customerInfo);
                bundle.putLong("employeeId", employeeId);
                bundle.putBoolean("flag", isSeach);
                trailRepeatOwerSeasFragment.setArguments(bundle);
                transaction.replace(R.id.trail_transfer_customer_flayout, trailRepeatOwerSeasFragment);
                transaction.commitAllowingStateLoss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps a late callback from dismissing dialogs or committing fragments on
        // a destroyed activity.
        if (newTransferRequestResult != null) {
            newTransferRequestResult.cancle();
        }
    }
}
