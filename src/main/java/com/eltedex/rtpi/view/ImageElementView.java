package com.eltedex.rtpi.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image button of the screens. Its tint follows the pressed state: one colour at rest, another
 * while pressed.
 */
public class ImageElementView extends ImageView {
    private PorterDuff.Mode mMode;
    private int mNormalColor;
    private int mPressedColor;

    public ImageElementView(Context context) {
        super(context);
    }

    public ImageElementView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageElementView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Tints the image with normalColor, and with pressedColor while the view is pressed.
     */
    public void setColorFilter(PorterDuff.Mode mode, int normalColor, int pressedColor) {
        mMode = mode;
        mNormalColor = normalColor;
        mPressedColor = pressedColor;
        applyColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs from the super constructor too, before any filter is set; mMode is null then.
        applyColorFilter();
    }

    private void applyColorFilter() {
        if (mMode != null) {
            setColorFilter(isPressed() ? mPressedColor : mNormalColor, mMode);
        }
    }
}
