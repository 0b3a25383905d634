package com.jalnodor.input;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatEditText;

import com.jalnodor.input.util.UIUtil;

/**
 * Util class to detect show/hide keyboard event.
 */
public class KeyboardVisibilityEvent {

    /**
     * Minimum height difference, in dp, treated as a visible keyboard.
     */
    private static final int KEYBOARD_VISIBLE_THRESHOLD_DP = 100;

    /**
     * Register keyboard event listener.
     *
     * @param activity Activity.
     * @param editText view whose layout changes are observed.
     * @param listener {@link KeyboardVisibilityEventListener}
     */
    public static void setEventListener(Activity activity, final AppCompatEditText editText, KeyboardVisibilityEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("Parameter:listener must not be null");
        }

        editText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleDisplayFrame = new Rect();
            // The height in pixels that must be exceeded to count as open. It is computed once,
            // when the listener is created.
            private final int visibleThreshold = Math.round(UIUtil.convertDpToPx(activity, KEYBOARD_VISIBLE_THRESHOLD_DP));
            private boolean wasOpened = false;

            @Override
            public void onGlobalLayout() {
                editText.getWindowVisibleDisplayFrame(visibleDisplayFrame);
                // The part of the root view not covered by the visible frame. For example, a root
                // of 1080 px with a visible frame of 600 px gives 480.
                int keyboardHeight = editText.getRootView().getHeight() - (visibleDisplayFrame.height());
                boolean isVisible = keyboardHeight > visibleThreshold;
                // Reports every layout while open, and only the first layout after closing. While
                // closed nothing is sent, so each close is reported once.
                if (isVisible || this.wasOpened) {
                    this.wasOpened = isVisible;
                    listener.onVisibilityChanged(isVisible, keyboardHeight);
                }
            }
        });
    }
}
