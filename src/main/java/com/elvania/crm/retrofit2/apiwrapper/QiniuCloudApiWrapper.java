/*
 * Uploads local files to Qiniu cloud storage and records them on the app's server.
 * uploadQiniuCloud chains four steps. It derives file types and sizes, asks the server to check
 * storage, and uploads each file with the Qiniu SDK's blocking syncPut. It then sends one batch
 * log request with comma-joined fields and finally turns the uploaded entries into ContentFile
 * objects. An error at any step ends the chain before the later steps run. The single
 * UploadManager belongs to the one instance held by Holder.
 */
package com.elvania.crm.retrofit2.apiwrapper;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.netease.notification.FileUploaded;
import com.elvania.crm.data.constant.Config;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.elvania.crm.data.model.FileUpload;
import com.elvania.crm.data.model.QiniuUploadResult;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.QiniuUploadListener;
import com.elvania.crm.retrofit2.HttpRetrofitClient;
import com.elvania.crm.retrofit2.api.QiniuCloudApiService;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.qiniu.QiniuUploadUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 七牛请求
 */
public class QiniuCloudApiWrapper extends HttpRetrofitClient {
    /**
     * Built once in the constructor from QiniuUploadUtils.configuration(), and reused by every
     * upload.
     */
    private UploadManager uploadManager;

    private QiniuCloudApiWrapper() {
        this.uploadManager = new UploadManager(QiniuUploadUtils.configuration());
    }
    public static QiniuCloudApiWrapper getInstance(){
        return Holder.instance;
    }
    /**
     * The JVM initializes Holder only when getInstance first touches it. That makes creation of
     * the single instance lazy and thread-safe without explicit locking.
     */
    private static class Holder{
        static final QiniuCloudApiWrapper instance = new QiniuCloudApiWrapper();
    }

    public Observable<List<ContentFile>> uploadQiniuCloud(final List<FileUpload> fileUploadList, final ProgressListener progressListener) {
        // A null map means some entry lacked a file, an item type or a file name, so nothing is
        // sent or uploaded.
        Map<String, String[]> paramsMap = getCheckStaorageParams(fileUploadList);
        if (paramsMap == null) {
            return Observable.error(new IllegalArgumentException("Invalid file upload entry"));
        }

        // The string returned by the storage check is ignored. Only a successful check lets the
        // original list move on, and an error here stops the chain before any upload.
        Observable<List<FileUpload>> checkStorageObservable = getInstance().checkStorage(paramsMap.get("fileTypes"),
                paramsMap.get("fileSizes"), null)
                .flatMap(new Func1<String, Observable<List<FileUpload>>>() {
                    @Override
                    public Observable<List<FileUpload>> call(String s) {
                        return Observable.just(fileUploadList);
                    }
                });

        // Runs only after the storage check succeeds, and hands the whole list to
        // uploadQiniuServer.
        Observable<List<FileUploaded>> uploadQiniuServerObservable = checkStorageObservable.flatMap(new Func1<List<FileUpload>, Observable<List<FileUploaded>>>() {
            @Override
            public Observable<List<FileUploaded>> call(List<FileUpload> fileUploads) {
                return getInstance().uploadQiniuServer(fileUploads, progressListener);
            }
        });

        Observable<List<ContentFile>> uploadQiniuObservable = uploadQiniuServerObservable.flatMap(new Func1<List<FileUploaded>, Observable<List<ContentFile>>>() {
            @Override
            public Observable<List<ContentFile>> call(final List<FileUploaded> fileUploadeds) {

                // Five parallel lists are built in the same order, so position n in each refers to
                // the same file. For a.jpg and b.pdf, fileNameList becomes "a.jpg,b.pdf" once the
                // trailing comma is removed.
                StringBuffer fileAccessTypeList = new StringBuffer();
                StringBuffer itemTypeList = new StringBuffer();
                StringBuffer fileKeyList = new StringBuffer();
                StringBuffer fileNameList = new StringBuffer();
                StringBuffer fileSizeList = new StringBuffer();
                for (FileUploaded fileUploaded : fileUploadeds) {
                    fileAccessTypeList.append(fileUploaded.getFileAccessType()).append(",");
                    itemTypeList.append(fileUploaded.getItemType()).append(",");
                    fileKeyList.append(fileUploaded.getKey()).append(",");
                    fileNameList.append(fileUploaded.getName()).append(",");
                    fileSizeList.append(fileUploaded.getSize()).append(",");
                }
                // The length check skips the trailing-comma removal when there were no uploads,
                // because lastIndexOf would then return -1.
                if (fileAccessTypeList.length() > 0) {
                    fileAccessTypeList.deleteCharAt(fileAccessTypeList.lastIndexOf(","));
                }
                if (itemTypeList.length() > 0) {
                    itemTypeList.deleteCharAt(itemTypeList.lastIndexOf(","));
                }
                if (fileKeyList.length() > 0) {
                    fileKeyList.deleteCharAt(fileKeyList.lastIndexOf(","));
                }
                if (fileNameList.length() > 0) {
                    fileNameList.deleteCharAt(fileNameList.lastIndexOf(","));
                }
                if (fileSizeList.length() > 0) {
                    fileSizeList.deleteCharAt(fileSizeList.lastIndexOf(","));
                }

                // The store type is fixed at 1 with no extra parameters. The server's reply is
                // ignored, and only its success leads on to building the result list.
                return getInstance().batchUploadLogs(fileAccessTypeList.toString(), itemTypeList.toString(),
                        fileKeyList.toString(), fileNameList.toString(),
                        fileSizeList.toString(), 1,null)
                        .flatMap(new Func1<Object, Observable<List<ContentFile>>>() {
                            @Override
                            public Observable<List<ContentFile>> call(Object s) {
                                // Each inner Observable emits at once, so the entries keep the
                                // order of fileUploadeds. buffer(size) then gathers them into one
                                // list.
                                return Observable.from(fileUploadeds).flatMap(new Func1<FileUploaded, Observable<ContentFile>>() {
                                    @Override
                                    public Observable<ContentFile> call(FileUploaded fileUploaded) {
                                        ContentFile contentFile = new ContentFile();
                                        contentFile.setFileName(fileUploaded.getName());
                                        contentFile.setFileUrl(fileUploaded.getUrl());
                                        contentFile.setFileLength(fileUploaded.getSize());
                                        return Observable.just(contentFile);
                                    }
                                }).buffer(fileUploadeds.size());
                            }
                        });
            }
        });

        return uploadQiniuObservable;
    }

