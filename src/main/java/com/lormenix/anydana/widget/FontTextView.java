/*
 * Text view that applies the typeface from AppResources.loadTypeface in each of its three
 * constructors; when that returns null or fails, the default typeface stays.
 */
package com.lormenix.anydana.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.lormenix.anydana.AppResources;

public class FontTextView extends AppCompatTextView {

    public FontTextView(Context context) {
        super(context);

        loadFont(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadFont(context);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadFont(context);
    }

    /**
    * Loads the associated font for the text view.
    */
    private boolean loadFont(Context context) {
        try {
            Typeface font = AppResources.loadTypeface(context, "ASDG_R.mp3");
            if ( font == null ) return false;

            setTypeface(font);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

}
