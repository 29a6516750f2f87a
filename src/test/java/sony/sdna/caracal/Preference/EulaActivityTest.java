/*
 * Drives EulaActivity through Robolectric and checks what it returns and stores. Agreeing stores
 * eula_key and returns agree=true, while disagreeing or pressing back returns false. The button
 * row is gone once eula_key is already true, and the page loaded follows the locale qualifiers.
 * After a second screen opens, the default exception handler finishes only that screen and hands
 * the exception on once. The helpers find views by position: the root's child 0 is the WebView and
 * child 1 the button row, whose children 0 and 1 are agree and disagree.
 */
package sony.sdna.caracal.Preference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** J2: the licence screen. */
@RunWith(RobolectricTestRunner.class)
public class EulaActivityTest {

	/**
	 * Takes the first child of android.R.id.content, so a layout that wraps or reorders the root
	 * breaks every lookup here.
	 */
	private static ViewGroup root(Activity a) {
		return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static ViewGroup buttons(Activity a) {
		return (ViewGroup) root(a).getChildAt(1);
	}

	/**
	 * Both agree and disagree must finish with RESULT_OK. Because the default is true, a missing
	 * extra reads as agreement, so a false result only passes with an explicit extra.
	 */
	private static boolean resultAgree(Activity a) {
		ShadowActivity sa = shadowOf(a);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		return sa.getResultIntent().getBooleanExtra("agree", true);
	}

	@Test
	public void agreeStoresTheAgreementAndReturnsTrue() {
		EulaActivity a = Robolectric.buildActivity(EulaActivity.class).setup().get();
		// Robolectric starts each test with empty preferences, so eula_key is unset and the
		// buttons show.
		assertEquals(View.VISIBLE, buttons(a).getVisibility());
		buttons(a).getChildAt(0).performClick();
		assertTrue(resultAgree(a));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("eula_key", false));
	}

	@Test
	public void aCrashReachesOnlyTheScreenOpenNow() {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final int[] crashes = {0};
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes[0]++);
		try {
			EulaActivity agreed = Robolectric.buildActivity(EulaActivity.class).setup().get();
			buttons(agreed).getChildAt(0).performClick();
			EulaActivity again = Robolectric.buildActivity(EulaActivity.class).setup().get();
			// Calls the handler in force now, which the screens installed on top of the counting
			// one. The count reaching 1 shows the exception was passed on once, neither swallowed
			// nor doubled.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
			assertTrue(resultAgree(agreed));
			assertFalse(resultAgree(again));
			assertEquals(1, crashes[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void disagreeAndBackReturnFalse() {
		EulaActivity a = Robolectric.buildActivity(EulaActivity.class).setup().get();
		buttons(a).getChildAt(1).performClick();
		assertFalse(resultAgree(a));
		// With a default of true, only a stored false passes, so disagreeing writes false rather
		// than leaving the key absent.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("eula_key", true));

		a = Robolectric.buildActivity(EulaActivity.class).setup().get();
		// The platform's back handling acts on key up after a tracked down, so both events are
		// sent.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(resultAgree(a));
	}

	@Test
	public void buttonsHiddenOnceAgreed() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("eula_key", true).commit();
		EulaActivity a = Robolectric.buildActivity(EulaActivity.class).setup().get();
		assertEquals(View.GONE, buttons(a).getVisibility());
	}

	@Test
	public void pageFollowsTheLocaleAndExists() throws Exception {
		// Japanese, German and French use their language pages, and en-rUS has its own page.
		// en-rGB and a bare ja with no region both fall back to the English page.
		String[][] cases = {
				{"ja-rJP", "AppEula_ja.html"}, {"en-rUS", "AppEula_en_US.html"},
				{"de-rDE", "AppEula_de.html"}, {"fr-rFR", "AppEula_fr.html"},
				{"en-rGB", "AppEula_en.html"}, {"ja", "AppEula_en.html"}};
		for (String[] c : cases) {
			RuntimeEnvironment.setQualifiers(c[0]);
			EulaActivity a = Robolectric.buildActivity(EulaActivity.class).setup().get();
			WebView web = (WebView) root(a).getChildAt(0);
			assertEquals(c[0], "file:///android_asset/" + c[1], shadowOf(web).getLastLoadedUrl());
			// Opening the asset proves the named file ships; open throws if it is missing.
			a.getAssets().open(c[1]).close();
		}
	}
}
