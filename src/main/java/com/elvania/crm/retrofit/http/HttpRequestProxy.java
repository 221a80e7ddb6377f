/*
 * Sends CRM server calls through Retrofit 1, building a fresh RestAdapter and BaseApi for each
 * call and running it as a Callable on the executor inherited from BaseRequestProxy, with the
 * Future wrapped in a RequestResult. The public request overloads map an action resource id to a
 * base URL, a login-check flag and POST or GET, then pass a GsonConverter and three Boolean flags
 * to the core request method. download and upload follow the same path: network and login checks
 * on the caller's thread, then the HTTP exchange on a pool thread. checkThreadPool runs before
 * each submit so that calls still work after shutdownThreadPool.
 */
package com.elvania.crm.retrofit.http;

import android.support.annotation.NonNull;

import com.netease.notification.FileUploaded;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.FileUpload;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.ProgressMultipartTypedOutput;
import com.elvania.crm.retrofit.QiniuUploadListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.BaseApi;
import com.elvania.crm.retrofit.callback.ExperienceLoginCallBack;
import com.elvania.crm.retrofit.callback.GetBaseDataCallback;
import com.elvania.crm.retrofit.callback.LoginCallback;
import com.elvania.crm.retrofit.callback.RequestCallback;
import com.elvania.crm.retrofit.callback.SubAsyncOrSyncRequestCallback;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.converter.FileConverter;
import com.elvania.crm.retrofit.converter.StringConverter;
import com.elvania.crm.retrofit.interceptor.CommonRequestInterceptor;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.AES256Encryption;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Singleton request entry point; the shared pieces it uses (gson, interceptor, okClient,
 * executorService) are inherited fields, so every request built here shares one client and one
 * pool.
 */
public final class HttpRequestProxy extends BaseRequestProxy {

    /**
     * Copied once from BaseRequestProxy.debug when this class initializes, so a later change to
     * the base flag is not seen here; it selects the RestAdapter log level.
     */
    public static boolean debug = BaseRequestProxy.debug;

    public final static Logger logger = LoggerFactory.getLogger(HttpRequestProxy.class);

    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call, and class
     * initialization makes that creation happen once even if threads race.
     */
    private static class Holder {
        static final HttpRequestProxy instance = new HttpRequestProxy();
    }


    public static final HttpRequestProxy getInstance() {
        return Holder.instance;
    }


    /**
     * Private so that the Holder instance is the only one.
     */
    private HttpRequestProxy() {

    }


