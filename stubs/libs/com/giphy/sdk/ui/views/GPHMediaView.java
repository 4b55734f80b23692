// Stand-in for com.giphy.sdk.ui.views.GPHMediaView (GIPHY UI SDK 1.1.x, not served by any registry): shows no GIF, only a
// placeholder, a coloured box (the colour follows the id) with the GIF's id as text.
package com.giphy.sdk.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.giphy.sdk.core.models.enums.RenditionType;

public class GPHMediaView extends TextView {
    public GPHMediaView(Context context) {
        this(context, null);
    }

    public GPHMediaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GPHMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setMinHeight((int) (100 * getResources().getDisplayMetrics().density));
    }

    public void setMediaWithId(String id) {
        setMediaWithId(id, RenditionType.fixedWidthSmall);
    }

    public void setMediaWithId(String id, RenditionType renditionType) {
        setText(id);
        setBackgroundColor(Color.HSVToColor(new float[]{(id.hashCode() & 0xffff) % 360, 0.6f, 0.75f}));
    }
}
