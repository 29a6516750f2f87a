/*
 * Shows the license agreement in a WebView with Agree and Disagree buttons, stores the choice as
 * the boolean "eula_key" in the default shared preferences and returns it to the caller as the
 * "agree" extra. onCreate builds the layout in code, picks an asset page by locale, and hides the
 * buttons once agreement is stored. The back key and the crash handler both report agree=false.
 */
package sony.sdna.caracal.Preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.symerel.framegrabber.R;

import java.util.Locale;

import sony.sdna.caracal.CaracalLog;
import sony.sdna.caracal.Global;

public class EulaActivity extends Activity {

	private final String LOG_TAG = "Caracal";

	/**
	 * Set in onCreate so the button listeners, where this is the listener itself, can reach the
	 * activity as a Context for the shared preferences.
	 */
	Context mContext;

	/**
	 * On a crash, logs the root cause, reports disagreement to the caller and closes this screen,
	 * then passes the exception on to the handler it replaced.
	 */
	public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
		private Thread.UncaughtExceptionHandler mDefaultHandler;

		public MyExceptionHandler() {
			mDefaultHandler = Thread
					.getDefaultUncaughtExceptionHandler();
			// An earlier screen's handler is skipped, so finished screens are not kept or chained.
			if (mDefaultHandler instanceof MyExceptionHandler) {
				mDefaultHandler = ((MyExceptionHandler) mDefaultHandler).mDefaultHandler;
			}
		}

		public void uncaughtException(Thread t, Throwable e) {
			// exceptions without a cause are logged as themselves
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			CaracalLog.e(LOG_TAG, "Eula Activity: " + cause.getMessage() + ", "
					+ cause.getClass().getName());

			boolean agree = false;
			Intent intentResult = new Intent();
			intentResult.putExtra("agree", agree);
			EulaActivity.this.setResult(Activity.RESULT_OK, intentResult);
			EulaActivity.this.finish();
			
			// Given the original throwable, not the unwrapped cause, so the replaced handler sees
			// the full exception.
			mDefaultHandler.uncaughtException(t, e);
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is static and replaces the default handler for every thread in the process, in
		// place of an earlier screen's. Nothing here restores it when the activity finishes.
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler());

		//Default param
		Global.setDefaultParam(this);
		
		android.widget.LinearLayout.LayoutParams	params;

		// initialized acvitiy now.
		LinearLayout linear = new LinearLayout(this);
		linear.setOrientation(LinearLayout.VERTICAL);
		setContentView(linear);

		mContext = this;

		// WebView
		WebView webView = new WebView(this);
		webView.clearCache(true);
		webView.clearHistory();

		// Locale.equals compares language and country, so only exact matches pick a translation:
		// ja_JP gets the Japanese page, while ja alone, en_GB or de_AT all get AppEula_en.html.
		if (Locale.JAPAN.equals(getResources().getConfiguration().locale)) {
			webView.loadUrl("file:///android_asset/AppEula_ja.html");
		} else if (Locale.US.equals(getResources().getConfiguration().locale)) {
			webView.loadUrl("file:///android_asset/AppEula_en_US.html");
		} else if (Locale.GERMANY.equals(getResources().getConfiguration().locale)) {
			webView.loadUrl("file:///android_asset/AppEula_de.html");
		} else if (Locale.FRANCE.equals(getResources().getConfiguration().locale)) {
			webView.loadUrl("file:///android_asset/AppEula_fr.html");

		} else {
			webView.loadUrl("file:///android_asset/AppEula_en.html");
		}

		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// With wrap-content height and weight 1, the WebView takes all the height left over by the
		// unweighted button bar, so the buttons stay visible below a long page.
		params.weight = 1.0f;
		linear.addView(webView, params);

		// Button
		LinearLayout buttonLayout = new LinearLayout(this);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		linear.addView(buttonLayout, LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		Button button = new Button(this);
		button.setText(R.string.pref_agree);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// save eula result
				final SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(mContext);
				final SharedPreferences.Editor editor = pref.edit();

				editor.putBoolean("eula_key", true);
				// commit writes synchronously, so the value is stored before finish runs;
				// reopening this screen then hides the buttons.
				editor.commit();

				Intent intentResult = new Intent();
				intentResult.putExtra("agree", true);
				setResult(Activity.RESULT_OK, intentResult);

				EulaActivity.this.finish();
			}
		});

		Button button2 = new Button(this);
		button2.setText(R.string.pref_disagree);
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				final SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(mContext);
				final SharedPreferences.Editor editor = pref.edit();

				editor.putBoolean("eula_key", false);
				editor.commit();

				Intent intentResult = new Intent();
				intentResult.putExtra("agree", false);
				setResult(Activity.RESULT_OK, intentResult);

				EulaActivity.this.finish();
			}
		});

		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// One params object serves both buttons; equal weights split the row's width evenly.
		params.weight = 1.0f;
		buttonLayout.addView(button, params);
		buttonLayout.addView(button2, params);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key reads as false, so the buttons show until agreement is stored and the
		// screen is only a viewer after that.
		if (pref.getBoolean("eula_key", false)) {
			buttonLayout.setVisibility(LinearLayout.GONE);
		}
	}

	public boolean dispatchKeyEvent(KeyEvent event) {

		int keyCode = event.getKeyCode();
		// Sets agree=false for any back-key event, then lets normal dispatch close the screen;
		// this happens even when agreement is already stored, so the result then differs from the
		// saved preference.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent intentResult = new Intent();
			intentResult.putExtra("agree", false);
			EulaActivity.this.setResult(Activity.RESULT_OK, intentResult);
		}

		return super.dispatchKeyEvent(event);
	}

}