    /**
     * 网络请求方法(带有类型参数版)
     * 
     * @param type 动态指定请求到数据的类型
     * @param action 请求的方法别名
     * @param paramsMap 请求需要携带的参数
     * @param listener 回调监听
     * @param flags 其他参数
     * 
     * @return RequestResult
     */
    @SuppressWarnings("unchecked")
    public <V, T> RequestResult<T> request(final Type type, final int action,
            final Map<String, V> paramsMap, final SubRequestCallback<T> listener,
            final Boolean... flags) {
        // Defaults used when flags is null or short; the order is showToast, checkLoginCode,
        // toPostMethod.
        boolean showToast = true;
        boolean checkLoginCode = true;
        boolean toPostMethod = true;
        try {
            // Assignments run in order inside the try, so a one-element array sets showToast,
            // throws on flags[1], and the catch keeps the other two defaults.
            if (flags != null) {
                showToast = flags[0];
                checkLoginCode = flags[1];
                toPostMethod = flags[2];
            }
        } catch (Exception e) {
        }

        // 不需要登录的Action：
        switch (action) {
            // Actions listed here skip the login check whatever the caller passed in flags[1],
            // since they run before a session exists.
            case R.string.act_get_login_info: // 登录拿到AccessUrl
            case R.string.act_init_config: // 登录
            case R.string.act_login: // 登录
            case R.string.action_check_image_code: // 检查图形验证码
            case R.string.action_experience_get_code: // 获取验证码短信
            case R.string.action_experience_get_roles_list: // 获取角色列表
            case R.string.action_experience_input_try_info: // 录入试用信息
            case R.string.action_experience_login: // 登录
            case R.string.action_experience_selectRoleMobile: // 选定角色
            case R.string.action_get_code: // 获取验证码短信
            case R.string.action_get_voice_code: // 获取语音验证码
            case R.string.action_init_company_info: // 初始化公司信息
            case R.string.action_loadingPage: // 获取启动页数据
            case R.string.action_online_notice: // 获取在线公告
            case R.string.action_registCheckUsername: // 检查用户名
            case R.string.action_register: // 注册
            case R.string.action_reset_password: // 重置密码
            case R.string.action_validate_account: // 检查账号密码是否合法
            case R.string.action_validate_code: // 验证请求
                checkLoginCode = false;
                break;
            default:
                break;
        }

        // Every action not listed below goes to the dynamic access URL; the switch only overrides
        // the base for special hosts.
        String baseUrl = Config.getAccessUrl(); // 默认的使用动态的AccessUrl
        switch (action) {
            case R.string.act_auth_apps: // 旧金山认证获取应用列表
                // The auth apps list comes from a fixed configured base and always uses GET,
                // overriding the caller's third flag.
                baseUrl = Config.getAction(R.string.auth_base_url);
                toPostMethod = false;
                break;
            case R.string.act_get_login_info: // 登录拿到AccessUrl
            case R.string.act_init_config: // 登录
            case R.string.act_login: // 登录
            case R.string.action_check_image_code: // 检查图形验证码
            case R.string.action_check_pay_status: // 检查支付状态
            case R.string.action_get_code: // 获取验证码短信
            case R.string.action_get_voice_code: // 获取语音码
            case R.string.action_init_company_info: // 初始化公司信息
            case R.string.action_loadingPage: // 获取启动页数据
            case R.string.action_online_notice: // 获取在线公告
            case R.string.action_registCheckUsername: // 检查用户名
            case R.string.action_register: // 注册
            case R.string.action_reset_password: // 重置密码
            case R.string.action_trade_get_order_price: // 获取订单价格
            case R.string.action_trade_no: // 获取订单号
            case R.string.action_validate_account: // 检查账号密码是否合法
            case R.string.action_validate_code: // 验证请求
                // Registration, login, code, payment and startup calls go to the web host rather
                // than the per-tenant access URL.
                baseUrl = Config.Web.getUrl();
                break;
            case R.string.act_team_tenant_groups: // 应用私信
            case R.string.act_team_tenant_ids:
            case R.string.act_team_tenant_recent:
            case R.string.act_team_tenant_users:
            case R.string.act_im_team_create:
                // These team actions reach the sync server address read from configuration; this
                // overload sends act_im_team_create here, while the Class overload sends it to the
                // IM host with GET.
                baseUrl = Config.getAction(R.string.act_sync_server); // 应用私信
                break;
            case R.string.act_im_consume_by_groupid:
                // This action keeps the IM sync URL as it is, with no path trimming.
                baseUrl = Config.getImSynUrl();
                break;
            case R.string.act_im_group_get_history_message:
            case R.string.action_get_notification_del:
            case R.string.action_get_notification_query2:
            case R.string.action_get_notification_recent:
            case R.string.action_get_notification_unread:
            case R.string.action_get_notification_unread_count:
            case R.string.action_notification_read_all:
                // Notification and group history calls are GET requests against the IM host with
                // its path trimmed.
                toPostMethod = false;
                baseUrl = Config.getImSynUrl();
                if (baseUrl != null) {
                    // "/imnew" is removed before "/im" because the reverse order would turn
                    // "/imnew" into "new"; replace strips every occurrence, so a base ending in
                    // "/imnew" loses that whole segment.
                    baseUrl = baseUrl.replace("/imnew", "");
                    baseUrl = baseUrl.replace("/im", "");
                }
                break;

            case R.string.action_experience_input_try_info: // 录入试用信息
            case R.string.action_experience_get_code: // 获取验证码短信
            case R.string.action_experience_get_roles_list: // 获取角色列表
            case R.string.action_experience_login: // 登录
            case R.string.action_experience_selectRoleMobile: // 选定角色
                // Trial account actions use their own experience host.
                baseUrl = Config.getExperirenceUrl();
                break;
            default:
                break;
        }

        // The caller's Type goes to Gson unchanged, so it must already describe the whole
        // response, for example a Result of some model, unlike the Class overload which wraps it.
        return request(baseUrl,
                new GsonConverter(gson, "UTF-8", type),
                action,
                paramsMap,
                listener,
                showToast,
                checkLoginCode,
                toPostMethod);
    }


