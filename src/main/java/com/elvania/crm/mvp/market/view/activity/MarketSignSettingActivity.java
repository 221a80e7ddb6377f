/*
 * Lets the user choose which sign-in fields are selected and in what order, then returns the
 * selected list to the caller. The selected and unselected CustomItem lists arrive as serializable
 * extras, and a placeholder item is appended to the selected list and kept last. A swipe-menu
 * delete moves an item to the unselected list, while the add dialog moves one back in front of the
 * placeholder. Long-press drag reorders every item except the first two and the placeholder.
 * Saving strips the placeholder and returns the list with RESULT_OK.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.DialogItemWithColorAdapter;
import com.elvania.crm.adapter.DialogItemWithColorAdapter.ItemWithColor;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.mvp.market.adapter.MenuAdapter;
import com.elvania.crm.mvp.market.callback.OnItemClickListener;
import com.elvania.crm.mvp.market.callback.OnItemTouchListener;
import com.elvania.crm.mvp.market.decoration.ListViewDecoration;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.crm.widget.swipe.Closeable;
import com.elvania.crm.widget.swipe.OnSwipeMenuItemClickListener;
import com.elvania.crm.widget.swipe.SwipeMenu;
import com.elvania.crm.widget.swipe.SwipeMenuCreator;
import com.elvania.crm.widget.swipe.SwipeMenuItem;
import com.elvania.crm.widget.swipe.SwipeMenuRecyclerView;
import com.elvania.crm.widget.swipe.touch.OnItemMoveListener;
import com.elvania.crm.widget.swipe.touch.OnItemMovementListener;
import com.elvania.crm.widget.swipe.touch.OnItemStateChangedListener;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 签到设置页面
 */
public class MarketSignSettingActivity extends CommonActivity implements View.OnClickListener {

	/**
	 * Extra keys shared by the launching intent and the result intent; SIGN_SELECT_LIST carries
	 * the selected list in both directions.
	 */
	public static String SIGN_SELECT_LIST = "sign_select_list";
	public static String SIGN_UNSELECT_LIST = "sign_unselect_list";
	public static String SIGN_IS_EDIT = "sign_is_edit";

	@BindView(R.id.market_sign_empty_view)
	RelativeLayout mEmptyView;
	/**
	 * Selected items in display order, ending with the placeholder added in getIntentData. The
	 * adapter is built on this same list, so every change here is followed by a notify call.
	 */
	private List<CustomItem> mList;
	private List<CustomItem> mUnSelectList;
	private Activity mContext;
	private MenuAdapter mMenuAdapter;

	@BindView(R.id.market_sign_setting_detail)
	SwipeMenuRecyclerView swipeMenuRecyclerView;

	/**
	 * getIntentData always leaves this true, so the edit-only setup in initView always runs.
	 */
	private boolean isEdit = true;

	private OnItemMovementListener onItemMovementListener = new OnItemMovementListener() {
		@Override
		public int onDragFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			// Zero flags mean the item cannot be dragged. With the vertical LinearLayoutManager
			// built in initView the result is UP|DOWN; in a list of five, positions 2 and 3 get it
			// and positions 0, 1 and 4 get 0.
			int flags = 0;
			//前两项和最后一项不可拖动
			if (viewHolder.getAdapterPosition() != 0 && viewHolder.getAdapterPosition() != 1
					&& viewHolder.getAdapterPosition() != mList.size() - 1) {
				RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
				if (layoutManager instanceof LinearLayoutManager) {
					LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
					flags = linearLayoutManager.getOrientation() == OrientationHelper.HORIZONTAL
							? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
							: ItemTouchHelper.UP | ItemTouchHelper.DOWN;
				}
			}

			return flags;
		}

