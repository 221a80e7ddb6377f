package com.elvania.crm.commview.scrollable;

/**
 * 吸顶效果计算
 */
public interface CloseUpAlgorithm {
  /**
   * @param currentY 当前的y
   * @param maxY 最大的y
   * @return 最终y
   */
  int getIdleFinalY(ScrollableLayout scrollableLayout, int currentY, int maxY);

  /**
   * @param isUp 是否向上滑动
   * @param currentY 当前的y
   * @param maxY 最大的y
   * @param velocityY velocityY
   */
  int getFlingFinalY(ScrollableLayout scrollableLayout, boolean isUp, int currentY, int maxY,
      int velocityY);
}