    /**
     * Returns null if any entry is null, has no file, has no item type or its file name is empty.
     * Otherwise it returns arrays "fileTypes" and "fileSizes" with one slot per file. The type is
     * the text after the last dot: "report.v2.pdf" gives "pdf", while "readme" or ".gitignore"
     * (dot at index 0) gives the string "null". The size is File.length() as text. An empty list
     * yields two empty arrays.
     */
    private Map<String, String[]> getCheckStaorageParams(List<FileUpload> uploadFiles){
        Map<String, String[]> paramsMap = null;
        String[] fileTypesArray = new String[uploadFiles.size()];
        String[] fileSizesArray = new String[uploadFiles.size()];
        if(uploadFiles != null && uploadFiles.size()>0 ) {

            int j = 0;
            for (FileUpload fileUpload : uploadFiles){
                if(fileUpload != null && fileUpload.getFile() != null && StringUtils.hasLength(fileUpload.getItemType())){
                    File uploadFile = fileUpload.getFile();

                    String fileName = uploadFile.getName();
                    int index = fileName.lastIndexOf(".");
                    if(!StringUtils.hasLength(fileName)){
                        return paramsMap;
                    }
                    fileTypesArray[j] = index > 0 ? fileName.substring(index + 1) : "null";
                    fileSizesArray[j] = String.valueOf(uploadFile.length());
                    j++;
                }else{
                    return paramsMap;
                }
            }
        }
        paramsMap = new HashMap<>();
        paramsMap.put("fileTypes", fileTypesArray);
        paramsMap.put("fileSizes", fileSizesArray);
        return paramsMap;
    }

    /**
     * 检查存储
     * 七牛
     *
     * @param fileTypes      文件类型
     * @param fileSizes      文件长度
     */
    public Observable<String> checkStorage(@NonNull String[] fileTypes, @NonNull String[] fileSizes,Map<String, String> extrasParamMap) {
        // A null extras map is replaced with an empty HashMap before the service call.
        return getService(QiniuCloudApiService.class).checkStorage(fileTypes, fileSizes,
                null == extrasParamMap ? new HashMap<String, String>() : extrasParamMap)
                .compose(applySchedulers());
    }

    /**
     * @param storeType          default 1
     */
    public Observable<Object> batchUploadLogs(@NonNull String fileAccessTypeList, @NonNull String itemTypeList, @NonNull String fileKeyList, @NonNull String fileNameList,
                                              @NonNull String fileSizeList, @NonNull int storeType, Map<String, String> extrasParamMap) {
        // As with checkStorage, null extras become an empty map. The other arguments are passed
        // through unchanged.
        return getService(QiniuCloudApiService.class).batchUploadLogs(fileAccessTypeList, itemTypeList, fileKeyList, fileNameList, fileSizeList, storeType,
                null == extrasParamMap ? new HashMap<String, String>() : extrasParamMap)
                .compose(applySchedulers());
    }

