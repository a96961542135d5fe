/*
 * Shows blood pressure readings and a paged day/week/month/year view of the active profile's
 * stored pressure records, switching between stats and graph pages. It reuses the view fields and
 * state inherited from ScalesFragment. onCreateView links the views and loads the records with
 * refreshRecords, then builds the pager adapter over them, fills the value fields from the newest
 * record and opens the day graph. New readings arrive through onNewPressureRecord, which stores
 * them, reloads all records into the adapter and pages to the span that holds the current time.
 * Tab and toggle buttons go through setStatsState, which hands the new state to the adapter and
 * repages.
 */
package com.garberen.deviceFragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garberen.ARApplication;
import com.garberen.MainActivity;
import com.garberen.ble.BLEManagerPressure;
import com.garberen.ble.BLEManagerScales;
import com.garberen.ble.ConnectionStatus;
import com.garberen.data.PressureRecord;

import de.zalterix.arival.R;

import java.util.Calendar;
import java.util.Date;

/**
 * class PressureFragment
 *
 * controls the stats fragment and log fragment for pressure devices
 */
public class PressureFragment extends ScalesFragment
{
    private static final String TAG = PressureFragment.class.getSimpleName();

    /**
     * Looked up only so it can be hidden; pressure devices get no record button.
     */
    private ImageButton mBtnRecord;
    private TextView mTVPressure;
    private TextView mTVPressure2;
    private TextView mTVHeartRate;


