/*
 * Runs ImageLoader against a local HttpStub. PNGs made in memory are served and loaded through the
 * callback, and the tests check the resulting size, the number of server requests and the error
 * path. Each load blocks on the callback's latch, so results are read only after a callback has
 * fired.
 */
package tv.tok.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.tok.stubs.HttpStub;

/**
 * Ad banners and web images arrive through ImageLoader: fetched from the server once, fitted into
 * the requested bound, and a missing image reported as an error.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    private HttpStub server;

    private static final class Result implements ImageLoader.Callback {
        /**
         * Counted down by either callback, so await returns after success or error alike.
         */
        final CountDownLatch done = new CountDownLatch(1);
        Bitmap bitmap;
        String failedUrl;

        @Override
        public void onBitmapLoaded(String url, Bitmap bitmap) {
            this.bitmap = bitmap;
            done.countDown();
        }

        @Override
        public void onError(String url) {
            failedUrl = url;
            done.countDown();
        }

        Result await() throws InterruptedException {
            // Fails the test if neither callback fires within 10 s.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new HttpStub();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses the JVM's ImageIO rather than Android's classes to produce real PNG bytes for the
        // stub to serve.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private Result load(String url, int bound) throws InterruptedException {
        Result r = new Result();
        // The same bound is passed as both the maximum width and the maximum height.
        ImageLoader.load(RuntimeEnvironment.getApplication(), url, bound, bound, r);
        return r.await();
    }

    @Test
    public void servedImageIsFittedIntoTheBoundAndFetchedOnce() throws Exception {
        server.serve("/banner.png", png(400, 200), "image/png");
        String url = server.url("/banner.png");

        Result first = load(url, 100);
        // A 400x200 image fitted into a 100x100 bound keeps its 2:1 shape: 400/4 = 100 wide and
        // 200/4 = 50 high.
        assertEquals(100, first.bitmap.getWidth());
        assertEquals(50, first.bitmap.getHeight());

        ImageLoader.release(first.bitmap);
        Result again = load(url, 100);
        assertEquals(100, again.bitmap.getWidth());
        // The second load, made after release, still caused no second request for the path.
        assertEquals(1, server.requests("/banner.png").size());
    }

    @Test
    public void missingImageIsReportedAsError() throws Exception {
        // Nothing is served at this path, so the load fails and onError receives the same URL.
        String url = server.url("/missing.png");
        Result r = load(url, 100);
        assertNull(r.bitmap);
        assertEquals(url, r.failedUrl);
    }
}
