/*
 * Shows the bundled lgpl.html asset as a full-screen WebView, after calling Global.setDefaultParam
 * as the other screens here do.
 */
package sony.sdna.caracal.Preference;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import sony.sdna.caracal.Global;

public class LgplActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Default param
		Global.setDefaultParam(this);
		
		WebView webView = new WebView(this);

		webView.loadUrl("file:///android_asset/lgpl.html");

		setContentView(webView);

	}
}
