/*
 * Shows the given AreaAdapter in a plain ListView inside an AlertDialog and hands taps straight to
 * the listener set by the caller.
 */
package com.elvania.crm.widget.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvania.crm.adapter.AreaAdapter;

/**
 * Dialog listing the phone area codes; a tap goes to the listener given by the screen, which
 * reads the chosen code from getAdapter().
 */
public class AreaListDialogFragment extends DialogFragment {

    private AreaAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public AreaListDialogFragment() {
    }

    public void setAdapter(AreaAdapter adapter) {
        this.adapter = adapter;
    }

    public AreaAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The adapter and listener are read only here, so both must be set before the dialog is
        // shown. The dialog never closes itself on a tap.
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
        return new AlertDialog.Builder(getActivity()).setView(listView).create();
    }
}
