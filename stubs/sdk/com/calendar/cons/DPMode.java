// Stand-in for the calendar picker library (com.calendar): how days are picked in a month view.
package com.calendar.cons;

public enum DPMode {
    SINGLE, MULTIPLE, NONE
}
