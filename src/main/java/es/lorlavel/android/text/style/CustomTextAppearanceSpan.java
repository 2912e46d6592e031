package es.lorlavel.android.text.style;

import android.content.Context;
import android.text.style.TextAppearanceSpan;

/**
 * Text appearance taken from a style resource, such as the toolbar title's TitleBarText.
 */
public class CustomTextAppearanceSpan extends TextAppearanceSpan {

    public CustomTextAppearanceSpan(Context context, int style) {
        super(context, style);
    }
}
