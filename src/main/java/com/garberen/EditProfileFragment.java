/*
 * Shows a form for creating a new profile or editing an existing one, covering name, gender,
 * height, weight, birthday, walking and running step lengths and daily targets. onCreateView binds
 * the views, writes metric or imperial unit labels, loads defaults through resetFields and wires
 * the buttons. setProfile later overwrites the member fields with a stored profile and switches
 * the button label to save. On the create button the required fields are validated, parsed into
 * the member fields, packed into a Bundle keyed by Profile parameter names and handed to the host
 * activity; an id of -1 selects the create callback. Another helper writes randomized sample
 * health records for the current id to the database.
 */
package com.garberen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garberen.data.FootpodRecord;
import com.garberen.data.OxygenRecord;
import com.garberen.data.PressureRecord;
import com.garberen.data.Profile;
import com.garberen.data.PulseRecord;
import com.garberen.data.WeightRecord;

import de.zalterix.arival.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Implementing the picker listener interfaces lets this fragment be handed to DatePickerFragment
 * as its mListener, so onDateSet here receives the chosen date.
 */
public class EditProfileFragment extends Fragment
    implements DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener
{

    private static final String TAG = EditProfileFragment.class.getSimpleName();

    private ScrollView mScrollProfile;

    private Button mButtonCancel;
    private Button mButtonCreate;

    private View mFragmentView;

    private EditText mInputName;
    private Spinner mSpinnerGender;
    private EditText mInputWeight;
    private EditText mInputHeight;
    private EditText mInputBirthday;
    private EditText mInputStepWalk;
    private EditText mInputStepRun;
    private EditText mInputTargetSteps;
    private EditText mInputTargetCalories;
    private EditText mInputTargetWeight;
    private EditText mInputTargetPulse;
    private EditText mInputTargetPressureLeft;
    private EditText mInputTargetPressureRight;

    /**
     * A value of -1 marks a profile that is not stored yet. resetFields sets it, setProfile
     * replaces it, and the create click uses it to choose between onCreateNewProfile and
     * onSaveProfileChanges.
     */
    private long mId;
    /**
     * These members carry values between the views and the outgoing Bundle. populateInputFields
     * copies them into the views, and a successful create click reads the views back into them.
     */
    private String mName;
    private boolean mMale;
    private float mHeight;
    private float mWeight;
    private float mStepWalk;
    private float mStepRun;
    /**
     * Milliseconds since the epoch. It changes only in resetFields, setProfile and onDateSet and
     * is never parsed from the birthday text field.
     */
    private long mBirthday;

    /**
     * Targets are read from the form on create but are not validated; empty, non-numeric or
     * non-positive text becomes 0.
     */
    private int m_target_steps;
    private int m_target_calories;
    private float m_target_weight;
    private int m_target_pulse;
    private int m_target_pressure_left;
    private int m_target_pressure_right;

    /**
     * Only showTimePicker writes this label.
     */
    private String m_current_time_picker = "wake_up";

    private final int fitband_window_max = 19;
    private final int fitband_movetime_max = 60;

    /**
     * These are color resource ids, not color values; each use resolves them through
     * getResources().getColor.
     */
    private final int m_valid_color = R.color.lightgrey;
    private final int m_valid_color_white = R.color.white;
    private final int m_invalid_color = R.color.very_light_red;

    // hack
    private LinearLayout m_dummy_focus;

    /**
     * The host activity is cast to this type in onAttach and cleared in onDetach. The button
     * handlers call it, so they rely on the fragment being attached.
     */
    private OnEditProfileFragmentInteractionListener mListener;

    /**
     * Selects the unit strings in setUnits and the unit-dependent defaults in resetFields.
     */
    private boolean mMetricUnits = true;

    /**
     * Unit labels shown beside the length inputs (height and step lengths) and the weight inputs
     * (weight and target weight).
     */
    public final static String UNIT_LENGTH_METRIC = "cm";
    public final static String UNIT_WEIGHT_METRIC = "kg";
    public final static String UNIT_LENGTH_IMPERIAL = "in";
    public final static String UNIT_WEIGHT_IMPERIAL = "lb";



    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment EditProfileFragment.
     */
    public static EditProfileFragment newInstance()
    {
        // No arguments are set; profile data arrives later through setProfile.
        EditProfileFragment fragment = new EditProfileFragment();
        return fragment;
    }


    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public EditProfileFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Patterns for SimpleDateFormat: the birthday is shown as day.month.year and times use a
     * 24-hour clock.
     */
    private String mDateFormat = "dd.MM.yyyy";
    private String mTimeFormat = "HH:mm";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mFragmentView =  inflater.inflate(R.layout.fragment_edit_profile, container, false);

        mButtonCreate = (Button)mFragmentView.findViewById(R.id.edit_profile_btn_create);
        mButtonCancel = (Button)mFragmentView.findViewById(R.id.edit_profile_btn_cancel);

        mScrollProfile = (ScrollView)mFragmentView.findViewById(R.id.edit_profile_scroll_profile);

        mInputName = (EditText)mFragmentView.findViewById(R.id.edit_profile_input_name);
        mSpinnerGender = (Spinner)mFragmentView.findViewById(R.id.edit_profile_spinner_gender);
        mInputWeight = (EditText)mFragmentView.findViewById(R.id.edit_profile_input_weight);
        mInputHeight = (EditText)mFragmentView.findViewById(R.id.edit_profile_input_height);
        mInputBirthday = (EditText)mFragmentView.findViewById(R.id.edit_profile_input_birthday);
        mInputStepRun = (EditText)mFragmentView.findViewById(R.id.edit_profile_input_step_run);
        mInputStepWalk = (EditText)mFragmentView.findViewById(R.id.edit_profile_input_step_walk);

        mInputTargetSteps = (EditText)mFragmentView.findViewById(R.id.edit_profile_input_target_steps);
        mInputTargetCalories = (EditText)mFragmentView.findViewById(R.id.edit_profile_input_target_calories);
        mInputTargetWeight = (EditText)mFragmentView.findViewById(R.id.edit_profile_input_target_weight);
        mInputTargetPulse = (EditText)mFragmentView.findViewById(R.id.edit_profile_input_target_pulse);
        mInputTargetPressureLeft = (EditText)mFragmentView.findViewById(R.id.edit_profile_input_target_pressure_left);
        mInputTargetPressureRight = (EditText)mFragmentView.findViewById(R.id.edit_profile_input_target_pressure_right);

        // Receives focus in clearFocusAndKeyboard, so the EditText being edited loses focus before
        // its text is read.
        m_dummy_focus = (LinearLayout)mFragmentView.findViewById(R.id.edit_profile_dummy_focus);

        // This must come after inflation because setUnits looks up the unit labels in
        // mFragmentView.
        setUnits();

        // resetFields writes into the input views, so it can run only after they are found above.
        resetFields();

        mInputName.setHint(R.string.profile_edit_dummy_name);

        mButtonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The keyboard is hidden before the host is told, while this fragment still has
                // its activity.
                hideKeyboard();
                mListener.onCancelEditProfile();
            }
        });

        mButtonCreate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                // Focus moves to the dummy layout and the keyboard closes before any field is
                // read.
                clearFocusAndKeyboard();

                // Only name, height, weight, walking step and running step are checked; an empty
                // list means the form is accepted.
                ArrayList<View> invalidFields = validateFields();

                // Colors left red by an earlier failed attempt return to normal on every click,
                // whichever branch follows.
                resetValidationColors();

                if( invalidFields.size() == 0 )
                {
                    mName = mInputName.getText().toString();
                    // Spinner position 0 means male, matching populateInputFields, which selects 0
                    // for male and 1 otherwise.
                    mMale = (mSpinnerGender.getSelectedItemPosition() == 0);
                    // Validation has passed, so these four reads return positive numbers rather
                    // than the 0 marker.
                    mHeight = readFloatDataFromInputField(mInputHeight);
                    mWeight = readFloatDataFromInputField(mInputWeight);
                    mStepWalk = readFloatDataFromInputField(mInputStepWalk);
                    mStepRun = readFloatDataFromInputField(mInputStepRun);

                    m_target_steps = readIntDataFromInputField(mInputTargetSteps);
                    m_target_calories = readIntDataFromInputField(mInputTargetCalories);
                    m_target_weight = readFloatDataFromInputField(mInputTargetWeight);
                    m_target_pulse = readIntDataFromInputField(mInputTargetPulse);
                    m_target_pressure_left = readIntDataFromInputField(mInputTargetPressureLeft);
                    m_target_pressure_right = readIntDataFromInputField(mInputTargetPressureRight);

                    // mBirthday is not read from the text field here; it comes from setProfile,
                    // resetFields or the date picker.
                    Bundle data = getProfileDataBundle();

                    // -1 marks a profile with no stored id, so it is created; any other id saves
                    // changes to that profile.
                    if( mId == -1 )
                    {
                        mListener.onCreateNewProfile(data);
                    }else
                    {
                        mListener.onSaveProfileChanges(data, mId);
                    }

                    hideKeyboard();

                }else
                {
                    // Fields are colored before the dialog opens, so they stay marked after it is
                    // dismissed.
                    markInvalidFields(invalidFields);
                    showInvalidDialog();
                }
            }
        });

        // Gender choices come from an array resource, and their order must match the 0 for male
        // mapping used on read and write.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
            mFragmentView.getContext(),
            R.array.profile_edit_genders,
            R.layout.profile_edit_spinner_item_small
        );

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.profile_edit_spinner_item_small);

        // Apply the adapter to the spinner
        mSpinnerGender.setAdapter(adapter);

        // Tapping the birthday field opens the date picker; the birthday value is held in
        // mBirthday, not taken from the field's text.
        mInputBirthday.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDatePicker();
            }
        });

        // When the name field gains focus its colors return to normal, clearing a red marking from
        // a failed create.
        mInputName.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if( hasFocus )
                {
                    resetNameHintColor();
                }
            }
        });

        // The fields are populated again here, after the gender adapter is set, so the spinner
        // selection from mMale applies to a spinner that has items.
        populateInputFields();

        return mFragmentView;
    }

    /**
     * Keys come from Profile's static getters, and the receiver must read them with the same
     * types: String name, boolean male, long birthday, float height, weight and step lengths, int
     * targets except a float target weight.
     */
    private Bundle getProfileDataBundle()
    {
        Bundle data = new Bundle();

        // basic data
        data.putString(Profile.getParamName(), mName );
        data.putBoolean(Profile.getParamMale(), mMale);
        data.putLong(Profile.getParamBirthday(), mBirthday);
        data.putFloat(Profile.getParamHeight(), mHeight);
        data.putFloat(Profile.getParamWeight(), mWeight );
        data.putFloat(Profile.getParamStepWalk(), mStepWalk );
        data.putFloat(Profile.getParamStepRun(), mStepRun);

        // targets
        data.putInt(Profile.getParamTargetSteps(), m_target_steps);
        data.putInt(Profile.getParamTargetCalories(), m_target_calories);
        data.putFloat(Profile.getParamTargetWeight(), m_target_weight);
        data.putInt(Profile.getParamTargetPulse(), m_target_pulse);
        data.putInt(Profile.getParamTargetPressureLeft(), m_target_pressure_left);
        data.putInt(Profile.getParamTargetPressureRight(), m_target_pressure_right);

        return data;
    }

    /**
     * Not cancelable, so only the OK button closes it. getActivity is used as the context, so the
     * fragment must be attached.
     */
    private void showInvalidDialog()
    {
        // Tell the user that required fields are missing
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.missing_fields_profile);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Do nothing but close the dialog
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sets the name hint back to the light grey and the typed text back to white.
     */
    private void resetNameHintColor()
    {
        mInputName.setHintTextColor(getResources().getColor(m_valid_color));
        mInputName.setTextColor(getResources().getColor(R.color.white));
    }

    private void clearFocusAndKeyboard()
    {
        m_dummy_focus.requestFocus();
        hideKeyboard();
    }

    /**
     * Float values show one truncated decimal place and ints show plain digits; the birthday goes
     * through the dd.MM.yyyy format.
     */
    private void populateInputFields()
    {
        mInputName.setText(mName);

        mSpinnerGender.setSelection(((mMale) ? 0 : 1));

        setBirthdayText(mBirthday);

        setTextFromData(mInputHeight, mHeight);
        setTextFromData(mInputWeight, mWeight);
        setTextFromData(mInputStepWalk, mStepWalk);
        setTextFromData(mInputStepRun, mStepRun);

        setTextFromData(mInputTargetSteps, m_target_steps);
        setTextFromData(mInputTargetCalories, m_target_calories);
        setTextFromData(mInputTargetWeight, m_target_weight);
        setTextFromData(mInputTargetPulse, m_target_pulse);
        setTextFromData(mInputTargetPressureRight, m_target_pressure_right);
        setTextFromData(mInputTargetPressureLeft, m_target_pressure_left);

    }

    /**
     * Each entry is cast to EditText, which holds because validateFields adds only EditText
     * fields. Text and hint both turn light red.
     */
    private void markInvalidFields( ArrayList<View> invalidFields )
    {

        resetValidationColors();

        for( View v : invalidFields )
        {
            EditText tv = (EditText)v;
            tv.setTextColor(getResources().getColor(m_invalid_color));
            tv.setHintTextColor(getResources().getColor(m_invalid_color));

            if( v == mInputName )
            {
                mInputName.setHintTextColor(getResources().getColor(m_invalid_color));
            }
        }
    }

    /**
     * Resets the name hint and the text and hint colors of the four numeric fields that
     * validateFields can flag; the name's text color is restored separately when it gains focus.
     */
    private void resetValidationColors()
    {
        mInputName.setHintTextColor(getResources().getColor(m_valid_color));
        mInputWeight.setTextColor(getResources().getColor(m_valid_color_white));
        mInputWeight.setHintTextColor(getResources().getColor(m_valid_color_white));
        mInputHeight.setTextColor(getResources().getColor(m_valid_color_white));
        mInputHeight.setHintTextColor(getResources().getColor(m_valid_color_white));
        mInputStepWalk.setTextColor(getResources().getColor(m_valid_color_white));
        mInputStepWalk.setHintTextColor(getResources().getColor(m_valid_color_white));
        mInputStepRun.setTextColor(getResources().getColor(m_valid_color_white));
        mInputStepRun.setHintTextColor(getResources().getColor(m_valid_color_white));
    }

    /**
     * Entries are added in the order name, height, weight, walking step, running step. For
     * example, a height of "0", "-5" or "abc" reads as 0 and is flagged. A name of only spaces
     * passes because only its length is checked.
     */
    private ArrayList<View> validateFields()
    {
        ArrayList<View> invalidFields = new ArrayList<>();

        String name = mInputName.getText().toString();

        if( name == null || name.length() == 0 )
        {
            invalidFields.add(mInputName);
        }

        if( readFloatDataFromInputField(mInputHeight) <= 0 )
        {
            invalidFields.add(mInputHeight);
        }

        if( readFloatDataFromInputField(mInputWeight) <= 0 )
        {
            invalidFields.add(mInputWeight);
        }

        if( readFloatDataFromInputField(mInputStepWalk) <= 0 )
        {
            invalidFields.add(mInputStepWalk);
        }

        if( readFloatDataFromInputField(mInputStepRun) <= 0 )
        {
            invalidFields.add(mInputStepRun);
        }


        return invalidFields;
    }


    /**
     * The host activity must implement OnEditProfileFragmentInteractionListener; otherwise the
     * ClassCastException is rethrown with a message naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try
        {
            mListener = (OnEditProfileFragmentInteractionListener) activity;
        }catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops the reference to the activity it is leaving.
        mListener = null;
    }

    /**
     * Create gets only the data Bundle, save also gets the stored id, and cancel carries no data.
     */
    public interface OnEditProfileFragmentInteractionListener
    {
        void onCreateNewProfile(Bundle profile_data);
        void onSaveProfileChanges(Bundle profile_data, long id);
        void onCancelEditProfile();
    }

    /**
     * The view must already exist, because populateInputFields writes to the input views and
     * setSaveButton to the button. The button label switches to save.
     */
    public void setProfile(Profile profile)
    {
        mId = profile.id;
        mName = profile.name;
        mHeight = profile.height;
        mWeight = profile.weight;
        mBirthday = profile.birthDateMillis;
        mStepWalk = profile.stepWalk;
        mStepRun = profile.stepRun;
        mMale = profile.male;

        m_target_steps = profile.target_steps;
        m_target_calories = profile.target_calories;
        m_target_weight = profile.target_weight;
        m_target_pulse = profile.target_pulse;
        m_target_pressure_left = profile.target_pressure_left;
        m_target_pressure_right = profile.target_pressure_right;

        populateInputFields();
        setSaveButton(true);
    }

    /**
     * Sets the defaults for a new profile and sets the id to -1, then shows them in the form; it
     * does not change the button label.
     */
    public void resetFields()
    {
        mName           = "";
        mMale           = false;
        mHeight         = 0;
        mWeight         = 0;

        if( mMetricUnits )
        {
            // Default step lengths in centimetres for metric and in inches otherwise.
            mStepWalk = 70.0f;
            mStepRun = 110.0f;
        }else
        {
            mStepWalk = 27.1f;
            mStepRun = 43.1f;
        }
        // A fixed default birthday in milliseconds, shown through the date format like any other
        // birthday.
        mBirthday       = 757382400000L; // midnight

        // default targets
        m_target_steps = 10000;
        m_target_calories = 2000;


        if( mMetricUnits )
        {
            m_target_weight = 80;
        }else
        {
            // 176.4 lb is the 80 kg metric default converted at about 2.205 lb per kg.
            m_target_weight = 176.4f; // lb
        }

        m_target_pulse = 80;

        m_target_pressure_left = 120;
        m_target_pressure_right = 80;

        mId             = -1;

        populateInputFields();
    }

    private String getBirthdayStringFromDate(Date date)
    {
        // A new formatter is built on each call with the default locale and time zone, so the
        // shown day follows the device's zone.
        SimpleDateFormat format		= new SimpleDateFormat(mDateFormat);
        String date_string = format.format(date);
        return date_string;
    }

    private void setBirthdayText(long dateMillis)
    {
        String str = millisToDateString(dateMillis);
        mInputBirthday.setText(str);
    }

    /**
     * Keeps today's date and replaces only the hour and minute before formatting with HH:mm; hour
     * 7 and minute 5 give "07:05".
     */
    private void setTimeText(EditText edit_text_, int hour_, int minute_ )
    {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour_);
        c.set(Calendar.MINUTE, minute_);

        SimpleDateFormat format		= new SimpleDateFormat(mTimeFormat);
        edit_text_.setText(format.format(c.getTimeInMillis()));
    }

    private void setTextFromData(TextView v, float to_set )
    {
        // Truncates toward zero to one decimal place: 72.38 becomes 723 tenths, then 723 times
        // 0.1f, shown as about 72.3.
        v.setText(""+((int)(10.f*to_set))*0.1f);
    }
    private void setTextFromData(TextView v, int to_set )
    {
        v.setText(""+(to_set));
    }

    private String getUnitStringLength()
    {
        return mMetricUnits ? UNIT_LENGTH_METRIC : UNIT_LENGTH_IMPERIAL;
    }
    private String getUnitStringWeight()
    {
        return mMetricUnits ? UNIT_WEIGHT_METRIC : UNIT_WEIGHT_IMPERIAL;
    }

    /**
     * Height and both step lengths get the length unit; weight and target weight get the weight
     * unit.
     */
    private void setUnits()
    {
        TextView unit_view = (TextView)mFragmentView.findViewById(R.id.edit_profile_label_height_unit);
        unit_view.setText(getUnitStringLength());

        unit_view = (TextView)mFragmentView.findViewById(R.id.edit_profile_label_step_walk_unit);
        unit_view.setText(getUnitStringLength());

        unit_view = (TextView)mFragmentView.findViewById(R.id.edit_profile_label_step_run_unit);
        unit_view.setText(getUnitStringLength());

        unit_view = (TextView)mFragmentView.findViewById(R.id.edit_profile_label_weight_unit);
        unit_view.setText(getUnitStringWeight());

        unit_view = (TextView)mFragmentView.findViewById(R.id.edit_profile_label_target_weight_unit);
        unit_view.setText(getUnitStringWeight());
    }


    /**
     * The current birthday is passed in the arguments under the key "date", and the picker's
     * mListener field is set to this fragment.
     */
    public void showDatePicker()
    {
        DatePickerFragment newFragment = new DatePickerFragment();

        // set the selected date
        Bundle bundle = new Bundle();
        bundle.putLong("date", mBirthday);
        newFragment.setArguments(bundle);

        newFragment.mListener = this;

        newFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * Calendar months are zero-based, and Calendar.set(year, month, day) keeps the current time of
     * day. Picking a date at 14:25 therefore stores 14:25 on that date, not midnight.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        Calendar c = Calendar.getInstance();
        c.set(year, monthOfYear, dayOfMonth);

        mBirthday = c.getTimeInMillis();
        setBirthdayText(mBirthday);
    }

    /**
     * Only records the label; nothing is shown here.
     */
    public void showTimePicker(String label)
    {
        m_current_time_picker = label;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
    }

    /**
     * Wraps the millis in a Date so it can use the same dd.MM.yyyy formatting as the birthday
     * field.
     */
    private String millisToDateString( long millis )
    {
        Date d = new Date();
        d.setTime(millis);
        return getBirthdayStringFromDate(d);
    }


    /**
     * Returns a positive parsed value or 0, and callers treat 0 as missing. "-3" gives 0, while
     * "Infinity" parses as positive infinity and is kept.
     */
    private float readFloatDataFromInputField(EditText input_field)
    {
        float to_return = 0.0f;

        String read_string = input_field.getText().toString();

        // Empty text and text that is not a number, such as "." or "abc", yield 0. Forms like
        // "1e2" are accepted as 100.
        if( !read_string.equals("") )
        {
            try
            {
                to_return = Float.parseFloat(read_string);
            }
            catch( NumberFormatException e )
            {
                to_return = 0.0f;
            }

            // The NaN test is needed because "NaN" parses without an exception, and NaN <= 0 is
            // false.
            if( to_return <= 0 || Float.isNaN(to_return) )
            {
                to_return = 0.0f;
            }
        }

        return to_return;
    }

    /**
     * Returns a positive whole number or 0, with 0 meaning empty or invalid, like
     * readFloatDataFromInputField.
     */
    private int readIntDataFromInputField(EditText input_field)
    {
        int to_return = 0;

        String read_string = input_field.getText().toString();

        if( !read_string.equals("") )
        {
            // Parsed as a float and then cast, so "80.9" gives 80 and "0.5" gives 0, which then
            // counts as unset. The cast clamps values beyond the int range to Integer.MAX_VALUE or
            // MIN_VALUE. Text that is not a number gives 0.
            try
            {
                to_return = (int) Float.parseFloat(read_string);
            }
            catch( NumberFormatException e )
            {
                to_return = 0;
            }

            if( to_return <= 0 || Float.isNaN(to_return) )
            {
                to_return = 0;
            }
        }

        return to_return;
    }

    /**
     * Passing true disables the cancel button and false enables it again.
     */
    public void disableCancelButton( boolean disable )
    {
        mButtonCancel.setEnabled(!disable);
    }

    /**
     * Needs an attached activity for the system service and the focused view.
     */
    private void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager) getActivity().
                getSystemService(getActivity().INPUT_METHOD_SERVICE);

        // only if a view has focus:
        View v = getActivity().getCurrentFocus();
        if (v != null)
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * false shows the create label and true shows the save label; setProfile passes true.
     */
    private void setSaveButton( boolean save )
    {
        if( !save )
        {
            mButtonCreate.setText(R.string.edit_profile_create);
        }else
        {
            mButtonCreate.setText(R.string.edit_profile_save);
        }
    }

    /**
     * Writes records of five kinds under mId for day indices 0 to 9, skipping 3 and 4, so 8 of
     * each. Index i is timed (10 - i) days before now, and index 0 is moved a further 365 days
     * back.
     */
    private void createTestData()
    {
        Random r = new Random();

        // 1000*60*60*24 = 86,400,000 fits in an int before widening. Because day_duration is a
        // long, 365*day_duration = 31,536,000,000 is computed in long arithmetic.
        long day_duration = 1000 * 60 * 60 * 24;

        int num_days = 10;

        for( int i = 0; i < num_days; i++ )
        {
            if( i == 3 || i == 4 )
            {
                continue;
            }

            WeightRecord w = new WeightRecord();

            Calendar c = Calendar.getInstance();
            // For example, i = 9 gives now minus 10 days plus 9 days, one day ago.
            w.timeMillis = c.getTimeInMillis() - num_days*day_duration  + i*day_duration;

            if( i == 0 )
            {
                w.timeMillis -= 365*day_duration;
            }

            int percentage_range = 3;
            int weight_range = 3;

            // Each nextFloat value lies in [0, 1), so fat is in [40, 43), water in [50, 53), bones
            // in [60, 63), muscle in [70, 73) and weight in [65, 68) kg.
            w.fat = r.nextFloat()*percentage_range+40;
            w.water = r.nextFloat()*percentage_range+50;
            w.bones = r.nextFloat()*percentage_range+60;
            w.muscle = r.nextFloat()*percentage_range+70;

            w.weightkg = r.nextFloat()*weight_range+65;

            w.writeToDB(mId);
        }

        // Pulse records
        for( int i = 0; i < num_days; i++ )
        {
            if( i == 3 || i == 4 )
            {
                continue;
            }

            PulseRecord w = new PulseRecord();

            Calendar c = Calendar.getInstance();
            w.timeMillis = c.getTimeInMillis() - num_days*day_duration  + i*day_duration;


            w.beginMillis = w.timeMillis;
            // A recording spans a tenth of a day, 8,640,000 ms, which is 2.4 hours.
            w.endMillis = w.beginMillis + (long)(day_duration*0.1);


            if( i == 0 )
            {
                w.timeMillis -= 365*day_duration;

                // begin and end are recomputed after the shift so the span moves back with
                // timeMillis.
                w.beginMillis = w.timeMillis;
                w.endMillis = w.beginMillis + (long)(day_duration*0.1);
            }

            // create some sample values
            int value_range = 100;
            int value_offset = 40;

            long duration = w.endMillis - w.beginMillis;

            int num_items = 500;

            int av = 0;

            for( int j = 0; j < num_items; j++ )
            {
                // Samples are spaced duration/500 = 17,280 ms apart, and values run from 40 to
                // 139.
                Long t = w.beginMillis + (duration/num_items)*j;
                int val = r.nextInt(value_range) + value_offset;

                w.addValue(t, val);

                av += val;

            }

            // Integer division truncates the mean; the sum is at most 500 * 139 = 69,500, which
            // fits in an int.
            w.average = av / num_items;

            w.writeToDB(mId);
        }

        // Pressure records
        for( int i = 0; i < num_days; i++ )
        {
            if( i == 3 || i == 4 )
            {
                continue;
            }

            PressureRecord w = new PressureRecord();

            Calendar c = Calendar.getInstance();
            w.timeMillis = c.getTimeInMillis() - num_days*day_duration  + i*day_duration;

            if( i == 0 )
            {
                w.timeMillis -= 365*day_duration;
            }

            int percentage_range = 20;

            // Diastolic lies in [70, 90), systolic in [100, 120) and heart rate in [80, 100).
            w.diastolic = r.nextFloat()*percentage_range+70;
            w.systolic = r.nextFloat()*percentage_range+100;

            w.heartrate = r.nextFloat()*percentage_range+80;

            w.writeToDB(mId);
        }

        // oxygen records
        for( int i = 0; i < num_days; i++ )
        {
            if( i == 3 || i == 4 )
            {
                continue;
            }

            OxygenRecord w = new OxygenRecord();

            Calendar c = Calendar.getInstance();
            w.timeMillis = c.getTimeInMillis() - num_days*day_duration  + i*day_duration;

            if( i == 0 )
            {
                w.timeMillis -= 365*day_duration;
            }

            int percentage_range = 10;
            int heartbeat_range = 50;

            // The oxygen value lies in [90, 100) and the heartbeat in [100, 150).
            w.value = r.nextFloat()*percentage_range+90;
            w.heartbeat = r.nextFloat()*heartbeat_range+100;

            w.writeToDB(mId);
        }

        // footpod records
        for( int i = 0; i < num_days; i++ )
        {
            if( i == 3 || i == 4 )
            {
                continue;
            }

            FootpodRecord w = new FootpodRecord();

            Calendar c = Calendar.getInstance();
            w.timeMillis = c.getTimeInMillis() - num_days*day_duration  + i*day_duration;

            if( i == 0 )
            {
                w.timeMillis -= 365*day_duration;
            }

            int jump_range = 100;
            int step_range = 4000;

            // Jumps run from 0 to 99 and steps from 100 to 4099 after truncation.
            w.jump = (int)(r.nextFloat()*jump_range);
            w.steps = (int)(r.nextFloat()*step_range+100);

            w.writeToDB(mId);
        }
    }
}
