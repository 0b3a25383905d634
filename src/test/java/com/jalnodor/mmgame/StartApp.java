package com.jalnodor.mmgame;

import static org.junit.Assert.assertTrue;

import com.jalnodor.loader.JalnodorGLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command: starts MainActivity as Android does, then does the GL host's part,
 * which Robolectric has no EGL for: a landscape surface size, the surface created, three frames,
 * on the GL thread. The native stand-in prints what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        JalnodorGLSurfaceView view = activity.getGlSurfaceView();
        view.layout(0, 0, 1920, 1080);
        CountDownLatch framesDrawn = new CountDownLatch(1);
        view.queueEvent(() -> {
            view.onSurfaceCreated(null, null);
            view.onSurfaceChanged(null, 1920, 1080);
            for (int frame = 0; frame < 3; frame++) {
                view.onDrawFrame(null);
            }
            framesDrawn.countDown();
        });
        assertTrue(framesDrawn.await(5, TimeUnit.SECONDS));
    }
}
