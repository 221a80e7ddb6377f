/*
 * Presenter for a share screen. It reads the clipboard, checks a URL with regexUrl, and asks the
 * model for a market's existing QR data; when there is none, it sends the view to the
 * QR-generation screen. It can request a new QR code, save the shown image to the cache folder as
 * a JPEG, and open a share dialog through a ShareHelper. Model callbacks deliver results, and the
 * presenter turns them into view calls; showLoading, showContent and showError only forward state
 * to the view.
 */
package com.elvania.crm.mvp.market.presenter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.elvania.crm.mvp.market.bean.GenerateQRInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.model.IMarketActShareModel;
import com.elvania.crm.mvp.market.model.impl.MarketActShareModelImpl;
import com.elvania.crm.mvp.market.view.IMacketActShareView;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ShareHelper;
import com.elvania.crm.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MarketActSharePresenter {
    public static final String regexUrl = "(https?|ftp|file)://[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]";

    private IMacketActShareView mView;
    private IMarketActShareModel mModel;

    private ShareHelper mHelper;

    public MarketActSharePresenter(IMacketActShareView view){
        mView = view;
        mModel = new MarketActShareModelImpl(this);
    }

    /**
     * 对保存的图片相册进行本地保存
     * @param drawable
     */
    public void saveBitmapToLocal(final String imgUrl, Drawable drawable) {
        BitmapDrawable bd = (BitmapDrawable)drawable;
        final Bitmap currentQRBitmap = bd.getBitmap();

        if (!TextUtils.isEmpty(imgUrl)) {
            final int imgNameIndex = imgUrl.lastIndexOf("/");

            Thread mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The path is built as in the QR download presenter: the URL's last segment,
                    // with its slash, is appended to "<data dir>/cache". A URL with no slash
                    // throws inside this thread.
                    String path =  FileUtils.getHbyDataDir() + "/cache" + imgUrl.substring(imgNameIndex, imgUrl.length());
                    File file = new File(path);

                    try {
                        if (!file.exists()) {
                            file.createNewFile();
                        }

                        FileOutputStream fos = new FileOutputStream(path);

                        currentQRBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Utils.showToast("保存成功");

                    //发送系统广播，更新图片相册
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(file);
                    intent.setData(uri);
                    mView.getContext().sendBroadcast(intent);
                }
            });
            mThread.start();
        }
    }

    /**
     * 获得剪切板内容
     * @return
     */
    public String getClipboardInfo() {
        // Only the first clip item is read. Null is returned when there is no clip, when the clip
        // has no items, or when the first item has no text.
        ClipboardManager cm = (ClipboardManager)(mView.getContext().getSystemService(Context.CLIPBOARD_SERVICE));
        ClipData clipData = cm.getPrimaryClip();
        String url = null;

        if (clipData != null && clipData.getItemCount() > 0) {
            // 剪切板内容可能不是文本
            CharSequence text = clipData.getItemAt(0).getText();
            if (text != null)
                url = text.toString();
        }

        return url;
    }

    /**
     * 检查用户输入的Url是否合格
     * @param inputText
     * @return
     */
    public boolean checkInputInfo(String inputText) {
        boolean matches = false;

        // Both failure paths show a different toast and return false, so callers only need to
        // check the result.
        if (!TextUtils.isEmpty(inputText)) {
            matches = inputText.matches(regexUrl);
            if (!matches ) Utils.showToast("您输入的url有误，请检查后再试");
        } else {
            Utils.showToast("请输入要分享的url");
        }

        return matches;
    }

    /**
     * 请求服务器获得数据
     * @param marketId
     */
    public void requestData(String marketId) {

        mModel.requestDataForList(marketId,new onLoadCompleteListener<GenerateQRInfo>() {
            @Override
            public void loadComplete(GenerateQRInfo data) {
                // A null result is read as meaning no QR code exists yet, so the view moves to the
                // generation screen instead of showing an error.
                if(data!= null)
                    mView.setListData(data);
                else
                    jumpToGenerateRQ();
            }
        });
    }

    /**
     * 跳转到生成二维码界面
     */
    private void jumpToGenerateRQ() {
        mView.jumpToGenerateRQ();
    }

    /**
     * 分享二维码的链接
     * @param helper
     * @param shareUrl
     * @param marketName
     */
    public void shareLink(ShareHelper helper,String shareUrl, String marketName) {
        // Java string concatenation turns a null marketName or display name into the text "null"
        // in the dialog.
        helper.showRegisterDialog("[" + marketName + "]即将举行，盛况空前","您的好朋友[" + DataUtils.getDisplayName() + "]诚挚邀请您参加此次活动",shareUrl);
    }

    public void showLoading() {
        mView.loading();
    }

    public void showContent() {
        mView.loadContent();
    }

    public void showError() {
        mView.loadError();
    }

    /**
     * 生成二维码 网络请求
     *
     * @param marketId
     * @param urlString
     */
    public void generateQRCodeReq(String marketId, String urlString) {
        // The model takes the URL first and the market id second, the reverse of this method's
        // parameter order.
        mModel.generateRQCodeReq(urlString, marketId,new onLoadCompleteListener<GenerateQRInfo>(){
            @Override
            public void loadComplete(GenerateQRInfo data) {
                // Success shows a toast and reuses setListData, the same view path as requestData.
                // A null result calls loadNotData rather than moving to the generation screen.
                if(data != null){
                    Utils.showToast("生成成功");
                    mView.setListData(data);
                }else{
                    mView.loadNotData();
                }
            }
        });
    }
}