    /**
     * 网络请求方法(带有Class类型参数版)
     * 
     * @param tClass 类型
     * @param action 请求的方法别名
     * @param paramsMap 请求需要携带的参数
     * @param listener 回调监听
     * @param flags 其他参数
     * 
     * @return RequestResult
     */
    public <V, T> RequestResult<T> request(final Class<T> tClass, final int action,
            final Map<String, V> paramsMap, final SubRequestCallback<T> listener,
            final Boolean... flags) {
        // Same flag parsing as the Type overload: missing or short flags keep the defaults true,
        // true, true.
        boolean showToast = true;
        boolean checkLoginCode = true;
        boolean toPostMethod = true;
        try {
            if (flags != null) {
                showToast = flags[0];
                checkLoginCode = flags[1];
                toPostMethod = flags[2];
            }
        } catch (Exception e) {
        }

        // 不需要登录的Action：
        switch (action) {
            case R.string.act_get_login_info: // 登录拿到AccessUrl
            case R.string.act_init_config: // 登录
            case R.string.act_login: // 登录
            case R.string.action_check_image_code: // 检查图形验证码
            case R.string.action_experience_get_code: // 获取验证码短信
            case R.string.action_experience_get_roles_list: // 获取角色列表
            case R.string.action_experience_input_try_info: // 录入试用信息
            case R.string.action_experience_login: // 登录
            case R.string.action_experience_selectRoleMobile: // 选定角色
            case R.string.action_get_code: // 获取验证码短信
            case R.string.action_get_voice_code: // 获取语音码
            case R.string.action_init_company_info: // 初始化公司信息
            case R.string.action_loadingPage: // 获取启动页数据
            case R.string.action_online_notice: // 获取在线公告
            case R.string.action_registCheckUsername: // 检查用户名
            case R.string.action_register: // 注册
            case R.string.action_reset_password: // 重置密码
            case R.string.action_validate_account: // 检查账号密码是否合法
            case R.string.action_validate_code: // 验证请求
                checkLoginCode = false;
                break;
            default:
                break;
        }

        // Same default as the Type overload, but this overload routes a different set of team and
        // IM actions below.
        String baseUrl = Config.getAccessUrl(); // 默认的使用动态的AccessUrl
        switch (action) {
            case R.string.act_auth_apps: // 旧金山认证获取应用列表
                baseUrl = Config.getAction(R.string.auth_base_url);
                toPostMethod = false;
                break;
            // These team actions go to the configured sync server address and keep the caller's
            // method.
            case R.string.act_team_tenant_check: // 应用私信
            case R.string.act_team_tenant_complete:
            case R.string.act_team_tenant_count:
            case R.string.act_team_tenant_recent_message:
                baseUrl = Config.getAction(R.string.act_sync_server); // 应用私信
                break;
            case R.string.act_get_login_info: // 登录拿到AccessUrl
            case R.string.act_init_config: // 登录
            case R.string.act_login: // 登录
            case R.string.action_check_image_code: // 检查图形验证码
            case R.string.action_check_pay_status: // 检查支付状态
            case R.string.action_get_code: // 获取验证码短信
            case R.string.action_get_voice_code: // 获取语音码
            case R.string.action_init_company_info: // 初始化公司信息
            case R.string.action_loadingPage: // 获取启动页数据
            case R.string.action_online_notice: // 获取在线公告
            case R.string.action_registCheckUsername: // 检查用户名
            case R.string.action_register: // 注册
            case R.string.action_reset_password: // 重置密码
            case R.string.action_trade_get_order_price: // 获取订单价格
            case R.string.action_trade_no: // 获取订单号
            case R.string.action_validate_account: // 检查账号密码是否合法
            case R.string.action_validate_code: // 验证请求
                baseUrl = Config.Web.getUrl();
                break;
            // Group add, team create, notification and proxy account sync go to the trimmed IM
            // host with GET.
            case R.string.act_im_group_add:
            case R.string.act_im_team_create:
            case R.string.action_get_notification_del:
            case R.string.action_get_notification_unread:
            case R.string.action_notification_read:
            case R.string.action_sync_proxy_account:
                toPostMethod = false;
                baseUrl = Config.getImSynUrl();
                if (baseUrl != null) {
                    baseUrl = baseUrl.replace("/imnew", "");
                    baseUrl = baseUrl.replace("/im", "");
                }
                break;
            case R.string.act_im_consume_by_groupid:
                baseUrl = Config.getImSynUrl();
                break;
            case R.string.action_experience_input_try_info: // 录入试用信息
            case R.string.action_experience_get_code: // 获取验证码短信
            case R.string.action_experience_get_roles_list: // 获取角色列表
            case R.string.action_experience_login: // 登录
            case R.string.action_experience_selectRoleMobile: // 选定角色
                baseUrl = Config.getExperirenceUrl();
                break;
            default:
                break;
        }
        // typeOf builds Result<tClass>, so Gson parses the server envelope and types its payload
        // as tClass.
        return request(baseUrl,
                new GsonConverter(gson, "UTF-8", typeOf(Result.class, tClass)),
                action,
                paramsMap,
                listener,
                showToast,
                checkLoginCode,
                toPostMethod);
    }


