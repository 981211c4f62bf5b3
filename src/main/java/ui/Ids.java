package ui;

import com.lt.plugin.audiorecorder.R;

/**
 * The plug-in's view ids, by the names its classes use.
 */
public class Ids {
    public static final int cancelButton = R.id.cancel_button;
    public static final int doneButton = R.id.done_button;
}
