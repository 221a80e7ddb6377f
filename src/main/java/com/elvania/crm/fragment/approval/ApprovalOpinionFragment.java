/*
 * Shows the opinions of one approval order in a pull-to-refresh list and lets the user comment on
 * an opinion, optionally with photo or file attachments. onActivityCreated reads the order id and
 * requests page 1 through an Rx subscription; pulling down reloads page 1 and pulling up appends
 * the next page. showCommentBar opens the comment bar for one opinion and restores a locally
 * stored draft. onCommitComment uploads any attachments first and then posts the comment; on
 * success the comment is written to the local database and the list is rebuilt from it by
 * loadLocalData. The DAO fields are assigned only inside loadLocalData, yet showCommentBar, the
 * draft helpers and addComment read them, so those paths depend on loadLocalData having run.
 */
package com.elvania.crm.fragment.approval;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.netease.notification.FileUploaded;
import com.elvania.crm.IApprovalDynamic;
import com.elvania.crm.IOnFaceChange;
import com.elvania.crm.activity.approval.ApprovalOpinionCreateActivity;
import com.elvania.crm.activity.task.TaskChildrenFragment;
import com.elvania.crm.adapter.approval.ApprovalOpinionAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.DataPageList;
import com.elvania.crm.data.model.FileUpload;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.QiniuUploadResult;
import com.elvania.crm.data.model.approval.ApproveOpinion;
import com.elvania.crm.data.model.dynamic.Comment;
import com.elvania.crm.data.model.dynamic.CommentContent;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.data.model.dynamic.DynamicContent;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.data.result.customer.CommentResult;
import com.elvania.crm.retrofit.QiniuUploadListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.retrofit2.apiwrapper.ApprovalApiWrapper;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.approval.ApproveOpinionDaoImpl;
import com.elvania.crm.storage.dao.dynamic.CommentContentDaoImpl;
import com.elvania.crm.storage.dao.dynamic.CommentDaoImpl;
import com.elvania.crm.storage.dao.dynamic.ContentDaoImpl;
import com.elvania.crm.storage.dao.dynamic.ContentFileDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.XCommentBar;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class ApprovalOpinionFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<ListView>, IApprovalDynamic, XCommentBar.OnAddAttachmentListener {
    /**
     * Request code for ApprovalOpinionCreateActivity; onActivityResult handles it alongside the
     * literal codes 1001 (picked photos) and 1007 (chosen file).
     */
    private static final int NEW_OPINION = 1;
    private Logger logger = LoggerFactory.getLogger(ApprovalOpinionFragment.class);
    
    /**
     * Set from the arguments in onActivityCreated, then sent to the dynamic API and the create
     * activity, and stamped on locally stored comments and their content.
     */
    private Long orderId;
    
    private ApprovalOpinionAdapter adapter;
    /**
     * The one list instance the adapter holds; loadData and loadLocalData clear and refill it in
     * place, and setData hands this same reference back to the adapter.
     */
    private List<ApproveOpinion> opinions = new ArrayList<ApproveOpinion>();
    
    private PullToRefreshListView opinionList;
    
    /**
     * Page numbers from the last server response; loadData compares them to decide whether pull-up
     * loading stays enabled.
     */
    private int currentPage;
    private int totalPage;
    
    /** 评论相关 */
    private XCommentBar xCommentBar;
    /**
     * Id of the opinion whose comment bar is open, set only in showCommentBar; it keys draft save
     * and delete and is sent as dyId when posting.
     */
    private String mCurrentDyId;
    EditText mCommentEt;// 为adapter中的回复可见
    
    private CommentContentDaoImpl commentContentDao;
    
    private TaskChildrenFragment.OnEditChangeListener onEditChangeListener;
    private IOnFaceChange onFaceChange;
    
    /**
     * Kept so a new upload or comment request can cancel the previous one, and so onDestroy can
     * cancel whatever is still pending.
     */
    private RequestResult<List<FileUploaded>> fileUploadedListRequestResult;
    private RequestResult<PageList<ApproveOpinion>> pageListRequestResult;
    private RequestResult<CommentResult> commentResultRequestResult;
    
    /**
     * Created in onActivityCreated before the first loadData, because loadData adds every page
     * subscription to it.
     */
    protected CompositeSubscription mCompositeSubscription;
    
    /**
     * All of these DAOs are assigned in loadLocalData; they stay null until it has run.
     */
    private ApproveOpinionDaoImpl approveOpinionDao;
    private ContentDaoImpl contentDao;
    private CommentDaoImpl commentDao;
    private ContentFileDaoImpl contentFileDao;
    
    /**
     * Set from the photo picker result and used when uploadAttachment compresses images for type
     * 0.
     */
    private Common.ImageCompressibility compressibility;
    
    public void setOnEditChangeListener(TaskChildrenFragment.OnEditChangeListener onEditChangeListener) {
        this.onEditChangeListener = onEditChangeListener;
    }
    
    public void setOnFaceChange(IOnFaceChange onFaceChange) {
        this.onFaceChange = onFaceChange;
    }
    
    /**
     * orderId must be non-null, since putLong takes a primitive and unboxing null throws; the
     * value travels in the arguments bundle and is read back in onActivityCreated.
     */
    public static ApprovalOpinionFragment newInstance(Long orderId) {
        ApprovalOpinionFragment fragment = new ApprovalOpinionFragment();
        Bundle args = new Bundle();
        args.putLong("orderId", orderId);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * 发表新意见
     */
    public void newOpinion() {
        // The create activity gets the same order id; a RESULT_OK return with NEW_OPINION leads to
        // a delayed list refresh in onActivityResult.
        Intent i = new Intent(getActivity(), ApprovalOpinionCreateActivity.class);
        i.putExtra("orderId", orderId);
        startActivityForResult(i, NEW_OPINION);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so any layout parameters declared on the layout root are not
        // applied.
        View view = inflater.inflate(R.layout.approval_opinion, null);

        findView(view);

        setListener();

        return view;
    }
    
    private void findView(View view) {
        opinionList = (PullToRefreshListView) view.findViewById(R.id.opinion_list);
        opinionList.setDefaultEmptyView();

        // 评论相关操作初始
        xCommentBar = (XCommentBar) view.findViewById(R.id.ll_comment_bar);
        xCommentBar.initData(this);
        mCommentEt = xCommentBar.getmCommentEt();
        xCommentBar.HideAtView();
    }
    
    private void setListener() {
        opinionList.setOnRefreshListener(this);
        // The error view shown by a failed load retries by requesting page 1 again.
        opinionList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData(true);
            }
        });
        xCommentBar.setOnAddAttachListener(this);
        // onFaceChange is copied into the bar only here, so setOnFaceChange must be called before
        // the view is created to take effect.
        xCommentBar.setOnFaceChange(onFaceChange);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mCompositeSubscription = new CompositeSubscription();
        // getLong returns 0 when the argument is absent, which is the case only when the fragment
        // was not built through newInstance.
        orderId = this.getArguments().getLong("orderId");
        System.err.println("orderId ++" + orderId);
        loadData(true);
    }
    
    /**
     * Rebuilds the list from the local database for this order; if no rows are stored it falls
     * back to fetching page 1 from the server. Local data carries no page info, so pull-up loading
     * is turned off.
     */
    public void loadLocalData() {
        try {
            opinions.clear();
            DBHelper helper = DBHelper.getInstance();
            approveOpinionDao = (ApproveOpinionDaoImpl) helper.getDao(ApproveOpinion.class);
            contentDao = (ContentDaoImpl) helper.getDao(DynamicContent.class);
            commentDao = (CommentDaoImpl) helper.getDao(Comment.class);
            contentFileDao = (ContentFileDaoImpl) helper.getDao(ContentFile.class);
            commentContentDao = (CommentContentDaoImpl) helper.getDao(CommentContent.class);
            // The related content, comment and file DAOs are passed in so the query can work with
            // those tables too.
            List<ApproveOpinion> datas = approveOpinionDao.getAllDataByOrderId(orderId, contentDao, commentDao, contentFileDao);
            if (datas != null && datas.size() > 0) {
                opinions.addAll(datas);
                opinionList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                setData();
            } else {
                loadData(true);
            }
        } catch (SQLException e) {
            logger.error("Exception: " + Utils.getStackTrace(e));
        }
    }
    
    /**
     * A refresh resets currentPage to 1 and requests page 1; otherwise it requests currentPage + 1
     * without changing currentPage, e.g. with currentPage 2 the request sends "3", and currentPage
     * only moves when onNext copies the page number from the response.
     */
    private void loadData(final boolean isRefresh) {
        Map<String, Object> paramsMap = new HashMap<>();
        if(isRefresh) {
            currentPage = 1;
            paramsMap.put("currentPage", String.valueOf(currentPage));
        } else {
            paramsMap.put("currentPage", String.valueOf(currentPage + 1));
        }
        Subscription subscription = ApprovalApiWrapper.getInstance().getDocumentDynamic(orderId, paramsMap).subscribe(new Subscriber<DataPageList<ApproveOpinion>>() {
            @Override
            public void onStart() {
                super.onStart();
                // Loading state is shown when the subscription starts, before any network result.
                opinionList.showLoading(null);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // On failure the refresh indicator is stopped and the error view shown; its click
                // handler retries page 1.
                opinionList.onRefreshComplete();
                opinionList.showError(null);
            }

            @Override
            public void onNext(DataPageList<ApproveOpinion> approveOpinionDataPageList) {
                // Only a refresh clears the list, so next-page results are appended after the
                // items already shown.
                if(isRefresh) {
                    opinions.clear();
                }          
                List<ApproveOpinion> items = approveOpinionDataPageList.getItems();
                if (null != items && items.size() != 0) {
                    opinions.addAll(items);
                }
                currentPage = approveOpinionDataPageList.getCurrentPage();
                totalPage = approveOpinionDataPageList.getTotalPages();
                setData();

                opinionList.onRefreshComplete(true);
                opinionList.showEmpty(null);
                // Pull-up stays enabled while more pages exist: page 1 of 3 gives BOTH, page 3 of
                // 3 gives PULL_FROM_START only.
                opinionList.setMode(currentPage < totalPage ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
            }
        });
        // Registered so onDestroy can unsubscribe it.
        mCompositeSubscription.add(subscription);
    }
    
    private void saveOrUpdateData(List<ApproveOpinion> opinions) {
        for (ApproveOpinion approveOpinion : opinions) {
            approveOpinionDao.saveData(approveOpinion, contentDao, commentDao, contentFileDao);
        }
    }
    
    /**
     * The adapter is built once around the shared list; later calls pass the list again and notify
     * so the ListView redraws.
     */
    private void setData() {
        if (adapter == null) {
            adapter = new ApprovalOpinionAdapter(ApprovalOpinionFragment.this, opinions);
            opinionList.setAdapter(adapter);
        } else {
            adapter.setItems(opinions);
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * 显示评论框
     * 数据的加载 setText
     */
    @Override
    public void showCommentBar(final ApproveOpinion approveOpinion) {
        // The host listener, if set, is told before the bar opens and is told again in
        // hideCommentBar through afterCancelEdit.
        if(onEditChangeListener != null) {
            onEditChangeListener.beforeEdit();
        }
        xCommentBar.setVisibility(View.VISIBLE);
        mCurrentDyId = approveOpinion.getId();
        xCommentBar.hideFace();
        mCommentEt.requestFocus();
        // The keyboard is shown 100 ms after focus is requested, on a Handler bound to the calling
        // thread's looper.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                ViewHelper.showKeyboard(mCommentEt);
            }
        }, 100);

        // Restores this user's saved draft for the opinion; the true flag matches setComment(true)
        // used when the draft is saved.
        String content = commentContentDao.getContentByUserId(DataUtils.getUserId(), mCurrentDyId, true);
        mCommentEt.setText(content);

        // Touching the list closes the bar and keeps the draft; returning false lets the list
        // still handle the touch and scroll.
        opinionList.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                hideCommentBar(true);
                return false;
            }
        });
    }
    
    /**
     * Guarded by getActivity because it also runs from upload and comment callbacks that may
     * arrive after the fragment has detached. isSaveData is true when the user dismisses the bar
     * and false after a send or a failed upload, where the draft is deleted instead.
     */
    public void hideCommentBar(boolean isSaveData) {
        if (getActivity() != null) {
            xCommentBar.hideFace();
            xCommentBar.removeAllAttach();
            xCommentBar.setVisibility(View.GONE);
            ViewHelper.retractKeyboard(getActivity());
            // Removing the touch listener stops later list touches from hiding the bar and saving
            // the draft again.
            opinionList.getRefreshableView().setOnTouchListener(null);
            if(onEditChangeListener != null) {
                onEditChangeListener.afterCancelEdit();
            }
            
            if(isSaveData) {
                saveCommentContent();
            }
        }
    }
    
    /**
     * Stores the draft off the main thread, keyed by opinion id, user id and the comment flag, the
     * same keys showCommentBar reads and deleteCommentContent removes. The text and opinion id are
     * read when the thread runs, not when this method is called.
     */
    private void saveCommentContent() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String content = mCommentEt.getText().toString();
                CommentContent commentContent = new CommentContent();
                commentContent.setContent(content);
                commentContent.setDynamicId(mCurrentDyId);
                commentContent.setUserId(DataUtils.getUserId());
                commentContent.setComment(true);
                commentContentDao.saveOrUpdate(commentContent);
            }
        }).start();
    }
    
    /**
     * Removes the draft for the current opinion after a successful send or an empty upload result.
     */
    private void deleteCommentContent() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                commentContentDao.deleteCommentContent(mCurrentDyId, DataUtils.getUserId(), true);
            }
        }).start();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only RESULT_OK results are handled; cancelled pickers and a cancelled create screen
        // change nothing.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case NEW_OPINION:
                    if(opinionList != null) {
                        // The refresh is posted on the list with a 250 ms delay rather than run at
                        // once.
                        opinionList.postDelayed(new Runnable() {
                            
                            @Override
                            public void run() {
                                opinionList.setRefreshing(true);
                            }
                        },250);
                    }
                    break;
                case 1001:
                    if (resultCode == Activity.RESULT_OK) {
                        @SuppressWarnings("unchecked")
                        List<String> uris = (List<String>) data.getSerializableExtra("uris");
                        if (uris != null && uris.size() > 0) {
                            // Compressibility comes from the same result and is stored before
                            // handlePickPhoto passes it to the comment bar.
                            compressibility = (Common.ImageCompressibility) data.getSerializableExtra("compressibility");
                            handlePickPhoto(uris);
                        }
                    }
                    break;
                case 1007:
                    if(data != null) {
                        handleChooseFile(data);
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    private void handlePickPhoto(List<String> uris) {
        xCommentBar.setCompressibility(compressibility);
        for (String uriStr : uris) {
            if (!TextUtils.isEmpty(uriStr)) {
                uriStr = uriStr.replace("file://", "");
                xCommentBar.addAttachData(uriStr, true);
            }
        }
        xCommentBar.showAttachments();
    }
    
    /**
     * Acts only when the result carries a filePath extra; an empty path shows a not-found toast,
     * otherwise the file is added with false marking it as a non-image.
     */
    private void handleChooseFile(Intent data) {
        if(data.getExtras() != null && data.getExtras().containsKey("filePath")) {
                String path = data.getExtras().getString("filePath");
            if(!TextUtils.isEmpty(path)) {
                xCommentBar.addAttachData(path, false);
                xCommentBar.showAttachments();
            }else {
                Utils.showToast(R.string.im_file_notfound);
            }
        }
    }
    
    /**
     * Builds one FileUpload per attachment that has a path. Type 0 compresses the image and
     * records its MIME type and size from the decoded options; any other type sends the file as-is
     * with a MIME type from FileUtils. If no attachment has a path, nothing is uploaded and
     * comment is not called.
     */
    public void uploadAttachment(List<MailAttachment> attachments, int type) {
        List<FileUpload> fileUploadList = new ArrayList<>();

        for (MailAttachment attachment : attachments) {
            FileUpload fileUpload = new FileUpload();
            String path = attachment.getFilePath();
            if (StringUtils.hasLength(path)) {
                File tmpFile = null;
                if (type == 0) {
                    tmpFile = ImageUtil.compressImagePixels(path, compressibility);
                    fileUpload.setIsImageType(true);
                    BitmapFactory.Options opts = ImageUtil.getImageOptions(path, compressibility);
                    fileUpload.setMime(opts.outMimeType);
                    fileUpload.setWidth(opts.outWidth);
                    fileUpload.setHeight(opts.outHeight);
                } else {
                    tmpFile = new File(path);
                    fileUpload.setIsImageType(false);
                    fileUpload.setMime(FileUtils.getMimeType(tmpFile));
                }

                fileUpload.setFileAccessType("open");
                fileUpload.setItemType("Approve");
                fileUpload.setFile(tmpFile);
                fileUploadList.add(fileUpload);
            }
        }

        if (fileUploadList.size() > 0) {
            // Any upload still in flight is cancelled before a new one starts.
            if (fileUploadedListRequestResult != null) {
                fileUploadedListRequestResult.cancle();
                fileUploadedListRequestResult = null;
            }
            fileUploadedListRequestResult = HttpRequestProxy.getInstance().upload(fileUploadList, null, new QiniuUploadListener() {
                @Override
                public void onSucess(List<FileUploaded> fileUploadeds) {
                    // At least one uploaded file leads to posting the comment with those files; an
                    // empty result is treated as a failure that drops the draft, closes the bar
                    // and shows a toast.
                    if (fileUploadeds != null && fileUploadeds.size() > 0) {
                        comment(fileUploadeds);
                    } else {
                        deleteCommentContent();
                        hideCommentBar(false);
                        Utils.dismissDialog();
                        Utils.showToast(R.string.approval_upload_attach_fail);
                    }
                }

                @Override
                public void onError() {
                    // A failed upload only dismisses the progress dialog; the bar and its text
                    // stay for another try.
                    Utils.dismissDialog();
                }

            }, false);
        }
    }
    
    /**
     * Posts the comment for mCurrentDyId with the bar's text. When files were uploaded, their
     * fields go as six parallel comma-joined lists plus storeType 1; with three uploads that all
     * have results, the keys become "k1,k2,k3", with commas after the first and second only.
     */
    public void comment(List<FileUploaded> fileUploadeds) {
        Utils.showDialog(getActivity());
        // A comment request still in flight is cancelled so only the newest post is tracked.
        if (commentResultRequestResult != null) {
            commentResultRequestResult.cancle();
            commentResultRequestResult = null;
        }

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("dyId", mCurrentDyId);

        if (fileUploadeds != null && fileUploadeds.size() > 0) {
            QiniuUploadResult qiniuUploadResult = null;
            StringBuffer fileAccessTypeListSb = new StringBuffer();
            StringBuffer itemTypeListSb = new StringBuffer();
            StringBuffer fileKeyListSb = new StringBuffer();
            StringBuffer fileNameListSb = new StringBuffer();
            StringBuffer fileSizeListSb = new StringBuffer();
            StringBuffer fileUrlsSb = new StringBuffer();

            int j = 1;
            for (FileUploaded fileUploaded : fileUploadeds) {
                qiniuUploadResult = fileUploaded.getQiniuUploadResult();
                if (qiniuUploadResult != null) {
                    fileUrlsSb.append(fileUploaded.getUrl());
                    fileAccessTypeListSb.append(qiniuUploadResult.getFileAccessType());
                    itemTypeListSb.append(qiniuUploadResult.getItemType());
                    fileKeyListSb.append(qiniuUploadResult.getKey());
                    fileNameListSb.append(qiniuUploadResult.getName());
                    fileSizeListSb.append(qiniuUploadResult.getSize());
                    if (j < fileUploadeds.size()) {
                        fileAccessTypeListSb.append(",");
                        itemTypeListSb.append(",");
                        fileKeyListSb.append(",");
                        fileNameListSb.append(",");
                        fileSizeListSb.append(",");
                        fileUrlsSb.append(",");
                    }
                    j++;
                }
            }
            paramsMap.put("fileAccessTypeList", fileAccessTypeListSb.toString());
            paramsMap.put("itemTypeList", itemTypeListSb.toString());
            paramsMap.put("fileKeyList", fileKeyListSb.toString());
            paramsMap.put("fileNameList", fileNameListSb.toString());
            paramsMap.put("fileSizeList", fileSizeListSb.toString());
            paramsMap.put("fileUrls", fileUrlsSb.toString());
            paramsMap.put("storeType", String.valueOf(1));
        }
        paramsMap.put("content", xCommentBar.getmCommentEtContent());

        // The success callback persists the new comment locally, so the list updates without
        // reloading from the server.
        commentResultRequestResult = HttpRequestProxy.getInstance().request(CommentResult.class, R.string.action_add_comment, paramsMap,
                new SubRequestCallback<CommentResult>() {

                    @Override
                    public void success(CommentResult result) {
                        // The draft is deleted and the bar closed on any successful response; only
                        // a result carrying an id is announced and saved locally.
                        deleteCommentContent();
                        hideCommentBar(false);
                        if (result != null && !TextUtils.isEmpty(result.getId())) {
                            Utils.showToast(R.string.customer_comment_success);
                            addComment(result);
                        }
                        Utils.dismissDialog();
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // Server errors only dismiss the dialog, leaving the bar open with its
                        // text for a retry.
                        Utils.dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        Utils.dismissDialog();
                    }
                }, new Boolean[] { true });
    }
    
    /**
     * Maps the server result into a Comment tied to the current opinion and order. Its content and
     * attached files are stamped with the new comment's id as opinionId plus the order id and
     * saved before the comment itself. loadLocalData then rebuilds the list from the database.
     */
    private void addComment(CommentResult result) {
        Comment comment = new Comment();
        comment.setId(result.getId());
        comment.setOpinionId(mCurrentDyId);
        comment.setOrderId(orderId);
        comment.setCreateDate(result.getCreateDate());
        comment.setIndex(result.getIndex());
        comment.setCreateBy(result.getCreateBy());
        
        DynamicContent content = result.getContent();
        if(content != null) {
            comment.setContent(content);
            content.setOpinionId(result.getId());
            content.setOrderId(orderId);
            contentDao.saveData(content);
            List<ContentFile> fileList = content.getFileList();
            if(fileList != null && fileList.size() > 0) {
                for (ContentFile contentFile : fileList) {
                    contentFile.setOpinionId(result.getId());
                    contentFile.setOrderId(orderId);
                    contentFileDao.saveData(contentFile);
                }
            }
        }
        commentDao.saveData(comment);
        loadLocalData();
    }
    
    @Override
    public void removeDynamicComment(Comment comment) {
        for (ApproveOpinion approveOpinion : opinions) {
            if(approveOpinion.getId().equals(comment.getOpinionId())) {
                List<Comment> comments = approveOpinion.getCommentList();
                if(comments != null) {
                    comments.remove(comment);
                }
                break;
            }
        }
        setData();
    }
    
    @Override
    public void onCommitComment() {
        if (getActivity() != null)
            Utils.showDialog(getActivity());

        List<MailAttachment> mAttachments = xCommentBar.getmAttachments();
        if (mAttachments != null && mAttachments.size() > 0) {
            uploadAttachment(mAttachments, 1);
        } else {
            comment(null);
        }
    }
    
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(false);
    }

    @Override
    public void onDestroy() {
        if (fileUploadedListRequestResult != null) {
            fileUploadedListRequestResult.cancle();
            fileUploadedListRequestResult = null;
        }
        if (pageListRequestResult != null) {
            pageListRequestResult.cancle();
            pageListRequestResult = null;
        }
        if (commentResultRequestResult != null) {
            commentResultRequestResult.cancle();
            commentResultRequestResult = null;
        }
        if(mCompositeSubscription != null && !mCompositeSubscription.isUnsubscribed()) {
            mCompositeSubscription.clear();
        }
        
        super.onDestroy();
    }
}
