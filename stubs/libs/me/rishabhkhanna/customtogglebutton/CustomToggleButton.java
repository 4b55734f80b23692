// Stand-in for me.rishabhkhanna.customtogglebutton.CustomToggleButton (CustomToggle 1.0.0, Bintray only, not served): a plain
// ToggleButton; the callers use only what ToggleButton has.
package me.rishabhkhanna.customtogglebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class CustomToggleButton extends ToggleButton {
    public CustomToggleButton(Context context) {
        super(context);
    }

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
