package sony.sdna.caracal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.symerel.framegrabber.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.function.IntSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import sony.sdna.caracal.SavePanel.SavePanel;
import stubs.Launcher;
import sony.sdna.jniffmpeg.JniFfmpeg;

/** What the tests share: the host, the committed clips, opening a clip and waiting. */
public class TestSupport {

	/** The host's part (as the launcher does it) and the licence already agreed. */
	public static void hostAgreed() {
		Global.clearAtOnDestroy();
		// A drag a test left unreleased would keep the decoders paused in the tests after it.
		Global.gIsTouchedRotateArea = false;
		Launcher.host();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("eula_key", true).commit();
	}

	/** Copies a committed clip (src/test/resources/media) to external storage. */
	public static File clip(String name) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
		dir.mkdirs();
		File f = new File(dir, name);
		Files.copy(new File("src/test/resources/media/" + name).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return f;
	}

	/** Starts Caracal with a share of the file, as J5 does, and waits for its frames. */
	public static Caracal openShared(File video) throws Exception {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video));
		Caracal caracal = Robolectric.buildActivity(Caracal.class, intent).setup().get();
		if (!Launcher.idleUntilDecoded(caracal, 30000)) throw new AssertionError("frames not decoded");
		return caracal;
	}

	/** Idles the main looper until the condition holds, or fails after the timeout. */
	public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** One frame of a video decoded as the app's decoders do it (height -1: full size; suffix .jpg or .bmp). */
	public static Bitmap frame(String video, long frame, int height, String suffix) throws Exception {
		File tmp = File.createTempFile("frame", suffix);
		tmp.deleteOnExit();
		JniFfmpeg ff = new JniFfmpeg();
		ff.init();
		ff.open(video);
		int ret = ff.getThumbnailWithFrameNo(frame, false, height, tmp.getPath());
		ff.close();
		ff.finish();
		if (ret != 0) throw new AssertionError("frame " + frame + " not decoded");
		return BitmapFactory.decodeFile(tmp.getPath());
	}

	/** A decoder whose opening and decoding take 300 ms, noting a close that comes meanwhile. */
	public static class SlowDecoder extends JniFfmpeg {
		public volatile boolean working, closedWhileWorking;

		private int slowly(IntSupplier call) {
			working = true;
			for (long end = System.nanoTime() + 300000000L; System.nanoTime() < end;) {}
			int ret = call.getAsInt();
			working = false;
			return ret;
		}

		@Override
		public int open(String name, int type) {
			return slowly(() -> super.open(name, type));
		}

		@Override
		public int getThumbnailWithFrameNo(long frame, boolean key, String name) {
			return slowly(() -> super.getThumbnailWithFrameNo(frame, key, name));
		}

		@Override
		public int close() {
			closedWhileWorking |= working;
			return super.close();
		}
	}

	/** Taps the top area of the main screen, which opens or closes the save panel; returns the panel once it stands still. */
	public static SavePanel tapTop(Caracal caracal) throws Exception {
		SavePanel panel = savePanel(caracal);
		caracal.findViewById(R.id.RelativeLayoutTop).dispatchTouchEvent(
				MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
		final SavePanel p = panel != null ? panel : savePanel(caracal);
		waitFor(() -> !p.mNowAnimation, 5000);
		return p;
	}

	private static SavePanel savePanel(Caracal caracal) {
		ViewGroup bottom = (ViewGroup) caracal.findViewById(R.id.RelativeLayoutBottom);
		for (int i = 0; i < bottom.getChildCount(); i++)
			if (bottom.getChildAt(i) instanceof SavePanel) return (SavePanel) bottom.getChildAt(i);
		return null;
	}

	/** Taps the panel's save button and waits until the saved ball drops in. */
	public static void save(final SavePanel panel) throws Exception {
		final int before = panel.mExGridView.getItemCount();
		panel.mSaveButton.performClick();
		waitFor(() -> panel.mExGridView.getItemCount() == before + 1, 10000);
	}
}
