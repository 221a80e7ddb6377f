/*
 * Single callback that passes form data tagged with adapter and view type codes.
 */
package com.elvania.crm.activity.approval;

public interface IFormContentDataResult {

    void onDataResult(int adapterType, int viewType, Object data);

}
