package com.jalnodor.input;

/**
 * Keyboard visibility change event listener.
 */
public interface KeyboardVisibilityEventListener {

    /**
     * Visibility change triggered.
     *
     * @param isOpen True if keyboard is visible, false otherwise.
     * @param keyboardHeight height of the area hidden by the keyboard, in pixels.
     */
    void onVisibilityChanged(boolean isOpen, int keyboardHeight);
}
