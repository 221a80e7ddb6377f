/*
 * Base for the app's HTTP proxies: it builds one OkHttp client per instance and runs each download
 * or upload as a Callable on a static thread pool. It hands back a RequestResult that wraps the
 * Future. download and the multipart upload first run checkNetwork and checkLoginCode, which fail
 * the caller's callback or send the user to the pre-login screen. The list upload asks the server
 * to approve the files, then pushes each one through the Qiniu UploadManager in turn, then records
 * a batch upload log. Subclasses supply the general request method used for JSON calls.
 */
package com.elvania.crm.retrofit.http;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.notification.FileUploaded;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.squareup.okhttp.OkHttpClient;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.FileUpload;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.QiniuUploadResult;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.AsyncRun;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.ProgressMultipartTypedOutput;
import com.elvania.crm.retrofit.ProgressTypedFile;
import com.elvania.crm.retrofit.QiniuUploadListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.BaseApi;
import com.elvania.crm.retrofit.callback.DownloadCallback;
import com.elvania.crm.retrofit.callback.QiniuUploadCallback;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.converter.FileConverter;
import com.elvania.crm.retrofit.interceptor.CommonRequestInterceptor;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.qiniu.QiniuUploadUtils;
import com.elvania.saas.crm.R;

import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

/**
 * Holds the pool, client, converter and interceptor shared by the concrete proxies, plus the Qiniu
 * UploadManager used by the list upload.
 */
abstract class BaseRequestProxy implements HttpProxy {
    /**
     * Sized from the device, so four processors give 4 * 4 + 16 = 32 threads.
     */
    protected static final int MAX_THREAD_COUNT = Runtime.getRuntime().availableProcessors() * 4 + 16;
    protected static ExecutorService executorService = newThreadPool();
    protected static final String DEFAULT_CHARSET = "UTF-8";
    protected static boolean debug = false;
    /**
     * Refers to the same pool object that executorService held when the class was loaded.
     */
    protected static ExecutorService EXECUTOR_SERVICE = executorService;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Configured by QiniuUploadUtils and reused for every file of every list upload made through
     * this instance.
     */
    private UploadManager uploadManager = new UploadManager(QiniuUploadUtils.configuration());

    /**
     * Default interceptor for form-encoded bodies; download and upload each build their own
     * interceptor instead.
     */
    protected CommonRequestInterceptor interceptor = new CommonRequestInterceptor("application/x-www-form-urlencoded;charset=".concat(DEFAULT_CHARSET));
    /**
     * One client per proxy instance, shared by every RestAdapter that download and the multipart
     * upload build, so they also share its cookie store.
     */
    protected OkClient okClient = new OkClient(getOkHttpClient());
    protected Gson gson = new Gson();

    protected BaseRequestProxy() {
    }

    /**
     * A pool of MAX_THREAD_COUNT threads that tells RequestResult which request each thread runs,
     * so a callback the request makes is flagged even when the request is cancelled while running.
     */
    protected static ExecutorService newThreadPool() {
        // ScheduledThreadPoolExecutor keeps its core size as a fixed thread count with an
        // unbounded queue, so extra tasks wait rather than open new threads.
        return new ScheduledThreadPoolExecutor(MAX_THREAD_COUNT) {
            @Override
            protected void beforeExecute(Thread thread, Runnable task) {
                RequestResult.running(task);
            }

            @Override
            protected void afterExecute(Runnable task, Throwable thrown) {
                RequestResult.ran(task);
            }
        };
    }

    private OkHttpClient getOkHttpClient() {
        OkHttpClient okHttpClient = new OkHttpClient();

        // Both timeouts are 120000 ms, two minutes, which covers large file transfers.
        okHttpClient.setConnectTimeout(120000L, TimeUnit.MILLISECONDS);
        okHttpClient.setReadTimeout(120000L, TimeUnit.MILLISECONDS);

        // An in-memory CookieManager that accepts every cookie, so cookies set by one response are
        // sent on later requests through this client.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        okHttpClient.setCookieHandler(cookieManager);

        // Server certificates are checked by the platform's default trust store
        return okHttpClient;
    }

    protected abstract <V, T> RequestResult<T> request(final String actionUrl, final GsonConverter converter, final int method, final Map<String, V> paramsMap, final SubRequestCallback<T> listener, final Boolean... showToast) throws Exception;

