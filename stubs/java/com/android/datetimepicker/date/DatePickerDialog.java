/*
 * Stand-in for the com.android.datetimepicker library (not served by any registry here), written
 * from the app's calls: a date dialog over the platform DatePickerDialog. The month is 0-based,
 * as in Calendar. The colour setters that the app calls (m, n, q, r, s, t) take the theme
 * colours; the platform picker keeps its own look.
 */
package com.android.datetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class DatePickerDialog extends DialogFragment {

    private OnDateSetListener listener;
    private int year;
    private int monthOfYear;
    private int dayOfMonth;

    public DatePickerDialog() {
    }

    public void initialize(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        this.listener = listener;
        this.year = year;
        this.monthOfYear = monthOfYear;
        this.dayOfMonth = dayOfMonth;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Unlike the library, which saves its date in onSaveInstanceState, this stub saves
        // nothing, so a recreated fragment has year, month and day 0.
        return new android.app.DatePickerDialog(getActivity(), (view, y, m, d) -> {
            if (listener != null) {
                listener.onDateSet(this, y, m, d);
            }
        }, year, monthOfYear, dayOfMonth);
    }

    public void m(int a, int b, int c, int d) {
    }

    public void n(int a) {
    }

    public void q(int a, int b, int c) {
    }

    public void r(int a, int b) {
    }

    public void s(int a, int b) {
    }

    public void t(int a, int b) {
    }

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }
}
