/*
 * Builds the update-notice dialog. setVersion turns a Version into a formatted title, a list of
 * feature lines and a must-update flag. As a side effect, it also writes the login-again value and
 * the installed version code into the app preferences. When the fragment is recreated,
 * onCreateDialog first restores what onSaveInstanceState stored. It then inflates the layout,
 * fills the title and a ListView of the lines, and wires one shared click listener to four views.
 * The click listener is not part of the saved state.
 */
package com.elvania.crm.widget.customer;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elvania.crm.data.model.Version;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckVersionDialogFragment extends DialogFragment {
	private final Logger logger = LoggerFactory
			.getLogger(CheckVersionDialogFragment.class);
	String title;
	boolean mustUpdate;
	List<String> functions;
	boolean autoDetected;
	View.OnClickListener mClickListener;

	public static final CheckVersionDialogFragment newInstance() {
		CheckVersionDialogFragment f = new CheckVersionDialogFragment();
		return f;
	}

	public void setAutoDetected(boolean autoDetected) {
		this.autoDetected = autoDetected;
	}

	/**
	 * A null version leaves every field unchanged. mustUpdate is only ever set to true here and
	 * never back to false. Any exception, such as a null getFunctions() or getMustUpdate(), is
	 * logged and skips the remaining steps, including the preference writes.
	 */
	public void setVersion(Version version) {
		try {
			if (version != null) {
				title = MainApplication.getInstance().getContext()
						.getString(R.string.check_version_update);
				// The string resource is a format pattern, and the version name fills its
				// placeholder.
				title = String.format(title, version.getName());
				// The split is on CRLF, so "a\r\nb" gives two rows and a text with no CRLF gives
				// one row.
				String[] strings = version.getFunctions().split("\r\n");
				functions = Arrays.asList(strings);
				if (version.getMustUpdate().equals("Y")) {
					mustUpdate = true;
				}
				PrefercesService preferces = MainApplication.getInstance()
						.getPreferces();
				preferces.put("loginAgain", version.getLoginAgain());
				PackageInfo packageInfo = MainApplication.getInstance()
						.getPackageInfo();
				// -1 is stored when package info is unavailable.
				preferces.putInt("version",
						packageInfo == null ? -1 : packageInfo.versionCode);
			}
		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
	}

	public void setClickListener(View.OnClickListener clickListener) {
		mClickListener = clickListener;
	}

	/**
	 * A recreated fragment has none of the setter values, so these fields are stored to rebuild
	 * the same content. functions is stored only when it is non-null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putBoolean("mustUpdate", mustUpdate);
		outState.putBoolean("autoDetected", autoDetected);
		if (functions != null) {
			outState.putStringArray("functions", functions.toArray(new String[0]));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			mustUpdate = savedInstanceState.getBoolean("mustUpdate");
			autoDetected = savedInstanceState.getBoolean("autoDetected");
			String[] savedFunctions = savedInstanceState.getStringArray("functions");
			// An absent array restores as null, which the adapter shows as zero rows.
			functions = savedFunctions != null ? Arrays.asList(savedFunctions) : null;
		}
		Dialog dialog = new Dialog(getActivity(), R.style.customDialog);
		dialog.setContentView(R.layout.check_version_dialog);
		TextView tvTilte = (TextView) dialog
				.findViewById(im.quar.autolayout.R.id.title);
		tvTilte.setText(title);
		ListView listview = (ListView) dialog.findViewById(R.id.listview);
		listview.setAdapter(new ContentAdapter(getActivity(), functions));
		PrefercesService preferces = MainApplication.getInstance()
				.getPreferces();
		CheckBox checkBox = (CheckBox) dialog
				.findViewById(R.id.dialog_item_06);
		// The checkbox is checked only when the stored isTipsAgain is exactly "no". Null or any
		// other value leaves it unchecked.
		String isTipsAgain = preferces.get("isTipsAgain");
		if (isTipsAgain != null && isTipsAgain.equals("no")) {
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}

		// One listener serves all four views, so it has to tell them apart by view id.
		if (mClickListener != null) {
			dialog.findViewById(R.id.dialog_item_03).setOnClickListener(
					mClickListener);
			dialog.findViewById(R.id.ll_dialog_item_06).setOnClickListener(
					mClickListener);
			dialog.findViewById(R.id.dialog_item_04).setOnClickListener(
					mClickListener);
			dialog.findViewById(R.id.dialog_item_07).setOnClickListener(
					mClickListener);
		}

		// When an update is mandatory, the dialog_item_04 button shows the no-update-exit text
		// instead of its layout text.
		if (mustUpdate) {
			Button bt = (Button) dialog.findViewById(R.id.dialog_item_04);
			bt.setText(MainApplication.getInstance().getContext()
					.getResources().getString(R.string.no_update_exit));
		}

		// The tips checkbox and its row are shown only for automatic checks. Otherwise they keep
		// the layout's visibility.
		if (autoDetected) {
			dialog.findViewById(R.id.dialog_item_06).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.ll_dialog_item_06).setVisibility(View.VISIBLE);
		}

		dialog.setCanceledOnTouchOutside(true);

		Window mWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = mWindow.getAttributes();
		lp.x = Gravity.CENTER;
		dialog.getWindow().setAttributes(lp);

		return dialog;
	}

	/**
	 * A null list counts as empty. Each row reuses the recycled view when one is given and
	 * inflates check_version_item otherwise, then puts the line into its function text view.
	 */
	class ContentAdapter extends BaseAdapter {
		/** 上下文 **/
		private Context context;
		List<String> functions;

		public ContentAdapter(Context context, List<String> functions) {
			this.context = context;
			this.functions = functions;
		}

		@Override
		public int getCount() {
			return functions != null ? functions.size() : 0;
		}

		@Override
		public String getItem(int position) {
			// Callers must pass a position below getCount(). With a null list, getCount() is 0, so
			// the ListView never asks for an item.
			return functions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.check_version_item, null);
			}
			TextView textView = (TextView) convertView
					.findViewById(R.id.function);
			textView.setText(getItem(position));
			return convertView;
		}
	}
}
