/*
 * Fullscreen landscape activity that loads the native library. It gives native code the asset
 * manager, the activity and the internal storage path, then builds a FrameLayout holding the GL
 * surface view and the keyboard bridge. Pause and resume are queued to the GL thread as native
 * calls, with resume held back until the window has focus. Other classes use runOnGLThread to
 * reach the render thread, and activity results are passed on to registered listeners.
 */
package com.jalnodor.loader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.jalnodor.input.KeyboardInput;

import java.util.LinkedHashSet;
import java.util.Set;

public class JalnodorLoaderActivity extends CompatibleActivity {
    /**
     * Set in onCreate; KeyboardInput.notifyKeyUp reads it.
     */
    public static JalnodorLoaderActivity instance;
    private AssetManager assetManager;
    private JalnodorGLSurfaceView glSurfaceView;
    private FrameLayout mainLayout;
    private KeyboardInput keyboardInput;
    private boolean hasFocus;
    private Set<PreferenceManager.OnActivityResultListener> onActivityResultListeners = new LinkedHashSet<>();

    static {
        // Runs at class initialization, before any native method below can be called.
        System.loadLibrary("jalnodor-native");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which initGLSurface calls later
        // in this method.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        manageOrientation();
        instance = this;
        this.hasFocus = false;

        this.assetManager = getResources().getAssets();
        // These run before the GL surface view exists, so native code has them before
        // onSurfaceCreated can call nativeInit.
        initNativeAssetManager(this.assetManager);
        initNativeActivityContext(this);
        String internalStoragePath = getFilesDir().getAbsolutePath() + "/";
        initNativeInternalStoragePath(internalStoragePath);
        initGLSurface();
    }

    private void manageOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not finish the activity; it reaches native code as
        // BACK instead.
        keyboardInput.handleKeyBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Listeners run in the order added; adding the same listener twice registers it once.
        for (PreferenceManager.OnActivityResultListener listener : onActivityResultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initGLSurface() {
        // The view tree is built only once per activity object. The surface view is made before
        // KeyboardInput, whose callbacks go through runOnGLThread.
        if (mainLayout == null) {
            ViewGroup.LayoutParams framelayout_params =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            mainLayout = new FrameLayout(this);
            mainLayout.setLayoutParams(framelayout_params);
            glSurfaceView = new JalnodorGLSurfaceView(this);
            keyboardInput = new KeyboardInput(this);
            mainLayout.addView(glSurfaceView);
            setContentView(mainLayout);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The native pause is queued before the surface view pauses its render thread.
        this.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                JalnodorLoaderActivity.handleOnPause();
            }
        });
        this.glSurfaceView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.resumeIfHasFocus();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.hasFocus = hasFocus;
        this.resumeIfHasFocus();
    }

    private void resumeIfHasFocus() {
        // Both onResume and a focus gain come here; a resume without focus waits for
        // onWindowFocusChanged(true).
        if (this.hasFocus) {
            JalnodorLoaderActivity.this.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    JalnodorLoaderActivity.handleOnResume();
                }
            });
            JalnodorLoaderActivity.this.glSurfaceView.onResume();
        }
    }

    public void addOnActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
        this.onActivityResultListeners.add(listener);
    }

    final public void runOnGLThread(Runnable r) {
        // Needs initGLSurface to have run, since glSurfaceView is null until then.
        this.glSurfaceView.queueEvent(r);
    }

    public JalnodorGLSurfaceView getGlSurfaceView() {
        return glSurfaceView;
    }

    public FrameLayout getMainLayout() {
        return mainLayout;
    }

    public native static void initNativeAssetManager(AssetManager asset);

    public native static void initNativeActivityContext(Context activity);

    public native static void initNativeInternalStoragePath(String internalStoragePath);

    public native static void handleOnPause();

    public native static void handleOnResume();

    public native static void nativeInit(int w, int h);

    public native static void nativeTick();

    public native static void nativeTouchesBegin(final int id, final float x, final float y);

    public native static void nativeTouchesEnd(final int id, final float x, final float y);

    public native static void nativeTouchesMove(final int[] ids, final float[] xs, final float[] ys);

    public native static void nativeTouchesCancel(final int[] ids, final float[] xs, final float[] ys);
}
