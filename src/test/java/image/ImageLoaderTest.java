package image;

import static com.garsavia.ui.image.ImageFolder.waitFor;
import static org.junit.Assert.assertFalse;

import android.widget.ImageView;

import com.garsavia.App;
import com.garsavia.MediaFixture;
import com.garsavia.ui.image.ImageFolder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MediaFixture fixture;

	@After
	public void stop() {
		if (fixture != null) {
			fixture.stop();
		}
	}

	/** The loader hears of a failed load (it is Picasso's listener) and logs it. */
	@Test
	public void reportsAFailedLoad() throws Exception {
		fixture = ImageFolder.start(tmp.getRoot().toPath());
		String missing = "/cds/resource/99/MEDIA_ITEM/JPEG_LRG-0/ORIGINAL?v=1";
		App.instance.imageLoader.loadUrl(missing).into(new ImageView(RuntimeEnvironment.getApplication()));
		waitFor(() -> ShadowLog.getLogsForTag("ImageLoader").stream().anyMatch(log -> log.msg.contains(missing)));
		assertFalse(new File(App.instance.imageLoader.imageCacheDir, missing.hashCode() + ".jpg").exists());
	}
}
