/*
 * Displays the bundled MPEG_LA.html asset in a WebView that fills the screen; it has no controls
 * of its own, so back simply closes it.
 */
package sony.sdna.caracal.Preference;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import sony.sdna.caracal.Global;

public class MpegLAActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Default param
		Global.setDefaultParam(this);
		
		WebView webView = new WebView(this);

		webView.loadUrl("file:///android_asset/MPEG_LA.html");

		setContentView(webView);
	}
}
