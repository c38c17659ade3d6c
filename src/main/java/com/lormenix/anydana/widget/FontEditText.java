/*
 * EditText that, when constructed, switches to the typeface from AppResources.loadTypeface; when
 * that returns null or throws, the default typeface stays.
 */
package com.lormenix.anydana.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lormenix.anydana.AppResources;

public class FontEditText extends EditText {

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadFont(context);
    }

    private boolean loadFont(Context context) {
        try {
            Typeface font = AppResources.loadTypeface(context, "ASDG_R.mp3");
            if ( font == null ) return false;

            setTypeface(font);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
