package com.jalnodor;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnodor.loader.JalnodorLoaderActivity;
import com.jalnodor.mmgame.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android does (create, start, resume, visible, window focus) and reads the
 * lines that the native stand-in writes to JALNODOR_NATIVE_LOG from the start of each test on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final Path LOG = Paths.get(System.getenv("JALNODOR_NATIVE_LOG"));
    private long mark;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() {
        mark = size();
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        drainGLThread();
    }

    /** No call of this test reaches native after the next one has started. */
    @After
    public void drainAfterTest() {
        drainGLThread();
    }

    private static long size() {
        try {
            return Files.exists(LOG) ? Files.size(LOG) : 0;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The native calls since the test started, one line each. */
    protected List<String> nativeCalls() {
        try {
            byte[] all = Files.exists(LOG) ? Files.readAllBytes(LOG) : new byte[0];
            String text = new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
            return text.isEmpty() ? List.of() : Arrays.asList(text.split("\n"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The native calls since the start's handleOnResume, once the GL thread has run its queue. */
    protected List<String> callsAfterStart() {
        drainGLThread();
        List<String> calls = nativeCalls();
        return calls.subList(calls.indexOf("handleOnResume") + 1, calls.size());
    }

    /** Waits until every call queued on the GL thread so far has reached native. */
    protected void drainGLThread() {
        CountDownLatch done = new CountDownLatch(1);
        JalnodorLoaderActivity.instance.runOnGLThread(done::countDown);
        try {
            assertTrue("GL thread stuck", done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            fail();
        }
    }
}
