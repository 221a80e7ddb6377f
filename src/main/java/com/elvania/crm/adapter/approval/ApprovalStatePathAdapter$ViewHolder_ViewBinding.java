/*
 * Binds the nine view fields of ApprovalStatePathAdapter.ViewHolder to the views found by id in a
 * row, and clears them again on unbind. The constructor does every lookup at once. unbind nulls
 * the same fields and drops the target, so a holder can only be bound and then released in that
 * order.
 */
package com.elvania.crm.adapter.approval;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvania.saas.crm.R;

public class ApprovalStatePathAdapter$ViewHolder_ViewBinding<T extends ApprovalStatePathAdapter.ViewHolder>
		implements Unbinder
{
	protected T target;

	@UiThread
	public ApprovalStatePathAdapter$ViewHolder_ViewBinding(T target, View source)
	{
		this.target = target;

		// findRequiredViewAsType throws, naming the field, when the id is missing or the view has
		// another type, so a layout change fails at row creation rather than later.
		target.ivTopLine = Utils.findRequiredViewAsType(source, R.id.approval_iv_state_top_line, "field 'ivTopLine'",
				ImageView.class);
		target.TvStateInfo = Utils.findRequiredViewAsType(source, R.id.approval_iv_state_view, "field 'TvStateInfo'",
				TextView.class);
		target.ivBottomLine = Utils.findRequiredViewAsType(source, R.id.approval_state_bottom_line,
				"field 'ivBottomLine'", ImageView.class);
		target.tvNodeName = Utils.findRequiredViewAsType(source, R.id.approval_tv_state_node_name, "field 'tvNodeName'",
				TextView.class);
		target.tvNodeState = Utils.findRequiredViewAsType(source, R.id.approval_tv_state_node_state,
				"field 'tvNodeState'", TextView.class);
		target.tvNodeTime = Utils.findRequiredViewAsType(source, R.id.approval_tv_state_node_time, "field 'tvNodeTime'",
				TextView.class);
		target.ivNodeChildArrow = Utils.findRequiredViewAsType(source, R.id.approval_tv_state_node_child_arrow,
				"field 'ivNodeChildArrow'", ImageView.class);
		// viewSplitLine is declared as a plain View, so it needs no type check.
		target.viewSplitLine = Utils.findRequiredView(source, R.id.approval_state_split_line, "field 'viewSplitLine'");
		target.childRecyclerView = Utils.findRequiredViewAsType(source, R.id.approval_state_rv_child_path,
				"field 'childRecyclerView'", RecyclerView.class);
	}

	@Override
	@CallSuper
	public void unbind()
	{
		final T target = this.target;
		// A second unbind fails here, because the target was cleared by the first.
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");

		target.ivTopLine = null;
		target.TvStateInfo = null;
		target.ivBottomLine = null;
		target.tvNodeName = null;
		target.tvNodeState = null;
		target.tvNodeTime = null;
		target.ivNodeChildArrow = null;
		target.viewSplitLine = null;
		target.childRecyclerView = null;

		// Clearing the reference marks the bindings as released, which is what the check above
		// relies on.
		this.target = null;
	}
}
