/*
 * Shows the device's phone contacts in a list with a letter side bar, a suspending section header
 * and a search row added as a list header. init runs a background AsyncTask that reads the
 * contacts into callContacts; onPostExecute then gives them to a single PhoneContactAdapter, which
 * is created on the first load and refilled on later ones. Tapping a row opens the dialing screen
 * for that contact. Scroll and header-scroll events are passed to an optional ScrollTabHolder
 * together with this fragment's position. The search row loads the current contacts into a
 * SearchDataSetHolder, and the SearchDataSetAccessible getters and setters read and write that
 * holder.
 */
package com.elvania.crm.activity.call;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvania.crm.activity.SearchActivity;
import com.elvania.crm.adapter.call.PhoneContactAdapter;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.call.CallContact;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.listener.pagescroll.ScrollTabHolder;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.call.CallUtil;
import com.elvania.crm.widget.ResizeLinearLayout;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.sortlist.SideBar;
import com.elvania.crm.widget.sortlist.SuspendingHeaderListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 手机联系人页面
 */
public class PhoneContactsFragment extends BaseCallFragment implements AdapterView.OnItemClickListener, SideBar.OnTouchingLetterChangedListener, PullToRefreshBase.OnRefreshListener2<ListView>, SearchDataSetAccessible<CallContact> {

    private Logger logger = LoggerFactory.getLogger(PhoneContactsFragment.class);

    private int iconId;

    private SuspendingHeaderListView pinnedHeaderListView;
    private SideBar sideBar;
    private TextView tv_show;
    private PhoneContactAdapter adapter;
    /**
     * Written on the background thread in doInBackground and read in onPostExecute and by the
     * search row's click; it stays null until the first load finishes.
     */
    private ArrayList<CallContact> callContacts;
    private Context mContext;
    /**
     * Kept so that a new load or onDestroy can cancel a task that is still running.
     */
    private AsyncTask localPhoneDatecTask;
    /**
     * Optional: every use checks it for null, and it is only set through setScrollTabHolder.
     */
    private ScrollTabHolder mHolder;
    private int fragmentPosition;
    private View searchLlayout;

