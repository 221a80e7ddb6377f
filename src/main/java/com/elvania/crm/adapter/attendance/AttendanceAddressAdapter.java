/*
 * Shows attendance addresses in a swipeable list, where each row shows the local address and site
 * text and a swipe reveals a delete action. A delete runs in this order: the action click opens a
 * confirm dialog, the confirm button starts a server request with the item id, and on success the
 * item is removed. The adapter works on the list passed to it by reference. After each removal it
 * copies the remaining items into the static AttendanceCheckingInActivity.addrInfoList, which
 * keeps the two lists in step.
 */
package com.elvania.crm.adapter.attendance;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.elvania.crm.activity.attendance.AttendanceCheckingInActivity;
import com.elvania.crm.data.model.attendance.AttendanceAddressInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class AttendanceAddressAdapter extends SwipeLayoutAdapter<AttendanceAddressInfo> {

    /**
     * Tracks the one delete request currently pending, so that a new delete can cancel it before
     * starting its own.
     */
    private RequestResult<Object> delAttendAddrRequestResult;

    /**
     * The list is stored by reference, not copied, so removals made here also change the caller's
     * list.
     */
    public AttendanceAddressAdapter(Context context, List<AttendanceAddressInfo> items) {
        // Passes the row layout, the action layout and the full window width to the superclass.
        super(context, R.layout.attendance_address_list_item, R.layout.customer_list_action2, DisplayUtil.getWindowWidth());
        mContext = context;
        this.items = items;
    }

    @Override
    public void setContentView(View contentView, int position, HorizontalScrollView scrollView) {
        super.setContentView(contentView, position, scrollView);
        TextView tvName = (TextView) contentView.findViewById(R.id.attendance_address_list_name);
        TextView tvAddr = (TextView) contentView.findViewById(R.id.attendance_address_list_addr);
        // The name field shows getLocalAddr and the address field shows getSite, which is not the
        // order the view names suggest.
        final AttendanceAddressInfo addressInfo = getItem(position);
        tvName.setText(addressInfo.getLocalAddr());
        tvAddr.setText(addressInfo.getSite());
    }
    
    @Override
    public void setActionView(View actionView, int position, HorizontalScrollView scrollView) {
        // The item is captured as final so that the click listener deletes the item bound to this
        // row when the listener was set.
        final AttendanceAddressInfo addressInfo = getItem(position);
        TextView delTv = (TextView) actionView.findViewById(R.id.action_2);
        delTv.setVisibility(View.VISIBLE);
        delTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delDialog(addressInfo);
            }
        });
    }
    
    private void delDialog(final AttendanceAddressInfo addressInfo) {
        // The cast requires the context to be a FragmentActivity, and any other Context throws
        // ClassCastException here.
        final ConfirmDialog cd = new ConfirmDialog((FragmentActivity) mContext);
        cd.setMessageText(mContext.getResources().getString(R.string.attendance_delete_message));
        cd.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm dialog is closed before the request starts, so it does not stay
                // under the progress dialog.
                cd.dismiss();
                delAttendanceAddr(addressInfo);
            }
        });
        cd.show();
    }
    
    private void delAttendanceAddr(final AttendanceAddressInfo addressInfo) {
        // A previous pending delete is cancelled and cleared, so only the latest request can reach
        // its callbacks.
        if (delAttendAddrRequestResult != null) {
            delAttendAddrRequestResult.cancle();
            delAttendAddrRequestResult = null;
        }
        Utils.showDialog(null);
        Map<String, String> paramsMap = new HashMap<String, String>();
        // The id is sent as a string through concatenation, so an id of 42 becomes "42".
        paramsMap.put("id", "" + addressInfo.getId());
        delAttendAddrRequestResult = HttpRequestProxy
                .getInstance().request(Object.class,
                        R.string.action_attendance_signinSetting_delete, paramsMap,
                        new SubRequestCallback<Object>() {
                            @Override
                            public void success(Object obj) {
                                // The finally block closes the progress dialog even if the toast
                                // or the removal throws; such an exception is only printed.
                                try {
                                    Utils.showToast(R.string.common_delete_success);
                                    removeItem(addressInfo);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    Utils.dismissDialog();
                                }
                            }

                            @Override
                            public void responseError(int status, String msg) {
                                // On an error status the progress dialog is closed and the item
                                // stays in the list.
                                Utils.dismissDialog();
                            }

                            @Override
                            public void serverFailure(RetrofitError arg0) {
                                // A transport failure is handled like an error status: the dialog
                                // closes and nothing is removed.
                                Utils.dismissDialog();
                            }

                        }, new Boolean[] {true});
    }


    @Override
    public int getCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public AttendanceAddressInfo getItem(int position) {
        // There is no null check, so this relies on callers using positions below getCount.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids can't tell rows apart.
        return 0;
    }

    /**
     * The list is replaced by reference and the view refreshed; unlike removeItem, this does not
     * update AttendanceCheckingInActivity.addrInfoList.
     */
    public void setItems(List<AttendanceAddressInfo> addressInfos) {
        this.items = addressInfos;
        notifyDataSetChanged();
    }

    @Override
    public void removeItem(AttendanceAddressInfo item) {
        // When items is null nothing happens, not even a refresh.
        if (items != null) {
            items.remove(item);
            if (AttendanceCheckingInActivity.addrInfoList == null) {
                AttendanceCheckingInActivity.addrInfoList = new ArrayList<AttendanceAddressInfo>();
            }
            // The static list is created if needed and rebuilt from the remaining items. For
            // example, removing B from [A, B, C] leaves addrInfoList as [A, C].
            AttendanceCheckingInActivity.addrInfoList.clear();
            if (items != null) {
                AttendanceCheckingInActivity.addrInfoList.addAll(items);
            }
            // The view refreshes only after both lists are updated.
            notifyDataSetChanged();
        }
    }

}
