/*
 * Declares an empty class with no fields, methods or supertype.
 */
package com.elvania.crm.activity.calendar;

public class PerssionParams {

}
