/*
 * Lets the user turn a pasted or typed URL into a QR code for a market, then save the code or
 * share its link. Two panels share the screen, and setShowIsListOrCreate leaves one of them
 * visible: the generation form or the result panel with the QR image and link. onCreate reads
 * marketId and marketName and asks the presenter for data. jumpToGenerateRQ opens the form, and
 * setListData fills and shows the result panel. Saving and sharing use the URLs last set by
 * setListData.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.mvp.market.bean.GenerateQRInfo;
import com.elvania.crm.mvp.market.presenter.MarketActSharePresenter;
import com.elvania.crm.mvp.market.view.IMacketActShareView;
import com.elvania.crm.util.ShareHelper;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

public class MarketActShareActivity extends CommonActivity implements View.OnClickListener, IMacketActShareView {

    @BindView(R.id.market_act_share_qr_layout)
    RelativeLayout mShowListLayout;

    @BindView(R.id.market_act_share_generate_layout)
    RelativeLayout mGenerateLayout;

    @BindView(R.id.market_act_share_paste_Tv)
    TextView mPasteTv;

    @BindView(R.id.market_act_share_btn)
    Button mGenerateActBtn;

    @BindView(R.id.market_act_share_re_generate_tv)
    TextView mReGenerateQRTv;

    @BindView(R.id.market_act_share_save_qr_btn)
    Button mSaveQRbtn;

    @BindView(R.id.market_act_share_link_btn)
    Button mShareLinkBtn;

    @BindView(R.id.market_act_share_et)
    EditText mEditUrl;

    @BindView(R.id.market_act_share_empty_view)
    BasicEmptyView mEmptyView;

    @BindView(R.id.market_act_share_qr_iv)
    ImageView mRQIv;

    @BindView(R.id.market_act_share_url_tv)
    TextView mShareURLTv;

    private MarketActSharePresenter mPresenter;

    private ShareHelper mHelper;

    /**
     * Link and QR image URL from the last setListData call; they are null until it runs and are
     * passed as they are to share and save.
     */
    private String currentShareUrl;

    private String currentShareImgUrl;

    private String marketId;

    private String marketName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        // The intent is read before loadData, which sends marketId to the presenter.
        handleIntent(getIntent());
        mHelper = new ShareHelper(this);

        mPresenter = new MarketActSharePresenter(this);
        initView();
        loadData();
    }

    private void handleIntent(Intent intent) {
        marketId = intent.getStringExtra("marketId");
        marketName = intent.getStringExtra("marketName");
    }

    private void loadData() {
        mPresenter.requestData(marketId);
    }

    private void initView() {
        getTopbarTitle().setText("\u5206\u4eab\u6d3b\u52a8");
        setTvLeft(0, R.mipmap.common_back);

        mGenerateActBtn.setOnClickListener(this);
        mPasteTv.setOnClickListener(this);
        mShareLinkBtn.setOnClickListener(this);
        mReGenerateQRTv.setOnClickListener(this);
        mSaveQRbtn.setOnClickListener(this);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.market_act_share_layout;
    }

    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.market_act_share_paste_Tv:
            // Only non-empty clipboard text replaces the input, through setData.
            String currentClipData = mPresenter.getClipboardInfo();
            setData(currentClipData);
            break;
        case R.id.market_act_share_btn:
            handlehandleGenerateRQCode(mEditUrl.getText().toString());
            break;
        case R.id.market_act_share_save_qr_btn:
            mPresenter.saveBitmapToLocal(currentShareImgUrl, mRQIv.getDrawable());
            break;
        case R.id.market_act_share_link_btn:
            mPresenter.shareLink(mHelper, currentShareUrl, marketName);
            break;
        case R.id.market_act_share_re_generate_tv:
            // Clears the input and shows the form for a new URL; the old URLs stay in the fields
            // until setListData replaces them.
            mEditUrl.setText("");
            setShowIsListOrCreate(true);
            break;
        default:
            break;
        }
    }

    /**
     * The presenter validates the text first, and generation is requested with the market id only
     * when checkInputInfo returns true.
     */
    private void handlehandleGenerateRQCode(String urlString) {
        if (mPresenter.checkInputInfo(urlString)) {
            mPresenter.generateQRCodeReq(urlString, marketId);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * true shows only the form and false only the result panel; each call leaves exactly one of
     * the two visible.
     */
    private void setShowIsListOrCreate(boolean isCreate) {
        if (isCreate) {
            mGenerateLayout.setVisibility(View.VISIBLE);
            mShowListLayout.setVisibility(View.GONE);
        } else {
            mGenerateLayout.setVisibility(View.GONE);
            mShowListLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setData(String currentClipData) {
        if (!TextUtils.isEmpty(currentClipData)) {
            mEditUrl.setText(currentClipData);
            // The cursor moves to the end of the pasted text.
            mEditUrl.setSelection(mEditUrl.length());
        }
    }

    @Override
    public void loading() {
        // Loading shows the progress dialog; each finished state closes it before it sets the
        // empty view.
        showDialog();
    }

    @Override
    public void loadNotData() {
        dismissDialog();
        mEmptyView.showEmpty();
    }

    @Override
    public void loadError() {
        dismissDialog();
        mEmptyView.showError();
    }

    @Override
    public void loadContent() {
        dismissDialog();
        mEmptyView.showContent();
    }

    @Override
    public void jumpToGenerateRQ() {
        setShowIsListOrCreate(true);
    }

    @Override
    public void setListData(GenerateQRInfo data) {
        // Stores both URLs for the save and share buttons, then shows the result panel, the link
        // text and the QR image.
        currentShareImgUrl = data.getQrCode();
        currentShareUrl = data.getLink();
        setShowIsListOrCreate(false);

        mShareURLTv.setText(currentShareUrl);
        ImageLoader.getInstance().displayImage(currentShareImgUrl, mRQIv);

    }

}
