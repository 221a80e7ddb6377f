package com.elvania.crm.commview.scrollable;

/**
 * Notified when a fling ends, with its peak velocity and duration.
 */
public interface OnFlingOverListener {
  /**
   * @param velocityY 滑动最高速度
   * @param duration 滑动持续时间 ms
   */
  void onFlingOver(int velocityY, long duration);
}
