/*
 * Tests the on-screen text input. KeyboardInput.show adds a JalnodorTextEditBox to the main
 * layout, and each test edits that box or lays out the root view. It then compares the lines
 * native logged after the start's handleOnResume. The checks cover text-change reports, the length
 * cut, the allowed-character filter, Enter handling and detecting the keyboard by the root view's
 * height.
 */
package com.jalnodor.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.jalnodor.AppTestBase;

import org.junit.Test;

import java.util.List;

public class KeyboardInputTest extends AppTestBase {

    /**
     * Index 1 because the GL view holds index 0 of the main layout, as MainActivityTest checks.
     */
    private JalnodorTextEditBox shownBox() {
        return (JalnodorTextEditBox) activity.getMainLayout().getChildAt(1);
    }

    @Test
    public void typingInTheShownBoxReachesNative() {
        KeyboardInput.show("abc", 8, new int[0]);
        // A second show adds no second box: the layout still has two children, and the cursor sits
        // at the end of the text.
        KeyboardInput.show("abc", 8, new int[0]);
        JalnodorTextEditBox box = shownBox();
        assertEquals(2, activity.getMainLayout().getChildCount());
        assertEquals("abc", box.getText().toString());
        assertEquals(3, box.getSelectionStart());
        assertTrue(box.hasFocus());
        box.append("d");
        // Only the appended "d" is reported; the text that show put in sent nothing.
        assertEquals(List.of("nativeOnTextChanged abcd"), callsAfterStart());
        KeyboardInput.reset();
        assertEquals("", box.getText().toString());
        KeyboardInput.hide();
        assertNull(box.getParent());
        // Once hidden, the box reports nothing. The second list ends with reset's empty text, and
        // the "x" appended afterwards is missing from it.
        box.append("x");
        assertEquals(List.of("nativeOnTextChanged abcd", "nativeOnTextChanged "), callsAfterStart());
    }

    @Test
    public void inputIsCutAtMaxChars() {
        KeyboardInput.show("abc", 5, new int[0]);
        // With a limit of 5, "abc" plus five more characters is cut to its first five, and only
        // the cut text is reported.
        shownBox().append("defgh");
        assertEquals("abcde", shownBox().getText().toString());
        assertEquals(List.of("nativeOnTextChanged abcde"), callsAfterStart());
    }

    @Test
    public void invalidCharRestoresTheLastTextAndIsReported() {
        // Only the four listed character codes pass. "3" is accepted; "a" puts the text back to
        // "123" with the cursor at its end, and native gets the rejected code, 97 for 'a'.
        KeyboardInput.show("12", 8, new int[]{'0', '1', '2', '3'});
        shownBox().append("3");
        shownBox().append("a");
        assertEquals("123", shownBox().getText().toString());
        assertEquals(3, shownBox().getSelectionStart());
        assertEquals(List.of("nativeOnTextChanged 123", "nativeOnInvalidCharDown 97"), callsAfterStart());
    }

    @Test
    public void doneAndEnterSendEnterToNative() {
        KeyboardInput.show("", 8, new int[0]);
        shownBox().onEditorAction(EditorInfo.IME_ACTION_DONE);
        shownBox().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shownBox().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Done and the Enter key each give one line, so the key-down sends nothing and only the
        // key-up counts.
        assertEquals(List.of("nativeOnKeyUp 4", "nativeOnKeyUp 4"), callsAfterStart());
    }

    @Test
    public void keyboardOpenedPastTheThresholdAndClosedOnce() {
        KeyboardInput.show("", 8, new int[0]);
        View root = shownBox().getRootView();
        Rect frame = new Rect();
        root.getWindowVisibleDisplayFrame(frame);
        // 100 dp in pixels, rounded; at density 1.5 that is 150. A height gap equal to the
        // threshold sends nothing, while +1 and +2 each send their gap. Closing sends one line
        // even though the short layout runs twice.
        int threshold = Math.round(100 * activity.getResources().getDisplayMetrics().density);
        layoutRoot(root, frame.height() + threshold);
        layoutRoot(root, frame.height() + threshold + 1);
        layoutRoot(root, frame.height() + threshold + 2);
        layoutRoot(root, frame.height());
        layoutRoot(root, frame.height());
        assertEquals(List.of("nativeOnKeyboardOpened " + (threshold + 1), "nativeOnKeyboardOpened " + (threshold + 2),
                "nativeOnKeyboardClosedWithBack"), callsAfterStart());
    }

    private static void layoutRoot(View root, int height) {
        root.layout(0, 0, root.getWidth(), height);
        // dispatchOnGlobalLayout runs the listeners that compare the root height with the visible
        // frame, as a real layout pass would.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
    }
}