    /**
     * 网络请求方法(供给外部使用)
     * 
     * @param baseUrl 请求基础URL
     * @param tClass 类型
     * @param action 请求的方法别名
     * @param paramsMap 请求需要携带的参数
     * @param listener 回调监听
     * @param flags 其他参数
     * 
     * @return RequestResult
     */
    public <V, T> RequestResult<T> request(final String baseUrl, final Class<T> tClass,
            final int action, final Map<String, V> paramsMap,
            final SubRequestCallback<T> listener, final Boolean... flags) {
        // flags pass through untouched, so here the caller alone decides the login check and the
        // method; no action table is applied.
        return request(
                baseUrl,
                new GsonConverter(gson, "UTF-8", typeOf(Result.class, tClass)),
                action,
                paramsMap,
                listener,
                flags);
    }


    /**
     * Core request: checks run on the caller's thread and return null when they fail; the HTTP
     * exchange runs in the pool and its Result reaches the caller through the returned
     * RequestResult.
     */
    @Override
    protected <V, T> RequestResult<T> request(final String baseUrl,
            final GsonConverter gsonConverter, final int action, final Map<String, V> paramsMap,
            final SubRequestCallback<T> listener, final Boolean... flags) {
        try {
            // Recreates the pool if it was never made or was shut down, before anything is
            // submitted.
            checkThreadPool();

            // When this is false nothing is submitted and the caller gets null; checkNetwork
            // receives the listener.
            if (!checkNetwork(listener)) {
                return null;
            }

            // Read outside the Callable because the login check must fail before a task is queued;
            // a null or short flags array leaves it true.
            Boolean checkCode = true;
            try {
                checkCode = flags[1];
            } catch (Exception e) {
            }
            // Login is checked only when the flag allows it, which is why the public overloads
            // force it off for pre-login actions.
            if (checkCode && !checkLoginCode(listener)) {
                return null;
            }

            // Exceptions thrown inside call() are not caught by the outer catch; they surface
            // through the Future when the caller reads the result.
            return new RequestResult<T>(
                    executorService.submit(new Callable<Result<T>>() {
                        @Override
                        public Result<T> call() throws Exception {
                            Result<T> result = null;

                            // Re-read inside the task because only the flags array is captured;
                            // the same short-array rule keeps defaults.
                            Boolean showToast = true;
                            Boolean toPostMethod = true;
                            try {
                                showToast = flags[0];
                                toPostMethod = flags[2];
                            } catch (Exception e1) {
                            }

                            // Built per call with this call's endpoint and converter;
                            // act_display_email_content returns raw text, so it gets
                            // StringConverter instead of Gson.
                            RestAdapter restAdapter = new RestAdapter.Builder()
                                    .setEndpoint(baseUrl)
                                    .setLogLevel(
                                            debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                                    .setRequestInterceptor(interceptor)
                                    .setConverter(action == R.string.act_display_email_content ? new StringConverter()
                                            : gsonConverter)
                                    .setClient(okClient)
                                    .build();
                            // Every action shares one BaseApi method per verb; the action only
                            // decides the relative path string.
                            BaseApi baseApi = restAdapter
                                    .create(BaseApi.class);
                            RequestCallback callback = null;
                            // Stays null except for act_login, whose body is swapped for a map
                            // holding the encrypted password.
                            Map<String, String> paramsEncryptMap = null;
                            switch (action) {

                                // 需要登录的回调特殊处理：
                                case R.string.act_get_base_data: { // 获取基础数据
                                    // The base data callback is used only when the listener
                                    // implements its check interface; otherwise callback stays
                                    // null.
                                    if (listener instanceof GetBaseDataCallback.OnResultCheckListener) {
                                        callback = new GetBaseDataCallback(
                                                (GetBaseDataCallback.OnResultCheckListener) listener,
                                                showToast);
                                    }
                                    break;
                                }
                                // Experience login requires a String userId; anything else logs an
                                // error and the task returns null without sending a request.
                                case R.string.action_experience_login: { // 登录
                                    if (listener instanceof LoginCallback.OnResultCheckListener) {
                                        V userId = paramsMap.get("userId");
                                        if (!(userId instanceof String)) {
                                            logger.error("userId must be String type");
                                            // Returning null here gives the Future a null Result,
                                            // not an exception.
                                            return null;
                                        }

                                        callback = new ExperienceLoginCallBack(
                                                (LoginCallback.OnResultCheckListener) listener);
                                    }
                                    break;
                                }
                                // Plain login needs a login listener and a non-null map; otherwise
                                // this case leaves callback null.
                                case R.string.act_login: { // 登录
                                    if (listener instanceof LoginCallback.OnResultCheckListener
                                            && paramsMap != null) {
                                        V userName = paramsMap.get("username");
                                        V userPwd = paramsMap.get("pwd");
                                        V experienceType = paramsMap.get("experienceType");
                                        if (userName instanceof String
                                                && userPwd instanceof String) {
                                            // Only the password is encrypted; the username goes
                                            // over unchanged.
                                            String pwdEncrypt = AES256Encryption
                                                    .encrypt((String) userPwd);
                                            // The sent map carries only username and the encrypted
                                            // pwd, so any other keys in paramsMap, such as
                                            // experienceType, are not sent.
                                            paramsEncryptMap = new HashMap<>();
                                            paramsEncryptMap.put("username", (String) userName);
                                            paramsEncryptMap.remove("pwd");
                                            paramsEncryptMap.put("pwd", pwdEncrypt);

                                            // The callback receives the unencrypted name and
                                            // password, while the request body holds the encrypted
                                            // form.
                                            callback = new LoginCallback((String) userName,
                                                    (String) userPwd,
                                                    (LoginCallback.OnResultCheckListener) listener);
                                            // experienceType is read from the caller's map and
                                            // passed to the callback as a string rather than sent
                                            // in the request.
                                            if (experienceType != null) {
                                                ((LoginCallback) callback)
                                                        .setExperienceType(experienceType.toString());
                                            }

                                        } else {
                                            // A non-String username or password fails the task,
                                            // and the exception reaches the caller through the
                                            // Future.
                                            throw new Exception(
                                                    "username & password must be String type");
                                        }
                                    }
                                    break;
                                }

                                // 默认的回调
                                default: {
                                    // Every other action uses the generic callback carrying the
                                    // listener and the toast flag.
                                    callback = new RequestCallback<T>(listener, showToast);
                                    break;
                                }
                            }

                            // Asynchronous mode: the HTTP response goes to the callback, and the
                            // returned Result is an empty holder that only carries the callback.
                            if (listener != null
                                    && !(listener instanceof SubAsyncOrSyncRequestCallback)) {
                                result = new Result<T>();
                                result.setRequestCallback(callback);
                                if (toPostMethod) {
                                    // getString(action) gives the path text stored under the
                                    // resource id; replaceFirst drops its first slash, so
                                    // "/crm/list" becomes "crm/list", relative to the endpoint.
                                    baseApi.request(
                                            MainApplication.getInstance()
                                                    .getString(action).replaceFirst("/", ""),
                                            (Map) (paramsEncryptMap != null ? paramsEncryptMap : paramsMap),
                                            callback);
                                } else {
                                    // Same path and body handling as the POST branch, sent as a
                                    // GET with the map as query data.
                                    baseApi.requestGet(
                                            MainApplication.getInstance()
                                                    .getString(action).replaceFirst("/", ""),
                                            (Map) (paramsEncryptMap != null ? paramsEncryptMap : paramsMap),
                                            callback);
                                }
                            } else {
                                // Synchronous mode, used for a null listener or
                                // SubAsyncOrSyncRequestCallback. The call blocks this pool thread.
                                // It sends the encrypted login map when one was built.
                                if (toPostMethod) {
                                    // This branch is taken for a null listener or a
                                    // SubAsyncOrSyncRequestCallback; the call blocks until the
                                    // converter yields a Result.
                                    result = baseApi.request(
                                            MainApplication.getInstance()
                                                    .getString(action).replaceFirst("/", ""),
                                            (Map) (paramsEncryptMap != null ? paramsEncryptMap : paramsMap));
                                } else {
                                    result = baseApi.requestGet(
                                            MainApplication.getInstance()
                                                    .getString(action).replaceFirst("/", ""),
                                            (Map) (paramsEncryptMap != null ? paramsEncryptMap : paramsMap));
                                }

                                // A null callback, such as base data without its listener type,
                                // falls back to the generic callback so success can still be
                                // delivered.
                                RequestCallback requestCallback = callback != null ? callback
                                        : new RequestCallback<T>(listener, showToast);
                                // A missing body fails the task instead of passing null to the
                                // callback.
                                if (result == null) {
                                    throw new Exception("Server comunication fail");
                                }

                                // The synchronous result goes through the same success path as an
                                // asynchronous reply, with no Retrofit Response.
                                requestCallback.success(result, null);
                            }

                            // Toasts are shown here only in synchronous mode; in asynchronous mode
                            // the callback gets the toast flag instead.
                            if ((listener == null || (listener != null && listener instanceof SubAsyncOrSyncRequestCallback))
                                    && result != null) {
                                if (showToast) {
                                    // 展示服务器返回提示
                                    String errorMsg = result.getErrorMsg();
                                    if (StringUtils.hasLength(errorMsg)) {
                                        // Shows the server message with its code, for example
                                        // "Timeout" and 500 give "Timeout(500)"; an empty message
                                        // shows nothing.
                                        Utils.showToast(errorMsg
                                                .concat("(")
                                                .concat(String.valueOf(result
                                                        .getResultCode()))
                                                .concat(")"));
                                    }
                                }
                            }
                            // Either the placeholder holder or the parsed server Result, depending
                            // on the mode.
                            return result;
                        }
                    }));
        } catch (Exception e) {
            // Any exception on the caller's thread, from setup or from submit, goes to
            // dealCheckError with the listener, and the method returns null.
            dealCheckError(listener);

            logger.error(Utils.getStackTrace(e).toString());
        }

        return null;
    }


    /**
     * 文件下载方法(供给外部使用)
     * 
     * @param action 请求的方法别名
     * @param paramsMap 请求需要携带的参数
     * @param destFile 下载的目标文件
     * @param progressListener 服务端传输进度监听
     * @param listener 回调监听
     * @param showToast 是否显示toast
     * 
     * @return RequestResult
     */
    public <V> RequestResult<File> download(final int action, final Map<String, V> paramsMap,
            @NonNull final File destFile, final ProgressListener progressListener,
            final SubRequestCallback<File> listener, final boolean showToast) {
        // Download by action: same order as request, with the network check first, then the login
        // check only for actions that need it, then submit.
        try {
            checkThreadPool();

            if (!checkNetwork(listener)) {
                return null;
            }

            // A StringBuilder lets the switch fill in the base while the anonymous Callable still
            // captures a final reference.
            final StringBuilder baseUrl = new StringBuilder();
            // Each download gets its own default interceptor instead of the shared inherited one.
            final CommonRequestInterceptor interceptor = new CommonRequestInterceptor();

            switch (action) {

                // The image code fetch happens before login, so it uses the web host and skips the
                // login check.
                case R.string.action_get_image_code: // 获取图形验证码
                    baseUrl.append(Config.Web.getUrl());
                    break;

                default:
                    // Every other download uses the access URL and needs a valid login; failing
                    // the check returns null before submit.
                    baseUrl.append(Config.getAccessUrl());
                    if (!checkLoginCode(listener)) {
                        return null;
                    }
                    break;
            }

            return new RequestResult<File>(
                    executorService.submit(new Callable<Result<File>>() {

                        @Override
                        public Result<File> call() throws Exception {
                            Result<File> result = null;

                            // FileConverter receives the target file and the progress listener, so
                            // the response body is handled by that converter rather than by Gson.
                            RestAdapter restAdapter = new RestAdapter.Builder()
                                    .setEndpoint(baseUrl.toString())
                                    .setLogLevel(debug ? RestAdapter.LogLevel.HEADERS_AND_ARGS
                                            : RestAdapter.LogLevel.NONE)
                                    .setRequestInterceptor(interceptor)
                                    .setConverter(
                                            new FileConverter(destFile, progressListener))
                                    .setClient(okClient)
                                    .build();
                            BaseApi baseApi = restAdapter.create(BaseApi.class);

                            // With a listener the reply goes to the callback and the returned
                            // Result is only a holder for it.
                            RequestCallback callback = null;
                            if (listener != null) {
                                callback = new RequestCallback<File>(listener, showToast);
                                result = new Result<File>();
                                result.setRequestCallback(callback);
                            }

                            // The path comes from the action resource text with its first slash
                            // removed, the same as in request.
                            if (null != listener) {
                                baseApi.download(MainApplication
                                        .getInstance()
                                        .getString(action).replaceFirst("/", ""),
                                        paramsMap,
                                        callback);
                            } else {
                                // Without a listener the download blocks the pool thread and
                                // returns the converter's Result directly.
                                result = baseApi.download(
                                        MainApplication
                                                .getInstance()
                                                .getString(action).replaceFirst("/", ""),
                                        paramsMap);
                            }
                            // Only the synchronous path shows the server's message here, formatted
                            // as message(code).
                            if (null == listener && result != null) {
                                if (showToast) {
                                    // 展示服务器返回提示
                                    String errorMsg = result.getErrorMsg();
                                    if (StringUtils.hasLength(errorMsg)) {
                                        Utils.showToast(errorMsg
                                                .concat("(")
                                                .concat(String.valueOf(result
                                                        .getResultCode()))
                                                .concat(")"));
                                    }
                                }
                            }
                            return result;
                        }
                    }));
        } catch (Exception e) {
            // Failures before submit are reported to the listener and the method returns null.
            dealCheckError(listener);

            logger.error(Utils.getStackTrace(e).toString());
        }

        return null;
    }


    /**
     * URL download: makes sure a live pool exists, then hands the whole job to the base
     * implementation.
     */
    @Override
    public <V> RequestResult<File> download(final String downloadUrl,
            final Map<String, V> paramsMap, @NonNull final File destFile,
            final ProgressListener progressListener, final SubRequestCallback<File> listener,
            final boolean showToast) {
        try {
            checkThreadPool();
            return super.download(downloadUrl, paramsMap, destFile, progressListener, listener,
                    showToast);
        } catch (Exception e) {
            // Exceptions thrown while setting up the base download are reported to the listener,
            // and the caller gets null.
            dealCheckError(listener);

            logger.error(Utils.getStackTrace(e).toString());
        }
        return null;
    }


    /**
     * 上传数据(供给外部用)
     * 
     * @param tClass 类型(采用默认的)
     * @param action 请求的方法别名
     * @param partsMap 上传的参数
     * @param description 上传的描述
     * @param progressListener 上传进度监听
     * @param listener 回调监听
     * @param showToast 是否显示toast
     * 
     * @return RequestResult
     */
    public <V, T> RequestResult<T> upload(Class<T> tClass, final int action,
            @NonNull final Map<String, V> partsMap,
            final String description, final ProgressListener progressListener,
            final SubRequestCallback<T> listener, final boolean showToast) {
        // The Qiniu upload action is parsed as tClass itself; every other action is parsed as
        // Result<tClass>.
        return upload(
                new GsonConverter(
                        gson,
                        "UTF-8",
                        action != R.string.action_upload_qiniu ? typeOf(Result.class, tClass)
                                : tClass),
                action,
                partsMap,
                description,
                progressListener,
                listener,
                showToast);
    }

    /**
     * Type variant: the Type goes to Gson as given, with no Result wrapping for any action.
     */
    public <V, T> RequestResult<T> upload(Type type, final int action,
            @NonNull final Map<String, V> partsMap,
            final String description, final ProgressListener progressListener,
            final SubRequestCallback<T> listener, final boolean showToast) {
        return upload(
                new GsonConverter(
                        gson,
                        "UTF-8",
                        type),
                action,
                partsMap,
                description,
                progressListener,
                listener,
                showToast);
    }


    /**
     * Multipart upload: checks network, login and that partsMap has at least one entry, then
     * either delegates Qiniu uploads to the base class or builds a multipart request here.
     */
    @Override
    protected <V, T> RequestResult<T> upload(GsonConverter gsonConverter, final int action,
            @NonNull final Map<String, V> partsMap,
            final String description, final ProgressListener progressListener,
            final SubRequestCallback<T> listener, final boolean showToast) {
        try {
            checkThreadPool();

            if (!checkNetwork(listener)) {
                return null;
            } else if (!checkLoginCode(listener)) {
                return null;
            } else if (partsMap.size() < 1) {
                throw new Exception("No file to upload exception");
            }

            // 如果是上传到七牛
            if (R.string.action_upload_qiniu == action) {
                // The Qiniu action is fully handled by the base class, with no endpoint or
                // multipart output built here.
                return super.upload(gsonConverter, action, partsMap, description, progressListener,
                        listener, showToast);
            }

            return new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {
                @Override
                public Result<T> call() throws Exception {
                    /** Before send multipart request */
                    String reqId = UUID.randomUUID().toString();
                    // The random reqId is both the id given to the output and the boundary in the
                    // Content-Type header below, so they match for each request.
                    ProgressMultipartTypedOutput output;
                    switch (action) {
                        case R.string.action_task_save:
                        case R.string.action_task_update:
                            // Task save and update pass "uploadFile" as the name string to the
                            // multipart output.
                            output = new ProgressMultipartTypedOutput(reqId,
                                    "uploadFile",
                                    progressListener);
                            break;

                        case R.string.act_upload_to_file_system:
                            // The file system action uses the two-argument form with no name
                            // string, the same as the default case.
                            output = new ProgressMultipartTypedOutput(reqId,
                                    progressListener);
                            break;

                        case R.string.action_work_report_addWorkReport:
                            output = new ProgressMultipartTypedOutput(reqId,
                                    "uploadFile",
                                    progressListener);
                            break;
                        case R.string.action_work_report_new:
                            output = new ProgressMultipartTypedOutput(reqId,
                                    "uploadFile",
                                    progressListener);
                            break;
                        // IM uploads and mail attachments pass "imFile".
                        case R.string.act_im_jms_im_upload:
                            output = new ProgressMultipartTypedOutput(reqId,
                                    "imFile",
                                    progressListener);
                            break;
                        case R.string.act_mail_upload_email_attachment:
                            output = new ProgressMultipartTypedOutput(reqId,
                                    "imFile",
                                    progressListener);
                            break;
                        // The generic upload action passes "file".
                        case R.string.action_upload:
                            output = new ProgressMultipartTypedOutput(reqId,
                                    "file",
                                    progressListener);
                            break;
                        default:
                            // Any action not listed uses the two-argument form.
                            output = new ProgressMultipartTypedOutput(reqId,
                                    progressListener);
                            break;
                    }

                    // Uploads always go to the access URL, with a fresh interceptor carrying the
                    // multipart content type and this request's boundary.
                    RestAdapter restAdapter = new RestAdapter.Builder()
                            .setEndpoint(Config.getAccessUrl())
                            .setLogLevel(debug ? RestAdapter.LogLevel.HEADERS_AND_ARGS
                                    : RestAdapter.LogLevel.NONE)
                            .setRequestInterceptor(
                                    new CommonRequestInterceptor("multipart/form-data; boundary="
                                            + reqId))
                            .setClient(okClient)
                            .setConverter(gsonConverter)
                            .setMultipartTypedOutput(output)
                            .build();
                    BaseApi baseApi = restAdapter.create(BaseApi.class);

                    Result<T> result;
                    // With a listener the reply goes to the callback, and the returned Result is a
                    // holder for that callback.
                    if (null != listener) {
                        RequestCallback callback = new RequestCallback<T>(listener, showToast);
                        result = new Result<T>();
                        result.setRequestCallback(callback);
                        baseApi.upload(
                                MainApplication
                                        .getInstance()
                                        .getString(action).replaceFirst("/", ""),
                                partsMap,
                                description,
                                callback);
                    } else {
                        // Without a listener the upload blocks the pool thread and returns the
                        // parsed Result.
                        result = baseApi.upload(
                                MainApplication
                                        .getInstance()
                                        .getString(action).replaceFirst("/", ""),
                                partsMap,
                                description);
                    }
                    // Shows the server message as message(code) only in synchronous mode and only
                    // when showToast is set.
                    if (null == listener && result != null) {
                        if (showToast) {
                            // 展示服务器返回提示
                            String errorMsg = result.getErrorMsg();
                            if (StringUtils.hasLength(errorMsg)) {
                                Utils.showToast(errorMsg
                                        .concat("(")
                                        .concat(String.valueOf(result
                                                .getResultCode()))
                                        .concat(")"));
                            }
                        }
                    }
                    return result;
                }
            }));
        } catch (Exception e) {
            // Any exception from the checks or from submit is reported to the listener, and the
            // caller gets null.
            dealCheckError(listener);

            logger.error(Utils.getStackTrace(e).toString());
        }

