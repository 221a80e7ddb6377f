package com.elvania.crm.commview.scrollable;

/**
 * Decides how long the idle close-up animation from 'from' to 'to' runs.
 */
public interface CloseUpIdleAnimationTime {
  /**
   * @return idle closeup animation time
   */
  long compute(ScrollableLayout scrollableLayout, int currentY, int from, int to);
}
