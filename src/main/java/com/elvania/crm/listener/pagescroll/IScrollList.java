/*
 * Contract for a scrollable list page that is handed a ScrollTabHolder and a position index, and
 * that adjusts its scroll to a header height.
 */
package com.elvania.crm.listener.pagescroll;

public interface IScrollList {

    void adjustScroll(int scrollHeight);

    void setScrollTabHolder(ScrollTabHolder scrollTabHolder);

    void setFragmentPosition(int fragmentPosition);

    int getFragmentPosition();

    int getFirstVisiblePosition();

    void setListHeader();

}
