/*
 * Shows one mailbox as a list backed by a local database cache and refreshed from the server. The
 * mailbox can be a system folder, another folder, a tag, or the mails tied to a customer or
 * contact. loadLocalData reads the cache and falls back to loadRemoteData when nothing is cached;
 * remote pages are merged into mMailItems and written back to the cache, and a keyword filter
 * builds its own list from mMailItems. A right-hand drawer lists folders and tags with unread
 * counts fetched by loadRemoteRightMenuData. Long-pressing or tapping in selection mode fills
 * selectedItems, which the bottom action bar and the batch read, flag, move and delete operations
 * act on before clearing the selection. getDiffBox must run first because it fetches the DAOs that
 * every load and batch operation uses; folderId, isTags, module and employeeId are read by almost
 * every method.
 */
package com.elvania.crm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.netease.notification.CustomNotification;
import com.elvania.crm.activity.mail.MailPreviewActivity;
import com.elvania.crm.activity.mail.MailSendActivity;
import com.elvania.crm.activity.mail.MoveMailActivity;
import com.elvania.crm.adapter.DialogItemIntAdapter;
import com.elvania.crm.adapter.mail.MailListAdapter;
import com.elvania.crm.adapter.mail.MailSlidingAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.MailConstant;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.mail.EmailMsg;
import com.elvania.crm.data.model.mail.MailBox;
import com.elvania.crm.data.model.mail.MailItem;
import com.elvania.crm.data.model.mail.MailPreview;
import com.elvania.crm.data.model.mail.MailSlidingInfo;
import com.elvania.crm.data.model.mail.MailUnreadAndFoldersInfo;
import com.elvania.crm.data.model.mail.MailUnreadCount;
import com.elvania.crm.data.model.mail.UnreadResult;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.storage.dao.mail.MailBoxsDaoImpl;
import com.elvania.crm.storage.dao.mail.MailItemDaoImpl;
import com.elvania.crm.storage.dao.mail.MailPreviewDaoImpl;
import com.elvania.crm.storage.dao.mail.MailUnreadCountDaoImpl;
import com.elvania.crm.task.FunctionUpgradeTask;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.NotificationUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.XCommonBottom;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshExpandableListView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * Registers itself as the pull-to-refresh listener for the mail list, the click listener for the
 * search and bottom-bar buttons, the item click listener for swipe rows, the owner-change listener
 * for the bottom bar, and the group click listener for the drawer.
 */