    /**
     * Holds the filter and selected lists that the search screen works with through the
     * SearchDataSetAccessible methods.
     */
    private SearchDataSetHolder<CallContact> searchDataSetHolder = new SearchDataSetHolder<CallContact>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.phone_contact_list;
    }

    @Override
    public List<CallContact> getFilterDataSet() {
        return searchDataSetHolder.getFilterDataSet();
    }

    @Override
    public void setFilterDataSet(List<CallContact> filterDataSet) {
        searchDataSetHolder.setFilterDataSet(filterDataSet);
    }

    @Override
    public List<CallContact> getSelectedDataSet() {
        return searchDataSetHolder.getSelectedDataSet();
    }

    @Override
    public void setSelectedDataSet(List<CallContact> selectedDataSet) {
        searchDataSetHolder.setSelectedDataSet(selectedDataSet);
    }

    @Override
    public void clear() {
        searchDataSetHolder.clear();
    }

    @Override
    protected void findView(View contentView) {
        super.findView(contentView);
        pinnedHeaderListView = (SuspendingHeaderListView) contentView.findViewById(R.id.xlv_phone_contact);
        pinnedHeaderListView.setDefaultEmptyView();
        View susView = contentView.findViewById(R.id.text_contacts_header_index);
        // The same view is passed both as the suspending view and as its TextView, so the header
        // index view in the layout must be a TextView or this cast fails.
        pinnedHeaderListView.setSuspendingView(susView, (TextView) susView);
        pinnedHeaderListView.setOnItemClickListener(this);
        pinnedHeaderListView.setMode(PullToRefreshBase.Mode.DISABLED);
        pinnedHeaderListView.setOnRefreshListener(this);
        pinnedHeaderListView.setSelected(true);
        // Each scroll is passed on with this fragment's position so that the holder can tell which
        // tab's list moved.
        pinnedHeaderListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mHolder != null) {
                    mHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, getFragmentPosition());
                }
            }

        });

        // The search row becomes a list header at the end of findView, so header views shift every
        // adapter position.
        searchLlayout = View.inflate(getActivity(), R.layout.custom_search_pop, null);
        searchLlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("search_type", 30002);
                intent.putExtra("callingActivity", getActivity().getClass().getName());
                // The search index is set and the holder's filter set is replaced with the loaded
                // contacts only when the host is CallHistoryMainActivity; other hosts start the
                // search with nothing prepared. If loading has not finished, callContacts is still
                // null here.
                if(mContext instanceof CallHistoryMainActivity){
                    CallHistoryMainActivity activity = (CallHistoryMainActivity) mContext;
                    activity.setSearchIndex(3);
                    searchDataSetHolder.clear();
                    searchDataSetHolder.setFilterDataSet(callContacts);
                }
                getActivity().startActivity(intent);
            }
        });
        pinnedHeaderListView.setOnHeaderScrollListener(new PullToRefreshListView.OnHeaderScrollListener() {

			@Override
			public void onHeaderScroll(boolean isRefreashing, boolean istop, int value) {
				// Header scrolls are passed on only when the list is at its top.
				if (mHolder != null && istop) {
					mHolder.onHeaderScroll(isRefreashing, value, getFragmentPosition());
				}
			}
		});
        // Runs before the search row is added, so the optional placeholder sits above the search
        // row and the header count is 1 or 2.
        setListHeader();
        pinnedHeaderListView.getRefreshableView().addHeaderView(searchLlayout);
        tv_show = (TextView) contentView.findViewById(R.id.tv);
        sideBar = (SideBar) contentView.findViewById(R.id.sideBar);
        // The letter that is being touched is shown in tv_show.
        sideBar.setTextView(tv_show);
        sideBar.setShowHeader(true);
        sideBar.setOnTouchingLetterChangedListener(this);
    }

    /**
     * Shows the loading state and cancels any earlier load before starting a new one, so two tasks
     * do not both write callContacts.
     */
    private void init() {
        pinnedHeaderListView.showLoading(null);
        mContext = getActivity();
        if (localPhoneDatecTask != null) {
            localPhoneDatecTask.cancel(true);
        }
        localPhoneDatecTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // The result goes through the field rather than the task's return value.
                callContacts = CallUtil.getPhoneContacts(getActivity());
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Only a non-empty result reaches the adapter; an empty or null result ends the
                // refresh and leaves any contacts shown earlier unchanged.
                if (callContacts != null && callContacts.size() > 0) {
                    pinnedHeaderListView.onRefreshComplete(true);
                    setContactData(callContacts);
                } else {
                    pinnedHeaderListView.onRefreshComplete();
                }
                // Called after both branches.
                pinnedHeaderListView.showEmpty(null);
            }
        }.execute();
    }

    /**
     * The first non-empty load creates and attaches the adapter; later loads replace its items
     * instead of attaching a new adapter.
     */
    private void setContactData(List<CallContact> contactList) {
        if (adapter == null) {
            adapter = new PhoneContactAdapter(contactList, R.layout.call_contact_item_all);
            pinnedHeaderListView.setAdapter(adapter);
        } else {
            adapter.setItems(contactList);
        }

    }

    @Override
    public String getTitle() {
        return MainApplication.getInstance().getContext().getString(R.string.call_local_title);
    }

    @Override
    public int getIconId() {
        return iconId;
    }

    @Override
    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    // 点击事件
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions include the header views, so their count is subtracted. With a
        // placeholder and the search row, position 2 gives contact 0.
        CallContact callContact = adapter.getItem(position - pinnedHeaderListView.getRefreshableView().getHeaderViewsCount());
        if (callContact != null) {
            String callNumber = callContact.getPhone();
            Intent intent = new Intent(getActivity(), DialingActivity.class);
            intent.putExtra("calleeNbr", callNumber);// 号码
            intent.putExtra("comeFrom",CallUtil.CALL_COMEFROM_TYPE_3);
            intent.putExtra("calleeName", callContact.getName());
            // The dialing intent is launched only when the contact has a non-empty number.
            if (StringUtils.hasLength(callNumber)) {
                PhoneUtils.callHbyPhone(getActivity(), intent);
            }
        }


    }

    /**
     * true hides the side bar and false shows it; INVISIBLE keeps the space the bar takes up.
     */
    private void setSideBarStatus(boolean flag) {
        if (null != sideBar) {
            if (!flag) {
                sideBar.setVisibility(View.VISIBLE);
            } else {
                sideBar.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Passes isMeasureHeight straight to setSideBarStatus and ignores the height.
     */
    private ResizeLinearLayout.OnLinearLayoutResizeListener resizeListener = new ResizeLinearLayout.OnLinearLayoutResizeListener() {

        @Override
        public void onResize(boolean isMeasureHeight, int hegiht) {
            setSideBarStatus(isMeasureHeight);
        }
    };

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull-down reloads the whole contact list from the start.
        init();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {}

    @Override
    public void onTouchingLetterChanged(String s) {
        if (adapter != null) {
            // The arrow scrolls to position 0, which shows the header views too.
            if ("↑".equals(s)) {// 如果点击侧边栏的↑则置顶
                pinnedHeaderListView.getRefreshableView().setSelection(0);
            } else {
                //该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    // -1 means no contact falls under that letter, so the list stays where it is.
                    // Otherwise the header count is added: with 2 headers and the first "C"
                    // contact at 5, selection 7 is chosen.
                    pinnedHeaderListView.getRefreshableView().setSelection(position + pinnedHeaderListView.getRefreshableView().getHeaderViewsCount());
                }
            }
        }
    }

	@Override
	public void adjustScroll(int scrollHeight) {
		// Only a height of 0 resets the list; the reset is posted with a 10 ms delay rather than
		// run at once.
		if (scrollHeight == 0) {
			pinnedHeaderListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					pinnedHeaderListView.getRefreshableView().setSelection(0);
				}
			}, 10);
		}
	}

	@Override
	public void setFragmentPosition(int position) {
		fragmentPosition = position;

	}

	@Override
	public int getFragmentPosition() {
		return fragmentPosition;
	}

	@Override
	public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
		mHolder = scrollTabHolder;
	}

	@Override
	public void setListHeader() {
		// The placeholder is added only if the holder was set before this runs; its height equals
		// the holder's header height, so the first real row starts below the shared header.
		if (mHolder != null) {
            View placeHolderView = new LinearLayout(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, mHolder.getHeaderHeight());
            placeHolderView.setLayoutParams(params);
            pinnedHeaderListView.getRefreshableView().addHeaderView(placeHolderView);
        }

	}

	@Override
	public int getFirstVisiblePosition() {
		// The position counts header views as well as contacts.
		return pinnedHeaderListView.getRefreshableView().getFirstVisiblePosition();
	}

	@Override
    public void onDestroy() {
	    super.onDestroy();
	    // Cancelling stops onPostExecute from running, so a finished load does not touch the views
	    // after the fragment is destroyed.
	    if (localPhoneDatecTask != null) {
	        localPhoneDatecTask.cancel(true);
        }
    }
}
