/*
 * An emoji panel holding two emotion sets, each shown on a ViewFlower backed by an
 * EmotionPageAdapter that writes into the given EditText and paired with a CircleFlowIndicator. A
 * radio group chooses which set's parent view is visible. initEmotionUI must run after the
 * children are inflated. The adapters receive emotionSize when they are built, so the size has to
 * be set through the two-argument overload before that happens.
 */
package com.elvania.crm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elvania.crm.adapter.im.EmotionPageAdapter;
import com.elvania.crm.util.EmojiUtils;
import com.elvania.saas.crm.R;

public class XEmojiView extends LinearLayout implements RadioGroup.OnCheckedChangeListener {
	
	private EmotionPageAdapter pageAdapter0;
	private EmotionPageAdapter pageAdapter1;
	private int type = 0;
	private View mEmotionParent0;
	private View mEmotionParent1;
	private ViewFlower mEmotionPager0;
	private ViewFlower mEmotionPager1;
	private RadioGroup mEmotionRadioGroup;
	private RadioButton mRadio0;
	private RadioButton mRadio1;
	/**
	 * Stays 0 unless the two-argument initEmotionUI overload sets it.
	 */
	private int emotionSize;
	
	public XEmojiView(Context context) {
        super(context);
    }

    public XEmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void initEmotionUI(EditText messageEt) {
        mEmotionParent0 = findViewById(R.id.emotion_pager_parent0);
        mEmotionPager0 = (ViewFlower) findViewById(R.id.emotion_pager0);

        mEmotionParent1 = findViewById(R.id.emotion_pager_parent1);
        mEmotionPager1 = (ViewFlower) findViewById(R.id.emotion_pager1);

        CircleFlowIndicator indic0 = (CircleFlowIndicator) findViewById(R.id.viewflowindic0);
        CircleFlowIndicator indic1 = (CircleFlowIndicator) findViewById(R.id.viewflowindic1);

        pageAdapter0 = new EmotionPageAdapter(messageEt, 0, emotionSize);
        mEmotionPager0.setAdapter(pageAdapter0);
        mEmotionPager0.setFlowIndicator(indic0);
        // The first set's indicator is hidden when there are fewer than two pages to page between;
        // the second set's indicator is always left visible.
        if (pageAdapter0.getCount() < 2) {
            indic0.setVisibility(View.INVISIBLE);
        }

        pageAdapter1 = new EmotionPageAdapter(messageEt, 1, emotionSize);
        mEmotionPager1.setAdapter(pageAdapter1);
        mEmotionPager1.setFlowIndicator(indic1);

        mEmotionRadioGroup = (RadioGroup) findViewById(R.id.emotion_tab);
        mEmotionRadioGroup.setOnCheckedChangeListener(this);
        mRadio0 = (RadioButton) findViewById(R.id.emotion_radio_button0);
        mRadio1 = (RadioButton) findViewById(R.id.emotion_radio_button1);

        // When EmojiUtils.INDEX is empty, the panel opens on the second set and hides the first;
        // otherwise it opens on the first set.
        if (EmojiUtils.INDEX.isEmpty()) {
            mRadio1.setSelected(true);
            mEmotionParent0.setVisibility(View.GONE);
        } else {
            mRadio0.setSelected(true);
            mEmotionParent1.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the size first, because the single-argument version passes the field to both adapters
     * as it builds them.
     */
    public void initEmotionUI(EditText messageEt, int emotionSize) {
        this.emotionSize = emotionSize;
        initEmotionUI(messageEt);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Copies the checked tab into the buttons' selected state and swaps which set is visible.
        // Only the first set's adapter is refreshed when its tab is chosen.
        switch (checkedId) {
            case R.id.emotion_radio_button0: {
                mRadio0.setSelected(true);
                mRadio1.setSelected(false);

                pageAdapter0.notifyDataSetChanged();

                mEmotionParent0.setVisibility(View.VISIBLE);
                mEmotionParent1.setVisibility(View.GONE);
                break;
            }
            case R.id.emotion_radio_button1: {
                mRadio0.setSelected(false);
                mRadio1.setSelected(true);

                mEmotionParent0.setVisibility(View.GONE);
                mEmotionParent1.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

}
