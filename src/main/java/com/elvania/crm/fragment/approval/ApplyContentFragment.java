/*
 * Shows the form for filling in an approval request inside ApprovalCreateActivity, and lets the
 * user attach pictures and files before going on. onActivityCreated either restores the saved
 * field and attachment lists or starts loadData and loadTerritories. loadData fills items, and in
 * edit mode also pics and files, and on completion showData builds the form with the attachment
 * footer below it. Picker results come back through onActivityResult by request code and go either
 * to the form view or to the footer. The next button runs check(), which tests required fields,
 * numeric ranges and calendar start/end order before the activity takes over.
 */
package com.elvania.crm.fragment.approval;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;

import com.elvania.crm.activity.PhotoAlbumActivity;
import com.elvania.crm.activity.approval.ApprovalCreateActivity;
import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.approval.CombboxValue;
import com.elvania.crm.data.model.approval.Territories;
import com.elvania.crm.data.model.approval.TerritoriesList;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.data.model.form.FormTemplateItem;
import com.elvania.crm.data.model.task.TaskAttachment;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit2.apiwrapper.ApprovalApiWrapper;
import com.elvania.crm.retrofit2.apiwrapper.CommApiWrapper;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.approval.TerritoriesDaoImpl;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.approval.ApprovalUtils;
import com.elvania.crm.widget.approval.AddAttachView;
import com.elvania.crm.widget.approval.FormContentView;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * Description: <br />
 *  审批申请详情
 */

public class ApplyContentFragment extends CommonFragment implements AddAttachView.OnAddAttachmentListener {
    /**
     * Host activity, cast in onCreate. It supplies the id, name and flags, and in the
     * employee-picker result it holds the current selection.
     */
    private ApprovalCreateActivity createActivity;

    private FormContentView formContentView;
    /**
     * Fields of the current form, where each entered value sits in defaultValue. loadData refills
     * this same list in place, so the lists returned by getItems and getFormItems keep showing the
     * current fields.
     */
    private ArrayList<FormTemplateItem> items = new ArrayList<>();
    /**
     * Attachments already stored on the server for an edited request. loadEditData splits them
     * into pictures (file type 0) here and other files in the next list. showData hands both to
     * the footer.
     */
    private ArrayList<TaskAttachment> pics = new ArrayList<>();
    private ArrayList<TaskAttachment> files = new ArrayList<>();
    private ScrollView scrollView;
    /**
     * Built in findView instead of coming from the layout, and appended below the form by
     * showData. It holds every attachment the user adds, and getFiles and the ten-file limit read
     * from it.
     */
    private AddAttachView footView;

    private long theId;
    private String theName;
    private boolean isEdit;
    private boolean isVetoed;
    private BasicEmptyView emptyView;
    /**
     * Set only when a load completes or when saved state says one did. It blocks the next button
     * until then and is written out on save.
     */
    private boolean isLoadSuccess = false;
    /**
     * Compression choice returned by the last photo pick, kept public so it can be read from
     * outside this fragment.
     */
    public Common.ImageCompressibility compressibility;
    private Subscription subscriptionLoadData;
    private Subscription subscriptionFormList;
    private Subscription subscriptionTerritories;

    /**
     * Stays null if the DAO lookup in onCreate throws; the network branch of loadTerritories tests
     * for that before writing.
     */
    private TerritoriesDaoImpl tDao;

