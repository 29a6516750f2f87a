/*
 * Builds the settings screen from R.xml.preference_main and wires four entries to actions: help,
 * license agreement, an about dialog and a reset. The help, agreement, LGPL and MPEG LA screens
 * are opened with startActivity, so no result comes back here. The reset goes through a
 * confirmation dialog, then rewrites each listed option through its Preference object before
 * clearing the history table.
 */
package sony.sdna.caracal.Preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symerel.framegrabber.R;

import sony.sdna.caracal.Global;
import sony.sdna.caracal.History.HistoryDatabaseHelper;

public class PreferenceActivityMain extends PreferenceActivity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the findPreference calls; each key looked up below has to be declared in
		// that XML, or findPreference returns null and setting the listener throws.
		addPreferencesFromResource(R.xml.preference_main);
		
		//Default param
		Global.setDefaultParam(this);

		Preference pref = findPreference("howto_key");

		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				PreferenceActivityMain.this.showHelp();
				// Returning false reports the click as not handled, so the preference's default
				// click handling still goes on after the screen is started; the other listeners do
				// the same.
				return false;
			}
		});
		
		// Same key, eula_key, that EulaActivity writes its boolean under.
		pref = findPreference("eula_key");

		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				PreferenceActivityMain.this.showEula();
				return false;
			}
		});

		pref = findPreference("aboutbox_key");

		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				PreferenceActivityMain.this.showAboutBox();
				return false;
			}
		});

		pref = findPreference("reset_key");

		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				PreferenceActivityMain.this.confirmInitialize();
				return false;
			}
		});
	}

	private void showHelp() {

		Intent helpIntent = new Intent(this, HelpActivity.class);
		helpIntent.setAction(Intent.ACTION_VIEW);
		startActivity(helpIntent);
	}

	private void showEula() {

		Intent eulaIntent = new Intent(this, EulaActivity.class);
		eulaIntent.setAction(Intent.ACTION_VIEW);
		startActivity(eulaIntent);
	}

	private void showAboutBox() {

		android.app.AlertDialog.Builder aboutDialog = new android.app.AlertDialog.Builder(
				this);
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated without a parent, so the dialog's own container lays the view out.
		ViewGroup aboutView = (ViewGroup) inflater.inflate(R.layout.about,
				null);

		// The about string is used as a format pattern and must hold a placeholder for the version
		// name.
		String aboutText = String.format(getString(R.string.about),
				Global.VERSION_NAME);
		TextView messageText = (TextView) aboutView
				.findViewById(R.id.TextView01);
		messageText.setText(aboutText);

		TextView linkText = (TextView) aboutView
				.findViewById(R.id.TextViewLink);
		linkText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAboutBoxForLGPL();
			}
		});
		
		linkText = (TextView) aboutView.findViewById(R.id.TextViewLinkMpegLA);
		linkText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAboutBoxForMpegLA();
			}
		});

		aboutDialog.setView(aboutView);

		String okText = getString(R.string.dialog_btn_ok);
		// A null listener means OK just dismisses the dialog.
		aboutDialog.setPositiveButton(okText, null);

		android.app.AlertDialog dialog = aboutDialog.create();
		dialog.show();
	}

	private void showAboutBoxForLGPL() {

		Intent lgplIntent = new Intent(this, LgplActivity.class);
		lgplIntent.setAction(Intent.ACTION_VIEW);
		startActivity(lgplIntent);
	}
	
	private void showAboutBoxForMpegLA() {

		Intent mpegLAIntent = new Intent(this, MpegLAActivity.class);
		mpegLAIntent.setAction(Intent.ACTION_VIEW);
		startActivity(mpegLAIntent);
	}

	private void confirmInitialize() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.option_init);
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setMessage(R.string.dialog_comfirm_init_message);
		String okStr = getString(R.string.dialog_ok);
		String cancelStr = getString(R.string.dialog_cancel);
		dialog.setPositiveButton(okStr, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// This listener is attached only to the positive button, so the check
						// holds on every call; Cancel has a null listener and only dismisses.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							PreferenceActivityMain.this.initializeOption();
						}
					}
				});
		dialog.setNegativeButton(cancelStr, null);
		dialog.create().show();
	}

	/**
	 * setValue and setChecked both store the value and update the list and check box shown on this
	 * screen; the eula_key entry is not reset, so a stored agreement survives.
	 */
	private void initializeOption() {

		ListPreference indexListPref = (ListPreference) findPreference("index_list_key");
		// Each value must be one of that ListPreference's entry values.
		indexListPref.setValue("TimeStump");

		ListPreference historyListPref = (ListPreference) findPreference("history_list_key");
		// Stored as the string "50", since ListPreference keeps its values as strings.
		historyListPref.setValue("50");
		
		CheckBoxPreference timescaleCheckPref = (CheckBoxPreference) findPreference("timescale_check_key");
		// Of the check boxes, only save_check_key ends up true; the timescale option and all five
		// diva options end up false.
		timescaleCheckPref.setChecked(false);

		CheckBoxPreference saveCheckPref = (CheckBoxPreference) findPreference("save_check_key");
		saveCheckPref.setChecked(true);
		
		CheckBoxPreference divaSRCheckPref = (CheckBoxPreference) findPreference("diva_sr_key");
		divaSRCheckPref.setChecked(false);
		
		CheckBoxPreference divaDeblockDeringCheckPref = (CheckBoxPreference) findPreference("diva_deblock_dering_key");
		divaDeblockDeringCheckPref.setChecked(false);
		
		CheckBoxPreference divaNRCheckPref = (CheckBoxPreference) findPreference("diva_nr_key");
		divaNRCheckPref.setChecked(false);
		
		CheckBoxPreference divaATRCheckPref = (CheckBoxPreference) findPreference("diva_atr_key");
		divaATRCheckPref.setChecked(false);
		
		CheckBoxPreference divaTaSTECheckPref = (CheckBoxPreference) findPreference("diva_taste_key");
		divaTaSTECheckPref.setChecked(false);

		// The history is cleared after the options, so a failure here leaves the reset preferences
		// already stored.
		HistoryDatabaseHelper helper = new HistoryDatabaseHelper(this);
		helper.deleteTable();
	}
}
