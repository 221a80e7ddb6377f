/*
 * Reuses TagActivity's list as a management screen: rows are not selectable, the settings icon and
 * confirm bar are not shown, and tags added or edited in TagCreateActivity are merged straight
 * into the lists. hasTagChange and createdTags record what happened, so that leaving hands the
 * changes to TagActivity's REQUEST_CODE_SETTING branch and broadcasts the new full list.
 */
package com.elvania.crm.activity.tag;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.task.Tag;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签管理
 *
 */
public class TagManagerActivity extends TagActivity {
	/**
	 * Set by any add or edit; decides whether leaving reports a result.
	 */
	public boolean hasTagChange;
	/**
	 * Tags created here, returned so TagActivity can mark them selected.
	 */
	private ArrayList<Tag> createdTags;

	public TagManagerActivity() {
		createdTags = new ArrayList<Tag>();
	}

	@Override
	protected boolean isSelectable() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Tag tag = null;
			switch (requestCode) {
			case REQUEST_CODE_ADD:
				tag = (Tag) data.getSerializableExtra("tag");
				if (tag != null) {
					hasTagChange = true;
					createdTags.add(tag);
					allTags.add(0, tag);
					showData(false);
					listView.getRefreshableView().setSelection(0);
				}
				break;
			case REQUEST_CODE_EDIT:
				tag = (Tag) data.getSerializableExtra("tag");
				if (tag != null) {
					hasTagChange = true;
					// The edit is copied in place into each list, so entries in both allTags and
					// tags show it.
					updateTag(tag, allTags);
					updateTag(tag, tags);
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	}

	private void updateTag(Tag from, List<Tag> toList) {
		if (from != null && toList != null) {
			for (Tag to : toList) {
				// Entries are matched by tagid; a null tagid matches nothing.
				if (from.getTagid() != null && from.getTagid().equals(to.getTagid())) {
					to.setTagid(from.getTagid());
					to.setTagname(from.getTagname());
					to.setTagcolor(from.getTagcolor());
				}
			}
		}
	}

	@Override
	protected void showButton() {
		setTvRightNextDraw(R.mipmap.common_add);
		getTopbarTitle().setText(R.string.tag_manager);
	}

	@Override
	protected void onTvLeftClick() {
		// Without changes no result is set, so the caller gets RESULT_CANCELED and keeps its
		// lists.
		if (hasTagChange) {
			Intent resultData = new Intent();
			resultData.putExtra("allTags", allTags);
			resultData.putExtra("tags", tags);
			resultData.putExtra("createdTags", createdTags);
			setResult(RESULT_OK, resultData);
			Bundle tagData = new Bundle();
			tagData.putSerializable("module", module);
			tagData.putSerializable("allTags", allTags);
			sendBroadcastLocal("com.action.customer_tag_refresh", tagData);
		}
		finish();
	}

	/**
	 * Only the first request code is used; with none, the screen opens without a result.
	 */
	public static void toMe(FragmentActivity from, ArrayList<Tag> allTags, ArrayList<Tag> tags, Common.Module fromModule, Integer... requestCode) {
		Intent intent = new Intent(from, TagManagerActivity.class);
		intent.putExtra("allTags", allTags);
		intent.putExtra("tags", tags);
		intent.putExtra("module", fromModule);
		if (requestCode != null && requestCode.length > 0) {
			from.startActivityForResult(intent, requestCode[0]);
		} else {
			from.startActivity(intent);
		}
	}
}
