/*
 * Two static helpers for trail screens: a confirm dialog that offers to create an opportunity for
 * a customer and opens OppoCreatActivity when confirmed, and a map lookup that tolerates a null
 * map or a missing key.
 */
package com.elvania.crm.util.trail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.elvania.crm.activity.opportunity.OppoCreatActivity;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.util.Map;

public class TrailUtil {

    /**
     * 是否新增商机的dialog
     */
    public static void addOppoDialog(final Context mContext, final String customName, final String customId, DialogInterface.OnDismissListener listener) {
        // The cast needs mContext to be a FragmentActivity, otherwise ClassCastException is thrown
        // before any dialog appears.
        final ConfirmDialog confirmDialog = new ConfirmDialog((FragmentActivity) mContext);
        confirmDialog.setCenter(true);
        confirmDialog.setmCancelText(mContext.getResources().getString(R.string.trail_add_cancel));
        confirmDialog.setmConfirmText(mContext.getResources().getString(R.string.trail_add_sure));
        confirmDialog.setMessageText(mContext.getString(R.string.trail_tip_add_oppo));
        confirmDialog.setDismissListener(listener);
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the customer id and name as the extras "customerId" and "customerName",
                // starts the screen, then dismisses the dialog.
                Intent intent = new Intent(mContext, OppoCreatActivity.class);
                intent.putExtra("customerId", customId);
                intent.putExtra("customerName", customName);
                mContext.startActivity(intent);
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * 获取值
     */
    public static String getEntryValus(Map<String, String> entryMap, String keyMap) {
        // Returns "" when the map is null or lacks the key; a key that is present but mapped to
        // null returns null.
        String value = "";
        if (entryMap != null && entryMap.containsKey(keyMap)) {
            value = entryMap.get(keyMap);

        }
        return value;
    }
}
