/*
 * Shows one of three home-screen pages: it picks a layout from the page index stored in its
 * arguments, attaches one shared click listener to the page's tile views and fills their subtexts
 * with the newest record of each kind for the active profile. A click is passed to the host
 * activity as the page index plus the clicked view's id. setLastEntryData is run from both
 * onAttach and onCreateView, but it does nothing until a view has been inflated and a profile is
 * active.
 */
package com.garberen.homeFragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garberen.ARApplication;
import com.garberen.data.FitbandDataHelper;
import com.garberen.data.FootpodRecord;
import com.garberen.data.LogEntry;
import com.garberen.data.OxygenRecord;
import com.garberen.data.PressureRecord;
import com.garberen.data.PulseRecord;
import com.garberen.data.Reminder;
import com.garberen.data.WeightRecord;

import de.zalterix.arival.R;

import java.text.SimpleDateFormat;

public class HomeFragmentPageFragment extends Fragment {
    // the fragment initialization parameter
    public static final String ARG_PAGE = "page";

    /**
     * Page index taken from the arguments; it stays 0 when there are none and chooses both the
     * layout and which records are shown.
     */
    private int mPage;
    /**
     * Host activity, set in onAttach and cleared in onDetach; the tile click listener calls it.
     */
    private OnHomePagedFragmentInteractionListener mListener;
    /**
     * Inflated page view, null until onCreateView; setLastEntryData returns early while it is
     * null.
     */
    private View mFragmentView;
    /**
     * Built in onCreate, so it already exists when onCreateView attaches it to the tiles.
     */
    public View.OnClickListener mOnClickListener;

    /**
     * Returns a new instance of this fragment for the given page
     * number.
     */
    public static HomeFragmentPageFragment newInstance(int page) {
        // Keeping the page index in the arguments lets it survive when the fragment manager
        // recreates the fragment through the empty constructor.
        HomeFragmentPageFragment fragment = new HomeFragmentPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public HomeFragmentPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mPage keeps its default of 0 and the first page's layout is used.
        if (getArguments() != null) {
            mPage = getArguments().getInt(ARG_PAGE);
        }
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending both the page and the view id lets the host tell apart tiles that share
                // ids across the three layouts.
                mListener.onHomePagedFragmentInteraction(mPage, view.getId());
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (mPage == 0) {
            // Index 0 maps to page_1 and 1 to page_2; every other value, including 2 and
            // negatives, falls through to page_3.
            mFragmentView = inflater.inflate(R.layout.home_fragment_page_1, container, false);
        }
        else if (mPage == 1) {
            mFragmentView = inflater.inflate(R.layout.home_fragment_page_2, container, false);
        }
        else {
            mFragmentView = inflater.inflate(R.layout.home_fragment_page_3, container, false);
        }

        RelativeLayout button = (RelativeLayout) mFragmentView.findViewById(R.id.imageButton1);
        button.setOnClickListener(mOnClickListener);
        if (button != null) button.setOnClickListener(mOnClickListener);

        // The second to fourth tiles are looked up one by one and get the listener only if the
        // inflated layout contains that id.
        button = (RelativeLayout) mFragmentView.findViewById(R.id.imageButton2);
        if (button != null) button.setOnClickListener(mOnClickListener);

        button = (RelativeLayout) mFragmentView.findViewById(R.id.imageButton3);
        if (button != null) button.setOnClickListener(mOnClickListener);

        button = (RelativeLayout) mFragmentView.findViewById(R.id.imageButton4);
        if (button != null) button.setOnClickListener(mOnClickListener);

        // fill in all data from database
        setLastEntryData();

        return mFragmentView;
    }

