// Stand-in for com.giphy.sdk.ui.views.buttons.GPHGifButton (GIPHY UI SDK 1.1.x, not served by any registry): a "GIF" button
// drawn in its style (square or rounded) and colour; the callers set its click listener.
package com.giphy.sdk.ui.views.buttons;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class GPHGifButton extends TextView {
    private GPHGifButtonStyle style = GPHGifButtonStyle.square;
    private GPHGifButtonColor color = GPHGifButtonColor.black;

    public GPHGifButton(Context context) {
        this(context, null);
    }

    public GPHGifButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GPHGifButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setText("GIF");
        setGravity(Gravity.CENTER);
        setTypeface(Typeface.DEFAULT_BOLD);
        setClickable(true);
        applyLook();
    }

    public GPHGifButtonStyle getStyle() {
        return style;
    }

    public void setStyle(GPHGifButtonStyle style) {
        this.style = style;
        applyLook();
    }

    public GPHGifButtonColor getColor() {
        return color;
    }

    public void setColor(GPHGifButtonColor color) {
        this.color = color;
        applyLook();
    }

    private void applyLook() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color.fill);
        background.setCornerRadius(style == GPHGifButtonStyle.squareRounded ? 8 * getResources().getDisplayMetrics().density : 0);
        setBackground(background);
        setTextColor(color.text);
    }
}