		@Override
		public int onSwipeFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			//这里取消了侧滑
			return 0;
		}
	};

	private OnItemMoveListener onItemMoveListener = new OnItemMoveListener() {
		@Override
		public boolean onItemMove(int fromPosition, int toPosition) {
			//前两项和最后一项不参与移动
			if (fromPosition != 0 && fromPosition != 1 && toPosition != 0 && toPosition != 1)
			{
				if (fromPosition != mList.size() - 1 && toPosition != mList.size() - 1) {
					Collections.swap(mList, fromPosition, toPosition);
					mMenuAdapter.notifyItemMoved(fromPosition, toPosition);
					// Long-press drag goes back off after each accepted move; onItemTouch and
					// onSelectedChanged turn it on again.
					swipeMenuRecyclerView.setLongPressDragEnabled(false); // 关闭拖拽。
				}
			}
			return true;
		}

		@Override
		public void onItemDismiss(int position) {
		}
	};

	private OnItemStateChangedListener onItemStateChangedListener = new OnItemStateChangedListener() {
		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
			switch (actionState) {
			case ItemTouchHelper.ACTION_STATE_IDLE:
				swipeMenuRecyclerView.setLongPressDragEnabled(false);
				break;
			case ItemTouchHelper.ACTION_STATE_DRAG:
				swipeMenuRecyclerView.setLongPressDragEnabled(true);
				break;
			default:
				break;
			}
		}
	};

	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick() {
			addExtraItem(mUnSelectList);
		}
	};

	private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
		@Override
		public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
			int width = getResources().getDimensionPixelSize(R.dimen.slidingmenu_y_offset);

			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			// Only view types other than 1 get the delete item, so rows of type 1 have an empty
			// right menu. The item's width comes from a dimension resource and its height fills
			// the row.
			if (viewType != 1) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(mContext).setText("删除").setTextColor(Color.WHITE)
						.setBackgroundDrawable(R.drawable.sign_swipe_selector).setTextSize(18).setWidth(width)
						.setHeight(height);
				swipeRightMenu.addMenuItem(deleteItem);
			}
		}
	};
	private OnItemTouchListener onitemTouchListener = new OnItemTouchListener() {
		@Override
		public void onItemTouch(int position, MotionEvent event) {
			// Drag is enabled for the length of a press the adapter reports and disabled on
			// release; any other action leaves the flag as it is.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				swipeMenuRecyclerView.setLongPressDragEnabled(true);
				break;
			}
			case MotionEvent.ACTION_UP: {
				swipeMenuRecyclerView.setLongPressDragEnabled(false);
				break;
			}
			default:
				break;
			}
		}
	};
	private OnSwipeMenuItemClickListener menuItemClickListener = new OnSwipeMenuItemClickListener() {
		@Override
		public void onItemClick(Closeable closeable, int adapterPosition, int menuPosition, int direction) {
			// 先关闭菜单
			closeable.smoothCloseMenu();
			// The item is added to the unselected list before it leaves mList, so the add dialog
			// can offer it again.
			mUnSelectList.add(mList.get(adapterPosition));
			mList.remove(adapterPosition);
			mMenuAdapter.notifyItemRemoved(adapterPosition);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ButterKnife.bind(this);

		mContext = this;

		// Intent data must be read before initView, which passes mList and isEdit to the adapter
		// and the decoration.
		getIntentData(getIntent());

		initView();
	}

	private void getIntentData(Intent intent) {
		// A missing extra gives null; only the selected list is replaced by an empty list below,
		// and the casts are unchecked.
		mList = (List<CustomItem>) intent.getSerializableExtra(SIGN_SELECT_LIST);
		mUnSelectList = (List<CustomItem>) intent.getSerializableExtra(SIGN_UNSELECT_LIST);
		isEdit = intent.getBooleanExtra(SIGN_IS_EDIT, true);

		//始终为可编辑模式
		isEdit = true;
		if (mList == null) {
			mList = new ArrayList<>();
		}

		if (isEdit) {
			// The placeholder has id -999 and no swipe menu. It stays at the end because inserts
			// go before it, and saving removes it.
			CustomItem item = new CustomItem();
			item.setId(-999L);
			item.setHasSwipeMenu(false);
			mList.add(item);
		}

	}

	private void initView() {
		setTvLeft(0, R.mipmap.common_back);
		getTopbarTitle().setVisibility(View.VISIBLE);

		getTopbarTitle().setText(R.string.market_sign_setting_title);

		if (isEdit) {
			setTvRightNextText(R.string.common_save);
		}

		LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
		swipeMenuRecyclerView.setLayoutManager(mLinearLayoutManager);
		swipeMenuRecyclerView.setHasFixedSize(true);
		swipeMenuRecyclerView.setItemAnimator(new DefaultItemAnimator());
		swipeMenuRecyclerView.addItemDecoration(new ListViewDecoration(isEdit));
		mMenuAdapter = new MenuAdapter(mList, isEdit);
		// The swipe menu, delete handling, drag and add-click listeners are attached only when
		// isEdit is true.
		if (isEdit) {
			// 设置监听器。
			swipeMenuRecyclerView.setSwipeMenuCreator(swipeMenuCreator);
			swipeMenuRecyclerView.setSwipeMenuItemClickListener(menuItemClickListener);
			mMenuAdapter.setOnItemTouchListener(onitemTouchListener);
			mMenuAdapter.setOnItemClickListener(mOnItemClickListener);

			swipeMenuRecyclerView.setOnItemMoveListener(onItemMoveListener);
			swipeMenuRecyclerView.setOnItemMovementListener(onItemMovementListener);
			swipeMenuRecyclerView.setOnItemStateChangedListener(onItemStateChangedListener);
		}

		swipeMenuRecyclerView.setLongPressDragEnabled(false); // 关闭拖拽。

		swipeMenuRecyclerView.setAdapter(mMenuAdapter);

	}

	@Override
	protected int getLayoutResID() {
		return R.layout.market_sign_setting_layout;
	}

	@Override
	protected void onTvRightNextClick() {
		super.onTvRightNextClick();
		//多减一个无用的对象
		mList.remove(mList.size() - 1);
		Intent intent = new Intent();
		intent.putExtra(SIGN_SELECT_LIST, (Serializable) mList);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onTvLeftClick() {
		super.onTvLeftClick();
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.market_sign_add_more:
			addExtraItem(mUnSelectList);
			break;

		default:
			break;
		}
	}

	private void addExtraItem(final List<CustomItem> unSelectList) {
		final List<ItemWithColor> itemWithColors = new ArrayList<>();

		// A null or empty unselected list shows a toast instead of a dialog.
		if (unSelectList != null && unSelectList.size() > 0) {
			// The not-written row goes first, so dialog rows sit one place after their
			// unSelectList index: with three unselected items the dialog has four rows.
			addNullSel(itemWithColors);
			for (int i = 0; i < unSelectList.size(); i++) {
				DialogItemWithColorAdapter.ItemWithColor model = new ItemWithColor(unSelectList.get(i).getLable(),
						R.color.dialog_bg_normal);
				itemWithColors.add(model);
			}
			final ListDialog mDialog = new ListDialog(this);
			mDialog.setAdapter(new DialogItemWithColorAdapter(this, itemWithColors));
			mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The shift turns a tap on row 0 into -1, which the check below rejects, so
					// that row only closes the dialog. With three items, a tap on row 2 picks
					// unSelectList index 1.
					position = unSelectList.size() < itemWithColors.size() ? position - 1 : position;
					if (unSelectList.size() > 0 && position >= 0) {
						// Inserting at mList.size() - 1 keeps the placeholder last. The removal
						// uses mUnSelectList, the same list both callers pass in as unSelectList.
						mList.add(mList.size() - 1, unSelectList.get(position));
						mUnSelectList.remove(position);
						mMenuAdapter.notifyDataSetChanged();
					}
					mDialog.dismiss();
				}
			});
			mDialog.show();
		} else {
			Utils.showToast(R.string.combbox_no_items);
		}
	}

	private void addNullSel(List<ItemWithColor> itemWithColors) {
		DialogItemWithColorAdapter.ItemWithColor model = new ItemWithColor(getResources()
				.getString(R.string.not_write), R.color.dialog_bg_normal);
		itemWithColors.add(model);
	}

}
