/*
 * Runs the screen for writing, replying to, forwarding or re-editing an email, and for saving it
 * as a draft. onCreate reads the intent extras in initData, and then loadData asks the server for
 * a MailSendInfo. doRequestOk uses that result to fill in the sender, recipients, subject, body
 * and existing attachments, and then snapshots them so that goBackward can detect unsaved edits.
 * Photo, file, contact and sender-account pickers report back through onActivityResult request
 * codes, and their results are added to the address views or to the attachment list shared with
 * the adapter. Sending packs an Email and its options into a Bundle, hands it to MailSendTask and
 * finishes at once. The remoteDataPending flag lets onStop and onRestart reissue a load that had
 * not yet been answered.
 */
package com.elvania.crm.activity.mail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.PhotoAlbumActivity;
import com.elvania.crm.adapter.AddressPopAdapter;
import com.elvania.crm.adapter.mail.MailAttachUploadAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.constant.MailConstant;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.mail.Accounts;
import com.elvania.crm.data.model.mail.Email;
import com.elvania.crm.data.model.mail.EmailDetails;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.data.model.mail.MailContact;
import com.elvania.crm.data.model.mail.MailSendInfo;
import com.elvania.crm.data.model.mail.Recipient;
import com.elvania.crm.data.model.mail.Signatures;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.task.MailSendTask;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.MailAddressView;
import com.elvania.crm.widget.XMailAddressView2;
import com.elvania.crm.widget.customer.ConfirmDialog;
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

/**
 * Sending an email
 */
