/*
 * Defines a CheckBox that sets one of G's shared typefaces when built. Each constructor stores the
 * attribute set, if given, and calls init, which reads calnotecFont from the CalnotecComponent
 * styleable through G.context and maps 0, 1 and 2 to regular, medium and light. G.onCreate must
 * run first so the fonts exist.
 */
package com.calnotec.webview.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.calnotec.webview.R;
import com.calnotec.webview.config.G;

/**
 * CheckBox that applies one of the three app typefaces from G, chosen by the CalnotecComponent
 * styleable attribute.
 */
public class CalnotecCheckBox extends AppCompatCheckBox {

    public enum FontStyle {
        regular(0),
        medium(1),
        light(2);

        private int value;

        FontStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Null when the view is built from code, so init skips the attribute lookup and keeps the
     * regular font.
     */
    private AttributeSet attrs;

    public CalnotecCheckBox(Context context) {
        super(context);
        init();
    }

    public CalnotecCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attrs = attrs;
        init();
    }

    public CalnotecCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.attrs = attrs;
        init();
    }

    private void init() {
        Typeface typeface = G.iransans;
        if (attrs != null) {
            TypedArray fontStyles = G.context.obtainStyledAttributes(attrs, R.styleable.CalnotecComponent, 0, 0);
            // A missing attribute gives 0, the regular value; a value such as 5 matches no branch
            // below and also keeps regular.
            int fontStyle = fontStyles.getInt(R.styleable.CalnotecComponent_calnotecFont, 0);
            fontStyles.recycle();
            // Compares against CalnotecButton.FontStyle, so both enums must keep the same
            // numbering.
            if (CalnotecButton.FontStyle.regular.getValue() == fontStyle) {
                typeface = G.iransans;
            } else if (CalnotecButton.FontStyle.medium.getValue() == fontStyle) {
                typeface = G.iransansMedium;
            } else if (CalnotecButton.FontStyle.light.getValue() == fontStyle) {
                typeface = G.iransansLight;
            }
        }
        setTypeface(typeface);
    }

}
