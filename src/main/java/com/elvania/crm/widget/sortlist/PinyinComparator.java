/*
 * Compares SortModel entries by their sort letters for Collections.sort or a similar sort.
 */
package com.elvania.crm.widget.sortlist;

import java.util.Comparator;

/**
 * Orders sort models by their letter, A to Z, with "#" (names not starting with a letter) last.
 */
public class PinyinComparator<T> implements Comparator<SortModel<T>> {

    @Override
    public int compare(SortModel<T> o1, SortModel<T> o2) {
        String l1 = o1.getSortLetters();
        String l2 = o2.getSortLetters();
        // A null letter counts as "#", so both sort to the end, and two such entries compare
        // equal. All other letters compare by String.compareTo.
        boolean other1 = l1 == null || "#".equals(l1);
        boolean other2 = l2 == null || "#".equals(l2);
        if (other1 && other2) {
            return 0;
        }
        if (other1) {
            return 1;
        }
        if (other2) {
            return -1;
        }
        return l1.compareTo(l2);
    }
}