        return null;
    }


    /**
     * 文件上传到七牛
     * 
     * @param uploadFiles 需要上传的文件列表
     * @param progressListener 上传进度监听回调
     * @param listener 上传结果监听
     * @param isUploadLog 是否正在上传的是日志
     * 
     * @return RequestResult
     */
    public RequestResult<List<FileUploaded>> upload(List<FileUpload> uploadFiles,
            final ProgressListener progressListener,
            final QiniuUploadListener listener, boolean isUploadLog) {
        // Qiniu file list upload: ensures a pool, then calls the base upload with a null log map.
        checkThreadPool();
        return super.upload(uploadFiles, progressListener, null, listener, isUploadLog);
    }


    @Override
    public RequestResult<List<FileUploaded>> upload(List<FileUpload> uploadFiles,
            ProgressListener progressListener, Map<String, String> logJsonStringMap,
            QiniuUploadListener listener, boolean isUploadLog) {
        // Ensures a live pool before the base class queues the Qiniu upload with the given log
        // map.
        checkThreadPool();
        return super.upload(uploadFiles, progressListener, logJsonStringMap, listener, isUploadLog);
    }


    /**
     * Builds a runtime ParameterizedType so Gson can parse a generic envelope;
     * typeOf(Result.class, User.class) stands for Result<User>.
     */
    @SuppressWarnings("rawtypes")
    private ParameterizedType typeOf(final Class<?> raw, final Type... args) {
        return new ParameterizedType() {
            @Override
            public Type getRawType() {
                return raw;
            }


            @Override
            public Type[] getActualTypeArguments() {
                // Returns the varargs array itself, so the arguments are the ones passed to
                // typeOf, in order.
                return args;
            }


            @Override
            public Type getOwnerType() {
                // No owner type is reported; Gson needs only the raw type and the arguments.
                return null;
            }
        };
    }


    /**
     * Lazily recreates the shared pool so requests still run after shutdownThreadPool or before
     * any pool exists.
     */
    private void checkThreadPool() {
        // Not synchronized: two threads passing this check together could each create a pool, and
        // the later assignment wins.
        if (null == executorService || executorService.isShutdown()) {
            executorService = newThreadPool();
        }
    }


    /**
     * Stops the shared pool; the next request, download or upload makes a new one through
     * checkThreadPool.
     */
    public void shutdownThreadPool() {
        if (null != executorService && !executorService.isShutdown()) {
            // shutdownNow interrupts running tasks and drops queued ones, so pending
            // RequestResults may never complete normally.
            executorService.shutdownNow();
        }
    }
}