    /**
     * The arguments bundle is empty, so onCreate finds non-null arguments but reads nothing from
     * them.
     */
    public static PressureFragment newInstance()
    {
        PressureFragment fragment = new PressureFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public PressureFragment()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if ( getArguments() != null )
        {


        }

        // Replaces the inherited BLE manager field with a pressure manager, passing this fragment
        // to it.
        mBLEManager = new BLEManagerPressure(this);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // A view made again starts from no state, as the first one, so the day graph is applied.
        mCurrentStatsState = STATS_STATE.INVALID;
        // get the view inflated
        mFragmentView = inflater.inflate(R.layout.fragment_pressure, container, false);

        // link a few UI elements
        mTVConnectionState         = (TextView) mFragmentView.findViewById(R.id.device_tv_connection_state);
        mTVPressure                = (TextView) mFragmentView.findViewById(R.id.pressure_tv_pressure);
        mTVPressure2               = (TextView) mFragmentView.findViewById(R.id.pressure_tv_pressure_2);
        mTVHeartRate               = (TextView) mFragmentView.findViewById(R.id.pressure_tv_heartrate);


        mBtnToggleStats = (ImageButton) mFragmentView.findViewById(R.id.device_btn_toogle_stats);
        // Flips between the stats page and the graph page of the same period, for example
        // STATS_WEEK to GRAPH_WEEK, and marks that period's tab again. On INVALID nothing happens.
        mBtnToggleStats.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if ( mCurrentStatsState == STATS_STATE.STATS_DAY)
                {
                    setStatsState(STATS_STATE.GRAPH_DAY);
                    onTabButtonClicked(mBtnDay);
                }
                else if ( mCurrentStatsState == STATS_STATE.STATS_WEEK)
                {
                    setStatsState(STATS_STATE.GRAPH_WEEK);
                    onTabButtonClicked(mBtnWeek);
                }
                else if ( mCurrentStatsState == STATS_STATE.STATS_MONTH)
                {
                    setStatsState(STATS_STATE.GRAPH_MONTH);
                    onTabButtonClicked(mBtnMonth);
                }
                else if ( mCurrentStatsState == STATS_STATE.STATS_YEAR)
                {
                    setStatsState(STATS_STATE.GRAPH_YEAR);
                    onTabButtonClicked(mBtnYear);
                }
                else if ( mCurrentStatsState == STATS_STATE.GRAPH_DAY)
                {
                    setStatsState(STATS_STATE.STATS_DAY );
                    onTabButtonClicked(mBtnDay);
                }
                else if ( mCurrentStatsState == STATS_STATE.GRAPH_WEEK)
                {
                    setStatsState(STATS_STATE.STATS_WEEK );
                    onTabButtonClicked(mBtnWeek);
                }
                else if ( mCurrentStatsState == STATS_STATE.GRAPH_MONTH)
                {
                    setStatsState(STATS_STATE.STATS_MONTH );
                    onTabButtonClicked(mBtnMonth);
                }
                else if ( mCurrentStatsState == STATS_STATE.GRAPH_YEAR)
                {
                    setStatsState(STATS_STATE.STATS_YEAR );
                    onTabButtonClicked(mBtnYear);
                }
            }
        });




        // button - record (hidden for pressure devices)
        mBtnRecord = (ImageButton) mFragmentView.findViewById(R.id.device_btn_record);
        mBtnRecord.setVisibility(View.GONE);

        // button - show list of paired devices and choose a device to pair
        mBtnScan = (ImageButton) mFragmentView.findViewById(R.id.device_btn_scan);
        mBtnScan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)getActivity()).showDeviceList(MainActivity.MENU_FRAGMENT_TYPE.PRESSURE);
            }
        });

        // button - show the list of records
        mBtnMemoryList = (ImageButton) mFragmentView.findViewById(R.id.device_btn_memory);
        // Kept in a final local because inside the anonymous listener "this" would be the
        // listener, not the fragment.
        final PressureFragment fragment = this;
        mBtnMemoryList.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity) getActivity()).showManualListScreen(null, fragment);
            }
        });

        // button - show help screen
        mBtnHelp = (ImageButton) mFragmentView.findViewById(R.id.device_btn_help);
        mBtnHelp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity activity = (MainActivity) getActivity();
                activity.showHelpScreen(MainActivity.MENU_FRAGMENT_TYPE.PRESSURE);
            }
        });


        // init buttons for activating a tab
        mBtnDay = (Button)mFragmentView.findViewById(R.id.device_btn_day);
        mBtnWeek = (Button)mFragmentView.findViewById(R.id.device_btn_week);
        mBtnMonth = (Button)mFragmentView.findViewById(R.id.device_btn_month);
        mBtnYear = (Button)mFragmentView.findViewById(R.id.device_btn_year);

        // One listener serves all four tabs, passing the clicked button on as the tab to activate.
        View.OnClickListener ol = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onTabButtonClicked((Button)v);
            }
        };
        mBtnDay.setOnClickListener(ol);
        mBtnWeek.setOnClickListener(ol);
        mBtnMonth.setOnClickListener(ol);
        mBtnYear.setOnClickListener(ol);


        // set some fixed value / object pointers
        setConnectionStatus(ConnectionStatus.DISCONNECTED);

        // init log tab
        mTVTimeSpan = (TextView) mFragmentView.findViewById(R.id.log_tv_timespan);

        // Runs before the adapter exists, so refreshRecords only loads mRecords here and skips the
        // adapter update and paging.
        refreshRecords();

        // The adapter receives the records just loaded; if loading failed, mRecords may be null at
        // this point.
        mPagerAdapter = new StatsGraphPagerAdapterPressure(mRecords, getChildFragmentManager());
        mViewPager = (ViewPager) mFragmentView.findViewById(R.id.log_viewPager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(this);

        // Clears the value fields to "-" first, so they keep that placeholder when there are no
        // records.
        setTextView((PressureRecord) null);
        if ( mRecords != null && mRecords.size() > 0 )
        {
            // The last list element is taken as the newest reading, so this relies on the load
            // returning records in ascending time order.
            PressureRecord w = (PressureRecord) mRecords.get( mRecords.size()-1 );

            setTextView(w);
        }

        // always select the day graph first
        setStatsState(STATS_STATE.GRAPH_DAY);

        return mFragmentView;
    }


    @Override
    protected
    void onAnimationEnded()
    {
        // Reports the pressure fragment type to the animation listener once the fragment's entry
        // animation ends.
        mFragmentAnimationListener.onFragmentInAnimationInEnded(MainActivity.MENU_FRAGMENT_TYPE.PRESSURE);
    }


    @Override
    public void setStatsState( STATS_STATE newState )
    {
        // Skipping an unchanged state avoids resetting the adapter and jumping back to the current
        // page on repeated clicks.
        if ( mCurrentStatsState != newState )
        {
            mCurrentStatsState = newState;

            // mCurrentStatsState already equals newState here, so this nested call fails the
            // inequality check and returns at once.
            setStatsState(newState);

            // The time span label is reset to "today"; updateTimeSpanTextView in pageToCurrentTime
            // then overwrites it when a page is found.
            mTVTimeSpan.setText(getString(R.string.today));

            // notify our PagerAdapter of a tab switch
            mPagerAdapter.setStatsState(newState);

            // page to the current time, or to the newest page if there is none for now
            pageToCurrentTime();
        }
    }


    @Override
    protected
    void pageToCurrentTime()
    {
        // search and page to current time's graph
        long now = Calendar.getInstance().getTimeInMillis();
        boolean found_today_data = false;

        // Scans the pages from the first and stops at the first span that contains now. Both ends
        // are inclusive, so now equal to a span's end still matches.
        for ( int i = 0; i < mPagerAdapter.mCountPages; i++ )
        {
            Pair<Long, Long> p = mPagerAdapter.getTimeSpanFromPagerPosition(i);

            if ( (p.first <= now) && (now <= p.second) )
            {
                mViewPager.setCurrentItem(i);
                updateTimeSpanTextView(i);

                found_today_data = true;
                break;
            }
        }

        // no page covers the current time -> page to the newest available records
        if ( ! found_today_data && mPagerAdapter.mCountPages > 0 )
        {
            // Falls back to the last page. With zero pages neither branch runs, and the pager and
            // label stay as they were.
            mViewPager.setCurrentItem(mPagerAdapter.mCountPages -1);
            updateTimeSpanTextView(mPagerAdapter.mCountPages - 1);
        }
    }


    @Override
    public
    void refreshRecords()
    {
        // reload all records of the active profile from the DB
        mRecords = PressureRecord.loadAllForProfile( ARApplication.mActiveProfile.id );

        // On a failed load, mRecords becomes null while the adapter keeps its old records.
        if ( mRecords == null )
            Log.e(TAG, "refreshRecords(): Error loading records for " + ARApplication.mActiveProfile.id);
        else
        {
            // The adapter is null during the first call from onCreateView. Later calls push the
            // new list, reapply the current state so pages are rebuilt, and repage.
            if ( mPagerAdapter != null )
            {
                mPagerAdapter.setRecords(mRecords);
                mPagerAdapter.setStatsState(mCurrentStatsState);
                pageToCurrentTime();
            }
        }
    }


    public
    void onNewPressureRecord( final PressureRecord p )
    {
        // A null record means the reading failed; the user is told, and reading is ended with -1
        // as its result.
        if ( p == null )
        {
            // some error getting the record!
            Toast.makeText(getActivity().getApplicationContext(), R.string.pressure_error_reading_data, Toast.LENGTH_SHORT).show();

            // stop receiving data from the device
            onReceiveDataFinish(BLEManagerScales.ACTIVITY.READING_DATA, -1);
        }
        else
        {
            Date now = new Date();

            boolean settext = true;

            // if the record is older than 30 seconds we don't set the text boxes,
            // but still store the record without a profile
            if ( (now.getTime() - p.timeMillis) >= 30 * 1000 )
            {
                // Worked example: a record taken 45 s ago gives 45000 ms, which is at least 30000,
                // so it is written with profile id -1 and the fields are left untouched. A record
                // 10 s old is written for the active profile.
                settext = false;

                // store the record in the DB without a profile
                p.writeToDB(-1L);
            }
            else
            {
                // store the blood pressure record in the DB
                long res = p.writeToDB( ARApplication.mActiveProfile.id );

                // A write result of -1 is treated as failure. Returning here skips the reload and
                // the field update.
                if (res == -1)
                {
                    onReceiveDataFinish(BLEManagerScales.ACTIVITY.READING_DATA, -1);
                    Toast.makeText(getActivity().getApplicationContext(), R.string.pressure_error_write_db, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Reloads everything from the database so the adapter and pages include the record
            // just written.
            refreshRecords();

            if ( settext )
            {
                setTextView(p);

                // The int cast drops any fractional part of the stored values before display.
                mTVPressure.setText(  ""+(int)p.systolic  );
                mTVPressure2.setText( ""+(int)p.diastolic );

                mTVHeartRate.setText( ""+(int)p.heartrate );
            }
        }
    }


    void setTextView( PressureRecord w )
    {
        // A null record shows "-" in all three fields.
        if ( w == null )
        {
            mTVPressure.setText( "-" );
            mTVPressure2.setText( "-" );
            mTVHeartRate.setText( "-" );
        }
        else
        {
            mTVPressure.setText(  ""+(int)w.systolic  );
            mTVPressure2.setText( ""+(int)w.diastolic );

            mTVHeartRate.setText( ""+(int)w.heartrate );
        }
    }
}
