/*
 * Presenter for a QR-code download screen. It asks the model for QR data for one activity id and
 * passes any non-null result to the view. It also writes a displayed QR image to the app's cache
 * folder as a JPEG on a background thread, then broadcasts a media-scan intent for the written
 * file. requestData adds its subscription to mCompositeSubscription, a field that
 * addCompositeSubscription replaces.
 */
package com.elvania.crm.mvp.market.presenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.elvania.crm.mvp.market.bean.GenerateQRInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.model.IMarketActDownloadQRModel;
import com.elvania.crm.mvp.market.model.impl.MarketDownloadQRModelImpl;
import com.elvania.crm.mvp.market.view.IMarketActDownloadQRView;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class MarketActDownloadQRPresent extends BasePresenterImpl{

    private IMarketActDownloadQRView mView;
    private IMarketActDownloadQRModel mModel;

    public MarketActDownloadQRPresent(IMarketActDownloadQRView view){
        mView = view;
        // The model is given this presenter, so the model and presenter hold references to each
        // other.
        mModel = new MarketDownloadQRModelImpl(this);
    }

    /**
     * 请求服务器获得数据
     * @param activityId
     */
    public void requestData(String activityId) {
        // Example: an activityId of null gives the map {"activityId": ""}.
        Map<String, String> mParamsMap = fixedSignParamsMap(activityId);
        Subscription subscription = mModel.requestQRCode(mParamsMap,new onLoadCompleteListener<GenerateQRInfo>() {
            @Override
            public void loadComplete(GenerateQRInfo qrInfo) {
                // A null result is dropped, and the view is left unchanged.
                if(qrInfo != null) {
                    mView.setLoadData(qrInfo);
                }
            }
        });
        // Holding the subscription in the shared composite lets its owner cancel all pending
        // requests in one call.
        mCompositeSubscription.add(subscription);
    }

    /**
     * 获得一个map对象
     * @param activityId
     * @return
     */
    private Map<String, String> fixedSignParamsMap(String activityId) {
        Map<String, String> map = new HashMap<>();

        // Null becomes an empty string, so the map always carries exactly one key.
        map.put("activityId", activityId == null ? "" : activityId);

        return map;
    }

    /**
     * 对二维码进行本地保存
     * @param drawable
     */
    public void saveBitmapToLocal(final String imgUrl, Drawable drawable) {
        // The drawable must be a BitmapDrawable; any other type throws ClassCastException here,
        // before the URL is checked.
        BitmapDrawable bd = (BitmapDrawable)drawable;
        final Bitmap currentQRBitmap = bd.getBitmap();

        if (!TextUtils.isEmpty(imgUrl)) {
            final int imgNameIndex = imgUrl.lastIndexOf("/");

            // File writing and compression run on a new thread, so the caller returns at once; the
            // toast and the broadcast are also issued from this thread.
            Thread mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String path =  FileUtils.getHbyDataDir() + "/cache" + imgUrl.substring(imgNameIndex, imgUrl.length());
                    File file = new File(path);

                    try {
                        if (!file.exists()) {
                            file.createNewFile();
                        }

                        // Opening the stream truncates an existing file, so saving the same URL
                        // twice overwrites the earlier image.
                        FileOutputStream fos = new FileOutputStream(path);

                        currentQRBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Utils.showToast("已成功保存在：" + file.getAbsolutePath());

                    //发送系统广播，更新图片相册
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    // A file URI is broadcast so the media scanner indexes the saved image and it
                    // appears in the photo gallery.
                    Uri uri = Uri.fromFile(file);
                    intent.setData(uri);
                    mView.getContext().sendBroadcast(intent);
                }
            });
            mThread.start();
        }
    }

    @Override
    public void addCompositeSubscription(CompositeSubscription compositeSubscription) {
        // This replaces the inherited composite, so later requestData calls add to the caller's
        // composite.
        this.mCompositeSubscription = compositeSubscription;
    }
}