public class MailSendActivity extends CommonActivity implements View.OnClickListener, View.OnFocusChangeListener,
        AdapterView.OnItemClickListener {

    private EditText contentEditText;
    /**
     * Compared with the MailConstant.MailSendOperation values to pick the server action, and
     * forwarded as both "operation" and "oriAction" when sending. loadData calls equals on it, so
     * the intent must carry an "operation" extra.
     */
    private String operation;
    /**
     * Id of the source email for forward, reply and edit. It is 0 when the intent has no "dataId",
     * and 0 means no original id is passed on when sending.
     */
    private Long dataId;
    private String senderName;
    private WebView oldContent;
    private EditText themeEditText;
    private TextView senderTextView;
    private ImageView btnAddAttachment;
    private ImageButton btnSelectSenderEmail;
    private RecyclerView attachmentGrid;
    private MailAttachUploadAdapter attachmentAdapter;
    private LinearLayout attachmentLayout, llAddressShrink, llAddressExpand;
    private LinearLayout senderLayout, ibCamera, ibImage, ibFile, llAddressPop;
    private LinearLayout llView;
    /**
     * The list handed to the attachment adapter. doRequestOk clears it and refills it with the
     * server's old attachments.
     */
    private ArrayList<MailAttachment> attachmentItems = new ArrayList<MailAttachment>();
    private TextView attachmentNum;
    private BroadcastReceiver numChangeReseiver;
    /**
     * Account used to send. It comes from the server's default account or from the sender picker,
     * and a null value blocks sending but not draft saving.
     */
    private Long emailAccountId;
    private String emailAddress;
    private TextView toAddressTextView;
    private EmployeeDaoImpl employeeDao;
    private int operationName;
    private Logger logger = LoggerFactory.getLogger(MailSendActivity.class);
    /**
     * Handle of the in-flight initial-data request, kept so that loadData and onStop can cancel
     * it.
     */
    private RequestResult<MailSendInfo> remoteDataRequestResult;
    private Long userId;
    private PrefercesService preferce;
    /**
     * Raw preference string. When StringUtils.booleanValue reads it as true, the tail string is
     * appended on send but not on draft save.
     */
    private String isAddTail;
    /**
     * Server-side email id from the init result, passed to MailSendTask under "emailId".
     */
    private String emailId;
    private ListView lvList;
    private String action;
    /**
     * Editor HTML returned by the server. For replies it is shown in the WebView and appended
     * after the new text when sending.
     */
    private String webContent;
    private MailAddressView toAddressView, ccAddressView, bccAddressView;
    private XMailAddressView2 mailAddressView, ccAddressView2, bccAddressView2;
    /**
     * An address passed in the intent; when non-empty, doRequestOk adds it as the first To
     * recipient.
     */
    private String contactAddress, contactEmp;
    /**
     * Recipient text, subject, body and attachments as they stood at the end of doRequestOk, which
     * goBackward compares against the current fields to decide whether to offer a draft save.
     */
    private String orgReceiver;
    private String originalSubJect;
    private String originalContent;
    private List<MailAttachment> orgAttach = new ArrayList<>();
    // image compression chosen when picking photos
    private Common.ImageCompressibility compressibility;
    /**
     * Reset to true at the start of each send attempt, and set to false when any address view
     * rejects its text.
     */
    private boolean canSend = true;
    private boolean isNeedTips = false;
    /**
     * Holds "send" except while the leave dialog's save button runs dealtSendEmail with the draft
     * value. The draft value skips the account, receiver and subject checks and the tail.
     */
    private String saveOperation = "send";
    /**
     * True from the moment the request is issued until one of its callbacks runs. If the screen
     * stops before that, onRestart uses it to reload.
     */
    private boolean remoteDataPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before loadData, because loadData reads operation, dataId and action,
        // which initData sets from the intent. The receiver registered last is unregistered in
        // onDestroy.
        super.onCreate(savedInstanceState);

        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextText(R.string.send);
        initData();// Initial data
        loadData();// Load remote data
        registeredBroadCast();// Broadcast registration for attachments number of changes
    }

    @Override
    protected void findView() {
        super.findView();
        // Binds the views that initData and the other methods use afterwards. It also reads
        // userId, which loadData sends as the owner id.
        this.btnAddAttachment = (ImageView) this.findViewById(R.id.btn_add_attachment);
        this.attachmentGrid = (RecyclerView) this.findViewById(R.id.mail_attachment_grid);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.attachmentGrid.setLayoutManager(layoutManager);
        this.attachmentLayout = (LinearLayout) this.findViewById(R.id.mail_attachement_container);
        this.attachmentNum = (TextView) this.findViewById(R.id.attachment_number);
        // The adapter is created only once and given the attachmentItems list. The attachment
        // count, the size check and the send path all read items back from it.
        if (attachmentAdapter == null) {
            attachmentAdapter = new MailAttachUploadAdapter(this, attachmentItems,
                    R.string.act_mail_download_email_attachment);
            this.attachmentGrid.setAdapter(attachmentAdapter);
        }

        this.senderLayout = (LinearLayout) this.findViewById(R.id.ll_sender);
        this.senderTextView = (TextView) this.findViewById(R.id.tv_sender_email);
        this.btnSelectSenderEmail = (ImageButton) this.findViewById(R.id.iv_sender_image);
        this.userId = DataUtils.getUserId();

        // Request codes 1006, 1008 and 1009 passed to the three address views come back to
        // onActivityResult for To, Cc and Bcc respectively.
        this.toAddressView = (MailAddressView) findViewById(R.id.toAddress_view);
        this.toAddressView.init(this, userId);
        this.toAddressView.setDisplayName(R.string.mail_send_receiver);
        this.toAddressView.setSelectBtnOnClick(this, 1006);
        this.mailAddressView = this.toAddressView.getMailAddressView();

        this.ccAddressView = (MailAddressView) findViewById(R.id.ccAddress_view);
        this.ccAddressView.init(this, userId);
        this.ccAddressView.setDisplayName(R.string.mail_send_ccAddresses);
        this.ccAddressView.setSelectBtnOnClick(this, 1008);
        this.ccAddressView2 = this.ccAddressView.getMailAddressView();

        this.bccAddressView = (MailAddressView) findViewById(R.id.bccAddress_view);
        this.bccAddressView.init(this, userId);
        this.bccAddressView.setDisplayName(R.string.mail_send_bccAddresses);
        this.bccAddressView.setSelectBtnOnClick(this, 1009);
        this.bccAddressView2 = this.bccAddressView.getMailAddressView();
        this.llAddressShrink = (LinearLayout) this.findViewById(R.id.ll_address_shrink);
        this.llAddressExpand = (LinearLayout) this.findViewById(R.id.ll_address_expand);

        this.themeEditText = (EditText) this.findViewById(R.id.et_theme);
        this.oldContent = (WebView) this.findViewById(R.id.old_context);
        this.contentEditText = (EditText) this.findViewById(R.id.et_new_content);
        this.toAddressTextView = (TextView) this.findViewById(R.id.tv_toaddress);
        this.ibCamera = (LinearLayout) this.findViewById(R.id.ib_camera);
        this.ibImage = (LinearLayout) this.findViewById(R.id.ib_image);
        this.ibFile = (LinearLayout) this.findViewById(R.id.ib_file);
        this.llAddressPop = (LinearLayout) this.findViewById(R.id.ll_address_pop);
        this.lvList = (ListView) this.findViewById(R.id.lv_pop);
        this.llView = (LinearLayout) this.findViewById(R.id.ll_view);
    }

    private void setCanSend(boolean canSend) {
        this.canSend = canSend;
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Tapping the empty body area focuses the editor. The attachment button and the sender row
        // also get focus listeners, which onFocusChange uses to show or hide the attachment panel
        // and the keyboard.
        this.llView.setOnClickListener(this);
        this.btnAddAttachment.setOnClickListener(this);
        this.btnAddAttachment.setOnFocusChangeListener(this);
        this.btnSelectSenderEmail.setOnClickListener(this);
        this.senderLayout.setOnClickListener(this);
        this.senderLayout.setOnFocusChangeListener(this);
        this.llAddressShrink.setOnClickListener(this);
        this.ibCamera.setOnClickListener(this);
        this.ibImage.setOnClickListener(this);
        this.ibFile.setOnClickListener(this);
        this.lvList.setOnItemClickListener(this);
        this.oldContent.setOnClickListener(this);
    }

    @Override
    protected void onTvLeftClick() {
        // The top-bar back arrow takes the same unsaved-changes path as the hardware back key.
        goBackward();
    }

    @Override
    protected void onTvRightNextClick() {
        // Click on the button to send the mail
        dealtSendEmail();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the receiver after unregistering prevents a second unregister call for the same
        // receiver.
        if (numChangeReseiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(numChangeReseiver);
            numChangeReseiver = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        // Only the first back press is handled (repeat count 0). Returning true consumes it, so
        // the default back handling does not finish the screen before goBackward decides.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBackward();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers are ignored. Otherwise 1001 carries picked photos, 1007 a chosen file,
        // 1004 a chosen sender account, and 1006/1008/1009 chosen contacts for To, Cc and Bcc.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {

        case 1001:
            handlePickPhoto(data);
            break;
        // The recipient
        case 1006:
            if (data != null)
                toAddressView.dealtSelectContact(data);
            break;
        case 1007:
            handleChooseFile(data);
            break;
        case 1008:
            if (data != null)
                ccAddressView.dealtSelectContact(data);
            break;
        case 1009:
            if (data != null)
                bccAddressView.dealtSelectContact(data);
            break;
        // As the last case, 1004 needs no break.
        case 1004:
            if (data != null) {
                dealtSelectEmail(data);
            }

        }
    }

    private void dealtSelectEmail(Intent data) {
        // The id defaults to 0 when the extra is missing. The account id changes only when the
        // returned address is not the empty string; for an empty address only the name is shown.
        Long selectedEmailAddressId = data.getLongExtra("selectedAddressId", 0);
        String selectedEmailAddress = data.getStringExtra("selectedAdress");
        if (!"".equals(selectedEmailAddress)) {

            this.emailAccountId = selectedEmailAddressId;
            this.senderTextView.setText(this.senderName + "<" + selectedEmailAddress + ">");
        } else {
            this.senderTextView.setText(this.senderName);
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.mail_send;
    }

    /**
     * Initial data
     * 
     * @method initData
     */
    private void initData() {
        try {
            // Reads the shared preferences and the employee DAO. getDao can throw SQLException,
            // which is caught and logged below, leaving the rest of initData unrun.
            preferce = MainApplication.getInstance().getPreferces();
            DBHelper dbHelper = DBHelper.getInstance();
            employeeDao = (EmployeeDaoImpl) dbHelper.getDao(Employee.class);
            // Address and name
            senderName = DataUtils.getDisplayName();
            Intent intent = getIntent();
            operation = intent.getStringExtra("operation");
            // The title resource defaults to R.string.mail_write when the caller sends none.
            operationName = intent.getIntExtra("operationName", R.string.mail_write);
            dataId = intent.getLongExtra("dataId", 0l);
            action = intent.getStringExtra("action");
            contactAddress = intent.getStringExtra("contactAddress");
            contactEmp = intent.getStringExtra("contactEmp");
            getTopbarTitle().setText(getResources().getString(operationName));
            // For anything other than reply or reply_all, the quoted-original WebView is hidden
            // and the body area is stretched to fill the screen. Replies instead focus the editor,
            // with a hint and a two-line minimum, and enable zoom on the WebView.
            if (!"reply".equals(action) && !"reply_all".equals(action)) {
                oldContent.setVisibility(View.GONE);
                setHeight();
            } else {
                contentEditText.requestFocus();
                contentEditText.setHint(R.string.mail_box_forword_content);
                contentEditText.setMinLines(2);
                setWebViewProperty();
            }
            displayTail();
        } catch (SQLException e) {
            logger.error("exception=" + Utils.getStackTrace(e));
        }
    }

    private void setWebViewProperty() {
        // Lets the user pinch-zoom the quoted HTML, starting at the FAR default zoom level.
        WebSettings webSettings = oldContent.getSettings();
        oldContent.requestFocus();
        webSettings.setSupportZoom(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webSettings.setBuiltInZoomControls(true);
    }

    public void setHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        // The body's minimum height is the screen height less 90 dp. For example, a 1920 px screen
        // where dip2px(90) gives 270 px yields 1650 px.
        int minHeight = height - DisplayUtil.dip2px(90);
        llView.setMinimumHeight(minHeight);
    }

    public void displayTail() {
        // A null check keeps this method usable even if preferce has not yet been loaded by
        // initData.
        if (preferce == null) {
            preferce = MainApplication.getInstance().getPreferces();
        }
        // add send mail tail
        this.isAddTail = preferce.get("isAddTail");
    }

    /**
     * Load remote data
     * 
     * @method loadData
     */
    private void loadData() {

        // The progress dialog is closed by doRequestOk on success, or directly by the error
        // callbacks.
        showDialog();

        // Any earlier request is cancelled so that only the latest result fills the form. onStop
        // cancels it as well, and onRestart reissues it if no response had arrived.
        if (remoteDataRequestResult != null) {
            remoteDataRequestResult.cancle();
            remoteDataRequestResult = null;
        }

        // The owner id is always sent. The operation adds either "NEW.COMPOSE" or the source
        // dataId, and for replies also the action so the server can tell reply from reply-all.
        final Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(userId));
        // Stays 0 if operation matches none of the five known values.
        int actionId = 0;
        if (operation.equals(MailConstant.MailSendOperation.MAIL_OPERATION_SEND.getValue())) {// Write mail
            actionId = R.string.act_mail_compose_normal_email;
            // no action
            paramsMap.put("operation", "NEW.COMPOSE");
        } else if (operation.equals(MailConstant.MailSendOperation.MAIL_OPERATION_FORWORD.getValue())) {// forwording email
            actionId = R.string.act_mail_forward_normal_email;
            paramsMap.put("dataId", String.valueOf(dataId));
        } else if (operation.equals(MailConstant.MailSendOperation.MAIL_OPERATION_REPLY.getValue())
                || operation.equals(MailConstant.MailSendOperation.MAIL_OPERATION_REPLY_ALL.getValue())) {// replying email
            // Reply and reply-all share one server action and differ only by the "action"
            // parameter.
            actionId = R.string.act_mail_init_reply_normal_email;
            paramsMap.put("dataId", String.valueOf(dataId));
            paramsMap.put("action", action);
        } else if (operation.equals(MailConstant.MailSendOperation.MAIL_OPERATION_EDIT.getValue())) {// 编辑邮件
            actionId = R.string.act_mail_edit_email_draft;
            paramsMap.put("dataId", dataId + "");
        } else if (operation.equals(MailConstant.MailSendOperation.MAIL_OPERATION_REEDIT_SEND.getValue())) {
            actionId = R.string.act_init_retry_edit_sendemail;
            paramsMap.put("dataId", String.valueOf(dataId));
        }

        // Set before the request is issued, so a stop before any callback leaves it true for
        // onRestart.
        remoteDataPending = true;
        remoteDataRequestResult = HttpRequestProxy.getInstance().request(MailSendInfo.class, actionId, paramsMap,
                new SubRequestCallback<MailSendInfo>() {

                    @Override
                    public void success(MailSendInfo result) {
                        remoteDataPending = false;
                        // Clears the flag before filling the form. The two failure callbacks below
                        // only close the dialog, leaving the form empty.
                        doRequestOk(result);
                    }

                    @Override
                    public void responseError(int code, String msg) {
                        remoteDataPending = false;
                        dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        remoteDataPending = false;
                        dismissDialog();
                    }
                }, true);
    }

    /**
     * Handles the initialization data request result
     */
    private void doRequestOk(MailSendInfo result) {
        try {
            // If the server returns no default account, emailAccountId and emailAddress keep their
            // previous values.
            Accounts defalutAccount = result.getDefaultAccount();
            if (defalutAccount != null) {
                emailAccountId = defalutAccount.getId();
                emailAddress = defalutAccount.getEmailAccount();
            }
            if (emailAddress != null) {
                this.senderTextView.setText(senderName + "<" + emailAddress + ">");
            } else {
                this.senderTextView.setText(senderName);
            }
            // sender email
            toAddressTextView.setText(this.senderTextView.getText());
            // For edit, the stored body already comes from the server below, so no signature is
            // inserted.
            if (!operation.equals(MailConstant.MailSendOperation.MAIL_OPERATION_EDIT.getValue())) /* 编辑邮件不合成邮件签名 */
            {
                Signatures defaultSignature = result.getDefaultSignature();
                if (defaultSignature != null) {
                    String signaturebody = defaultSignature.getSignatureBody();
                    if (StringUtils.hasLength(signaturebody)) {

                        // The signature goes after three blank lines, for example "\n\n\nRegards",
                        // leaving the cursor area above it for new text.
                        this.contentEditText.setText("\n\n\n" + signaturebody);
                    }
                }
            }
            // Recipient in display
            if (StringUtils.hasLength(contactAddress)) {

                Recipient recipient = new Recipient();
                recipient.setMail(contactAddress);
                mailAddressView.addRecipent(recipient, true);
                mailAddressView.showMailAddressText();
            }
            // Mail Details
            EmailDetails emailDetails = result.getEmailDetails();
            if (emailDetails != null) {
                List<Recipient> recipients = emailDetails.getToAddresses();
                if (recipients != null && recipients.size() > 0) {
                    for (Recipient r : recipients) {
                        mailAddressView.addRecipent(r, true);
                    }
                }

                List<Recipient> ccAddresses = emailDetails.getCcAddresses();
                if (ccAddresses != null && ccAddresses.size() > 0) {
                    for (Recipient r : ccAddresses) {
                        ccAddressView2.addRecipent(r, true);
                    }
                }
                List<Recipient> bccAddresses = emailDetails.getBccAddresses();
                if (bccAddresses != null && bccAddresses.size() > 0) {
                    for (Recipient r : bccAddresses) {
                        bccAddressView2.addRecipent(r, true);
                    }
                }
                // theme
                originalSubJect = emailDetails.getEmailSubject();
                themeEditText.setText(originalSubJect);
            }
            // Web body
            webContent = result.getEditorContent();
            // Only replies show the original HTML as a read-only quote in the WebView; the same
            // HTML is appended again on send.
            if (StringUtils.hasLength(webContent) && ("reply".equals(action) || "reply_all".equals(action))) {
                oldContent.loadDataWithBaseURL(Config.getAction(R.string.request_base_url), webContent, "text/html",
                        "UTF-8", null);
                oldContent.setVisibility(View.VISIBLE);
            }
            // Edit, re-edit and forward load the HTML into the editable body instead, converted
            // with Html.fromHtml, and put the cursor at the end of the text.
            if (StringUtils.hasLength(webContent)
                    && (MailConstant.MailSendOperation.MAIL_OPERATION_EDIT.getValue().equals(operation)
                            || MailConstant.MailSendOperation.MAIL_OPERATION_REEDIT_SEND.getValue().equals(operation) || MailConstant.MailSendOperation.MAIL_OPERATION_FORWORD
                            .getValue().equals(operation))) {
                contentEditText.setText(Html.fromHtml(webContent));
                contentEditText.setSelection(contentEditText.getText().toString().length());
            }
            // The old attachment
            List<MailAttachment> oldEmailAttachments = result.getOldEmailAttachments();
            // The list is cleared first, so a repeated load does not duplicate entries.
            attachmentItems.clear();
            if (oldEmailAttachments != null && oldEmailAttachments.size() > 0) {
                attachmentItems.addAll(oldEmailAttachments);
                // orgAttach is the baseline for the attachment comparison in goBackward.
                orgAttach.addAll(oldEmailAttachments);
                // Display attachment
                showAttachmentData();
            }
            emailId = result.getEmailId();
            // The snapshots are taken only after the signature and body have been written, so an
            // untouched form compares as unchanged.
            originalContent = contentEditText.getText().toString();
            orgReceiver = mailAddressView.getAddressText();
            dismissDialog();
        } catch (Exception e) {
            logger.error("exception=" + Utils.getStackTrace(e));
            dismissDialog();
        }
    }

    /**
     * Display attachment
     * 
     */
    private void showAttachmentData() {
        // Nothing happens for an empty list, so the badge keeps its previous state. Normally the
        // adapter already exists from findView, so the else branch resets its items and redraws.
        if (attachmentItems != null && attachmentItems.size() > 0) {
            if (attachmentAdapter == null) {
                attachmentAdapter = new MailAttachUploadAdapter(this, attachmentItems,
                        R.string.act_mail_download_email_attachment);
                this.attachmentGrid.setAdapter(attachmentAdapter);
            } else {
                attachmentAdapter.setItems(attachmentItems);
                attachmentAdapter.notifyDataSetChanged();
            }
            setAttachmentNumText(attachmentItems.size());

        }
    }

    /**
     * Registered broadcast attachments number of changes
     * 
     * @method registeredBroadCast
     */
    private void registeredBroadCast() {
        // Any local broadcast with this action updates the badge from its "attachmentNum" extra.
        // The intent is expected to carry extras, since getExtras is dereferenced directly.
        numChangeReseiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int num = intent.getExtras().getInt("attachmentNum");
                setAttachmentNumText(num);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(numChangeReseiver,
                new IntentFilter("com.elvania.crm.ACTION_REFRESH_ATTACHMENT_NUMBER"));
    }

    private void setAttachmentNumText(int num) {
        // Zero or a negative count hides the badge. Positive counts are formatted by
        // DataUtils.displayUnreadCount.
        if (num > 0) {
            String numS = DataUtils.displayUnreadCount(num);
            this.attachmentNum.setVisibility(View.VISIBLE);
            this.attachmentNum.setText(numS);
        } else {
            this.attachmentNum.setVisibility(View.GONE);
        }

    }

    /**
     * Sending a message
     * 
     * @method dealtSendEmail
     */
    private void dealtSendEmail() {

        // The 50 MB attachment limit is checked before anything else, for both sending and saving
        // a draft.
        if (isOutOfRang()) {
            this.showConfirmDialog(getResources().getString(R.string.mail_out_of_rang));
            return;
        }
        canSend = true;
        // Because of ||, once the To view returns false the Cc and Bcc views are not evaluated.
        // Any false result stops the send.
        if (!this.mailAddressView.showMailAddressText() || !this.ccAddressView2.showMailAddressText()
                || !this.bccAddressView2.showMailAddressText()) {
            this.setCanSend(false);
        }
        if (canSend) {
            // Drafts may be saved without a sender account, recipient or subject. Sending needs
            // all three, checked in that order, with the first missing one reported by a toast.
            if (!MailConstant.MailSendOperation.MAIL_OPERATION_SAVE_DRAFT.getValue().equals(this.saveOperation)) {
                if (this.emailAccountId == null) {
                    this.showToast(R.string.mail_emailAccoutId_empty);
                    return;
                }
                String receiver = mailAddressView.getAddressText();
                if (!StringUtils.hasLength(receiver)) {
                    this.showToast(R.string.mail_receiver_empty);
                    return;
                }

                String theme = themeEditText.getText().toString();
                if (!StringUtils.hasLength(theme)) {
                    this.showToast(R.string.mail_subject_empty);
                    return;
                }
            }

            final Email email = new Email();
            email.setUserId(userId);
            email.setEmailAccountId(emailAccountId);
            email.setEmailSubject(themeEditText.getText().toString());
            // Every outgoing or draft Email is created with out-state "W".
            email.setEmailOutState("W");
            email.setToAddresses(mailAddressView.getRecipients());
            email.setCcAddresses(ccAddressView.getMailAddressView().getRecipients());
            email.setBccAddresses(bccAddressView.getMailAddressView().getRecipients());

            Gson gson = new Gson();

            Bundle bunlde = new Bundle();
            bunlde.putString("email", gson.toJson(email));
            bunlde.putString("emailId", emailId);
            // A dataId of 0 marks a fresh message, so no original id is sent. Only the literal
            // "EDIT.DRAFT" operation also passes dataId as a long; other operations get it only as
            // the string "oriDataId".
            if (dataId.longValue() != 0l) {
                if ("EDIT.DRAFT".equals(operation)) {
                    bunlde.putLong("dataId", dataId);
                }
                // reply, forward
                bunlde.putString("oriDataId", String.valueOf(dataId));
            }
            bunlde.putString("oriAction", operation);
            bunlde.putString("operation", operation);
            bunlde.putString("saveOperation", saveOperation);
            bunlde.putString("keepAlive", "N");
            bunlde.putString("sentLater", "N");
            // Body order is: new text as HTML, then the quoted original for replies, then the tail
            // for non-draft sends when enabled. For example, a reply to "<p>Hi</p>" becomes the
            // typed HTML followed by "<p>Hi</p>" and the tail string.
            StringBuilder builder = new StringBuilder(Html.toHtml(this.contentEditText.getText()));
            // append the quoted original for replies, then the tail
            if ("reply".equals(action) || "reply_all".equals(action)) {
                builder.append(webContent);
            }
            if (this.isAddTail != null && StringUtils.booleanValue(this.isAddTail)
                    && !MailConstant.MailSendOperation.MAIL_OPERATION_SAVE_DRAFT.getValue().equals(this.saveOperation)) {
                builder.append(this.getResources().getString(R.string.mail_send_mail_tail));
            }
            bunlde.putString("editorContent", builder.toString());
            bunlde.putLong("CONSTANT_OWNERID", userId);

            // add attachments
            List<MailAttachment> attachments = attachmentAdapter.getItems();
            if (attachments != null && attachments.size() > 0) {
                bunlde.putString("attachments", gson.toJson(attachments));
            }
            // compressibility is null unless photos were picked through request 1001.
            bunlde.putSerializable("compressibility", compressibility);
            // The task runs on its own. This screen returns RESULT_OK and finishes straight away
            // without waiting for the outcome.
            MailSendTask sendTask = new MailSendTask(this, bunlde);
            sendTask.execute();

            setResult(RESULT_OK);
            finish();
        }

    }

    private void backTarget(Bundle bunlde) {
        // Always reports RESULT_OK, copying any extras from the bundle into the result intent.
        Intent intent = new Intent();
        if (bunlde != null)
            intent.putExtras(bunlde);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void goBackward() {
        // Reads the current recipients, subject, body and attachments to compare with the
        // snapshots from doRequestOk.
        String addressText = this.mailAddressView.getAddressText();
        String subject = themeEditText.getText().toString();
        String content = contentEditText.getText().toString();
        List<MailAttachment> items = attachmentAdapter.getItems();
        // check outter equalities
        boolean isOuterEquals = (!StringUtils.hasLength(orgReceiver) && !StringUtils.hasLength(addressText))
                || (StringUtils.hasLength(orgReceiver) && orgReceiver.equals(addressText));
        boolean isSubjectEquals = (!StringUtils.hasLength(originalSubJect) && !StringUtils.hasLength(subject))
                || (StringUtils.hasLength(originalSubJect) && originalSubJect.equals(subject));
        boolean isContentEquals = (!StringUtils.hasLength(originalContent) && !StringUtils.hasLength(content))
                || (StringUtils.hasLength(originalContent) && originalContent.equals(content));
        // Attachment lists are compared element by element using List.equals, so adding or
        // removing a file counts as a change.
        boolean isAttachEquals = orgAttach.equals(items);
        if (isOuterEquals && isSubjectEquals && isContentEquals && isAttachEquals) {
            isNeedTips = false;
        } else {
            isNeedTips = true;
        }
        // With no changes, the screen closes immediately and no dialog is shown.
        if (!isNeedTips) {
            backTarget(null);
            return;
        }
        // Offers two choices: save and leave, which runs the send path as a draft, or leave
        // without saving.
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setCenter(false);
        confirmDialog.setmConfirmText(getString(R.string.mail_send_leave_and_save));
        confirmDialog.setmExitText(getString(R.string.mail_send_leave_and_not_save));
        confirmDialog.setContentView(R.layout.confirm_dialog2);
        confirmDialog.setMessageText(getString(R.string.mail_send_return_message));
        confirmDialog.setShowConfirm(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switching saveOperation before calling dealtSendEmail turns the send path into a
                // draft save. The field is set back to send afterwards, and the activity finishes on
                // success.
                saveOperation = MailConstant.MailSendOperation.MAIL_OPERATION_SAVE_DRAFT.getValue();
                dealtSendEmail();
                // This runs even when dealtSendEmail returned early, for example over the size
                // limit, so later sends are never stuck in draft mode.
                saveOperation = "send";
            }
        });

        confirmDialog.setmExitClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backTarget(null);
            }
        });

        confirmDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ib_camera:
        case R.id.ib_image:
            // Camera and gallery both open PhotoAlbumActivity under request 1001, but only if some
            // activity on the device handles ACTION_IMAGE_CAPTURE.
            if (isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
                Intent photo = new Intent(this, PhotoAlbumActivity.class);
                startActivityForResult(photo, 1001);
            }
            break;
        case R.id.ib_file:
            // selecting files from sdcard
            if (isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
                if ((Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
                    Intent intent = new Intent(this, FileExplorerActivity.class);
                    intent.putExtra("operation", "upload");
                    startActivityForResult(intent, 1007);
                } else {
                    this.showToast(R.string.mail_SD_unavailable);
                }
            }
            break;
        case R.id.ll_view:
            contentEditText.requestFocus();
            ViewHelper.showKeyboard(contentEditText);
            break;
        case R.id.ll_address_shrink:
            // Expands the full address area (Cc and Bcc) and hides the collapsed row.
            llAddressExpand.setVisibility(View.VISIBLE);
            llAddressShrink.setVisibility(View.GONE);
            break;
        case R.id.ll_sender:
            this.hideSoft();
            break;
        case R.id.iv_sender_image:
            Intent emailIntent = new Intent(this, SelectEmailListActivity.class);
            // CLEAR_TOP is set on the picker intent; its result comes back as request 1004 into
            // dealtSelectEmail.
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivityForResult(emailIntent, 1004);
            break;
        // show attachment layout
        case R.id.btn_add_attachment:
            // Marks the button and badge selected and hides the keyboard. displayAttachment then
            // toggles the panel, so a second tap closes it.
            this.btnAddAttachment.setSelected(true);
            this.attachmentNum.setSelected(true);
            this.hideSoft();
            displayAttachment();
            break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // A focus change on any view other than the sender row or the Cc/Bcc views collapses the
        // address area back to its short row.
        if (v.getId() != R.id.ll_sender && v.getId() != R.id.ccAddress_view && v.getId() != R.id.bccAddress_view) {
            this.llAddressExpand.setVisibility(View.GONE);
            this.llAddressShrink.setVisibility(View.VISIBLE);
        }
        switch (v.getId()) {
        case R.id.ll_sender:
            if (hasFocus) {
                this.hideSoft();
            }
            break;
        case R.id.btn_add_attachment:
            // Gaining focus opens the attachment panel. Losing focus deselects the button and
            // hides the panel.
            if (hasFocus) {
                this.hideSoft();
                displayAttachment();
            } else {
                this.btnAddAttachment.setSelected(false);
                this.attachmentNum.setSelected(false);
                hideAttachment();
            }
            break;
        }

    }

    private void hideSoft() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the currently focused view's window token; if nothing has focus, the keyboard is
        // left alone.
        View view = getCurrentFocus();
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void hideAttachment() {
        if (attachmentLayout.getVisibility() != View.GONE) {
            attachmentLayout.setVisibility(View.GONE);
        }
    }

    private void displayAttachment() {
        // The toggle runs 200 ms later on a Handler tied to the calling thread. A hidden panel is
        // shown and selected; a shown panel is hidden, deselected and loses focus.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (attachmentLayout.getVisibility() != View.VISIBLE) {
                    btnAddAttachment.setSelected(true);
                    attachmentNum.setSelected(true);
                    attachmentLayout.setVisibility(View.VISIBLE);
                } else {
                    btnAddAttachment.setSelected(false);
                    attachmentNum.setSelected(false);
                    btnAddAttachment.clearFocus();
                    attachmentLayout.setVisibility(View.GONE);
                }
            }
        }, 200);

    }

    /**
     * Test for available activity
     * 
     * @method isIntentAvaliable
     */
    public boolean isIntentAvaliable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        // Returns true when at least one activity matches the bare action under
        // MATCH_DEFAULT_ONLY.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfos.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Choose a photo
     * 
     * @method handlePickPhoto
     */
    @SuppressWarnings("unchecked")
    private void handlePickPhoto(Intent data) {
        // Each pick replaces the stored compression level, so the last photo pick applies to the
        // whole send.
        compressibility = (Common.ImageCompressibility) data.getSerializableExtra("compressibility");
        List<String> uris = (List<String>) data.getSerializableExtra("uris");
        if (uris != null) {
            for (String uri : uris) {
                String path = uri.replace("file://", "");
                addAttachData(path);
            }
        }

    }

    private void handleChooseFile(Intent data) {
        if (data != null) {
            // The explorer returns the path under "filePath". A result without it shows a
            // not-found toast and adds nothing.
            String attachmentPath = data.getExtras().getString("filePath");
            if (attachmentPath != null) {
                addAttachData(attachmentPath);
            } else {
                this.showToast(R.string.im_file_notfound);
            }
        }
    }

    /**
     * add data to attachment list
     * 
     * @method addAttachData
     */
    private void addAttachData(String attachmentPath) {
        List<String> checkedAttachPaths = attachmentAdapter.getCheckedAttachPaths();
        // A path already in the adapter's checked list is skipped, so picking the same file twice
        // adds it only once.
        if (!checkedAttachPaths.contains(attachmentPath)) {
            // isValidFile returns null for paths it rejects; such files are dropped without any
            // message.
            File file = FileUtils.isValidFile(attachmentPath);
            if (file != null) {
                MailAttachment attachment = new MailAttachment();
                attachment.setFilePath(attachmentPath);
                // The path is recorded in the checked list before the item is added, so later
                // duplicates are caught.
                checkedAttachPaths.add(attachmentPath);
                attachment.setFileName(file.getName());
                attachment.setAttExtension(FileUtils.getExtension(file));
                attachment.setFileSize(file.length());
                attachmentAdapter.addItem(attachment);
                List<MailAttachment> items = attachmentAdapter.getItems();
                if (items != null && items.size() > 0) {
                    // The badge shows the adapter's item count after the add, for example 3 after
                    // adding a third file.
                    int num = items.size();
                    setAttachmentNumText(num);
                }

                attachmentAdapter.notifyDataSetChanged();
            }
        }
    }

    public void showPop(List<MailContact> maillist) {
        // Replaces the suggestion list's adapter with the given contacts and shows the pop-up;
        // onItemClick handles the choice.
        lvList.setAdapter(new AddressPopAdapter(maillist));
        llAddressPop.setVisibility(View.VISIBLE);
    }

    public void HidePop() {
        llAddressPop.setVisibility(View.GONE);
    }

    public LinearLayout getLlAddressPop() {
        return llAddressPop;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The chosen contact goes to whichever of the To, Cc or Bcc views currently has focus. If
        // none has focus, the contact is dropped.
        HidePop();
        MailContact contact = (MailContact) parent.getAdapter().getItem(position);
        if (toAddressView.hasFocus()) {
            toAddressView.addContact(contact);
        } else if (ccAddressView.hasFocus()) {
            ccAddressView.addContact(contact);
        } else if (bccAddressView.hasFocus()) {
            bccAddressView.addContact(contact);
        }
    }

    /**
     * out of range (50 MB)
     */
    private boolean isOutOfRang() {
        // Sums the attachment sizes, with null sizes counting as 0, and compares against 52428800
        // bytes (50 × 1024 × 1024). For example, 30 MB + 25 MB = 57671680, which is over the
        // limit; exactly 50 MB is still allowed.
        if (attachmentAdapter != null) {
            ArrayList<MailAttachment> items = attachmentAdapter.getItems();
            if (items != null) {
                long length = 0l;
                for (MailAttachment item : items) {
                    Long fileSize = item.getFileSize();
                    if (fileSize != null) {
                        length += fileSize;
                    }
                }
                if (length > 52428800L) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showConfirmDialog(String msg) {
        // Single-button centered dialog whose confirm button only dismisses it.
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setContentView(R.layout.confirm_dialog_center);
        confirmDialog.setCenter(true);
        confirmDialog.setmConfirmText(getResources().getString(R.string.confirm));
        confirmDialog.setMessageText(msg);
        confirmDialog.setShowConfirm(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads only if no callback had arrived before the stop. The dialog is dismissed first
        // because loadData shows it again.
        if (remoteDataPending) {
            dismissDialog();
            loadData();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the pending request and drops its handle. remoteDataPending is left unchanged so
        // that onRestart can reissue the load.
        if (remoteDataRequestResult != null) {
            remoteDataRequestResult.cancle();
            remoteDataRequestResult = null;
        }
    }
}