    /**
     * Downloads a file into destFile. The file key is taken from paramsMap or, if missing, from the url path.
     *
     * @param downloadUrl
     * @param paramsMap
     * @param destFile
     * @param progressListener
     * @param listener
     * @param showToast
     * @return
     */
    protected <V> RequestResult<File> download(final String downloadUrl, final Map<String, V> paramsMap, @NonNull final File destFile, final ProgressListener progressListener, final SubRequestCallback<File> listener, final boolean showToast) {
        // A failed network check has already failed the listener; a failed login check has only
        // started the login screen and does not notify the listener.
        if (!checkNetwork(listener)) {
            return null;
        }
        if (!checkLoginCode(listener)) {
            return null;
        }

        final String fileKey;
        final Map<String, V> queryMap;
        try {
            // new URL throws MalformedURLException for an unknown scheme, and the catch block
            // below then fails the listener and returns null.
            final URL url = new URL(downloadUrl);
            String protocol = url.getProtocol();
            if (!StringUtils.hasLength(protocol)) {
                throw new MalformedURLException("url protocol can not be null");
            }

            queryMap = new LinkedHashMap<>();
            // An explicit "fileKey" entry wins and is removed from the caller's own map, so only
            // the remaining entries go out as query parameters.
            if (StringUtils.hasLength((String) paramsMap.get("fileKey"))) {
                fileKey = (String) paramsMap.get("fileKey");
                paramsMap.remove("fileKey");
                queryMap.putAll(paramsMap);
            } else {
                // Otherwise the key is the URL path without its leading slash, so "/docs/a.pdf"
                // becomes "docs/a.pdf".
                fileKey = url.getPath().replaceFirst("/", "");
                String query = url.getQuery();
                if (StringUtils.hasLength(query)) {
                    String[] queryStr = query.split("&");
                    if (null != queryStr && queryStr.length > 0) {
                        for (String str : queryStr) {
                            if (str.contains("=")) {
                                // Each pair is turned into two tokens by swapping "=" for "&".
                                // "a=1" gives ["a","1"] and is kept, while "a=b=c" gives three
                                // tokens and "a=" gives one, and both are dropped.
                                str = str.replace("=", "&");
                                String[] paramStr = str.split("&");
                                if (paramStr.length == 2) {
                                    queryMap.put(paramStr[0], (V) paramStr[1]);
                                }
                            }
                        }
                    }
                }
            }

            // Runs on a pool thread. The endpoint is the URL's scheme and authority only, and the
            // file key becomes the request path.
            Callable<Result<File>> c = new Callable<Result<File>>() {
                @Override
                public Result<File> call() throws Exception {
                    // The server setting points the file's host at its server, as it does the app's addresses.
                    RestAdapter restAdapter = new RestAdapter.Builder()
                            .setEndpoint(null != url ? Config.localize(url.getProtocol() + "://" + url.getAuthority()) : Config.getAccessUrl())
                            .setLogLevel(debug ? RestAdapter.LogLevel.HEADERS_AND_ARGS : RestAdapter.LogLevel.NONE)// setLogLevel 默认为NONE
                            .setRequestInterceptor(new CommonRequestInterceptor())
                            .setConverter(new FileConverter(destFile, progressListener))
                            .setClient(okClient).build();
                    // FileConverter streams the response body into destFile and reports progress,
                    // so the Result's data is the written file.
                    BaseApi baseApi = restAdapter.create(BaseApi.class);
                    DownloadCallback callback = null;
                    Result<File> result = null;
                    // With a listener the Retrofit call is asynchronous, and the returned Result
                    // only carries the DownloadCallback. Without one the call blocks and its
                    // Result comes straight from the converter.
                    if (null != listener) {
                        callback = new DownloadCallback<>(listener, showToast);
                        result = new Result<>();
                        result.setRequestCallback(callback);
                    }

                    if (null != listener) {
                        baseApi.downloadUnQiniu(fileKey, queryMap, callback);
                    } else {
                        result = baseApi.downloadUnQiniu(fileKey, queryMap);
                        // Only synchronous downloads from the files host are logged to the server.
                        // The log request is fire-and-forget, with no callback.
                        if (StringUtils.hasLength(downloadUrl) && downloadUrl.contains(Config.localize("http://files.crm.example"))) {
                            Map<String, String> logParamsMap = new HashMap<>();
                            logParamsMap.put("fileKey", fileKey);
                            HttpRequestProxy.getInstance().request(Result.class, R.string.action_add_download_log, logParamsMap, null, false);
                        }
                    }

                    return result;
                }
            };
            // The Future from the pool lets the caller wait for or cancel the download.
            return new RequestResult<>(executorService.submit(c));
        } catch (Exception e) {
            // deleteOnExit only schedules removal when the VM exits; the partly written file stays
            // until then.
            destFile.deleteOnExit();
            dealCheckError(listener);
            logger.error(Utils.getStackTrace(e).toString());
        }
        return null;
    }

