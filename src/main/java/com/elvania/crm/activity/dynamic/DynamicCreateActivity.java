/*
 * Builds the screen for writing a new dynamic, a repost, a comment or a reply, plus a check-in
 * mode (actionType 2) with time, location and customer rows, all shaped by intent extras. onCreate
 * reads the extras, sets row and button visibility through initViewControl and, in check-in mode,
 * starts a single location fix that falls back to reverse geocoding. Picker screens report back
 * through onActivityResult, which updates shared fields: the attachment list and its counters, the
 * visibility target, the location and the linked customer. On send, the text and those fields are
 * packed into a Comment or a Dynamic, the screen finishes, and SendDynamicService is started with
 * them in a Bundle.
 */
package com.elvania.crm.activity.dynamic;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.gson.reflect.TypeToken;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.IRemoveAttach;
import com.elvania.crm.activity.BusinessSearchActivity;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.PhotoAlbumActivity;
import com.elvania.crm.activity.lbs.LBSMainActivity;
import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.crm.adapter.AttachAdapter;
import com.elvania.crm.adapter.DialogItemStrAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.PointInfo;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.CboValue;
import com.elvania.crm.data.model.dynamic.Comment;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.data.model.dynamic.Dynamic;
import com.elvania.crm.data.model.dynamic.DynamicContent;
import com.elvania.crm.data.model.dynamic.DynamicLocation;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.service.SendDynamicService;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.dao.CboValueDaoImpl;
import com.elvania.crm.util.AmountUtil;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.EmojiUtils;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.FlyTekSpeechUtil;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.SpanUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.TextViewLinkUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.NoScrollGridView;
import com.elvania.crm.widget.XEmojiView;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.crm.widget.guide.XCommonGuideView;
import com.elvania.saas.crm.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 动态评论创建类，分为一般动态，转发动态，评论
 */
