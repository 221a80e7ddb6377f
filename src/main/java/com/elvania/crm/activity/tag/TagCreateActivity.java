/*
 * Form for creating a tag or editing one, chosen by the "requestCode" extra with TagActivity's
 * codes. Create mode starts a fresh Tag with a random palette color; edit mode fills the form from
 * the passed tag. The color is picked from a bottom dialog grid of twelve swatches, and the chosen
 * hex string lives in the color view's tag until save reads it. Save validates the name, posts an
 * add or update request, and on success returns the server's tag in the "tag" extra and broadcasts
 * the change.
 */
package com.elvania.crm.activity.tag;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.tag.ColorSelecterAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.task.Tag;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import retrofit.RetrofitError;

/**
 * 标签创建和编辑
 * 
 */
public class TagCreateActivity extends CommonActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView> {
	/**
	 * 0, the default when the extra is missing, equals REQUEST_CODE_ADD, so a missing extra means
	 * create.
	 */
	private int requestCode;

	/**
	 * Tag being edited, or the fresh one made in create mode; null only in edit mode when no "tag"
	 * extra came in.
	 */
	private Tag tag;

	private EditText etName;

	private ImageView ivColor;

	private LinearLayout llColor;

	/**
	 * Built on first use and reused afterwards.
	 */
	private Dialog colorSelector;

	private TextView tvSave;

	private Common.Module module;

	/**
	 * Twelve hex colors without '#', paired by index with pressed and handed to
	 * ColorSelecterAdapter for the grid.
	 */
	private final String[] enabled = new String[] { "cc528f", "f2616f", "f29d61", "edda5f", "7cc24e", "56b347",
			"4ec291", "5cbae6", "579ad9", "384a8c", "533d99", "843d99" };

	private final String[] pressed = new String[] { "d675a5", "f5818c", "f5b181", "f1e17f", "96ce71", "78c26c",
			"71cea7", "7dc8eb", "79aee1", "606ea3", "7564ad", "9d64ad" };

	@Override
	protected int getLayoutResID() {
		return R.layout.tag_create;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTvLeft(0, R.mipmap.common_back);
		Intent intent = getIntent();
		requestCode = intent.getIntExtra("requestCode", 0);
		module = (Common.Module) intent.getSerializableExtra("module");
		tag = (Tag) intent.getSerializableExtra("tag");
		switch (requestCode) {
		case TagActivity.REQUEST_CODE_ADD:
			getTopbarTitle().setText(R.string.tag_create);
			tag = new Tag();
			// Gives a new tag a starting color from the enabled palette, so the swatch and save
			// have a value before the user picks one.
			tag.setTagcolor(enabled[new Random().nextInt(enabled.length - 1)]);
			break;
		case TagActivity.REQUEST_CODE_EDIT:
			getTopbarTitle().setText(R.string.tag_edit);
			break;
		default:
			break;
		}
		// Skipped only when edit mode got no tag; the swatch then keeps its layout background and
		// has no color tag.
		if (tag != null) {
			etName.setText(tag.getTagname());
			// The hex string is kept as the view's tag; save reads it back from here and the
			// picker overwrites it.
			ivColor.setTag(tag.getTagcolor());
			GradientDrawable drawable = new GradientDrawable();
			// Stored colors lack the '#' that Color.parseColor needs; a malformed value makes it
			// throw IllegalArgumentException.
			drawable.setColor(Color.parseColor("#".concat(tag.getTagcolor())));
			drawable.setCornerRadius(DisplayUtil.dip2px(2.0F));
			ivColor.setBackgroundDrawable(drawable);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches no child view consumes hide the soft keyboard.
		ViewHelper.hideKeyboard(etName);
		return super.onTouchEvent(event);
	}

	@Override
	protected void findView() {
		super.findView();
		etName = (EditText) findViewById(R.id.et_name);
		ivColor = (ImageView) findViewById(R.id.iv_color);
		llColor = (LinearLayout) findViewById(R.id.ll_color);
		tvSave = (TextView) findViewById(R.id.tv_save);
	}

	@Override
	protected void setListener() {
		super.setListener();
		llColor.setOnClickListener(this);
		tvSave.setOnClickListener(this);
	}

	/**
	 * 添加新标签
	 * 
	 * @param tagName
	 * @param tagcolor
	 */
	private void addTag(final Common.Module module, String tagName, String tagcolor) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("module", module.getName());
		paramsMap.put("tagname", tagName);
		paramsMap.put("tagcolor", tagcolor);
		showDialog();
		HttpRequestProxy.getInstance().request(Tag.class, R.string.action_tag_add, paramsMap,
				new SubRequestCallback<Tag>() {
					@Override
					public void success(Tag tag) {
						if (tag != null) {
							// The response carries its id in id; copying it into tagid lets
							// TagActivity sort and match the new tag like loaded ones.
							tag.setTagid(tag.getId());
							dismissDialog();
							Intent data = new Intent();
							// Read as the "tag" extra by TagActivity and TagManagerActivity under
							// REQUEST_CODE_ADD.
							data.putExtra("tag", tag);
							setResult(RESULT_OK, data);
							finish();
							Bundle bundle = new Bundle();
							bundle.putSerializable("tag", tag);
							bundle.putSerializable("module", module);
							// finish() does not end this method, so the broadcast still goes out
							// after the result is set.
							sendBroadcastLocal("com.action.customer_tag_add", bundle);
						}
					}

					@Override
					public void responseError(int resultCode, String errorMessage) {
						dismissDialog();
						Utils.showToast(errorMessage);
					}

					@Override
					public void serverFailure(RetrofitError error) {
						dismissDialog();
					}
				}, false);
	}

