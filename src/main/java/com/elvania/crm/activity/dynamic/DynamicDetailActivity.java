/*
 * Shows one dynamic by id in a DynamicFragment fixed to type 16, using the same layout as the
 * other dynamic screens. With no "dynamicId" extra the activity finishes at once; the back button
 * returns RESULT_OK to the caller.
 */
package com.elvania.crm.activity.dynamic;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.fragment.DynamicFragment;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

public class DynamicDetailActivity extends CommonActivity {
    DynamicFragment dynamicFragment;
    private boolean isRefresh;

    @Override
    protected int getLayoutResID() {
        return R.layout.base_dynamic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTopbarTitle().setText(R.string.dynamic_detail);
        setTvLeft(0, R.mipmap.common_back);
        String dynamicId = getIntent().getStringExtra("dynamicId");
        isRefresh = getIntent().getBooleanExtra("isRefresh", false);
        // An empty or missing id means there is nothing to show, so the screen closes without
        // adding a fragment.
        if (StringUtils.hasLength(dynamicId)) {
            toDynamicFrament(dynamicId);
        } else {
            finish();
        }
    }

    @Override
    protected void onTvLeftClick() {
        // The result is RESULT_OK only when leaving through the top-bar back button, with no data
        // attached.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Called from every onCreate, including after recreation, so replace (not add) is used to swap
     * out any fragment the manager restored into the container instead of stacking a second one.
     */
    public void toDynamicFrament(String dynamicId) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        dynamicFragment = new DynamicFragment();
        Bundle bundle = new Bundle();
        bundle.putString("relDynamic", dynamicId);
        bundle.putInt("mDynamicType", 16);
        bundle.putBoolean("isRefresh", isRefresh);
        dynamicFragment.setArguments(bundle);
        transaction.replace(R.id.dynamic_main, dynamicFragment);
        transaction.commit();

    }

}