    public List<FormTemplateItem> getItems() {
        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id and edit flag choose which load runs, the name becomes the title, and edit plus
        // vetoed choose the next-button label in showData.
        createActivity = (ApprovalCreateActivity)getActivity();
        if (createActivity != null) {
            theId = createActivity.getTheId();
            theName = createActivity.getTheName();
            isEdit = createActivity.isEdit();
            isVetoed = createActivity.isVetoed();
        }
        try {
            tDao = (TerritoriesDaoImpl)DBHelper.getInstance().getDao(Territories.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        // After a recreate that follows a successful load, the saved lists are shown as they were
        // and nothing is reloaded from the server.
        if (savedInstanceState != null && savedInstanceState.getBoolean("isLoadSuccess")) {
            isLoadSuccess = true;
            getTopbarTitle().setText(theName);
            items = (ArrayList<FormTemplateItem>)savedInstanceState.getSerializable("items");
            pics = (ArrayList<TaskAttachment>)savedInstanceState.getSerializable("pics");
            files = (ArrayList<TaskAttachment>)savedInstanceState.getSerializable("files");
            showData();
        } else {
            getTopbarTitle().setText(theName);
            loadData(theId, isEdit);
            loadTerritories();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // All three lists are ArrayLists of serializable items, so the Bundle can carry them
        // across a recreate without a reload.
        outState.putSerializable("items", items);
        outState.putSerializable("pics", pics);
        outState.putSerializable("files", files);
        outState.putBoolean("isLoadSuccess", isLoadSuccess);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed pickers return nothing useful, so only RESULT_OK is handled.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode){
                // Requests 8 and 9 return combobox choices in the "data" extra. The same request
                // code is passed on so the form view can route them to the field that asked.
                case 8:
                case 9:
                    if (data != null){
                        List<CombboxValue> items = (List<CombboxValue>)data.getSerializableExtra("data");
                        formContentView.onDataResult(requestCode, 0, items);
                    }
                    break;
                // Employee picker: the selection is read from the host activity, not from the
                // intent. Only the first selected employee is used, and null is passed when none
                // was chosen.
                case 14:
                    if (data != null && createActivity != null && createActivity instanceof SearchDataSetAccessible) {
                        List<Employee> users = createActivity.getSelectedDataSet();
                        Employee employee = users != null && users.size() > 0 ? users.get(0) : null;
                        formContentView.onDataResult(requestCode, 0, employee);
                    }
                    break;
                case 1001: //调用图库
                    handlePickPhoto(data);
                    break;
                case 1007:
                    addFile(data);
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void findView(View contentView) {
        super.findView(contentView);
        scrollView = (ScrollView) contentView.findViewById(R.id.apply_detail_scrollView);
        // The footer calls back into this fragment's onTakePhoto, onChooseImage, onChooseFile and
        // onAddAttachmentShow.
        footView = new AddAttachView(createActivity);
        footView.setOnAddAttachListener(this);
        formContentView = (FormContentView) contentView.findViewById(R.id.apply_detail_layou);
        emptyView = (BasicEmptyView)contentView.findViewById(R.id.emptyview);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Tapping the error view restarts both loads, the same as a first start without saved
        // state.
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
                ApplyContentFragment.this.emptyView.showLoading();
                loadData(theId, isEdit);
                loadTerritories();
            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        createActivity.onExitClick();
    }

    @Override
    protected void onTvRightNextClick() {
        // Taps before a successful load are ignored. With eleven or more files the user gets a
        // toast and the activity is not told to go on.
        if (isLoadSuccess && check()){
            if (footView.getFileList() != null && footView.getFileList().size() > 10) {
                Utils.showToast("文件上传不允许超过十个");
            } else {
                createActivity.onNextClick();
            }
        }
    }

    /**
     * Walks the fields in order and stops at the first problem with a toast, so the user sees one
     * error at a time. A null list counts as not ready.
     */
    private boolean check() {
        if (null == items) {
            return false;
        }

        // One accumulator for the whole loop, so a start field and an end field on different items
        // are compared once both have been seen.
        StartAndEndTime startAndEndTime = new StartAndEndTime();

        for (int i = 0; i < items.size(); i++) {
            FormTemplateItem item = items.get(i);
            if (item.getIsReadonly() == 1 || item.getFieldType() == 0)
                continue;
            if (item.getIsRequire() == 1){
                // A value of only spaces trims to empty and so counts as unfilled.
                String value = TextUtils.isEmpty(item.getDefaultValue()) ? "" : item.getDefaultValue().trim();
                if (TextUtils.isEmpty(value)) {
                    showToast(item.getLabel() + "未填写");
                    return false;
                }
            }
            // The range is checked only when max, min and value are all present, and it is parsed
            // as float. Example: max "10", value "12" gives 10 < 12 and the toast "…必须<=10". A
            // non-numeric string makes Float.valueOf throw.
            if (StringUtils.hasLength(item.getMaxValue()) && StringUtils.hasLength(item.getMinValue())
                && StringUtils.hasLength(item.getDefaultValue())) {
                if (Float.valueOf(item.getMaxValue()) < Float.valueOf(item.getDefaultValue())) {
                    showToast(item.getLabel() + "必须<=" + item.getMaxValue());
                    return false;
                } else if (Float.valueOf(item.getMinValue()) > Float.valueOf(item.getDefaultValue())) {
                    showToast(item.getLabel() + "必须>=" + item.getMinValue());
                    return false;
                }
            }
            // Runs for every non-skipped field, but only calendar-linked ones can fail here.
            if (!checkCalendarItem(startAndEndTime, item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * For a calendar-linked field a value is required. Its related type then decides whether it
     * feeds the start/end accumulator. Unlinked fields always pass.
     */
    private boolean checkCalendarItem(StartAndEndTime startAndEndTime, FormTemplateItem item) {
        if (null == item) {
            logger.error("checkCalendarItem() -> param item is null");
            return false;
        }

        if (1 == item.getIsAprvRelCal()) { // 关联了日程
            if (!StringUtils.hasLength(item.getDefaultValue())) {
                showToast(String.format(getString(R.string.approval_check_calendar_date_null), item.getLabel()));
                return false;
            }
            // Types 1 to 9 mark start or end parts. After each one the pair is compared, so the
            // error shows as soon as both ends are known. Other types pass once a value exists.
            switch (item.getRelFieldType()) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    startAndEndTime.setData(item);
                    if (startAndEndTime.isStartGreater()) {
                        showToast(R.string.count_filter_time_error);
                        return false;
                    }
                    break;
            }
        }
        return true;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.approval_apply_detail;
    }

    private void showData() {
        // Editing a request that was not vetoed saves in place. Creating, or resubmitting a vetoed
        // one, moves to the next step.
        setTvRightNextText(isEdit && !isVetoed ? R.string.save : R.string.approval_next);
        formContentView.setFragment(this);
        formContentView.addFromItem(items, getActivity(), true);
        footView.addPictures(pics);
        footView.addFiles(files);
        formContentView.addView(footView);
    }

    private void loadData(long theId, final boolean isEdit) {
        // Edit mode loads the saved document's attachments and form values, while create mode
        // loads the empty template for the id.
        Observable<List<FormTemplateItem>> observable = isEdit ? loadEditData(theId) : loadCreateData(theId);
        if (subscriptionLoadData != null && subscriptionLoadData.isUnsubscribed()) {
            subscriptionLoadData.unsubscribe();
        }
        // onStart shows the spinner, onNext stores the fields, and onCompleted reveals the content
        // and builds the form. Errors leave the error view up, so a tap on it retries.
        subscriptionLoadData = observable.observeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<FormTemplateItem>>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        emptyView.showLoading();
                    }

                    @Override
                    public void onCompleted() {
                        emptyView.showContent();
                        isLoadSuccess = true;
                        showData();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ApprovalUtils.showExceptionToast(e);
                        emptyView.showError();
                    }

                    @Override
                    public void onNext(List<FormTemplateItem> items) {
                        // Copied into the existing list rather than replacing the reference.
                        ApplyContentFragment.this.items.clear();
                        ApplyContentFragment.this.items.addAll(items);
                    }
                });
        // Kept in the composite subscription so the parent fragment can cancel it together with
        // the other work.
        mCompositeSubscription.add(subscriptionLoadData);
    }

    /**
     * Fetches the document's attachments first and fills pics and files as a side effect. The
     * attachment list then only triggers the second request, whose form items are what the
     * observable emits.
     */
    private Observable<List<FormTemplateItem>> loadEditData(long theId) {
        return ApprovalApiWrapper.getInstance().getDocumentAttachments(theId, null)
                .flatMap(new Func1<List<ContentFile>, Observable<List<TaskAttachment>>>() {
                    @Override
                    public Observable<List<TaskAttachment>> call(List<ContentFile> contentFiles) {
                        pics.clear();
                        files.clear();
                        // pics and files are cleared before each fetch, so a retry does not
                        // duplicate the attachments.
                        if (contentFiles != null && contentFiles.size() > 0) {
                            // Each server file becomes an attachment marked as already uploaded.
                            // buffer with the list's size gathers all of them into a single
                            // emission, so the form request below runs once.
                            return Observable.from(contentFiles)
                                    .flatMap(new Func1<ContentFile, Observable<TaskAttachment>>() {
                                        @Override
                                        public Observable<TaskAttachment> call(ContentFile contentFile) {
                                            TaskAttachment taskAttachment = new TaskAttachment();
                                            taskAttachment.setContentFile(contentFile);
                                            taskAttachment.setFileType(contentFile.getFileType());
                                            taskAttachment.setFileName(contentFile.getFileName());
                                            taskAttachment.setFileSize(contentFile.getFileLength());
                                            taskAttachment.setOnCloud(true);
                                            // Type 0 is treated as an image and uses the image
                                            // URL; every other type uses the file URL.
                                            if (contentFile.getFileType() == 0) {
                                                taskAttachment.setFileUrl(contentFile.getImageUrl());
                                                pics.add(taskAttachment);
                                            } else {
                                                taskAttachment.setFileUrl(contentFile.getFileUrl());
                                                files.add(taskAttachment);
                                            }
                                            return Observable.just(taskAttachment);
                                        }
                                    }).buffer(contentFiles.size());
                        } else {
                            // With no attachments an empty list is emitted so the chain still goes
                            // on to load the form items.
                            return Observable.just(new ArrayList<TaskAttachment>());
                        }
                    }
                }).flatMap(new Func1<List<TaskAttachment>, Observable<List<FormTemplateItem>>>() {
                    @Override
                    public Observable<List<FormTemplateItem>> call(List<TaskAttachment> taskAttachments) {
                        // Uses the fragment's id field, which holds the same value that loadData
                        // passed in.
                        return ApprovalApiWrapper.getInstance().getDocumentFormItems(ApplyContentFragment.this.theId, null);
                    }
                });
    }

    private Observable<List<FormTemplateItem>> loadCreateData(long id) {
        Map<String, Object> paramsMap = new HashMap<>();
        // Adds the calendar flag to the template request so the returned fields include their
        // calendar-link data.
        paramsMap.put("isAprvRelateCalendar", "isAprvRelateCalendar");
        return ApprovalApiWrapper.getInstance().getFormItems(id, paramsMap);
    }

    /**
     * Fills the local territory cache. Level-3 territories are read from the database first, and
     * the server is asked only when that read finds none.
     */
    private void loadTerritories() {
        Observable<TerritoriesList> daoObs = Observable.create(new Observable.OnSubscribe<TerritoriesList>() {
            @Override
            public void call(Subscriber<? super TerritoriesList> subscriber) {
                // Runs on the io scheduler set below.
                TerritoriesList territories = new TerritoriesList(tDao.getTerritoriesByLevel(String.valueOf(3)));
                subscriber.onNext(territories);
                subscriber.onCompleted();
            }
        });
        Observable<TerritoriesList> territories =
        CommApiWrapper.getInstance().getInternalTerritories(null)
                .retry(new Func2<Integer, Throwable, Boolean>() {
                    @Override
                    public Boolean call(Integer integer, Throwable throwable) {
                        // Only socket timeouts are retried, and only while the attempt count the
                        // operator supplies is below 2; other errors go straight to the error
                        // handler.
                        return (throwable instanceof SocketTimeoutException) && integer < 2;
                    }
                })
                .observeOn(Schedulers.io())
                .doOnNext(new Action1<TerritoriesList>() {
                    @Override
                    public void call(TerritoriesList territories) {
                        if ( tDao != null) {
                            // Server results are written to the database so later calls find them
                            // locally.
                            tDao.addTerritories(territories.getTerritories());
                        }
                    }
                });

        if (subscriptionTerritories != null && subscriptionTerritories.isUnsubscribed()) {
            subscriptionTerritories.unsubscribe();
        }
        // concat subscribes to the network source only after the local one completes. takeFirst
        // stops at the first non-empty list, so a filled cache means no request is made.
        subscriptionTerritories = Observable.concat(daoObs, territories)
        .takeFirst(new Func1<TerritoriesList, Boolean>() {
            @Override
            public Boolean call(TerritoriesList territoriesList) {
                return territoriesList.getTerritories().size() > 0;
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Action1<TerritoriesList>() {
            // The list is not used here; loading only serves to fill the cache.
            @Override
            public void call(TerritoriesList territoriesList) {
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });

        mCompositeSubscription.add(subscriptionTerritories);


    }

    /**
     * Description: 选择图片
     * @param data
     */
    private void handlePickPhoto(Intent data) {
        // The picker returns both the compression choice and the chosen URIs as serializable
        // extras.
        compressibility = (Common.ImageCompressibility) data.getSerializableExtra("compressibility");
        List<String> uris = (List<String>)data.getSerializableExtra("uris");// 结果

        if (uris == null || footView == null) {
            return;
        }

        List<TaskAttachment> items = new ArrayList<>();

        // Each URI becomes an attachment holding only a local path; the footer adds them to those
        // already there.
        for (String uri : uris) {
            TaskAttachment item = new TaskAttachment();
            item.setFilePath(uri);
            items.add(item);
        }
        footView.addPictures(items);

    }
    /**
     * 选择文件 处理文件
     * @param data
     */
    private void addFile(Intent data) {
        if(data != null) {
            // FileExplorerActivity returns one path under "filePath"; a missing path adds nothing.
            String attachmentPath = data.getExtras().getString("filePath");
            if(attachmentPath != null) {
                footView.addFile(attachmentPath);
            }
        }
    }
    /**
     * Description: 点击相册
     */
    @Override
    public void onTakePhoto() {
        // Opens the same album screen as onChooseImage, under request 1001, and only when a
        // camera-capture intent can be handled.
        if(FileUtils.isIntentAvaliable(getActivity(), MediaStore.ACTION_IMAGE_CAPTURE)) { //判断包中是否存在摄像功能
            Intent photo = new Intent(getActivity(), PhotoAlbumActivity.class);
            startActivityForResult(photo, 1001);
        }
    }
    /**
     * Description: 点击图库
     */
    @Override
    public void onChooseImage() {
        // Same gate and target as onTakePhoto, so both footer buttons end in handlePickPhoto.
        if(FileUtils.isIntentAvaliable(getActivity(), MediaStore.ACTION_IMAGE_CAPTURE)) { //判断包中是否存在摄像功能
            Intent photo = new Intent(getActivity(), PhotoAlbumActivity.class);
            startActivityForResult(photo, 1001);
        }
    }

    /**
     * Description: 点击选择文件
     */
    @Override
    public void onChooseFile() {
        // Also gated on camera capture, then on mounted external storage, before the file browser
        // opens in upload mode.
        if(FileUtils.isIntentAvaliable(getActivity(), MediaStore.ACTION_IMAGE_CAPTURE)) { //判断包中是否存在摄像功能
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Intent intent = new Intent(getActivity(), FileExplorerActivity.class);
                intent.putExtra("operation", "upload");
                startActivityForResult(intent, 1007);
            } else {
                Utils.showToast(R.string.mail_SD_unavailable);
            }
        }
    }

    @Override
    public void onAddAttachmentShow() {
        // Posted so the scroll runs after the new footer content is laid out; scrolling at once
        // would stop short of it.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    public List<FormTemplateItem> getFormItems() {
        return items;
    }

    public List<TaskAttachment> getFiles() {
        // Returns the footer's list, which holds both the loaded and the newly added attachments.
        return footView.getFileList();
    }

    /**
     * Collects the start and end of a calendar-linked period from separate form fields, across
     * calls to setData, so check() can compare them.
     */
    public class StartAndEndTime {

        /**
         * A split date and time arrive as separate fields, so each half is kept until its partner
         * arrives.
         */
        StringBuffer startDateBuffer = new StringBuffer();
        StringBuffer endDateBuffer = new StringBuffer();

        StringBuffer startTimeBuffer = new StringBuffer();
        StringBuffer endTimeBuffer = new StringBuffer();

        /**
         * -1 means that end is not known yet; isStartGreater does no comparison until both are
         * set.
         */
        long startTime = -1;
        long endTime = -1;

        /**
         * Label of the field that last set each end.
         */
        String startLable;
        String endLable;

        void setData(FormTemplateItem item) {
            if (null == item) {
                logger.warn("setData() -> param item is null");
                return;
            }
            // Types 1-2 set the start from a full date-time, 3 a start date, 4 a start time, 5-6
            // the end from a full date-time, 7 an end date, 8 an end time, and 9 a "start,end"
            // pair.
            switch (item.getRelFieldType()) {
                case 1:
                case 2:
                    startTime = DateUtils.stringDateTimeToDate(item.getDefaultValue()).getTime();
                    startLable = item.getLabel();
                    break;
                case 3:
                    startDateBuffer.setLength(0);
                    startDateBuffer.append(item.getDefaultValue());
                    // 判断开始结束日期和时间是否都已经获取.
                    if (startTimeBuffer.length() > 0) {
                        // Once both halves exist they are joined as date, space, time and ":00".
                        // Example: a time of "09:30" gives "<date> 09:30:00", which is then parsed
                        // into milliseconds.
                        startTime = DateUtils.stringDateTimeToDate(
                                startDateBuffer.append(" ").append(startTimeBuffer).append(":00").toString())
                                .getTime();
                        startLable = item.getLabel();
                    }
                    break;
                case 4:
                    startTimeBuffer.setLength(0);
                    startTimeBuffer.append(item.getDefaultValue());
                    // 判断开始结束日期和时间是否都已经获取.
                    if (startDateBuffer.length() > 0) {
                        startTime = DateUtils.stringDateTimeToDate(
                                startDateBuffer.append(" ").append(startTimeBuffer).append(":00").toString())
                                .getTime();
                        startLable = item.getLabel();
                    }
                    break;
                case 5:
                case 6:
                    endTime = DateUtils.stringDateTimeToDate(item.getDefaultValue()).getTime();
                    endLable = item.getLabel();
                    break;
                case 7:
                    endDateBuffer.setLength(0);
                    endDateBuffer.append(item.getDefaultValue());
                    // 判断开始结束日期和时间是否都已经获取.
                    if (endTimeBuffer.length() > 0) {
                        endTime = DateUtils.stringDateTimeToDate(
                                endDateBuffer.append(" ").append(endTimeBuffer).append(":00").toString()).getTime();
                        endLable = item.getLabel();
                    }
                    break;
                case 8:
                    endTimeBuffer.setLength(0);
                    endTimeBuffer.append(item.getDefaultValue());
                    // 判断开始结束日期和时间是否都已经获取.
                    if (endDateBuffer.length() > 0) {
                        endTime = DateUtils.stringDateTimeToDate(
                                endDateBuffer.append(" ").append(endTimeBuffer).append(":00").toString()).getTime();
                        endLable = item.getLabel();
                    }
                    break;
                case 9:
                    // Only a value that splits into exactly two parts sets both ends; any other
                    // count leaves them as they were.
                    String[] strArray = item.getDefaultValue().split(",");
                    if (null != strArray && strArray.length == 2) {
                        startTime = DateUtils.stringDateTimeToDate(strArray[0]).getTime();
                        endTime = DateUtils.stringDateTimeToDate(strArray[1]).getTime();
                    }
                    break;
            }

        }

        /**
         * Equal times also count as an error, so the end must be strictly later than the start.
         */
        boolean isStartGreater() {
            return  startTime >= 0 && endTime >= 0
                    && startTime >= endTime;
        }

    }
}