    /**
     * Multipart upload to the Qiniu upload endpoint.
     *
     * @param gsonConverter
     * @param action
     * @param fileMap
     * @param description
     * @param progressListener
     * @param listener
     * @param showToast
     * @return
     */
    protected <V, T> RequestResult<T> upload(final GsonConverter gsonConverter, final int action, @NonNull final Map<String, V> fileMap, final String description,
                                             final ProgressListener progressListener, final SubRequestCallback<T> listener, final boolean showToast) throws Exception {
        if (!checkNetwork(listener)) {
            return null;
        }
        if (!checkLoginCode(listener)) {
            return null;
        }

        // An empty fileMap is rejected with an exception before any task is queued, unlike the
        // network and login checks, which return null.
        if (fileMap.size() < 1) {
            throw new Exception("No attachment exception");
        }
        Callable<Result<T>> c = new Callable<Result<T>>() {
            @Override
            public Result<T> call() throws Exception {
                // A fresh boundary is put in both the Content-Type header and the multipart body,
                // so the two always match.
                String boundary = UUID.randomUUID().toString();
                RestAdapter restAdapter = new RestAdapter.Builder()
                        .setEndpoint("https://upload.qiniu.com")
                        .setLogLevel(debug ? RestAdapter.LogLevel.HEADERS_AND_ARGS : RestAdapter.LogLevel.NONE)
                        .setRequestInterceptor(new CommonRequestInterceptor("multipart/form-data; boundary=" + boundary))
                        .setClient(okClient).setConverter(gsonConverter)
                        .setMultipartTypedOutput(new ProgressMultipartTypedOutput(boundary, "file", progressListener)).build();
                BaseApi baseApi = restAdapter.create(BaseApi.class);

                Result<T> result = null;
                int actionCode = action;
                // With a listener the upload is asynchronous through QiniuUploadCallback. Without
                // one, a non-null response is wrapped as a SUCCESS_OK Result, and a null response
                // leaves the result null.
                if (null != listener) {
                    QiniuUploadCallback callback = new QiniuUploadCallback<>(listener, showToast);
                    result = new Result<>();
                    result.setRequestCallback(callback);
                    baseApi.upload(fileMap, description, callback);
                } else {
                    T resultStr = baseApi.upload(fileMap, description);
                    if (null != resultStr) {
                        result = new Result<>();
                        result.setData(resultStr);
                        result.setResultCode(Common.HttpStatusCode.SUCCESS_OK.getValue());
                    }
                }

                // Only the synchronous path can toast, and only when the Result carries an error
                // message, shown as "message(code)".
                if (null == listener && null != result && showToast) {
                    String errorMsg = result.getErrorMsg();
                    if (StringUtils.hasLength(errorMsg)) {
                        Utils.showToast(errorMsg.concat("(").concat(String.valueOf(result.getResultCode())).concat(")"));
                    }
                }
                return result;
            }
        };
        return new RequestResult<>(executorService.submit(c));
    }

