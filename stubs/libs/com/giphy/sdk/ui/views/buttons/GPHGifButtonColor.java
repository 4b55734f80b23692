// Stand-in for com.giphy.sdk.ui.views.buttons.GPHGifButtonColor (GIPHY UI SDK 1.1.x, not served by any registry).
package com.giphy.sdk.ui.views.buttons;

import android.graphics.Color;

public enum GPHGifButtonColor {
    black(Color.BLACK, Color.WHITE),
    white(Color.WHITE, Color.BLACK);

    final int fill;
    final int text;

    GPHGifButtonColor(int fill, int text) {
        this.fill = fill;
        this.text = text;
    }
}
