/*
 * Callbacks for next, previous, exit and save steps of creating an application.
 */
package com.elvania.crm.activity.approval;

public interface IApplyCreateOperate {

    void onNextClick();

    void onPreviousClick();

    void onExitClick();
    
    void onSaveApply();

}
