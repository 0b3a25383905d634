/*
 * Tests MainActivity as AppTestBase starts it. The checks cover the native setup calls of launch,
 * the window flags and view tree, and the rule that resume reaches native only with window focus.
 * They also cover forwarding of the back key, GL surface callbacks, touches and permission
 * results. Each test acts on the activity or its GL view, then reads what native logged since the
 * test began or since the start's handleOnResume.
 */
package com.jalnodor.mmgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.jalnodor.AppTestBase;
import com.jalnodor.loader.JalnodorGLSurfaceView;
import com.jalnodor.loader.JalnodorLoaderActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

public class MainActivityTest extends AppTestBase {

    @Test
    public void launchHandsTheAppToNativeAndShowsTheGLView() {
        // nativeCalls starts at this test's mark, so the first three lines are launch's setup
        // calls, in this order.
        List<String> calls = nativeCalls();
        assertTrue(calls.get(0), calls.get(0).startsWith("initNativeAssetManager android.content.res.AssetManager"));
        assertEquals("initNativeActivityContext " + MainActivity.class.getName(), calls.get(1));
        // The storage path is the files dir with a trailing slash.
        assertEquals("initNativeInternalStoragePath " + activity.getFilesDir().getAbsolutePath() + "/", calls.get(2));
        assertSame(activity, JalnodorLoaderActivity.instance);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout main = (FrameLayout) content.getChildAt(0);
        assertSame(activity.getMainLayout(), main);
        assertTrue(main.getChildAt(0) instanceof JalnodorGLSurfaceView);
    }

    @Test
    public void pauseAndResumeReachNativeOnlyWithWindowFocus() {
        // Pause reaches native at once. A resume without focus sends nothing, and handleOnResume
        // follows only when focus comes back. callsAfterStart cuts after the start's first
        // handleOnResume, so later ones still show.
        controller.pause();
        drainGLThread();
        assertEquals(List.of("handleOnPause"), callsAfterStart());
        controller.windowFocusChanged(false).resume();
        drainGLThread();
        assertEquals(List.of("handleOnPause"), callsAfterStart());
        controller.windowFocusChanged(true);
        drainGLThread();
        assertEquals(List.of("handleOnPause", "handleOnResume"), callsAfterStart());
    }

    @Test
    public void backKeyGoesToNativeAndKeepsTheActivityOpen() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        drainGLThread();
        assertTrue(nativeCalls().contains("nativeOnKeyUp 126"));
        // The back key goes to native as key-up 126, and the activity stays open instead of
        // finishing.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void landscapeSurfaceStartsTheGameLoopAndPortraitDoesNot() {
        JalnodorGLSurfaceView view = activity.getGlSurfaceView();
        // A portrait layout, 1080 wide and 1920 high, lets surface creation and drawing pass
        // without nativeInit or nativeTick. A landscape layout then gives nativeInit with the size
        // from onSurfaceChanged and one nativeTick per frame.
        view.layout(0, 0, 1080, 1920);
        view.onSurfaceCreated(null, null);
        view.onDrawFrame(null);
        assertFalse(nativeCalls().stream().anyMatch(c -> c.startsWith("nativeInit") || c.equals("nativeTick")));
        view.layout(0, 0, 1920, 1080);
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 1920, 1080);
        view.onDrawFrame(null);
        view.onDrawFrame(null);
        assertEquals(List.of("nativeInit 1920 1080", "nativeTick", "nativeTick"), callsAfterStart());
    }

    @Test
    public void touchesReachNativeWithPointerIdsAndCoordinates() {
        JalnodorGLSurfaceView view = activity.getGlSurfaceView();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        // The pointer index 1 shifted into the action makes this event concern the second pointer,
        // id 9. Down and up events report only their own pointer, while move and cancel report
        // every pointer as id:x:y.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 31, 41));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 2));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 3, 4));
        drainGLThread();
        assertEquals(List.of("nativeTouchesBegin 5 10 20", "nativeTouchesBegin 9 30 40", "nativeTouchesMove 5:11:21,9:31:41",
                "nativeTouchesEnd 9 31 41", "nativeTouchesEnd 5 12 22", "nativeTouchesBegin 5 1 2", "nativeTouchesCancel 5:3:4"),
                callsAfterStart());
    }

    @Test
    public void permissionRequestReachesTheCallbackWithItsResult() {
        // A one-element array lets the lambda store the grant results, since a captured local must
        // be effectively final.
        int[][] answer = new int[1][];
        activity.requestPermission(Manifest.permission.CAMERA, (requestCode, permissions, grantResults) -> {
            assertEquals(1, requestCode);
            assertEquals(Manifest.permission.CAMERA, permissions[0]);
            answer[0] = grantResults;
        });
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The result is handed over by hand because no system dialog answers here; the activity
        // routes it, with request code 1, to the callback given to requestPermission.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PackageManager.PERMISSION_GRANTED, answer[0][0]);
    }

    /** A touch by the fingers with ids 5 and 9, given as x, y pairs. */
    private static MotionEvent touch(int action, float... xy) {
        // Half the float count gives the pointers, so 4 floats make 2. The first pointer gets id 5
        // and every later one id 9.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i == 0 ? 5 : 9;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The arguments after coords are metaState 0, buttonState 0, x and y precision 1, deviceId
        // 0, edgeFlags 0, source 0 and flags 0; the down and event times are both 0.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
