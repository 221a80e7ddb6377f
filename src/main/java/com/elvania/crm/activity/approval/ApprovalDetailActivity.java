/*
 * Shows one approval document in a three-page pager (detail, opinions, state) above a bottom bar
 * of action buttons built from the operations the server allows. On create it reads the document
 * id and flow name from the intent, then loadData fetches the DocumentDetail. onNext only stores
 * the result; onCompleted then uses it to set the follow icon, build the bottom bar and rebuild
 * all three fragments. The top-right button toggles follow state on the first page and starts a
 * new opinion on the second, and each successful toggle reloads the document. Action buttons open
 * the operate or edit screen with request code 0, and an OK result from either finishes this
 * screen with OK as well.
 */
package com.elvania.crm.activity.approval;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.task.TaskChildrenFragment;
import com.elvania.crm.adapter.task.MyFragmentPageAdapter;
import com.elvania.crm.data.constant.ApprovalConstant;
import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.data.model.approval.Order;
import com.elvania.crm.fragment.approval.ApprovalDetailFragment;
import com.elvania.crm.fragment.approval.ApprovalOpinionFragment;
import com.elvania.crm.fragment.approval.ApprovalStateFragment;
import com.elvania.crm.listener.SimpleFaceChangeListener;
import com.elvania.crm.retrofit2.HttpRetrofitClient;
import com.elvania.crm.retrofit2.apiwrapper.ApprovalApiWrapper;
import com.elvania.crm.task.FunctionUpgradeTask;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.util.approval.ApprovalUtils;
import com.elvania.crm.widget.ParentViewPager;
import com.elvania.crm.widget.SlidingTabIndicator;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class ApprovalDetailActivity extends CommonActivity implements View.OnClickListener, IApprovalOperate {
	/**
	 * Document id read from the intent, defaulting to 0 when the extra is missing. It is passed to
	 * the detail request, the opinion fragment and both follow-up screens.
	 */
	private Long orderId;

	private Context mContext;

	private ParentViewPager mViewPager;

	private MyFragmentPageAdapter mAdapter;

	private ArrayList<Fragment> fragments;

	private ApprovalDetailFragment mDetailFragment;

	private ApprovalOpinionFragment mOpinionFragment;

	private ApprovalStateFragment mStateFragment;

	private SlidingTabIndicator mIndicator;

	/**
	 * Held so that a new follow request can cancel one still running before it starts;
	 * unAttentionSubscription does the same for unfollow.
	 */
	private Subscription attentionSubscription;

	/**
	 * Flow name from the intent, forwarded to the edit screen as its template name.
	 */
	private String flowName;

	private Subscription unAttentionSubscription;

	/**
	 * Container of the action buttons. It is hidden when the document allows no operations or
	 * while an opinion is being edited.
	 */
	private View bottomBar;

	/**
	 * Each button below is shown only when its operation appears in the document's list. The
	 * divider line after a button is hidden when that operation is last in the list.
	 */
	@BindView(R.id.approval_turn)
	TextView btnTurn;

	@BindView(R.id.approval_backspace)
	TextView btnBackSpace;

	@BindView(R.id.approval_pass)
	TextView btnPass;

	@BindView(R.id.approval_reject)
	TextView btnReject;

	@BindView(R.id.approval_modify)
	TextView btnModify;

	@BindView(R.id.approval_handling)
	TextView btnHandling;

	@BindView(R.id.approval_handled)
	TextView btnHandled;

	@BindView(R.id.approval_confirm)
	TextView btnConfirm;

	@BindView(R.id.approval_line_backspace)
	View lineBackSpace;

	@BindView(R.id.approval_line_turn)
	View lineTurn;

	@BindView(R.id.approval_line_reject)
	View lineReject;

	@BindView(R.id.approval_line_pass)
	View linePass;

	@BindView(R.id.approval_line_modify)
	View lineModify;

	@BindView(R.id.approval_line_handling)
	View lineHandling;

	@BindView(R.id.approval_line_handled)
	View lineHandled;

	/**
	 * Pass, turn, back, veto, handling, handled and confirm all open the same operate screen and
	 * differ only in the enum passed as its type extra.
	 */
	@OnClick(R.id.approval_pass)
	void onClickPass() {
		goToOperateActivity(ApprovalConstant.OperateStatusEnum.PASS);
	}

	@OnClick(R.id.approval_turn)
	void onClickTurn() {
		goToOperateActivity(ApprovalConstant.OperateStatusEnum.TURN);
	}

	@OnClick(R.id.approval_backspace)
	void onClickBackSpace() {
		goToOperateActivity(ApprovalConstant.OperateStatusEnum.BACK);
	}

	@OnClick(R.id.approval_reject)
	void onClickReject() {
		goToOperateActivity(ApprovalConstant.OperateStatusEnum.VETO);
	}

	/**
	 * Opens the create screen in edit mode instead of the operate screen. If the load has not
	 * finished, documentDetail is null and the veto flag and detail extras are left out.
	 */
	@OnClick(R.id.approval_modify)
	void onClickModify() {
		goToEditActivity(orderId, flowName, documentDetail);
	}

	@OnClick(R.id.approval_handling)
	void onClickHandling() {
		goToOperateActivity(ApprovalConstant.OperateStatusEnum.HANDLING);
	}

	@OnClick(R.id.approval_handled)
	void onClickHandled() {
		goToOperateActivity(ApprovalConstant.OperateStatusEnum.HANDLED);
	}

	@OnClick(R.id.approval_confirm)
	void onClickConfirm() {
		goToOperateActivity(ApprovalConstant.OperateStatusEnum.CONFIRM);
	}

	private String action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binds the annotated buttons and lines so that initBottomBar can change their visibility
		// once the load completes.
		ButterKnife.bind(this);
		initData();
	}

	@Override
	public void onClick(View v) {
	}

	private TextView mReason;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is used for both the operate and the edit screens, so a successful result
		// from either finishes this screen and passes OK on to its caller.
		if (resultCode == Activity.RESULT_OK && requestCode == 0) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	private void initData() {
		setTvLeft(0, R.mipmap.common_back);
		getTvRightNext().setVisibility(View.GONE);

		Intent intent = getIntent();
		if (intent != null) {
			// A missing id extra gives 0, which is still sent to the server by loadData.
			orderId = intent.getLongExtra("intent_param_document_id", 0);
			action = intent.getStringExtra("intent_param_action");
			flowName = intent.getStringExtra("intent_param_flow_name");
		}
		getTopbarTitle().setText(getResources().getString(R.string.approval_apply_detail));
		mContext = this;
		loadData();
	}

	private DocumentDetail documentDetail;

	/**
	 * Last status stored by setReason and read by the page listener to build a status title. It
	 * starts at 0, which getStatusName maps to an empty name, so page titles are used until it is
	 * set.
	 */
	private int checkStatus;

	public void refreshData() {
		loadData();
	}

	/**
	 * Delivers on the main thread. All view updates wait for onCompleted, which reads the stored
	 * documentDetail. Each call rebuilds the pager through showDetail, so follow toggles and
	 * cancelled edits recreate all three fragments.
	 */
	private void loadData() {
		Subscription subscription = ApprovalApiWrapper.getInstance()
		        .getDocumentDetail(orderId, null)
		        .observeOn(AndroidSchedulers.mainThread())
		        .subscribe(new Subscriber<DocumentDetail>() {

			        @Override
			        public void onStart() {
				        super.onStart();
				        Utils.showDialog(ApprovalDetailActivity.this);
			        }

			        @Override
			        public void onCompleted() {
				        Utils.dismissDialog();
				        // Value 1 from getIsAttention means followed; the follow icon is only
				        // shown while the first page is current.
				        if (mViewPager.getCurrentItem() == 0 && documentDetail != null) {
					        setTvRightNextDraw(documentDetail.getIsAttention() == 1 ? R.mipmap.homepage_focus : R.mipmap.homepage_unfocus);
					        getTvRightNext().setVisibility(View.VISIBLE);
				        }
				        // When nothing was loaded, initBottomBar receives null and hides the bar.
				        List<ApprovalConstant.OperateStatusEnum> operateStatus = null;
				        if (documentDetail != null)
					        operateStatus = documentDetail.getOperateStatus();
				        initBottomBar(operateStatus);
				        showDetail();
			        }

			        @Override
			        public void onError(Throwable e) {
				        // Only API errors with code 999666 start the upgrade task; other errors
				        // just close the dialog. On error showDetail is not called, so the pager
				        // keeps whatever it showed before.
				        if (e instanceof HttpRetrofitClient.APIException) {
					        String code = ((HttpRetrofitClient.APIException) e).getCode();
					        String message = ((HttpRetrofitClient.APIException) e).getErrorMessage();
					        if (Integer.valueOf(code) == 999666) {
						        new FunctionUpgradeTask(mContext, message).execute();
					        }
				        }
				        Utils.dismissDialog();
			        }

			        @Override
			        public void onNext(DocumentDetail d) {
				        documentDetail = d;

			        }
		        });
		// Kept in mCompositeSubscription alongside the follow requests.
		mCompositeSubscription.add(subscription);

	}

	/**
	 * Acts only on documents whose getRelBusinessType is 1. A non-empty status name gives a title
	 * of display name, "的(", status name, ")", then the name; for example, checkStatus 4 with
	 * display name A and name B gives "A的(终止)B". An empty name falls back to the detail title. The
	 * argument is not stored in the checkStatus field.
	 */
	public void setTopBarTitle(int checkStatus) {
		if (documentDetail != null) {
			if (documentDetail.getRelBusinessType() == 1) {
				String statusName = getStatusName(checkStatus);
				String title;
				if (TextUtils.isEmpty(statusName))
					title = getResources().getString(R.string.approval_apply_detail);
				else
					title = documentDetail.getDisplayName() + "的(" + statusName + ")" + documentDetail.getName();
				getTopbarTitle().setText(title);
			}
		}

	}

	/**
	 * Hides every button first, so a reload removes operations that are no longer allowed, then
	 * shows each listed one labelled with its enum description. For example, [PASS, VETO] shows
	 * pass with its line visible and veto with its line hidden.
	 */
	private void initBottomBar(List<ApprovalConstant.OperateStatusEnum> operateStatuses) {
		if (operateStatuses == null || operateStatuses.size() <= 0) {
			bottomBar.setVisibility(View.GONE);
			return;
		} else {
			bottomBar.setVisibility(View.VISIBLE);
		}
		btnTurn.setVisibility(View.GONE);
		btnBackSpace.setVisibility(View.GONE);
		btnPass.setVisibility(View.GONE);
		btnReject.setVisibility(View.GONE);
		btnModify.setVisibility(View.GONE);
		btnHandling.setVisibility(View.GONE);
		btnHandled.setVisibility(View.GONE);
		btnConfirm.setVisibility(View.GONE);
		// isLast is recomputed for every index, so only the final entry in the list hides its
		// divider.
		int len = operateStatuses.size();
		boolean isLast = false;
		for (int i = 0; i < len; i++) {
			if (i == len - 1)
				isLast = true;
			else
				isLast = false;
			ApprovalConstant.OperateStatusEnum operateStatusEnum = operateStatuses.get(i);
			switch (operateStatusEnum) {
				case TURN:
					btnTurn.setVisibility(View.VISIBLE);
					btnTurn.setText(operateStatusEnum.getDescription());

					lineTurn.setVisibility(isLast ? View.GONE : View.VISIBLE);
					break;

				case BACK:
					btnBackSpace.setVisibility(View.VISIBLE);
					btnBackSpace.setText(operateStatusEnum.getDescription());

					lineBackSpace.setVisibility(isLast ? View.GONE : View.VISIBLE);
					break;

				case PASS:
					btnPass.setVisibility(View.VISIBLE);
					btnPass.setText(operateStatusEnum.getDescription());

					linePass.setVisibility(isLast ? View.GONE : View.VISIBLE);
					break;

				case VETO:
					btnReject.setVisibility(View.VISIBLE);
					btnReject.setText(operateStatusEnum.getDescription());

					lineReject.setVisibility(isLast ? View.GONE : View.VISIBLE);
					break;

				case MODIFY:
					btnModify.setVisibility(View.VISIBLE);
					btnModify.setText(operateStatusEnum.getDescription());
					lineModify.setVisibility(isLast ? View.GONE : View.VISIBLE);
					break;

				case HANDLING:
					btnHandling.setVisibility(View.VISIBLE);
					btnHandling.setText(operateStatusEnum.getDescription());

					lineHandling.setVisibility(isLast ? View.GONE : View.VISIBLE);
					break;

				case HANDLED:
					btnHandled.setVisibility(View.VISIBLE);
					btnHandled.setText(operateStatusEnum.getDescription());

					lineHandled.setVisibility(isLast ? View.GONE : View.VISIBLE);
					break;

				// Confirm has no divider line to toggle.
				case CONFIRM:
					btnConfirm.setVisibility(View.VISIBLE);
					btnConfirm.setText(operateStatusEnum.getDescription());
					break;

				default:
					break;
			}
		}
	}

	@Override
	protected void findView() {
		super.findView();
		mViewPager = (ParentViewPager) findViewById(R.id.viewpager);
		// Index 1 is the opinion page in the list that showDetail builds.
		mViewPager.setFaceCurrentItem(1);
		mIndicator = (SlidingTabIndicator) findViewById(R.id.indicator);
		bottomBar = findViewById(R.id.bottom_bar);
		mReason = (TextView) findViewById(R.id.tv_reason);
	}

	/**
	 * Page 0 toggles follow state and does nothing until the detail has loaded. Page 1 asks the
	 * opinion fragment for a new opinion. Page 2 does nothing; onPageScrolled hides the button
	 * there.
	 */
	@Override
	protected void onTvRightNextClick() {
		int position = mViewPager.getCurrentItem();
		if (position == 0) {
			if (documentDetail != null)
				if (documentDetail.getIsAttention() == 1) {
					unAttentionDocument(documentDetail.getId());
				} else {
					attentionDocument(documentDetail.getId());
				}

		} else if (position == 1) {
			mOpinionFragment.newOpinion();
		}

	}

	@Override
	protected void onTvLeftClick() {
		finish();
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.approval_detail_base;
	}

	/**
	 * Stores checkStatus for the page listener. For 3 and 4 it shows a reason line of status name,
	 * "原因：" and the remark; for example, 3 gives "作废原因：" followed by the remark. Other values
	 * leave mReason unchanged. For 3 and 4 documentDetail must already be loaded.
	 */
	public void setReason(int checkStatus) {
		this.checkStatus = checkStatus;
		if (checkStatus == 3 || checkStatus == 4) {
			mReason.setVisibility(View.VISIBLE);
			mReason.setText(getStatusName(checkStatus) + "原因：" + documentDetail.getRemark());
		}
	}

	/**
	 * Maps 2, 3, 4 and 6 to status names. Any other value returns an empty string, which callers
	 * treat as having no status title.
	 */
	public String getStatusName(int checkStatus) {
		String status = "";
		if (checkStatus == 3) {
			status = "作废";
		} else if (checkStatus == 4) {
			status = "终止";
		} else if (checkStatus == 6) {
			status = "变更";
		} else if (checkStatus == 2) {
			status = "新建";
		}
		return status;
	}

	/**
	 * Success reloads the document so the icon reflects the new state. Failure shows a toast and
	 * closes the screen, whereas unAttentionDocument keeps the screen open. There is no observeOn
	 * here, so callbacks run on whichever thread the wrapper's observable emits on.
	 */
	private void attentionDocument(long documentId) {
		if (attentionSubscription != null && !attentionSubscription.isUnsubscribed())
			attentionSubscription.unsubscribe();
		attentionSubscription = ApprovalApiWrapper.getInstance()
		        .attentionDocument(documentId, null)
		        .subscribe(new Subscriber<Object>() {

			        @Override
			        public void onStart() {
				        super.onStart();
				        Utils.showDialog(ApprovalDetailActivity.this);
			        }

			        @Override
			        public void onCompleted() {
				        Utils.dismissDialog();
				        ApprovalDetailActivity.this.loadData();
			        }

			        @Override
			        public void onError(Throwable e) {
				        Utils.dismissDialog();
				        ApprovalUtils.showExceptionToast(e);
				        ApprovalDetailActivity.this.finish();
			        }

			        @Override
			        public void onNext(Object o) {
			        }
		        });
		mCompositeSubscription.add(attentionSubscription);
	}

	/**
	 * Mirrors attentionDocument. Success reloads the document; failure only shows the toast.
	 */
	private void unAttentionDocument(long documentId) {
		if (unAttentionSubscription != null && !unAttentionSubscription.isUnsubscribed())
			unAttentionSubscription.unsubscribe();
		unAttentionSubscription = ApprovalApiWrapper.getInstance()
		        .unAttentionDocument(documentId, null)
		        .subscribe(new Subscriber<Object>() {

			        @Override
			        public void onStart() {
				        super.onStart();
				        Utils.showDialog(ApprovalDetailActivity.this);
			        }

			        @Override
			        public void onCompleted() {
				        Utils.dismissDialog();
				        loadData();
			        }

			        @Override
			        public void onError(Throwable e) {
				        Utils.dismissDialog();
				        ApprovalUtils.showExceptionToast(e);
			        }

			        @Override
			        public void onNext(Object o) {
			        }
		        });
		mCompositeSubscription.add(unAttentionSubscription);
	}

	/**
	 * Creates new fragments and a new adapter on every call. The order detail, opinion, state
	 * matches the titles array and the page indices 0, 1 and 2 used by the right-button handler
	 * and the listener below.
	 */
	private void showDetail() {
		fragments = new ArrayList<Fragment>();
		mDetailFragment = ApprovalDetailFragment.newInstance(documentDetail);
		mOpinionFragment = ApprovalOpinionFragment.newInstance(orderId);
		// The edit listener hides the bottom bar while an opinion is edited and reloads the
		// document when editing is cancelled.
		mOpinionFragment.setOnEditChangeListener(new MyOnEditChangeListener());
		mOpinionFragment.setOnFaceChange(new SimpleFaceChangeListener(this, mViewPager));
		mStateFragment = ApprovalStateFragment.newInstance(documentDetail, true);
		fragments.add(mDetailFragment);
		fragments.add(mOpinionFragment);
		fragments.add(mStateFragment);
		String[] titles = { getResources().getString(R.string.approval_apply_detail),
		        getResources().getString(R.string.approval_opinion), getString(R.string.approval_state) };
		mAdapter = new MyFragmentPageAdapter(getSupportFragmentManager(), mViewPager, fragments, Arrays.asList(titles));
		mViewPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mViewPager);
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// When relBusinessType is 1 and checkStatus has a name, the status title replaces
				// the page title on every page; otherwise each page shows its own title. Changing
				// page also retracts the keyboard.
				String title = "";
				String statusName = getStatusName(checkStatus);
				if (documentDetail != null && documentDetail.getRelBusinessType() == 1
				        && !TextUtils.isEmpty(statusName)) {
					title = documentDetail.getDisplayName() + "的(" + statusName + ")" + documentDetail.getName();
				} else {
					switch (position) {
						case 0:
							title = getResources().getString(R.string.approval_apply_detail);
							break;

						case 1:
							title = getResources().getString(R.string.approval_opinion);
							break;

						case 2:
							title = getResources().getString(R.string.approval_state);
							break;

						default:
							break;
					}
				}
				getTopbarTitle().setText(title);
				ViewHelper.retractKeyboard(ApprovalDetailActivity.this);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Runs during scrolling, where position is the leftmost visible page. Page 0 shows
				// the follow icon, but only once loaded; page 1 shows the add icon; any other page
				// hides the button.
				if (position == 0) {
					if (documentDetail != null) {
						setTvRightNextDraw(documentDetail.getIsAttention() == 1 ? R.mipmap.homepage_focus
						        : R.mipmap.homepage_unfocus);
						getTvRightNext().setVisibility(View.VISIBLE);
					}
				} else if (position == 1) {
					setTvRightNextDraw(R.mipmap.common_add);

					getTvRightNext().setVisibility(View.VISIBLE);
				} else
					getTvRightNext().setVisibility(View.GONE);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	/**
	 * The enum goes in as a Serializable extra under "type", together with orderId, and request
	 * code 0 routes the result to onActivityResult.
	 */
	private void goToOperateActivity(ApprovalConstant.OperateStatusEnum operateStatusEnum) {
		Intent i = new Intent(this, ApprovalOperateActivity.class);
		i.putExtra("type", operateStatusEnum);
		i.putExtra("orderId", orderId);
		startActivityForResult(i, 0);
	}

	private void goToEditActivity(long documentId, String name, DocumentDetail documentDetail) {
		Intent i = new Intent(this, ApprovalCreateActivity.class);
		i.putExtra("is_edit", true);
		i.putExtra("approval_temple_name", name);
		i.putExtra("document_id", documentId);
		if (documentDetail != null) {
			// is_veto is true only when the document state equals the VETO state value.
			i.putExtra("is_veto", ApprovalConstant.ApproveDocumentStateEnum.VETO.getValue() == documentDetail.getState() ? true : false); // 是否审批驳回的状态
			i.putExtra("document_detail", documentDetail);
		}
		startActivityForResult(i, 0);
	}

	/**
	 * Both callbacks do nothing here; this screen gets its document from loadData.
	 */
	@Override
	public void onLoadSuccess(Order order) {

	}

	@Override
	public void onLoadFail() {

	}

	/**
	 * Ties opinion editing to the bottom bar: editing hides it, and cancelling reloads the
	 * document, which rebuilds the bar and the pager.
	 */
	class MyOnEditChangeListener implements TaskChildrenFragment.OnEditChangeListener {

		@Override
		public void beforeEdit() {
			bottomBar.setVisibility(View.GONE);
		}

		@Override
		public void afterCancelEdit() {
			loadData();
		}
	}
}
