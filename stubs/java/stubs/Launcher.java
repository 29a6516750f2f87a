/*
 * Runs the app without a device. main stores the video path as a system property and runs start
 * through JUnit, exiting with 2 when no path is given, 1 on failure and 0 on success. start
 * prepares the host, shares the video with Caracal and waits up to 60 s for decoding. It then
 * prints the frames, labels, picture sizes, any started activity and the latest alert.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerel.framegrabber.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import sony.sdna.caracal.Caracal;
import sony.sdna.caracal.SmallFrame;

/**
 * The start, standing in for the device that hosts the app: it does the host's part only (the
 * app's data dir, mounted external storage, a permitted device, the media provider, image decodes
 * that fail as on a device), then shares the video named on the command line with Caracal, idles
 * until its frames are decoded and prints what the main screen shows. It stores no agreement.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static void main(String[] args) {
		if (args.length < 1 || args[0].isEmpty()) {
			System.err.println("usage: Launcher VIDEO_PATH");
			System.exit(2);
		}
		System.setProperty("launcher.video", new File(args[0]).getAbsolutePath());
		Result result = new JUnitCore().run(Launcher.class);
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The host's part, shared with the tests. */
	public static void host() {
		new File("/data/data/" + RuntimeEnvironment.getApplication().getPackageName()).mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowBuild.setManufacturer("Sony");
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	/** Idles the main looper until every small frame and the big picture are decoded. */
	public static boolean idleUntilDecoded(Caracal caracal, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			boolean done = !caracal.mFrameList.isEmpty()
					&& caracal.findViewById(R.id.waitMain).getVisibility() != View.VISIBLE;
			for (SmallFrame f : caracal.mFrameList) {
				done &= f.getLayout().findViewById(R.id.waitView).getVisibility() != View.VISIBLE;
			}
			if (done) return true;
			Thread.sleep(20);
		}
		return false;
	}

	@Test
	public void start() throws Exception {
		host();
		String path = System.getProperty("launcher.video");
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("video/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		Caracal caracal = Robolectric.buildActivity(Caracal.class, intent).setup().get();
		caracal.onWindowFocusChanged(true);
		boolean decoded = idleUntilDecoded(caracal, 60000);

		System.out.println("Video: " + path);
		if (caracal.mFrameList.isEmpty()) {
			System.out.println("Start screen shown (the video was not opened).");
		} else {
			System.out.println("Main screen" + (decoded ? "" : " (decoding not finished)") + ": frame "
					+ caracal.mFrameManager.mNowFrame + " of " + caracal.mFrameManager.mMaxFrame
					+ ", interval " + caracal.mFrameManager.mInterval);
			for (int pos = 0; pos < 7; pos++) {
				for (SmallFrame f : caracal.mFrameList) {
					if (f.getPos() != pos) continue;
					TextView label = (TextView) f.getLayout().findViewById(R.id.TextView01);
					System.out.println("  small frame " + pos + ": frame " + f.getFrameNum() + ", label \""
							+ label.getText() + "\", picture " + size(((ImageView) f.getLayout().findViewById(R.id.ImageView01)).getDrawable()));
				}
			}
			System.out.println("  big picture: " + size(((ImageView) caracal.findViewById(R.id.ImageViewBig)).getDrawable()));
		}
		Intent next = shadowOf(caracal).peekNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			System.out.println("Asks for: " + next.getComponent().getShortClassName());
		}
		if (org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null) {
			System.out.println("Alert: " + shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
	}

	private static String size(Drawable d) {
		if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) return "none";
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		return b.getWidth() + "x" + b.getHeight();
	}
}
