/*
 * Checks the options screen built by PreferenceActivityMain. Every key the app reads is present,
 * and help, licence and about open their screens or dialog. Reset asks first, then writes default
 * values and empties the history table. setUp calls Global and mounts external storage before
 * building a fresh activity for each test. click fires a preference's listener and drains the main
 * looper, and nextStarted resolves the next started intent to its class.
 */
package sony.sdna.caracal.Preference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.symerel.framegrabber.R;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import sony.sdna.caracal.Global;
import sony.sdna.caracal.History.HistoryDatabaseHelper;
import sony.sdna.caracal.SavedFileInfo;

/** J17: the options screen. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityMainTest {

	/**
	 * Built by setUp, and rebuilt in the reset test once the preferences are seeded.
	 */
	private PreferenceActivityMain mActivity;

	@Before
	public void setUp() {
		Global.clearAtOnDestroy();
		// Mounted before setup() so storage is available from the activity's first lifecycle call.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mActivity = Robolectric.buildActivity(PreferenceActivityMain.class).setup().get();
	}

	private Preference click(String key) {
		Preference p = mActivity.findPreference(key);
		// Calls the listener directly rather than clicking, so a key without a listener gives a
		// NullPointerException here.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		// Runs work the listener posted, such as showing a dialog, before the caller looks for it.
		ShadowLooper.idleMainLooper();
		return p;
	}

	private Class<?> nextStarted() {
		Intent i = shadowOf(mActivity).getNextStartedActivity();
		// An intent with no component gives null instead of a class, so comparing it with an
		// activity class fails.
		return i == null ? null : (i.getComponent() == null ? null : classOf(i));
	}

	private static Class<?> classOf(Intent i) {
		try {
			// An unknown class name becomes an AssertionError, so the test fails instead of
			// leaking a checked exception.
			return Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void everyKeyTheCodeReadsIsOnTheScreen() {
		String[] keys = {"howto_key", "eula_key", "aboutbox_key", "reset_key", "index_list_key",
				"history_list_key", "timescale_check_key", "save_check_key", "diva_sr_key",
				"diva_deblock_dering_key", "diva_nr_key", "diva_atr_key", "diva_taste_key"};
		// The key name is the assertion message, so a failure names the missing preference.
		for (String k : keys) assertNotNull(k, mActivity.findPreference(k));
	}

	@Test
	public void helpAndEulaOpenTheirScreens() throws Exception {
		click("howto_key");
		assertEquals(HelpActivity.class, nextStarted());
		click("eula_key");
		assertEquals(EulaActivity.class, nextStarted());

		// Qualifiers change after the options screen exists; only the HelpActivity built
		// afterwards sees ja-rJP.
		RuntimeEnvironment.setQualifiers("ja-rJP");
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		WebView web = (WebView) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/AppHelp_ja.html", shadowOf(web).getLastLoadedUrl());
		// Both the Japanese and the English help pages must be among the assets.
		help.getAssets().open("AppHelp_ja.html").close();
		help.getAssets().open("AppHelp_en.html").close();
	}

	@Test
	public void aboutShowsTheVersionAndItsLinks() throws Exception {
		click("aboutbox_key");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		TextView text = (TextView) d.findViewById(R.id.TextView01);
		// The expected text is built from the installed versionName through R.string.about, so it
		// matches whatever version the build carries.
		String version = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
		assertFalse(version.isEmpty());
		assertEquals(mActivity.getString(R.string.about, version), text.getText().toString());
		// nextStarted consumes one started intent per click, in order.
		d.findViewById(R.id.TextViewLink).performClick();
		assertEquals(LgplActivity.class, nextStarted());
		d.findViewById(R.id.TextViewLinkMpegLA).performClick();
		assertEquals(MpegLAActivity.class, nextStarted());
	}

	@Test
	public void resetAsksThenRestoresTheDefaultsAndEmptiesHistory() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// Every kind of setting gets a non-default value; eula_key true must survive the reset.
		sp.edit().putString("index_list_key", "FrameNumber").putString("history_list_key", "10")
				.putBoolean("timescale_check_key", true).putBoolean("save_check_key", false)
				.putBoolean("diva_sr_key", true).putBoolean("diva_taste_key", true)
				.putBoolean("eula_key", true).commit();
		// Rebuilt so the screen starts from the seeded values.
		mActivity = Robolectric.buildActivity(PreferenceActivityMain.class).setup().get();
		HistoryDatabaseHelper db = new HistoryDatabaseHelper(mActivity);
		// One row, so a count going from 1 to 0 shows the table was emptied.
		db.insertHistory("/sdcard/a.jpg", "/sdcard/a.mp4", 3, "", 1L);

		click("reset_key");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Negative leaves everything as it was: the seeded index mode and the history row both
		// remain.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("FrameNumber", sp.getString("index_list_key", null));
		assertEquals(1, countHistory(db));

		click("reset_key");
		d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Positive restores the defaults: TimeStump, history length "50", timescale off, save
		// check on, the diva switches off. eula_key stays true.
		assertEquals("TimeStump", sp.getString("index_list_key", null));
		assertEquals("50", sp.getString("history_list_key", null));
		assertFalse(sp.getBoolean("timescale_check_key", true));
		assertTrue(sp.getBoolean("save_check_key", false));
		assertFalse(sp.getBoolean("diva_sr_key", true));
		assertFalse(sp.getBoolean("diva_taste_key", true));
		assertTrue(sp.getBoolean("eula_key", false));
		assertEquals(0, countHistory(db));
	}

	private static int countHistory(HistoryDatabaseHelper db) {
		// Counts rows with SQL directly, without the helper's own read methods.
		android.database.Cursor c = db.getReadableDatabase().rawQuery("select count(*) from history", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}
}
