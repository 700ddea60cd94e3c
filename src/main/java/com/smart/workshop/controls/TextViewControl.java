package com.smart.workshop.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import com.smart.workshop.R;

/**
 * Text view that takes its typeface from an asset font named in XML through the ViewControl
 * styleable.
 */
public class TextViewControl extends AppCompatTextView {
    private static final String TAG = "TextView";

    /**
     * Built in code there are no attributes, so the default typeface stays until setCustomFont is
     * called.
     */
    public TextViewControl(Context context) {
        super(context);
    }

    public TextViewControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public TextViewControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    /**
     * Applies the font named by the ViewControl styleable attribute from the assets "fonts/" folder.
     */
    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ViewControl);
        setCustomFont(context, "fonts/" + arr.getString(R.styleable.ViewControl_fontName));
        // The TypedArray is recycled only after the font is applied, because the name is read from
        // it first.
        arr.recycle();
    }

    /**
     * Loads a typeface from the given asset path and applies it.
     *
     * @return true if the typeface was applied, false if it could not be loaded
     */
    public boolean setCustomFont(Context context, String asset) {
        // Any failure to load the asset leaves the current typeface unchanged.
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(context.getAssets(), asset);
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
            return false;
        }
        setTypeface(tf);
        return true;
    }

}
