/*
 * Shows the QR code for one market activity and lets the user save it. onCreate reads the activity
 * id and a sign type from the intent, sets the title and tip text for the sign-in or sign-up case,
 * and asks the presenter for data. setLoadData receives the result, takes the QR and link fields
 * that match the sign type, and loads the QR image by URL, while the loading state methods drive
 * the empty view. The confirm button passes that URL and the drawable on screen to the presenter
 * for saving.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.mvp.market.bean.GenerateQRInfo;
import com.elvania.crm.mvp.market.presenter.MarketActDownloadQRPresent;
import com.elvania.crm.mvp.market.utils.CommUtils;
import com.elvania.crm.mvp.market.view.IMarketActDownloadQRView;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

public class MarketActDownloadQRActivity extends CommonActivity implements IMarketActDownloadQRView, View.OnClickListener {
    private String mActivityId;

    private MarketActDownloadQRPresent mPresent;

    private String mQrCode;

    @BindView(R.id.market_act_download_iv)
    ImageView mQRCodeIV;

    @BindView(R.id.market_confirm_tv)
    TextView mSaveLocalTv;

    @BindView(R.id.market_act_download_tv)
    TextView mDownload_tv;

    @BindView(R.id.empty_view)
    BasicEmptyView mEmptyView;

    /**
     * SIGN_IN or SIGN_UP selects the texts and QR fields; any other value leaves the layout's own
     * texts and no QR URL.
     */
    private String mSignType;

    public static final String SIGN_IN = "sign_in";

    public static final String SIGN_UP = "sign_up";

    private String mLink;

    @Override
    protected void onCreate(Bundle paramBundle) {
        // Views are bound before initView sets their text, the intent is read before initView and
        // loadData use the sign type and activity id, and the presenter exists before loadData
        // calls it.
        super.onCreate(paramBundle);
        ButterKnife.bind(this);
        mPresent = new MarketActDownloadQRPresent(this);
        // The presenter is given the activity's mCompositeSubscription to add its work to.
        mPresent.addCompositeSubscription(mCompositeSubscription);
        handleIntent(getIntent());
        initView();
        loadData();
        setOnListener();
    }

    private void handleIntent(Intent paramIntent) {
        if (paramIntent != null) {
            mActivityId = paramIntent.getStringExtra(CommUtils.INTENT_PARAM_ACTIVITY_ID);
            // The sign type comes under the plain key "sign", not one of the CommUtils keys.
            mSignType = paramIntent.getStringExtra("sign");
        }
    }

    private void initView() {
        if (SIGN_IN.equals(mSignType)) {
            mDownload_tv.setText(R.string.market_save_tips);
            getTopbarTitle().setText(R.string.market_download_qi);
        } else if (SIGN_UP.equals(mSignType)) {
            getTopbarTitle().setText(R.string.market_download_qr);
            mDownload_tv.setText(R.string.market_save_tips_up);
        }
        // The left top-bar item shows the back icon, and onTvLeftClick closes the screen.
        setTvLeft(0, R.mipmap.common_back);
    }

    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        finish();
    }

    private void setOnListener() {
        mSaveLocalTv.setOnClickListener(this);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_market_act_download_qr;
    }

    @Override
    public void showToast(String tips) {
        Utils.showToast(tips);
    }

    @Override
    public void loadData() {
        mPresent.requestData(mActivityId);
    }

    @Override
    public void loading() {
        mEmptyView.showLoading();
    }

    @Override
    public void loadNotData() {
        mEmptyView.showEmpty();
    }

    @Override
    public void loadError() {
        mEmptyView.showError();
    }

    @Override
    public void loadContent() {
        mEmptyView.showContent();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void setLoadData(GenerateQRInfo data) {

        // A null result keeps the previous QR URL, which is still reloaded below.
        if (data != null) {

            // Sign-in uses getQrCode and getLink and sign-up uses the apply variants; with any
            // other sign type mQrCode stays null.
            if (SIGN_IN.equals(mSignType)) {
                mQrCode = data.getQrCode();
                mLink = data.getLink();
            } else if (SIGN_UP.equals(mSignType)) {
                mQrCode = data.getApplyQrCode();
                mLink = data.getApplyLink();
            }

        }

        new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).considerExifParams(false)
                .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).showImageOnLoading(R.mipmap.photo_album_child_null)
                .showImageForEmptyUri(R.mipmap.photo_album_child_null).showImageOnFail(R.mipmap.photo_album_child_null);

        // show the QR code image
        ImageLoader.getInstance().displayImage(mQrCode, mQRCodeIV);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.market_confirm_tv:
            // Saves with the current URL and whatever drawable the image view holds at click time.
            mPresent.saveBitmapToLocal(mQrCode, mQRCodeIV.getDrawable());
            break;

        default:
            break;
        }

    }
}
