package com.garberen;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.garberen.data.Settings;

import java.util.Calendar;

/**
 * A time picker dialog. It opens at the arguments "hour" and "minute", else now, shows 24 or 12
 * hours as the settings say, and hands the chosen time to mListener.
 */
public class TimePickerFragment extends DialogFragment {
    public TimePickerDialog.OnTimeSetListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        if (getArguments() != null) {
            hour = getArguments().getInt("hour", hour);
            minute = getArguments().getInt("minute", minute);
        }
        return new TimePickerDialog(getActivity(), mListener, hour, minute, Settings.getInstance().timeFormat24h);
    }
}