public class DynamicCreateActivity extends CommonActivity implements IRemoveAttach, View.OnClickListener, AMapLocationListener,
    FlyTekSpeechUtil.FlyTekRecordListener {

    private LinearLayout dynamicOperationLayout;
    private LinearLayout dynamicLayout;
    private TextView btnSend;
    private EditText mContent;
    private TextView tvPrivilegeSetting;
    private TextView tvPosition;
    private View positionDelete;
    private TextView tvType;
    private ImageView imgType;
    private LinearLayout typeLayout;
    private LinearLayout lyPosition;
    private LinearLayout lyPrivilegeSetting;
    private LinearLayout lyCientAssociation;
    private TextView cientAssociationName;
    private ImageView cientAssociationDelete;
    private View btnAt;
    private View btnTopic;
    private View btnImage;
    private View btnFile;
    private View btnFace;
    private View btnOpen;
    private View btnFirstvisit;
    private View btnSpeech;
    private View empty1;
    private View empty2;
    private View empty3;
    private View btnAdd;
    private NoScrollGridView attachmentGrid;
    /**
     * Attachments shown in the grid. The same list instance is handed to AttachAdapter, so it is
     * only changed in place and then redrawn through showAttachments. imageCount and fileCount
     * must match the number of type 0 and type 1 entries in it, because the limit checks read the
     * counters rather than the list.
     */
    private List<MailAttachment> mAttachments;
    private AttachAdapter attachmentAdapter;
    /**
     * Selectable dynamic types, filled by getDynamicType. setType removes filtered entries from
     * this list in place, so the rows of the type dialog and the indexes of this list line up.
     */
    private List<CboValue> mTypes;
    private ListDialog mDialog;
    /**
     * Default visibility target, used until the privilege screen returns. After a choice there,
     * exactly one of deptId and userGroupId is non-null, and saveSendFailedDynamic prefers
     * userGroupId when it is set.
     */
    private String deptId = "10000";
    private String deptName = "公开";
    private String userGroupId;
    /**
     * Handle of the pending type request. It is kept so a new request can cancel the old one and
     * so onDestroy can cancel it.
     */
    private RequestResult<List<CboValue>> cboValuesRequestResult;
    /**
     * Dynamic being reposted. When non-null, saveSendFailedDynamic builds a repost and leaves out
     * the attachments.
     */
    private Dynamic mDynamic;
    private TextView tvImage;
    private TextView tvFile;
    private TextView tvTopic;
    private TextView tvLocation;
    private TextView tvInvisible1;
    private TextView tvInvisible2;
    /**
     * Forwarded unchanged to SendDynamicService as Send_Dynamic_Type; it also decides whether the
     * first-use guide may appear.
     */
    int mDynamicType;
    /**
     * Set by the discard dialog so the next onBackPressed goes straight to the default back
     * handling instead of asking again.
     */
    boolean isBack;
    /**
     * Forwarded to the service as Send_Dynamic_Id; it is -2 when the extra is absent.
     */
    private Long id;
    private XEmojiView xEmojiView;
    private LinearLayout moreBtn;
    /**
     * Emoji image size in pixels, taken from the dimension resource and truncated to int. The
     * emoji panel, the repost preview and the re-highlighted text all use it, so emoji render at
     * one size everywhere.
     */
    private int emotionSize = Float.valueOf(MainApplication.getInstance().getResources()
        .getDimension(R.dimen.emotion_size_middle)).intValue();
    /**
     * These two flags mirror the visibility of the emoji panel and the more panel; the toggle
     * buttons read them to decide whether to show or hide.
     */
    private boolean isFaceShow = false;
    private boolean isMoreBtnShow = false;
    /**
     * Employee being replied to. It is assigned only when actionType is 1; otherwise it stays null
     * and the comment carries no reply target.
     */
    private Long replyTo;
    /**
     * Mode from the intent, -1 if absent. 0 and 1 send a comment, and 1 also reads a reply target.
     * 2 is check-in mode. Any other value sends a dynamic.
     */
    private int actionType;
    /**
     * Id of the dynamic a comment belongs to; it is also stamped onto each comment attachment.
     */
    private String mCurrentDynamicId;
    /**
     * Linked customer id and name. When a business-type dynamic is built, mGroupId is parsed with
     * Long.valueOf, so it must hold a number or be null.
     */
    private String mGroupId;
    private String mGroupName;
    private int mGroupTypeId;
    private boolean isRepost;
    private boolean isFromDynamic;
    private FlyTekSpeechUtil speechUtil;
    /**
     * When false, the type, the linked customer and the visited customer cannot be changed from
     * this screen.
     */
    private boolean typeChangeable = true;

    private LinearLayout llCallSign;
    private LinearLayout llMyLocaltion;
    private LinearLayout llCustomerName;
    private TextView currentTime;
    private TextView myLocaltion;
    private TextView customerName;
    private ImageView customerNameArrow;

    /**
     * Location sent with the dynamic. It is filled by the location fix, the reverse geocode or the
     * location picker, and cleared by the delete button or a clear_location result.
     */
    private DynamicLocation mDynamicLocation;
    private AMapLocationClient mlocationClient;// 声明AMapLocationClient类对象
    private AMapLocationClientOption mLocationOption;// 声明AMapLocationClientOption对象
    private GeocodeSearch geocoderSearch;// 声明 GeocodeSearch 对象

    /**
     * Key used to look up the type list, both in the local table and as the id parameter of the
     * network request.
     */
    private int CUST_LABEL_TYPE_RELEASE_TYPE = 7;

    /**
     * Compression choice returned with picked photos. addAttachData uses it to estimate image
     * sizes, and it is forwarded to the service with the content.
     */
    private Common.ImageCompressibility compressibility;

    private boolean isFocus; // 标识是否设置为我关注的

    /**
     * Kept alongside mAttachments to enforce at most 9 images and 10 files.
     */
    private int imageCount;
    private int fileCount;

    private CboValue mCurrentType; // 当前选中的动态类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view fields are used from here on, so they must already be bound when super.onCreate
        // returns.
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextText(R.string.send);
        btnSend = getTvRightNext();
        // Send starts disabled. The text watcher enables it once non-blank text is typed, and
        // check-in mode enables it at once.
        btnSend.setEnabled(false);
        btnSend.setTextColor(getResources().getColor(R.color.unable_send));
        mAttachments = new ArrayList<>();
        // The adapter is created over the empty list now, so later additions only need
        // notifyDataSetChanged.
        showAttachments();

        // mCurrentType and actionType must be read before initViewControl, which uses both to pick
        // the type label and to override buttons for check-in mode.
        mCurrentType = (CboValue) getIntent().getSerializableExtra("cboValue");
        actionType = getIntent().getIntExtra("actionType", -1);
        initViewControl();
        getTopbarTitle().setText(getIntent().getStringExtra("topBarTitle"));
        mDynamicType = getIntent().getIntExtra("mDynamicType", 9);
        id = getIntent().getLongExtra("id", -2);
        // saveSendFailedDynamic compares this value against the business item types to decide
        // between visibility fields and type or customer fields.
        mGroupTypeId = getIntent().getIntExtra("groupTypeId", Common.ItemTypeEnum.Dynamic.getValue());
        mGroupId = getIntent().getStringExtra("groupId");
        mGroupName = getIntent().getStringExtra("groupName");
        isFromDynamic = getIntent().getBooleanExtra("isFromDynamic", false);
        typeChangeable = getIntent().getBooleanExtra("changeable", true);

        mCurrentDynamicId = getIntent().getStringExtra("mCurrentDynamicId");
        // 看是否是转发
        if (getIntent().hasExtra("dynamic")) {
            // A non-null repost target marks the screen as a repost; the flag is later passed to
            // the privilege screen and switches how content is built.
            mDynamic = (Dynamic) getIntent().getSerializableExtra("dynamic");
            if (mDynamic != null) {
                isRepost = true;
                setRepost(dynamicLayout, mDynamic);
            }
        }

        // 高亮显示传入的话题内容
        if (getIntent().hasExtra("topicName")) {
            String mTopicName = getIntent().getStringExtra("topicName");
            // The whole topic is coloured. Because the span is exclusive at both ends, text typed
            // after it is not coloured.
            mContent.append(getSpannableString2(mTopicName));
        }

        // A customer passed in by the caller cannot be unlinked here: its delete icon stays
        // hidden.
        if (null != mGroupName) {
            cientAssociationName.setText(mGroupName);
            cientAssociationDelete.setVisibility(View.GONE);
        }

        if (actionType == 1) {
            // -1 means no reply target was passed, so the default hint stays.
            replyTo = getIntent().getLongExtra("replyTo", -1);
            if (replyTo != -1) {
                mContent.setHint("回复" + DataUtils.getEmployeeName(replyTo.longValue()) + ":");
            }
        } else if (actionType == 2) {
            // Check-in mode may be sent with empty text, because saveSendFailedDynamic then uses
            // the hint as the content.
            btnSend.setEnabled(true);
            btnSend.setTextColor(getResources().getColor(R.color.white));
            if (!typeChangeable) {
                customerNameArrow.setVisibility(View.GONE);
            }

            llCallSign.setVisibility(View.VISIBLE);
            // Local time in the same pattern as the createDate values written on send. It is only
            // displayed here, not sent.
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = sDateFormat.format(new java.util.Date());
            currentTime.setText(date);
            if (null != mGroupName) {
                // The customer name is placed in the hint so onActivityResult can later replace
                // that name in place when the customer changes.
                mContent.setHint("我刚刚拜访了" + mGroupName);
                customerName.setText(mGroupName);

            } else {
                mContent.setHint("我刚刚进行了拜访");
            }

            // Starts a single location fix; its result arrives in onLocationChanged.
            initLocation();
        }
        isFocus = getIntent().getBooleanExtra("isFocus", false);
        // Type 9 is the default when no type is passed. Here the first-use guide is shown over the
        // keyboard, which is hidden shortly after layout; it points at the add button, so only
        // while that button is shown (a comment hides it).
        if (mDynamicType == 9 && btnAdd.getVisibility() == View.VISIBLE) {
            // The guide is shown only while AmountUtil reports that it has not been shown yet.
            boolean isGuideShow = AmountUtil.isGuideShow("guide_write_dynamic");
            if (!isGuideShow) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewHelper.hideKeyboard(mContent);
                    }
                }, 100);
                voideGuideView();
            }
        }
    }

    /**
     * 定位初始化
     */
    private void initLocation() {
        // The null guard keeps a single client. With once-location set, each start produces one
        // fix delivered to onLocationChanged.
        if (mlocationClient == null) {
            // 初始化定位
            mlocationClient = new AMapLocationClient(this);
            // 初始化定位参数
            mLocationOption = new AMapLocationClientOption();
            // 设置定位回调监听
            mlocationClient.setLocationListener(this);
            // 设置高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mLocationOption.setOnceLocation(true);
            // 设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            // 启动定位
            mlocationClient.startLocation();
        }
    }

    /**
     * 停止定位
     */
    private void stopLocation() {
        if (mlocationClient != null) {
            // 停止定位
            mlocationClient.stopLocation();
            // The client is destroyed and the field nulled, so a later initLocation would build a
            // fresh one.
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /**
     * 逆地理编码，通过经纬度获取地址信息
     */
    private void geoCoder(double latitude, double longitude) {
        // The search object is reused. Its listener is replaced on every call, so only the latest
        // listener handles results.
        if (geocoderSearch == null) {
            geocoderSearch = new GeocodeSearch(this);
        }

        // 以给定的经纬度和搜索范围创建一个查询
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latitude, longitude), 500, GeocodeSearch.AMAP);
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                // Only rCode 1000 is handled. Any other code, a missing address or an empty POI
                // list leaves mDynamicLocation and the label unchanged.
                if (rCode == 1000) {
                    if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null) {
                        List<PoiItem> poiInfos = regeocodeResult.getRegeocodeAddress().getPois();
                        if (poiInfos != null && poiInfos.size() > 0) {
                            mDynamicLocation = new DynamicLocation();
                            // The first POI near the coordinates becomes the sent location, and
                            // its title is shown.
                            PoiItem poiItem = poiInfos.get(0);
                            mDynamicLocation.setLocationAddress(poiItem.getSnippet());
                            mDynamicLocation.setName(poiItem.getTitle());
                            mDynamicLocation.setLatitude(poiItem.getLatLonPoint().getLatitude());
                            mDynamicLocation.setLongitude(poiItem.getLatLonPoint().getLongitude());
                            myLocaltion.setText(poiInfos.get(0).getTitle());
                        }
                    }
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
            }
        });

        // 设置异步逆地理编码请求
        geocoderSearch.getFromLocationAsyn(query);
    }

    /**
     * Each row and button is shown or set to GONE by its own intent flag. Most default to hidden;
     * the more-panel text entries, the operation bar and the speech button default to shown.
     */
    private void initViewControl() {
        // 配置———位置
        changeStutas(lyPosition, getIntent().getBooleanExtra("isPositionVisible", false), false);
        changeStutas(lyPrivilegeSetting, getIntent().getBooleanExtra("isPrivilegeSettingVisible", false), false);
        changeStutas(typeLayout, getIntent().getBooleanExtra("isTypeLayoutVisible", false), false);
        changeStutas(lyCientAssociation, getIntent().getBooleanExtra("isCientAssociationVisible", false), false);
        changeStutas(btnImage, getIntent().getBooleanExtra("isBtnImageVisible", false), false);
        changeStutas(btnFile, getIntent().getBooleanExtra("isBtnFileVisible", false), false);
        changeStutas(btnAt, getIntent().getBooleanExtra("isBtnAtVisible", false), false);
        changeStutas(btnTopic, getIntent().getBooleanExtra("isBtnTopicVisible", false), false);
        changeStutas(btnFace, getIntent().getBooleanExtra("isBtnFaceVisible", false), false);
        changeStutas(btnOpen, getIntent().getBooleanExtra("isBtnOpenVisible", false), false);
        changeStutas(btnFirstvisit, getIntent().getBooleanExtra("isBtnFirstvisitVisible", false), false);
        changeStutas(empty1, getIntent().getBooleanExtra("isEmpty1Visible", false), false);
        changeStutas(empty2, getIntent().getBooleanExtra("isEmpty2Visible", false), false);
        changeStutas(empty3, getIntent().getBooleanExtra("isEmpty3Visible", false), false);
        changeStutas(btnAdd, getIntent().getBooleanExtra("isBtnAddVisible", false), false);
        changeStutas(tvImage, getIntent().getBooleanExtra("isTvImageVisible", true), false);
        changeStutas(tvFile, getIntent().getBooleanExtra("isTvFileVisible", true), false);
        changeStutas(tvTopic, getIntent().getBooleanExtra("isTvTopicVisible", true), false);
        changeStutas(tvLocation, getIntent().getBooleanExtra("isTvLocationVisible", true), false);
        // The two placeholders are shown exactly when the matching image or file entry is hidden.
        changeStutas(tvInvisible1, !getIntent().getBooleanExtra("isTvImageVisible", true), false);
        changeStutas(tvInvisible2, !getIntent().getBooleanExtra("isTvFileVisible", true), false);
        changeStutas(dynamicOperationLayout, getIntent().getBooleanExtra("isDynamicOperationVisible", true), false);
        changeStutas(btnSpeech, getIntent().getBooleanExtra("isBtnSpeechVisible", true), false);
        // Check-in mode overrides the intent flags: speech is always shown, while @ and topic are
        // always hidden.
        if (actionType == 2) {
            btnSpeech.setVisibility(View.VISIBLE);
            btnAt.setVisibility(View.GONE);
            btnTopic.setVisibility(View.GONE);
        }

        // A type passed by the caller wins. Otherwise a default is chosen only when the type row
        // is visible.
        if (mCurrentType != null) {
            tvType.setText(mCurrentType.getLabel());
            int icon = DataUtils.getCustomerDynamicTypeIcon(mCurrentType.getValue());
            imgType.setImageResource(icon);
        } else if (typeLayout.getVisibility() == View.VISIBLE) {
            // If the types are not in the local table, this only starts a network request. mTypes
            // is then still null here, so no default is set and the label keeps its layout text.
            getDynamicType();
            if (mTypes != null && mTypes.size() > 0) {
                mCurrentType = new CboValue();
                // The first entry is skipped when its value is "66", matching the filter in
                // setType. For example, values "66", "3", "5" give "3" as the default.
                mCurrentType.setValue("66".equals(mTypes.get(0).getValue()) ? mTypes.get(1).getValue() : mTypes.get(0)
                    .getValue());
                mCurrentType.setLabel("66".equals(mTypes.get(0).getValue()) ? mTypes.get(1).getLabel() : mTypes.get(0)
                    .getLabel());
                tvType.setText(mCurrentType.getLabel());
                int icon = DataUtils.getCustomerDynamicTypeIcon(mCurrentType.getValue());
                imgType.setImageResource(icon);
            }
        }
    }

    /**
     * Every call in this class passes false for isInvisible, so hidden views become GONE and give
     * up their space.
     */
    private void changeStutas(View view, boolean isVisible, boolean isInvisible) {
        if (isVisible) {
            view.setVisibility(View.VISIBLE);
        } else if (isInvisible) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the repost preview. The child views are looked up inside the given layout, not in the
     * whole screen.
     */
    private void setRepost(LinearLayout repostLayout, Dynamic dynamic) {
        repostLayout.setVisibility(View.VISIBLE);
        View contentView = repostLayout;
        ViewHolder holder = new ViewHolder();

        holder.contentIcon = (ImageView) contentView.findViewById(R.id.repost_dynamic_icon);
        holder.contentUserFirstName = (TextView) contentView.findViewById(R.id.repost_tv_user_fist_name);
        holder.contentDate = (TextView) contentView.findViewById(R.id.repost_dynamic_date);
        holder.contentContent = (TextView) contentView.findViewById(R.id.repost_dynamic_content);

        String name = DataUtils.getEmployeeName(dynamic.getCreateBy());
        // Only the first letter, uppercased with the default locale, is passed on as the fallback
        // avatar text; "?" is used when no name is known.
        if (StringUtils.hasLength(name)) {
            name = name.substring(0, 1).toUpperCase(Locale.getDefault());
        } else {
            name = "?";
        }
        UserIconUtil.getUserIcon(dynamic.getCreateBy(), name, holder.contentIcon, holder.contentUserFirstName);

        Date date = DateUtils.stringToDate(dynamic.getCreateDate());
        String dateStr = DateUtils.getDateStr3(date);
        holder.contentDate.setText(dateStr);

        if (dynamic.getContent() != null) {
            holder.contentContent.setVisibility(View.VISIBLE);
            // The full name is read again because the earlier variable now holds only the initial.
            name = DataUtils.getEmployeeName(dynamic.getCreateBy());
            String content = name + ": " + dynamic.getContent().getContent();
            SpannableString span = EmojiUtils.getExpressionString(content, emotionSize);
            // Emoji are converted first, then the highlights are applied to the same span. The
            // name highlight covers the name plus the colon: for "Lee" the range 0 to 4 covers
            // "Lee:".
            SpanUtil.hilightUserName(this, span, name, 0, name.length() + 1);
            SpanUtil.hilightTopic(span);
            SpanUtil.hilightAt(this, span);
            holder.contentContent.setText(span);
            TextViewLinkUtils.autoLink(holder.contentContent, 1);
        } else {
            holder.contentContent.setVisibility(View.GONE);
        }
    }

    /**
     * Called back by AttachAdapter through IRemoveAttach. The counter for the removed entry's type
     * is decremented so later limit checks stay correct; positions outside the list are ignored.
     */
    @Override
    public void removeAttach(int position) {
        if (position >= 0 && position < mAttachments.size()) {
            MailAttachment attachment = mAttachments.get(position);
            if (attachment.getType() == 0) {
                imageCount--;
            } else {
                fileCount--;
            }
            mAttachments.remove(position);
            showAttachments();
        }
    }

    @Override
    protected void findView() {
        super.findView();
        dynamicLayout = (LinearLayout) findViewById(R.id.dynamic_repost_ll);
        dynamicOperationLayout = (LinearLayout) findViewById(R.id.ll_dynamic_operation);
        mContent = (EditText) findViewById(R.id.et_content);
        tvPrivilegeSetting = (TextView) findViewById(R.id.tv_privilege_setting);
        tvPosition = (TextView) findViewById(R.id.tv_dynamic_position);
        positionDelete = findViewById(R.id.dynamic_position_delete);
        tvType = (TextView) findViewById(R.id.tv_dynamic_type);
        imgType = (ImageView) findViewById(R.id.img_dynamic_type);
        typeLayout = (LinearLayout) findViewById(R.id.ly_dynamic_type);
        lyPosition = (LinearLayout) findViewById(R.id.ly_dynamic_position);
        lyPrivilegeSetting = (LinearLayout) findViewById(R.id.ly_privilege_setting);
        lyCientAssociation = (LinearLayout) findViewById(R.id.ly_client_association);
        cientAssociationName = (TextView) findViewById(R.id.client_association_name);
        cientAssociationDelete = (ImageView) findViewById(R.id.client_association_delete);
        btnAt = findViewById(R.id.dynamic_btn_at);
        btnTopic = findViewById(R.id.dynamic_btn_topic);
        btnImage = findViewById(R.id.dynamic_btn_image);
        btnFile = findViewById(R.id.dynamic_btn_file);
        btnFace = findViewById(R.id.dynamic_btn_face);
        btnOpen = findViewById(R.id.dynamic_btn_open);
        btnFirstvisit = findViewById(R.id.dynamic_btn_first_visit);
        empty1 = findViewById(R.id.dynamic_empty_1);
        empty2 = findViewById(R.id.dynamic_empty_2);
        empty3 = findViewById(R.id.dynamic_empty_3);
        btnAdd = findViewById(R.id.dynamic_btn_add);
        btnSpeech = findViewById(R.id.dynamic_btn_speech);
        attachmentGrid = (NoScrollGridView) findViewById(R.id.gv_attach);
        // The send button state follows the text on every edit.
        mContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Whitespace-only text such as "   " disables sending. Check-in mode keeps it
                // enabled because the hint can stand in for the text.
                if ((arg0.length() > 0 && !TextUtils.isEmpty(arg0.toString().trim()))
                    || actionType == 2) {
                    btnSend.setEnabled(true);
                    btnSend.setTextColor(getResources().getColor(R.color.white));
                } else {
                    btnSend.setEnabled(false);
                    btnSend.setTextColor(getResources().getColor(R.color.unable_send));
                }
            }
        });

        // Touching the content area closes both panels. Returning false lets the touch continue to
        // normal handling.
        findViewById(R.id.content_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideFace();
                hideMoreBtn();
                return false;
            }
        });
        xEmojiView = (XEmojiView) findViewById(R.id.emotion_layout);
        // The emoji panel writes into mContent at emotionSize.
        xEmojiView.initEmotionUI(mContent, emotionSize);
        moreBtn = (LinearLayout) findViewById(R.id.more_btn);
        tvImage = (TextView) findViewById(R.id.tv_image);
        tvFile = (TextView) findViewById(R.id.tv_file);
        tvTopic = (TextView) findViewById(R.id.tv_topic);
        tvLocation = (TextView) findViewById(R.id.tv_location);
        tvInvisible1 = (TextView) findViewById(R.id.tv_invisible1);
        tvInvisible2 = (TextView) findViewById(R.id.tv_invisible2);

        llCallSign = (LinearLayout) findViewById(R.id.call_sign);
        llMyLocaltion = (LinearLayout) findViewById(R.id.ll_my_localtion);
        llCustomerName = (LinearLayout) findViewById(R.id.ll_customer_name);
        currentTime = (TextView) findViewById(R.id.current_time);
        myLocaltion = (TextView) findViewById(R.id.my_localtion);
        customerName = (TextView) findViewById(R.id.customer_name);
        customerNameArrow = (ImageView) findViewById(R.id.customer_name_arrow);
    }

    private SpannableString getSpannableString2(String content) {

        SpannableString msp = null;
        // An empty topic name yields null instead of a span.
        if (!TextUtils.isEmpty(content)) {
            msp = new SpannableString(content);
            /**
             * 设置文本颜色，用做高亮显示
             */
            ColorStateList userNameColors = ColorStateList.valueOf(0xFF525E78);
            msp.setSpan(new TextAppearanceSpan(null, 0, 0, userNameColors, null), 0, content.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return msp;
    }

    @Override
    protected void setListener() {
        super.setListener();

        lyCientAssociation.setOnClickListener(this);
        cientAssociationDelete.setOnClickListener(this);
        lyPrivilegeSetting.setOnClickListener(this);
        lyPosition.setOnClickListener(this);
        positionDelete.setOnClickListener(this);
        typeLayout.setOnClickListener(this);
        btnAt.setOnClickListener(this);
        btnTopic.setOnClickListener(this);
        btnImage.setOnClickListener(this);
        btnFile.setOnClickListener(this);
        btnFace.setOnClickListener(this);
        btnOpen.setOnClickListener(this);
        btnAdd.setOnClickListener(this);
        btnSpeech.setOnClickListener(this);
        btnFirstvisit.setOnClickListener(this);
        tvImage.setOnClickListener(this);
        tvFile.setOnClickListener(this);
        tvTopic.setOnClickListener(this);
        tvLocation.setOnClickListener(this);
        // Tapping the text field closes both panels before the keyboard opens. Returning false
        // keeps the field's default touch handling, so it still takes focus.
        mContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideFace();
                hideMoreBtn();
                return false;
            }
        });
        llMyLocaltion.setOnClickListener(this);
        llCustomerName.setOnClickListener(this);
    }

    @Override
    protected void onTvLeftClick() {
        // The screen closes at once when nothing would be lost; otherwise the dialog decides.
        if (!createDialog(false)) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // isBack is true only after the user confirmed discarding, so the second pass skips the
        // dialog.
        if (isBack) {
            super.onBackPressed();
        } else {
            if (!createDialog(true)) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Returns true when a dialog was shown. Any text counts, even whitespace only. On confirm for
     * a back press, isBack is set and onBackPressed runs again, now reaching the default handling;
     * without the flag the dialog would open again.
     */
    private boolean createDialog(final boolean backEvent) {
        boolean isCreateDialog = false; // 是否创建弹出框
        if (mAttachments.size() > 0 || mContent.getText().length() > 0) {
            ConfirmDialog confirmDialog = new ConfirmDialog(DynamicCreateActivity.this);
            confirmDialog.setMessageText(getString(R.string.dynamic_create_message));
            confirmDialog.setCenter(true);
            confirmDialog.setmCancelText(getString(R.string.cancel));
            confirmDialog.setShowConfirm(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (backEvent) {
                        isBack = true;
                        onBackPressed();
                    } else {
                        finish();
                    }
                }
            });
            confirmDialog.show();
            isCreateDialog = true;
        }
        return isCreateDialog;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.dynamic_create;
    }

    /**
     * The switch runs only for RESULT_OK. Cancelled returns leave all state untouched and do not
     * reopen the keyboard.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    if (resultCode == Activity.RESULT_OK) {
                        @SuppressWarnings("unchecked")
                        List<String> uris = (List<String>)data.getSerializableExtra("uris");
                        if (null != uris && uris.size() > 0) {
                            // compressibility must be stored before handlePickPhoto, because
                            // addAttachData reads it to estimate image sizes.
                            compressibility =
                                (Common.ImageCompressibility)data.getSerializableExtra("compressibility");
                            handlePickPhoto(uris);
                        }
                    }
                    break;
                case 1007:
                    if (null != data) {
                        handleChooseFile(data);
                    }
                    break;
                case 8001: { // 选择关联客户
                    // Result of the customer search. In check-in mode it updates the visited
                    // customer and the hint; otherwise it updates the association row and shows
                    // its delete icon.
                    String oldGroupName = mGroupName;
                    mGroupId = data.getStringExtra("itemid");
                    mGroupName = data.getStringExtra("itemname");
                    if (actionType == 2) {
                        customerName.setText(mGroupName);
                        // If the hint is "我刚刚拜访了A" and A is replaced by B, the hint becomes
                        // "我刚刚拜访了B". With no previous name, the generic hint is swapped for the
                        // form that names the customer.
                        String oldContent = mContent.getHint().toString();
                        if (StringUtils.hasLength(oldGroupName)) {
                            oldContent = oldContent.replace(oldGroupName, mGroupName);
                        } else {
                            oldContent = oldContent.replace("我刚刚进行了拜访", "我刚刚拜访了" + mGroupName);
                        }
                        mContent.setHint(oldContent);
                    } else {
                        cientAssociationName.setText(mGroupName);
                        cientAssociationDelete.setVisibility(View.VISIBLE);
                    }
                }
                    break;
                case 8002: { // 只在选择客户时候调用
                    // Comes only from the customer row in check-in mode, so the check-in views are
                    // always the ones updated.
                    String oldCustName = mGroupName;
                    mGroupId = data.getStringExtra("id");
                    mGroupName = data.getStringExtra("name");
                    customerName.setText(mGroupName);
                    String oldContent = mContent.getHint().toString();
                    if (StringUtils.hasLength(oldCustName)) {
                        oldContent = oldContent.replace(oldCustName, mGroupName);
                    } else {
                        oldContent = oldContent.replace("我刚刚进行了拜访", "我刚刚拜访了" + mGroupName);
                    }
                    mContent.setHint(oldContent);
                }
                    break;
                case RequestCode.DYNAMIC_PRIVILEGE_SETTING:
                    if (null != data) {
                        Long deptIdResult = data.getLongExtra("deptId", -2);
                        if (null != deptIdResult) {
                            boolean isDept = data.getBooleanExtra("isDept", true);
                            deptName = data.getStringExtra("deptName");
                            // Exactly one of deptId and userGroupId is kept, so
                            // saveSendFailedDynamic sends either a department or a user group,
                            // never both.
                            if (isDept) {
                                deptId = String.valueOf(deptIdResult);
                                userGroupId = null;
                            } else {
                                userGroupId = String.valueOf(deptIdResult);
                                deptId = null;
                            }

                            tvPrivilegeSetting.setText(deptName);
                            lyPrivilegeSetting.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case RequestCode.DYNAMIC_AT_SELECT:
                    if (null != data) {
                        List<String> employeeIds = data.getStringArrayListExtra("employeeIds");
                        if (null != employeeIds && employeeIds.size() > 0) {
                            // Each id is resolved to a name and inserted as "@name " at the
                            // cursor. delEditInsert moves the cursor past each insert, so several
                            // names appear in their selection order.
                            for (String s : employeeIds) {
                                String employeeName = DataUtils.getEmployeeName(Long.valueOf(s));
                                String atUser = "@" + employeeName + " ";
                                delEditInsert(atUser);
                            }
                        }
                    }
                    break;
                case RequestCode.DYNAMIC_TOPIC:
                    if (null != data) {
                        String topicName = data.getStringExtra("topicName");
                        if (!TextUtils.isEmpty(topicName)) {
                            delEditInsert(topicName);
                        }
                    }
                    break;
                case RequestCode.DYNAMIC_LOCATION:
                    if (null != data) {
                        // Clearing resets the label and hides the delete icon; the position row
                        // itself stays visible.
                        if (data.getBooleanExtra("clear_location", false)) {
                            mDynamicLocation = null;
                            tvPosition.setText("我的位置");
                            positionDelete.setVisibility(View.GONE);
                        } else {
                            PointInfo poiInfo = (PointInfo)data.getSerializableExtra("location");
                            if (null != poiInfo) {
                                mDynamicLocation = new DynamicLocation();
                                mDynamicLocation.setLocationAddress(poiInfo.address);
                                mDynamicLocation.setName(poiInfo.name);
                                mDynamicLocation.setLatitude(poiInfo.latitude);
                                mDynamicLocation.setLongitude(poiInfo.longitude);
                                if (mDynamicLocation != null) {
                                    // Check-in mode shows the name in the location row; other
                                    // modes show it in the position row and reveal its delete
                                    // icon.
                                    if (actionType == 2) {
                                        myLocaltion.setText(mDynamicLocation.getName());
                                    } else {
                                        tvPosition.setText(mDynamicLocation.getName());
                                        positionDelete.setVisibility(View.VISIBLE);
                                        lyPosition.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    tvPosition.setText("我的位置");
                                    positionDelete.setVisibility(View.GONE);
                                }
                            }

                        }
                    }
                    break;
            }
            // The keyboard is reopened after 150 ms, once the screen is back in front.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewHelper.showKeyboard(mContent);
                }
            }, 150);
        }
    }

    /**
     * 在光标位置插入话题或者@内容，并重新高亮显示
     */
    private void delEditInsert(String insertString) {
        // 首先获取原始内容
        String oriContent = mContent.getText().toString();
        // 设置插入的位置
        int index = Math.max(mContent.getSelectionStart(), 0);
        // 在原始位置插入数据
        StringBuilder sBuilder = new StringBuilder(oriContent);
        // Example: text "hi there", cursor at 3, insert "@Ann " gives "hi @Ann there" with the
        // cursor at 8.
        sBuilder.insert(index, insertString);
        // 获得新的字符串
        String newContent = sBuilder.toString();
        // 设置好数据，设置光标位置
        SpannableString span = EmojiUtils.getExpressionString(newContent, emotionSize);
        // Rebuilding from the plain string drops all earlier spans, so emoji, topics and @ names
        // are applied again over the whole text.
        SpanUtil.hilightTopic(span);
        SpanUtil.hilightAt(this, span);
        mContent.setText(span);
        mContent.setSelection(index + insertString.length());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_my_localtion:
            case R.id.tv_location:
                // 选择位置
                hideFace();
                // The check-in location row and the more-panel entry open the same picker; the
                // result is handled under DYNAMIC_LOCATION.
                Intent intent = new Intent(DynamicCreateActivity.this, LBSMainActivity.class);
                startActivityForResult(intent, RequestCode.DYNAMIC_LOCATION);

                break;
            case R.id.ll_customer_name:
                // 选择拜访的客户
                if (typeChangeable) {
                    Intent addCustmer = new Intent(this, DynamicSiginAddCustmerActivity.class);
                    // The result is handled under request code 8002.
                    startActivityForResult(addCustmer, 8002);
                }
                break;
            case R.id.tv_image:
            case R.id.dynamic_btn_image:
                // The mobile count is recorded only in check-in mode.
                mobileCount("as_Album");
                hideFace();
                // The album opens only when the device can resolve the image-capture intent. In
                // check-in mode it receives flag=true.
                if (FileUtils.isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
                    Intent albumIntent = new Intent(this, PhotoAlbumActivity.class);
                    if (actionType == 2) { // 如果是访客的话
                        albumIntent.putExtra("flag", true);
                    }
                    startActivityForResult(albumIntent, 1001);
                }
                break;
            case R.id.tv_file:
            case R.id.dynamic_btn_file:
                hideFace();
                // The file explorer opens only when the image-capture intent resolves and external
                // storage is mounted; otherwise a toast is shown.
                if (FileUtils.isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Intent fileIntent = new Intent(this, FileExplorerActivity.class);
                        fileIntent.putExtra("operation", "upload");
                        startActivityForResult(fileIntent, 1007);
                    } else {
                        showToast(R.string.mail_SD_unavailable);
                    }
                }
                break;
            case R.id.tv_topic:
            case R.id.dynamic_btn_topic: {
                hideFace();
                Intent topicIntent = new Intent(this, DynamicTopicAddActivity.class);
                startActivityForResult(topicIntent, RequestCode.DYNAMIC_TOPIC);
                break;
            }
            case R.id.dynamic_position_delete:
                // Removes the location from what will be sent and hides the position row.
                mDynamicLocation = null;
                tvPosition.setText("我的位置");
                lyPosition.setVisibility(View.GONE);
                positionDelete.setVisibility(View.GONE);
                break;
            case R.id.ly_dynamic_type:
            case R.id.dynamic_btn_first_visit:
                // The type dialog opens only once the type list has loaded.
                if (typeChangeable) {
                    hideMoreBtn();
                    hideFace();
                    if (mTypes != null && mTypes.size() > 0) {
                        setType();
                    }
                }
                break;
            case R.id.ly_privilege_setting:
            case R.id.dynamic_btn_open:
                MobclickAgent.onEvent(this, "j_open");
                hideFace();
                Intent privilegeIntent = new Intent(this, PrivilegeSettingActivity.class);
                // The repost flag is passed on so the privilege screen knows a repost is being
                // written.
                privilegeIntent.putExtra("isRepost", isRepost);
                startActivityForResult(privilegeIntent, RequestCode.DYNAMIC_PRIVILEGE_SETTING);
                break;
            case R.id.ly_client_association:
                if (typeChangeable) {
                    Intent searchIntent = new Intent(this, BusinessSearchActivity.class);
                    searchIntent.putExtra("module", String.valueOf(Common.Module.CUSTOMER.getName()));
                    startActivityForResult(searchIntent, 8001);
                }
                break;
            case R.id.client_association_delete:
                if (typeChangeable) {
                    // After unlinking, saveSendFailedDynamic sends no group id and a null group
                    // name.
                    mGroupId = null;
                    mGroupName = null;
                    cientAssociationName.setText("关联客户");
                    cientAssociationDelete.setVisibility(View.GONE);
                }
                break;
            case R.id.dynamic_btn_face:
                // Each press toggles the emoji panel.
                if (!isFaceShow) {
                    showFace();
                } else {
                    hideFace();
                }
                break;
            case R.id.dynamic_btn_at:
                hideFace();
                hideMoreBtn();
                Intent atIntent = new Intent(this, ContactsActivity.class);
                atIntent.putExtra("module", Common.Module.DYNAMIC.getValue());
                startActivityForResult(atIntent, RequestCode.DYNAMIC_AT_SELECT);
                break;
            case R.id.dynamic_btn_add:
                if (!isMoreBtnShow) {
                    showMoreBtn();
                } else {
                    hideMoreBtn();
                }
                break;
            case R.id.dynamic_btn_speech:
                MobclickAgent.onEvent(this, "j_Voice_input");
                mobileCount("as_Voice");
                // The speech helper is created once and reused; recognised text arrives in
                // onResult.
                if (speechUtil == null) {
                    speechUtil = new FlyTekSpeechUtil(this);
                }
                speechUtil.startSpeech(this);
                break;
            default:
                break;
        }
    }

    /**
     * Holds the repost preview views; it is used only inside setRepost.
     */
    class ViewHolder { // 内部组件
        ImageView contentIcon;
        TextView contentUserFirstName;
        TextView contentDate;
        TextView contentContent;
    }

    class MyDialogItemClickListener2 implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            // position indexes mTypes directly. This relies on setType having removed the entries
            // left out of the dialog.
            if (null != mTypes && null != mTypes.get(position)) {
                mCurrentType = mTypes.get(position);
                tvType.setText(mCurrentType.getLabel());
                int icon = DataUtils.getCustomerDynamicTypeIcon(mCurrentType.getValue());
                imgType.setImageResource(icon);
            }
        }
    }

    /**
     * The local table is tried first, and only when it has nothing is the list fetched over the
     * network.
     */
    private void getDynamicType() {
        try {
            if (mTypes == null) {
                mTypes =
                    ((CboValueDaoImpl)DBHelper.getInstance().getDao(CboValue.class)).getById(String
                        .valueOf(CUST_LABEL_TYPE_RELEASE_TYPE));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (null == mTypes) {
            if (null != cboValuesRequestResult) {
                // Any earlier request is cancelled before a new one is made, so only one callback
                // can write mTypes.
                cboValuesRequestResult.cancle();
                cboValuesRequestResult = null;
            }

            // The progress dialog is dismissed on every callback path. On success the list is only
            // stored; no default type is picked, so the user chooses it through the dialog.
            showDialog();
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("id", String.valueOf(CUST_LABEL_TYPE_RELEASE_TYPE));
            cboValuesRequestResult =
                HttpRequestProxy.getInstance().request(new TypeToken<Result<List<CboValue>>>() {
                }.getType(), R.string.action_common_loadCboValue, paramsMap, new SubRequestCallback<List<CboValue>>() {
                    @Override
                    public void success(List<CboValue> cboValues) {
                        mTypes = cboValues;
                        dismissDialog();
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        dismissDialog();
                    }
                }, true);
        }
    }

    private void setType() {
        List<String> mItems = new ArrayList<String>();
        for (int i = 0; i < mTypes.size(); i++) {
            CboValue source = mTypes.get(i);
            // 不显示值为66的类型
            if ("66".equals(source.getValue())) {
                // Entries are removed from mTypes in place, and i is stepped back so the next
                // entry is not skipped. For "66", "A", "B": at i=0 "66" is removed, i becomes -1,
                // then 0 reads "A", so dialog rows 0 and 1 map to mTypes 0 and 1.
                mTypes.remove(source);
                i--;
            } else {
                if (mGroupTypeId != Common.ItemTypeEnum.Leads.getValue()) {
                    mItems.add(source.getLabel());
                } else {
                    if (!"66".equals(source.getValue())) {
                        mItems.add(source.getLabel());
                    }
                }
            }
        }

        // The dialog opens only when at least one type is left after filtering.
        if (mItems.size() > 0) {
            mDialog = new ListDialog(DynamicCreateActivity.this);
            mDialog.setAdapter(new DialogItemStrAdapter(this, mItems));
            mDialog.setOnItemClickListener(new MyDialogItemClickListener2());
            mDialog.show();
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // When the fix carries both an address and a POI name, they are used with the fix's own
        // coordinates. Otherwise the coordinates are reverse geocoded, which may fill the location
        // later.
        if (null != aMapLocation) {
            String address = aMapLocation.getAddress();
            String title = aMapLocation.getPoiName();
            if (StringUtils.hasLength(address) && StringUtils.hasLength(title)) {
                mDynamicLocation = new DynamicLocation();
                mDynamicLocation.setLocationAddress(address);
                mDynamicLocation.setName(title);
                mDynamicLocation.setLatitude(aMapLocation.getLatitude());
                mDynamicLocation.setLongitude(aMapLocation.getLongitude());
                myLocaltion.setText(title);
            } else {
                geoCoder(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            }
        }
    }

    @Override
    public void onResult(String result, RecognizerResult recognizerResult, boolean isLast) {
        // Recognised text goes in at the cursor. When the cursor is at the end or there is no
        // selection (-1), it is appended instead.
        int index = mContent.getSelectionStart();
        Editable edit = mContent.getEditableText();
        if (index >= 0 && index < edit.length()) {
            edit.insert(index, result);
        } else {
            edit.append(result);
        }

    }

    @Override
    public void onError(SpeechError speechError) {

    }

    @Override
    public void onInitError(int code) {

    }

    /**
     * Example: with imageCount 8 and three picks, the first is added and the other two each show
     * the limit toast. A path whose file does not exist is skipped without counting.
     */
    private void handlePickPhoto(List<String> uris) {
        for (String uriStr : uris) {
            if (TextUtils.isEmpty(uriStr)) {
                continue;
            }
            // The file scheme prefix is stripped so the result can be opened as a plain file path.
            uriStr = uriStr.replace("file://", "");
            if (imageCount < 9) {
                addAttachData(uriStr, true);
            } else {
                showToast(R.string.dynamic_iamge_limit);
            }
        }
        showAttachments();
    }

    private void handleChooseFile(Intent data) {
        if (null != data.getExtras() && data.getExtras().containsKey("filePath")) {
            String path = data.getExtras().getString("filePath");
            if (!TextUtils.isEmpty(path)) {
                // At most 10 files; the counter changes only inside addAttachData, after the file
                // is found on disk.
                if (fileCount < 10) {
                    addAttachData(path, false);
                    showAttachments();
                } else {
                    showToast(R.string.dynamic_file_limit);
                }
            } else {
                showToast(R.string.im_file_notfound);
            }
        }
    }

    private void addAttachData(String attachmentPath, boolean isImage) {
        File file = new File(attachmentPath);
        // Missing paths and directories are ignored silently, and the counters stay unchanged.
        if (file != null && file.exists() && file.isFile()) {
            String annexName = file.getName();
            String path = file.getAbsolutePath();
            String attExtension = "";
            // The extension is whatever follows the last dot: "/sdcard/DCIM/img.jpg" gives "jpg",
            // and a path without a dot gives "".
            int lastIndex = path.lastIndexOf(".");
            if (lastIndex != -1) {
                attExtension = path.substring(lastIndex + 1, path.length());
            }

            MailAttachment attachment = new MailAttachment();
            attachment.setFilePath(attachmentPath);
            attachment.setFileName(annexName);
            attachment.setAttExtension(attExtension);
            long fileSize = file.length();

            if (isImage) {
                // Type 0 marks an image and type 1 a file; removeAttach and getFileList branch on
                // this value.
                attachment.setType(0);
                // The stored size of an image is the estimate after compression, not its size on
                // disk.
                fileSize = ImageUtil.getCompressibilitySize(attachmentPath, fileSize, compressibility);
                imageCount++;
            } else {
                attachment.setType(1);
                fileCount++;
            }
            attachment.setFileSize(fileSize);
            mAttachments.add(attachment);
        }
    }

    private void showAttachments() {
        // The adapter is created once over mAttachments; later calls only notify it of changes.
        if (attachmentAdapter == null) {
            attachmentAdapter = new AttachAdapter(this, this, mAttachments);
            attachmentGrid.setAdapter(attachmentAdapter);
        } else {
            attachmentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onTvRightNextClick() {
        mobileCount("as_Send_out");
        hideFace();
        ViewHelper.retractKeyboard(this);
        // Modes 0 and 1 send a comment. Any other mode, including check-in and the -1 default,
        // sends a dynamic.
        if (actionType == 1 || actionType == 0) {
            onCommitComment();
        } else {
            onCommitDynamic();
        }
    }

    public void onCommitDynamic() {
        String topics = DataUtils.getTopics(mContent.getText().toString());
        try { // 判断话题长度是否超过200个
            // The topic text is measured in gb2312 bytes, with a limit of 200. For example, 101
            // Chinese characters are 202 bytes and are rejected, while 200 ASCII characters pass.
            if (!TextUtils.isEmpty(topics) && topics.getBytes("gb2312").length > 200) {
                Utils.showToast("话题长度不允许超过200个字符");
                return;
            }
        } catch (UnsupportedEncodingException e) {
            // If that charset is unavailable, the limit falls back to 100 characters.
            if (!TextUtils.isEmpty(topics) && topics.length() > 100) {
                Utils.showToast("话题长度不允许超过200个字符");
                return;
            }
        }
        if (actionType == 2) {
            // Check-in needs a customer and a non-empty location label. That label is filled only
            // by the location fix, the reverse geocode or the picker.
            if (TextUtils.isEmpty(mGroupId) || TextUtils.isEmpty(mGroupName)) { // 判断是否选择客户
                showToast("请选择关联客户");
                return;
            } else if (TextUtils.isEmpty(myLocaltion.getText().toString())) {
                showToast("请选择地理位置");
                return;
            }
        }
        Dynamic dynamic = saveSendFailedDynamic();
        Bundle bundle = new Bundle();
        bundle.putSerializable("dynamic", dynamic);
        bundle.putSerializable("compressibility", compressibility);
        if (getIntent().getStringExtra("topBarName") != null) {
            bundle.putString("topBarName", getIntent().getStringExtra("topBarName"));
        }
        // The screen finishes before the service starts. The method still runs to the end, so the
        // intent is built and sent after finish.
        finish();
        // start SendDynamicService
        if (null != dynamic) {
            Intent intent = new Intent(this, SendDynamicService.class);
            intent.putExtra("send_Dynamic_bundle", bundle); // 将动态内容保存到bundle中
            intent.putExtra("Send_Dynamic_Type", mDynamicType);
            intent.putExtra("Send_Dynamic_Id", id);
            intent.putExtra("Send_Dynamic_group_type", mGroupTypeId);
            intent.putExtra("send_dynamic_show_error", true);
            // A dynamic is sent with add_first_date true, while comments send false.
            intent.putExtra("send_dynamic_add_first_date", true);
            intent.putExtra("send_dynamic_cust_focus", isFocus);
            intent.putExtra("send_dynamic_current_tab_name", getIntent().getStringExtra("currentTabName")); // 当前Tab页面名称
            startService(intent);
        }
    }

    public void onCommitComment() {
        finish(); // 先关闭当前页面，再交给服务发送
        Comment comment = new Comment();
        // The comment gets a random 24-character id and a local timestamp in the same pattern as
        // dynamics.
        String id = StringUtils.getRandomString(24);
        comment.setId(id);
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(new java.util.Date());
        comment.setCreateDate(date);
        Long userId = DataUtils.getUserId();
        comment.setCreateBy(userId);
        // Comment text is trimmed, unlike dynamic text, which goes through clearTopicBlankSpace
        // instead.
        String contentStr = mContent.getText().toString().trim();
        DynamicContent content = new DynamicContent(contentStr);
        // Comment attachments are linked to the dynamic being commented on, not to the comment's
        // own id.
        List<ContentFile> fileList = getFileList(mAttachments, mCurrentDynamicId);
        if (fileList != null && fileList.size() > 0) {
            content.setFileList(fileList);
        }
        comment.setContent(content);

        comment.setDynamicId(mCurrentDynamicId);
        if (replyTo != null) {
            comment.setReplyTo(replyTo);
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("compressibility", compressibility);
        bundle.putSerializable("comment", comment);
        Intent intent = new Intent(this, SendDynamicService.class);
        intent.putExtra("send_Dynamic_bundle", bundle); // 将评论内容保存到bundle中
        intent.putExtra("Send_Dynamic_Type", mDynamicType);
        intent.putExtra("send_dynamic_show_error", true);
        intent.putExtra("send_dynamic_add_first_date", false);
        intent.putExtra("send_dynamic_current_tab_name", getIntent().getStringExtra("currentTabName")); // 当前Tab页面名称
        startService(intent);
    }

    /**
     * Each attachment becomes one ContentFile with a fresh random 24-character id, linked to the
     * given id. A null list gives an empty result.
     */
    private List<ContentFile> getFileList(List<MailAttachment> attachments, String id) {
        List<ContentFile> fileList = new ArrayList<ContentFile>();
        if (null != attachments) {
            for (MailAttachment attachment : attachments) {
                ContentFile file = new ContentFile();
                file.setFileLength(attachment.getFileSize());
                file.setFileName(attachment.getFileName());
                if (attachment.getType() == 0) {
                    file.setFileType(0);
                    // Images carry their local path as both the full and the small image URL;
                    // other files carry it as the file URL.
                    file.setImageUrl(attachment.getFilePath());
                    file.setSmallImgUrl(attachment.getFilePath());
                } else {
                    file.setFileType(1);
                    file.setFileUrl(attachment.getFilePath());
                }
                file.setDynamicId(id);
                file.setId(StringUtils.getRandomString(24));
                fileList.add(file);
            }
        }
        return fileList;
    }

    /**
     * Builds the dynamic to send from the current screen state. It is passed to the service in a
     * Bundle and is never stored here.
     */
    protected Dynamic saveSendFailedDynamic() {
        Dynamic dynamic = new Dynamic();
        dynamic.setIsSendFailed(2);
        // The same random id is used for the dynamic, its content and each attachment's dynamicId.
        String id = StringUtils.getRandomString(24);
        dynamic.setId(id);
        Long userId = DataUtils.getUserId();
        dynamic.setCreateBy(userId);
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(new java.util.Date());
        dynamic.setCreateDate(date);

        DynamicContent content = new DynamicContent();
        content.setDynamicId(id);

        // A repost carries the original dynamic and its id, and no attachments are sent.
        if (mDynamic != null) {// 如果是转发的话
            dynamic.setRelDy(mDynamic);
            dynamic.setRepostDynamicId(mDynamic.getId());
            dynamic.setItemTypeValue("hp_transpondDynamic");
        } else {
            List<ContentFile> fileList = getFileList(mAttachments, id);
            if (fileList != null && fileList.size() > 0) {
                content.setFileList(fileList);
            }
        }

        String contentStr = mContent.getText().toString();

        // In check-in mode, empty text is replaced by the hint, for example "我刚刚拜访了X".
        if (actionType == 2 && !StringUtils.hasLength(contentStr)) {
            contentStr = mContent.getHint().toString();
        }
        String resultContent = DataUtils.clearTopicBlankSpace(contentStr);
        content.setContent(resultContent);
        dynamic.setContent(content);
        dynamic.setGroupTypeId(mGroupTypeId);

        // Item types outside these seven get the visibility target; these seven get the selected
        // type and the linked customer instead.
        if (mGroupTypeId != Common.ItemTypeEnum.Customer.getValue()
            && mGroupTypeId != Common.ItemTypeEnum.Contact.getValue()
            && mGroupTypeId != Common.ItemTypeEnum.Leads.getValue()
            && mGroupTypeId != Common.ItemTypeEnum.Workreport.getValue()
            && mGroupTypeId != Common.ItemTypeEnum.Opportunity.getValue()
            && mGroupTypeId != Common.ItemTypeEnum.Contract.getValue()
            && mGroupTypeId != Common.ItemTypeEnum.market_act.getValue()) { // 动态等

            // When a user group was chosen it is sent with the name; otherwise the department id
            // is sent, which by default is the initial deptId.
            if (!TextUtils.isEmpty(userGroupId) && !TextUtils.isEmpty(deptName)) {
                dynamic.setDepName(deptName);
                dynamic.setUserGroupId(userGroupId);
            } else {
                dynamic.setDepName(deptName);
                dynamic.setDepId(deptId);
            }
        } else {
            if (null != mCurrentType) {
                dynamic.setItemTypeId(mCurrentType.getValue());
                dynamic.setItemTypeText(mCurrentType.getLabel());
            }

            if (null != mGroupId) {
                // The id must be numeric here; a null id leaves the group id unset.
                dynamic.setGroupId(Long.valueOf(mGroupId));
            }
            dynamic.setGroupName(mGroupName);
        }

        if (mDynamicLocation != null) {
            dynamic.setLocation(mDynamicLocation);
        }
        return dynamic;
    }

    /**
     * The emoji panel and the more panel are exclusive: opening one closes the other and hides the
     * keyboard.
     */
    private void showFace() {
        if (!isFaceShow) {
            ViewHelper.retractKeyboard(this);
            hideMoreBtn();
            xEmojiView.setVisibility(View.VISIBLE);
            isFaceShow = true;
        }
    }

    /**
     * Runs unconditionally, so calling it while the panel is already hidden is harmless.
     */
    private void hideFace() {
        xEmojiView.setVisibility(View.GONE);
        isFaceShow = false;
    }

    private void showMoreBtn() {
        if (!isMoreBtnShow) {
            ViewHelper.retractKeyboard(this);
            hideFace();
            moreBtn.setVisibility(View.VISIBLE);
            // When opened from a dynamic, the topic and location entries are hidden and the two
            // placeholders are shown in their place.
            if (isFromDynamic) {
                tvTopic.setVisibility(View.GONE);
                tvLocation.setVisibility(View.GONE);
                tvInvisible1.setVisibility(View.VISIBLE);
                tvInvisible2.setVisibility(View.VISIBLE);
            } else {
                tvInvisible1.setVisibility(View.GONE);
                tvInvisible2.setVisibility(View.GONE);
            }
            isMoreBtnShow = true;
        }
    }

    private void hideMoreBtn() {
        moreBtn.setVisibility(View.GONE);
        isMoreBtnShow = false;
    }

    @Override
    protected void onDestroy() {
        // Any pending type request is cancelled when the screen is destroyed, so its callback
        // does not touch a screen that is gone.
        if (cboValuesRequestResult != null) {
            // Cancelling here keeps the request callback from running after the screen is gone.
            cboValuesRequestResult.cancle();
            cboValuesRequestResult = null;
        }
        super.onDestroy();
        // The location client is stopped and destroyed after the base teardown.
        stopLocation();
    }

    // 适用于访客模块的手机统计
    private void mobileCount(String mobileId) {
        // Events are recorded only in check-in mode.
        if (actionType == 2){
            MobclickAgent.onEvent(DynamicCreateActivity.this, mobileId);
        }
    }

    private void voideGuideView() {
        XCommonGuideView xCommonGuideView = new XCommonGuideView(DynamicCreateActivity.this);
        // The guide points at the add button, which onCreate has already checked is visible.
        xCommonGuideView.setTargetView(btnAdd);
        xCommonGuideView.setLeftTipImage(R.mipmap.dynamic_add, R.mipmap.guide_im_arrowdown_img,
            R.mipmap.guide_workcircle_three_tip);
        xCommonGuideView.setDirection(XCommonGuideView.Direction.LEFT_TOP);
        xCommonGuideView.setCurrentPage(1, 0);
        xCommonGuideView.setGuideDismiss(new XCommonGuideView.GuideDismiss() {

            @Override
            public void onGuideDismissListener(int position) {
                // When the guide closes, the keyboard that onCreate hid is opened again.
                ViewHelper.showKeyboard(mContent);
            }
        });
        xCommonGuideView.show();
    }
}
