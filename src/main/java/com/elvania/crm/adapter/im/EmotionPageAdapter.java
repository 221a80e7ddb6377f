/*
 * Builds the emotion keyboard as one GridView per page, each backed by a fresh EmotionAdapter of
 * the same type. Tapping a cell either sends a delete key press to the bound EditText or inserts
 * the emotion's phrase with its image drawn over it. For types other than 0, each inserted index
 * is appended to EmojiUtils.INDEX and the whole list is saved to shared preferences. A type-0
 * adapter reloads that list in its constructor, so type 0 pages show the emotions picked from
 * other types.
 */
package com.elvania.crm.adapter.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;

import com.netease.notification.Emotion;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.EmojiUtils;
import com.elvania.saas.crm.R;

import java.util.List;

public class EmotionPageAdapter extends BaseAdapter {
	private List<Emotion> items;
	private int mType = -1;
	private EditText editText;
	private Context context;
	private int emotionSize;
	private SharedPreferences  sp;

	public EmotionPageAdapter(EditText editText, int type, int emotionSize) {
		items = MainApplication.getInstance().getPreferces().getEmotionsList();
		this.emotionSize = emotionSize;
		mType = type;
		context = MainApplication.getInstance().getContext();
		sp = context.getSharedPreferences("UploadRecord", Context.MODE_PRIVATE);
		if (type == 0) {
			// Values are stored as comma-separated integers with a trailing comma. For example,
			// 3,7, splits into 3 and 7, because split drops trailing empty strings. Indices
			// already in INDEX are skipped, so building the adapter again adds no duplicates.
			String emotionIndexs = sp.getString("EmotionIndex", "");
			if (!TextUtils.isEmpty(emotionIndexs)) {
				String[] indexs = emotionIndexs.split(",");
				if (indexs != null && indexs.length > 0) {
					for (int i = 0; i < indexs.length; i++) {
						if (!TextUtils.isEmpty(indexs[i])) {
							if (!EmojiUtils.INDEX.contains(Integer.parseInt(indexs[i])))
								EmojiUtils.INDEX.add(Integer.parseInt(indexs[i]));
						}
					}
				}
			}
		}
		this.editText = editText;

	}

	@Override
	public int getCount() {
		// Returns the number of pages, the ceiling of size over 20; for example, 41 entries give 3
		// pages.
		int pageCount = 0;
		switch (mType) {
		case 0:
			pageCount = EmojiUtils.INDEX.size() / PAGE_COUNT;
			if (pageCount * PAGE_COUNT < EmojiUtils.INDEX.size()) {
				pageCount++;
			}
			return pageCount;

		case 1:
			pageCount = items.size() / PAGE_COUNT;
			if (pageCount * PAGE_COUNT < items.size()) {
				pageCount++;
			}
			return pageCount;
		default:
			pageCount = items.size() / PAGE_COUNT;
			if (pageCount * PAGE_COUNT < items.size()) {
				pageCount++;
			}
			return pageCount;
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private final int COLUMS = 7;
	private final int PAGE_COUNT = 20;

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int page, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call builds a new grid and a new adapter for the page.
		GridView gridView = new GridView(context);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(180));
		gridView.setLayoutParams(params);
		gridView.setNumColumns(COLUMS);
		gridView.setGravity(Gravity.CENTER);
		gridView.setVerticalSpacing(DisplayUtil.dip2px(18));
		gridView.setSelector(R.color.white);
		final EmotionAdapter emotionAdapter = new EmotionAdapter(page, mType);
		gridView.setAdapter(emotionAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The last cell is EmotionAdapter's delete icon, and the shared ACTION_DOWN event
				// makes the EditText delete as a hardware key would.
				if (position == emotionAdapter.getCount() - 1) {
					editText.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
				} else {
					int index = position + page * PAGE_COUNT;
					if (mType == 0) {
						index = EmojiUtils.INDEX.get(index);
					}
					SpannableString ss = new SpannableString(items.get(index).getPhrase());
					Drawable d = context.getResources().getDrawable(items.get(index).getDrawableId());
					// A size of 0 falls back to the large emotion dimension, and the result stays
					// in the field for later taps.
					if (emotionSize == 0) {
						emotionSize = Float.valueOf(context.getResources().getDimension(R.dimen.emotion_size_large))
								.intValue();
					}
					d.setBounds(0, 0, emotionSize, emotionSize);
					ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
					ss.setSpan(imageSpan, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					// Nothing is inserted or recorded when the cursor offset plus the phrase
					// length would reach 5000.
					if (editText.getSelectionStart() + ss.length() < 5000) {
						editText.getText().insert(editText.getSelectionStart(), ss);
						if (!EmojiUtils.INDEX.contains(index) && mType != 0) {
							EmojiUtils.INDEX.add(index);
							if (editor == null) {

								editor = sp.edit();
							}
							// The full INDEX is rewritten each time, not just the new value, and
							// commit writes it synchronously.
							StringBuffer sb = new StringBuffer();
							for (int value : EmojiUtils.INDEX) {

								sb.append(value);
								sb.append(",");
							}

							editor.putString("EmotionIndex", sb.toString());
							editor.commit();
						}
					}
				}

			}
		});
		return gridView;
	}

	private SharedPreferences.Editor editor;
	final KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
}
