package sony.sdna.caracal;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Launcher;

/** J5 with a content:// URI: a share of a video the media provider indexed. */
@RunWith(RobolectricTestRunner.class)
public class CaracalContentShareTest {

	/**
	 * Runs the activity's full start-up with an ACTION_SEND intent that carries the URI in
	 * EXTRA_STREAM, as a share from another app would.
	 */
	private static Caracal share(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("video/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		return Robolectric.buildActivity(Caracal.class, intent).setup().get();
	}

	@Test
	public void shareOfAContentUriOpensTheVideo() throws Exception {
		TestSupport.hostAgreed();
		// Scanning indexes the clip and returns its provider URI. The scheme assert makes sure the
		// share goes through the provider and not a plain file path.
		Uri uri = MediaStore.scanFile(RuntimeEnvironment.getApplication().getContentResolver(), TestSupport.clip("avc.3gp"));
		assertEquals("content", uri.getScheme());

		Caracal caracal = share(uri);
		assertTrue(Launcher.idleUntilDecoded(caracal, 30000));
		assertEquals(7, caracal.mFrameList.size());
		assertTrue(caracal.mFrameManager.mFilepath.endsWith("/avc.3gp"));

		// A URI with no row opens nothing and stays on the start screen.
		caracal = share(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "99"));
		assertTrue(caracal.mFrameList.isEmpty());
		assertNotNull(caracal.findViewById(com.symerel.framegrabber.R.id.imageButton1));
	}
}