    /**
     * 七牛云存储文件上传
     *
     * @param uploadFiles    需要上传的 文件
     * @param logParamsMap   上传文件的日志参数
     * @param listener       文件回调信息
     * @param progressListener 上传进度
     * @param isUploadLog    是否上传日志
     * @return
     */
    protected RequestResult<List<FileUploaded>> upload(final List<FileUpload> uploadFiles, final ProgressListener progressListener,
                                                       final Map<String, String> logParamsMap,
                                                       final QiniuUploadListener listener, final boolean isUploadLog) {
        // A null or empty list fails the listener on the calling thread and queues no work.
        if (null == uploadFiles || uploadFiles.size() < 1) {
            dealQiniuUploadError(listener);
            return null;
        }

        Callable<Result<List<FileUploaded>>> c = new Callable<Result<List<FileUploaded>>>() {

            @Override
            public Result<List<FileUploaded>> call() throws Exception {
                // The first pass checks every entry and gathers its extension and size for the
                // server's check request. Any entry with no file or item type aborts the whole
                // batch.
                String[] fileTypes = new String[uploadFiles.size()];
                String[] fileSizes = new String[uploadFiles.size()];
                int index = 0;
                long totalSize = 0; // 文件总大小
                for (FileUpload fUpload : uploadFiles) {
                    if (null != fUpload && null != fUpload.getFile() && StringUtils.hasLength(fUpload.getItemType())) {
                        File f = fUpload.getFile();
                        String fName = f.getName();
                        int dotIndex = fName.lastIndexOf(".");
                        if (!StringUtils.hasLength(fName)) {
                            dealQiniuUploadError(listener);
                            return null;
                        }
                        // Extension after the last dot: "photo.jpg" gives "jpg". "README" (no dot)
                        // and ".bashrc" (dot at index 0) both give the string "null".
                        fileTypes[index] = dotIndex > 0 ? fName.substring(dotIndex + 1) : "null";
                        fileSizes[index] = String.valueOf(f.length());
                        // totalSize is the denominator for the combined progress reported across
                        // all files.
                        totalSize += f.length();
                        index++;
                    } else {
                        dealQiniuUploadError(listener);
                        return null;
                    }
                }

                Map<String, Object> paramsMap = new HashMap<>();
                paramsMap.put("fileTypes[]", fileTypes);
                paramsMap.put("fileSizes[]", fileSizes);
                // This blocking check runs on the pool thread. A null result or any non-SUCCESS_OK
                // code stops the batch before any byte is uploaded.
                RequestResult<String> checkFileUploadRequestResult = HttpRequestProxy.getInstance().request(String.class, R.string.action_check_file_upload,
                        paramsMap, null, true);
                if (null == checkFileUploadRequestResult || !Common.HttpStatusCode.SUCCESS_OK.equals(Common.HttpStatusCode.valueOf(checkFileUploadRequestResult.getResultCode()))) {
                    dealQiniuUploadError(listener);
                    return null;
                }
                StringBuffer fileAccessType = new StringBuffer();
                StringBuffer itemType = new StringBuffer();
                StringBuffer fileKey = new StringBuffer();
                StringBuffer fileName = new StringBuffer();
                StringBuffer fileSize = new StringBuffer();
                index = 0;
                List<FileUploaded> retFileUploadedList = new ArrayList<>();
                // tmpTransferred counts the bytes of files already uploaded, so progress for the
                // current file is offset by it.
                long tmpTransferred = 0L, tmpTotalSize = totalSize;
                for (FileUpload fUpload : uploadFiles) {
                    if (null != fUpload && null != fUpload.getFile() && StringUtils.hasLength(fUpload.getItemType())) {
                        File uploadFile = fUpload.getFile();
                        String name = uploadFile.getName();

                        Long comId = MainApplication.getInstance().getPreferces().getTenant().getDbid();
                        // Each file gets its own token and a key built from the tenant id, item
                        // type and file name.
                        final String token = QiniuUploadUtils.getLocalUploadToken();
                        String uuid = QiniuUploadUtils.createKey(comId,
                                fUpload.getItemType(), uploadFile.getName());

                        Map<String, TypedOutput> parts = new HashMap<>();
                        parts.put("key", new TypedString(uuid));
                        parts.put("token", new TypedString(token));
                        parts.put("file", new ProgressTypedFile(fUpload.getMime(), uploadFile, fUpload.getProgressListener()));
                        if (fUpload.getExtraParams() != null) {
                            parts.putAll(fUpload.getExtraParams());
                        }
                        // Copied into final locals before tmpTransferred advances, so the progress
                        // handler for this file sees the offset of the files before it.
                        final long transferred = tmpTransferred, totalBytes = tmpTotalSize;
                        QiniuUploadResult qiniuUploadResult = null;
                        HbyUpCompletionHandler hbyUpCompletionHandler = new HbyUpCompletionHandler(qiniuUploadResult, listener);
                        tmpTransferred += fUpload.getFile().length();
                        // syncPut blocks the pool thread until this file finishes, so the files go
                        // up one after another in list order.
                        ResponseInfo info = uploadManager.syncPut(uploadFile, uuid, token, new UploadOptions(null, null, false,
                                new UpProgressHandler() {
                                    /**
                                     * The file store reports only the share done; the byte
                                     * counts follow from the file.
                                     */
                                    @Override
                                    public void progress(String key, double percent) {
                                        // The byte count is derived from the share done: a
                                        // 300-byte file at 0.5 reports 150 of 300.
                                        long length = uploadFile.length();
                                        progress(key, percent, (int) (length * percent), (int) length);
                                    }

                                    public void progress(String key, double percent, int current, int total) {
                                        logger.debug("qiniu: " + key + ": " + percent);
                                        int realTotal, realTransferred;
                                        // A total of zero or less falls back to the file length. A
                                        // current of zero or less is reported as the whole file.
                                        if (total > 0) {
                                            realTotal = total;
                                        } else {
                                            realTotal = (int) uploadFile.length();
                                        }
                                        if (current > 0) {
                                            realTransferred = current;
                                        } else {
                                            realTransferred = realTotal;
                                        }
                                        if (null != progressListener) {
                                            // Reports the combined total. With files of 100 and
                                            // 300 bytes, the second at 150 bytes reports 100 + 150
                                            // = 250 of 400.
                                            progressListener.transferred(transferred + realTransferred, totalBytes);
                                        }
                                    }
                                }, null));
                        // The synchronous response is fed to the handler by hand. info.response is
                        // the JSON body that it parses.
                        hbyUpCompletionHandler.complete(uuid, info, info.response);
                        qiniuUploadResult = hbyUpCompletionHandler.getQiniuUploadResult();
                        // A null here means the store's reply was not OK or had no body. The batch
                        // stops, and files already stored are neither returned nor logged.
                        if (null == qiniuUploadResult) {
                            dealQiniuUploadError(listener);
                            return null;
                        }
                        qiniuUploadResult.setFileAccessType(fUpload.getFileAccessType());
                        qiniuUploadResult.setItemType(fUpload.getItemType());
                        // Every entry either uploads or aborts the batch, so index equals the list
                        // position. The last entry gets no trailing comma, so three files give
                        // "a,b,c".
                        fileAccessType.append(fUpload.getFileAccessType()).append(index != uploadFiles.size() - 1 ? "," : "");
                        itemType.append(fUpload.getItemType()).append(index != uploadFiles.size() - 1 ? "," : "");
                        fileKey.append(qiniuUploadResult.getKey()).append(index != uploadFiles.size() - 1 ? "," : "");
                        fileName.append(name).append(index != uploadFiles.size() - 1 ? "," : "");
                        fileSize.append(qiniuUploadResult.getSize()).append(index != uploadFiles.size() - 1 ? "," : "");

                        FileUploaded fileUploaded = new FileUploaded();
                        fileUploaded.setKey(qiniuUploadResult.getKey());
                        fileUploaded.setItemType(fUpload.getItemType());
                        fileUploaded.setName(qiniuUploadResult.getName());
                        fileUploaded.setDisplayName(qiniuUploadResult.getName());
                        fileUploaded.setRealName(qiniuUploadResult.getName());
                        // The stored file's URL is the files host plus "/" and the key the store
                        // returned.
                        fileUploaded.setUrl(Config.localize("http://files.crm.example").concat("/" + qiniuUploadResult.getKey()));
                        fileUploaded.setSize(Long.valueOf(qiniuUploadResult.getSize()));
                        fileUploaded.setFileType(fUpload.isImageType() ? "image" : "file");
                        fileUploaded.setWidth(fUpload.getWidth());
                        fileUploaded.setHeight(fUpload.getHeight());
                        fileUploaded.setQiniuUploadResult(qiniuUploadResult);
                        retFileUploadedList.add(fileUploaded);
                        index++;
                    } else {
                        dealQiniuUploadError(listener);
                        return null;
                    }
                }
                if (isUploadLog) {
                    Map<String, String> paramsLogMap = new HashMap<>();
                    paramsLogMap.put("fileAccessTypeList", fileAccessType.toString());
                    paramsLogMap.put("itemTypeList", itemType.toString());
                    paramsLogMap.put("fileKeyList", fileKey.toString());
                    paramsLogMap.put("fileNameList", fileName.toString());
                    paramsLogMap.put("fileSizeList", fileSize.toString());
                    // Later putAll calls overwrite these keys, so the caller's logParamsMap and
                    // then the first file's extra log parameters take precedence.
                    paramsLogMap.put("storeType", String.valueOf(1));

                    if (null != logParamsMap) {
                        paramsLogMap.putAll(logParamsMap);
                    }
                    if (null != uploadFiles.get(0) && null != uploadFiles.get(0).getExtraLogParam()) {
                        paramsLogMap.putAll(uploadFiles.get(0).getExtraLogParam());
                    }

                    // 上传文件的日志信息
                    RequestResult<String> logRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<?>>() {
                    }.getType(), R.string.batch_add_upload_log, paramsLogMap, null, true);

                    // A failed log request fails the whole batch, even though every file is
                    // already stored.
                    if (null == logRequestResult || !Common.HttpStatusCode.SUCCESS_OK.equals(Common.HttpStatusCode.valueOf(logRequestResult.getResultCode()))) {
                        dealQiniuUploadError(listener);
                        return null;
                    }
                }

                Result<List<FileUploaded>> result = new Result<>();
                result.setData(retFileUploadedList);
                result.setResultCode(Common.HttpStatusCode.SUCCESS_OK.getValue());

                // call() runs on a pool thread, which is never the main looper, so this path hands
                // onSucess to AsyncRun with the uploaded list.
                if (null != listener) {
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        listener.onError();
                    } else {
                        AsyncRun.run(new Runnable() {
                            public void run() {
                                listener.onSucess(retFileUploadedList);
                            }
                        });
                    }
                }
                return result;
            }
        };
        return new RequestResult<>(executorService.submit(c));
    }

    /**
     * Calls onError directly on the main thread and otherwise through AsyncRun. A null listener
     * makes it a no-op.
     */
    private void dealQiniuUploadError(final QiniuUploadListener listener) {
        if (null != listener) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                listener.onError();
            } else {
                AsyncRun.run(new Runnable() {
                    public void run() {
                        listener.onError();
                    }
                });
            }
        }
    }

    /**
     * Receives the store's reply for one file. complete is called by hand right after syncPut, and
     * getQiniuUploadResult is read straight after it.
     */
    class HbyUpCompletionHandler implements UpCompletionHandler {

        QiniuUploadResult qiniuUploadResult;
        QiniuUploadListener listener;

        public QiniuUploadResult getQiniuUploadResult() {
            return qiniuUploadResult;
        }

        public HbyUpCompletionHandler(QiniuUploadResult qiniuUploadResult, QiniuUploadListener listener) {
            this.qiniuUploadResult = qiniuUploadResult;
            this.listener = listener;
        }

        /**
         * On an OK reply with a body, the JSON is parsed into QiniuUploadResult. Otherwise the
         * listener is failed, and the result stays at the value given to the constructor.
         */
        public void complete(String key, ResponseInfo info, JSONObject res) {
            logger.debug("qiniu: complete " + key + "; " + info + "; " + res);
            if (null != info && info.isOK() && null != res) {
                qiniuUploadResult = new Gson().fromJson(res.toString(), QiniuUploadResult.class);
            } else {
                dealQiniuUploadError(listener);
            }
        }

    }

    /**
     * 错误处理
     *
     * @param listener
     * @param <T>
     */
    protected <T> void dealCheckError(final SubRequestCallback<T> listener) {
        // Reports the failure as serverFailure(null), so listeners must accept a null argument.
        if (null != listener) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                listener.serverFailure(null);
            } else {
                AsyncRun.run(new Runnable() {
                    @Override
                    public void run() {
                        listener.serverFailure(null);
                    }
                });
            }
        }
    }

    /**
     * Shows the no-network toast whether or not a listener is given, then fails the listener.
     */
    public synchronized <T> boolean checkNetwork(final SubRequestCallback<T> listener) {
        if (!PhoneUtils.isNetAvailable()) {
            Utils.showToast(R.string.net_connection_unavailable);
            dealCheckError(listener);
            return false;
        }
        return true;
    }

    public synchronized <T> boolean checkLoginCode(final SubRequestCallback<T> listener) {
        // Returns true only when a stored login has a non-empty code. A missing login returns
        // false with no navigation and no callback.
        Login loginInfo = MainApplication.getInstance().getPreferces().getLogin();
        if (null != loginInfo) {
            String token = loginInfo.getCode();
            Context context = MainApplication.getInstance().getContext();
            if (StringUtils.hasLength(token)) {
                return true;
            } else {
                // An empty code closes every tracked activity and opens PreLoginActivity with
                // operation 1. FLAG_ACTIVITY_NEW_TASK is needed because the application context is
                // used, not an activity.
                MainApplication.getInstance().removeAllActivities();
                Intent intent = new Intent(context, PreLoginActivity.class);
                intent.putExtra("operation", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        return false;
    }

}
