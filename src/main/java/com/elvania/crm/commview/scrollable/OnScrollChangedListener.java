package com.elvania.crm.commview.scrollable;

/**
 * 滚动监听
 */
public interface OnScrollChangedListener {
  /**
   * called on scrolling
   *
   * @param y scroll y
   * @param oldY last scroll y
   * @param maxY maximum y could be scrolled
   */
  void onScrollChanged(int y, int oldY, int maxY);
}
