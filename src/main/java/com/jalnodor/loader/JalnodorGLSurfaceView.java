/*
 * A GLSurfaceView that acts as its own renderer. It starts the native side once a landscape
 * surface exists, ticks native code on every frame after that, and turns touch events into native
 * touch calls. Sizes are recorded by onSizeChanged on the UI thread and read by onSurfaceCreated
 * on the GL thread. Each touch call is queued with queueEvent, so native code receives touches and
 * frames on the render thread, in queue order.
 */
package com.jalnodor.loader;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class JalnodorGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {

    private final JalnodorLoaderActivity mActivity;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * True only after nativeInit has been called for the current surface; gates nativeTick.
     */
    private boolean nativeInitialized;

    public JalnodorGLSurfaceView(JalnodorLoaderActivity activity) {
        super(activity, null);

        this.mActivity = activity;

        // GLSurfaceView needs the context factory and client version set before setRenderer, which
        // starts the render thread.
        this.setEGLContextFactory(new GLContextFactory());
        this.setEGLContextClientVersion(2);
        this.setRenderer(this);
        // Keeps the EGL context across a pause where the device allows it, so a resume need not
        // rebuild GL state.
        this.setPreserveEGLContextOnPause(true);
        this.nativeInitialized = false;
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        mSurfaceWidth = newWidth;
        mSurfaceHeight = newHeight;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Reset first so a new surface draws nothing until initialized. Example: 1920x1080 calls
        // nativeInit(1920, 1080). A 1080x1920 surface, or a size still 0x0, skips it, and no tick
        // runs until a later surface is created in landscape.
        nativeInitialized = false;
        if (mSurfaceWidth > mSurfaceHeight) {
            JalnodorLoaderActivity.nativeInit(mSurfaceWidth, mSurfaceHeight);
            nativeInitialized = true;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (nativeInitialized) {
            JalnodorLoaderActivity.nativeTick();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        final int pointerNumber = motionEvent.getPointerCount();

        // The mask strips the pointer index bits and leaves just the action.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // DOWN and UP concern a single pointer, at index 0.
                final int idDown = motionEvent.getPointerId(0);
                final float xDown = motionEvent.getX(0);
                final float yDown = motionEvent.getY(0);
                this.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        JalnodorLoaderActivity.nativeTouchesBegin(idDown, xDown, yDown);
                    }
                });
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The pointer index sits above ACTION_POINTER_INDEX_SHIFT. Example: action 0x0105
                // masks to 5, ACTION_POINTER_DOWN, and shifts to index 1, the second pointer.
                final int indexPointerDown = motionEvent.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int idPointerDown = motionEvent.getPointerId(indexPointerDown);
                final float xPointerDown = motionEvent.getX(indexPointerDown);
                final float yPointerDown = motionEvent.getY(indexPointerDown);
                this.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        JalnodorLoaderActivity.nativeTouchesBegin(idPointerDown, xPointerDown, yPointerDown);
                    }
                });
                break;
            }
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL: {
                // A move carries every current pointer, and a cancel ends the gesture for all of
                // them. All values are copied here because the queued runnable runs later on the
                // GL thread.
                final boolean cancel = (motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL;
                final int ids[] = new int[pointerNumber];
                final float xs[] = new float[pointerNumber];
                final float ys[] = new float[pointerNumber];
                for (int i = 0; i < pointerNumber; i++) {
                    ids[i] = motionEvent.getPointerId(i);
                    xs[i] = motionEvent.getX(i);
                    ys[i] = motionEvent.getY(i);
                }
                this.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (cancel) {
                            JalnodorLoaderActivity.nativeTouchesCancel(ids, xs, ys);
                        } else {
                            JalnodorLoaderActivity.nativeTouchesMove(ids, xs, ys);
                        }
                    }
                });

                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                final int indexPointerUp = motionEvent.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int idPointerUp = motionEvent.getPointerId(indexPointerUp);
                final float xPointerUp = motionEvent.getX(indexPointerUp);
                final float yPointerUp = motionEvent.getY(indexPointerUp);
                this.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        JalnodorLoaderActivity.nativeTouchesEnd(idPointerUp, xPointerUp, yPointerUp);
                    }
                });
                break;
            }
            case MotionEvent.ACTION_UP: {
                final int idUp = motionEvent.getPointerId(0);
                final float xUp = motionEvent.getX(0);
                final float yUp = motionEvent.getY(0);
                this.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        JalnodorLoaderActivity.nativeTouchesEnd(idUp, xUp, yUp);
                    }
                });
                break;
            }
        }
        // Every event is consumed, including actions not handled above.
        return true;
    }
}
