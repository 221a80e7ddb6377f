/*
 * Lists the documents and folders attached to one entity (itemid), one folder level at a time.
 * loadData asks the server for the children of a folder id, shows them through showData, and then
 * replaces the local cache for that user, entity and folder. LoadLocalData shows cached children
 * instead and falls back to loadData when the cache has none. The field folder is the current
 * folder, and null means the root, sent as pid 0. The add menu, rename and delete actions open
 * other screens or send requests, and their results reload the current folder.
 */
package com.elvania.crm.activity.customer;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.contract.ContractAttachmentActivity;
import com.elvania.crm.activity.document.DocumentInputActivity;
import com.elvania.crm.activity.document.DocumentUploadActivity;
import com.elvania.crm.activity.mail.MailAttachDownloadActivity;
import com.elvania.crm.adapter.customer.CustomerDocumentAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.CustDocument;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.dao.customer.CustDocumentDaoImpl;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.contract.ContractUtil;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.popupwindow.NormalListPopupWindow;
import com.elvania.crm.widget.popupwindow.PopupWindowFactory;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * 客户详情--文档
 */
public class CustomerDocumentFrament extends CommonFragment implements PullToRefreshBase.OnRefreshListener<ListView>,
        SwipeLayoutAdapter.ItemClickListener<CustDocument>, View.OnClickListener {
    /**
     * Request codes checked in onActivityResult. A details result reloads the root from the cache,
     * while rename, new folder and upload results reload the current folder from the server.
     */
    public static final int REQUEST_CODE_DETIALS = 0;

    public static final int REQUEST_CODE_RENAME = 1;
    public static final int REQUEST_CODE_NEW_FOLDER = 2;

    public static final int REQUEST_CODE_UPLOAD_DOC = 3;

    private final Logger logger = LoggerFactory.getLogger(CustomerDocumentFrament.class);
    // 本地缓存的删除与保存按提交顺序在同一后台线程执行
    private static final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    /**
     * The list view's default empty view also serves as the error view, and clicking it retries
     * the current folder.
     */
    private PullToRefreshListView xlvDocument;
    private TextView tvFoderName;
    private ImageView ivBack;
    private CustDocumentDaoImpl documentDao;
    private CustomerDocumentAdapter documentAdapter;
    // 当前所在的文件夹
    private CustDocument folder;
    /**
     * Read from the arguments with -1 as the default. It is sent to the server as "itemid" and is
     * part of the local cache key.
     */
    private long itemid;
    private String module;

    // http请求
    private RequestResult<List<CustDocument>> custDocumentsRequestResult;
    /**
     * Handle for the delete request that is in flight, so that a new delete or onDestroy can
     * cancel it.
     */
    private RequestResult<Result> deleteDocumentsRequestResult;

    // 右侧弹出的菜单
    private NormalListPopupWindow rightPopupWindow;

    /**
     * Supplied by the host through setTopArea and hidden or shown as the list is dragged. While it
     * is null, the drag callbacks do nothing.
     */
    private LinearLayout topArea;

    // 添加实体集合
    private List<PopModel> popItems2;

    public void setTopArea(LinearLayout topArea) {
        this.topArea = topArea;
    }

    /**
     * employeeId is unboxed by Bundle.putLong, so a null value throws NullPointerException here.
     */
    public static CustomerDocumentFrament newInstance(long itemid, Long employeeId, String module) {
        CustomerDocumentFrament fragment = new CustomerDocumentFrament();
        Bundle args = new Bundle();
        args.putLong("itemid", itemid);
        args.putString("module", module);
        args.putLong("employeeId", employeeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 设置默认的标题栏属性和标题
        setTvLeft(0, R.mipmap.common_back);
        tvFoderName = getTopbarTitle();
        tvFoderName.setText(R.string.customer_document);
        try {
            DBHelper helper = DBHelper.getInstance();
            // If the DAO lookup fails, documentDao stays null and only the error is logged, so
            // every later cache access would fail.
            documentDao = (CustDocumentDaoImpl) helper.getDao(CustDocument.class);
        } catch (Exception e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        Bundle arguments = getArguments();
        itemid = arguments.getLong("itemid", -1l);
        module = arguments.getString("module");
        // The high-sea module gets no add button, and onTvRightNextClick repeats the same check.
        if (!Common.Module.CUSTOMER_HIGHSEA.getName().equals(module)) {
            setTvRightNextDraw(R.mipmap.common_add);
        }
        // 显示加载动画，加载第一页数据
        xlvDocument.showLoading(null);
        // The first screen is always the root folder, pid 0, fetched from the server rather than
        // the cache.
        loadData(0l);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results trigger a reload, and cancelled child screens leave the list
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_DETIALS:
                // Reads the root's cached children, and LoadLocalData falls back to the server
                // when there are none.
                new LoadLocalData(0l).execute();
                break;
            case REQUEST_CODE_RENAME:
            case REQUEST_CODE_NEW_FOLDER:
            case REQUEST_CODE_UPLOAD_DOC:
                if (resultCode == Activity.RESULT_OK) {
                    // Uses the current folder's id, or 0 at the root, so new or renamed entries
                    // appear in the folder being viewed.
                    loadData(null != folder ? folder.getId() : 0);
                }
                break;
            }
        }
    }

    @Override
    protected void findView(View contentView) {
        super.findView(contentView);
        xlvDocument = (PullToRefreshListView) contentView.findViewById(R.id.xlv_task_unfinish);
        xlvDocument.setDefaultEmptyView();
        xlvDocument.setOnRefreshListener(this);
        ivBack = (ImageView) contentView.findViewById(R.id.document_back);
        ivBack.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != folder) {
                    // execute returns at once and onPostExecute runs later on the main thread, so
                    // folder is already the parent record when showData sets the title. If
                    // getDataById returns null, folder becomes null and the screen is treated as
                    // the root.
                    new LoadLocalData(folder.getPid()).execute();
                    // 返回上级文件夹
                    folder = documentDao.getDataById(folder.getPid());
                }
            }
        });
    }

    @Override
    protected void setListener() {
        super.setListener();
        // 添加空视图点击事件
        xlvDocument.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                // 重新加载第一页的数据
                xlvDocument.showLoading(null);
                loadData(folder == null ? 0l : folder.getId());
            }
        });
        // Scrolling down the list hides the host's top area, and pulling down shows it again.
        xlvDocument.setDragListener(new PullToRefreshAdapterViewBase.DragListener() {
            @Override
            public void onScrollDown() {
                // 向下滑动
                hideTopArea();
            }

            @Override
            public void onPullDown() {
                // 向下拉动
                showTopArea();
            }
        });
    }

    /**
     * 显示顶部区域
     */
    private void showTopArea() {
        if (topArea != null) {
            if (topArea.getVisibility() == View.GONE) {
                topArea.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 隐藏顶部区域
     */
    private void hideTopArea() {
        if (topArea != null) {
            if (topArea.getVisibility() == View.VISIBLE) {
                topArea.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.customer_document;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-to-refresh always goes to the server for the current folder, never to the cache.
        loadData(folder == null ? 0l : folder.getId());
    }

    @Override
    public void onItemClick(View contentView, CustDocument data, int position) {
        previewDoc(data);
    }

    @Override
    public void onItemLongClick(View contentView, CustDocument data, int position) {

    }

    /**
     * 预览文档
     *
     * @param item 文档
     */
    private void previewDoc(CustDocument item) {
        if (null != item) {
            int type = item.getType();
            // Type 0 is a folder and type 1 is a document. Any other type is ignored.
            if (type == 0) {
                // 当前文件夹
                folder = item;
                // 进入子目录
                new LoadLocalData(item.getId()).execute();
            } else if (type == 1) {
                // 文档
                try {
                    // 读取详细信息
                    MailAttachment attach = new MailAttachment();
                    // The document is wrapped as a mail attachment so that the mail download
                    // screen can fetch and open it with operation "open".
                    attach.setAttachId(item.getId());
                    attach.setFileName(item.getName());
                    attach.setDisplaySize("0");
                    // Store type 1 prefixes the file id with a localized resource base address.
                    // Any other store type passes the file id unchanged.
                    attach.setSourceId((item.getStoreType() == 1 ? Config.localize("http://resources.example/") : "") + item.getMongodbFileId());
                    attach.setFileSize(item.getFilesize()); // 附件大小
                    Intent intent = new Intent(getActivity(), MailAttachDownloadActivity.class);
                    intent.putExtra("attachment", attach);
                    intent.putExtra("operation", "open");
                    intent.putExtra("action", R.string.action_document_down);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } catch (Exception e) {
                    logger.error("序列化传输异常");
                }
            }
        }
    }

    /**
     * 重新加载数据
     *
     * @param pid 目录id
     */
    public void loadData(final Long pid) {
        // Cancels the earlier list request so that only the most recent folder's response updates
        // the list and the cache.
        if (custDocumentsRequestResult != null) {
            custDocumentsRequestResult.cancle();
            custDocumentsRequestResult = null;
        }

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("itemid", String.valueOf(itemid));
        // String.valueOf on a Long turns a null pid into the text "null".
        paramsMap.put("pid", String.valueOf(pid));
        // 设置参数
        Type type = new TypeToken<Result<List<CustDocument>>>() {
        }.getType();
        custDocumentsRequestResult = HttpRequestProxy.getInstance().request(type, R.string.action_document_list, paramsMap,
                new SubRequestCallback<List<CustDocument>>() {
                    @Override
                    public void success(List<CustDocument> documentList) {

                        xlvDocument.onRefreshComplete(true);
                        xlvDocument.showEmpty(null);
                        // 关闭上拉加载更多功能
                        xlvDocument.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        showData(documentList);
                        // 更新本地缓存数据
                        deleteLocalDataByUserId(getUserId(), itemid, pid);
                        if (null != documentList && documentList.size() > 0) {
                            saveOrUpdate(documentList);
                        }
                    }

                    @Override
                    public void responseError(int errorCode, String content) {
                        // On failure, pulling is disabled and the error view becomes the only way
                        // to retry.
                        xlvDocument.onRefreshComplete();
                        // 关闭上拉加载更多功能
                        xlvDocument.setMode(PullToRefreshBase.Mode.DISABLED);
                        // 显示加载失败界面
                        xlvDocument.showError(null);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        xlvDocument.onRefreshComplete();
                        // 关闭上拉加载更多功能
                        xlvDocument.setMode(PullToRefreshBase.Mode.DISABLED);
                        // 显示加载失败界面
                        xlvDocument.showError(null);
                    }
                }, true);
    }

    /**
     * 显示数据
     */
    private void showData(List<CustDocument> documentList) {
        // 显示目录名称
        if (folder == null) {
            tvFoderName.setText(R.string.customer_document);
            ivBack.setVisibility(View.GONE);
        } else {
            tvFoderName.setText(folder.getName());
            ivBack.setVisibility(View.VISIBLE);
        }
        // 重新设置文档列表
        if (documentAdapter == null) {
            // The adapter is created once, with this fragment as its row click listener, and later
            // loads only replace its list. The application context is passed instead of the
            // activity.
            documentAdapter = new CustomerDocumentAdapter(MainApplication.getInstance().getApplicationContext(), documentList, this);
            // 设置点击事件
            documentAdapter.setOnClickListener(this);
            xlvDocument.setAdapter(documentAdapter);
        } else {
            documentAdapter.setDocumentList(documentList);
            documentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 数据保存或更新
     *
     * @param documentList 数据
     */
    private void saveOrUpdate(final List<CustDocument> documentList) {
        // Runs on dbExecutor after any delete queued earlier. Each row is stamped with the current
        // user id so that the cache queries by user find it. An exception stops the loop, and the
        // rows after it are not saved.
        dbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (CustDocument document : documentList) {
                        document.setUserId(getUserId());
                        documentDao.saveOrUpdate(document);
                    }
                } catch (Exception e) {
                    logger.error(Utils.getStackTrace(e));
                }
            }
        });
    }

    /**
     * 删除数据
     *
     * @param userId
     * @param itemid 实体id
     * @param pid    目录id
     */
    private void deleteLocalDataByUserId(final Long userId, final Long itemid, final Long pid) {
        // Queued on the same executor as saveOrUpdate, so it finishes before rows saved later are
        // written.
        dbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                documentDao.deleteData(userId, itemid, pid);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Pending requests are cancelled so their callbacks do not touch views after the fragment
        // is destroyed.
        if (custDocumentsRequestResult != null) {
            custDocumentsRequestResult.cancle();
            custDocumentsRequestResult = null;
        }
        if (deleteDocumentsRequestResult != null) {
            deleteDocumentsRequestResult.cancle();
            deleteDocumentsRequestResult = null;
        }
        super.onDestroy();
        // Clears the shared contract attachment collection when this fragment is destroyed.
        ContractUtil.getContractAttachment().clear();
    }

    @Override
    public void onClick(View v) {
        // The action buttons carry their CustDocument as the view tag, so clicks on untagged views
        // are ignored.
        if (v == null || v.getTag() == null) {
            return;
        }

        final CustDocument document = (CustDocument) v.getTag();
        switch (v.getId()) {
        case R.id.action_0:
            // Rename reuses the input screen with isRename true and the old name prefilled. A
            // RESULT_OK reloads the current folder.
            Intent renameIntent = new Intent(getActivity(), DocumentInputActivity.class);
            renameIntent.putExtra("oldName", document.getName());
            renameIntent.putExtra("document", document);
            renameIntent.putExtra("module", module);
            renameIntent.putExtra("isRename", true);
            startActivityForResult(renameIntent, REQUEST_CODE_RENAME);
            break;
        case R.id.action_1:
            previewDoc(document);
            break;
        case R.id.action_2:
            countDelDocument(module);

            // The delete request is sent only after the user confirms, and the dialog is dismissed
            // before deleteDoc runs.
            final ConfirmDialog confirmDialog = new ConfirmDialog(this.getActivity());
            // 设置对话框提示语
            confirmDialog.setMessageText(this.getString(R.string.doc_toast_file_delete_msg));
            // 设置点击确定事件
            confirmDialog.setShowConfirm(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                    // 执行删除
                    deleteDoc(document);
                }
            });
            // 显示对话框
            confirmDialog.show();
            break;
        default:
            break;
        }
    }

    private void countDelDocument(String module) {
        if (StringUtils.hasLength(module)) {
            switch (module) {
            case "Customer": // 客户文档删除时
                break;
            case "Customer_Highsea": // 公海客户文档删除时
                break;
            case "Opportunity": // 销售机会文档删除时
                break;
            case "Contract": // 合同
                break;
            default:
                break;
            }
        }

    }

    /**
     * 删除文档
     *
     * @param document 文档
     */
    private void deleteDoc(final CustDocument document) {
        // Only one delete request may be pending, so any earlier one is cancelled first. The
        // progress dialog shown next is dismissed in all three callbacks.
        if (deleteDocumentsRequestResult != null) {
            deleteDocumentsRequestResult.cancle();
            deleteDocumentsRequestResult = null;
        }

        Utils.showDialog(getActivity());
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", String.valueOf(document.getId()));
        // 设置参数
        deleteDocumentsRequestResult = HttpRequestProxy.getInstance().request(Result.class, R.string.action_document_delete, paramsMap,
                new SubRequestCallback<Result>() {
                    @Override
                    public void success(Result result) {
                        Utils.dismissDialog();
                        // 提示删除成功
                        Utils.showToast((document.getType() == 0 ? R.string.doc_toast_folder_delete_ok
                                : R.string.doc_toast_file_delete_ok));
                        // 刷新当前目录
                        loadData(folder == null ? 0l : folder.getId());
                    }

                    @Override
                    public void responseError(int errorCode, String content) {
                        // A type of 0 picks the folder message, and any other type picks the file
                        // message.
                        Utils.showToast((document.getType() == 0 ? R.string.doc_toast_folder_delete_fail
                                : R.string.doc_toast_file_delete_fail));
                        Utils.dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        Utils.showToast((document.getType() == 0 ? R.string.doc_toast_folder_delete_fail
                                : R.string.doc_toast_file_delete_fail));
                        Utils.dismissDialog();
                    }
                }, true);
    }

    @Override
    protected void onTvRightNextClick() {
        // The same high-sea guard as the one that hides the add button in onActivityCreated.
        if (!Common.Module.CUSTOMER_HIGHSEA.getName().equals(module)) {
            showAddMenus();
        }
    }

    /**
     * 获取新建下拉菜单列表数据
     *
     */
    private List<PopModel> getAddMenus() {
        // Built once and then reused. Position 0 is upload and position 1 is new folder, which is
        // the order the switch in showAddMenus depends on.
        if (popItems2 == null) {
            popItems2 = new ArrayList<PopModel>();
            popItems2.add(new PopModel(getResources().getString(R.string.doc_menu_upload), R.mipmap.doc_menu_upload));
            popItems2.add(new PopModel(getResources().getString(R.string.doc_menu_new_folder), R.mipmap.doc_menu_new_folder));
        }
        return popItems2;
    }

    /**
     * 显示新建下拉菜单
     *
     */
    private void showAddMenus() {
        // A new popup is created on each press and anchored to the common title bar.
        rightPopupWindow = PopupWindowFactory.createNormalListPopupWindow(getActivity(), getCommonBar(), getAddMenus());
        rightPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                switch (position) {
                case 0:
                    // Contract uploads go to the contract attachment screen in editable mode, and
                    // every other module goes to the generic upload screen. Both receive itemid,
                    // pid and module and report back under REQUEST_CODE_UPLOAD_DOC.
                    if (Common.Module.CONTRACT.getName().equals(module)) {
                        // 合同操作
                        intent = new Intent(getActivity(), ContractAttachmentActivity.class);
                        intent.putExtra("isFromRelatedInfo", true);
                        intent.putExtra("editable", true);
                    } else {
                        intent = new Intent(getActivity(), DocumentUploadActivity.class);
                    }
                    // 上传文档，其它参数
                    intent.putExtra("itemid", itemid);
                    intent.putExtra("pid", folder != null ? folder.getId() : 0);
                    intent.putExtra("module", module);
                    startActivityForResult(intent, REQUEST_CODE_UPLOAD_DOC);
                    break;
                case 1:
                    // 新建文件夹
                    Intent newFolderIntent = new Intent(getActivity(), DocumentInputActivity.class);
                    // The new folder is created under the current folder, or under the root (0)
                    // when folder is null.
                    newFolderIntent.putExtra("pid", folder != null ? folder.getId() : 0);
                    newFolderIntent.putExtra("itemid", itemid);
                    newFolderIntent.putExtra("module", module);
                    newFolderIntent.putExtra("isRename", false);
                    startActivityForResult(newFolderIntent, REQUEST_CODE_NEW_FOLDER);
                    break;
                default:
                    break;
                }
                // The popup closes after any item, including positions outside 0 and 1.
                rightPopupWindow.dismiss();
            }
        });

    }

    @Override
    protected void onTvLeftClick() {
        // The title bar's left button closes the host activity. Going up one folder is handled by
        // ivBack instead.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Reads the cached children of pid for the current user and itemid on a background thread. The
     * pid comes from the constructor, and the parameters given to execute are ignored.
     */
    private class LoadLocalData extends AsyncTask<Long, String, List<CustDocument>> {
        private Long pid;

        public LoadLocalData(Long pid) {
            this.pid = pid;
        }

        @Override
        protected List<CustDocument> doInBackground(Long... params) {
            return documentDao.getData(getUserId(), itemid, pid);
        }

        @Override
        protected void onPostExecute(List<CustDocument> documentList) {
            // A null or empty cache result triggers a server load, so an empty folder is fetched
            // from the server each time it is opened.
            if (documentList != null && documentList.size() > 0) {
                showData(documentList);
            } else {
                loadData(pid);
            }
        }

    }
}
