/*
 * Lists tags in swipeable rows, in one of three modes chosen at construction: managing tags with
 * edit and delete actions, picking tags with check marks, or a plain preview. Selection state
 * lives in selectedTags, a copy of the tags given at construction, which row clicks and selectTag
 * calls grow or shrink. The selection is capped at three except for the customer and trail
 * modules. Deleting goes through a confirm dialog and a server request, and only on success is the
 * tag removed from all three lists, the rows refreshed and the host activity notified.
 */
package com.elvania.crm.adapter.tag;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.activity.BaseActivity;
import com.elvania.crm.activity.tag.TagCreateActivity;
import com.elvania.crm.activity.tag.TagManagerActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.task.Tag;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class TagAdapter extends SwipeLayoutAdapter {
	public static final int TYPE_TAG_SET = 1;
	public static final int TYPE_TAG_SELECT = 2;
	public static final int TYPE_TAG_PREVIEW = 3;
	private Common.Module module;
	private FragmentActivity activity;
	private ArrayList<Tag> allTags;
	private ArrayList<Tag> tags;
	private ArrayList<Tag> selectedTags;
	private int type;

	public TagAdapter(FragmentActivity activity, int type, Common.Module module, ArrayList<Tag> allTags,
			ArrayList<Tag> tags) {
		// Only the management mode gets the tag_action layout with edit and delete buttons behind
		// the swipe; the other modes get a frame layout as the action view.
		super(activity, R.layout.tag_item, type == TYPE_TAG_SET ? R.layout.tag_action : R.layout.frame_layout,
				DisplayUtil.getWindowWidth());
		this.activity = activity;
		this.type = type;
		this.module = module;
		this.allTags = allTags;
		this.tags = tags;
		if (tags != null) {
			// Shallow copy, so adding or removing selections does not change the caller's tags
			// list, though both lists share the same Tag objects.
			selectedTags = (ArrayList<Tag>) tags.clone();
		}
	}

	public void setAllTags(ArrayList<Tag> allTags) {
		this.allTags = allTags;
	}

	/**
	 * Adds tags in order and stops at the first one the limit refuses; e.g. with two already
	 * selected in a non-exempt module, a list of three adds only its first tag.
	 */
	public void selectTag(ArrayList<Tag> tags) {
		if (tags != null) {
			for (Tag tag : tags) {
				if (!selectTag(tag)) {
					break;
				}
			}
		}
	}

	/**
	 * Returns true when the tag was added; null is refused without a message, and a full selection
	 * shows a toast. Duplicates are not checked, so a tag already selected is added again.
	 */
	public boolean selectTag(Tag tag) {
		boolean flag = false;
		if (tag != null) {
			if (isAddLimitTagCount()) {
				selectedTags.add(tag);
				flag = true;
			} else if (selectedTags.size() < 3) {
				selectedTags.add(tag);
				flag = true;
			} else {
				Utils.showToast("\u6700\u591a\u53ea\u80fd\u9009\u62e9\u4e09\u4e2a\u6807\u7b7e");
			}
		}
		return flag;
	}

	public ArrayList<Tag> getSelectedTags() {
		return selectedTags;
	}

	@Override
	public int getCount() {
		return allTags != null ? allTags.size() : 0;
	}

	@Override
	public Tag getItem(int position) {
		return allTags.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void setContentView(View contentView, final int position, HorizontalScrollView parent) {
		Tag tag = getItem(position);
		if (tag != null) {
			// 设置颜色
			ImageView iv = (ImageView) contentView.findViewById(R.id.iv_color);
			// A missing color, or one that is not six characters long, is overwritten with white
			// on the Tag object itself, so parseColor below gets a six-character value.
			if (tag.getTagcolor() == null || tag.getTagcolor().length() != 6) {
				tag.setTagcolor("ffffff");
			}
			// mutate() gives this row its own drawable state, so setting the color does not
			// recolor other rows inflated from the same background resource.
			GradientDrawable gd = (GradientDrawable) iv.getBackground().mutate();
			gd.setColor(Color.parseColor("#".concat(tag.getTagcolor())));
			gd.setCornerRadius(DisplayUtil.dip2px(2));

			// 设置标签名
			TextView tvName = (TextView) contentView.findViewById(R.id.tv_name);
			tvName.setText(tag.getTagname());

			// 设置选择图标
			final ImageView ivSelect = (ImageView) contentView.findViewById(R.id.iv_select);
			switch (type) {
			case TYPE_TAG_SET:
				ivSelect.setVisibility(View.GONE);
				contentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toEditTag(position);
					}
				});
				break;
			case TYPE_TAG_SELECT:
				ivSelect.setVisibility(View.VISIBLE);
				// List.contains uses equals, so the check mark shows for any selected tag equal to
				// this one, not only for the same object.
				if (selectedTags.contains(tag)) {
					ivSelect.setImageResource(R.mipmap.checked);
				} else {
					ivSelect.setImageResource(R.mipmap.unchecked);
				}
				contentView.setOnClickListener(new OnSelcetListener(ivSelect, tag));
				break;
			case TYPE_TAG_PREVIEW:
				ivSelect.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The confirm button deletes whatever tag is at this position when it is pressed; the method
	 * returns true in every case.
	 */
	private boolean showDeleteDialog(final int position) {
		final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
		confirmDialog.setMessageText(activity.getString(R.string.task_tag_delete));
		confirmDialog.setCenter(true);
		confirmDialog.setmCancelText(activity.getString(R.string.cancel));
		confirmDialog.setShowConfirm(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				deleteTag(getItem(position));
				confirmDialog.dismiss();
			}
		});
		confirmDialog.show();
		return true;
	}

	@Override
	public void setActionView(View actionView, final int position, HorizontalScrollView parent) {
		if (actionView != null) {
			View tvEditTag = actionView.findViewById(R.id.tv_edit);
			View tvDeleteTag = actionView.findViewById(R.id.tv_delete);
			if (tvEditTag != null && tvDeleteTag != null) {
				tvEditTag.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toEditTag(position);
					}
				});

				tvDeleteTag.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDeleteDialog(position);
					}
				});
			}
		}
	}

	private void toEditTag(int position) {
		Intent intent = new Intent(activity, TagCreateActivity.class);
		// Both the extra and the request code are 1, so the started screen's result reaches the
		// host activity under code 1.
		intent.putExtra("requestCode", 1);
		intent.putExtra("module", module);
		intent.putExtra("tag", getItem(position));
		activity.startActivityForResult(intent, 1);
	}

	private void deleteTag(final Tag tag) {
		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("id", String.valueOf(tag.getTagid()));
		Utils.showDialog(activity);
		HttpRequestProxy.getInstance().request(Result.class, R.string.action_tag_delete, paramsMap,
				new SubRequestCallback<Result>() {
					@Override
					public void success(Result rt) {
						// The local lists change only after the server confirms, so a failed
						// request leaves the rows and the selection as they were and just closes
						// the progress dialog.
						allTags.remove(tag);
						tags.remove(tag);
						selectedTags.remove(tag);
						notifyDataSetChanged();
						Utils.dismissDialog();
						Utils.showToast("\u5220\u9664\u6210\u529f");

						if (activity instanceof TagManagerActivity) {
							((TagManagerActivity) activity).hasTagChange = true;
						}

						// Other screens learn of the deletion through a local broadcast carrying
						// the module and the removed tag.
						if (activity instanceof BaseActivity) {
							Bundle data = new Bundle();
							data.putSerializable("module", module);
							data.putSerializable("tag", tag);
							((BaseActivity) activity).sendBroadcastLocal("com.action.customer_tag_delete", data);
						}
					}

					@Override
					public void responseError(int errorCode, String errorMsg) {
						Utils.dismissDialog();
					}

					@Override
					public void serverFailure(RetrofitError error) {
						Utils.dismissDialog();
					}
				}, false);
	}

	private class OnSelcetListener implements View.OnClickListener {

		private ImageView ivSelect;
		private Tag tag;

		public OnSelcetListener(ImageView ivSelect, Tag tag) {
			this.ivSelect = ivSelect;
			this.tag = tag;
		}

		@Override
		public void onClick(View v) {

			// Toggles the tag. A selected tag is removed and unchecked. Otherwise it is added and
			// checked, unless a non-exempt module already has three selected, in which case a
			// toast is shown and the icon stays unchecked.
			if (selectedTags.contains(tag)) {
				selectedTags.remove(tag);
				ivSelect.setImageResource(R.mipmap.unchecked);
			} else {
				if (isAddLimitTagCount()) {
					selectedTags.add(tag);
					ivSelect.setImageResource(R.mipmap.checked);
				} else {
					if (selectedTags.size() < 3) {
						selectedTags.add(tag);
						ivSelect.setImageResource(R.mipmap.checked);
					} else {
						Utils.showToast("\u6700\u591a\u53ea\u80fd\u9009\u62e9\u4e09\u4e2a\u6807\u7b7e");
					}
				}
			}
		}
	}

	/**
	 * True for the customer and trail modules, whose selections have no three-tag limit.
	 */
	private boolean isAddLimitTagCount() {
		return Common.Module.CUSTOMER.equals(module) || Common.Module.TRAIL.equals(module);
	}

}
