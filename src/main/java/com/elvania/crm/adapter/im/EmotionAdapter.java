/*
 * Fills one page of an emotion grid: up to 20 emotion icons, followed by a delete icon in the last
 * cell. Type 0 pages read each position through EmojiUtils.INDEX, whose values are indices into
 * the stored emotions list; other types index that list directly.
 */
package com.elvania.crm.adapter.im;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.netease.notification.Emotion;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.EmojiUtils;
import com.elvania.saas.crm.R;

import java.util.ArrayList;

public class EmotionAdapter extends BaseAdapter {
	private ArrayList<Emotion> items;
	private int mPage = 0;
	private int mType = -1;

	public EmotionAdapter(int page, int type) {
		items = (ArrayList<Emotion>) MainApplication.getInstance().getPreferces().getEmotionsList();
		mType = type;
		mPage = page;

	}

	@Override
	public int getCount() {
		// The page count is the ceiling of size over PAGE_COUNT. The last page gets the remainder
		// plus the delete cell, and earlier pages get 20 plus one. For example, 45 entries give 3
		// pages, and page 2 shows 45 - 40 + 1 = 6 cells.
		int pageCount = 0;
		switch (mType) {
		case 0:
			pageCount = EmojiUtils.INDEX.size() / PAGE_COUNT;
			if (pageCount * PAGE_COUNT < EmojiUtils.INDEX.size()) {
				pageCount++;
			}
			if (mPage > (pageCount - 2)) {
				return EmojiUtils.INDEX.size() - (mPage * PAGE_COUNT) + 1;
			}
			break;

		case 1:
			pageCount = items.size() / PAGE_COUNT;
			if (pageCount * PAGE_COUNT < items.size()) {
				pageCount++;
			}
			if (mPage > (pageCount - 2)) {
				return items.size() - (mPage * PAGE_COUNT) + 1;
			}
			break;

		default:
			pageCount = items.size() / PAGE_COUNT;
			if (pageCount * PAGE_COUNT < items.size()) {
				pageCount++;
			}
			if (mPage > (pageCount - 2)) {
				return items.size() - (mPage * PAGE_COUNT) + 1;
			}
			break;
		}
		return PAGE_COUNT + 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private final int COLUMS = 7;
	private final int PAGE_COUNT = 20;

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			Context context = MainApplication.getInstance().getContext();
			imageView = new ImageView(context);
			int height = Float.valueOf(context.getResources().getDimension(R.dimen.emotion_size_large)).intValue();
			imageView.setLayoutParams(new AbsListView.LayoutParams(height, height));
		} else {
			imageView = (ImageView) convertView;
		}
		// The final cell always holds the delete icon, whatever the page.
		if (position == getCount() - 1) {
			imageView.setImageResource(R.mipmap.smiley_delete);
		} else {
			int emotionSource = 0;
			int index = 0;
			switch (mType) {
			case 0:
				// The global index is page times 20 plus position, e.g. page 1 position 3 gives
				// 23. Type 0 then replaces it with the emotion index stored at that slot of INDEX.
				index = mPage * PAGE_COUNT + position;
				emotionSource = EmojiUtils.INDEX.get(index);
				imageView.setImageResource(items.get(emotionSource).getDrawableId());
				break;
			case 1:
				index = mPage * PAGE_COUNT + position;
				emotionSource = index;
				imageView.setImageResource(items.get(emotionSource).getDrawableId());
				break;
			default:
				index = mPage * PAGE_COUNT + position;
				emotionSource = index;
				imageView.setImageResource(items.get(emotionSource).getDrawableId());
				break;
			}
			
		}
		return imageView;
	}

}
