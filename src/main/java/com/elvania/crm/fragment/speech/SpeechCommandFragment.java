/*
 * Shows a full-screen dialog that lets the user open CRM screens in two ways: by tapping a
 * server-provided shortcut list, or by speaking a command. When the activity is created, the
 * fragment sets up the cloud speech recognizer, which starts listening at once, and it fetches the
 * shortcut list, keeping only the items the user has privileges for. Recognized speech is reduced
 * to a single word by parseGrammarResult and sent to the server, which returns an intent name.
 * That name is mapped to a module/object Shortcut and passed through the same privilegedFilter and
 * executShortcut path that list taps use. Recognizer start and stop and waveform updates all go
 * through speechHandler, and onDestroyView cancels pending requests, releases the recognizer and
 * recycles the background bitmap.
 */
package com.elvania.crm.fragment.speech;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.carlos.voiceline.mylibrary.VoiceLineView;
import com.google.gson.reflect.TypeToken;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.approval.ApprovalFormTypeActivity;
import com.elvania.crm.activity.attendance.AttendanceCheckingInActivity;
import com.elvania.crm.activity.call.CallHistoryMainActivity;
import com.elvania.crm.activity.customer.CustomerCheckingActivity;
import com.elvania.crm.activity.customer.CustomerContactCreateActivity;
import com.elvania.crm.activity.customer.CustomerCreateActivity;
import com.elvania.crm.activity.dynamic.DynamicCreateActivity;
import com.elvania.crm.activity.mail.MailSendActivity;
import com.elvania.crm.activity.opportunity.OppoCreatActivity;
import com.elvania.crm.activity.task.TaskCreateActivity;
import com.elvania.crm.activity.vcard.Camera2Activity;
import com.elvania.crm.activity.vcard.CameraActivity;
import com.elvania.crm.activity.workreport.WorkReportCreateActivity;
import com.elvania.crm.adapter.ShortcutAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.MailConstant;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.Shortcut;
import com.elvania.crm.data.model.customer.CboValue;
import com.elvania.crm.data.model.speech.SpeechIntent;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * Handles its own click events: onClick serves the mic and close buttons, and onItemClick runs the
 * tapped list shortcut.
 */
