/*
 * Links the soft keyboard with native code. The static show, hide and reset calls go to the most
 * recently built instance, which edits a JalnodorTextEditBox on the UI thread. Text,
 * editor-action, back and keyboard-visibility events are queued to the GL thread and passed on
 * through the native methods. The text watcher is attached only between a show and the next hide.
 * onTextChanged checks new input against validChars and falls back to text, the last accepted
 * string, when a character is refused.
 */
package com.jalnodor.input;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.jalnodor.loader.JalnodorLoaderActivity;

import java.util.ArrayList;
import java.util.List;

public class KeyboardInput implements TextWatcher, TextView.OnEditorActionListener, KeyboardVisibilityEventListener {
    /**
     * Set by each constructor call; the static entry points do nothing while it is null.
     */
    private static KeyboardInput instance;
    /**
     * ENTER and BACK are the codes passed to nativeOnKeyUp for the Enter or Done action and for
     * the back button.
     */
    private final int ENTER = 4;
    private final int BACK = 126;
    final private JalnodorLoaderActivity activity;
    private JalnodorTextEditBox textBox;
    private String text;
    private List<Integer> validChars;

    /**
     * Callbacks go through activity.runOnGLThread, so the activity's GL surface view must exist
     * first. The box is created here but only added to the layout by a show.
     */
    public KeyboardInput(JalnodorLoaderActivity activity) {
        this.activity = activity;
        this.textBox = new JalnodorTextEditBox(activity);
        this.textBox.setOnEditorActionListener(this);
        KeyboardVisibilityEvent.setEventListener(activity, this.textBox, this);
        instance = this;
    }

    private void tryHide() {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                // Detaching the watcher stops later edits from reaching native code until the next
                // show.
                KeyboardInput.this.activity.getMainLayout().removeView(KeyboardInput.this.textBox);
                KeyboardInput.this.textBox.removeTextChangedListener(KeyboardInput.instance);
                InputMethodManager inputManager = (InputMethodManager) KeyboardInput.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(KeyboardInput.this.textBox.getWindowToken(), 0);
            }
        });
    }

    private void tryToShowKeyboard(final String text, final int maxChars, final List<Integer> validChars) {
        // Both are stored on the calling thread, before the UI runnable runs, and onTextChanged
        // relies on them.
        this.text = text;
        this.validChars = validChars;
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                // A repeated show must not register the listener twice, nor forward the preset text.
                KeyboardInput.this.textBox.removeTextChangedListener(KeyboardInput.instance);
                KeyboardInput.this.textBox.setMaxChars(maxChars);
                KeyboardInput.this.textBox.setText(text);
                KeyboardInput.this.textBox.setSelection(KeyboardInput.this.textBox.getText().length());
                // addView throws for a view that already has a parent, so a repeated show leaves
                // the box where it is.
                if (KeyboardInput.this.textBox.getParent() == null) {
                    KeyboardInput.this.activity.getMainLayout().addView(KeyboardInput.this.textBox);
                }
                KeyboardInput.this.textBox.requestFocus();
                // A non-empty list of allowed codes also changes the input type. An empty list
                // accepts any character and restores plain text entry.
                if (validChars.size() > 0) {
                    KeyboardInput.this.textBox.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    KeyboardInput.this.textBox.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                KeyboardInput.this.textBox.addTextChangedListener(KeyboardInput.instance);
                InputMethodManager inputManager = (InputMethodManager) KeyboardInput.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(KeyboardInput.this.textBox, 0);
            }
        });
    }

    @Override
    public void onVisibilityChanged(boolean visible, int height) {
        if (!visible) {
            onKeyboardClosedWithBack();
        } else {
            onKeyboardOpened(height);
        }
    }

    private void tryReset() {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                // While the watcher is attached, this fires onTextChanged with an empty string,
                // which passes any validChars check, so native code learns the text is empty.
                KeyboardInput.this.textBox.setText("");
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Scans backward and stops at the last refused character. Example: with validChars 48 to
        // 57 and text "12", typing a gives "12a". Then 'a' (97) is not listed, so the box returns
        // to "12", nativeOnInvalidCharDown gets 97, and nativeOnTextChanged is not called.
        if (this.validChars.size() > 0) {
            for (int i = s.length() - 1; i >= 0; i--) {
                final char ch = s.charAt(i);
                // The cast boxes the char as an Integer, which matches the list's entries by
                // value; a boxed Character never would.
                if (!this.validChars.contains((int) ch)) {
                    // The restore is not a text change, so it is not forwarded either.
                    this.textBox.removeTextChangedListener(this);
                    this.textBox.setText(this.text);
                    this.textBox.addTextChangedListener(this);
                    this.textBox.setSelection(this.textBox.getText().length());
                    this.activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            KeyboardInput.nativeOnInvalidCharDown(ch);
                        }
                    });
                    return;
                }
            }
        }
        this.text = s.toString();
        // A final copy, so the queued runnable sends this exact string whenever the GL thread runs
        // it.
        final String text = this.text;
        this.activity.runOnGLThread(new Runnable() {
            public void run() {
                KeyboardInput.nativeOnTextChanged(text);
            }
        });
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void handleKeyBack() {
        this.activity.runOnGLThread(new Runnable() {
            public void run() {
                KeyboardInput.nativeOnKeyUp(KeyboardInput.this.BACK);
            }
        });
    }

    private void onKeyboardClosedWithBack() {
        this.activity.runOnGLThread(new Runnable() {
            public void run() {
                KeyboardInput.nativeOnKeyboardClosedWithBack();
            }
        });
    }

    private void onKeyboardOpened(final int height) {
        this.activity.runOnGLThread(new Runnable() {
            public void run() {
                KeyboardInput.nativeOnKeyboardOpened(height);
            }
        });
    }


    /**
     * Converts the codes to a list for contains lookups; an empty array allows every character.
     */
    public static void show(String text, int maxChars, int[] validCharCodes) {
        if (instance != null) {
            List<Integer> validChars = new ArrayList<>();
            for (int ch : validCharCodes) {
                validChars.add(ch);
            }
            instance.tryToShowKeyboard(text, maxChars, validChars);
        }
    }

    public static void hide() {
        if (instance != null) {
            instance.tryHide();
        }
    }

    public static void reset() {
        if (instance != null) {
            instance.tryReset();
        }
    }

    private void notifyKeyUp(final int code) {
        JalnodorLoaderActivity.instance.runOnGLThread(new Runnable() {
            public void run() {
                KeyboardInput.nativeOnKeyUp(code);
            }
        });
    }

    /**
     * Reports ENTER for the Done action, or for an Enter key coming up. Always
     * returns true, so the event counts as handled.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            notifyKeyUp(ENTER);
        } else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // Only the key-up counts, so one Enter press yields one ENTER.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                notifyKeyUp(ENTER);
            }
        }
        return true;
    }

    /**
     * Every native method here is called only from runnables queued to the GL thread.
     */
    public static native void nativeOnKeyUp(final int keyCode);

    public static native void nativeOnTextChanged(final String text);

    public static native void nativeOnInvalidCharDown(final int keyCode);

    public static native void nativeOnKeyboardClosedWithBack();

    public static native void nativeOnKeyboardOpened(final int height);
}
