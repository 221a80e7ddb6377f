/*
 * Binds the sign-up list screen's views to fields on a MarketActSignUpActivity and later clears
 * them. The constructor fills twelve fields from the given root view: the pull-to-refresh list,
 * empty view, search and filter controls, sort header and top bar. unbind() sets the same twelve
 * fields back to null and drops the target. Each binder clears its fields only once.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

public class MarketActSignUpActivity_ViewBinding<T extends MarketActSignUpActivity> implements Unbinder {
    /**
     * Holds the activity whose fields were filled; unbind() sets it to null, which is how a
     * repeated unbind is detected.
     */
    protected T target;

    @UiThread
    public MarketActSignUpActivity_ViewBinding(T target, View source) {
        this.target = target;

        // Each lookup finds the view by ID under source and casts it to the given class; a missing
        // view or a wrong type throws an IllegalStateException that names the quoted field.
        target.mListView = Utils.findRequiredViewAsType(source, R.id.market_sign_listview, "field 'mListView'", PullToRefreshListView.class);
        target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.market_sign_emptyview, "field 'mEmptyView'", BasicEmptyView.class);
        target.mSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'mSearch'", TextView.class);
        target.mFilterBtn = Utils.findRequiredViewAsType(source, R.id.search_filter_layout, "field 'mFilterBtn'", ImageView.class);
        target.mSortLayout = Utils.findRequiredViewAsType(source, R.id.sort_header, "field 'mSortLayout'", LinearLayout.class);
        target.mCreateTimeTv = Utils.findRequiredViewAsType(source, R.id.sort_header_update, "field 'mCreateTimeTv'", TextView.class);
        target.mUpdateTimeTv = Utils.findRequiredViewAsType(source, R.id.sort_header_create, "field 'mUpdateTimeTv'", TextView.class);
        target.mSearchLayout = Utils.findRequiredViewAsType(source, R.id.market_ll_search, "field 'mSearchLayout'", LinearLayout.class);
        target.mSearchRealLayout = Utils.findRequiredViewAsType(source, R.id.market_real_search, "field 'mSearchRealLayout'", LinearLayout.class);
        target.mSearchBtn = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'mSearchBtn'", Button.class);
        target.mSearchEditText = Utils.findRequiredViewAsType(source, R.id.xSearch, "field 'mSearchEditText'", XClearEditText.class);
        target.common_top_bar = Utils.findRequiredViewAsType(source, R.id.market_list_top_bar, "field 'common_top_bar'", LinearLayout.class);
    }

    /**
     * Subclasses that override this must call super so these fields are still released.
     */
    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second call finds target already null and fails here instead of clearing fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // Nulling the fields lets the views be collected while the activity object itself lives
        // on.
        target.mListView = null;
        target.mEmptyView = null;
        target.mSearch = null;
        target.mFilterBtn = null;
        target.mSortLayout = null;
        target.mCreateTimeTv = null;
        target.mUpdateTimeTv = null;
        target.mSearchLayout = null;
        target.mSearchRealLayout = null;
        target.mSearchBtn = null;
        target.mSearchEditText = null;
        target.common_top_bar = null;

        // Clearing target last means a call that throws partway leaves the guard above still
        // passable.
        this.target = null;
    }
}
