// Stand-in for com.giphy.sdk.ui.views.buttons.GPHGifButtonStyle (GIPHY UI SDK 1.1.x, not served by any registry).
package com.giphy.sdk.ui.views.buttons;

public enum GPHGifButtonStyle {
    square,
    squareRounded
}
