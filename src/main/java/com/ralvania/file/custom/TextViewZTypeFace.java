/*
 * Behaves as an AppCompatTextView. Each of its three constructors calls the matching superclass
 * constructor and then init with the context.
 */
package com.ralvania.file.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewZTypeFace extends AppCompatTextView {

    public TextViewZTypeFace(Context context) {
        super(context);
        init(context);
    }

    public TextViewZTypeFace(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextViewZTypeFace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Runs last in every constructor, after the superclass has applied XML attributes, so setup
     * placed here overrides them.
     */
    private void init(Context context) {
    }
}