public class SpeechCommandFragment extends DialogFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final Logger logger = LoggerFactory.getLogger(SpeechCommandFragment.class);

    private ImageView closeSpeechIv;// 当前语音指令界面关闭按钮ImageView
    private ListView scList;// 快捷语音列表ListView
    private BasicEmptyView emptyView;// 快捷操作数据加载状态布局EmptyView
    private ShortcutAdapter scAdapter;// 快捷操作数据列表适配器
    private ImageView micInputIv;// 启动语音输入按钮ImageView
    private VoiceLineView speechVoiceLine;// 语音输入动画波形VoiceLineView
    private TextView titleTipsTv;
    private Context context;
    private FragmentActivity activity;
    private File mFile;

    /**
     * Decoded in onCreateView and owned by this fragment alone; onDestroyView recycles it, so it
     * must not be handed to any view that outlives this dialog.
     */
    private Bitmap mBackground = null;

    /**
     * Handles of in-flight requests. Each is cancelled and cleared before a new request of the
     * same kind starts and again in onDestroyView, so at most one of each kind is pending.
     */
    RequestResult<List<Shortcut>> allShortcutRequestResult;
    RequestResult<List<SpeechIntent>> speechIntentRequestResult;

    /**
     * Message codes for speechHandler: START and STOP switch between mic button and waveform and
     * drive the recognizer, and REFRESH pushes the latest volume into the waveform.
     */
    private static final int SPEECH_START = 0;
    private static final int SPEECH_STOP = 1;
    private static final int SPEECH_REFRESH = 2;
    /**
     * A Handler built without a Looper binds to the thread that constructs the fragment, so
     * recognizer callbacks and clicks all reach startSpeech and stopSpeech through this one queue.
     */
    private Handler speechHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SPEECH_START:
                    startSpeech();
                    break;
                case SPEECH_STOP:
                    stopSpeech();
                    break;
                case SPEECH_REFRESH:
                    // Reads speechWaveHeight when the message is handled, not when it was posted,
                    // so every queued refresh shows the most recent volume.
                    speechVoiceLine.setVolume(speechWaveHeight);
                    break;
            }
        }
    };

    public static SpeechCommandFragment newInstance() {
        SpeechCommandFragment fragment = new SpeechCommandFragment();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog style supplies the full-screen look; the title feature is dropped before any
        // content view is set, as Android requires.
        Dialog dialog = new Dialog(getActivity(), R.style.full_screnn_dialog_title);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_speech_command, container, false);
        titleTipsTv = (TextView) layoutView.findViewById(R.id.speech_tv_title_tips_layout);
        scList = (ListView) layoutView.findViewById(R.id.speech_list_shortcut);
        scList.setOnItemClickListener(this);

        emptyView = (BasicEmptyView) layoutView.findViewById(R.id.emptyView);

        emptyView = (BasicEmptyView) layoutView.findViewById(R.id.emptyView);
        // Tapping the error state retries the load; loadRemoteData cancels any request still
        // pending before it sends a new one.
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadRemoteData(true);
            }
        });

        micInputIv = (ImageView) layoutView.findViewById(R.id.speech_iv_input_mic);
        micInputIv.setOnClickListener(this);
        speechVoiceLine = (VoiceLineView) layoutView.findViewById(R.id.speech_wave_line);
        // The waveform animation is started once here, and after this startSpeech and stopSpeech
        // only toggle its visibility.
        speechVoiceLine.start();

        closeSpeechIv = (ImageView) layoutView.findViewById(R.id.speech_iv_close);
        closeSpeechIv.setOnClickListener(this);

        // 语音指令对话框快捷操作列表界面背景
        mBackground = ImageUtil.readBitmap(R.mipmap.speech_shortcut_bg);
        ImageView speechBgIv = (ImageView) layoutView.findViewById(R.id.speech_shortcut_bg);
        speechBgIv.setImageBitmap(mBackground);

        return layoutView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Cached here for executShortcut, which builds most of its intents from context rather
        // than from getActivity().
        context = getContext();
        activity = getActivity();
        // Creating the recognizer posts SPEECH_START, so listening begins as soon as the dialog
        // opens, in parallel with the shortcut request below.
        initFlySpeechService();
        loadRemoteData(true);
    }

    private boolean isAlive = true;
    /**
     * A failed engine init is only logged; the recognizer object is still kept, and startSpeech
     * will still call it.
     */
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            switch (code) {
                case ErrorCode.SUCCESS:
                    break;
                default:
                    logger.error("iFlyTech engin inital error");
                    break;
            }
        }
    };

    private RecognizerListener mRecognizerListener = new RecognizerListener() {

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // Scales the SDK volume into a waveform height; for example, volume 10 gives 40. Each
            // callback posts its own refresh 100 ms later.
            speechWaveHeight = volume * 4;
            speechHandler.sendEmptyMessageDelayed(SPEECH_REFRESH, 100);
        }

        @Override
        public void onBeginOfSpeech() {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onResult(RecognizerResult recognizerResult, boolean islast) {
            // Any non-empty parsed word goes to the server lookup; an empty parse shows tip 1
            // instead. Stop is sent on every result callback whatever islast is, so the first
            // result delivered ends the session.
            if (recognizerResult != null) {
                String result = parseGrammarResult(recognizerResult.getResultString());
                if (StringUtils.hasLength(result)) {
                    speechQueryServer(result);
                } else {
                    titleTipsTv.setText(R.string.speech_tips_title_1);
                }
            }
            speechHandler.sendEmptyMessage(SPEECH_STOP);
        }

        @Override
        public void onError(SpeechError speechError) {
            // Any recognizer error shows tip 2 and returns the UI to the mic button.
            titleTipsTv.setText(R.string.speech_tips_title_2);
            speechHandler.sendEmptyMessage(SPEECH_STOP);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }

    };

    /**
     * Cancels any pending list request, shows the loading state, and asks for all shortcuts of the
     * current user id. A non-empty reply is filtered by privileges before binding, and the content
     * state is shown even if the filter removes every item. An empty reply shows the empty state,
     * and either failure shows the error state, which retries on tap.
     */
    private void loadRemoteData(boolean showProgress) {
        if (allShortcutRequestResult != null) {
            allShortcutRequestResult.cancle();
            allShortcutRequestResult = null;
        }

        emptyView.showLoading();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", String.valueOf(DataUtils.getUserId()));

        allShortcutRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<List<Shortcut>>>() {
                }.getType(), R.string.act_shortcut_all_info, paramsMap,
                new SubRequestCallback<List<Shortcut>>() {

                    @Override
                    public void success(List<Shortcut> shortcuts) {
                        if (shortcuts != null && shortcuts.size() > 0) {
                            setData(privilegedFilter(shortcuts));
                            emptyView.showContent();
                        } else {
                            emptyView.showEmpty(null);
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        emptyView.showError();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        emptyView.showError();
                    }
                }, true);
    }

    /**
     * Keeps input order and drops only shortcuts the user may not use. Email needs the "manager"
     * privilege. Customer, Contact, Opportunity and Approve are checked with the shortcut's own
     * object as the action; for example, Customer/query checks isPrivileged("Customer", "query",
     * userId). All other modules pass. The module must be non-null, because a string switch on
     * null throws.
     */
    private List<Shortcut> privilegedFilter(List<Shortcut> shortcuts) {
        List<Shortcut> results = new ArrayList<>();
        for (Shortcut shortcut : shortcuts) {
            boolean add = false;
            switch (shortcut.getModule()) {
                case "Email":
                    add = DataUtils.isPrivileged(shortcut.getModule(), "manager",
                            DataUtils.getUserId());
                    break;
                case "Customer":
                case "Contact":
                case "Opportunity":
                case "Approve":
                    add = DataUtils.isPrivileged(shortcut.getModule(), shortcut.getObject(),
                            DataUtils.getUserId());
                    break;
                default:
                    add = true;
                    break;
            }
            if (add) {
                results.add(shortcut);
            }
        }
        return results;
    }

    /**
     * The first load creates the adapter and attaches it to the list; later loads replace its
     * items and notify the adapter, so scroll state and the adapter instance are kept.
     */
    private void setData(List<Shortcut> shortcuts) {
        if (scAdapter == null) {
            scAdapter = new ShortcutAdapter(shortcuts, R.layout.shortcut_list_item);
            scAdapter.setOnClickListener(this);
            scList.setAdapter(scAdapter);
        } else {
            scAdapter.setItems(shortcuts);
            scAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.speech_iv_input_mic:
                // Records an analytics event, then starts speech through the handler rather than
                // directly, keeping start and stop on the same message queue.
                MobclickAgent.onEvent(getActivity(), "h_Voice_input");
                speechHandler.sendEmptyMessage(SPEECH_START);
                break;
            case R.id.speech_iv_close:
                dismiss();
                break;
        }
    }

    /**
     * Swaps the mic button for the waveform and shows the listening tip. The recognizer is started
     * only if it exists and is not already listening, so repeated taps do not restart a session.
     */
    private void startSpeech() {
        micInputIv.setVisibility(View.GONE);
        speechVoiceLine.setVisibility(View.VISIBLE);
        isAlive = true;
        titleTipsTv.setText(R.string.speech_tips_title_0);
        if (speechRecognizer != null && !speechRecognizer.isListening()) {
            speechRecognizer.startListening(mRecognizerListener);
        }
    }

    /**
     * Reverses startSpeech; stopListening is called only while a session is active, so STOP
     * messages that arrive after an error or an early result do nothing beyond resetting the
     * views.
     */
    private void stopSpeech() {
        micInputIv.setVisibility(View.VISIBLE);
        speechVoiceLine.setVisibility(View.GONE);
        isAlive = false;
        if (speechRecognizer != null && speechRecognizer.isListening()) {
            speechRecognizer.stopListening();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Shortcut clickItem = scAdapter.getItem(position);
        if (clickItem != null) {
            executShortcut(clickItem);
        }
    }

    /**
     * Dispatches on module, then object, in a fixed order where the first match wins. getObject is
     * read only after that branch's module matches, so a null object is harmless for Callrecord,
     * for Opportunity and for modules that match nothing. Opportunity matches on module alone, so
     * any object opens the opportunity form. A pair that matches no branch does nothing and leaves
     * the dialog open. Every other branch closes the dialog after starting its screen.
     */
    private void executShortcut(Shortcut shortcut) {
        if (shortcut.getModule().equals("Callrecord")) {
            MobclickAgent.onEvent(getActivity(), "h_call");
            startActivity(new Intent(getActivity(), CallHistoryMainActivity.class));
            dismiss();
        } else if (shortcut.getModule().equals("Dynamic")
                && shortcut.getObject().equals("add")) {
            MobclickAgent.onEvent(getActivity(), "h_Hair_dynamic");
            Intent intent = new Intent(context, DynamicCreateActivity.class);
            // The boolean extras choose which toolbar controls the dynamic editor shows for a
            // plain post.
            intent.putExtra("topBarTitle", "写动态");
            intent.putExtra("isPrivilegeSettingVisible", true);
            intent.putExtra("isBtnFaceVisible", true);
            intent.putExtra("isBtnAtVisible", true);
            intent.putExtra("isBtnOpenVisible", true);
            intent.putExtra("isBtnAddVisible", true);
            intent.putExtra("isEmpty1Visible", true);
            startActivity(intent);
            dismiss();
        } else if (shortcut.getModule().equals("Signin")
                && shortcut.getObject().equals("add")) {
            MobclickAgent.onEvent(getActivity(), "h_The_attendance_card");
            startActivity(new Intent(context, AttendanceCheckingInActivity.class));
            dismiss();
        } else if (shortcut.getModule().equals("Workreport")
                && shortcut.getObject().equals("add")) {
            MobclickAgent.onEvent(getActivity(), "h_submit_report");
            Intent intent = new Intent();
            intent.setClass(getActivity(), WorkReportCreateActivity.class);
            intent.putExtra("reportType", 0);
            startActivity(intent);
            dismiss();
        } else if (shortcut.getModule().equals("StreamDynamic")
                && shortcut.getObject().equals("add")) {
            MobclickAgent.onEvent(getActivity(), "h_Check_in");
            Intent intent = new Intent(context, DynamicCreateActivity.class);
            // Opens the same dynamic editor as a customer-bound check-in, with a preset CboValue
            // and a narrower set of visible controls.
            intent.putExtra("actionType", 2);
            intent.putExtra("groupTypeId", Common.ItemTypeEnum.Customer.getValue());
            intent.putExtra("mDynamicType", 18);
            intent.putExtra("topBarTitle", getResources().getString(R.string.call_sign));

            intent.putExtra("isBtnFaceVisible", true);
            intent.putExtra("isBtnImageVisible", true);
            intent.putExtra("isEmpty2Visible", true);
            intent.putExtra("isBtnFileVisible", true);
            intent.putExtra("isEmpty3Visible", true);
            CboValue cboValue = new CboValue();
            cboValue.setLabel(getResources().getString(R.string.call_sign));
            cboValue.setValue("66");
            intent.putExtra("cboValue", cboValue);
            startActivity(intent);
            dismissAllowingStateLoss();
        } else if (shortcut.getModule().equals("Contact")
                && shortcut.getObject().equals("scan")) {
            MobclickAgent.onEvent(getActivity(), "h_Business_card_scanning");
            Intent intent;
            // Lollipop and later use the camera2-based scanner activity; older devices fall back
            // to the legacy camera activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent = new Intent(context, Camera2Activity.class);
            } else {
                intent = new Intent(context, CameraActivity.class);
            }
            startActivity(intent);
            dismiss();
        } else if (shortcut.getModule().equals("Email")
                && shortcut.getObject().equals("compose")) {
            Intent intent = new Intent(context, MailSendActivity.class);
            intent.putExtra("operation",
                    MailConstant.MailSendOperation.MAIL_OPERATION_SEND.getValue());
            intent.putExtra("operationName", R.string.mail_write);
            startActivityForResult(intent, 3004);
            dismiss();
        } else if (shortcut.getModule().equals("Customer")
                && shortcut.getObject().equals("query")) {
            startActivity(new Intent(getActivity(), CustomerCheckingActivity.class));
            dismiss();
        } else if (shortcut.getModule().equals("Workflow")
                && shortcut.getObject().equals("add")) {
            startActivity(new Intent(context, ApprovalFormTypeActivity.class));
            dismiss();
        } else if (shortcut.getModule().equals("Scheduled")
                && shortcut.getObject().equals("add")) {
            startActivity(new Intent(context, TaskCreateActivity.class));
            dismiss();
        } else if (shortcut.getModule().equals("Opportunity")) {
            Intent intent = new Intent(getActivity(), OppoCreatActivity.class);
            startActivityForResult(intent, RequestCode.OPPO_CREATE);
            dismiss();
        } else if (shortcut.getModule().equals("Customer")
                && shortcut.getObject().equals("add")) {
            Intent intent = new Intent(context, CustomerCreateActivity.class);
            intent.putExtra("isHighSea", false);
            startActivity(intent);
            dismiss();
        } else if (shortcut.getModule().equals("Contact")
                && shortcut.getObject().equals("add")) {
            // Reached from the list only; no extras are passed, so the contact form opens with no
            // customer preselected.
            toCustomerContactCreate(null);
        }
    }

    private void toCustomerContactCreate(Bundle data) {
        Intent intent = new Intent(context, CustomerContactCreateActivity.class);
        if (data != null) {
            intent.putExtras(data);
        }
        startActivity(intent);
        dismiss();
    }

    /**
     * Both pending requests are cancelled before the view goes away, because their callbacks write
     * to emptyView, the adapter and titleTipsTv.
     */
    @Override
    public void onDestroyView() {
        if (allShortcutRequestResult != null) {
            allShortcutRequestResult.cancle();
            allShortcutRequestResult = null;
        }
        if (speechIntentRequestResult != null) {
            speechIntentRequestResult.cancle();
            speechIntentRequestResult = null;
        }
        // Ends any active recognition and then frees the recognizer; this assumes
        // initFlySpeechService has already run in onActivityCreated.
        speechRecognizer.cancel();
        speechRecognizer.destroy();
        // Recycled only after the view holding it is torn down, and nulled so the bitmap is not
        // recycled a second time.
        if (mBackground != null) {
            mBackground.recycle();
            mBackground = null;
        }
        super.onDestroyView();
    }

    /**
     * Cancels any earlier lookup and sends the recognized word as "name". Only the first returned
     * intent is used, and it must have a non-empty intent string to run. Otherwise the reply shows
     * tip 2, while a response error or a server failure shows tip 1.
     */
    private void speechQueryServer(String speechKeyword) {
        if (speechIntentRequestResult != null) {
            speechIntentRequestResult.cancle();
            speechIntentRequestResult = null;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("name", speechKeyword);
        speechIntentRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<List<SpeechIntent>>>() {
                }.getType(), R.string.act_shortcut_speech_query, paramsMap,
                new SubRequestCallback<List<SpeechIntent>>() {
                    @Override
                    public void success(List<SpeechIntent> speechIntents) {
                        if (speechIntents != null && speechIntents.size() > 0) {
                            SpeechIntent speechIntent = speechIntents.get(0);
                            if (speechIntent != null
                                    && StringUtils.hasLength(speechIntent.getIntent())) {
                                exeSpeechCommand(speechIntent);
                                return;
                            }
                        }
                        titleTipsTv.setText(R.string.speech_tips_title_2);
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        titleTipsTv.setText(R.string.speech_tips_title_1);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        titleTipsTv.setText(R.string.speech_tips_title_1);
                    }
                });
    }

    /**
     * Translates the server's intent string into the module/object pair that executShortcut
     * understands, so voice and list taps share one launch path. For example, the MailSendActivity
     * name becomes Email/compose. That shortcut then needs the Email manager privilege, and if the
     * user has it, the mail editor opens.
     */
    private void exeSpeechCommand(SpeechIntent speechIntent) {
        Shortcut shortcut = new Shortcut();
        switch (speechIntent.getIntent()) {
            case "com.elvania.crm.activity.dynamic.DynamicCreateActivity":
                shortcut.setModule("Dynamic");
                shortcut.setObject("add");
                break;
            case "com.elvania.crm.activity.call.CallHistoryMainActivity":
                // Only the module is set; the Callrecord branch in executShortcut never reads the
                // object.
                shortcut.setModule("Callrecord");
                break;
            case "com.elvania.crm.activity.attendance.AttendanceCheckingInActivity":
                shortcut.setModule("Signin");
                shortcut.setObject("add");
                break;
            case "com.elvania.crm.activity.workreport.WorkReportCreateActivity":
                shortcut.setModule("Workreport");
                shortcut.setObject("add");
                break;
            case "SignIn\r\n":
                shortcut.setModule("StreamDynamic");
                shortcut.setObject("add");
                break;
            case "VCard":
                shortcut.setModule("Contact");
                shortcut.setObject("scan");
                break;
            case "com.elvania.crm.activity.mail.MailSendActivity":
                shortcut.setModule("Email");
                shortcut.setObject("compose");
                break;
            case "com.elvania.crm.activity.customer.CustomerCheckingActivity":
                shortcut.setModule("Customer");
                shortcut.setObject("query");
                break;
            case "com.elvania.crm.activity.approval.ApprovalFormTypeActivity":
                shortcut.setModule("Workflow");
                shortcut.setObject("add");
                break;
            case "com.elvania.crm.activity.task.TaskCreateActivity":
                shortcut.setModule("Scheduled");
                shortcut.setObject("add");
                break;
            case "com.elvania.crm.activity.opportunity.OppoCreatActivity":
                shortcut.setModule("Opportunity");
                shortcut.setObject("add");
                break;
            default:
                // 未知指令，没有可执行的快捷操作
                titleTipsTv.setText(R.string.speech_tips_title_2);
                return;
        }
        // Voice-built shortcuts go through privilegedFilter like the list items, so a command the
        // user lacks rights for shows the failure tip and launches nothing.
        List<Shortcut> allowed = new ArrayList<>();
        allowed.add(shortcut);
        if (privilegedFilter(allowed).isEmpty()) {
            titleTipsTv.setText(R.string.speech_tips_title_2);
            return;
        }
        executShortcut(shortcut);
    }

    /**
     * Created lazily, once, by initFlySpeechService.
     */
    private SpeechRecognizer speechRecognizer;
    /**
     * Written by onVolumeChanged and read when SPEECH_REFRESH is handled.
     */
    private int speechWaveHeight = 0;

    /**
     * Configures cloud recognition with the "asr" subject; VAD_EOS is the trailing-silence timeout
     * in milliseconds, here 3000, after which the SDK treats speech as ended.
     */
    private void initFlySpeechService() {
        // 初始化识别对象
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createRecognizer(getContext(), mInitListener);
            // 设置识别参数
            speechRecognizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
            // 设置识别引擎
            speechRecognizer.setParameter(SpeechConstant.SUBJECT, "asr");

            speechRecognizer.setParameter(SpeechConstant.VAD_EOS, "3000");

            // Posted rather than called, so listening starts from the handler after setup returns.
            speechHandler.sendEmptyMessage(SPEECH_START);
        }

    }

    /**
     * Expects a "ws" array of words, each with a "cw" list of candidates carrying text "w" and a
     * score "sc". Words and candidates are scanned in order, and the first candidate scoring above
     * 50 is returned alone, with no joining across words. For example, candidates call/30 then
     * mail/80 give "mail". A candidate containing "nomatch", no qualifying score, or any parse or
     * number error yields an empty string, since ret is never appended to.
     */
    public String parseGrammarResult(String json) {
        StringBuffer ret = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);
            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 转写结果词的候选列表，取第一个置信度大于50的候选词
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject obj = items.getJSONObject(j);
                    // Checked before the score, so a no-match marker ends the scan even when a
                    // later candidate would score above 50.
                    if (obj.getString("w").contains("nomatch")) {
                        return ret.toString();
                    }
                    // The score is read as a string and parsed; a non-numeric value throws, which
                    // the catch below turns into an empty result.
                    int sc = Integer.valueOf(obj.getString("sc"));
                    if (sc > 50) {
                        return obj.getString("w");
                    }
                }
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e).toString());
        }
        return ret.toString();
    }
}
