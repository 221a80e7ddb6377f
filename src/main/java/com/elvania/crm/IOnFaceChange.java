/*
 * Callback pair that hides or shows a face panel on request.
 */
package com.elvania.crm;

public interface IOnFaceChange {
    public void hideFace();

    public void showFace();
}