public class MailListFragment extends CommonFragment implements PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener,
                                                    SwipeLayoutAdapter.ItemClickListener<MailItem>, XCommonBottom.OnModuleUserListener, ExpandableListView.OnGroupClickListener {
    private Logger                                     logger                  = LoggerFactory.getLogger(MailListFragment.class);
    private MailListAdapter                            mAdapter;
    /**
     * When isTags is true this holds a tag id instead of a folder id, and the list request sends
     * it as currentTagId rather than currentFolderId.
     */
    private Long                                       folderId                = MailConstant.MailFolder.INBOX.getValue(); // 邮件列表信箱ID
    /**
     * Shown as the top bar title; setTitle appends the unread count to it.
     */
    private String                                     folderName              = "收件箱";
    /**
     * Owner whose mailbox is shown. It is sent as CONSTANT_OWNERID with every request and used as
     * the user key in every DAO call. onModuleUser replaces it when the bottom bar switches owner.
     */
    private Long                                       employeeId;
    private PullToRefreshListView                      mList;
    private PullToRefreshExpandableListView            expandableListView;
    /**
     * True when the shown box is a tag. It is set only by the switch-box broadcast, and it changes
     * the cache query, the unread count lookup, the request parameter and how saved mails are
     * marked.
     */
    private boolean                                    isTags;
    /**
     * Loaded from the unread count cache with the list. Batch read, move and delete operations
     * adjust it in place and write it back under folderId.
     */
    private int                                        unReadCount;                                                                 // 未读邮件数量
    /**
     * Full, unfiltered set of loaded mails. changeList builds a separate filtered list from it, so
     * the search never removes mails from here.
     */
    private List<MailItem>                             mMailItems              = new ArrayList<MailItem>();
    /**
     * An empty list means the screen is not in selection mode. Batch operations send the ids of
     * these items and then clear the list through clearAll.
     */
    private List<MailItem>                             selectedItems           = new ArrayList<MailItem>();                         // 列表中选中的item
    private MailItemDaoImpl                            mMailItemDao;
    private MailUnreadCountDaoImpl                     unreadCountDao;
    private MailPreviewDaoImpl                         mailPreviewDao;
    /**
     * Holds the list dialog currently shown, so its item listener can dismiss it before acting.
     */
    ListDialog                                         mDialog;
    private PrefercesService                           preferces;
    /**
     * Page of remote data loaded last. A pull-up asks for currentPage + 1, and a successful
     * response overwrites it with the page the server reports.
     */
    private int                                        currentPage             = 1;
    private LinearLayout                               customSearch;
    private LinearLayout                               rlSearch;
    private DrawerLayout                               drawerLayout;
    private LinearLayout                               rightMenu;
    private View                                       searchView;
    private View                                       mailCenterBottomCommon;
    private XCommonBottom                              bottomBar;
    private View                                       mailCenterBottomAction;
    private MailSlidingAdapter                         mailSlidingAdapter;
    private MailBoxsDaoImpl                            mailBoxsDao;
    private XClearEditText                             xSearch;
    private View                                       headerView;
    private View                                       maskLayerView;
    private String                                     keyString;
    private Button                                     btnCacel;
    /**
     * The value -2 selects the red flag query in loadLocalData and marks saved mails as
     * red-flagged in saveOrUpdateLocalData.
     */
    private long                                       currentFolderId         = MailConstant.MailFolder.INBOX.getValue(); // 当前展示的信箱ID,包括标签箱
    private View                                       btnDelete;
    private View                                       btnMore;
    private View                                       btnMoveto;
    private View                                       btnCheck;
    private View                                       btnUnCheck;
    /**
     * Set when a mail is opened in the preview, so the refresh broadcast knows which mail to
     * remove from the cache afterwards.
     */
    private Long                                       currentEmailId;                                                              // 当前邮件Id
    /**
     * Total page count from the last remote response, passed with currentPage to decide whether
     * more pages can be loaded.
     */
    private int                                        totalPage;
    private String                                     module;
    private String                                     itemId;
    /**
     * True for customer or contact mails. A refresh then deletes those cached rows rather than a
     * folder's rows, and a batch move leaves the mails in the shown list.
     */
    private boolean                                    isContactMail;
    /**
     * These nine values are the drawer group ids before a successful fetch replaces the first
     * seven with real folder ids; groups 7 and 8 keep TYPE_OTHER_FILE and TYPE_LABEL.
     */
    private final int                                  TYPE_INBOX              = 1000;
    private final int                                  TYPE_FLAG               = 1001;
    private final int                                  TYPE_SENT_BOX           = 1002;
    private final int                                  TYPE_OUTBOX             = 1003;
    private final int                                  TYPE_SENT               = 1004;
    private final int                                  TYPE_DEL                = 1005;
    private final int                                  TYPE_DUSTBIN            = 1006;
    private final int                                  TYPE_OTHER_FILE         = 1007;
    private final int                                  TYPE_LABEL              = 1008;
    /**
     * The typeList, typeNameList and typeImgList arrays are parallel by index and each holds 9
     * entries. Index 7 (other files) and index 8 (tags) are the groups that expand into child
     * lists. setChildFlag, onGroupClick, loadRemoteRightMenuData and setTagsOrOtherUnReadCount all
     * depend on these two positions, so any reordering must be matched in all of them.
     */
    private int[]                                      typeList                = { TYPE_INBOX, TYPE_FLAG, TYPE_SENT_BOX, TYPE_OUTBOX, TYPE_SENT, TYPE_DEL,
                                                                                   TYPE_DUSTBIN, TYPE_OTHER_FILE, TYPE_LABEL };
    /**
     * Group titles for the drawer, parallel by index to typeList and typeImgList.
     */
    private String[]                                   typeNameList            = { "收件箱", "红旗", "草稿箱", "待发送", "已发送", "已删除", "垃圾箱", "其他文件",
                                                                                   "标签" };
    /**
     * Group icons for the drawer, parallel by index to typeList.
     */
    private int[]                                      typeImgList             = { R.mipmap.img_mail_sliding_inbox, R.mipmap.img_mail_sliding_flag,
                                                                                   R.mipmap.img_mail_sliding_sentbox, R.mipmap.img_mail_sliding_outbox,
                                                                                   R.mipmap.img_mail_sliding_sent, R.mipmap.img_mail_sliding_del,
                                                                                   R.mipmap.img_mail_sliding_dustbin, R.mipmap.img_mail_sliding_other_file,
                                                                                   R.mipmap.img_mail_sliding_label };

    /**
     * Kept so a new flag update cancels a running one and onDestroy can cancel it.
     */
    private AsyncTask<Void, Void, Integer>             updateFlagTask;

    /**
     * Kept so a new read or unread batch cancels a running one and onDestroy can cancel it.
     */
    private AsyncTask<Void, Void, EmailMsg>            markReadTagTask;

    /**
     * Kept so each local load cancels the previous one and onCancelled can clear it only while it
     * is still current.
     */
    private AsyncTask<Void, Void, List<MailItem>>      localDataTask;

    /**
     * Kept so each drawer refresh cancels the previous fetch.
     */
    private AsyncTask<Void, Void, MailUnreadAndFoldersInfo> remoteRightDataTask;

    /**
     * Kept so a new delete cancels a running one and onDestroy can cancel it.
     */
    private AsyncTask<Void, Void, ?>                   deleteEmailsTask;

    /**
     * Kept so a new move cancels a running one and onDestroy can cancel it.
     */
    private AsyncTask<Void, Void, Void>                batchMoveTask;

    /**
     * Groups shown in the drawer, indexed like typeList. onGroupClick and
     * setTagsOrOtherUnReadCount read it by position, loadRemoteRightMenuData replaces it after a
     * successful fetch, and compareToUnReadCount edits counts in it in place.
     */
    List<MailSlidingInfo>                              mailSlidingInfoList     = new ArrayList<MailSlidingInfo>();
    /**
     * String resource ids that serve both as the dialog row labels and as the action keys switched
     * on in MyDialogItemClickListener2.
     */
    List<Integer>                                      mDialogItems            = new ArrayList<Integer>();
    /**
     * Real folder ids for the first seven drawer groups, in the same order as the first seven
     * entries of typeList. loadRemoteRightMenuData copies them into those groups by index.
     */
    long[]                                             mailFolder              = { MailConstant.MailFolder.INBOX.getValue(), MailConstant.MailFolder.REDFLAG.getValue(),
                                                                                   MailConstant.MailFolder.DRAFTS.getValue(), MailConstant.MailFolder.OUTBOX.getValue(),
                                                                                   MailConstant.MailFolder.SENTBOX.getValue(), MailConstant.MailFolder.DELBOX.getValue(),
                                                                                   MailConstant.MailFolder.SPAMBOX.getValue()                      };

    /**
     * The list request in flight, cancelled before loadRemoteData starts another so an older
     * response cannot overwrite a newer one.
     */
    RequestResult                                        remoteDataRequestResult;
    /**
     * The receipt request in flight; each dialog choice cancels the previous one of its kind, and
     * onDestroy cancels both.
     */
    private RequestResult<String>                        noSendReceiptRequestResult;
    private RequestResult<String>                        sendReceiptRequestResult;

    public XCommonBottom getBottomBar() {
        return bottomBar;
    }

    /**
     * 设置模块名称
     *
     * @param module
     */
    public void setModule(String module) {
        this.module = module;
        // A refresh then drops the cached customer or contact mails, not the user's own folder.
        this.isContactMail = Common.Module.CUSTOMER.getName().equals(module) || Common.Module.CONTACT.getName().equals(module);
    }

    /**
     * 设置对应的对象ID
     *
     * @param itemId
     */
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * 设置头部名称
     *
     * @param folderName
     *            void
     */
    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    /**
     * 设置头部名称显示
     */
    private void setTitle() {
        // With folderName "收件箱" and unReadCount 5 the title becomes "收件箱(5)"; a count of 0 or less
        // shows the bare name.
        String titleName = folderName;
        if (unReadCount > 0) {
            titleName = folderName.concat("(").concat(String.valueOf(unReadCount)).concat(")");
        }
        getTopbarTitle().setText(titleName);
    }

    /**
     * 点击邮件列表item时添加到selectedItems聚合中mailItem
     *
     * @param mailItem
     *            void
     */
    public void addItem(MailItem mailItem) {
        // Replaces the whole selection with this one mail, so batch actions then target exactly
        // it.
        selectedItems.clear();
        selectedItems.add(mailItem);
    }

    /**
     * The first call creates the adapter and binds it to the list. Later calls reuse the same
     * adapter, swapping in the items, folder id and search state before notifying it. The items
     * passed may be the filtered search list rather than mMailItems.
     */
    private void showData(List<MailItem> mMailItems, boolean isSearchResult, String searchStr) {
        // Does nothing once the fragment has no activity, for example when a late task result
        // arrives after the screen is left.
        if (getActivity() != null) {
            if (mAdapter == null) {
                mAdapter = new MailListAdapter(this, mMailItems, this, isSearchResult, searchStr);
                mAdapter.setCurrentFolderId(currentFolderId);
                mList.setAdapter(mAdapter);
            } else {
                mAdapter.setItems(mMailItems);
                mAdapter.setCurrentFolderId(currentFolderId);
                mAdapter.setIsSeachResult(isSearchResult);
                mAdapter.setSearchStr(searchStr);
                mAdapter.notifyDataSetChanged();
            }
            mList.showEmpty(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets a 32-bit pixel format on the host window.
        getActivity().getWindow().setFormat(PixelFormat.RGBA_8888);
        // 清除指定ID的消息推送
        NotificationUtils.getInstance().cancleNotification(CustomNotification.Type.email.value);
        setTvLeft(0, R.mipmap.common_back);
        // Resolves whose mailbox is shown before getDiffBox and the loads, which all key their
        // queries on employeeId.
        employeeId = DataUtils.getModuleEmpId(Common.ModuleName.MAIL);
        preferces = MainApplication.getInstance().getPreferces();
        getTopbarTitle().setText(folderName);
        // Must run before loading, because it fetches the DAOs that loadLocalData and
        // loadRemoteData use.
        getDiffBox();

        // 信箱有待刷新标记，或是客户/联系人邮件时，直接从服务器加载
        if ((this.folderId != null && String.valueOf(folderId).equals(preferces.get(String.valueOf(folderId)))) || Common.Module.CUSTOMER.getName().equals(module)
            || Common.Module.CONTACT.getName().equals(module)) {
            // The refresh marker is cleared by writing null, so the next visit reads the cache;
            // customer and contact loads never set or clear it.
            if (!Common.Module.CUSTOMER.getName().equals(module) && !Common.Module.CONTACT.getName().equals(module)) {
                preferces.put(String.valueOf(folderId), null);
            }
            loadRemoteData(true);
        } else {
            loadLocalData();
        }
        // The folder drawer exists only for the user's own mailbox; for customer or contact mails
        // the bottom bar is hidden instead.
        if (!Common.Module.CUSTOMER.getName().equals(module) && !Common.Module.CONTACT.getName().equals(module)) {
            setRightMenu();
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected List<String> getActionsLocal() {
        // Both actions arrive through the local broadcast mechanism of the base class;
        // ACTION_SWITCH_BOX is also sent by onGroupClick in this fragment.
        List<String> actions = new ArrayList<String>();
        actions.add("com.elvania.crm.IM_ACTION_REFRESH_DATA");
        actions.add("com.elvania.crm.ACTION_SWITCH_BOX");
        return actions;
    }

    @Override
    protected void onBroadcastReceive(String action, Bundle data) {
        // Operation 1 removes the mail last opened in the preview from both the list cache and the
        // preview cache, then reloads. Operation 2 only acts in the drafts folder and removes the
        // preview row by id.
        if ("com.elvania.crm.IM_ACTION_REFRESH_DATA".equals(action)) {
            int operation = data.getInt("operation", 0);
            switch (operation) {
                case 1:
                    try {
                        mMailItemDao.deleteByDataId(currentEmailId);
                        mailPreviewDao.deleteDataById(currentEmailId);
                        loadLocalData();
                    } catch (Exception e) {
                        logger.error("SQLException--" + Utils.getStackTrace(e));
                    }
                    break;
                case 2:
                    if (folderId == MailConstant.MailFolder.DRAFTS.getValue()) {
                        try {
                            mailPreviewDao.deleteById(currentEmailId);
                            loadLocalData();
                        } catch (SQLException e) {
                            logger.error("SQLException--" + Utils.getStackTrace(e));
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if ("com.elvania.crm.ACTION_SWITCH_BOX".equals(action)) {
            // The old list and selection are cleared and shown empty before the new box loads, so
            // the previous box's mails are not visible while loading. isContactMail is reset
            // because switching boxes only happens in the user's own mailbox.
            mMailItems.clear();
            showData(mMailItems, false, null);
            clearAll();
            isContactMail = false;
            isTags = data.getBoolean("isTags", false);
            // A missing folderId falls back to the inbox, and a missing isTags means a folder;
            // onGroupClick sends no isTags, so drawer group clicks always open a folder.
            folderId = data.getLong("folderId", MailConstant.MailFolder.INBOX.getValue());
            currentFolderId = folderId;
            folderName = data.getString("folderName");
            getTopbarTitle().setText(folderName);
            loadLocalData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 3003 comes back from the preview and reloads the cache, since the preview may
        // have changed read state or removed the mail. Request 3006 comes back from the move
        // screen with the target folder.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3003: {
                    loadLocalData();
                    break;
                }
                case 3006: {
                    if (data != null) {
                        // If the result carries no folderId, the selected mails are moved to the
                        // inbox id.
                        Long newFolderId = data.getLongExtra("folderId", MailConstant.MailFolder.INBOX.getValue());
                        if (newFolderId != null) {
                            moveToEmailFolderBatch(newFolderId);
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Reads the current box from the cache off the UI thread and then replaces mMailItems on the
     * UI thread. If nothing is cached, or the query fails, it shows an empty list and starts a
     * full remote refresh.
     */
    private void loadLocalData() {
        if (localDataTask != null) {
            // Cancelling the previous load keeps two loads from refilling mMailItems in the wrong
            // order.
            localDataTask.cancel(true);
        }
        localDataTask = new AsyncTask<Void, Void, List<MailItem>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mList.showLoading(null);
            }

            @Override
            protected List<MailItem> doInBackground(Void... params) {
                List<MailItem> mailItems = null;
                try {
                    // The shared list is not touched here. It is refilled and shown in
                    // onPostExecute.
                    if ((Common.Module.CUSTOMER.getName().equals(module) || Common.Module.CONTACT.getName().equals(module)) && !TextUtils.isEmpty(itemId)) {
                        mailItems = mMailItemDao.getContactsData(employeeId, itemId, Common.Module.CUSTOMER.getName().equals(module));
                        unReadCount = unreadCountDao.getUnreadCount(employeeId, Long.valueOf(itemId), false);
                    } else {
                        if (isTags) {
                            mailItems = mMailItemDao.getTagsData(employeeId, folderId);
                            unReadCount = unreadCountDao.getUnreadCount(employeeId, folderId, false);
                        } else {
                            // The red flag box is chosen by currentFolderId, but its unread count
                            // is still read under folderId.
                            if (currentFolderId == -2) {
                                mailItems = mMailItemDao.getRedFlagData(employeeId);
                            } else {
                                mailItems = mMailItemDao.getAllData(employeeId, folderId);
                            }
                            unReadCount = unreadCountDao.getUnreadCount(employeeId, folderId, true);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Exception:" + Utils.getStackTrace(e));
                }
                // Any exception leaves the result null, which onPostExecute treats the same as an
                // empty cache.
                return mailItems;
            }

            @Override
            protected void onPostExecute(List<MailItem> mailItems) {
                super.onPostExecute(mailItems);
                mMailItems.clear();
                if (mailItems != null && mailItems.size() > 0) {
                    mMailItems.addAll(mailItems);
                    setTitle();
                    // Turns the cached list into a page number, so a pull-up continues after the
                    // pages already cached.
                    currentPage = getLocalPageCount(mMailItems);
                    // Reapplies the active search keyword, if any, so a reload does not drop the
                    // filter; with no keyword this shows the full list.
                    changeList(keyString);
                    mList.onRefreshComplete();
                    mList.setMode(PullToRefreshBase.Mode.BOTH);
                    // Pushes the cached unread count into the matching drawer entry.
                    compareToUnReadCount(folderId, unReadCount, isTags);
                } else {
                    showData(mMailItems, false, null);
                    // An empty cache triggers a page-1 remote load, which rewrites the cache
                    // through doRemoteData.
                    loadRemoteData(true);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // Clears the field only while it still points to this task; loadLocalData assigns
                // the new task before this callback runs, and that reference must be kept.
                if (localDataTask == this) {
                    localDataTask = null;
                }
            }
        };
        localDataTask.execute();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down always reloads from page 1 and replaces the cached rows of the current box.
        loadRemoteData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up appends the next page after currentPage.
        loadRemoteData(false);
    }

    /**
     * Builds the list request parameters. For example, a pull-up with currentPage 2 sends
     * currentPage "3" and limit "20", while a refresh always sends page "1". The scope is
     * customerId, contactId, currentTagId or currentFolderId, in that order of precedence, and the
     * red flag folder sends no folder parameter at all.
     */
    private Map<String, String> getLoadDataParamsFiled(boolean isRefresh) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        if (isRefresh) {
            paramsMap.put("currentPage", String.valueOf(1));
        } else {
            paramsMap.put("currentPage", String.valueOf(currentPage + 1));
        }
        paramsMap.put("limit", "20");
        if (Common.Module.CUSTOMER.getName().equals(module)) {
            paramsMap.put("customerId", itemId);
        } else if (Common.Module.CONTACT.getName().equals(module)) {
            paramsMap.put("contactId", itemId);
        } else if (isTags) {
            paramsMap.put("currentTagId", String.valueOf(folderId));
        } else {
            if (folderId != MailConstant.MailFolder.REDFLAG.getValue()) {
                paramsMap.put("currentFolderId", String.valueOf(folderId));
            }
        }
        return paramsMap;
    }

    /**
     * Chooses the server action from the module first and then from the folder, with any folder
     * not listed falling to the inbox action. The request is sent with a callback, and the
     * callback updates the list and the cache.
     */
    private void loadRemoteData(final boolean isRefresh) {
        if (getActivity() == null) {
            return;
        }
        // Cancels the previous list request so its callback cannot apply an older page after this
        // one.
        if (remoteDataRequestResult != null) {
            remoteDataRequestResult.cancle();
            remoteDataRequestResult = null;
        }
        mList.showLoading(null);
        Map<String, String> paramsMap = getLoadDataParamsFiled(isRefresh);
        int actionId;
        if (Common.Module.CUSTOMER.getName().equals(module)) {
            actionId = R.string.act_list_customer_emails;
        } else if (Common.Module.CONTACT.getName().equals(module)) {
            actionId = R.string.act_list_contact_emails;
        } else {
            // Tags also go through this switch on their tag id, while the currentTagId parameter
            // selects the tag.
            switch (MailConstant.MailFolder.valueOf(folderId.longValue())) {
                case INBOX:
                    actionId = R.string.act_mail_list_inbox_emails;
                    break;
                case DRAFTS:
                    actionId = R.string.act_mail_list_draft_emails;
                    break;
                case SENTBOX:
                    actionId = R.string.act_mail_list_outbox_emails;
                    break;
                case DELBOX:
                    actionId = R.string.act_mail_list_trashbox_emails;
                    break;
                case SPAMBOX:
                    actionId = R.string.act_mail_list_spambox_emails;
                    break;
                case OUTBOX:
                    actionId = R.string.act_mail_list_later_outbox_emails;
                    break;
                case REDFLAG:
                    actionId = R.string.act_mail_list_banner_emails;
                    break;
                default:
                    actionId = R.string.act_mail_list_inbox_emails;
                    break;
            }
        }
        remoteDataRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<com.elvania.crm.data.model.Result<PageList<MailItem>>>() {
        }.getType(), actionId, paramsMap, new SubRequestCallback<PageList<MailItem>>() {

            @Override
            public void success(PageList<MailItem> result) {
                // The server page numbers replace the local ones, so the next pull-up asks for the
                // page after the one just received.
                mList.onRefreshComplete(true);
                mList.showEmpty(null);
                if (result != null) {
                    currentPage = result.getCurrentPage();
                    totalPage = result.getTotalPages();
                    ListUtil.setListCanLoadMore(mList, totalPage, currentPage);
                    // Merges the page into mMailItems and the cache before setTitle, so the title
                    // shows the current unread count.
                    doRemoteData(result.getItems(), isRefresh);
                    setTitle();
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                if (resultCode == 999666) {
                    new FunctionUpgradeTask(getActivity(), errorMessage).execute();
                }
                // Error and failure callbacks end the refresh and show the error view; tapping
                // that view calls loadRemoteData(true) through the listener set in setListener.
                if (getActivity() != null) {
                    mList.onRefreshComplete();
                    mList.showError(null);
                }
            }

            @Override
            public void serverFailure(RetrofitError error) {
                if (getActivity() != null) {
                    mList.onRefreshComplete();
                    mList.showError(null);
                }
            }
        });
    }

    /**
     * Clears the selection first, because the rows it referred to are about to be replaced. A
     * refresh replaces mMailItems with the page and the cached rows with it as well. A load-more
     * adds only mails not already in the list, using MailItem.equals, and caches the whole page.
     * The full list is then shown without a search filter.
     */
    private void doRemoteData(List<MailItem> mailItems, boolean isRefresh) {
        clearAll();
        if (isRefresh) {
            mMailItems.clear();
            // 每一次刷新都删除旧数据
            mMailItemDao.delete(employeeId, folderId, isContactMail);
            if (mailItems != null && mailItems.size() > 0) {
                mMailItems.addAll(mailItems);
                saveOrUpdateLocalData(mailItems);
            }
        } else {
            if (mailItems != null && mailItems.size() > 0) {
                for (MailItem mailItem : mailItems) {
                    if (!mMailItems.contains(mailItem)) {
                        mMailItems.add(mailItem);
                    }
                }
                saveOrUpdateLocalData(mailItems);
            }
        }
        showData(mMailItems, false, null);
    }

    /**
     * Marks each received mail with the owner and its scope (customer id, contact id, tag id, or
     * red flag and non-system folder) so the local queries in loadLocalData find it again. The
     * parameter is the received page, not the field of the same name, and the loop walks a
     * snapshot copy of it.
     */
    private void saveOrUpdateLocalData(List<MailItem> mMailItems) {
        List<MailItem> copyMailItems = new CopyOnWriteArrayList<MailItem>(mMailItems);
        for (MailItem mailItem : copyMailItems) {
            mailItem.setUserId(employeeId);
            if (Common.Module.CUSTOMER.getName().equals(module)) {
                mailItem.setCustId(itemId);
            } else if (Common.Module.CONTACT.getName().equals(module)) {
                mailItem.setContactId(itemId);
            } else if (isTags) {
                mailItem.setTagId(currentFolderId);
            } else {
                if (currentFolderId == -2) {
                    mailItem.setIsRedFlag(true);
                }
                mailItem.setSystemFolder(false);
            }
            mMailItemDao.saveOrUpdate(mailItem);
        }
    }

    /**
     * Sets the bottom buttons for the current folder, with move hidden in drafts and the outbox,
     * and fetches the four DAOs. If getDao throws, the DAOs stay null and the error is only
     * logged.
     */
    private void getDiffBox() {
        try {
            btnDelete.setVisibility(View.VISIBLE);
            if (MailConstant.MailFolder.DRAFTS.getValue() == folderId.longValue() || MailConstant.MailFolder.OUTBOX.getValue() == folderId.longValue()) {
                btnMoveto.setVisibility(View.GONE);
            } else {
                btnMoveto.setVisibility(View.VISIBLE);
            }
            btnMore.setVisibility(View.VISIBLE);
            DBHelper helper = DBHelper.getInstance();
            mMailItemDao = (MailItemDaoImpl) helper.getDao(MailItem.class);
            unreadCountDao = (MailUnreadCountDaoImpl) helper.getDao(MailUnreadCount.class);
            mailPreviewDao = (MailPreviewDaoImpl) helper.getDao(MailPreview.class);
            mailBoxsDao = (MailBoxsDaoImpl) helper.getDao(MailBox.class);
        } catch (SQLException e) {
            logger.error("Exception:" + Utils.getStackTrace(e));
        }
    }

    @Override
    public void findView(View contentView) {
        super.findView(contentView);
        drawerLayout = (DrawerLayout) contentView.findViewById(R.id.drawer_layout);
        rightMenu = (LinearLayout) contentView.findViewById(R.id.right_menu);
        expandableListView = (PullToRefreshExpandableListView) contentView.findViewById(R.id.mail_sliding_expanList);
        // The drawer list only supports pulling from the top, which reloads the folder and tag
        // menu.
        expandableListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        TextView rightCommonStatus = (TextView) contentView.findViewById(R.id.right_common_status);
        DisplayUtil.translucentStatus(getActivity(), rightCommonStatus);

        bottomBar = (XCommonBottom) contentView.findViewById(R.id.mail_center_bottom);
        bottomBar.initData(getActivity(), Common.ModuleName.MAIL, drawerLayout, this);
        mList = (PullToRefreshListView) contentView.findViewById(R.id.mail_list2);
        mList.setDefaultEmptyView();

        // A cache color hint of 0 makes the list's scrolling background transparent.
        mList.getRefreshableView().setCacheColorHint(0);
        mList.getRefreshableView().setItemsCanFocus(false);

        btnDelete = contentView.findViewById(R.id.ll_common_bottom_delete);
        btnDelete.setVisibility(View.VISIBLE);
        btnMore = contentView.findViewById(R.id.ll_common_bottom_more);
        btnMore.setVisibility(View.VISIBLE);
        btnMoveto = contentView.findViewById(R.id.ll_common_bottom_moveto);
        btnMoveto.setVisibility(View.VISIBLE);

        mailCenterBottomCommon = contentView.findViewById(R.id.common_bottom_normal);
        mailCenterBottomAction = contentView.findViewById(R.id.common_bottom_action);

        rlSearch = (LinearLayout) contentView.findViewById(R.id.ll_search);
        customSearch = (LinearLayout) contentView.findViewById(R.id.custom_search);
        headerView = contentView.findViewById(R.id.mail_list_header);
        maskLayerView = contentView.findViewById(R.id.mask_layer_view);
        searchView = contentView.findViewById(R.id.mail_list_search);
        xSearch = (XClearEditText) contentView.findViewById(R.id.xSearch);
        btnCacel = (Button) contentView.findViewById(R.id.btn_cancel);
    }

    /**
     * Connects retries, the drawer refresh, the search buttons and live keyword filtering;
     * setDefaultEmptyView runs again here so the retry listener is set on the empty view that
     * getEmptyView returns.
     */
    @Override
    public void setListener() {
        super.setListener();
        mList.setOnRefreshListener(this);
        mList.setDefaultEmptyView();
        mList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadRemoteData(true);
            }
        });
        expandableListView.getRefreshableView().setOnGroupClickListener(this);
        expandableListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                loadRemoteRightMenuData();
            }
        });
        btnDelete.setOnClickListener(this);
        btnMore.setOnClickListener(this);
        btnMoveto.setOnClickListener(this);

        rlSearch.setOnClickListener(this);
        customSearch.setOnClickListener(this);
        maskLayerView.setOnClickListener(this);
        btnCacel.setOnClickListener(this);

        xSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                // An empty text sets keyString to null and shows the mask layer, so tapping
                // outside the field while nothing is typed closes the search.
                keyString = StringUtils.hasLength(s) ? s.toString() : null;
                if (StringUtils.hasLength(keyString)) {
                    maskLayerView.setVisibility(View.GONE);
                } else {
                    maskLayerView.setVisibility(View.VISIBLE);
                }
                changeList(keyString);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
    }

    /**
     * Does nothing when no rows were prepared; the dialog reads mDialogItems again when a row is
     * tapped.
     */
    private void showCustomDialog() {
        if (mDialogItems.size() > 0) {
            mDialog = new ListDialog(getActivity());
            mDialog.setAdapter(new DialogItemIntAdapter(getActivity(), mDialogItems));
            mDialog.setOnItemClickListener(new MyDialogItemClickListener2());
            mDialog.show();
        }
    }

    /**
     * Requires the mail manager privilege. Outside selection mode it opens the preview, but first
     * asks about a read receipt when a mail outside the drafts folder requests one. In selection
     * mode a tap toggles the row.
     */
    @Override
    public void onItemClick(View contentView, final MailItem data, final int position) {
        if (DataUtils.isPrivileged("Email", "manager", DataUtils.getUserId())) {
            if (isSelectNull()) {
                if (data.getFolderId() != MailConstant.MailFolder.DRAFTS.getValue() && data.isNeedReceipt()) {
                    showConfirmDialog(data.getAddress(), data.getDataId(), position);
                } else {
                    toMailPreviewActivity(position);
                }
            } else {
                selectItem(position);
            }
        } else {
            Utils.showToast("没有查看邮件详情的权限");
        }
    }

    /**
     * A long press enters selection mode, and also shows the bottom bar that is hidden for
     * customer and contact mails.
     */
    @Override
    public void onItemLongClick(View contentView, MailItem data, int position) {
        bottomBar.setVisibility(View.VISIBLE);
        selectItem(position);
    }

    /**
     * Groups 7 and 8 only expand or collapse to show their child folders or tags. Any other group
     * closes the drawer and broadcasts ACTION_SWITCH_BOX, which this fragment receives itself in
     * onBroadcastReceive. Returning false in both cases lets the list handle the click as usual.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (groupPosition == 7 || groupPosition == 8) {
            return false;
        } else {
            onTvRightNextClick();
            // Before the first successful drawer fetch these groups carry the TYPE_ constants as
            // ids; afterwards they carry the folder ids from mailFolder.
            MailSlidingInfo info = mailSlidingInfoList.get(groupPosition);
            Intent intent = new Intent("com.elvania.crm.ACTION_SWITCH_BOX");
            intent.putExtra("folderId", info.getId());
            intent.putExtra("folderName", info.getName());
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            return false;
        }
    }

    @Override
    protected void onTvLeftClick() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onTvRightNextClick() {
        // Toggles the drawer; it is also called from onGroupClick, where the drawer is open, so
        // there it closes it.
        if (drawerLayout.isDrawerOpen(rightMenu)) {
            drawerLayout.closeDrawer(rightMenu);
        } else {
            drawerLayout.openDrawer(rightMenu);
        }
    }

    /**
     * Flips the row's checked state in the adapter and mirrors it in selectedItems. The index is a
     * position in the adapter's items, which may be the filtered search list. When the selection
     * becomes empty the normal title and drawer icon come back; otherwise the top-left text shows
     * the count, for example 3 selected mails formatted through mail_action_selected_num.
     */
    private void selectItem(int index) {
        if (mAdapter != null) {
            List<MailItem> items = mAdapter.getItems();
            MailItem item = items.get(index);
            boolean checked = mAdapter.getSelected(index);
            checked = checked ? false : true;
            mAdapter.setSelected(index, checked);

            if (checked) {
                if (!selectedItems.contains(item)) {
                    selectedItems.add(item);
                }
            } else {
                selectedItems.remove(item);
            }

            if (isSelectNull()) {
                mAdapter.setIsCheckedState(false);
                showBottomAction(false);
                getTopbarTitle().setVisibility(View.VISIBLE);
                setTvLeft(0, R.mipmap.common_back);
                if (!Common.Module.CUSTOMER.getName().equals(module) && !Common.Module.CONTACT.getName().equals(module)) {
                    setTvRightNextDraw(R.mipmap.catalog);
                }
            } else {
                mAdapter.setIsCheckedState(true);
                showBottomAction(true);
                getTopbarTitle().setVisibility(View.GONE);
                setTvLeft(String.format(getString(R.string.mail_action_selected_num), selectedItems.size()), R.mipmap.common_back);
                setTvRightNextDraw(0);// 清除右侧图片
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.mail_list;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_custom_search:
            case R.id.ll_search:
            case R.id.custom_search:
                showSearchView();
                break;
            case R.id.mask_layer_view:
            case R.id.btn_cancel:
                hideSearchView();
                clearAll();
                ViewHelper.hideKeyboard(xSearch);
                break;
            case R.id.ll_common_bottom_more:
                more();
                break;
            case R.id.ll_common_bottom_delete:
                delete();

                break;
            case R.id.ll_common_bottom_moveto:
                toMoveMailActivity();
                break;
        }
    }

    /**
     * Pull modes are disabled while searching, and the search field takes focus so the keyboard
     * opens on it.
     */
    private void showSearchView() {
        mList.setMode(PullToRefreshBase.Mode.DISABLED);
        headerView.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);
        DisplayUtil.resetViewHeight(getActivity(), searchView);
        maskLayerView.setVisibility(View.VISIBLE);
        xSearch.setFocusableInTouchMode(true);
        xSearch.requestFocus();
        ViewHelper.showKeyboard(xSearch);
    }

    public void hideSearchView() {
        // Clearing the text first fires the TextWatcher, which restores the full list and makes
        // the mask visible; the following lines then hide the mask, so this order must stay.
        mList.setMode(PullToRefreshBase.Mode.BOTH);
        xSearch.setText("");
        headerView.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.GONE);
        maskLayerView.setVisibility(View.GONE);
    }

    /**
     * 按关键字过滤mMailItems中的邮件
     *
     * @param keyString
     */
    private void changeList(String keyString) {
        // Filters mMailItems by a case-insensitive substring match on sender name, sender address,
        // receiver address and subject, adding each mail at most once. Which field counts as
        // sender or receiver depends on the folder: drafts, outbox and sent use the account and
        // the receiver name, while other folders use the direction flag, where "O" means outgoing.
        // For example, the keyword "Li" becomes "li" and matches a subject such as "Client list".
        if (mMailItems != null) {
            ArrayList<MailItem> mSearchMailItems = new ArrayList<MailItem>();
            mSearchMailItems.clear();
            if (StringUtils.hasLength(keyString)) {
                mList.setMode(PullToRefreshBase.Mode.DISABLED);
                // 查询中不能再下拉加载数据
                String s = keyString.toLowerCase(Locale.ENGLISH);
                for (MailItem mailItem : mMailItems) {
                    String senderName = mailItem.getSenderName();
                    String senderAddress;
                    String receiverAddress;
                    if ((folderId == MailConstant.MailFolder.DRAFTS.getValue() || folderId == MailConstant.MailFolder.OUTBOX.getValue() || folderId == MailConstant.MailFolder.SENTBOX.getValue())) {
                        senderAddress = mailItem.getAccount();
                        receiverAddress = mailItem.getReceiverName();
                    } else {
                        String inOrOut = mailItem.getInOrOut();
                        if ("O".equals(inOrOut)) {
                            senderAddress = mailItem.getAccount();
                            receiverAddress = mailItem.getAddress();
                        } else {
                            senderAddress = mailItem.getAddress();
                            receiverAddress = mailItem.getAccount();
                        }
                    }
                    String subject = mailItem.getSubject();
                    if (StringUtils.hasLength(senderName) && (senderName.toLowerCase().contains(s.toLowerCase()))) {
                        mSearchMailItems.add(mailItem);
                    } else if (StringUtils.hasLength(senderAddress) && (senderAddress.toLowerCase().contains(s.toLowerCase()))) {
                        mSearchMailItems.add(mailItem);
                    } else if (StringUtils.hasLength(receiverAddress) && (receiverAddress.toLowerCase().contains(s.toLowerCase()))) {
                        mSearchMailItems.add(mailItem);
                    } else if (StringUtils.hasLength(subject) && (subject.toLowerCase().contains(s.toLowerCase()))) {
                        mSearchMailItems.add(mailItem);
                    }
                }
                // The lowercased keyword goes to the adapter together with the search flag.
                showData(mSearchMailItems, true, s);
            } else {
                mList.setMode(PullToRefreshBase.Mode.BOTH);
                showData(mMailItems, false, null);
            }
        }
    }

    /**
     * Offers mark unread, mark read, add red flag and remove red flag for the current selection.
     */
    private void more() {
        mDialogItems.clear();
        mDialogItems.add(R.string.mail_unreaded);
        mDialogItems.add(R.string.mail_readed);
        mDialogItems.add(R.string.mail_falg_add);
        mDialogItems.add(R.string.mail_falg_cancel);
        showCustomDialog();
    }

    /**
     * In drafts, outbox, deleted and spam folders the only choice is a permanent delete, checked
     * against the delete privilege and confirmed. In other folders the dialog offers mail_delete,
     * which moves mails to the deleted folder, and mail_remove_title, which deletes them
     * permanently.
     */
    public void delete() {
        boolean boxIdFlag = false;
        if (folderId == MailConstant.MailFolder.DRAFTS.getValue() || folderId == MailConstant.MailFolder.OUTBOX.getValue() || folderId == MailConstant.MailFolder.DELBOX.getValue()
            || folderId == MailConstant.MailFolder.SPAMBOX.getValue()) {
            boxIdFlag = true;
        } else {
            boxIdFlag = false;
        }
        if (!boxIdFlag) {
            mDialogItems.clear();
            mDialogItems.add(R.string.mail_delete);
            mDialogItems.add(R.string.mail_remove_title);
            showCustomDialog();
        } else {
            if (DataUtils.isPrivileged("Email", "delete", employeeId)) {
                deleteEmailsAsBatch(true, getString(R.string.mail_remove_title), R.string.mail_list_remove_email_message);
            } else {
                Utils.showToast("没有删除权限");
            }
        }
    }

    /**
     * Builds an options dialog for the selection: move is offered outside drafts and the outbox,
     * and the read option is the opposite of the first selected mail's read state.
     */
    public void moreAction() {
        mDialogItems.clear();
        if (folderId != null && MailConstant.MailFolder.DRAFTS.getValue() != folderId.longValue() && MailConstant.MailFolder.OUTBOX.getValue() != folderId.longValue()) {
            mDialogItems.add(R.string.mail_move_to_folder_title);
        }
        mDialogItems.add(R.string.reply);
        mDialogItems.add(R.string.forword);
        if (selectedItems.size() > 0 && selectedItems.get(0).isRead()) {
            mDialogItems.add(R.string.mail_unreaded);
        } else {
            mDialogItems.add(R.string.mail_readed);
        }
        showCustomDialog();
    }

    /**
     * Runs the action whose string resource id fills the tapped row. mDialogItems still holds the
     * rows that were shown, because it is only rebuilt right before a dialog opens.
     */
    class MyDialogItemClickListener2 implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mDialog != null) {
                mDialog.dismiss();
                int item = mDialogItems.get(position);
                switch (item) {
                    case R.string.mail_unreaded:// 未读
                        updateEmailAsReadBatch(false);
                        break;
                    case R.string.mail_readed:// 已读
                        updateEmailAsReadBatch(true);
                        break;
                    case R.string.mail_move_to_folder_title:// 移动到
                        toMoveMailActivity();
                        break;
                    case R.string.reply:
                        // Reply and forward need the mail manager privilege for the shown owner;
                        // reply also passes the action "reply" to the send screen.
                        if (DataUtils.isPrivileged("Email", "manager", employeeId)) {
                            countEmail(1, module);
                            toMailSendActivity(MailConstant.MailSendOperation.MAIL_OPERATION_REPLY.getValue(), R.string.mail_reply, "reply");
                        } else {
                            Utils.showNoPrivilegesTips();
                        }
                        break;
                    case R.string.forword:
                        if (DataUtils.isPrivileged("Email", "manager", employeeId)) {
                            toMailSendActivity(MailConstant.MailSendOperation.MAIL_OPERATION_FORWORD.getValue(), R.string.mail_forward, null);
                        } else {
                            Utils.showNoPrivilegesTips();
                        }
                        break;
                    case R.string.delete:
                        delete();
                        break;
                    case R.string.mail_remove_title:
                        if (DataUtils.isPrivileged("Email", "delete", employeeId)) {
                            countEmail(0, module);
                            deleteEmailsAsBatch(true, getString(R.string.mail_remove_title), R.string.mail_list_remove_email_message);
                        } else {
                            Utils.showToast("没有删除权限");
                        }
                        break;
                    case R.string.mail_delete: {
                        if (DataUtils.isPrivileged("Email", "delete", employeeId)) {
                            countEmail(0, module);
                            deleteEmailsAsBatch(false, getString(R.string.mail_delete_title), R.string.mail_list_delete_email_message);
                        } else {
                            Utils.showToast("没有删除权限");
                        }
                        break;
                    }
                    case R.string.mail_falg_add:// 添加红旗
                        updateItemFlag("1");
                        break;
                    case R.string.mail_falg_cancel:// 取消红旗
                        updateItemFlag("0");
                        break;
                }
            }
        }
    }

    private void countEmail(int type, String module) {
        if (StringUtils.hasLength(module)) {
            switch (module) {
                case "Customer":
                case "Customer_Highsea":
                default:
                    break;
            }
        }
    }

    /**
     * 获取selectedItems中选中的dataId
     *
     * @param isCompletelyDelete
     * @return String
     */
    private String getSelectedDataIds(boolean isCompletelyDelete) {
        StringBuilder rowSelected = new StringBuilder();
        for (MailItem item : selectedItems) {
            rowSelected.append(item.getDataId());
            if (isCompletelyDelete) {
                rowSelected.append("_").append(item.getFolderId());
            }
            rowSelected.append(",");
        }
        if (rowSelected.indexOf(",") != -1) {
            rowSelected.deleteCharAt(rowSelected.lastIndexOf(","));
        }
        return rowSelected.toString();
    }

    /**
     * Sends the read state for all selected mails. When the response carries data, it updates each
     * item, both caches and the folder's unread counter, all on the background thread. For
     * example, with 2 unread and 1 read mail selected and unReadCount 10, marking read gives 8 and
     * marking unread gives 11.
     */
    private void updateEmailAsReadBatch(final boolean isRead) {// 批量标记已读或者未读
        if (markReadTagTask != null) {
            markReadTagTask.cancel(true);
        }
        markReadTagTask = new AsyncTask<Void, Void, EmailMsg>() {
            RequestResult<EmailMsg> markReadTagRequestResult;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showDialog();
            }

            @Override
            protected EmailMsg doInBackground(Void... params) {
                EmailMsg emailMsg = null;
                if (markReadTagRequestResult != null) {
                    markReadTagRequestResult.cancle();
                    markReadTagRequestResult = null;
                }
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("rowSelected", getSelectedDataIds(false));
                paramsMap.put("flag", "read");
                paramsMap.put("isread", String.valueOf(isRead));
                if (employeeId != null) {
                    paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
                }
                // The result data is read right after this call, within the background thread.
                markReadTagRequestResult = HttpRequestProxy.getInstance().request(EmailMsg.class, R.string.act_mail_mark_email_as_tag, paramsMap, null, true);
                try {
                    if (markReadTagRequestResult != null && markReadTagRequestResult.getResultData() != null) {
                        emailMsg = markReadTagRequestResult.getResultData();
                        int selectedUnReadCount = 0;
                        int selectedReadCount = 0;
                        for (MailItem item : selectedItems) {
                            if (item.isRead()) {
                                ++selectedReadCount;
                            } else {
                                ++selectedUnReadCount;
                            }
                            item.setRead(isRead);
                            mMailItemDao.updateReadStatus(isRead, item.getDataId());
                            mailPreviewDao.updateReadStatus(isRead, item.getDataId());
                        }
                        if (isRead) {
                            unReadCount = unReadCount - selectedUnReadCount;
                        } else {
                            unReadCount = unReadCount + selectedReadCount;
                        }
                        // The adjusted count is stored under folderId, which is also how
                        // loadLocalData reads it back.
                        unreadCountDao.savaOrUpdateUnreadCount(employeeId, folderId, unReadCount);
                    }
                } catch (Exception e) {
                    logger.error(e.getStackTrace().toString());
                }
                return emailMsg;
            }

            @Override
            protected void onPostExecute(EmailMsg emailMsg) {
                super.onPostExecute(emailMsg);
                dismissDialog();
                // On success the selection is cleared, the title recounted and the drawer entry
                // updated; on failure only a toast is shown and the selection stays.
                if (emailMsg != null) {
                    clearAll();
                    setTitle();
                    compareToUnReadCount(folderId, unReadCount, isTags);
                } else {
                    showToast(R.string.mark_failed);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (markReadTagRequestResult != null) {
                    markReadTagRequestResult.cancle();
                    markReadTagRequestResult = null;
                }
                markReadTagTask = null;
            }
        };
        markReadTagTask.execute();
    }

    /**
     * Updates local state after the move screen returns; no request is sent from here. The mails
     * leave the shown list first, except customer or contact mails, which stay because they are
     * listed by contact. The background step then changes their folder in both caches and moves
     * their unread count from the source folder to the target.
     */
    private void moveToEmailFolderBatch(final Long newFolderId) {
        if (batchMoveTask != null) {
            batchMoveTask.cancel(true);
        }
        batchMoveTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                for (MailItem item : selectedItems) {
                    if (!isContactMail) {
                        // Removed from both the adapter's list and mMailItems, on the UI thread;
                        // clearAll in onPostExecute then notifies the adapter.
                        mAdapter.getItems().remove(item);
                        mMailItems.remove(item);
                    }
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                int moveUnReadCount = 0;
                for (MailItem item : selectedItems) {
                    if (!item.isRead()) {
                        ++moveUnReadCount;
                        --unReadCount;
                    }
                    savaToMailList(item, newFolderId);
                    mailPreviewDao.updateFolderId(item.getDataId(), newFolderId);
                }
                unreadCountDao.savaOrUpdateUnreadCount(employeeId, folderId, unReadCount);
                // The target's stored count is added to the moved unread mails; for example,
                // moving 2 unread mails to a folder whose stored count is 4 saves 6.
                int mailUnreadCount = unreadCountDao.getUnreadCount(employeeId, newFolderId, true);
                moveUnReadCount += mailUnreadCount;// 如果目标文件夹数据库中已经存在部分数据
                unreadCountDao.savaOrUpdateUnreadCount(employeeId, newFolderId, moveUnReadCount);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                clearAll();
                setTitle();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                batchMoveTask = null;
            }
        };
        batchMoveTask.execute();
    }

    /**
     * Updates the folder of a cached mail, or inserts the mail with the new folder if it was not
     * cached yet, so the target folder's local list contains it.
     */
    private void savaToMailList(MailItem item, Long newFolderId) {
        Long dataId = item.getDataId();
        MailItem mailItem = mMailItemDao.getDataByDataId(dataId);
        if (mailItem != null) {
            mMailItemDao.updateFolderId(item.getDataId(), newFolderId);
        } else {
            item.setFolderId(newFolderId);
            mMailItemDao.saveData(item);
        }
    }

    /**
     * Asks for confirmation, then sends the selected ids in the background. A permanent delete
     * sends id and folder pairs to the delete-forever action; otherwise the remove action moves
     * the mails to the deleted folder. On result code 200 the caches and unread counters are
     * updated in the background and the rows are removed on the UI thread.
     */
    private void deleteEmailsAsBatch(final boolean isCompletelyDelete, String title, int messageResId) {
        final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
        confirmDialog.setCenter(true);
        confirmDialog.setMessageText(getString(messageResId));
        confirmDialog.setmCancelText(getString(R.string.cancel));
        confirmDialog.setmConfirmText(getString(R.string.confirm));
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                if (deleteEmailsTask != null) {
                    deleteEmailsTask.cancel(true);
                }
                deleteEmailsTask = new AsyncTask<Void, Void, Integer>() {
                    RequestResult<?> deleteEmailsRequestResult;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        showDialog();
                    }

                    @Override
                    protected Integer doInBackground(Void... params) {
                        int resultCode = 0;
                        if (deleteEmailsRequestResult != null) {
                            deleteEmailsRequestResult.cancle();
                            deleteEmailsRequestResult = null;
                        }
                        Map<String, String> paramsMap = new HashMap<>();
                        paramsMap.put("rowSelected", getSelectedDataIds(isCompletelyDelete));

                        if (employeeId != null) {
                            paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
                        }
                        int i = isCompletelyDelete ? R.string.act_mail_batch_delete_forever_emails : R.string.act_mail_batch_remove_emails;
                        deleteEmailsRequestResult = HttpRequestProxy.getInstance().request(com.elvania.crm.data.model.Result.class, i, paramsMap, null, true);
                        try {
                            // Any other result code, or an exception, returns 0, which leaves the
                            // list and the selection unchanged.
                            if (deleteEmailsRequestResult != null && deleteEmailsRequestResult.getResultCode() == 200) {
                                resultCode = deleteEmailsRequestResult.getResultCode();
                                int delUnReadCount = 0;
                                // The adapter's list and mMailItems are changed in
                                // onPostExecute, where clearAll refreshes the adapter.
                                for (MailItem item : selectedItems) {
                                    if (!item.isRead()) {
                                        ++delUnReadCount;
                                        --unReadCount;
                                    }
                                    // A permanent delete removes both cached rows; otherwise the
                                    // mail is re-filed under the deleted folder in both caches.
                                    if (isCompletelyDelete) {
                                        mMailItemDao.delete(item);
                                        mailPreviewDao.deleteDataById(item.getDataId());
                                    } else {
                                        item.setFolderId(MailConstant.MailFolder.DELBOX.getValue());
                                        mMailItemDao.update(item);
                                        mailPreviewDao.updateFolderId(item.getDataId(), MailConstant.MailFolder.DELBOX.getValue());
                                    }
                                }
                                // When deleting from inside the deleted folder its own counter is
                                // not rewritten here.
                                if (folderId != MailConstant.MailFolder.DELBOX.getValue()) {
                                    unreadCountDao.savaOrUpdateUnreadCount(employeeId, folderId, unReadCount);
                                }
                                if (!isCompletelyDelete) {
                                    // Unread mails moved to the deleted folder are added to its
                                    // stored count, for example 1 moved plus 3 stored gives 4.
                                    int mailUnreadCount = unreadCountDao.getUnreadCount(employeeId, MailConstant.MailFolder.DELBOX.getValue(), true);
                                    delUnReadCount += mailUnreadCount;// 如果目标文件夹数据库中已经存在部分数据
                                    unreadCountDao.savaOrUpdateUnreadCount(employeeId, MailConstant.MailFolder.DELBOX.getValue(), delUnReadCount);
                                }
                            }
                        } catch (Exception e) {
                            logger.error(e.getStackTrace().toString());
                        }
                        return resultCode;
                    }

                    @Override
                    protected void onPostExecute(Integer resultCode) {
                        super.onPostExecute(resultCode);
                        if (resultCode == 200) {
                            // Removes the rows from the adapter's list and from mMailItems on the
                            // UI thread, then clearAll notifies the adapter and leaves selection
                            // mode.
                            ArrayList<MailItem> items = mAdapter.getItems();
                            for (MailItem item : selectedItems) {
                                items.remove(item);
                                mMailItems.remove(item);
                            }
                            clearAll();
                            setTitle();
                        }
                        dismissDialog();
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        if (deleteEmailsRequestResult != null) {
                            deleteEmailsRequestResult.cancle();
                            deleteEmailsRequestResult = null;
                        }
                        deleteEmailsTask = null;
                    }
                };
                deleteEmailsTask.execute();
            }
        });
        confirmDialog.show();
    }

    public boolean isSelectNull() {
        return selectedItems.size() == 0;
    }

    /**
     * Marks every row in the adapter and copies mMailItems into the selection.
     */
    private void selectAll() {
        if (mAdapter != null) {
            mAdapter.selectedAll();
            mAdapter.notifyDataSetChanged();
        }
        selectedItems.clear();
        if (mMailItems != null) {
            selectedItems.addAll(mMailItems);
        }
        showBottomAction(true);
    }

    /**
     * Leaves selection mode: unchecks the rows, empties selectedItems, switches back to the normal
     * bottom bar and restores the title and back icon. The drawer icon returns only in the user's
     * own mailbox.
     */
    public void clearAll() {
        if (mAdapter != null) {
            mAdapter.selectedNull();
            mAdapter.notifyDataSetChanged();
            mAdapter.setIsCheckedState(false);
        }
        selectedItems.clear();
        showBottomAction(false);
        getTopbarTitle().setVisibility(View.VISIBLE);
        setTvLeft(0, R.mipmap.common_back);
        if (!Common.Module.CUSTOMER.getName().equals(module) && !Common.Module.CONTACT.getName().equals(module)) {
            setTvRightNextDraw(R.mipmap.catalog);
        }
    }

    private void showCheckAll(boolean isCheck) {
        if (isCheck) {
            if (btnCheck != null && btnUnCheck != null) {
                btnCheck.setVisibility(View.VISIBLE);
                btnUnCheck.setVisibility(View.GONE);
            }
        } else {
            if (btnCheck != null && btnUnCheck != null) {
                btnCheck.setVisibility(View.GONE);
                btnUnCheck.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Swaps the normal and action bottom bars only when the state actually changes; the move
     * button is hidden in drafts and the outbox.
     */
    private void showBottomAction(boolean isShow) {
        if (isShow) {
            if (mailCenterBottomAction.getVisibility() != View.VISIBLE) {
                mailCenterBottomCommon.setVisibility(View.GONE);
                mailCenterBottomAction.setVisibility(View.VISIBLE);
                if (MailConstant.MailFolder.DRAFTS.getValue() == folderId.longValue() || MailConstant.MailFolder.OUTBOX.getValue() == folderId.longValue()) {
                    btnMoveto.setVisibility(View.GONE);
                } else {
                    btnMoveto.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (mailCenterBottomAction.getVisibility() != View.GONE) {
                mailCenterBottomCommon.setVisibility(View.VISIBLE);
                mailCenterBottomAction.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the send screen with request code 3004, passing the selection's id string parsed as a
     * single long when it is not empty.
     */
    private void toMailSendActivity(String operation, int operationName, String action) {
        Intent mailSendIntent = new Intent(getActivity(), MailSendActivity.class);
        mailSendIntent.putExtra("operation", operation);
        mailSendIntent.putExtra("operationName", operationName);
        if (!TextUtils.isEmpty(getSelectedDataIds(false))) {
            mailSendIntent.putExtra("dataId", Long.valueOf(getSelectedDataIds(false)));
        }
        if (action != null) {
            mailSendIntent.putExtra("action", action);
        }
        startActivityForResult(mailSendIntent, 3004);
    }

    /**
     * 跳转到移动邮件Activity
     */
    private void toMoveMailActivity() {
        // Opens the move screen with the current folder and the selected ids; the chosen folder
        // returns to onActivityResult under request code 3006.
        Intent moveIntent = new Intent(getActivity(), MoveMailActivity.class);
        moveIntent.putExtra("folderId", folderId);
        moveIntent.putExtra("moveDataIds", getSelectedDataIds(false));
        moveIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(moveIntent, 3006);
    }

    /**
     * The position indexes the adapter's items, which is the filtered list while searching, and
     * that same list is passed along. currentEmailId is recorded so a later refresh broadcast can
     * remove this mail from the cache. Request code 3003 triggers a local reload on return.
     */
    public void toMailPreviewActivity(int position) {
        ArrayList<MailItem> items = mAdapter.getItems();
        if (items != null && items.size() != 0) {
            MailItem mailItem = items.get(position);
            if (mailItem != null) {
                currentEmailId = mailItem.getDataId();
                Intent intent = new Intent(getActivity(), MailPreviewActivity.class);
                intent.putExtra("dataId", mailItem.getDataId());
                intent.putExtra("folderId", folderId);
                intent.putExtra("folderName", folderName);
                intent.putExtra("isRead", mailItem.isRead());
                intent.putExtra("isFlag", mailItem.getFlag());
                intent.putExtra("needReceipt", mailItem.isNeedReceipt());
                intent.putExtra("position", position);
                intent.putExtra("emailId", mailItem.getEmailId());
                intent.putExtra("openedCount", mailItem.getOpenedCount());
                intent.putExtra("mailItems", items);
                intent.putExtra("module", module);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 3003);
                getActivity().overridePendingTransition(R.anim.act_in_righttoleft, R.anim.act_out_righttoleft);
            }
        }
    }

    /**
     * Sends the red flag state, where MyDialogItemClickListener2 uses "1" to add and "0" to
     * remove. When the server answers with the success status, each selected item and its cached
     * row take the new flag, and result code 200 then clears the selection.
     */
    public void updateItemFlag(final String flag) {
        if (updateFlagTask != null) {
            updateFlagTask.cancel(true);
        }
        updateFlagTask = new AsyncTask<Void, Void, Integer>() {
            RequestResult<Object> updateFlagRequestResult;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showDialog();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                int result = 0;
                if (updateFlagRequestResult != null) {
                    updateFlagRequestResult.cancle();
                    updateFlagRequestResult = null;
                }
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("rowSelected", getSelectedDataIds(false));
                paramsMap.put("flag", flag);
                if (employeeId != null) {
                    paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
                }
                updateFlagRequestResult = HttpRequestProxy.getInstance().request(Object.class, R.string.act_mail_batch_mark_email_as_flag, paramsMap, null, true);
                try {
                    if (updateFlagRequestResult != null
                        && Common.HttpStatusCode.SUCCESS_OK.equals(Common.HttpStatusCode.valueOf(updateFlagRequestResult.getResultCode()))) {
                        result = updateFlagRequestResult.getResultCode();
                        for (MailItem mailItem : selectedItems) {
                            mailItem.setFlag(flag);
                            mMailItemDao.updateFlagStatus(flag, mailItem.getDataId());
                        }
                    }
                } catch (Exception e) {
                    logger.error(e.getStackTrace().toString());
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer resultCode) {
                super.onPostExecute(resultCode);
                if (resultCode == 200) {
                    clearAll();
                }
                dismissDialog();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (updateFlagRequestResult != null) {
                    updateFlagRequestResult.cancle();
                    updateFlagRequestResult = null;
                }
                updateFlagTask = null;
            }
        };
        updateFlagTask.execute();
    }

    @Override
    public void onModuleUser(Long employeeId, String employeeName, boolean isChange) {
        this.employeeId = employeeId;
        if (isChange) {
            loadLocalData();
            loadRemoteRightMenuData();
        }
    }

    /**
     * 请求回执确认
     *
     * @param address
     * @param dataId
     * @param index
     *            void
     */
    private void showConfirmDialog(final String address, final Long dataId, final int index) {
        final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
        confirmDialog.setContentView(R.layout.confirm_dialog_center);
        confirmDialog.setCenter(true);
        String msg;
        if (StringUtils.hasLength(address)) {
            msg = address.concat(getResources().getString(R.string.require_receipt));
        } else {
            msg = getResources().getString(R.string.require_receipt);
        }
        confirmDialog.setmConfirmText(getResources().getString(R.string.send_receipt));
        confirmDialog.setmCancelText(getResources().getString(R.string.no_send_receipt));
        confirmDialog.setMessageText(msg);
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// 发送回执
                confirmDialog.dismiss();
                if (dataId != null) {
                    // 发送请求
                    if (sendReceiptRequestResult != null) {
                        sendReceiptRequestResult.cancle();
                        sendReceiptRequestResult = null;
                    }
                    Map<String, String> paramsMap = new HashMap<>();
                    paramsMap.put("dataId", String.valueOf(dataId));
                    sendReceiptRequestResult = HttpRequestProxy.getInstance().request(String.class, R.string.act_send_mail_receipt, paramsMap, new SubRequestCallback<String>() {

                        @Override
                        public void success(String result) {
                            toMailPreviewActivity(index);
                        }

                        @Override
                        public void responseError(int resultCode, String errorMessage) {
                            toMailPreviewActivity(index);
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            toMailPreviewActivity(index);
                        }
                    }, true);
                }
            }
        });
        confirmDialog.setmCancelClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {// 不发送回执
                confirmDialog.dismiss();
                if (noSendReceiptRequestResult != null) {
                    noSendReceiptRequestResult.cancle();
                    noSendReceiptRequestResult = null;
                }
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("dataId", String.valueOf(dataId));
                noSendReceiptRequestResult = HttpRequestProxy.getInstance().request(String.class, R.string.act_no_send_mail_receipt, paramsMap, new SubRequestCallback<String>() {

                    @Override
                    public void success(String result) {
                        toMailPreviewActivity(index);
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        toMailPreviewActivity(index);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        toMailPreviewActivity(index);
                    }
                }, true);
            }
        });
        confirmDialog.show();
    }

    @Override
    public void onDestroy() {
        // Pending receipt requests and all background tasks are cancelled when the screen is
        // destroyed.
        dismissDialog();
        super.onDestroy();
        if (bottomBar != null) {
            bottomBar.destroy();
        }
        if (noSendReceiptRequestResult != null) {
            noSendReceiptRequestResult.cancle();
            noSendReceiptRequestResult = null;
        }
        if (sendReceiptRequestResult != null) {
            sendReceiptRequestResult.cancle();
            sendReceiptRequestResult = null;
        }
        if (updateFlagTask != null) {
            updateFlagTask.cancel(true);
        }
        if (deleteEmailsTask != null) {
            deleteEmailsTask.cancel(true);
        }
        if (markReadTagTask != null) {
            markReadTagTask.cancel(true);
        }
        if (localDataTask != null) {
            localDataTask.cancel(true);
        }
        if (remoteRightDataTask != null) {
            remoteRightDataTask.cancel(true);
        }
        if (batchMoveTask != null) {
            batchMoveTask.cancel(true);
        }
    }

    /**
     * Builds the drawer adapter and starts the first menu fetch; onActivityCreated calls this only
     * for the user's own mailbox.
     */
    private void setRightMenu() {
        setTvRightNextDraw(R.mipmap.catalog);
        mailSlidingAdapter = new MailSlidingAdapter(this);
        expandableListView.getRefreshableView().setAdapter(mailSlidingAdapter);
        loadRemoteRightMenuData();
    }

    /**
     * Marks groups 7 and 8 as having child lists.
     */
    private boolean setChildFlag(int position) {
        boolean flag = false;
        if (position == 7 || position == 8) {
            flag = true;
        }
        return flag;
    }

    private void loadRemoteRightMenuData() {
        if (getActivity() == null) {
            return;
        }
        // The drawer groups are rebuilt from the static arrays into a new list before each fetch.
        // Ids, counts and children are filled in, and the shown list replaced, only when the
        // fetch succeeds. The shown list gets the bare groups once, before the first fetch.
        final List<MailSlidingInfo> slidingInfoList = new ArrayList<MailSlidingInfo>();
        for (int i = 0; i < typeList.length; i++) {
            boolean flag = setChildFlag(i);
            MailSlidingInfo slidingInfo = new MailSlidingInfo(typeImgList[i], typeNameList[i], flag, typeList[i]);
            slidingInfoList.add(slidingInfo);
            // Padding the shown list on the first call lets onGroupClick and
            // setTagsOrOtherUnReadCount index positions 0 to 8 before any fetch succeeds.
            if (mailSlidingInfoList.size() <= i) {
                mailSlidingInfoList.add(new MailSlidingInfo(typeImgList[i], typeNameList[i], flag, typeList[i]));
            }
        }
        if (remoteRightDataTask != null) {
            remoteRightDataTask.cancel(true);
        }
        remoteRightDataTask = new AsyncTask<Void, Void, MailUnreadAndFoldersInfo>() {
            RequestResult<MailUnreadAndFoldersInfo> remoteBoxUnreadCount;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected MailUnreadAndFoldersInfo doInBackground(Void... params) {
                MailUnreadAndFoldersInfo result = null;
                if (remoteBoxUnreadCount != null) {
                    remoteBoxUnreadCount.cancle();
                    remoteBoxUnreadCount = null;
                }
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
                // Fetches unread counts together with the other folder and tag lists in one
                // request on the background thread.
                remoteBoxUnreadCount = HttpRequestProxy.getInstance().request(MailUnreadAndFoldersInfo.class, R.string.act_mail_unread_count_and_other_folder, paramMap, null, true);
                try {
                    if (remoteBoxUnreadCount != null && remoteBoxUnreadCount.getResultData() != null) {
                        result = remoteBoxUnreadCount.getResultData();
                    }
                } catch (Exception e) {
                    logger.error(e.getStackTrace().toString());
                }
                if (result != null) {
                    UnreadResult unreadResult = result.getUnreadResult();
                    if (unreadResult != null) {
                        // All stored counts for the owner are replaced: system folder and red flag
                        // counts are saved as system entries and tag counts as non-system ones.
                        unreadCountDao.deleteByuserId(employeeId);
                        saveUnReadCount(unreadResult.getFolders(), true);
                        saveUnReadCount(unreadResult.getRedflag(), true);
                        saveUnReadCount(unreadResult.getTags(), false);
                    }
                    // The stored folder and tag lists are replaced the same way, after the counts,
                    // because saveBox reads those counts.
                    mailBoxsDao.delete(employeeId);
                    saveBox(result.getEmailFolders(), true, 7);// 保存其他文件夹列表
                    saveBox(result.getEmailTags(), false, 8);// 保存标签列表
                    if (result.getEmailFolders() != null && result.getEmailFolders().size() > 0) {
                        slidingInfoList.get(7).setChildList(result.getEmailFolders());
                    }
                    if (result.getEmailTags() != null && result.getEmailTags().size() > 0) {
                        slidingInfoList.get(8).setChildList(result.getEmailTags());
                    }
                    // The first seven groups take their real folder ids and cached unread counts;
                    // groups 7 and 8 keep their TYPE ids and only get child lists.
                    for (int i = 0; i < mailFolder.length; i++) {
                        slidingInfoList.get(i).setId(mailFolder[i]);
                        slidingInfoList.get(i).setUnReadCount(unreadCountDao.getUnreadCount(employeeId, mailFolder[i], true));
                    }
                }
                // 获取从网络获取的右边菜单的标签和其他文件信息
                return result;
            }

            @Override
            protected void onPostExecute(MailUnreadAndFoldersInfo result) {
                super.onPostExecute(result);
                // The refresh indicator stops even when the fetch fails, and in that case the
                // shown groups stay as they were.
                expandableListView.onRefreshComplete();
                if (result != null) {
                    mailSlidingInfoList.clear();
                    mailSlidingInfoList.addAll(slidingInfoList);
                    mailSlidingAdapter.refreshListData(mailSlidingInfoList);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (remoteBoxUnreadCount != null) {
                    remoteBoxUnreadCount.cancle();
                    remoteBoxUnreadCount = null;
                }
                // Clears the field only while it still refers to this task, so a newer fetch
                // started just before is not lost.
                if (remoteRightDataTask == this) {
                    remoteRightDataTask = null;
                }
            }

        };
        remoteRightDataTask.execute();
    }

    /**
     * Stamps each count with its system flag and owner and saves it; a null or empty list saves
     * nothing.
     */
    private void saveUnReadCount(List<MailUnreadCount> mailUnreadCountList, boolean systemFolder) {
        if (mailUnreadCountList != null && mailUnreadCountList.size() > 0) {
            for (MailUnreadCount mailUnreadCount : mailUnreadCountList) {
                mailUnreadCount.setSystemFolder(systemFolder);// 是否是系统文件
                mailUnreadCount.setUserId(employeeId);
                unreadCountDao.saveData(mailUnreadCount);
            }
        }
    }

    /**
     * Gives each folder or tag its cached unread count when its id is non-empty, which requires
     * the id to parse as a number, then stores it with the owner and system flag.
     */
    private void saveBox(List<MailBox> mailBoxList, boolean systemFolder, int index) {
        if (mailBoxList != null && mailBoxList.size() > 0) {
            for (MailBox mailBox : mailBoxList) {
                String id = mailBox.getId();
                if (!TextUtils.isEmpty(id)) {
                    mailBox.setUnreadCount(unreadCountDao.getUnreadCount(employeeId, Long.valueOf(id), false));
                }
                mailBox.setUserId(employeeId);
                mailBox.setSystemFolder(systemFolder);
                mailBoxsDao.saveData(mailBox);
            }
        }
    }

  /**
   * Copies the current box's unread count into the drawer. A system folder is matched by group id;
   * if no group matches, the count goes to a child of the other files group, and tags go to a
   * child of the tag group. Nothing happens before the drawer adapter exists, as with customer or
   * contact mails.
   */
  private void compareToUnReadCount(Long folderId, int unReadCount, boolean isTags) {
    if (folderId == null || mailSlidingInfoList == null || mailSlidingAdapter == null) {
      return;
    }
    if (!isTags) {
      boolean isSystemBox = false;
      for (MailSlidingInfo info : mailSlidingInfoList) {
        if (info.getId() != null && info.getId() == folderId) {
          info.setUnReadCount(unReadCount);
          isSystemBox = true;
          break;
        }
      }
      if (!isSystemBox) {// 处理当前点击的是其他文件
        setTagsOrOtherUnReadCount(7, unReadCount);
      }
    } else {// 处理的是标签
      setTagsOrOtherUnReadCount(8, unReadCount);
    }
    mailSlidingAdapter.refreshListData(mailSlidingInfoList);
  }

    /**
     * Finds the child folder or tag whose numeric id equals the field folderId and sets its count.
     * For example, with folderId 42 the child with id "42" gets the count. Children with empty ids
     * are skipped.
     */
    private void setTagsOrOtherUnReadCount(int index, int unReadCount) {
        if (mailSlidingInfoList.get(index) != null) {
            List<MailBox> mailBoxList = mailSlidingInfoList.get(index).getChildList();
            if (mailBoxList != null && mailBoxList.size() > 0) {
                for (MailBox mailBox : mailBoxList) {
                    if (!TextUtils.isEmpty(mailBox.getId())) {
                        if (Long.valueOf(mailBox.getId()).longValue() == folderId.longValue()) {
                            mailBox.setUnreadCount(unReadCount);
                            break;
                        }
                    }
                }
            }
        }
    }
}
