/*
 * Binds the views of ApprovalDetailActivity from a root view and routes their clicks back to it.
 * For each of seven approval actions it finds a divider line view and a TextView button, stores
 * both on the activity, and sends the button's clicks to the matching onClick method. The confirm
 * button is bound the same way but has no line view. Each button is also kept in a private field
 * so unbind can detach its listener. The constructor must run before unbind, and unbind may run
 * only once.
 */
package com.elvania.crm.activity.approval;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elvania.saas.crm.R;

public class ApprovalDetailActivity_ViewBinding<T extends ApprovalDetailActivity> implements Unbinder {
    /**
     * The activity being bound; it is set in the constructor and cleared at the end of unbind, and
     * that null is how a repeat unbind is detected.
     */
    protected T target;

    /**
     * These eight private button references let unbind remove listeners after the activity's own
     * button fields have been nulled.
     */
    private View passView;

    private View turnView;

    private View backSpaceView;

    private View rejectView;

    private View modifyView;

    private View handlingView;

    private View handledView;

    private View confirmView;

    /**
     * Any id missing from source makes the lookup fail with an exception naming the description
     * string, so the layout must contain all fifteen ids.
     */
    @UiThread
    public ApprovalDetailActivity_ViewBinding(final T target, View source) {
        this.target = target;

        target.linePass = Utils.findRequiredView(source, R.id.approval_line_pass, "field 'linePass'");
        // One local is reused for every button, and each lookup is copied into its private field
        // before the next one overwrites it.
        View view;
        view = Utils.findRequiredView(source, R.id.approval_pass, "field 'btnPass' and method 'onClickPass'");
        // The cast checks that the view is a TextView, so btnPass and passView refer to the same
        // object.
        target.btnPass = Utils.castView(view, R.id.approval_pass, "field 'btnPass'", TextView.class);
        passView = view;
        // The debouncing listener drops a second click that arrives before the first has been let
        // through again, so a quick double tap runs onClickPass once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickPass();
            }
        });
        target.lineTurn = Utils.findRequiredView(source, R.id.approval_line_turn, "field 'lineTurn'");
        view = Utils.findRequiredView(source, R.id.approval_turn, "field 'btnTurn' and method 'onClickTurn'");
        target.btnTurn = Utils.castView(view, R.id.approval_turn, "field 'btnTurn'", TextView.class);
        turnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickTurn();
            }
        });
        target.lineBackSpace = Utils.findRequiredView(source, R.id.approval_line_backspace, "field 'lineBackSpace'");
        view = Utils.findRequiredView(source, R.id.approval_backspace, "field 'btnBackSpace' and method 'onClickBackSpace'");
        target.btnBackSpace = Utils.castView(view, R.id.approval_backspace, "field 'btnBackSpace'", TextView.class);
        backSpaceView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickBackSpace();
            }
        });
        target.lineReject = Utils.findRequiredView(source, R.id.approval_line_reject, "field 'lineReject'");
        view = Utils.findRequiredView(source, R.id.approval_reject, "field 'btnReject' and method 'onClickReject'");
        target.btnReject = Utils.castView(view, R.id.approval_reject, "field 'btnReject'", TextView.class);
        rejectView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickReject();
            }
        });
        target.lineModify = Utils.findRequiredView(source, R.id.approval_line_modify, "field 'lineModify'");
        view = Utils.findRequiredView(source, R.id.approval_modify, "field 'btnModify' and method 'onClickModify'");
        target.btnModify = Utils.castView(view, R.id.approval_modify, "field 'btnModify'", TextView.class);
        modifyView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickModify();
            }
        });
        target.lineHandling = Utils.findRequiredView(source, R.id.approval_line_handling, "field 'lineHandling'");
        view = Utils.findRequiredView(source, R.id.approval_handling, "field 'btnHandling' and method 'onClickHandling'");
        target.btnHandling = Utils.castView(view, R.id.approval_handling, "field 'btnHandling'", TextView.class);
        handlingView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickHandling();
            }
        });
        target.lineHandled = Utils.findRequiredView(source, R.id.approval_line_handled, "field 'lineHandled'");
        view = Utils.findRequiredView(source, R.id.approval_handled, "field 'btnHandled' and method 'onClickHandled'");
        target.btnHandled = Utils.castView(view, R.id.approval_handled, "field 'btnHandled'", TextView.class);
        handledView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickHandled();
            }
        });
        // Confirm has no line view, so fifteen activity fields are bound for eight buttons.
        view = Utils.findRequiredView(source, R.id.approval_confirm, "field 'btnConfirm' and method 'onClickConfirm'");
        target.btnConfirm = Utils.castView(view, R.id.approval_confirm, "field 'btnConfirm'", TextView.class);
        confirmView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickConfirm();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second call finds target already null and throws instead of unbinding twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // Nulling the activity's fields drops its references to the views once the bindings are
        // cleared.
        target.linePass = null;
        target.btnPass = null;
        target.lineTurn = null;
        target.btnTurn = null;
        target.lineBackSpace = null;
        target.btnBackSpace = null;
        target.lineReject = null;
        target.btnReject = null;
        target.lineModify = null;
        target.btnModify = null;
        target.lineHandling = null;
        target.btnHandling = null;
        target.lineHandled = null;
        target.btnHandled = null;
        target.btnConfirm = null;

        // Listeners are removed through the private copies because target.btnPass was already set
        // to null above.
        passView.setOnClickListener(null);
        passView = null;

        turnView.setOnClickListener(null);
        turnView = null;

        backSpaceView.setOnClickListener(null);
        backSpaceView = null;

        rejectView.setOnClickListener(null);
        rejectView = null;

        modifyView.setOnClickListener(null);
        modifyView = null;

        handlingView.setOnClickListener(null);
        handlingView = null;

        handledView.setOnClickListener(null);
        handledView = null;

        confirmView.setOnClickListener(null);
        confirmView = null;

        // Cleared last, after every view reference, so the guard at the top trips on any later
        // call.
        this.target = null;
    }
}
