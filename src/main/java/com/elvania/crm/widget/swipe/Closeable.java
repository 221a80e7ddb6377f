package com.elvania.crm.widget.swipe;

/**
 * A row whose swipe menu can be closed.
 */
public interface Closeable {

    /** Slides the open menu shut. */
    void smoothCloseMenu();

    /** True while a menu of the row is open. */
    boolean isMenuOpen();
}
