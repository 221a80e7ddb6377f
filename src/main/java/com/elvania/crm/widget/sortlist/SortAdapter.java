/*
 * Base adapter for an alphabetically grouped list. setItems turns each item into a SortModel. Its
 * sort letter is the upper-case first character of the name's pinyin, or "#". The models are
 * sorted with PinyinComparator, and the first model of each letter run is flagged. getCount reads
 * the raw list, but getItem and the index helpers read the sorted models, so positions refer to
 * sorted order. The SectionIndexer methods use the character code of the sort letter as the
 * section number.
 */
package com.elvania.crm.widget.sortlist;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SortAdapter<T> extends BaseAdapter implements SectionIndexer {

    /**
     * The caller's list in its given order; only its size is used, by getCount.
     */
    protected List<T> items;

    /**
     * Sorted models built from items; null when items is null.
     */
    protected List<SortModel<T>> modelItems;

    /**
     * Must be called before views are bound, because shouldIndexShow and setIndex read modelItems
     * without a null check.
     */
    public void setItems(List<T> items) {
        this.items = items;

        this.modelItems = changeToSortModel(items);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        // Returns null for any position outside the sorted list, or when no items are set.
        T itme = null;

        if (modelItems != null && position > -1 && modelItems.size() > position) {
            itme = modelItems.get(position).getItem();
        }
        return itme;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getSectionForPosition(int position) {
        // For example, "B" gives 66 and "#" gives 35.
        return modelItems == null ? -1 : (int) modelItems.get(position).getSortLetters().charAt(0);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public int getPositionForSection(int sectionIndex) {
        // Linear scan for the first row whose letter's code equals sectionIndex, e.g. 65 for 'A';
        // returns −1 when no row has it.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = modelItems.get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == sectionIndex) {
                return i;
            }
        }

        return -1;
    }

    protected abstract String getName(T object);

    private List<SortModel<T>> changeToSortModel(List<T> items) {
        if (items == null) {
            return null;
        }
        List<SortModel<T>> modelList = new ArrayList<SortModel<T>>();
        for (int i = 0; i < items.size(); i++) {
            String name = getName(items.get(i));
            String pinyin = getPinYin(name);
            String sortString = pinyin;

            // matches() needs the whole string to be one character from A to Z, so digits, symbols
            // and other first characters fall into "#".
            String regex = "[A-Z]";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(sortString);
            if (!m.matches()) {
                sortString = "#";
            }

            SortModel<T> model = new SortModel<T>();
            model.setItem(items.get(i));
            model.setSortLetters(sortString);
            modelList.add(model);
        }
        PinyinComparator<T> comparator = new PinyinComparator<T>();
        Collections.sort(modelList, comparator);

        // Starting from 0 marks the first model as a group start. Each model is then compared only
        // with the one before it, so letters A, A, B give true, false, true.
        int index = 0;
        for (int i = 0; i < modelList.size(); i++) {
            SortModel<T> model = modelList.get(i);
            if (model.getSortLetters().charAt(0) != index) {
                model.setFirstItem(true);
            } else {
                model.setFirstItem(false);
            }
            index = model.getSortLetters().charAt(0);
        }

        return modelList;
    }

    @SuppressLint("DefaultLocale")
    protected String getPinYin(String input) {
        ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(input);
        StringBuilder sb = new StringBuilder();
        if (tokens != null && tokens.size() > 0) {
            for (HanziToPinyin.Token token : tokens) {
                // Tokens of type 2 add their target text, all others their source text.
                if (token.type == 2) {
                    sb.append(token.target);
                } else {
                    sb.append(token.source);
                }
            }
        }

        String string = sb.toString();
        // Only the first character is kept, upper-cased, so "zhang" gives "Z"; an empty result,
        // such as from no tokens, gives "#".
        if (string.length() > 0) {
            return string.toUpperCase().substring(0, 1);
        } else {
            return "#";
        }
    }

    /**
     * Shows the letter header, and the divider when one is given, only on the first row of a
     * letter group; returns whether the header is shown.
     */
    protected boolean shouldIndexShow(TextView index, int position, ImageView line) {
        boolean shouldIndexShow;
        SortModel<T> model = modelItems.get(position);
        if (model.isFirstItem()) {
            index.setVisibility(View.VISIBLE);
            index.setText(modelItems.get(position).getSortLetters());
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            shouldIndexShow = true;
        } else {
            index.setVisibility(View.GONE);
            shouldIndexShow = false;
            if (line != null) {
                line.setVisibility(View.GONE);
            }
        }
        return shouldIndexShow;
    }

    /**
     * Sets the letter text whether or not the row starts a group.
     */
    protected void setIndex(TextView textView, int position) {
        SortModel<T> model = modelItems.get(position);
        textView.setText(modelItems.get(position).getSortLetters());
    }
}
