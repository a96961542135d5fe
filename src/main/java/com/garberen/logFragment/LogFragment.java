/*
 * Shows a profile's log entries in a paged view whose granularity is chosen by day, week, month
 * and year tab buttons. Entries load in onCreate, feed the pager adapter, and each tab change
 * pages to the span holding the current time and updates a label that names the span. Three child
 * editors for notes, nutrition and conditions are added once into their own containers; a type
 * button or editLogEntry shows the matching one inside a sliding panel. Every editor's callbacks
 * end in the note handlers, which write to the database, slide the panel out and reload entries
 * into the adapter through its static entry list.
 */
package com.garberen.logFragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garberen.ARApplication;
import com.garberen.data.LogEntry;
import com.garberen.deviceFragments.AbstractDeviceFragment;

import de.zalterix.arival.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Serves as click, page-change and editor listener at once, so all three editors report back to
 * this one object.
 */
public class LogFragment extends Fragment implements View.OnClickListener,
        ViewPager.OnPageChangeListener,
        EditLogFragmentNote.OnEditLogEntryNoteFragmentInteractionListener,
        EditLogFragmentNutrition.OnEditLogEntryNutritionFragmentInteractionListener,
        EditLogFragmentCondition.OnEditLogEntryConditionFragmentInteractionListener {

    private static final String     TAG = LogFragment.class.getSimpleName();

    // container for all the fragment's views
    private View mFragmentView;

    // list that contains the time series data (including dates) of all loaded logentries
    private ArrayList<LogEntry> mLogEntries;

    private LogPagerAdapter mPagerAdapter;
    private TextView                mTVTimeSpan;
    private TextView                mTVNoData;
    private ViewPager               mViewPager;

    private Button      mButtonNote;
    private FrameLayout mEditFragmentContainer;
    private EditLogFragmentNote mEditNoteFragment;
    private EditLogFragmentNutrition mEditNutritionFragment;
    private EditLogFragmentCondition mEditConditionFragment;
    private FrameLayout mEditFragmentContainerNote;
    private FrameLayout mEditFragmentContainerHealth;
    private FrameLayout mEditFragmentContainerNutrition;
    private Button      mButtonDiet;
    private Button      mButtonHealth;
    private Button      mBtnDay;
    private Button      mBtnWeek;
    private Button      mBtnMonth;
    private Button      mBtnYear;

    // whether the edit fragment is currently shown
    private boolean mEditFragmentVisible = false;

    /**
     * Attaches an empty arguments bundle; nothing is read from it here.
     */
    public static LogFragment newInstance() {
        LogFragment fragment = new LogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Entries are loaded before onCreateView, which hands mLogEntries to the adapter;
        // ARApplication.mActiveProfile must already be set.
        super.onCreate(savedInstanceState);

        // load log entries
        mLogEntries = LogEntry.loadAllForProfile(ARApplication.mActiveProfile.id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_log, container, false);

        mButtonNote = (Button) mFragmentView.findViewById(R.id.log_btn_note);
        mButtonHealth = (Button) mFragmentView.findViewById(R.id.log_btn_health);
        mButtonDiet = (Button) mFragmentView.findViewById(R.id.log_btn_diet);

        // The three type buttons are routed to onClick, which opens an empty editor of the
        // matching type.
        mButtonNote.setOnClickListener(this);
        mButtonHealth.setOnClickListener(this);
        mButtonDiet.setOnClickListener(this);

        mBtnDay = (Button) mFragmentView.findViewById(R.id.device_btn_day);
        mBtnWeek = (Button) mFragmentView.findViewById(R.id.device_btn_week);
        mBtnMonth = (Button) mFragmentView.findViewById(R.id.device_btn_month);
        mBtnYear = (Button) mFragmentView.findViewById(R.id.device_btn_year);

        // One shared listener serves the four tabs; onTabButtonClicked tells them apart by
        // identity.
        View.OnClickListener tabButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTabButtonClicked((Button) view);
            }
        };
        mBtnDay.setOnClickListener(tabButtonClickListener);
        mBtnWeek.setOnClickListener(tabButtonClickListener);
        mBtnMonth.setOnClickListener(tabButtonClickListener);
        mBtnYear.setOnClickListener(tabButtonClickListener);

        mTVTimeSpan = (TextView) mFragmentView.findViewById(R.id.log_tv_timespan);

        // create adapter for the ViewPager
        mPagerAdapter = new LogPagerAdapter(mLogEntries, getChildFragmentManager());

        // init ViewPager
        mViewPager = (ViewPager) mFragmentView.findViewById(R.id.log_viewPager);
        // The adapter must be set here because the call to onTabButtonClicked below pages through
        // it.
        mViewPager.setAdapter(mPagerAdapter);
        // Page changes reach onPageSelected, which keeps the time-span label in step with the
        // visible page.
        mViewPager.setOnPageChangeListener(this);

        // init edit log entry containers
        mEditFragmentContainer = (FrameLayout) mFragmentView.findViewById(R.id.editLogEntryContainer);
        mEditFragmentContainerNote = (FrameLayout) mFragmentView.findViewById(R.id.log_edit_container_note);
        mEditFragmentContainerHealth = (FrameLayout) mFragmentView.findViewById(R.id.log_edit_container_nutrition);
        mEditFragmentContainerNutrition = (FrameLayout) mFragmentView.findViewById(R.id.log_edit_container_health);

        initEditFragments();

        // Starts in day mode; this also pages to today and fills the time-span label.
        onTabButtonClicked(mBtnDay);

        return mFragmentView;
    }

    /**
     * Adds each editor in its own transaction, setting its listener field directly before adding
     * it. commit() only schedules each transaction, so the editors' views exist only once the
     * manager has run them.
     */
    private void initEditFragments() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction;

        // add EditLogFragmentNote fragment
        fragmentTransaction = fragmentManager.beginTransaction();
        mEditNoteFragment = new EditLogFragmentNote();
        mEditNoteFragment.mListener = this;
        fragmentTransaction.add(mEditFragmentContainerNote.getId(), mEditNoteFragment, "EditLogFragmentNote");
        fragmentTransaction.commit();

        // add EditLogFragmentNutrition fragment
        fragmentTransaction = fragmentManager.beginTransaction();
        mEditNutritionFragment = new EditLogFragmentNutrition();
        mEditNutritionFragment.mListener = this;
        fragmentTransaction.add(mEditFragmentContainerNutrition.getId(), mEditNutritionFragment, "EditLogFragmentNutrition");
        fragmentTransaction.commit();

        // add EditLogFragmentCondition fragment
        fragmentTransaction = fragmentManager.beginTransaction();
        mEditConditionFragment = new EditLogFragmentCondition();
        mEditConditionFragment.mListener = this;
        fragmentTransaction.add(mEditFragmentContainerHealth.getId(), mEditConditionFragment, "EditLogFragmentCondition");
        fragmentTransaction.commit();
    }

    /**
     * Clears the activated state on all four tabs, then sets it on the pressed one; a button that
     * is none of the four changes no state.
     */
    private void onTabButtonClicked(Button b) {
        mBtnDay.setActivated(false);
        mBtnWeek.setActivated(false);
        mBtnMonth.setActivated(false);
        mBtnYear.setActivated(false);
        b.setActivated(true);

        if (b == mBtnDay) {
            setLogState(AbstractDeviceFragment.STATS_STATE.STATS_DAY);
        } else if (b == mBtnWeek) {
            setLogState(AbstractDeviceFragment.STATS_STATE.STATS_WEEK);
        } else if (b == mBtnMonth) {
            setLogState(AbstractDeviceFragment.STATS_STATE.STATS_MONTH);
        } else if (b == mBtnYear) {
            setLogState(AbstractDeviceFragment.STATS_STATE.STATS_YEAR);
        }
    }

    /**
     * The "today" text is only a placeholder; pageToCurrentTime rewrites the label for the page it
     * settles on. The state is set first because the page time spans depend on it.
     */
    private void setLogState(AbstractDeviceFragment.STATS_STATE state) {
        mTVTimeSpan.setText(getString(R.string.today));

        mPagerAdapter.setStatsState(state);
        pageToCurrentTime();
    }

    // scroll ViewPager to page corresponding to the current time
    private void pageToCurrentTime() {
        long nowMillis = Calendar.getInstance().getTimeInMillis();

        // i is kept outside the loop. If no page covers now, i ends at mCountPages, the pager
        // stays where it was, and the label follows the page shown.
        int i;
        for(i = 0; i < mPagerAdapter.mCountPages; i++) {
            Pair<Long,Long> p = mPagerAdapter.getTimeSpanFromPagerPosition(i);

            // Both bounds are inclusive, so a time exactly on a span's first or last millisecond
            // matches that page.
            if(p.first <= nowMillis && nowMillis <= p.second) {
                mViewPager.setCurrentItem(i);
                break;
            }
        }

        updateTimeSpanTextView(i < mPagerAdapter.mCountPages ? i : mViewPager.getCurrentItem());
    }

    /**
     * Hides all three containers, then shows the one for the type; a type not listed here leaves
     * all three hidden.
     */
    private void setEditFragmentType(LogEntry.TYPE type) {
        mEditFragmentContainerNote.setVisibility(View.GONE);
        mEditFragmentContainerHealth.setVisibility(View.GONE);
        mEditFragmentContainerNutrition.setVisibility(View.GONE);

        if(type == LogEntry.TYPE.NOTE) {
            mEditFragmentContainerNote.setVisibility(View.VISIBLE);
        } else if(type == LogEntry.TYPE.CONDITION) {
            mEditFragmentContainerHealth.setVisibility(View.VISIBLE);
        } else if(type == LogEntry.TYPE.NUTRITION) {
            mEditFragmentContainerNutrition.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when the panel is already in the requested state, so repeated calls never
     * replay a slide.
     */
    public void animateEditFragment(final boolean show) {
        if(show != mEditFragmentVisible) {
            Animation animation;
            if(show) {
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.profilemenu_slide_in);
            }
            else {
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.profilemenu_slide_out);
            }
            mEditFragmentContainer.startAnimation(animation);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if(show) {
                        // The panel becomes visible when the slide-in starts; on slide-out it
                        // turns INVISIBLE only at the end, so the slide stays visible while it
                        // runs.
                        mEditFragmentContainer.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if(!show) {
                        mEditFragmentContainer.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            // The flag changes as soon as the slide starts, not when it ends.
            mEditFragmentVisible = show;
        }
    }

    /**
     * Reloads the entry from the database by id; if nothing comes back, the error is logged and no
     * editor opens. The container is chosen and filled before the panel slides in.
     */
    public void editLogEntry(long id) {
        LogEntry l = LogEntry.loadFromDB(id);
        if(l == null) {
            Log.e(TAG, "editLogEntry(): could not load LogEntry with id " + id);
        } else {
            setEditFragmentType(l.type);

            if(l.type == LogEntry.TYPE.NOTE) {
                mEditNoteFragment.setLogEntry(l);
            } else if(l.type == LogEntry.TYPE.NUTRITION) {
                mEditNutritionFragment.setLogEntry(l);
            } else if(l.type == LogEntry.TYPE.CONDITION) {
                mEditConditionFragment.setLogEntry(l);
            }

            animateEditFragment(true);
        }
    }

    public void deleteLogEntry(long id) {
        LogEntry l = LogEntry.loadFromDB(id);
        if(l == null) {
            Log.e(TAG, "editLogEntry(): could not load LogEntry with id " + id);
        } else {
            // The result of the delete is not checked; the list is reloaded from the database
            // either way.
            l.deleteFromDB();
            mLogEntries = LogEntry.loadAllForProfile(ARApplication.mActiveProfile.id);
            // The entry list is a static field of LogPagerAdapter, assigned before
            // refreshPagerValues and notifyDataSetChanged so both see the reloaded entries.
            LogPagerAdapter.mLogEntries = mLogEntries;
            mPagerAdapter.refreshPagerValues();
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {

        if(view == mButtonNote) {
            setEditFragmentType(LogEntry.TYPE.NOTE);
            // Passing null makes the editor start a fresh entry of its own type with default
            // values.
            mEditNoteFragment.setLogEntry(null);
            animateEditFragment(true);
        }
        else if(view == mButtonDiet) {
            setEditFragmentType(LogEntry.TYPE.NUTRITION);
            mEditNutritionFragment.setLogEntry(null);
            animateEditFragment(true);
        }
        else if(view == mButtonHealth) {
            setEditFragmentType(LogEntry.TYPE.CONDITION);
            mEditConditionFragment.setLogEntry(null);
            animateEditFragment(true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        // The position is the page index, which updateTimeSpanTextView adds to the adapter's first
        // date.
        updateTimeSpanTextView(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onCreateNewLogEntryNote(LogEntry l) {
        // A returned id of -1 means the write failed; the panel slides out either way, but entries
        // are reloaded only on success.
        long id = l.writeToDB(ARApplication.mActiveProfile.id);

        // animate editfragment out
        animateEditFragment(false);

        if(id == -1) {
            Toast toast = Toast.makeText(getActivity(), R.string.log_edit_error_write_to_db, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // refresh ViewPager
            mLogEntries = LogEntry.loadAllForProfile(ARApplication.mActiveProfile.id);
            LogPagerAdapter.mLogEntries = mLogEntries;
            mPagerAdapter.refreshPagerValues();
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCancelEditLogEntryNote() {
        // animate editfragment out
        animateEditFragment(false);
    }

    @Override
    public void onSaveLogEntryNoteChanges(LogEntry l) {
        // On failure a toast is shown, yet the panel still closes and the entries are still
        // reloaded.
        boolean res = l.updateInDB();

        if(!res) {
            Toast toast = Toast.makeText(getActivity(), R.string.log_edit_error_write_to_db, Toast.LENGTH_SHORT);
            toast.show();
        }

        // animate editfragment out
        animateEditFragment(false);

        // refresh ViewPager
        mLogEntries = LogEntry.loadAllForProfile(ARApplication.mActiveProfile.id);
        LogPagerAdapter.mLogEntries = mLogEntries;
        mPagerAdapter.refreshPagerValues();
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateNewLogEntryNutrition(LogEntry l) {
        // The entry carries its own type, so the nutrition and condition callbacks reuse the note
        // handlers unchanged.
        onCreateNewLogEntryNote(l);
    }

    @Override
    public void onCancelEditLogEntryNutrition() {
        onCancelEditLogEntryNote();
    }

    @Override
    public void onSaveLogEntryNutritionChanges(LogEntry l) {
        onSaveLogEntryNoteChanges(l);
    }

    @Override
    public void onCreateNewLogEntryCondition(LogEntry l) {
        onCreateNewLogEntryNote(l);
    }

    @Override
    public void onCancelEditLogEntryCondition() {
        onCancelEditLogEntryNote();
    }

    @Override
    public void onSaveLogEntryConditionChanges(LogEntry l) {
        onSaveLogEntryNoteChanges(l);
    }

    //***********************************************************************
    //                     private methods
    //***********************************************************************
    private void updateTimeSpanTextView(int i) {
        // Page i is taken as i units of the current state after mCurrentFirstDate; a null first
        // date shows the no-data text instead.
        if(mPagerAdapter.mCurrentFirstDate == null) {
            mTVTimeSpan.setText(getString(R.string.no_data));
         } else {
            switch (mPagerAdapter.mStatsState) {
                case STATS_DAY: {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(mPagerAdapter.mCurrentFirstDate.getMillis());
                    // For example, with the first date on day N of a year, page 3 is day N+3,
                    // shown as "today" only when both year and day of year match now.
                    c.add(Calendar.DAY_OF_YEAR, i);

                    Calendar today = Calendar.getInstance();
                    if (today.get(Calendar.YEAR) == c.get(Calendar.YEAR) &&
                            today.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR))
                    { // day is today
                        mTVTimeSpan.setText(getString(R.string.today));
                    } else {
                        Date d = new Date();
                        d.setTime(c.getTimeInMillis());
                        String timespan = EditLogFragmentNote.getStringFromDate(d);
                        mTVTimeSpan.setText(timespan);
                    }
                    break;
                }
                case STATS_WEEK: {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(mPagerAdapter.mCurrentFirstDate.getMillis());
                    c.add(Calendar.WEEK_OF_YEAR, i);
                    Date d1 = new Date();
                    d1.setTime(c.getTimeInMillis());
                    String s1 = EditLogFragmentNote.getStringFromDate(d1);

                    // The end is the next page's start minus one second, so the label shows the
                    // last day of the week instead of the first day of the following one; with a
                    // first date at midnight on day N, page 1 reads day N+7 to day N+13.
                    c.add(Calendar.WEEK_OF_YEAR, 1);
                    c.add(Calendar.SECOND, -1);
                    Date d2 = new Date();
                    d2.setTime(c.getTimeInMillis());
                    String s2 = EditLogFragmentNote.getStringFromDate(d2);

                    mTVTimeSpan.setText(s1 + " - " + s2);
                    break;
                }
                case STATS_MONTH: {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(mPagerAdapter.mCurrentFirstDate.getMillis());
                    c.add(Calendar.MONTH, i);

                    // Shows the month name only; no year is added, so the same month in different
                    // years gets the same label.
                    String monthString = getMonthString(c.get(Calendar.MONTH));
                    mTVTimeSpan.setText(monthString);
                    break;
                }

                case STATS_YEAR: {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(mPagerAdapter.mCurrentFirstDate.getMillis());
                    c.add(Calendar.YEAR, i);

                    String s = "" + c.get(Calendar.YEAR);
                    mTVTimeSpan.setText(s);
                    break;
                }

                default:
            }
        }
    }

    //***********************************************************************
    //                    static methods
    //***********************************************************************

    public static String getMonthString(int monthInt) {
        // monthInt is a Calendar.MONTH value, so index 0 is January and the MONTHS array needs
        // twelve entries in calendar order. It uses the application context, so no attached
        // fragment is needed.
        return ARApplication.getContext().getResources().getStringArray(R.array.MONTHS)[monthInt];
    }
}
