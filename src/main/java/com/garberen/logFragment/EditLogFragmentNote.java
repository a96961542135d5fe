/*
 * Form for creating or editing a note log entry (name, comment and date), also serving as the base
 * class for the condition form. onCreateView binds the views, setLogEntry fills them and sets
 * mLogEntry, and the create button validates the name, copies the inputs into that entry and
 * passes it to the listener. Tapping the date opens a DatePickerFragment whose result comes back
 * through onDateSet and is written straight into the entry. The static helpers format dates,
 * following the day/month order from Settings.
 */
package com.garberen.logFragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.garberen.DatePickerFragment;
import com.garberen.data.LogEntry;
import com.garberen.data.Settings;

import de.zalterix.arival.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * this is the fragment to be shown when editing a log entry
 */
public class EditLogFragmentNote extends Fragment implements DatePickerDialog.OnDateSetListener {
    protected View mFragmentView;
    protected Button mButtonCreate;
    protected Button mButtonCancel;
    protected EditText mInputComment;
    protected EditText mInputDate;
    /**
     * Present only in the note layout; validation and colour resetting depend on it.
     */
    protected EditText mInputName;
    public OnEditLogEntryNoteFragmentInteractionListener mListener;
    /**
     * Entry being edited, set by setLogEntry; onDateSet and the create handler both write into it,
     * so setLogEntry must have run before either is triggered.
     */
    protected LogEntry mLogEntry;

    public EditLogFragmentNote() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_edit_log_note, container, false);

        mButtonCreate = (Button) mFragmentView.findViewById(R.id.log_edit_btn_ok);
        mButtonCancel = (Button) mFragmentView.findViewById(R.id.log_edit_btn_cancel);

        mInputName = (EditText) mFragmentView.findViewById(R.id.log_edit_name);
        mInputComment = (EditText) mFragmentView.findViewById(R.id.log_edit_comment);
        mInputDate = (EditText) mFragmentView.findViewById(R.id.log_edit_date);

        mInputDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(true);
            }
        });

        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                mListener.onCancelEditLogEntryNote();
            }
        });

        mButtonCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only when no field fails validation are the inputs copied into the entry;
                // otherwise the failing fields are marked red and nothing is sent.
                ArrayList<View> invalidFields = validateFields();
                if (invalidFields.size() == 0) {
                    // data has been checked, create new entry
                    mLogEntry.name = mInputName.getText().toString();
                    mLogEntry.comment = mInputComment.getText().toString();

                    hideKeyboard();

                    // An id of -1 means the entry is new and goes to the create callback; every
                    // other id goes to the save callback.
                    if (mLogEntry.id == -1)mListener.onCreateNewLogEntryNote(mLogEntry);
                    else mListener.onSaveLogEntryNoteChanges(mLogEntry);
                }
                else markInvalidFields(invalidFields);
            }
        });

        return mFragmentView;
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    public interface OnEditLogEntryNoteFragmentInteractionListener {
        public void onCreateNewLogEntryNote(LogEntry entry);
        public void onSaveLogEntryNoteChanges(LogEntry entry);
        public void onCancelEditLogEntryNote();
    }

    /**
     * Null starts a new note dated now with empty fields and a "create" button; a non-null entry
     * is loaded into the form and edited in place, with a "save" button.
     */
    public void setLogEntry(LogEntry entry) {

        if (entry == null){

            Date date = new Date();
            String dateString = getStringFromDate(date);
            mInputDate.setText(dateString);
            mInputComment.setText("");
            mInputName.setText("");
            mLogEntry = new LogEntry();
            mLogEntry.type = LogEntry.TYPE.NOTE;
            mLogEntry.value = 0;
            // A new entry keeps the current time of day; choosing a date later in onDateSet resets
            // it to midnight.
            mLogEntry.timeMillis = date.getTime();
            setSaveButton(false);

        }
        else {
            mLogEntry = entry;
            mInputName.setText(mLogEntry.name);

            Date date = new Date();
            date.setTime(entry.timeMillis);
            String dateString = getStringFromDate(date);

            mInputDate.setText(dateString);
            mInputComment.setText(entry.comment);
            setSaveButton(true);
        }
    }

    /**
     * Day-first dd.MM.yyyy by default and month-first MM.dd.yyyy when dateFormatDDMM is false, so
     * day 5 of month 3 reads 05.03 or 03.05.
     */
    public static String getStringFromDate(Date date) {
        String dateFormatString = "dd.MM.yyyy";
        if (Settings.getInstance().dateFormatDDMM == false) {
            dateFormatString = "MM.dd.yyyy";
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormatString);
        return simpleDateFormat.format(date);
    }

    /**
     * 24-hour clock, e.g. a quarter past two in the afternoon gives "14:15".
     */
    public static String getTimeStringFromDate(Date date) {
        String dateFormatString = "HH:mm";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormatString);
        return simpleDateFormat.format(date);
    }

    /**
     * Uses the activity's focused view to find the window; when nothing has focus the keyboard is
     * left alone. The fragment must be attached for getActivity to return a value.
     */
    protected void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // get current focus
        View v = getActivity().getCurrentFocus();
        if (v != null)
            inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * false gives the "create" label for a new entry and true the "save" label for an existing
     * one.
     */
    protected void setSaveButton(boolean save) {
        if (!save) {
            mButtonCreate.setText(R.string.edit_profile_create);
        }
        else {
            mButtonCreate.setText(R.string.edit_profile_save);
        }
    }

    /**
     * Colours are reset first so fields that are now valid lose earlier marks; each listed view is
     * cast to EditText, so the list may hold only EditText views.
     */
    protected void markInvalidFields(ArrayList<View> invalidFields) {
        resetValidationColors();

        for (View v : invalidFields) {
            EditText tv = (EditText) v;
            tv.setTextColor(getResources().getColor(R.color.red));
            tv.setHintTextColor(getResources().getColor(R.color.red));

            if (v == mInputName) {
                mInputName.setHintTextColor(getResources().getColor(R.color.red));
            }
        }
    }

    /**
     * Only the text colours of the name and comment fields are set back to white.
     */
    protected void resetValidationColors() {
        mInputName.setTextColor(getResources().getColor(R.color.white));
        mInputComment.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * The only rule is a non-empty name; an empty list means the form can be saved.
     */
    protected ArrayList<View> validateFields() {
        ArrayList<View> invalidFields = new ArrayList<View>();

        String name = mInputName.getText().toString();
        if (name == null || name.length() == 0) {
            invalidFields.add(mInputName);
        }

        return invalidFields;
    }

    /**
     * monthOfYear is zero-based, as Calendar.set expects, and the time is set to local midnight,
     * so any earlier time of day is dropped before the field is redrawn in the configured format.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(year, monthOfYear, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        mLogEntry.timeMillis = c.getTimeInMillis();
        // update the value
        Date date = new Date();
        date.setTime(mLogEntry.timeMillis);
        String dateString = getStringFromDate(date);
        mInputDate.setText(dateString);
    }

    /**
     * The dialog lives in this fragment's child fragment manager, and the chosen date comes back
     * to onDateSet through the listener set here.
     */
    public void showDatePicker(boolean show) {

        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.mListener = this;
        newFragment.show(getChildFragmentManager(), "datePicker");
    }

}
