/*
 * Shows an editing form for a profile's fitness band settings and saves the edits to the stored
 * profile. Values sit in the m_fitband_* fields, which resetFields or setProfileAndFBFragment fill
 * and populateInputFields copies into the widgets. The Update button reads the widgets back into
 * the fields, and getProfileDataBundle packs them under Profile's keys. The three clock times
 * bypass the widgets: showTimePicker records which one is being edited and onTimeSet writes the
 * chosen time straight into the fields. onCreateView must run first, since it builds the widgets
 * and its own resetFields clears any profile set earlier.
 */
package com.garberen;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garberen.data.Profile;
import com.garberen.deviceFragments.FitbandFragment;

import de.zalterix.arival.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * EditFitbandFragment allow the user to change all fitband options.
 * A selected Profile-Object gets saved in fields in this class,
 * and is then updated to DB and set to FitbandFragments Settings
 */
public class EditFitbandFragment extends Fragment implements TimePickerDialog.OnTimeSetListener {

    private static final String TAG = EditFitbandFragment.class.getSimpleName();

    // UI References:
    private View mFragmentView;

    private Button mButtonUpdate;               //Save Settings
    private Button mButtonCancel;               //Close Fragment

    private ScrollView mScrollFitband;

    private Spinner mSpinnerFitbandVibration;
    private Spinner mSpinnerFitbandMovetimeEnabled;
    private EditText mInputFitbandMovetimeHours;
    private EditText mInputFitbandMovetimeMins;
    private EditText mInputFitbandDisplayTimeout;
    private Spinner mSpinnerFitbandSleepmode;
    private EditText mInputFitbandWakeUp;
    private EditText mInputFitbandToBed;
    private EditText mInputFitbandTarget;
    private EditText mInputFitbandWindow;
    private Spinner mSpinnerFitbandDeleteAfterTransfer;

    /**
     * Label shared by showTimePicker and onTimeSet that decides which hour and minute pair a
     * picked time lands in. Only "wake_up", "to_bed" and "target" match; any other label makes
     * onTimeSet change nothing.
     */
    private String m_current_time_picker = "wake_up";   // or to_bed, or target...

    // data to be save...
    private boolean m_fitband_vibration;
    /**
     * Working copy of the settings: these values, not the widgets, are what getProfileDataBundle
     * saves, so the Update button must read every widget into them before building the bundle.
     */
    private boolean m_fitband_movetime_enabled;
    /**
     * Total minutes. populateInputFields splits it into hours and minutes, and the Update button
     * joins them again, e.g. 135 shows as 2 and 15 and is saved as 60*2+15 = 135.
     */
    private int m_fitband_movetime;
    private int m_fitband_display_timeout;
    private boolean m_fitband_sleepmode_manual;
    private int m_fitband_wake_up_hour;
    private int m_fitband_wake_up_minute;
    private int m_fitband_to_bed_hour;
    private int m_fitband_to_bed_minute;
    private int m_fitband_target_hour;
    private int m_fitband_target_minute;
    private int m_fitband_window;
    /**
     * Holds one of the DELETE_AFTER_TRANSFER_* strings and must not be null, because
     * populateInputFields calls equals on it.
     */
    private String m_fitband_delete_after_transfer;


    /**
     * Stored strings for the delete-after-transfer choice; populateInputFields and the Update
     * button map them to spinner positions in both directions: ask 0, always 1, never 2.
     */
    public static final String DELETE_AFTER_TRANSFER_ALWAYS = "always";
    public static final String DELETE_AFTER_TRANSFER_NEVER = "never";
    public static final String DELETE_AFTER_TRANSFER_ASK = "ask";

    public static final String UNIT_LENGTH_IMPERIAL = "in";
    public static final String UNIT_LENGTH_METRIC = "cm";
    public static final String UNIT_WEIGHT_IMPERIAL = "lb";
    public static final String UNIT_WEIGHT_METRIC = "kg";

    // maximum fitband window size...
    private final int fitband_window_max = 20;


    //Colors for the Inputs (user input fields):
    private final int m_valid_color = R.color.lightgrey;            // Color for valid fields
    private final int m_valid_color_white = R.color.white;          // Color for valid fields
    /**
     * These hold color resource ids, not color values; markInvalidFields turns m_invalid_color
     * into an actual color through getResources().getColor.
     */
    private final int m_invalid_color = R.color.very_light_red;     // Color for fields containing invalid values