	/**
	 * 修改标签
	 * 
	 * @param tagid
	 * @param tagName
	 * @param tagcolor
	 */
	private void updateTag(final Common.Module module, String tagid, String tagName, String tagcolor) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("module", module.getName());
		paramsMap.put("id", tagid);
		paramsMap.put("tagname", tagName);
		paramsMap.put("tagcolor", tagcolor);
		showDialog();
		HttpRequestProxy.getInstance().request(Tag.class, R.string.action_tag_update, paramsMap,
				new SubRequestCallback<Tag>() {
					@Override
					public void success(Tag tag) {
						if (tag != null) {
							tag.setTagid(tag.getId());
							Intent data = new Intent();
							data.putExtra("tag", tag);
							setResult(RESULT_OK, data);
							Bundle bundle = new Bundle();
							bundle.putSerializable("tag", tag);
							bundle.putSerializable("module", module);
							// Edits are announced under their own action before the screen closes.
							sendBroadcastLocal("com.action.customer_tag_edit", bundle);
							finish();
							dismissDialog();
						}
					}

					@Override
					public void responseError(int resultCode, String errorMessage) {
						dismissDialog();
						// Server-side errors show the server's message; transport failures only
						// close the dialog.
						Utils.showToast(errorMessage);
					}

					@Override
					public void serverFailure(RetrofitError error) {
						dismissDialog();
					}
				}, false);
	}

	@Override
	protected void onTvLeftClick() {
		finish();
	}

	@Override
	public void onBackPressed() {
		onTvLeftClick();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_color:
			showColorSelector();
			break;
		case R.id.tv_save:
			String tagname = etName.getText().toString().trim();
			String tagcolor = (String) ivColor.getTag();
			// The name is checked after trimming: empty or longer than ten characters is rejected
			// with a toast and nothing is sent.
			if (tagname.equals("")) {
				showToast("请填写标签名称");
			} else if (tagname.length() > 10) {
				showToast("标签名称不能大于10个字符");
			} else {
				switch (requestCode) {
				case TagActivity.REQUEST_CODE_ADD:
					countTag(module, "b_newCustomerLabel");
					addTag(module, tagname, tagcolor);
					break;
				case TagActivity.REQUEST_CODE_EDIT:
					// Editing needs a known tagid; without one, save does nothing.
					if (tag != null && tag.getTagid() != null) {
						countTag(module, "b_modifyCustomerLabel");
						String tagid = String.valueOf(tag.getTagid());
						updateTag(module, tagid, tagname, tagcolor);
					}
					break;
				default:
					break;
				}
			}
			break;
		default:
			break;
		}
	}

	private void showColorSelector() {
		if (colorSelector == null) {
			// Six 40dp swatches per row with seven equal gaps: for a 1080 px window where
			// dip2px(40) is 120, SPACING = (1080 - 720) / 7 = 51 and PADDING = 47.
			final int SPACING = (DisplayUtil.getWindowWidth() - DisplayUtil.dip2px(40.0F) * 6) / 7;
			final int PADDING = SPACING - 4;
			colorSelector = new Dialog(this, R.style.customDialog);
			GridView gridView = new GridView(this);
			gridView.setSelector(android.R.color.transparent);
			gridView.setCacheColorHint(android.R.color.transparent);
			gridView.setBackgroundColor(Color.WHITE);
			gridView.setGravity(Gravity.CENTER);
			gridView.setPadding(PADDING, PADDING, PADDING, PADDING);
			gridView.setHorizontalSpacing(SPACING);
			gridView.setVerticalSpacing(SPACING);
			gridView.setNumColumns(6);
			gridView.setAdapter(new ColorSelecterAdapter(this, enabled, pressed));
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (colorSelector.isShowing()) {
						colorSelector.dismiss();
					}
					ColorSelecterAdapter adapter = (ColorSelecterAdapter) parent.getAdapter();
					String color = adapter.getItem(position);
					// Relies on onCreate having installed a GradientDrawable background; only its
					// color changes, so the rounded corners stay.
					GradientDrawable drawable = (GradientDrawable) ivColor.getBackground();
					drawable.setColor(Color.parseColor("#".concat(color)));
					ivColor.setTag(color);
				}
			});
			// The dialog spans the full window width and sits at the bottom of the screen.
			colorSelector.setContentView(gridView, new AbsListView.LayoutParams(DisplayUtil.getWindowWidth(), AbsListView.LayoutParams.WRAP_CONTENT));
			colorSelector.getWindow().setGravity(Gravity.BOTTOM);
		}
		colorSelector.show();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	}

	private void countTag(Common.Module module, String enventId) {
		if (Common.Module.CUSTOMER.equals(module)) {

		} else if (Common.Module.CUSTOMER_HIGHSEA.equals(module)) {

		}
	}
}
