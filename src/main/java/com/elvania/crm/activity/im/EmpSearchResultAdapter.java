/*
 * ListView adapter for employee search results that reuses the recent-conversation row with its
 * content area hidden, showing each employee's icon and display name with the keyword highlighted.
 * In SearchMode.ALL it shows at most three rows; other modes show all of them.
 */
package com.elvania.crm.activity.im;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.data.model.Employee;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.saas.crm.R;

import java.util.List;
import java.util.Locale;

public class EmpSearchResultAdapter extends BaseAdapter {
	private Context context;
	private List<Employee> items;

	/**
	 * Replaces the list reference only; the caller must call notifyDataSetChanged for the view to
	 * update, and the same holds for setKeyword.
	 */
	public void setItems(List<Employee> items) {
		this.items = items;
	}

	private IMSearchActivity.SearchMode mode;
	private String keyword;

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public EmpSearchResultAdapter(Context context, List<Employee> items, IMSearchActivity.SearchMode mode,
			String keyword) {
		this.context = context;
		this.items = items;
		this.mode = mode;
		this.keyword = keyword;
	}

	@Override
	public int getCount() {
		// Null items give 0 rows; in ALL mode 5 employees give 3 rows, in other modes 5 give 5.
		return items != null ? (mode == IMSearchActivity.SearchMode.ALL  && items.size() > 3 ?  3 : items.size()) : 0;
	}

	@Override
	public Employee getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.im_recent_conversation_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Employee item = getItem(position);

		UserIconUtil.displayUserIcon(item.getId(), holder.icon, true);

		String displayName = item.getDisplayName();
		// Case-insensitive search for the first match in the default locale; keyword must not be
		// null. For "Zhang Wei" and "wei", index is 6 and the span covers 6 to 9.
		int index = displayName.toLowerCase(Locale.getDefault()).indexOf(this.keyword.toLowerCase(Locale.getDefault()));

		SpannableString sp = new SpannableString(displayName);
		// 高亮名称中匹配的关键字
		if (index >= 0) {
			sp.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.dark_blue)), index, index
					+ keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		holder.name.setText(sp);

		return convertView;
	}

	class ViewHolder {
		ImageView icon;
		TextView name;
		LinearLayout contentArea;

		ViewHolder(View convertView) {
			icon = (ImageView) convertView.findViewById(R.id.conversation_image);
			name = (TextView) convertView.findViewById(R.id.conversation_name);
			contentArea = (LinearLayout) convertView.findViewById(R.id.ll_content_area);
			// The content area is hidden because search rows show only the icon and name.
			contentArea.setVisibility(View.GONE);
		}
	}
}
