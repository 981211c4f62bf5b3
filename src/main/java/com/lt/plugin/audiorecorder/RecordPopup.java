/*
 * Shows the recording dialog with elapsed time and a level meter, and turns its dismissal into one
 * canceled-or-done callback. A button click records which button was pressed and dismisses the
 * popup; onDismiss then reports that flag.
 */
package com.lt.plugin.audiorecorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ui.BasePopup;

class RecordPopup extends BasePopup implements View.OnClickListener,
        PopupWindow.OnDismissListener {
    private final TextView timeView;
    private final ImageView levelView;
    private DismissListener dismissListener;
    /**
     * A dismissal without a button click keeps the last value, which stays true until Done is
     * pressed.
     */
    private boolean canceled = true;

    RecordPopup(Context context) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.record_popup, null);
        setContentView(contentView);
        setOnDismissListener(this);
        // The popup does not take focus, and outside taps do not dismiss it.
        setFocusable(false);
        setOutsideTouchable(false);
        contentView.setFocusable(true);

        View v = contentView.findViewById(R.id.cancel_button);
        v.setOnClickListener(this);
        v = contentView.findViewById(R.id.done_button);
        v.setOnClickListener(this);

        levelView = contentView.findViewById(android.R.id.progress);
        timeView = contentView.findViewById(android.R.id.text1);
    }

    @Override
    public void onClick(View v) {
        // Any view other than Done, including Cancel, counts as a cancel.
        canceled = v.getId() != R.id.done_button;
        dismiss();
    }

    @Override
    public void onDismiss() {
        if (dismissListener != null) {
            dismissListener.onDismiss(canceled);
        }
    }

    void setAmplitude(int db) {
        // Maps dB onto the drawable level: 0 dB gives 3000, and 90 dB gives 3000 + 5400 = 8400.
        levelView.getDrawable().setLevel(3000 + (6000 * db / 100));
    }

    void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    void setDuration(long seconds) {
        // e.g. 125 s becomes 02:05; minutes above 99 print with three digits.
        long minute = seconds / 60;
        long second = seconds % 60;
        StringBuilder builder = new StringBuilder();
        if (minute < 10) {
            builder.append("0").append(minute);
        } else {
            builder.append(minute);
        }

        builder.append(":");

        if (second < 10) {
            builder.append("0").append(second);
        } else {
            builder.append(second);
        }


        timeView.setText(builder);
    }

    public interface DismissListener {
        void onDismiss(boolean canceled);
    }
}
