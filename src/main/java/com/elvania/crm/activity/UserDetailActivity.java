/*
 * Shows one user's profile, reached with a "userId" extra, and lets the signed-in user edit their
 * own profile when they hold the Personal setting privilege. The detail is fetched from the server
 * and copied into text views; for one's own profile the local database copy of the photo URL and
 * display name is refreshed too. Each editable row opens UserInfoModifyActivity, whose returned
 * type code and text onActivityResult writes back into the matching row. A new avatar is taken by
 * camera or picked from the gallery, cropped to the avatar size, shown from a local file and
 * handed to UploadIconService, whose outcome comes back as a local broadcast. On leaving,
 * goBackward hands isSuccess, photoUrl and the shown name back to the caller.
 */
package com.elvania.crm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.elvania.crm.activity.im.ImagePagerViewActivity;
import com.elvania.crm.adapter.DialogItemIntAdapter;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.data.model.UserDetail;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.service.UploadIconService;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.storage.dao.UserDetailDaoImpl;
import com.elvania.crm.task.FunctionUpgradeTask;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.PhoneNumberTextWatcher;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.saas.crm.R;

import java.io.File;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class UserDetailActivity extends CommonActivity implements View.OnClickListener {

    private static final Logger                logger           = LoggerFactory
                                                                        .getLogger(UserDetailActivity.class);

    private PrefercesService                   preferces;
    /**
     * onActivityResult treats request code 0 as a finished crop; gallery and camera results arrive
     * under the literal codes 1001 and 1002.
     */
    private final int                          REQUEST_CODE_CROP     = 0;
    /**
     * Request code for UserInfoModifyActivity, used both when starting it in toModifyInfo and when
     * matching its result.
     */
    private final int                          REQUEST_MODIFY        = 1;

    private TextView                           companyName;
    private TextView                           displayName;
    private TextView                           loginId;
    private TextView                           staffNo;
    private TextView                           staffSex;
    private TextView                           workTel;
    private TextView                           moblie;
    private TextView                           remark;
    /**
     * Set in findView from the "userId" extra; compared with DataUtils.getUserId() to decide
     * whether this is the signed-in user's own profile.
     */
    private Long                               userId;
    private ImageView                          userIcon;
    /**
     * Local path of the cropped image waiting for upload; set when a crop finishes, cleared when
     * the image fails to load or after a successful upload broadcast deletes the file.
     */
    private String                             iconPath;
    private String                             cropPhotoPath;
    private UserDetailDaoImpl                  userDetaildao;
    private UserDetail                         userDetail;
    private BroadcastReceiver                  uploadIconStateReceiver;
    /**
     * Kept so a newer fetch or onDestroy can cancel a request still in flight.
     */
    private RequestResult<UserDetail>          userDetailRequestResult;
    private RequestResult<UserDetail>          saveUserInfoRequestResult;
    private String                             detailUrl;
    /**
     * Returned to the caller by goBackward; set true once one's own detail loads or an upload
     * broadcast reports a photo URL.
     */
    private boolean                            isSuccess;
    private String                             photoUrl;
    private LinearLayout                       llUserIcon;
    private Context                            mContext;
    private TextView                           homeAddr;

    /**
     * String resource ids listed in the avatar chooser dialog; the list position clicked in
     * MyDialogItemClickListener indexes into it.
     */
    List<Integer>                              mDialogItems          = new ArrayList<Integer>();

    private LinearLayout                       llSex;
    private LinearLayout                       llDisplayName;
    private LinearLayout                       llHomeAddr;
    private LinearLayout                       llWorkTel;
    private LinearLayout                       llMobile;
    private LinearLayout                       llRemark;
    private ImageView                          selectSexImage;
    private ImageView                          selectUserIamge;
    private ImageView                          selectDisplayNameIamge;
    private ImageView                          selectHomeAddrIamge;
    private ImageView                          selectWorkTelIamge;
    private ImageView                          selectMobileIamge;
    private ImageView                          selectRemarkIamge;
    /**
     * Uri returned by ImageUtil.takePhoto, read back when the camera result arrives under request
     * 1002.
     */
    private Uri                                takePhotoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The unboxing of userId just below needs findView to have run already, since it is the
        // only place userId is set.
        setTvLeft(0, R.mipmap.common_back);
        // 判断权限可以修改自己个人资料
        if (DataUtils.getUserId() != null && userId.longValue() == DataUtils.getUserId().longValue()
                && DataUtils.isPrivileged("Personal", "setting", DataUtils.getUserId())) {
            // 初始化相关点击事件
            llUserIcon.setOnClickListener(this);
            // Without these listeners the rows and the arrow images stay inactive, so someone
            // else's profile, or one's own without the privilege, is read-only.
            llSex.setOnClickListener(this);
            llDisplayName.setOnClickListener(this);
            llHomeAddr.setOnClickListener(this);
            llWorkTel.setOnClickListener(this);
            llMobile.setOnClickListener(this);
            llRemark.setOnClickListener(this);
            // 让修改资料的入口显示出来
            selectSexImage.setVisibility(View.VISIBLE);
            selectUserIamge.setVisibility(View.VISIBLE);
            selectDisplayNameIamge.setVisibility(View.VISIBLE);
            selectHomeAddrIamge.setVisibility(View.VISIBLE);
            selectWorkTelIamge.setVisibility(View.VISIBLE);
            selectMobileIamge.setVisibility(View.VISIBLE);
            selectRemarkIamge.setVisibility(View.VISIBLE);
            // Remark and address are forced to one line only in edit mode; read-only mode keeps
            // the layout's own setting.
            remark.setSingleLine(true);
            homeAddr.setSingleLine(true);
        }
        // Starts the network fetch; the receiver is registered next, before any upload can be
        // started from this screen.
        loadLocalData();
        registerReceiver();
        mContext = this;
    }

    /**
     * 加载本地数据
     */
    private void loadLocalData() {
        try {
            // Default picture stays in place until showData loads a remote icon, or for good when
            // the user has no photo.
            userIcon.setBackgroundResource(R.mipmap.icon_user_default);
            DBHelper dbHelper = DBHelper.getInstance();
            // The DAO must be set before getUserInfo runs, because the success callback writes
            // through it.
            userDetaildao = (UserDetailDaoImpl) dbHelper.getDao(UserDetail.class);
            preferces = MainApplication.getInstance().getPreferces();
            Tenant t = preferces.getTenant();
            // With no stored tenant the company name keeps whatever the layout holds.
            if (t != null) {
                String servicesname = t.getServicesname();
                companyName.setText(servicesname);
            }

            getUserInfo();
        } catch (SQLException e) {
            // Only a SQLException from getDao is caught; the fetch is then never started.
            logger.error("Error ocurred in getData().", Utils.getStackTrace(e));
        }
    }

    /**
     * 获取用户详情
     */
    private void getUserInfo() {
        showDialog();

        // Cancelling the earlier request leaves just the latest response to fill the views.
        if (userDetailRequestResult != null) {
            userDetailRequestResult.cancle();
        }

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("userId", String.valueOf(userId));

        // The anonymous TypeToken subclass keeps the generic type, so the response is read as
        // Result<UserDetail> rather than a raw Result.
        Type type = new TypeToken<Result<UserDetail>>() {
        }.getType();

        userDetailRequestResult = HttpRequestProxy.getInstance().request(type,
                R.string.act_get_user_info, paramsMap, new SubRequestCallback<UserDetail>() {

                    @Override
                    public void success(UserDetail data) {
                        dismissDialog();
                        userDetail = data;
                        //更新userDetail后 将用户头像和用户名更新到本地
                        if (DataUtils.getUserId() != null
                                && userId.longValue() == DataUtils.getUserId().longValue()) {
                            userDetaildao.updatePhotoUrlandDisplayName(userId,
                                    userDetail.getPhotoUrl(), userDetail.getDisplayName());
                            photoUrl = userDetail.getPhotoUrl();
                            isSuccess = true;
                        }
                        showData();
                    }

                    @Override
                    public void responseError(int code, String errorMsg) {
                        dismissDialog();
                        // When the server returns code 999666, a FunctionUpgradeTask is run with
                        // the server message; any other error code just closes the progress
                        // dialog.
                        if (code == 999666) {
                            new FunctionUpgradeTask(mContext, errorMsg).execute();
                        }
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        // On network failure the fields stay empty and nothing is reported besides
                        // closing the dialog.
                        dismissDialog();
                    }
                }, true);
    }

    /**
     * 用户详情赋值
     */
    private void showData() {
        getTopbarTitle().setText(userDetail.getDisplayName());
        displayName.setText(userDetail.getDisplayName());
        loginId.setText(userDetail.getLoginId());
        staffNo.setText(userDetail.getStaffNo());
        homeAddr.setText(userDetail.getHomeAddress());
        workTel.setText(userDetail.getWorkTel());
        moblie.setText(userDetail.getMobile());
        remark.setText(userDetail.getRemark());
        // 1--->女 0--->男
        if (userDetail.getGender() == 1) {
            staffSex.setText("女");
        } else {
            staffSex.setText("男");
        }
        String url = userDetail.getPhotoUrl();
        // With an empty photo URL no icon is loaded and detailUrl stays unchanged, so tapping the
        // avatar may do nothing.
        if (StringUtils.hasLength(url)) {
            // 图片已经是资源服务器上的完整地址
            if (url.contains("images.example")) {
                showIcon(url);
                detailUrl = url;
            } else if (StringUtils.hasLength(DataUtils.getImageServer())) {
                // For image server S, large-size segment L and stored path p the shown URL is
                // S+L+p; onClick later removes the first L to open the full-size image. With no
                // image server configured, nothing is shown.
                detailUrl = DataUtils.getImageServer().concat(UserIconUtil.SizeType.large.getValue()).concat(url);
                showIcon(detailUrl);
            }
        }
    }

    protected int getLayoutResID() {
        return R.layout.user_detials;
    }

    @Override
    protected void onTvLeftClick() {
        goBackward();
    }

    /**
     * 上传头像
     */
    private void uploadUserIcon() {
        // The actionId sent here is what the receiver expects back in the broadcast; any other
        // value is treated as a failed upload.
        Intent intent = new Intent(this, UploadIconService.class);
        intent.putExtra("iconPath", iconPath);
        intent.putExtra("actionId", R.string.act_upload_to_file_system);
        startService(intent);
    }

    protected void findView() {
        super.findView();
        // With no extra, this falls back to the signed-in user's id, or to 1 when nobody is signed
        // in.
        userId = getIntent().getLongExtra("userId",
                DataUtils.getUserId() == null ? 1L : DataUtils.getUserId().longValue());
        llUserIcon = (LinearLayout) findViewById(R.id.rl_user_icon);
        userIcon = (ImageView) findViewById(R.id.user_icon);
        companyName = (TextView) findViewById(R.id.company_name);
        displayName = (TextView) findViewById(R.id.display_name);
        loginId = (TextView) findViewById(R.id.login_id);
        staffNo = (TextView) findViewById(R.id.staff_no);
        staffSex = (TextView) findViewById(R.id.staff_sex);
        homeAddr = (TextView) findViewById(R.id.home_addr);
        workTel = (TextView) findViewById(R.id.work_tel);
        workTel.addTextChangedListener(new PhoneNumberTextWatcher(workTel, 1));
        moblie = (TextView) findViewById(R.id.mobile);
        moblie.addTextChangedListener(new PhoneNumberTextWatcher(moblie, 0));
        remark = (TextView) findViewById(R.id.remark);
        llSex = (LinearLayout) findViewById(R.id.ll_sex);
        llDisplayName = (LinearLayout) findViewById(R.id.ll_display_name);
        llHomeAddr = (LinearLayout) findViewById(R.id.ll_home_addr);
        llWorkTel = (LinearLayout) findViewById(R.id.ll_work_tel);
        llMobile = (LinearLayout) findViewById(R.id.ll_mobile);
        llRemark = (LinearLayout) findViewById(R.id.ll_remark);

        selectSexImage = (ImageView) findViewById(R.id.select_sex_Image);
        selectUserIamge = (ImageView) findViewById(R.id.select_user_Image);
        selectDisplayNameIamge = (ImageView) findViewById(R.id.select_display_name_Image);
        selectHomeAddrIamge = (ImageView) findViewById(R.id.select_home_addr_Image);
        selectWorkTelIamge = (ImageView) findViewById(R.id.select_work_tel_Image);
        selectMobileIamge = (ImageView) findViewById(R.id.select_mobile_Image);
        selectRemarkIamge = (ImageView) findViewById(R.id.select_remark_Image);
    }

    @Override
    protected void setListener() {
        super.setListener();
        userIcon.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int size;
        switch (requestCode) {
        case REQUEST_CODE_CROP:
            if (resultCode == RESULT_OK) {
                iconPath = cropPhotoPath;
                detailUrl = "file://".concat(iconPath);
                showIcon("file://".concat(cropPhotoPath));
                if (iconPath != null) {
                    uploadUserIcon();
                }
            }
            break;
        case REQUEST_MODIFY:
            // A null result intent is ignored; the result code itself is not checked for this
            // request.
            if (null != data) {
                String etModifyInfo = data.getStringExtra("etModifyInfo");
                int type = data.getIntExtra("type", -1);
                // Type codes match those sent by onClick: 0 sex, 1 name (also written to the
                // title), 2 address, 3 work phone, 4 mobile, 5 remark; the default -1 matches none
                // of them.
                switch (type) {
                case 0:
                    staffSex.setText(etModifyInfo);
                    break;
                case 1:
                    displayName.setText(etModifyInfo);
                    getTopbarTitle().setText(etModifyInfo);
                    break;
                case 2:
                    homeAddr.setText(etModifyInfo);
                    break;
                case 3:
                    workTel.setText(etModifyInfo);
                    break;
                case 4:
                    moblie.setText(etModifyInfo);
                    break;
                case 5:
                    remark.setText(etModifyInfo);
                    break;
                }

                Log.d("REQUEST_MODIFY", etModifyInfo);
            }
            break;
        // 从相册选择
        case 1001:
            if (resultCode == RESULT_OK) {
                // The avatar dimension converted to whole pixels is used for both width and
                // height, so the crop is square.
                size = (int) getResources().getDimension(R.dimen.navigation_avatar_size);
                cropPhotoPath = ImageUtil.cropImage(this, data.getData(), 0, size, size);
                if (iconPath != null) {
                    uploadUserIcon();
                }
            }
            break;
        // 照相上传
        case 1002:
            if (resultCode == RESULT_OK) {
                size = (int) getResources().getDimension(R.dimen.navigation_avatar_size);
                // Same square crop as the gallery branch, but its source is the Uri saved when the
                // camera was launched.
                cropPhotoPath = ImageUtil.cropImage(this, takePhotoUri, 0, size, size);
                if (iconPath != null) {
                    uploadUserIcon();
                }
            }
            break;
        }

    }

    protected void onDestroy() {
        // Unregistering and cancelling here keep broadcasts and request callbacks from reaching
        // this finished screen.
        if (uploadIconStateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadIconStateReceiver);
        }
        if (userDetailRequestResult != null) {
            userDetailRequestResult.cancle();
            userDetailRequestResult = null;
        }
        if (saveUserInfoRequestResult != null) {
            saveUserInfoRequestResult.cancle();
            saveUserInfoRequestResult = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.user_icon:
            if (detailUrl != null) {
                Intent intent = new Intent(getApplicationContext(), ImagePagerViewActivity.class);
                // replaceFirst treats the size value as a regular expression; a local file URL or
                // a direct URL without the segment is passed on unchanged.
                String originalUrl = detailUrl.replaceFirst(UserIconUtil.SizeType.large.getValue(), "");
                intent.putExtra("image_index", 0);
                intent.putExtra("image_urls", new String[] {
                    originalUrl
                });
                intent.putExtra("show_indicator", false);
                // 图片缩放
                startActivity(intent);
                // The scale-in animation replaces the default transition into the viewer.
                overridePendingTransition(R.anim.scale_in, R.anim.alpha_in);
            }
            break;
        case R.id.rl_user_icon:
            // Cleared first so repeated taps do not pile up duplicate entries.
            mDialogItems.clear();
            mDialogItems.add(R.string.mail_attachment_type_camera);
            mDialogItems.add(R.string.mail_attachment_type_gallery);
            showCustomDialog();
            break;
        // 修改姓名
        case R.id.ll_display_name:
            toModifyInfo("姓名", 1, displayName.getText().toString());
            break;
        // 修改性别
        case R.id.ll_sex:
            toModifyInfo("性别", 0, staffSex.getText().toString());
            break;
        // 修改联系住址
        case R.id.ll_home_addr:
            toModifyInfo("联系住址", 2, homeAddr.getText().toString());
            break;
        // 修改办公电话
        case R.id.ll_work_tel:
            // Phone numbers go through StringUtils.getCleanNumber rather than as the raw text
            // shown in the field.
            toModifyInfo("办公电话", 3, StringUtils.getCleanNumber(workTel.getText().toString()));
            break;
        // 修改手机
        case R.id.ll_mobile:
            toModifyInfo("手机", 4, StringUtils.getCleanNumber(moblie.getText().toString()));
            break;
        // 修改备注
        case R.id.ll_remark:
            toModifyInfo("备注", 5, remark.getText().toString());
            break;
        }
    }

    /**
     * 跳转到修改个人资料界面
     */
    private void toModifyInfo(String topBarName, int type, String initData) {
        Intent intent = new Intent(this, UserInfoModifyActivity.class);
        intent.putExtra("topBarName", topBarName);
        intent.putExtra("type", type);
        intent.putExtra("initData", initData);
        // The whole UserDetail travels with the request; it is still null if the fetch has not
        // succeeded yet.
        intent.putExtra("userDetail", userDetail);
        startActivityForResult(intent, REQUEST_MODIFY);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bool;
        // Only the first back press is handled; key repeats from a held key go to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            goBackward();
            bool = true;
        } else {
            bool = super.onKeyDown(keyCode, event);
        }
        return bool;
    }

    private void goBackward() {
        Intent intent = new Intent();
        intent.putExtra("isSuccess", isSuccess);
        intent.putExtra("photoUrl", photoUrl);
        intent.putExtra("userName", displayName.getText().toString());
        // The result is always RESULT_OK, even when nothing changed; the name is read from the
        // view, so edits from this visit are included.
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showIcon(String imageUrl) {
        ImageUtil.loadImage(imageUrl, userIcon, 12, R.mipmap.icon_user_default,
                R.mipmap.icon_user_default, R.mipmap.icon_user_default,
                new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Clearing iconPath makes the later upload checks and the receiver's file
                        // deletion skip this image.
                        iconPath = null;
                    }
                });

    }

    /**
     * 获取广播通知
     */
    public void registerReceiver() {

        uploadIconStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // photoUrl is overwritten from every broadcast, so a failed upload can leave it
                // null for goBackward.
                photoUrl = intent.getStringExtra("photoUrl");
                int actionId = intent.getIntExtra("actionId", -1);
                // Failure means an empty photo URL, or an actionId other than the upload action
                // sent by uploadUserIcon.
                if (!StringUtils.hasLength(photoUrl)
                        || actionId != R.string.act_upload_to_file_system) {
                    showToast(R.string.contacts_update_failed);
                } else {
                    isSuccess = true;
                    // The success toast and the file deletion only happen while a local crop path
                    // is still pending.
                    if (StringUtils.hasLength(iconPath)) {
                        File file = new File(iconPath);
                        if (file.exists()) {
                            file.delete();
                        }
                        iconPath = null;
                        showToast(R.string.contacts_update_success);
                    }
                }
                // Runs on both outcomes, so the progress dialog closes whatever the broadcast
                // says.
                dismissDialog();
            }
        };
        // Only local broadcasts with this action reach the receiver, so other apps cannot trigger
        // it.
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadIconStateReceiver,
                new IntentFilter("com.elvania.crm.UPLOAD_CONTACTS_ICON"));
    }

    ListDialog mDialog;

    private void showCustomDialog() {
        // An empty item list shows nothing; otherwise a new dialog replaces the reference held in
        // mDialog.
        if (mDialogItems.size() > 0) {
            mDialog = new ListDialog(this);
            DialogItemIntAdapter adapter = new DialogItemIntAdapter(this, mDialogItems);
            mDialog.setAdapter(adapter);
            mDialog.setOnItemClickListener(new MyDialogItemClickListener());
            mDialog.show();
        }
    }

    class MyDialogItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The dialog is dismissed before acting, and the clicked row's string id selects the
            // branch.
            if (mDialog != null) {
                mDialog.dismiss();
                int value = mDialogItems.get(position);
                switch (value) {
                case R.string.mail_attachment_type_camera:
                    // The camera is only launched when some app can handle an image capture
                    // intent; otherwise the choice does nothing.
                    if (FileUtils.isIntentAvaliable(UserDetailActivity.this,
                            MediaStore.ACTION_IMAGE_CAPTURE)) {
                        takePhotoUri = ImageUtil.takePhoto(UserDetailActivity.this, 1002);
                    }
                    break;
                case R.string.mail_attachment_type_gallery:
                    if (FileUtils.isIntentAvaliable(UserDetailActivity.this,
                            MediaStore.ACTION_IMAGE_CAPTURE)) {
                        // The pick result returns under request 1001, where the chosen image is
                        // cropped.
                        Intent intent = new Intent("android.intent.action.PICK",
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(intent, 1001);

                    }
                    break;
                }
            }
        }
    }

}
