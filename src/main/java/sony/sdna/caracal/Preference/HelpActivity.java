/*
 * Shows the help page from the app's assets in a full-screen WebView; the Japanese page is used
 * only when the locale equals ja_JP exactly, and every other locale gets the English page.
 */
package sony.sdna.caracal.Preference;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Locale;

import sony.sdna.caracal.Global;

public class HelpActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Default param
		Global.setDefaultParam(this);
		
		WebView webView = new WebView(this);

		if (Locale.JAPAN.equals(getResources().getConfiguration().locale)) {
			webView.loadUrl("file:///android_asset/AppHelp_ja.html");
		} else {
			webView.loadUrl("file:///android_asset/AppHelp_en.html");
		}

		setContentView(webView);

	}
}
