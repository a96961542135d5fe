/*
 * Edits three display settings (units, date format and time format) through spinners and stores
 * them in the shared Settings singleton. onCreateView fills each spinner from a string-array
 * resource and preselects it from Settings. Save copies the choices back, writes them to the
 * database and leaves through the activity's back handling, while cancel leaves without changing
 * anything. Each boolean maps to spinner position 0 when true and position 1 when false, so the
 * order of entries in the array resources must keep that pairing.
 */
package com.garberen;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.garberen.data.Settings;

import de.zalterix.arival.R;

public class SettingsFragment extends Fragment {

    private Spinner mSpinnerUnits;
    private Spinner mSpinnerDateFormat;
    private Spinner mSpinnerTimeFormat;

    /**
     * Creates the fragment with an empty argument bundle; no arguments are read from it later.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        mSpinnerUnits = (Spinner) view.findViewById(R.id.spinner_units);
        mSpinnerDateFormat = (Spinner) view.findViewById(R.id.spinner_dateformat);
        mSpinnerTimeFormat = (Spinner) view.findViewById(R.id.spinner_timeformat);

        // Each spinner uses the same item layout for its closed view and its drop-down list.
        ArrayAdapter<CharSequence> adapterUnits = ArrayAdapter.createFromResource(view.getContext(), R.array.settings_array_units, R.layout.profile_edit_spinner_item);
        adapterUnits.setDropDownViewResource(R.layout.profile_edit_spinner_item);
        mSpinnerUnits.setAdapter(adapterUnits);

        ArrayAdapter<CharSequence> adapterDateformat = ArrayAdapter.createFromResource(view.getContext(), R.array.settings_array_dateformat, R.layout.profile_edit_spinner_item);
        adapterDateformat.setDropDownViewResource(R.layout.profile_edit_spinner_item);
        mSpinnerDateFormat.setAdapter(adapterDateformat);

        ArrayAdapter<CharSequence> adapterTimeformat = ArrayAdapter.createFromResource(view.getContext(), R.array.settings_array_timeformat, R.layout.profile_edit_spinner_item);
        adapterTimeformat.setDropDownViewResource(R.layout.profile_edit_spinner_item);
        mSpinnerTimeFormat.setAdapter(adapterTimeformat);

        Button btnSave = (Button) view.findViewById(R.id.settings_save);
        // Save and cancel both close the screen through onBackPressed, but only save writes the
        // spinner choices first.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
                getActivity().onBackPressed();
            }
        });

        Button btnCancel = (Button) view.findViewById(R.id.settings_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Reads the stored values so that the spinners open on the current choices.
        boolean unitsMetric = Settings.getInstance().unitsMetric;
        boolean dateFormatDDMM = Settings.getInstance().dateFormatDDMM;
        boolean timeFormat24h = Settings.getInstance().timeFormat24h;

        // True selects position 0 and false selects position 1; passing false for animate sets the
        // selection without animation.
        mSpinnerUnits.setSelection(unitsMetric ? 0 : 1, false);
        mSpinnerDateFormat.setSelection(dateFormatDDMM ? 0 : 1, false);
        mSpinnerTimeFormat.setSelection(timeFormat24h ? 0 : 1, false);

        return view;
    }

    /**
     * Turns the spinner positions back into booleans. Any position other than 0 maps to false, so
     * an extra array entry would be read the same as the second option.
     */
    private void saveSettings() {

        boolean unitsMetric;
        if (mSpinnerUnits.getSelectedItemPosition() == 0)
            unitsMetric = true;
        else
            unitsMetric = false;

        boolean dateFormatDDMM;
        if (mSpinnerDateFormat.getSelectedItemPosition() == 0)
            dateFormatDDMM = true;
        else
            dateFormatDDMM = false;

        boolean timeFormat24h;
        if (mSpinnerTimeFormat.getSelectedItemPosition() == 0)
            timeFormat24h = true;
        else
            timeFormat24h = false;


        Settings.getInstance().unitsMetric = unitsMetric;
        Settings.getInstance().dateFormatDDMM = dateFormatDDMM;
        Settings.getInstance().timeFormat24h = timeFormat24h;

        // All three fields are assigned before this call, so a single database write stores the
        // full new set.
        Settings.getInstance().writeSettingsToDB();

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
