/*
 * A single-line text field placed at the top-left of a FrameLayout at a size of one pixel. It asks
 * the input method not to open its full-screen extract editor, and caps its length through
 * setMaxChars.
 */
package com.jalnodor.input;

import android.content.Context;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatEditText;

public class JalnodorTextEditBox extends AppCompatEditText {
    private int maxLength;

    public JalnodorTextEditBox(Context context) {
        super(context);
        setSingleLine();
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.leftMargin = 0;
        param.topMargin = 0;
        // A width and height of 1 replace the WRAP_CONTENT values passed to the constructor above.
        param.width = 1;
        param.height = 1;
        param.gravity = Gravity.TOP | Gravity.LEFT;
        setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        setLayoutParams(param);
    }

    public void setMaxChars(int maxLength) {
        this.maxLength = maxLength;
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.maxLength)});
    }
}
