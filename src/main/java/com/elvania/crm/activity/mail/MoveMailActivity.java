/*
 * Lets the user pick a mail folder and moves the mails named in the moveDataIds extra into it. Two
 * lists are shown: fixed boxes built from a pair of string arrays, and the current mail employee's
 * custom folders, read first from the local MailBox table in a background task. When that read
 * yields no untagged folders, loadData fetches the folders from the server in a second task,
 * replaces the employee's stored rows and shows them. A tap on a row with a non-empty id calls
 * moveToEmailFolderBatch, which on success returns the chosen folder id with RESULT_OK. onStop
 * cancels both loading tasks, onRestart reloads when the custom list never got an adapter, and
 * onDestroy cancels the move request.
 */
package com.elvania.crm.activity.mail;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.mail.MoveMailAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.mail.MailBox;
import com.elvania.crm.data.model.mail.MailBoxInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.mail.MailBoxsDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.XListViewMeasure;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class MoveMailActivity extends CommonActivity implements AdapterView.OnItemClickListener {

    private final Logger logger = LoggerFactory.getLogger(MoveMailActivity.class);
    private XListViewMeasure userBox, customBox;
    private String[] titles, boxIds;
    /**
     * Folder the mails currently sit in; the intent extra defaults to 1 when missing, and a tap on
     * this same folder is refused with a toast.
     */
    private Long folderId;
    /**
     * Passed unchanged to the server as rowSelected, so its format is whatever the caller put in
     * the extra.
     */
    private String moveDataIds;
    private Long employeeId;
    private MoveMailAdapter moveMailAdapter;
    private RequestResult<MailBox> batchMoveRequestResult;
    private List<MailBox> userItems = new ArrayList<MailBox>();
    /**
     * Each task field holds the newest task; its onCancelled clears the field only when it still
     * refers to itself, so cancelling an old task never drops a newer one.
     */
    private AsyncTask<Void, Void, List<MailBox>> localDataTask;
    private AsyncTask<Void, Void, MailBoxInfo> remoteDataTask;
    private MailBoxsDaoImpl mailBoxsDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.mail_move_to_folder_title);

        loadLocalData();

    }

    @Override
    protected void findView() {
        super.findView();
        userBox = (XListViewMeasure) findViewById(R.id.move_user_box);
        customBox = (XListViewMeasure) findViewById(R.id.move_custom_box);

    }

    @Override
    protected void setListener() {
        super.setListener();
        userBox.setOnItemClickListener(this);
        customBox.setOnItemClickListener(this);
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    /**
     * Builds the fixed list at once on the main thread, then reads the custom folders in the
     * background; a DAO lookup failure is caught here, logged, and ends the method before either
     * list is filled.
     */
    private void loadLocalData() {
        try {
            folderId = getIntent().getLongExtra("folderId", 1L);
            moveDataIds = getIntent().getStringExtra("moveDataIds");
            employeeId = DataUtils.getModuleEmpId(Common.ModuleName.MAIL);

            final DBHelper helper = DBHelper.getInstance();
            mailBoxsDao = (MailBoxsDaoImpl) helper.getDao(MailBox.class);

            titles = getResources().getStringArray(R.array.move_user_box1_titles);
            boxIds = getResources().getStringArray(R.array.move_user_box1_ids);

            userItems.clear();

            // Titles and ids are paired by index, so the titles array must be at least as long as
            // the ids array, or titles[i] throws.
            for (int i = 0; i < boxIds.length; i++) {
                MailBox mailBox = new MailBox();
                mailBox.setId(boxIds[i]);
                mailBox.setFolderName(titles[i]);
                userItems.add(mailBox);
            }

            moveMailAdapter = new MoveMailAdapter(MoveMailActivity.this, userItems);
            userBox.setAdapter(moveMailAdapter);

            if (null != localDataTask) {
                localDataTask.cancel(true);
            }

            localDataTask = new AsyncTask<Void, Void, List<MailBox>>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected List<MailBox> doInBackground(Void... params) {
                    List<MailBox> userCutom = mailBoxsDao.getAllData(employeeId);
                    return userCutom;
                }

                @Override
                protected void onPostExecute(List<MailBox> result) {
                    super.onPostExecute(result);
                    // Tagged folders are filtered out after the read, so if every stored folder
                    // has a tag the list ends up empty and the server is queried again, just as
                    // when the table is empty.
                    removeTagDate(result);
                    if (null != result && result.size() > 0) {
                        customBox.setAdapter(new MoveMailAdapter(MoveMailActivity.this, result));
                    } else {
                        loadData();
                    }
                };

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    if (localDataTask == this) {
                        localDataTask = null;
                    }
                }
            };
            localDataTask.execute();
        } catch (SQLException e) {
            logger.error("cannot get mailBoxsDao" + Utils.getStackTrace(e));
        }
    }

    private void loadData() {
        if (null != remoteDataTask) {
            remoteDataTask.cancel(true);
        }
        remoteDataTask = new AsyncTask<Void, Void, MailBoxInfo>() {
            RequestResult<MailBoxInfo> remoteDataRequestResult;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog stays up until onPostExecute or onCancelled, which both dismiss it,
                // so cancelling this task in onStop also removes it.
                showDialog();
            }

            @Override
            protected MailBoxInfo doInBackground(Void... params) {
                MailBoxInfo result = null;
                if (remoteDataRequestResult != null) {
                    remoteDataRequestResult.cancle();
                    remoteDataRequestResult = null;
                }
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
                // The request is made with no callback, and its outcome is read with getResultData
                // on this background thread.
                remoteDataRequestResult = HttpRequestProxy.getInstance().request(MailBoxInfo.class,
                        R.string.act_mail_folders, paramsMap, null, true);
                try {
                    if (remoteDataRequestResult != null) {
                        result = remoteDataRequestResult.getResultData();
                        // Stored rows are replaced only when the server returned data, so a failed
                        // request leaves the table as it was, while a result with no folders still
                        // deletes the employee's rows. All folders are saved, tagged ones
                        // included, because filtering happens only before display.
                        if (null != result) {
                            // 清除数据库
                            mailBoxsDao.delete(employeeId);

                            // 重新加载数据
                            List<MailBox> cutomBoxs = result.getEmailFolders();
                            if (null != cutomBoxs && cutomBoxs.size() > 0) {
                                for (MailBox mailBox : cutomBoxs) {
                                    mailBoxsDao.saveData(mailBox);
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    logger.error(e.getStackTrace().toString());
                }

                // If the delete or a save throws, the exception is logged and the server result is
                // still returned and shown.
                return result;
            }

            @Override
            protected void onPostExecute(MailBoxInfo result) {
                super.onPostExecute(result);
                if (null != result) {
                    List<MailBox> cutomBoxs = result.getEmailFolders();
                    removeTagDate(cutomBoxs);
                    // When no untagged folder remains, the custom list keeps whatever adapter it
                    // had, or none, in which case onRestart tries loading again.
                    if (null != cutomBoxs && cutomBoxs.size() > 0) {
                        customBox.setAdapter(new MoveMailAdapter(MoveMailActivity.this, cutomBoxs));
                    }
                }
                dismissDialog();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                dismissDialog();
                if (remoteDataRequestResult != null) {
                    remoteDataRequestResult.cancle();
                    remoteDataRequestResult = null;
                }
                if (remoteDataTask == this) {
                    remoteDataTask = null;
                }
            }
        };
        remoteDataTask.execute();

    }

    public void moveToEmailFolderBatch(final Long newFolderId) {
        logger.debug("-------------" + folderId + "-----------" + newFolderId + "----------------------------");
        // Compares unboxed values, so two equal ids match even when held by different Long
        // objects.
        if (newFolderId.longValue() == folderId.longValue()) {
            showToast(R.string.mail_list_message_same_email);
            return;
        }
        showDialog();
        if (batchMoveRequestResult != null) {
            batchMoveRequestResult.cancle();
            batchMoveRequestResult = null;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("rowSelected", moveDataIds);
        paramsMap.put("toFolderId", String.valueOf(newFolderId));
        if (employeeId != null) {
            paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        }

        batchMoveRequestResult = HttpRequestProxy.getInstance().request(MailBox.class,
                R.string.act_mail_batch_move_to_emails, paramsMap, new SubRequestCallback<MailBox>() {

                    @Override
                    public void success(MailBox mailBox) {
                        dismissDialog();
                        showToast(R.string.mail_list_message_success);
                        Intent intent_back = new Intent();
                        intent_back.putExtra("folderId", newFolderId);
                        setResult(RESULT_OK, intent_back);
                        finish();
                    }

                    @Override
                    public void responseError(int errorCode, String errorInfo) {
                        // On either failure only the dialog is closed; the activity stays open so
                        // another folder can be picked.
                        dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        dismissDialog();
                    }
                }, true);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.mail_move_to_folder;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        moveMailAdapter.setSelectItem(position);
        moveMailAdapter.notifyDataSetInvalidated();
        // The item is read from the adapter of the list that was tapped, so rows of the fixed list
        // and of the custom list each resolve to their own MailBox.
        MailBox selectBox = (MailBox) parent.getAdapter().getItem(position);
        String newFolderId = selectBox.getId();

        // Rows with an empty id are ignored; an id that is not a decimal number makes Long.valueOf
        // throw.
        if (StringUtils.hasLength(newFolderId)) {
            moveToEmailFolderBatch(Long.valueOf(newFolderId));
        }
    }

    /**
     * Removes, in place, every folder whose tag name is non-empty. The index advances only past
     * kept entries: for [A tagged, B tagged, C] it removes A and then B at index 0, keeps C, and
     * ends with [C].
     */
    private void removeTagDate(List<MailBox> cutomBoxs) {
        if (null != cutomBoxs && cutomBoxs.size() > 0) {
            for (int i = 0; i < cutomBoxs.size();) {
                MailBox mailBox = cutomBoxs.get(i);
                String tagName = mailBox.getTagName();
                if (StringUtils.hasLength(tagName)) {
                    cutomBoxs.remove(i);
                } else {
                    i++;
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A custom adapter is set only once folders were shown, so a stop that cancelled the
        // loading earlier causes a full reload here, fixed list included.
        if (null == customBox.getAdapter()) {
            loadLocalData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The move request is cancelled only here, not in onStop, so a move sent before the
        // activity was hidden can still finish.
        if (null != batchMoveRequestResult) {
            batchMoveRequestResult.cancle();
            batchMoveRequestResult = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling leads to each task's onCancelled, which for a server load still running also
        // closes the progress dialog.
        if (null != localDataTask) {
            localDataTask.cancel(true);
        }

        if (null != remoteDataTask) {
            remoteDataTask.cancel(true);
        }
    }
}
