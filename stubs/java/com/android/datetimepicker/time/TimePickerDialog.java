/*
 * Stand-in for the com.android.datetimepicker library (not served by any registry here), written
 * from the app's calls: a time dialog over the platform TimePicker (see RadialPickerLayout). OK
 * hands the chosen hour (0-23) and minute to the listener. The colour setters that the app calls
 * (E, u, v, w, x, y, z) take the theme colours; the platform picker keeps its own look.
 */
package com.android.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class TimePickerDialog extends DialogFragment {

    private OnTimeSetListener listener;
    private int hourOfDay;
    private int minute;
    private boolean is24HourMode;

    /**
     * Unlike the library, the time, mode and listener are not saved with the instance state, so a
     * dialog the system rebuilds through this constructor has no listener and default fields.
     */
    public TimePickerDialog() {
    }

    public void initialize(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        this.listener = listener;
        this.hourOfDay = hourOfDay;
        this.minute = minute;
        this.is24HourMode = is24HourMode;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final RadialPickerLayout picker = new RadialPickerLayout(getActivity(), hourOfDay, minute, is24HourMode);
        return new AlertDialog.Builder(getActivity())
                .setView(picker)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) {
                        listener.onTimeSet(picker, picker.getHours(), picker.getMinutes());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public void E(int a, int b) {
    }

    public void u(int a, int b, int c) {
    }

    public void v(int a, int b, int c, int d) {
    }

    public void w(int a) {
    }

    public void x(int a, int b) {
    }

    public void y(int a, int b) {
    }

    public void z(int a, int b) {
    }

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }
}
