/*
 * Edits a condition log entry with a health-level spinner, a comment and a date, reusing the base
 * note fragment's date picker, keyboard hiding, date formatting and button labelling but with its
 * own layout and listener. setLogEntry fills the views, so it must run after onCreateView. Saving
 * stores the spinner position as the entry's value, which ties the stored number to the order of
 * the log_health_values array, and an id of -1 decides between the create and save callbacks.
 */
package com.garberen.logFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.garberen.data.LogEntry;

import de.zalterix.arival.R;

import java.util.Date;

public class EditLogFragmentCondition extends EditLogFragmentNote {
    /**
     * Separate from the base class field of the same name; the button handlers set up here call
     * only this one.
     */
    public OnEditLogEntryConditionFragmentInteractionListener mListener;
    /**
     * Its selected position is read and written as the entry's numeric value.
     */
    protected Spinner mSpinnerHealth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This layout has no name field, so mInputName is left unassigned and the create handler
        // below does not call the base class validation.
        mFragmentView = inflater.inflate(R.layout.fragment_edit_log_condition, container, false);

        mButtonCreate = (Button) mFragmentView.findViewById(R.id.log_edit_btn_ok);
        mButtonCancel = (Button) mFragmentView.findViewById(R.id.log_edit_btn_cancel);

        mInputComment = (EditText) mFragmentView.findViewById(R.id.log_edit_comment);
        mInputDate = (EditText) mFragmentView.findViewById(R.id.log_edit_date);
        mSpinnerHealth = (Spinner) mFragmentView.findViewById(R.id.log_edit_spinner_health);

        mInputDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(true);
            }
        });

        // Create an ArrayAdapter using the string array and the spinner item layout
        ArrayAdapter<CharSequence> adapterUnits = ArrayAdapter.createFromResource(mFragmentView.getContext(),
                R.array.log_health_values,
                R.layout.profile_edit_spinner_item);

        // The same item layout is used for the closed spinner and for its dropdown rows.
        adapterUnits.setDropDownViewResource(R.layout.profile_edit_spinner_item);
        mSpinnerHealth.setAdapter(adapterUnits);

        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                mListener.onCancelEditLogEntryCondition();
            }
        });

        mButtonCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // create a new entry or save the changes
                mLogEntry.name = getString(R.string.log_health);
                mLogEntry.comment = mInputComment.getText().toString();
                mLogEntry.value = mSpinnerHealth.getSelectedItemPosition();

                hideKeyboard();

                // An id of -1 marks an entry that has not been stored yet, so it is created; any
                // other id saves changes to the existing entry.
                if (mLogEntry.id == -1)mListener.onCreateNewLogEntryCondition(mLogEntry);
                else mListener.onSaveLogEntryConditionChanges(mLogEntry);
            }
        });

        return mFragmentView;
    }

    @Override
    public void onDetach() {
        // The listener is cleared before the base onDetach runs.
        mListener = null;
        super.onDetach();
    }

    /**
     * Implemented by whoever hosts this fragment to create, save or cancel a condition entry.
     */
    public interface OnEditLogEntryConditionFragmentInteractionListener {
        public void onCreateNewLogEntryCondition(LogEntry entry);
        public void onSaveLogEntryConditionChanges(LogEntry entry);
        public void onCancelEditLogEntryCondition();
    }

    /**
     * With null it starts a new condition entry dated now with value 0, selecting the first health
     * item and labelling the button "create"; otherwise it edits the given object in place, and
     * that same object is later passed to the save callback.
     */
    @Override
    public void setLogEntry(LogEntry entry) {

        if (entry == null){

            Date date = new Date();
            String dateString = getStringFromDate(date);
            mInputDate.setText(dateString);
            mInputComment.setText("");
            mLogEntry = new LogEntry();
            mLogEntry.type = LogEntry.TYPE.CONDITION;
            mLogEntry.value = 0;
            mLogEntry.timeMillis = date.getTime();
            mSpinnerHealth.setSelection(mLogEntry.value);
            setSaveButton(false);

        }
        else {
            mLogEntry = entry;

            Date date = new Date();
            date.setTime(entry.timeMillis);
            String dateString = getStringFromDate(date);

            mInputDate.setText(dateString);
            mInputComment.setText(entry.comment);
            // The stored value is used directly as the spinner index, so it must lie within the
            // item count of the array.
            mSpinnerHealth.setSelection(mLogEntry.value);
            setSaveButton(true);
        }
    }
}
