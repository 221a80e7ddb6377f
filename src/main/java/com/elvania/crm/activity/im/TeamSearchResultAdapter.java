/*
 * Lists teams matched by a search keyword, colouring the keyword inside each team name and inside
 * a comma-joined line of matching member names. Rows follow the map's key order, and each team's
 * value list decides whether the member line is shown. In ALL search mode only the first three
 * teams are listed; other modes show every team.
 */
package com.elvania.crm.activity.im;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.nimlib.sdk.team.model.Team;
import com.elvania.crm.util.ImageUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TeamSearchResultAdapter extends BaseAdapter {

    private Context context;

    /**
     * Each team maps to the member names that matched; an empty list hides the member line.
     */
    private Map<Team, List<String>> items;

    /**
     * Must be non-null when rows are bound, since getView calls indexOf and length on it.
     */
    private String keyword;

    private IMSearchActivity.SearchMode mode;

    public void setItems(Map<Team, List<String>> items) {
        this.items = items;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public TeamSearchResultAdapter(Context context, Map<Team, List<String>> items,
            IMSearchActivity.SearchMode mode, String keyword) {
        this.context = context;
        this.items = items;
        this.mode = mode;
        this.keyword = keyword;
    }

    @Override
    public int getCount() {
        // The three-row cap applies only in ALL mode; e.g. five matching teams give 3 rows in ALL
        // mode and 5 in any other mode.
        return items != null ? ((mode == IMSearchActivity.SearchMode.ALL && items.size() > 3) ? 3 : items.size()) : 0;
    }

    @Override
    public Team getItem(int position) {
        // Copies the key set into an array on every call, so position must be below the team count
        // and order follows the map's iteration order.
        Team[] teams = new Team[] {};
        teams = items.keySet().toArray(teams);
        return teams[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.im_recent_conversation_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Team item = getItem(position);
        ImageUtil.loadImage("drawable://" + R.mipmap.icon_im_group,
                holder.icon, 12, R.mipmap.icon_im_group, R.mipmap.icon_im_group,
                R.mipmap.icon_im_group, null);

        String teamName = item.getName();
        // Only the first occurrence is coloured, and matching is case-sensitive; e.g. name "Sales
        // Team" with keyword "Team" gives index 6 and colours the span 6..10.
        int temp = teamName.indexOf(keyword);
        if (temp >= 0 && temp + keyword.length() <= teamName.length()) {
            SpannableString s = new SpannableString(teamName);
            s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.dark_blue)),
                    temp,
                    temp
                            + keyword.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.name.setText(s);
        } else {
            holder.name.setText(teamName);
        }
        // A list must exist for every team key, since its size is read without a null check.
        List<String> members = items.get(item);
        if (members.size() > 0) {
            holder.contentArea.setVisibility(View.VISIBLE);
            String content = "包含：";
            List<ColorIndex> indexs = new ArrayList<ColorIndex>();
            for (int i = 0; i < members.size(); i++) {
                String mm = members.get(i);
                ColorIndex cId = new ColorIndex();
                // Each highlight is offset by the text built so far; with the three-character
                // prefix, keyword "an" and members "Dan" and "Jan", the first span is 4..6, the
                // comma makes the text 7 long, and the second span is 8..10.
                cId.start = content.length() + mm.indexOf(keyword);
                cId.end = cId.start + keyword.length();
                indexs.add(cId);
                content = content.concat(mm);
                if (i < members.size() - 1) {
                    content = content.concat(",");
                }
            }
            // Spans are applied after the loop because a SpannableString's text is fixed, so the
            // full line must be built first.
            SpannableString sp = new SpannableString(content);
            for (ColorIndex id : indexs) {
                sp.setSpan(
                        new ForegroundColorSpan(context.getResources().getColor(R.color.dark_blue)),
                        id.start, id.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.content.setText(sp);
        } else {
            holder.contentArea.setVisibility(View.GONE);
        }
        return convertView;
    }

    class ViewHolder {

        ImageView icon;

        TextView name;

        TextView content;

        LinearLayout contentArea;

        ViewHolder(View convertView) {
            icon = (ImageView) convertView.findViewById(R.id.conversation_image);
            name = (TextView) convertView.findViewById(R.id.conversation_name);
            content = (TextView) convertView.findViewById(R.id.conversation_signature);
            contentArea = (LinearLayout) convertView.findViewById(R.id.ll_content_area);
        }
    }

    /**
     * Half-open range [start, end) of one keyword highlight within the member line.
     */
    class ColorIndex {

        public int start;

        public int end;
    }
}