    /**
     * 上传文件到七牛服务器
     *
     * @param fileUploads      数据
     * @param progressListener 进度
     */
    public Observable<List<FileUploaded>> uploadQiniuServer(List<FileUpload> fileUploads, final ProgressListener progressListener) {
        // observeOn moves the blocking uploads onto the computation scheduler. Items arrive there
        // one at a time, so the files upload one after another. A failed upload turns into an
        // error that ends the stream. buffer emits a single list once every file has finished.
        return Observable.from(fileUploads)
                .observeOn(Schedulers.computation())
                .flatMap(new Func1<FileUpload, Observable<FileUploaded>>() {
                    @Override
                    public Observable<FileUploaded> call(FileUpload fileUpload) {
                        FileUploaded fileUploaded = upload(fileUpload, progressListener);
                        if (fileUploaded == null) {
                            return Observable.error(new IllegalStateException("File upload failed"));
                        }
                        return Observable.just(fileUploaded);
                    }
                }).buffer(fileUploads.size());
    }

    /**
     * Uploads one file under a key made from the tenant dbid, item type and file name, using the
     * locally held upload token. It returns null when the entry is null or the response gives no
     * result.
     */
    private FileUploaded upload(FileUpload fileUpload, final ProgressListener progressListener) {
        if (fileUpload == null) {
            return null;
        }

        File uploadFile = fileUpload.getFile();
        Long dbid = MainApplication.getInstance().getPreferces().getTenant().getDbid();
        String uploadToken = QiniuUploadUtils.getLocalUploadToken();
        String key = QiniuUploadUtils.createKey(dbid, fileUpload.getItemType(), uploadFile.getName());

        QiniuUploadResult qiniuUploadResult = null;
        // The handler starts with a null result. Because it cannot change the local variable, the
        // result is read back from the handler after complete().
        HbyUpCompletionHandler hbyUpCompletionHandler = new HbyUpCompletionHandler(qiniuUploadResult, null);
        UpProgressHandler upProgressHandler = new UpProgressHandler() {
            /**
             * The file store reports only the share done; the byte counts follow from the file.
             */
            @Override
            public void progress(String key, double percent) {
                // For example, a 2,000,000-byte file at 0.25 reports 500,000 of 2,000,000.
                long total = uploadFile.length();
                progress(key, percent, (int) (total * percent), (int) total);
            }

            // Progress is passed to the listener only when one was supplied.
            public void progress(String key, double percent, int currentBytes, int totalBytes) {

                if (progressListener != null) {
                    progressListener.transferred(currentBytes, totalBytes);
                }
            }
        };

        // Blocks this thread until the upload ends. The progress handler is the only non-default
        // option passed.
        ResponseInfo info = uploadManager.syncPut(uploadFile, key, uploadToken, new UploadOptions(null, null, false, upProgressHandler, null));
        // The upload ends before syncPut returns; complete() keeps the result of an OK response.
        hbyUpCompletionHandler.complete(key, info, info.response);
        qiniuUploadResult = hbyUpCompletionHandler.getQiniuUploadResult();


        // Null when the response was not OK or had no body. uploadQiniuServer turns that into an
        // error.
        if (qiniuUploadResult == null) {
            return null;
        }
        // Copies the caller's access type and item type onto the parsed result before it is
        // attached to the FileUploaded.
        qiniuUploadResult.setFileAccessType(fileUpload.getFileAccessType());
        qiniuUploadResult.setItemType(fileUpload.getItemType());

        FileUploaded fileUploaded = new FileUploaded();
        fileUploaded.setFileAccessType(fileUpload.getFileAccessType());
        fileUploaded.setKey(qiniuUploadResult.getKey());
        fileUploaded.setItemType(fileUpload.getItemType());
        fileUploaded.setName(qiniuUploadResult.getName());
        fileUploaded.setDisplayName(qiniuUploadResult.getName());
        fileUploaded.setRealName(qiniuUploadResult.getName());

        // The URL is the resource host (the server setting's, when set) followed by "/" and the storage key.
        fileUploaded.setUrl(Config.localize("http://resources.example").concat("/" + qiniuUploadResult.getKey()));
        fileUploaded.setSize(Long.valueOf(qiniuUploadResult.getSize()));
        // Entries flagged as images are typed "image"; all others are typed "file".
        fileUploaded.setFileType(fileUpload.isImageType() ? "image" : "file");
        fileUploaded.setWidth(fileUpload.getWidth());
        fileUploaded.setHeight(fileUpload.getHeight());
        fileUploaded.setQiniuUploadResult(qiniuUploadResult);

        return fileUploaded;
    }

    @Override
    public QiniuCloudApiService getService(Class serviceCls) {
        return (QiniuCloudApiService) super.getService(serviceCls);
    }


    /**
     * Collects the outcome of one upload. complete() overwrites the stored result only for an OK
     * response that has a body, so a failure leaves the value given to the constructor.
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

        @Override
        public void complete(String key, ResponseInfo info, JSONObject res) {
            // The JSON body is mapped with Gson onto QiniuUploadResult.
            if (info != null && info.isOK() && res != null) {
                qiniuUploadResult = new Gson().fromJson(res.toString(), QiniuUploadResult.class);
            }
        }

    }
}
