/*
 * Loads one approval document's detail and shows its approval state in a fragment. The document id
 * comes from the "intent_param_document_id" extra, defaulting to 0 when it is missing. A progress
 * dialog is shown while the request runs. When the stream completes, an ApprovalStateFragment
 * built from the last detail received is added to the container. The subscription is added to the
 * inherited mCompositeSubscription.
 */
package com.elvania.crm.activity.approval;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.fragment.approval.ApprovalStateFragment;
import com.elvania.crm.retrofit2.apiwrapper.ApprovalApiWrapper;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class ApprovalProcessActivity extends CommonActivity {
    private DocumentDetail mDocumentDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitle();
        initData();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_approval_process;
    }

    @Override
    protected void findView() {
        super.findView();
    }

    @Override
    protected void setListener() {
        super.setListener();
    }

    private void initTitle() {
        getTopbarTitle().setText(getString(R.string.approval_process));
        setTvLeft(0, R.mipmap.common_back);
    }

    private void initData() {
        long aprvDocumentId = getIntent().getLongExtra("intent_param_document_id", 0);
        // observeOn switches to the main thread so the dialog calls and the fragment transaction
        // run on the UI thread.
        Subscription subscription = ApprovalApiWrapper.getInstance().getDocumentDetail(aprvDocumentId, null).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<DocumentDetail>() {
            @Override
            public void onStart() {
                super.onStart();
                Utils.showDialog(ApprovalProcessActivity.this);
            }

            @Override
            public void onCompleted() {
                Utils.dismissDialog();
                // The fragment is built on completion, not in onNext, from the detail stored by
                // the last onNext. If the stream completes without emitting, it receives null.
                ApprovalStateFragment approvalStateFragment = ApprovalStateFragment.newInstance(mDocumentDetail, false);
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.fl_approval_process_container, approvalStateFragment);
                transaction.commit();
            }

            @Override
            public void onError(Throwable e) {
                // On error the dialog is dismissed and no fragment is added, so only the title bar
                // remains.
                e.printStackTrace();
                Utils.dismissDialog();
            }

            @Override
            public void onNext(DocumentDetail documentDetail) {
                mDocumentDetail = documentDetail;
            }
        });
        mCompositeSubscription.add(subscription);
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }
}
