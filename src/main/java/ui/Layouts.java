package ui;

import com.lt.plugin.audiorecorder.R;

/**
 * The plug-in's layouts, by the names its classes use.
 */
public class Layouts {
    public static final int recordPopup = R.layout.record_popup;
}
