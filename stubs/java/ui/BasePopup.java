package ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Stand-in for the host app's popup base: a PopupWindow sized to its content.
 */
public class BasePopup extends PopupWindow {
    public BasePopup(Context context) {
        super(context);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
