/*
 * Base class for the login screens' fragments. Each Android fragment lifecycle callback is
 * overridden to call the framework method first and then, while the shared debug switch is on, log
 * the callback name with the fragment's toString. Subclasses must implement refreshData, through
 * which the host hands them a Bundle of fresh input.
 */
package com.elvania.crm.fragment.login;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseLoginFragment extends Fragment {
	/**
	 * getClass() gives the runtime subclass, so log lines carry the concrete fragment's name
	 * rather than this base class.
	 */
	final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Static, so this one switch gates the lifecycle logging of every login fragment at once.
	 */
	private static boolean isDebug = false;
	
	@Override
	public void onAttach(Context context) {
		
		super.onAttach(context);
		if(isDebug) logger.debug("hemf onAttach: " + toString());
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		if(isDebug) logger.debug("hemf onCreate: " + toString());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		if(isDebug) logger.debug("hemf onCreateView: " + toString());
		// The framework default returns no view, so a subclass that shows UI must override this.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		if(isDebug) logger.debug("hemf onActivityCreated: " + toString());
	}

	@Override
	public void onStart() {
		
		super.onStart();
		if(isDebug) logger.debug("hemf onStart: " + toString());
	}

	@Override
	public void onResume() {
		
		super.onResume();
		if(isDebug) logger.debug("hemf onResume: " + toString());
	}

	@Override
	public void onPause() {
		
		super.onPause();
		if(isDebug) logger.debug("hemf onPause: " + toString());
	}

	@Override
	public void onStop() {
		
		super.onStop();
		if(isDebug) logger.debug("hemf onStop: " + toString());
	}

	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
		if(isDebug) logger.debug("hemf onDestroyView: " + toString());
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		if(isDebug) logger.debug("hemf onDestroy: " + toString());
	}

	@Override
	public void onDetach() {
		
		super.onDetach();
		if(isDebug) logger.debug("hemf onDetach: " + toString());
	}

	/**
	 * Called by the host with a Bundle of values for this page; each subclass decides which keys
	 * it reads.
	 */
	public abstract void refreshData(Bundle bundle);
}