    /**
     * Writes the latest record of each kind into the current page's text views and shows "-" where
     * no record exists; only pages 0, 1 and 2 are filled, so other indices get the third layout
     * with untouched text.
     */
    public void setLastEntryData() {
        if (ARApplication.mActiveProfile == null || mFragmentView == null) return;

        if (mPage == 0) {
            TextView tv = (TextView) mFragmentView.findViewById(R.id.home_subtext_scale);
            WeightRecord record = WeightRecord.loadLastEntryForProfile(ARApplication.mActiveProfile.id);
            if (record != null) {
                String unit = "kg";
                // Formatting uses the default locale, so the decimal separator may be a comma; a
                // weight of 72.34 gives "72.3" followed by two spaces and "kg".
                tv.setText("" + String.format("%.1f ", record.weightkg) + " " + unit);
            }
            else tv.setText("-");

            tv = (TextView) mFragmentView.findViewById(R.id.home_subtext_pulse);
            PulseRecord pulseRecord = PulseRecord.loadLastEntryForProfile(ARApplication.mActiveProfile.id);
            if (pulseRecord != null) {
                tv.setText("" + pulseRecord.average);
            }
            else tv.setText("-");

            TextView tvWrist = (TextView) mFragmentView.findViewById(R.id.home_subtext_pressure_wrist);
            TextView tvArm = (TextView) mFragmentView.findViewById(R.id.home_subtext_pressure_arm);
            PressureRecord pressureRecord = PressureRecord.loadLastEntryForProfile(ARApplication.mActiveProfile.id);
            if (pressureRecord != null) {
                // The int casts truncate rather than round: 120.7/80.2/65.9 is shown as
                // "120/80/65". Wrist and arm both show the same single latest pressure record.
                tvWrist.setText((int)(pressureRecord.systolic) + "/" + (int)(pressureRecord.diastolic) + "/" + (int)(pressureRecord.heartrate));
                tvArm.setText((int)(pressureRecord.systolic) + "/" + (int)(pressureRecord.diastolic) + "/" + (int)(pressureRecord.heartrate));
            }
            else {
                tvArm.setText("-");
                tvWrist.setText("-");
            }
        }
        else if (mPage == 1) {
            TextView tv = (TextView) mFragmentView.findViewById(R.id.home_subtext_oxygen);
            OxygenRecord oxygenRecord= OxygenRecord.loadLastEntryForProfile(ARApplication.mActiveProfile.id);
            if (oxygenRecord != null) {
                // Percentage with one decimal followed by the truncated heart rate, e.g. value 98
                // and heartbeat 64.9 give "98.0%/64".
                tv.setText("" + String.format("%.1f%%", oxygenRecord.value) + "/" + (int)(oxygenRecord.heartbeat));
            }
            else tv.setText("-");

            tv = (TextView) mFragmentView.findViewById(R.id.home_subtext_footpod);
            FootpodRecord record = FootpodRecord.loadLastEntryForProfile(ARApplication.mActiveProfile.id);
            if (record != null) {
                tv.setText("" + record.steps);
            }
            else tv.setText("-");

            // This date is always day-first and ignores the order setting that
            // EditLogFragmentNote.getStringFromDate follows.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
            tv = (TextView) mFragmentView.findViewById(R.id.home_subtext_log);
            TextView tv2 = (TextView) mFragmentView.findViewById(R.id.home_sub_subtext_log);
            LogEntry entry = LogEntry.loadLastEntryForProfile(ARApplication.mActiveProfile.id);
            if (entry != null) {
                // The main line depends on the entry type: condition entries use their display
                // text, nutrition entries show calories and name (e.g. "350 kcal - Lunch"), and
                // all others show only the name.
                if (entry.type == LogEntry.TYPE.CONDITION) {
                    tv.setText("" + entry.getDisplayText());
                }
                else if (entry.type == LogEntry.TYPE.NUTRITION) {
                    tv.setText(entry.value + " kcal - " + entry.name);
                }
                else tv.setText("" + entry.name);
                // The second line holds the entry's date taken from timeMillis.
                tv2.setText("" + (simpleDateFormat.format(entry.timeMillis)));
            }
            else {
                tv2.setText("-");
                tv.setText("-");
            }

            // Fitband
            tv = (TextView) mFragmentView.findViewById(R.id.home_subtext_fitband);
            // A negative value means no percentage can be computed and shows "-"; otherwise the
            // fraction is scaled, e.g. 0.456 becomes "46%".
            float percSteps = FitbandDataHelper.getCalorieGoalPercent();
            if (percSteps < 0) tv.setText("-");
            else tv.setText(String.format("%.0f%%", percSteps * 100));
        }
        else if (mPage == 2) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
            TextView tv = (TextView) mFragmentView.findViewById(R.id.home_subtext_reminder);
            TextView tv2 = (TextView) mFragmentView.findViewById(R.id.home_sub_subtext_reminder);
            // Page 2 has a single tile: the reminder's name with its date underneath.
            Reminder entry = Reminder.loadLastEntryForProfile(ARApplication.mActiveProfile.id);
            if (entry != null) {
                tv2.setText("" + (simpleDateFormat.format(entry.timeMillis)));
                tv.setText("" + entry.name);
            }
            else {
                tv2.setText("-");
                tv.setText("-");
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the interface; any other activity makes attaching fail with
            // a ClassCastException.
            mListener = (OnHomePagedFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // On the first attach this returns at once because no view exists yet; it refreshes only
        // when a view was kept from an earlier onCreateView.
        setLastEntryData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment holding on to the detached activity.
        mListener = null;
    }

    /**
     * Implemented by the host activity to react to tile taps, given the page index and the view
     * id.
     */
    public interface OnHomePagedFragmentInteractionListener {
        void onHomePagedFragmentInteraction(int page, int id);
    }

}