    //Parameters:
    private long mId;                   //The Id of the Profile should be edit
    /**
     * Set together with mId by setProfileAndFBFragment and cleared by resetFields (mId -1, this
     * null); the Update button does nothing while mId is negative or this is null.
     */
    private FitbandFragment mFBFrag;                   //FitbandFragment for update / save fitband params...

    private boolean mMetricUnits = true;
    /**
     * SimpleDateFormat patterns: mTimeFormat gives 24-hour text such as 07:05 for the time boxes,
     * and mDateFormat gives a two-digit day and month and a four-digit year separated by dots.
     */
    private String mDateFormat = "dd.MM.yyyy";
    private String mTimeFormat = "HH:mm";

    public EditFitbandFragment() {
    }

    /**
     * Builds the fragment with no arguments; the profile and FitbandFragment are handed over later
     * through setProfileAndFBFragment.
     */
    public static EditFitbandFragment newInstance() {
        EditFitbandFragment fragment = new EditFitbandFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the form, looks up every widget, wires the buttons, spinner adapters, time boxes
     * and Done-key clamps, then returns the root view for the host to attach.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        mFragmentView = inflater.inflate(R.layout.fragment_edit_fitband, container, false);

        // reference buttons
        mButtonUpdate = (Button) mFragmentView.findViewById(R.id.edit_fitband_btn_update);
        mButtonCancel = (Button) mFragmentView.findViewById(R.id.edit_fitband_btn_cancel);

        mScrollFitband = (ScrollView) mFragmentView.findViewById(R.id.edit_fitband_scroll);

        mSpinnerFitbandVibration = (Spinner) mFragmentView.findViewById(R.id.edit_profile_spinner_fitband_vibration);
        mSpinnerFitbandMovetimeEnabled = (Spinner) mFragmentView.findViewById(R.id.edit_profile_spinner_fitband_movetime_enabled);
        mInputFitbandMovetimeHours = (EditText) mFragmentView.findViewById(R.id.edit_profile_input_fitband_movetime);
        mInputFitbandMovetimeMins = (EditText) mFragmentView.findViewById(R.id.edit_profile_input_fitband_movetime2);
        mInputFitbandDisplayTimeout = (EditText) mFragmentView.findViewById(R.id.edit_profile_input_fitband_display_timeout);
        mSpinnerFitbandSleepmode = (Spinner) mFragmentView.findViewById(R.id.edit_profile_spinner_fitband_sleepmode);
        mInputFitbandWakeUp = (EditText) mFragmentView.findViewById(R.id.edit_profile_input_fitband_wake_up);
        mInputFitbandToBed = (EditText) mFragmentView.findViewById(R.id.edit_profile_input_fitband_to_bed);
        mInputFitbandTarget = (EditText) mFragmentView.findViewById(R.id.edit_profile_input_fitband_target);
        mInputFitbandWindow = (EditText) mFragmentView.findViewById(R.id.edit_profile_input_fitband_window);
        mSpinnerFitbandDeleteAfterTransfer = (Spinner) mFragmentView.findViewById(R.id.edit_profile_spinner_delete_after_transfer);

        // Starts from the defaults with no profile, so a profile handed over before the view was
        // built is dropped here. The spinners have no adapters yet at this point, which is why
        // populateInputFields runs again once they are set.
        resetFields();

        //Set Listeners to Elements on UI:
        //Cancel Button
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the form without saving anything. The host activity must be a
                // MainActivity, or this cast throws ClassCastException.
                hideKeyboard();
                ((MainActivity) getActivity()).hideFitbandSettingsScreen();
            }
        });


        //Update Button
        mButtonUpdate.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // No profile and FitbandFragment have been given through
                        // setProfileAndFBFragment, so there is nothing to save to.
                        if (mId < 0 || mFBFrag == null) return;

                        hideKeyboard();

                        // The returned list drives the branch below: an empty list saves and
                        // closes the form, while any entries only recolor those fields and keep
                        // the form open.
                        ArrayList<View> invalidFields = validateFields();

                        //Reset Color of Inputs:
                        resetValidationColors();

                        //if No Fields are Invalid save the Profile to DB, otherwise mark the invalid fields
                        if (invalidFields.size() == 0) {

                            // Spinner positions are mapped the same way as in populateInputFields:
                            // vibration and manual sleep mode are true at position 0, and move
                            // time counts as enabled at any position other than 0.
                            m_fitband_vibration = mSpinnerFitbandVibration.getSelectedItemPosition() == 0;
                            m_fitband_movetime_enabled = mSpinnerFitbandMovetimeEnabled.getSelectedItemPosition() != 0;
                            // Hours and minutes are joined into total minutes, e.g. 2 and 15 give
                            // 135; empty or non-positive boxes count as 0 through
                            // readIntDataFromInputField.
                            m_fitband_movetime = 60*readIntDataFromInputField(mInputFitbandMovetimeHours) + readIntDataFromInputField(mInputFitbandMovetimeMins);
                            m_fitband_display_timeout = readIntDataFromInputField(mInputFitbandDisplayTimeout);
                            // The display timeout is capped only here at save time, e.g. 90 is
                            // saved as 60; its text box has no Done-key clamp.
                            if (m_fitband_display_timeout > 60) {
                                m_fitband_display_timeout = 60;
                            }
                            m_fitband_sleepmode_manual = mSpinnerFitbandSleepmode.getSelectedItemPosition() == 0;
                            m_fitband_window = readIntDataFromInputField(mInputFitbandWindow);
                            // The window is capped at fitband_window_max, with or without the
                            // Done key.
                            if (m_fitband_window > fitband_window_max) {
                                m_fitband_window = fitband_window_max;
                            }
                            // wake up / to bed / target already set

                            if (mSpinnerFitbandDeleteAfterTransfer.getSelectedItemPosition() == 1) {
                                m_fitband_delete_after_transfer = DELETE_AFTER_TRANSFER_ALWAYS;
                            } else if (mSpinnerFitbandDeleteAfterTransfer.getSelectedItemPosition() == 2) {
                                m_fitband_delete_after_transfer = DELETE_AFTER_TRANSFER_NEVER;
                            } else {
                                m_fitband_delete_after_transfer = DELETE_AFTER_TRANSFER_ASK;
                            }

                            // The bundle is applied to ARApplication.mActiveProfile rather than to
                            // a profile looked up by mId, and it is written to the database before
                            // trySettingsUpdate is called on the FitbandFragment.
                            Bundle data = getProfileDataBundle();
                            Profile profile = ARApplication.mActiveProfile;
                            Profile.setProfileDataFromBundle(profile, data).saveToDB();

                            hideKeyboard();
                            ((MainActivity) getActivity()).hideFitbandSettingsScreen();

                            mFBFrag.trySettingsUpdate(false);

                        } else {
                            // Only the listed fields change color. The m_fitband_* fields are not
                            // written, so the stored profile stays as it was.
                            markInvalidFields(invalidFields);
                        }

                    }
                });

        // Each spinner takes its entries from a string array resource; the order of those entries
        // must match the position mapping used in populateInputFields and the Update button.
        ArrayAdapter<CharSequence> adapter_vibration = ArrayAdapter.createFromResource(mFragmentView.getContext(),
                R.array.profile_edit_vibrations, R.layout.profile_edit_spinner_item_small);

        adapter_vibration.setDropDownViewResource(R.layout.profile_edit_spinner_item_small);
        mSpinnerFitbandVibration.setAdapter(adapter_vibration);


        ArrayAdapter<CharSequence> adapter_movetime = ArrayAdapter.createFromResource(mFragmentView.getContext(),
                R.array.profile_edit_movetime, R.layout.profile_edit_spinner_item_small);

        adapter_movetime.setDropDownViewResource(R.layout.profile_edit_spinner_item_small);
        mSpinnerFitbandMovetimeEnabled.setAdapter(adapter_movetime);


        ArrayAdapter<CharSequence> adapter_sleepmode = ArrayAdapter.createFromResource(mFragmentView.getContext(),
                R.array.profile_edit_sleepmode, R.layout.profile_edit_spinner_item_small);

        adapter_sleepmode.setDropDownViewResource(R.layout.profile_edit_spinner_item_small);
        mSpinnerFitbandSleepmode.setAdapter(adapter_sleepmode);

        ArrayAdapter<CharSequence> adapter_delete_after_transfer = ArrayAdapter.createFromResource(mFragmentView.getContext(),
                R.array.profile_edit_delete_after_transfer, R.layout.profile_edit_spinner_item_small);

        adapter_delete_after_transfer.setDropDownViewResource(R.layout.profile_edit_spinner_item_small);
        mSpinnerFitbandDeleteAfterTransfer.setAdapter(adapter_delete_after_transfer);


        // Tapping a time box opens a picker instead of accepting typed text. The label passed here
        // is what onTimeSet later compares against.
        mInputFitbandWakeUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker("wake_up");  // set "label" to identify which time picker...
            }
        });
        mInputFitbandToBed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker("to_bed");  // set "label" to identify which time picker...
            }
        });
        mInputFitbandTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker("target");  // set "label" to identify which time picker...
            }
        });

        // Second fill, now that the spinners have adapters, so their selections take effect.
        populateInputFields();

        // clamp the entered values into their allowed ranges when input is done
        mInputFitbandMovetimeHours.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v,int actionId,KeyEvent event){
                // On the Done key the hours box is clamped to at most 4, e.g. 7 becomes 4, so with
                // the minutes clamp the move time stays at most 4*60+59 = 299 minutes. Returning
                // false leaves the keyboard's default Done handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    int dummy = readIntDataFromInputField(mInputFitbandMovetimeHours);
                    if (dummy < 0) {
                        setTextFromData(mInputFitbandMovetimeHours, 0);
                    } else if (dummy > 4) {
                        setTextFromData(mInputFitbandMovetimeHours, 4);
                    }
                }
                return false;
            }
        });
        mInputFitbandMovetimeMins.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v,int actionId,KeyEvent event){
                // Minutes above 59 are clamped to 59 rather than carried into hours, e.g. 75
                // becomes 59, not 1 hour and 15 minutes.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    int dummy = readIntDataFromInputField(mInputFitbandMovetimeMins);
                    if (dummy < 0) {
                        setTextFromData(mInputFitbandMovetimeMins, 0);
                    } else if (dummy > 59) {
                        setTextFromData(mInputFitbandMovetimeMins, 59);
                    }
                }
                return false;
            }
        });
        mInputFitbandWindow.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v,int actionId,KeyEvent event){
                // Same Done-key clamp for the window, with fitband_window_max (20) as the upper
                // bound, e.g. 25 becomes 20.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    int dummy = readIntDataFromInputField(mInputFitbandWindow);
                    if (dummy < 0) {
                        setTextFromData(mInputFitbandWindow, 0);
                    } else if (dummy > fitband_window_max) {
                        setTextFromData(mInputFitbandWindow, fitband_window_max);
                    }
                }
                return false;
            }
        });

        return mFragmentView;
    }

    /**
     * Packs the m_fitband_* fields, not the widgets, under the key names Profile supplies, so the
     * caller must copy the widget values into the fields first. Profile.setProfileDataFromBundle
     * reads them back by the same keys.
     */
    private Bundle getProfileDataBundle() {
        Bundle data = new Bundle();

        data.putBoolean(Profile.getParamFitbandVibration(), m_fitband_vibration );
        data.putBoolean(Profile.getParamFitbandMovetimeEnabled(), m_fitband_movetime_enabled);
        data.putInt(Profile.getParamFitbandMovetime(), m_fitband_movetime);
        data.putInt(Profile.getParamFitbandDisplayTimeout(), m_fitband_display_timeout );
        data.putBoolean(Profile.getParamFitbandSleepModeManual(), m_fitband_sleepmode_manual );
        data.putInt(Profile.getParamFitbandWakeUpHour(), m_fitband_wake_up_hour );
        data.putInt(Profile.getParamFitbandWakeUpMinute(), m_fitband_wake_up_minute );
        data.putInt(Profile.getParamFitbandToBedHour(), m_fitband_to_bed_hour );
        data.putInt(Profile.getParamFitbandToBedMinute(), m_fitband_to_bed_minute );
        data.putInt(Profile.getParamFitbandTargetHour(), m_fitband_target_hour );
        data.putInt(Profile.getParamFitbandTargetMinute(), m_fitband_target_minute );
        data.putInt(Profile.getParamFitbandWindow(), m_fitband_window);
        data.putString(Profile.getParamFitbandDeleteAfterTransfer(), m_fitband_delete_after_transfer );

        return data;
    }



    private void resetNameHintColor() {

    }

    /**
     * Copies the m_fitband_* fields into the widgets. It needs the widgets from onCreateView, and
     * spinner selections only stick once the adapters are set.
     */
    private void populateInputFields() {
        mSpinnerFitbandVibration.setSelection( m_fitband_vibration ? 0 : 1);
        mSpinnerFitbandMovetimeEnabled.setSelection( m_fitband_movetime_enabled ? 1 : 0);

        // convert minutes to hours and mins for user interface
        setTextFromData(mInputFitbandMovetimeHours, (int) Math.floor(m_fitband_movetime/60));
        // m_fitband_movetime/60 is already integer division, so for 135 the hours box gets 2 and
        // the minutes box gets 135 % 60 = 15.
        setTextFromData(mInputFitbandMovetimeMins, m_fitband_movetime % 60);

        setTextFromData(mInputFitbandDisplayTimeout, m_fitband_display_timeout);
        mSpinnerFitbandSleepmode.setSelection( m_fitband_sleepmode_manual ? 0 : 1);

        setTimeText(mInputFitbandWakeUp, m_fitband_wake_up_hour, m_fitband_wake_up_minute );
        setTimeText(mInputFitbandToBed, m_fitband_to_bed_hour, m_fitband_to_bed_minute );
        setTimeText(mInputFitbandTarget, m_fitband_target_hour, m_fitband_target_minute );

        setTextFromData(mInputFitbandWindow, m_fitband_window);


        // Any string other than always or never, including unexpected ones, selects position 0
        // (ask); a null value throws NullPointerException here.
        if (m_fitband_delete_after_transfer.equals(DELETE_AFTER_TRANSFER_ALWAYS)) {
            mSpinnerFitbandDeleteAfterTransfer.setSelection(1);
        } else if (m_fitband_delete_after_transfer.equals(DELETE_AFTER_TRANSFER_NEVER)) {
            mSpinnerFitbandDeleteAfterTransfer.setSelection(2);
        } else {    // ask...
            mSpinnerFitbandDeleteAfterTransfer.setSelection(0);
        }

    }

    /**
     * For all Invalid Fields Set a Color of Text and a Hints Color to alert user,
     * which Fields you need to fill
     * @param invalidFields ArrayList<View> with EditText Fields
     */
    private void markInvalidFields(ArrayList<View> invalidFields) {
        resetValidationColors();

        for (View v: invalidFields) {
            // Every entry must be an EditText, because each one is cast. Both the text and the
            // hint are colored, so empty boxes are flagged too.
            EditText tv = (EditText) v;
            tv.setTextColor(getResources().getColor(m_invalid_color));
            tv.setHintTextColor(getResources().getColor(m_invalid_color));
        }

    }

    private void resetValidationColors() {
    }


    /**
     * Validate the Fields and return a ArrayList<View> of fields, which are invalid
     * @return Reference to a ArrayList<View> with invalid input fields
     */
    private ArrayList<View> validateFields() {
        ArrayList<View> invalidFields = new ArrayList<View>();


        return invalidFields;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Set a Profiles Data, to be showed and edited by this Fragment UI
     * @param profile Profile with Data
     */
    public void setProfileAndFBFragment(Profile profile, FitbandFragment frag) {
        // Starts from the defaults, so with a null profile or fragment the form shows default
        // values and mId stays -1, which makes the Update button do nothing.
        resetFields();

        if (profile != null && frag != null) {
            // mId and mFBFrag are set only when both profile and frag are non-null, and that is
            // what lets the Update button save.
            mId = profile.id;
            mFBFrag = frag;

            m_fitband_vibration = profile.fitband_vibration;
            m_fitband_movetime_enabled = profile.fitband_movetime_enabled;
            m_fitband_movetime = profile.fitband_movetime;
            m_fitband_display_timeout = profile.fitband_display_timeout;
            m_fitband_sleepmode_manual = profile.fitband_sleepmode_manual;
            m_fitband_wake_up_hour = profile.fitband_wake_up_hour;
            m_fitband_wake_up_minute = profile.fitband_wake_up_minute;
            m_fitband_to_bed_hour = profile.fitband_to_bed_hour;
            m_fitband_to_bed_minute = profile.fitband_to_bed_minute;
            m_fitband_target_hour = profile.fitband_target_hour;
            m_fitband_target_minute = profile.fitband_target_minute;
            m_fitband_window = profile.fitband_window;
            m_fitband_delete_after_transfer = profile.fitband_delete_after_transfer;

        }

        // Refills the widgets with the profile's values, replacing the defaults that resetFields
        // showed.
        populateInputFields();
    }

    /**
     * Set Fragment Fields to Default Values.
     */
    public void resetFields() {
        //Default Fitband Settings:
        m_fitband_vibration = true;
        // Defaults used when no profile is given: vibration on, move time off at 10 minutes,
        // display timeout 10, manual sleep mode, wake up 07:00, to bed 23:00, target 07:00, window
        // 10, and ask before deleting.
        m_fitband_movetime_enabled = false;
        m_fitband_movetime = 10;
        m_fitband_display_timeout = 10;
        m_fitband_sleepmode_manual = true;
        m_fitband_wake_up_hour = 7;
        m_fitband_wake_up_minute = 0;
        m_fitband_to_bed_hour = 23;
        m_fitband_to_bed_minute = 0;
        m_fitband_target_hour = 7;
        m_fitband_target_minute = 0;
        m_fitband_window = 10;
        m_fitband_delete_after_transfer = DELETE_AFTER_TRANSFER_ASK;

        // mId -1 and a null mFBFrag mark the state with no profile, which the Update button checks
        // before saving.
        mId = -1;
        mFBFrag = null;

        // Touches the widgets, so resetFields must not be called before onCreateView has run.
        populateInputFields();
    }


    /**
     * Formats the date with mDateFormat in the device's default time zone.
     */
    private String getBirthdayStringFromDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(mDateFormat);
        return sdf.format(date);
    }
    private void setBirthdayText(long date_millis) {
        millisToDateString(date_millis);
    }

    /**
     * Puts the hour and minute on today's Calendar and formats them with mTimeFormat, so 7 and 5
     * show as 07:05; the pattern ignores the date part.
     */
    private void setTimeText(EditText edit_text_, int hour_, int minute_) {

        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour_);
        c.set(Calendar.MINUTE, minute_);

        SimpleDateFormat sdf = new SimpleDateFormat(mTimeFormat);
        edit_text_.setText(sdf.format(c.getTimeInMillis()));

    }

    /**
     * Cuts the value to one decimal by truncating rather than rounding: 2.57 becomes (int) 25.7 =
     * 25, then 25*0.1f, about 2.5; negative values truncate toward zero.
     */
    private void setTextFromData(TextView v, float to_set) {
        v.setText(""+ (int) (to_set*10)*0.1f);
    }

    /**
     * Shows the integer as plain decimal text, which readIntDataFromInputField parses back.
     */
    private void setTextFromData(TextView v, int to_set) {
        v.setText(""+ to_set);
    }



    /**
     * Picks the metric or imperial unit text according to mMetricUnits, e.g. cm or in for length
     * and kg or lb for weight.
     */
    private String getUnitStringLength() {
        return mMetricUnits ? UNIT_LENGTH_METRIC : UNIT_LENGTH_IMPERIAL;
    }
    private String getUnitStringWeight() {
        return mMetricUnits ? UNIT_WEIGHT_METRIC : UNIT_WEIGHT_IMPERIAL;
    }

    /**
     * Records the label, opens a TimePickerFragment preset under the keys "hour" and "minute" with
     * that label's current time, and registers this fragment as its listener so onTimeSet gets the
     * choice. An unknown label opens at 07:00. The label is also used as the fragment tag.
     */
    public void showTimePicker(String label) {

        m_current_time_picker = label;
        TimePickerFragment newFragment = new TimePickerFragment();


        int default_hour = 7, default_minute = 0;

        if (m_current_time_picker.equals("wake_up")) {
            default_hour = m_fitband_wake_up_hour;
            default_minute = m_fitband_wake_up_minute;
        } else if (m_current_time_picker.equals("to_bed")) {
            default_hour = m_fitband_to_bed_hour;
            default_minute = m_fitband_to_bed_minute;
        } else if (m_current_time_picker.equals("target")) {
            default_hour = m_fitband_target_hour;
            default_minute = m_fitband_target_minute;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("hour", default_hour);
        bundle.putInt("minute", default_minute);
        newFragment.setArguments(bundle);

        newFragment.mListener = this;
        newFragment.show(getFragmentManager(), label);

    }

    /**
     * Writes the chosen time into the fields named by m_current_time_picker and refreshes that
     * box; the stored profile changes only when Update is pressed.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (m_current_time_picker.equals("wake_up")) {
            m_fitband_wake_up_hour = hourOfDay;
            m_fitband_wake_up_minute = minute;
            setTimeText(mInputFitbandWakeUp, m_fitband_wake_up_hour, m_fitband_wake_up_minute );
        } else if (m_current_time_picker.equals("to_bed")) {
            m_fitband_to_bed_hour = hourOfDay;
            m_fitband_to_bed_minute = minute;
            setTimeText(mInputFitbandToBed, m_fitband_to_bed_hour, m_fitband_to_bed_minute );
        } else if (m_current_time_picker.equals("target")) {
            m_fitband_target_hour = hourOfDay;
            m_fitband_target_minute = minute;
            setTimeText(mInputFitbandTarget, m_fitband_target_hour, m_fitband_target_minute );
        }
    }


    /**
     * Wraps the milliseconds in a Date and formats it through getBirthdayStringFromDate, so the
     * result depends on the device's default time zone.
     */
    private String millisToDateString(long millis) {
        Date d = new Date();
        d.setTime (millis);
        return getBirthdayStringFromDate(d);
    }

    /**
     * Read Float Data from an EditInput Field. If field is empty or Float Parsing not successful,
     * the 0 will be returned, else the parsed float value (if float is invalid e.g float <=0 or NaN, the 0 will be returned).
     *
     * @param input_field EditText field, from which float should be read
     * @return float representation of input fields text, or 0 if text empty or float invalid (<=0)
     */
    private float readFloatDataFromInputField(EditText input_field) {

        String read_string = input_field.getText().toString();
        float to_return = 0f;

        // Empty text returns 0 without parsing. Parsed values of zero or below, and NaN, also
        // return 0, so the result is never negative.
        if (read_string.equals("")) {
            return to_return;
        }

        // Text that is not a number, such as "abc", makes Float.parseFloat throw
        // NumberFormatException, which this method does not catch.
        to_return = Float.parseFloat(read_string);

        if (to_return <= 0 || Float.isNaN(to_return)) {
            return 0f;
        }

        return to_return;
    }

    /**
     * Read Int Data from an Input Field. Data handled alike to reading floats.
     *
     * @param input_field EditText field, from which the int should be read
     * @return int representation of input fields text, or 0 if text empty or value not positive
     */
    private int readIntDataFromInputField(EditText input_field) {

        String read_string = input_field.getText().toString();
        int to_return = 0;

        if (read_string.equals("")) {
            return to_return;
        }

        // Parsing as a float lets decimal text through: "2.7" becomes 2 because the cast
        // truncates, and "-3" becomes -3, which is turned into 0 below.
        to_return = (int) Float.parseFloat(read_string);

        // Zero and negative values both return 0, so a result of 0 cannot tell empty text from a
        // typed 0.
        if (to_return <= 0 || Float.isNaN(to_return)) {
            return 0;
        }

        return to_return;
    }



    /**
     * Passing true disables Cancel and false enables it. mButtonCancel exists only after
     * onCreateView.
     */
    public void disableCancelButton(boolean disableCancel) {
        mButtonCancel.setEnabled(!disableCancel);
    }


    private void hideKeyboard() {
        // Needs the fragment to be attached, since getActivity supplies both the input service and
        // the focused view.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View v = getActivity().getCurrentFocus();
        // The keyboard is hidden through the focused view's window token; with nothing focused
        // there is no token, so the method returns.
        if (v == null)
            return;

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }





    /**
     * Callback set for creating a profile from a bundle, saving changes to the profile with a
     * given id, and cancelling the edit.
     */
    public interface OnEditProfileFragmentInteractionListener {
        public void onCreateNewProfile(Bundle args);
        public void onSaveProfileChanges(Bundle args, long id);
        public void onCancelEditProfile();
    }


}
