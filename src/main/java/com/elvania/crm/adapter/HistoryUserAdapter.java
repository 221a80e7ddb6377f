/*
 * Lists previously used login accounts, each row showing the user name with a clear button.
 * Tapping clear first calls the observer's onConfirmDelete, then shows a confirm dialog.
 * Confirming deletes the Login record through its DAO, removes the row from the caller's list, and
 * reports the user name through onUserDeleted. Cancelling only dismisses the dialog.
 */
package com.elvania.crm.adapter;

import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.model.Login;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.LoginDaoImpl;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.List;

public class HistoryUserAdapter extends BaseAdapter {

    /**
     * The caller's list itself, not a copy; removeItem changes it in place.
     */
    private List<Login> items;
    private FragmentActivity activity;
    /**
     * Stays null if the DAO cannot be obtained, in which case confirming removes the row without
     * touching the database.
     */
    private LoginDaoImpl loginDao;

    public void setDeleteUserObserver(DeleteUserObserver deleteUserObserver) {
        this.deleteUserObserver = deleteUserObserver;
    }

    private DeleteUserObserver deleteUserObserver;

    public HistoryUserAdapter(FragmentActivity activity, List<Login> items) {
        this.activity = activity;
        this.items = items;

        try {
            loginDao = (LoginDaoImpl) DBHelper.getInstance().getDao(Login.class);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public Login getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates a new view and holder for every row, ignoring convertView.
        View view = View.inflate(activity, R.layout.history_user_item, null);

        ViewHolder holder = new ViewHolder(view);

        final Login login = getItem(position);

        Long id = login.getUserId();
        String mobile = login.getUserName();
        String realName = login.getDisplayName();

        // Only the account's user name is displayed.
        holder.tvUserName.setText(mobile);

        // The listener captures this row's login and position at bind time.
        holder.ivClear.setOnClickListener(new OnClearClickListener(login, position));

        return view;
    }

    class OnClearClickListener implements View.OnClickListener {
        private Login login;
        private int position;

        public OnClearClickListener(Login login, int position) {
            this.login = login;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (deleteUserObserver != null) {
                // onConfirmDelete fires as soon as clear is tapped, before the user has confirmed,
                // and even if the dialog is then cancelled.
                deleteUserObserver.onConfirmDelete();
            }
            showConfirmDialog("你确定删除示例云账号".concat(login.getUserName()).concat("?"), login, position);
        }
    }

    /**
     * Removes by index and refreshes, which rebinds every row and so gives the remaining clear
     * buttons their new positions.
     */
    private void removeItem(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    class ViewHolder {
        ImageView ivIcon;
        ImageView ivClear;
        TextView tvIcon;
        TextView tvUserName;

        public ViewHolder(View convertView) {
            ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
            ivClear = (ImageView) convertView.findViewById(R.id.iv_clear);
            tvIcon = (TextView) convertView.findViewById(R.id.tv_icon);
            tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
        }
    }

    /**
     * Builds a centred dialog around the given message, with delete and cancel labels from string
     * resources.
     */
    private void showConfirmDialog(String msg, final Login login, final int position) {
        Resources resources = activity.getResources();
        final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setContentView(R.layout.confirm_dialog_center);
        confirmDialog.setCenter(true);
        confirmDialog.setmConfirmText(resources.getString(R.string.delete));
        confirmDialog.setmCancelText(resources.getString(R.string.cancel));
        confirmDialog.setMessageText(msg);
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();

                // A failed database delete is only printed; the row is still removed and the
                // observer is still told.
                if (loginDao != null) {
                    try {
                        loginDao.delete(login);
                    }
                    catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                removeItem(position);
                if (deleteUserObserver != null) {
                    deleteUserObserver.onUserDeleted(login.getUserName());
                }
            }
        });
        confirmDialog.setmCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * onConfirmDelete is called when clear is tapped, and onUserDeleted with the user name after a
     * confirmed delete.
     */
    public interface DeleteUserObserver {
        void onConfirmDelete();

        void onUserDeleted(String mobile);
    }

}
