/*
 * Asks whether inner content can still scroll in a given direction.
 */
package com.elvania.crm.commview.scrollable;

/**
 * 内部滑动接口
 */
public interface CanScrollVerticallyDelegate {

  boolean canScrollVertically(int direction);
}
