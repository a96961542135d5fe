/*
 * Edits one reminder's name, comment, repeat mode and date/time, then hands it to the listener.
 * setReminder must run after onCreateView, because it fills the views; it shows an existing
 * reminder or makes a new one set to the next midnight. The date and time pickers each change only
 * their part of a shared millisecond value, time_millis, which is kept in step with the reminder's
 * timeMillis. The radio group writes repeatDaily straight into the reminder. On OK the name is
 * checked and the fields are copied into the reminder; an id of -1 routes it to onReminderCreated,
 * any other id to onReminderChanged.
 */
package com.garberen.reminder;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.garberen.TimePickerFragment;
import com.garberen.data.Reminder;
import com.garberen.logFragment.EditLogFragmentNote;

import de.zalterix.arival.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ReminderEditFragment extends EditLogFragmentNote implements TimePickerDialog.OnTimeSetListener {

	// columns
	protected EditText mInputTime;
	private RadioGroup mRadioGroup;
	// buttons
	private Button mButtonOK;
	private Button mButtonCancel;
	private RadioButton mRadioOnce;
	private RadioButton mRadioDaily;

	private Reminder mReminder;
	/**
	 * Must be set by the host before any button is pressed, since both Cancel and OK call it
	 * directly.
	 */
	public OnEditReminderFragmentInteractionListener mListener;
	
	/**
	 * stores the date/time chosen by the user
	 */
	long time_millis = -1;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_reminder_edit, container, false);
		
		// init columns
		mInputName = (EditText) view.findViewById(R.id.reminder_input_name);
		mInputComment = (EditText) view.findViewById(R.id.reminder_edit_comment);
		mInputDate = (EditText) view.findViewById(R.id.reminder_edit_date);
		mInputTime = (EditText) view.findViewById(R.id.reminder_edit_time);
		mRadioOnce = (RadioButton) view.findViewById(R.id.reminder_radio_once);
		mRadioDaily = (RadioButton) view.findViewById(R.id.reminder_radio_daily);
		mRadioGroup = (RadioGroup) view.findViewById(R.id.reminder_repeat_rg);
		mButtonOK = (Button) view.findViewById(R.id.reminder_btn_ok);
		mButtonCancel = (Button) view.findViewById(R.id.reminder_btn_cancel);
		
		mInputDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(true);
			}
		});
		mInputTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker(true);
			}
		});
		
		mRadioOnce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mInputDate.setVisibility(View.VISIBLE);
				mInputTime.setVisibility(View.VISIBLE);
			}
		});
		mRadioDaily.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Daily reminders use only the time of day, so the date field is hidden; INVISIBLE
				// keeps its space in the layout so nothing shifts.
				mInputDate.setVisibility(View.INVISIBLE);
			}
		});

		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard();
				mListener.onReminderCancel();
			}
		});
		
		mButtonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ArrayList<View> invalidFields = validateFields();
				if (invalidFields.size() == 0) {
					// write values from input fields to model
					mReminder.name = mInputName.getText().toString();
					mReminder.comment = mInputComment.getText().toString();
					// time_millis, not the date field text, is the source of the saved time; after
					// setReminder it equals mReminder.timeMillis, because every picker and reset
					// sets both.
					mReminder.timeMillis = time_millis;
					hideKeyboard();
					// write changes to db (done by mListener)
					if (mReminder.id == -1)
						mListener.onReminderCreated(mReminder);
					else
						mListener.onReminderChanged(mReminder);

				} else {
					markInvalidFields(invalidFields);
				}
			}
		});
		
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
			    switch(checkedId)
			    {
			        case R.id.reminder_radio_once:
			        	// repeatDaily is written here rather than on OK, so the check call in
			        	// setReminder also sets it on the reminder just loaded.
			        	mReminder.repeatDaily = false;
			        break;
			        case R.id.reminder_radio_daily:
			        	mReminder.repeatDaily = true;
			        break;
			    }
			}
		});
		
		return view;
	}
	
	/**
	 * sets the reminder and initialises view fields
	 */
	public void setReminder(Reminder reminder) {
		mReminder = reminder;
		if (reminder == null) {
			// A new reminder starts as one-off at midnight at the start of tomorrow; resetDate
			// fills both fields, which the code below fills again with the same value.
			mReminder = new Reminder();
			mReminder.repeatDaily = false;
			resetDate();
		}
		
		time_millis = mReminder.timeMillis;
		
		// init name
		mInputName.setText(mReminder.name);
		// init description
		mInputComment.setText(mReminder.comment);
		// set radiobox
		mRadioGroup.check(mReminder.repeatDaily ? mRadioDaily.getId() : mRadioOnce.getId());
		// date field is only shown for single reminders
		mInputTime.setVisibility(View.VISIBLE);
		if (mReminder.repeatDaily) {
			mInputDate.setVisibility(View.INVISIBLE);
		} else {
			mInputDate.setVisibility(View.VISIBLE);
		}
		// init datetime
		Date date = new Date();
		date.setTime(mReminder.timeMillis);
		// The date field is filled even for daily reminders, where it is hidden.
		String dateString = getStringFromDate(date);
		String timeString = getTimeStringFromDate(date);
		mInputDate.setText(dateString);
		mInputTime.setText(timeString);
		
	}
	
	/**
	 * checks that the name is filled, returns an array with all invalid fields
	 */
	@Override
	protected ArrayList<View> validateFields() {
		ArrayList<View> invalidFields = new ArrayList<View>();

		String name = mInputName.getText().toString();
		// Only the name is required; an empty returned list means the form is valid.
		if (name == null || name.length() == 0) {
			invalidFields.add(mInputName);
		}

		return invalidFields;
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar c = Calendar.getInstance(); 
		// With no time chosen yet (-1) the calendar starts from now; otherwise the chosen hour and
		// minute are kept and only year, month and day change. monthOfYear is zero-based, as
		// Calendar expects.
		if (time_millis > -1)
			c.setTimeInMillis(time_millis); 
		c.set(year, monthOfYear, dayOfMonth);
	    
		// SECONDS = 0, MILLISECS = 0
		c.set(Calendar.SECOND,0);
		c.set(Calendar.MILLISECOND,0);
	    
	    mReminder.timeMillis = c.getTimeInMillis();
	    time_millis = c.getTimeInMillis();
	    Date date = new Date();
	    date.setTime(mReminder.timeMillis);
	    String dateString = getStringFromDate(date);
	    mInputDate.setText(dateString);
	}
	
	/**
	 * opens an TimePicker dialog
	 */
	public void showTimePicker(boolean animate) {
        TimePickerFragment newFragment = new TimePickerFragment();
        // Setting this fragment as the listener makes the dialog's choice arrive in onTimeSet.
        newFragment.mListener = this;
        newFragment.show(getChildFragmentManager(), "timePicker");
	}
	
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		Calendar c = Calendar.getInstance(); 
		// Keeps the chosen day and replaces only hour and minute; for example, a value at 09:30
		// picked as 14:05 becomes 14:05:00.000 on that same day.
		if (time_millis > -1)
			c.setTimeInMillis(time_millis); 

		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
	    c.set(Calendar.MINUTE, minute);
	    // SECONDS = 0, MILLISECS = 0
	    c.set(Calendar.SECOND,0);
	    c.set(Calendar.MILLISECOND,0);
	    
	    mReminder.timeMillis = c.getTimeInMillis();
	    time_millis = c.getTimeInMillis();
	    Date date = new Date();
	    date.setTime(mReminder.timeMillis);
	    String dateString = getTimeStringFromDate(date);
	    mInputTime.setText(dateString);
	}
	
	private void resetDate() {
		Calendar c = Calendar.getInstance();
		// Adding one day before zeroing the clock gives midnight at the start of tomorrow, not of
		// today.
		c.add(Calendar.DAY_OF_YEAR, 1);
		// HH_OF_DAY = 0, MINUTES = 0, SECONDS = 0, MILLISECS = 0
		c.set(Calendar.HOUR_OF_DAY, 0);
	    c.set(Calendar.MINUTE, 0);
	    c.set(Calendar.SECOND,0);
	    c.set(Calendar.MILLISECOND,0);
	    
	    mReminder.timeMillis = c.getTimeInMillis();
	    time_millis = c.getTimeInMillis();
	    Date date = new Date();
	    date.setTime(mReminder.timeMillis);
	    String dateString = getStringFromDate(date);
	    String timeString = getTimeStringFromDate(date);
	    mInputDate.setText(dateString);
	    mInputTime.setText(timeString);
	}
	
	/************************ listener definitions ************************/
	
	public interface OnEditReminderFragmentInteractionListener {
		/**
		 * Created receives a reminder with id -1, changed one with an existing id; the listener
		 * stores both.
		 */
		public void onReminderCreated(Reminder reminder);
		public void onReminderCancel();
		public void onReminderChanged(Reminder reminder);
	}

}
