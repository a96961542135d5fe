/*
 * Edits one nutrition log entry, adding an energy field to the note editor it extends. setLogEntry
 * either builds a fresh nutrition entry at the current time or loads an existing one into the
 * inputs. A text watcher keeps the entry's value in step with the energy field as the user types,
 * while name and comment are copied only when the OK button is pressed. Validation requires a name
 * and an energy value and colours the empty hints red. Results go to the host through the
 * listener, which must be set before any button is pressed.
 */
package com.garberen.logFragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.garberen.data.LogEntry;

import de.zalterix.arival.R;

import java.util.ArrayList;
import java.util.Date;

public class EditLogFragmentNutrition extends EditLogFragmentNote {
    /**
     * Set just before a programmatic setText on the energy field so the watcher skips one change;
     * the watcher clears it again, so it only covers the very next change.
     */
    private boolean mNextEnergyTextChangeIsProgrammatically = false;
    private EditText mInputEnergy;

    public OnEditLogEntryNutritionFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_edit_log_nutrition, container, false);
        mButtonCreate = (Button) mFragmentView.findViewById(R.id.log_edit_btn_ok);
        mButtonCancel = (Button) mFragmentView.findViewById(R.id.log_edit_btn_cancel);

        mInputName = (EditText) mFragmentView.findViewById(R.id.log_edit_name);
        mInputComment = (EditText) mFragmentView.findViewById(R.id.log_edit_comment);
        mInputDate = (EditText) mFragmentView.findViewById(R.id.log_edit_date);
        mInputEnergy = (EditText) mFragmentView.findViewById(R.id.log_edit_energy);

        // Only afterTextChanged does work; the other two callbacks are required by TextWatcher and
        // left empty.
        mInputEnergy.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // set 'value' of entry to the integer represented in the EditText
                // in case text cannot be parsed to int, set value to -1
                if(mNextEnergyTextChangeIsProgrammatically) {
                    // Consumes the flag without parsing, so text set by code never overwrites
                    // mLogEntry.value.
                    mNextEnergyTextChangeIsProgrammatically = false;
                }else {
                    try {
                        // Any text that is not a plain integer, the empty string included, throws
                        // and falls through to the catch.
                        int i = Integer.valueOf(editable.toString());
                        mLogEntry.value = i;
                    } catch (Exception e) {
                        // setEnergyField sets the flag before its own setText, so the nested
                        // watcher call it causes is skipped instead of recursing.
                        setEnergyField(-1);
                        mLogEntry.value = -1;
                    }
                }
            }
        });

        mInputDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(true);
            }
        });

        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                mListener.onCancelEditLogEntryNutrition();
            }
        });

        mButtonCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty list means every required field has text.
                ArrayList<View> invalidFields = validateFields();
                if(invalidFields.size() == 0) {
                    // update name and comment in mLogEntry
                    mLogEntry.name = mInputName.getText().toString();
                    mLogEntry.comment = mInputComment.getText().toString();

                    hideKeyboard();

                    // call the listener
                    if(mLogEntry.id == -1) {
                        mListener.onCreateNewLogEntryNutrition(mLogEntry);
                    } else {
                        mListener.onSaveLogEntryNutritionChanges(mLogEntry);
                    }
                } else {
                    markInvalidFields(invalidFields);
                }
            }
        });

        return mFragmentView;
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void setLogEntry(LogEntry entry) {
        if (entry == null) {
            // set some default values
            Date d = new Date();
            mLogEntry = new LogEntry();
            mLogEntry.type = LogEntry.TYPE.NUTRITION;
            mLogEntry.value = 0;
            mLogEntry.timeMillis = d.getTime();
            setSaveButton(false);

            String s = getStringFromDate(d);
            mInputDate.setText(s);

            mInputComment.setText("");
            mInputName.setText("");

            // Without the flag, clearing the field would fail to parse and turn the default value
            // 0 into -1.
            mNextEnergyTextChangeIsProgrammatically = true;
            mInputEnergy.setText("");
        } else {
            mLogEntry = entry;

            mInputName.setText(mLogEntry.name);

            Date d = new Date();
            d.setTime(entry.timeMillis);
            String s = getStringFromDate(d);
            mInputDate.setText(s);

            mInputComment.setText(entry.comment);

            // Goes through setEnergyField so a negative stored value shows as an empty field
            // instead of "-1".
            setEnergyField(mLogEntry.value);

            setSaveButton(true);
        }
    }

    /**
     * Shows a non-negative value as its digits and any negative value as an empty field, for
     * example 250 becomes "250" and -1 becomes "". The flag is set first, so the watcher leaves
     * mLogEntry.value as it is.
     */
    private void setEnergyField(int i) {
        mNextEnergyTextChangeIsProgrammatically = true;
        if(i < 0) {
            mInputEnergy.setText("");
        } else {
            String s = "" + i;
            mInputEnergy.setText(s);
        }
    }

    @Override
    protected void markInvalidFields(ArrayList<View> invalidFields) {
        resetValidationColors();

        // Only the hint colour changes. The hint shows only while a field is empty, which is
        // exactly when validateFields reports it.
        for(View v : invalidFields) {
            if(v == mInputName) {
                mInputName.setHintTextColor(getResources().getColor(R.color.red));
            } else if(v == mInputEnergy) {
                mInputEnergy.setHintTextColor(getResources().getColor(R.color.red));
            }
        }
    }

    @Override
    protected ArrayList<View> validateFields() {
        ArrayList<View> invalidFields = new ArrayList<View>();
        String  s;

        s = mInputName.getText().toString();
        if(s == null || s.length() == 0) {
            invalidFields.add(mInputName);
        }

        s = mInputEnergy.getText().toString();
        if(s == null || s.length() == 0) {
            invalidFields.add(mInputEnergy);
        }

        return invalidFields;
    }

    /**
     * Implemented by the host, here LogFragment, which receives the finished entry or the cancel.
     */
    public interface OnEditLogEntryNutritionFragmentInteractionListener {
        public void onCreateNewLogEntryNutrition(LogEntry l);
        public void onCancelEditLogEntryNutrition();
        public void onSaveLogEntryNutritionChanges(LogEntry l);
    }
}
