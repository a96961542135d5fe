/*
 * Drives the scale screen: it shows the latest body-composition reading, the BLE link state and a
 * paged statistics or graph view over the active profile's weight records. Link and data events
 * reach the public callbacks setDevice, onDevicePaired, onNewWeightRecord and onReceiveDataFinish,
 * which update the status label, write readings to the database and reload records. refreshRecords
 * pushes the reloaded list into the pager adapter. The stats state (day, week, month or year, as
 * numbers or as graph) is switched by the tab and toggle buttons; every real change updates the
 * adapter, pages to the span containing now and rewrites the time span label.
 */
package com.garberen.deviceFragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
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
import com.garberen.Helper;
import com.garberen.MainActivity;
import com.garberen.ble.BLEManagerScales;
import com.garberen.ble.ConnectionStatus;
import com.garberen.ble.lifesense.BleDevice;
import com.garberen.ble.lifesense.LifeSenseDeviceManagerCallback;
import com.garberen.data.Settings;
import com.garberen.data.WeightRecord;
import com.garberen.logFragment.EditLogFragmentNote;

import de.zalterix.arival.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ScalesFragment extends AbstractDeviceFragment implements ViewPager.OnPageChangeListener{
    private static final String TAG = ScalesFragment.class.getSimpleName();
    
    /**
     * Written only by setConnectionStatus, which maps each status to a string resource.
     */
    protected TextView mTVConnectionState;
    protected TextView mTVWeight;
    protected TextView mTVFat;
    protected TextView mTVWater;
    protected TextView mTVMuscle;
    protected TextView mTVBones;
    
    protected Button mBtnDay;
    protected Button mBtnWeek;
    protected Button mBtnMonth;
    protected Button mBtnYear;
    protected ImageButton mBtnMemoryList;
    protected ImageButton mBtnHelp;
    protected ImageButton mBtnScan;
    protected ImageButton mBtnToggleStats;
    protected TextView mTVTimeSpan; // tv containing the current time span of the data being displayed

	/**
	 * Holds the record list and the current state; its page count, first and last dates and state
	 * are read directly by the paging and label code below.
	 */
	protected StatsGraphPagerAdapter mPagerAdapter;
	protected ViewPager mViewPager;
    
    protected View mFragmentView;
    
    protected LifeSenseDeviceManagerCallback mDelegate = LifeSenseDeviceManagerCallback.getInstance();

    protected BleDevice lsDevice;

    protected BLEManagerScales mBLEManager;
	
	/**
	 * Untyped list of WeightRecord objects, replaced wholesale by refreshRecords and handed to the
	 * adapter by reference.
	 */
	protected ArrayList mRecords;
	
	protected boolean  mRecording   = false;
	protected Handler  mHandler     = new Handler();

	public static ScalesFragment newInstance() {
	    ScalesFragment fragment = new ScalesFragment();
	    Bundle args = new Bundle();
	    fragment.setArguments(args);
	    return fragment;
	}
	
	public ScalesFragment() { 
	    // Required empty public constructor
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    if (getArguments() != null) {
	    }
	    // Created once per fragment instance with this fragment passed in, and destroyed in
	    // onDetach.
	    mBLEManager = new BLEManagerScales(this);
	}
	
   @Override    
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set directly to a number state so that the setStatsState(GRAPH_DAY) call at the end
        // differs from it and runs its full update.
        mCurrentStatsState = STATS_STATE.STATS_DAY;
        mFragmentView = inflater.inflate(R.layout.fragment_scales, container, false);
        mTVConnectionState = (TextView)mFragmentView.findViewById(R.id.device_tv_connection_state);
        mTVWeight = (TextView)mFragmentView.findViewById(R.id.scales_tv_weight);
        mTVFat = (TextView)mFragmentView.findViewById(R.id.scales_tv_fat);
        mTVWater = (TextView)mFragmentView.findViewById(R.id.scales_tv_water);
        mTVMuscle = (TextView)mFragmentView.findViewById(R.id.scales_tv_muscle);
        mTVBones = (TextView)mFragmentView.findViewById(R.id.scales_tv_bones);
        // init device tab buttons
        mBtnDay = (Button)mFragmentView.findViewById(R.id.device_btn_day);
		mBtnWeek = (Button)mFragmentView.findViewById(R.id.device_btn_week);
		mBtnMonth = (Button)mFragmentView.findViewById(R.id.device_btn_month);
		mBtnYear = (Button)mFragmentView.findViewById(R.id.device_btn_year);
        // set device tab buttons event listener 
        View.OnClickListener ol = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTabButtonClicked((Button)v);
			}
		};
		mBtnDay.setOnClickListener(ol);
		mBtnWeek.setOnClickListener(ol);
		mBtnMonth.setOnClickListener(ol);
		mBtnYear.setOnClickListener(ol);
		
		mBtnMemoryList = (ImageButton)mFragmentView.findViewById(R.id.device_btn_memory);
		final ScalesFragment fragment = this;
		mBtnMemoryList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).showManualListScreen(fragment, null);
			}
		});
		
		mBtnHelp = (ImageButton)mFragmentView.findViewById(R.id.device_btn_help);
		mBtnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).showHelpScreen(MainActivity.MENU_FRAGMENT_TYPE.SCALES);
			}
		});
		
		mBtnScan = (ImageButton)mFragmentView.findViewById(R.id.device_btn_scan);
		mBtnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).showDeviceList(MainActivity.MENU_FRAGMENT_TYPE.SCALES);
			}
		});
		
		mBtnToggleStats = (ImageButton)mFragmentView.findViewById(R.id.device_btn_toogle_stats);
		mBtnToggleStats.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each branch flips between the number and graph variant of the same period; the
				// following onTabButtonClicked then highlights the matching tab, and its own
				// setStatsState call is a no-op because the state already matches.
				if (mCurrentStatsState == STATS_STATE.STATS_DAY) {
					setStatsState(STATS_STATE.GRAPH_DAY);
					onTabButtonClicked(mBtnDay);
				} else if (mCurrentStatsState == STATS_STATE.STATS_WEEK) {
					setStatsState(STATS_STATE.GRAPH_WEEK);
					onTabButtonClicked(mBtnWeek);
				} else if (mCurrentStatsState == STATS_STATE.STATS_MONTH) {
					setStatsState(STATS_STATE.GRAPH_MONTH);
					onTabButtonClicked(mBtnMonth);
				} else if (mCurrentStatsState == STATS_STATE.STATS_YEAR) {
					setStatsState(STATS_STATE.GRAPH_YEAR);
					onTabButtonClicked(mBtnYear);
				} else if (mCurrentStatsState == STATS_STATE.GRAPH_DAY) {
					setStatsState(STATS_STATE.STATS_DAY);
					onTabButtonClicked(mBtnDay);
				} else if (mCurrentStatsState == STATS_STATE.GRAPH_WEEK) {
					setStatsState(STATS_STATE.STATS_WEEK);
					onTabButtonClicked(mBtnWeek);
				} else if (mCurrentStatsState == STATS_STATE.GRAPH_MONTH) {
					setStatsState(STATS_STATE.STATS_MONTH);
					onTabButtonClicked(mBtnMonth);
				} else if (mCurrentStatsState == STATS_STATE.GRAPH_YEAR) {
					setStatsState(STATS_STATE.STATS_YEAR);
					onTabButtonClicked(mBtnYear);
				}
			}
		});
		
        // init time span tv
		mTVTimeSpan = (TextView) mFragmentView.findViewById(R.id.log_tv_timespan);
		
		// mRecords may still be null here since refreshRecords runs further down; that call
		// assigns the loaded list to this adapter.
		mPagerAdapter = new StatsGraphPagerAdapterScales(mRecords, this.getChildFragmentManager());
		mViewPager = (ViewPager)mFragmentView.findViewById(R.id.log_viewPager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
		
		// The screen starts as disconnected with placeholder values until a stored record or a
		// device supplies data.
		setConnectionStatus(ConnectionStatus.DISCONNECTED);
        setTextView(null);
		refreshRecords();
		// The record shown is the one at the end of the loaded list.
		if (mRecords != null && mRecords.size() > 0)
		{
			WeightRecord w = (WeightRecord)mRecords.get(mRecords.size()-1);
			setTextView(w);
		}
		
		setStatsState(STATS_STATE.GRAPH_DAY);
        return mFragmentView;
    }
   
   /**
    * A null record fills every field with "-,-" placeholders; otherwise weight goes through the
    * unit conversion and the other values get one decimal place in the default locale, e.g. fat
    * 23.456 shows as 23.5 followed by "%".
    */
   void setTextView(WeightRecord w)
   {
		if (w == null)
		{
			mTVWeight.setText("-,-");
	    	mTVFat.setText("-,- " + "%");
	    	mTVWater.setText("-,- " + "%");
	    	mTVMuscle.setText("-,- " + "%");
	    	mTVBones.setText("-,- " + "kg");
		}
		else
		{
			mTVWeight.setText(getMetricStringFromKG(w.weightkg));
	    	mTVFat.setText(String.format("%.1f", w.fat) + "%");
	    	mTVWater.setText(String.format("%.1f", w.water) + "%");
	    	mTVMuscle.setText(String.format("%.1f", w.muscle) + " %");
	    	mTVBones.setText(String.format("%.1f", w.bones) + " kg");
		}
   	}
    
	/**
	 * Only the clicked button ends up activated, and the mode of the current state decides whether
	 * the chosen period is shown as graph or numbers, so switching tabs keeps that mode.
	 */
	protected void onTabButtonClicked(Button b) {
		mBtnDay.setActivated(false);
		mBtnWeek.setActivated(false);
		mBtnMonth.setActivated(false);
		mBtnYear.setActivated(false);
		b.setActivated(true);
		boolean graph = Helper.isStatsGraph(mCurrentStatsState);
		if (b == mBtnDay) {
			if (graph) setStatsState(STATS_STATE.GRAPH_DAY);
			else setStatsState(STATS_STATE.STATS_DAY);
		} else if (b == mBtnWeek) {
			if (graph) setStatsState(STATS_STATE.GRAPH_WEEK);
			else setStatsState(STATS_STATE.STATS_WEEK);
		} else if (b == mBtnMonth) {
			if (graph) setStatsState(STATS_STATE.GRAPH_MONTH);
			else setStatsState(STATS_STATE.STATS_MONTH);
		} else if (b == mBtnYear) {
			if (graph) setStatsState(STATS_STATE.GRAPH_YEAR);
			else setStatsState(STATS_STATE.STATS_YEAR);
		} 
	}
	
	@Override
	protected void onAnimationEnded() {
		mFragmentAnimationListener.onFragmentInAnimationInEnded(MainActivity.MENU_FRAGMENT_TYPE.SCALES);
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
	    super.onDetach();
	    mBLEManager.destroy();
	}
	
	/**
	 * A device whose pair flags equal "JustPaired" is paired first, and its data is read only
	 * after onDevicePaired(true); any other device, including one with null flags, is connected
	 * directly and read at once.
	 */
	public void setDevice(BleDevice device) {
	    lsDevice = device;
	
	    String pairFlags = device.getPairFlags();
	    if (pairFlags != null && pairFlags.equals("JustPaired")) {
	        if (mBLEManager.startPair(device)) {
	            setConnectionStatus(ConnectionStatus.LINKING);
	        } else {
	            setConnectionStatus(ConnectionStatus.LINKING_FAILED);
	        }
	    } else {
	        mBLEManager.directConnectWithDevice(device);
	        readData();
		}
	}
	
	@Override
	public void addDebugMessage(String message) {
	    Log.d(TAG, message);
	}
	
	@Override
	public void updateConnectionState(boolean connected) {
	    if (connected) {
	        setConnectionStatus(ConnectionStatus.CONNECTED);
	    } else {
	        setConnectionStatus(ConnectionStatus.DISCONNECTED);
	    }
	}
	
	public void setConnectionStatus(ConnectionStatus status) {
	    switch (status) {
	    case CONNECTING:
	        mTVConnectionState.setText(R.string.device_connecting);
	        break;
	    case DISCONNECTED:
	        mTVConnectionState.setText(R.string.device_disconnected);

	        break;
	    case CONNECTED:
	        mTVConnectionState.setText(R.string.device_connected);
	        break;
	    case LINKING:
	        mTVConnectionState.setText(R.string.device_linking);
	        break;
	    case LINKING_FAILED:
	        mTVConnectionState.setText(R.string.device_linking_failed);
	        break;
	    case CONFIGURING:
	        mTVConnectionState.setText(R.string.device_configuring);
	        break;
	    case CONFIGURING_FAILED:
	        mTVConnectionState.setText(R.string.device_configuring_failed);
	        break;
	    case DOWNLOADING:
	        mTVConnectionState.setText(R.string.device_downloading);
	        break;
	    case DOWNLOAD_SUCCESSFUL:
	        mTVConnectionState.setText(R.string.device_download_success);
	        break;
	    case DOWNLOAD_FAILED:
	        mTVConnectionState.setText(R.string.device_download_fail);
	        break;
	    }
	}
	
	/**
	 * A failed pairing only resets the label to disconnected; nothing else is retried.
	 */
	public void onDevicePaired(boolean success) {
	    if (success) {
	        readData();
	    } else {
	        setConnectionStatus(ConnectionStatus.DISCONNECTED);
	    }
	}
	
	/**
	 * A result of 0 means success for both activities. After a successful user-info write the data
	 * is read; after reading, records are reloaded on success and failure alike and the pager is
	 * redrawn.
	 */
	public void onReceiveDataFinish(BLEManagerScales.ACTIVITY activity, int result) {
	    switch (activity) {
	    case SETTING_USER_INFO:
	        if (result == 0) {
	            readData();
	        } else {
	            setConnectionStatus(ConnectionStatus.CONFIGURING_FAILED);
	        }
	        break;
	    case READING_DATA:
	        if (result == 0) {
	            setConnectionStatus(ConnectionStatus.DOWNLOAD_SUCCESSFUL);
	        } else {
	            setConnectionStatus(ConnectionStatus.DOWNLOAD_FAILED);
	        }
	        refreshRecords();
	        mViewPager.postInvalidate();
	        break;
	    default:
	        break;
	    }
	}
	
	/**
	 * The label switches to CONNECTED right after the data request, not when the download
	 * completes.
	 */
	protected void readData() {
		mBLEManager.getData();
	    setConnectionStatus(ConnectionStatus.CONNECTED);
	}
	
	/**
	 * ARApplication.mActiveProfile must be set. On a null load mRecords becomes null while the
	 * adapter keeps its previous list; otherwise the adapter gets the new list and the current
	 * state and the pager jumps to now. Before onCreateView has built the adapter, only mRecords
	 * is replaced.
	 */
	public void refreshRecords() {
		mRecords = WeightRecord.loadAllForProfile(ARApplication.mActiveProfile.id);
		
		if( mRecords == null ){
			Log.e(TAG, "refreshRecords(): Error loading records for "+ARApplication.mActiveProfile.id);
		} else {
			if( this.mPagerAdapter != null){			
				this.mPagerAdapter.mRecords = mRecords;
				this.mPagerAdapter.setStatsState(mCurrentStatsState);
				pageToCurrentTime();
			}
		}
	}
	
	@Override
	public void setStatsState(STATS_STATE newState) {
		if (mCurrentStatsState != newState){
			super.setStatsState(newState);
			mTVTimeSpan.setText(getString(R.string.today));  // show "today" after switching to the new state
			mPagerAdapter.setStatsState(newState); // update the pager to the new state
			pageToCurrentTime();
		}
	}
	
	/**
	 * Selects the page whose time span contains now. If none matches and now is after the
	 * adapter's last date, the last page is selected. Otherwise the page stays unchanged and the
	 * label follows it.
	 */
	protected void pageToCurrentTime() {
		long now = Calendar.getInstance().getTimeInMillis();
		boolean item_found = false;

		// i lives outside the loop so that after a full scan without a match it equals
		// mCountPages; e.g. with 5 pages and now after the last date it is stepped back to 4.
		int i = 0;
		for(; i<mPagerAdapter.mCountPages ; ++i){
			Pair<Long, Long> span = mPagerAdapter.getTimeSpanFromPagerPosition(i); 
			if(span.first <= now && now <= span.second){
				mViewPager.setCurrentItem(i);
				item_found = true;
				break;
			}
		}
		
		if(!item_found){
			if(mPagerAdapter.mCountPages > 0
					&& now > mPagerAdapter.mCurrentLastDate.getMillis()){
				--i;	// current date was not found and is bigger than any days --> set to last page
				mViewPager.setCurrentItem(i);
			}
		}
		
		// i is below mCountPages only when this method chose a page; with zero pages or no match
		// before the last date, the label follows the page the pager already shows.
		updateTimeSpanTextView(i < mPagerAdapter.mCountPages ? i : mViewPager.getCurrentItem());
	}
	
	@Override
	public void onDeviceSelectionCanceled() {
		 // Cancelling goes back to the day period but keeps the graph or number mode.
		 onTabButtonClicked(mBtnDay);
	}


	/**
	 * A null reading is reported as a failed download. The off-average check applies only when the
	 * profile's average exceeds 10; e.g. with an average of 80 a reading of 82.5 is written with
	 * profile -1 and is neither shown nor reported. A database insert returning -1 also counts as
	 * a failed download.
	 */
	public void onNewWeightRecord(WeightRecord p) 
	{
		if( p == null)
		{
			Toast.makeText(this.getActivity().getApplicationContext(), 
					R.string.pressure_error_reading_data, 
					Toast.LENGTH_SHORT).show();
			onReceiveDataFinish(BLEManagerScales.ACTIVITY.READING_DATA, -1);
		}
		else
		{
			float avgw = WeightRecord.getAvgWeightForProfile(ARApplication.mActiveProfile.id);
			// a weight far off the profile's average is stored without profile
			if (avgw > 10 && Math.abs(avgw - p.weightkg) > 2.0)
			{
				p.writeToDB(-1);
			}
			else
			{
				long res = p.writeToDB(ARApplication.mActiveProfile.id);
				if(res == -1) {
					onReceiveDataFinish(BLEManagerScales.ACTIVITY.READING_DATA, -1);
					Toast.makeText(this.getActivity().getApplicationContext(), 
							R.string.pressure_error_write_db, 
							Toast.LENGTH_SHORT).show();
				} else {
					setTextView(p);
				}
			}
		}
	}
	
	/**
	 * Settings.unitsMetric picks the unit: kg is formatted as is with one decimal, otherwise it is
	 * converted at 2.2046 lb per kg, e.g. 80 kg becomes "176.4 " followed by the imperial unit
	 * string.
	 */
	public static String getMetricStringFromKG(float kgValue) {
		String str = "";
		if (Settings.getInstance().unitsMetric == true)
		{
			str = String.format("%.1f ", kgValue) + ARApplication.getContext().getString(R.string.scales_metrics_metric);
		}
		else
		{
			float lbValue = getLbFromKg(kgValue);
			str = String.format("%.1f ", lbValue) + ARApplication.getContext().getString(R.string.scales_metrics_imperial);
		}
		return str;
	}
	
	/**
	 * Returns just the unit label, used next to the dash placeholders when no value exists.
	 */
	public static String getMetricString() {
		String str = Settings.getInstance().unitsMetric ? ARApplication.getContext().getString(R.string.scales_metrics_metric) : ARApplication.getContext().getString(R.string.scales_metrics_imperial);
		return str;
	}
	
	public static float getLbFromKg(float kg) {
		return kg * 2.2046f;
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset,
		int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
	// Keeps the label in step with the page the user swipes to.
	updateTimeSpanTextView(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	/**
	 * With no first date in the adapter the label reads "no data". Number modes show a fixed
	 * heading; graph modes add position units of the period to the adapter's first date, e.g.
	 * first date plus 2 days in GRAPH_DAY gives the date shown for page 2.
	 */
	protected void updateTimeSpanTextView(int position) {
		
		if(mPagerAdapter.mCurrentFirstDate == null) {
			mTVTimeSpan.setText(getString(R.string.no_data));
			return;
		}
	
		switch (mPagerAdapter.mStatsState) {
		case STATS_DAY:
		case STATS_WEEK:
		case STATS_MONTH:
		case STATS_YEAR:
			mTVTimeSpan.setText(getResources().getText(R.string.device_stats_heading_staistics));
			break;
		case GRAPH_DAY:
		// show date
			Calendar newDate = Calendar.getInstance();
			newDate.setTimeInMillis(mPagerAdapter.mCurrentFirstDate.getMillis());
			newDate.add(Calendar.DAY_OF_YEAR, position);
			Calendar today = Calendar.getInstance();
			// Both year and day of year are compared, so the same day in another year is not
			// labelled today.
			if (today.get(Calendar.YEAR) == newDate.get(Calendar.YEAR)
				&& today.get(Calendar.DAY_OF_YEAR) == newDate.get(Calendar.DAY_OF_YEAR)) {
				mTVTimeSpan.setText(getString(R.string.today));
			} else {
				Date dateObject = new Date();
				dateObject.setTime(newDate.getTimeInMillis());
				String str = EditLogFragmentNote.getStringFromDate(dateObject);
				mTVTimeSpan.setText(str);
			}
			break;
		case GRAPH_WEEK:
		// show weeks
			newDate = Calendar.getInstance();
			newDate.setTimeInMillis(mPagerAdapter.mCurrentFirstDate.getMillis());
			newDate.add(Calendar.WEEK_OF_YEAR, position);
			Date startDate = new Date();
			startDate.setTime(newDate.getTimeInMillis());
			String startText = EditLogFragmentNote.getStringFromDate(startDate);
			// One week minus one second puts the end date inside the week, not on the first day of
			// the next one.
			newDate.add(Calendar.WEEK_OF_YEAR, 1);
			newDate.add(Calendar.SECOND, -1); // go back one second to get the last second of the week
			Date endDate = new Date();
			endDate.setTime(newDate.getTimeInMillis());
			String endText = EditLogFragmentNote.getStringFromDate(endDate);
			mTVTimeSpan.setText(startText + " - " + endText);
			break;
		case GRAPH_MONTH:
		// show month and year
			newDate = Calendar.getInstance();
			newDate.setTimeInMillis(mPagerAdapter.mCurrentFirstDate.getMillis());
			newDate.add(Calendar.MONTH, position);
			// Calendar.MONTH is zero-based and is used directly as the index into the MONTHS
			// array.
			String str = getMonthString(newDate.get(Calendar.MONTH)) + " " + newDate.get(Calendar.YEAR);
			mTVTimeSpan.setText(str);
			break;
		case GRAPH_YEAR:
		// show year
			newDate = Calendar.getInstance();
			newDate.setTimeInMillis(mPagerAdapter.mCurrentFirstDate.getMillis());
			newDate.add(Calendar.YEAR,position);
			str = "" + newDate.get(Calendar.YEAR);
			mTVTimeSpan.setText(str);
			break;
		default:
			break;
	}
}

/**
 * month must be 0 to 11, as Calendar.MONTH supplies; any other index throws
 * ArrayIndexOutOfBoundsException.
 */
public static String getMonthString(int month) {
		return ARApplication.getContext().getResources().getStringArray(R.array.MONTHS)[month];
	}

}
