/*
 * Shows a fitness band's activity, sleep and training records as paged graphs with totals, and
 * drives the Bluetooth read and settings-write cycle for the band. Button clicks set the category,
 * the time tab and the graph selection. Each of these ends in setStatsState, which hands the pager
 * adapter its state, and in updateFitbandBottomData, which sums the visible page's records.
 * Connection callbacks arrive off the UI thread and are reposted to it. They move mState from the
 * CONNECTING states through CONNECTED to the DONE states, and setState mirrors each step in the
 * status text and the scan button. After a read, the data is reloaded and then a silent settings
 * write follows, or the delete prompt.
 */
package com.garberen.deviceFragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garberen.ARApplication;
import com.garberen.MainActivity;
import com.garberen.data.FitbandDataHelper;
import com.garberen.logFragment.EditLogFragmentNote;

import de.zalterix.arival.R;
import de.zalterix.arival.kkBFABluetoothManager;
import de.zalterix.arival.kkBFADailyDataHelper;
import de.zalterix.arival.kkBFADataCollection;
import de.zalterix.arival.kkBFADataHelper;
import de.zalterix.arival.kkBFAExerciseDataHelper;
import de.zalterix.arival.kkBFAFitbandBLE;
import de.zalterix.arival.kkBFASleepDataHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FitbandFragment extends AbstractDeviceFragment implements
		kkBFADataHelper.OnDataChanged, kkBFAFitbandBLE.OnDataReadListener,
		kkBFABluetoothManager.OnConnectionStateChangeListener,
		ViewPager.OnPageChangeListener {

	/**
	 * Connection phases, with reads and settings writes tracked apart. tryReadAll and
	 * trySettingsUpdate enter a CONNECTING state, onConnectionStateChange moves it to CONNECTED,
	 * and onAllDataRead or onSettingsWritten ends it in a DONE state. Several callbacks act only
	 * when mState holds the phase they expect.
	 */
	public enum STATE {
		DISCONNECTED, READY, READ_CONNECTING, READ_CONNECTED, READ_DONE, WRITE_CONNECTING, WRITE_CONNECTED, WRITE_DONE, 
	}

	/**
	 * switchCategory has a layout and button only for ACTIVITY, SLEEP and TRAINING. With HOME it
	 * hides all three, and updateFitbandBottomData treats it like TRAINING.
	 */
	public enum FITBAND_INFO_CATEGORY {
		HOME, ACTIVITY, SLEEP, TRAINING, 
	}

	private FITBAND_INFO_CATEGORY current_category = FITBAND_INFO_CATEGORY.ACTIVITY;
	/**
	 * Index of the activity graph: 0 calories, 1 steps, 2 distance, matching the button handlers
	 * below.
	 */
	private int current_activity_graph_selection = 0;
	/**
	 * Index of the exercise graph: 0 steps, 1 calories, 2 pace, 3 distance, 4 time, 5 speed. The
	 * default of 2 is one of the two values the day view accepts.
	 */
	private int current_exercise_graph_selection = 2;
	private boolean showGraph = true;

	/**
	 * Number of automatic reconnect attempts after an unexpected disconnect before the device is
	 * dropped.
	 */
	public static int MAX_RECONNECT_TRIES = 6;
	/**
	 * Counts down once per retry in onConnectionStateChange. setDevice and the scan button reset
	 * it to MAX_RECONNECT_TRIES.
	 */
	private int mTryCount;
	/**
	 * Static, so it is shared by every instance. While true, a finished read is followed by a
	 * silent settings write. trySettingsUpdate sets it to false, and nothing shown sets it back.
	 */
	public static boolean CONFIGURE_ON_CONNECT = true;

	private static final String TAG = FitbandFragment.class.getSimpleName();
	private boolean mRecording = false;

	private View mFragmentView;
	private boolean mIsDownloading;
	private kkBFABluetoothManager mBluetoothManager;
	/**
	 * Current connection phase. Written only through setState, which also updates the views to
	 * match.
	 */
	private STATE mState;
	/**
	 * Set in onAttach and onDetach. It stops the delayed reconnect from running after the fragment
	 * has left its activity.
	 */
	private boolean mIsLeaving;

	protected ArrayList mRecords;
	protected ArrayList show_records;

	private Button mBtnActivty, mBtnSleep, mBtnTraining;
	private Button mBtnDay, mBtnWeek, mBtnMonth, mBtnYear;
	private TextView mTVTimeSpan, mTVConnectionState;
	private ImageButton mBtnScan, mBtnHelp, mBtnSettings;
	private Button mBtnHome;
	private TextView mCalorieValue;
	private TextView mPercentValue;

	private LinearLayout mLayoutActivty, mLayoutSleep, mLayoutTraining;

	private StatsGraphPagerAdapterFitband mPagerAdapter;
	private ViewPager mViewPager;
	private FrameLayout mDeviceStatsContainer;
	private TextView mTVDebug;

	/**
	 * The arguments bundle is empty. It is attached so that the framework can recreate the
	 * fragment with its no-argument constructor.
	 */
	public static FitbandFragment newInstance() {
		FitbandFragment fragment = new FitbandFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Bluetooth manager is a process-wide singleton, so the connection can outlive this
		// fragment.
		mBluetoothManager = kkBFABluetoothManager.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are inflated and wired here. At the end, switchCategory loads the first records,
		// and the state is set to DISCONNECTED so the status text and scan icon begin in a known
		// state.
		mFragmentView = inflater.inflate(R.layout.fragment_fitband, container,
				false);

		// initialize pager adapter
		mPagerAdapter = new StatsGraphPagerAdapterFitband(mRecords,
				getChildFragmentManager());
		// The adapter is attached before any records are loaded; switchCategory further down fills
		// them.
		mViewPager = (ViewPager) mFragmentView
				.findViewById(R.id.log_viewPager);
		mViewPager.setAdapter(mPagerAdapter);
		// Page changes update the time-span label and the summary totals below the pager.
		mViewPager.setOnPageChangeListener(this);

		mTVTimeSpan = (TextView) mFragmentView
				.findViewById(R.id.log_tv_timespan);
		mTVConnectionState = (TextView) mFragmentView
				.findViewById(R.id.device_tv_connection_state);

		mCalorieValue = (TextView) mFragmentView
				.findViewById(R.id.fitband_tv_kcal);
		mPercentValue = (TextView) mFragmentView
				.findViewById(R.id.fitband_tv_percentage);

		mBtnDay = (Button) mFragmentView.findViewById(R.id.device_btn_day);
		mBtnWeek = (Button) mFragmentView.findViewById(R.id.device_btn_week);
		mBtnMonth = (Button) mFragmentView.findViewById(R.id.device_btn_month);
		mBtnYear = (Button) mFragmentView.findViewById(R.id.device_btn_year);

		View.OnClickListener tabClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTabButtonClicked((Button) v);
			}
		};

		mBtnDay.setOnClickListener(tabClickListener);
		mBtnWeek.setOnClickListener(tabClickListener);
		mBtnMonth.setOnClickListener(tabClickListener);
		mBtnYear.setOnClickListener(tabClickListener);

		mBtnScan = (ImageButton) mFragmentView
				.findViewById(R.id.device_btn_scan);
		mBtnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A manual scan or cancel restores the full retry budget for the next connection.
				mTryCount = MAX_RECONNECT_TRIES;
				// In any connected or working state the button acts as cancel: it disconnects and
				// shows DISCONNECTED. Only from DISCONNECTED does it open the device list for a
				// new choice.
				if (mState != STATE.DISCONNECTED) {
					if (mBluetoothManager != null)
						mBluetoothManager.disconnectDevice();
					setState(STATE.DISCONNECTED);
				} else {
					if (mBluetoothManager != null)
						mBluetoothManager.disconnectDevice();
					((MainActivity) getActivity())
							.showDeviceList(MainActivity.MENU_FRAGMENT_TYPE.FITBAND);
				}
			}
		});
		// The adapter needs the inherited stats state before switchCategory and the page lookups
		// run.
		mPagerAdapter.setStatsState(mCurrentStatsState);
		mViewPager.postInvalidate();

		mBtnActivty = (Button) mFragmentView.findViewById(R.id.tab_activity);
		mLayoutActivty = (LinearLayout) mFragmentView
				.findViewById(R.id.fitband_stats_layout_activity);

		mBtnSleep = (Button) mFragmentView.findViewById(R.id.tab_sleep);
		mLayoutSleep = (LinearLayout) mFragmentView
				.findViewById(R.id.fitband_stats_layout_sleep);

		mBtnTraining = (Button) mFragmentView.findViewById(R.id.tab_training);
		mLayoutTraining = (LinearLayout) mFragmentView
				.findViewById(R.id.fitband_stats_layout_training);

		mBtnActivty.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				current_category = FITBAND_INFO_CATEGORY.ACTIVITY;
				switchCategory();

			}
		});

		mBtnSleep.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				current_category = FITBAND_INFO_CATEGORY.SLEEP;
				switchCategory();

			}
		});

		mBtnTraining.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				current_category = FITBAND_INFO_CATEGORY.TRAINING;
				switchCategory();
			}
		});

		mBtnHelp = (ImageButton) mFragmentView
				.findViewById(R.id.device_btn_help);
		mBtnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity())
						.showHelpScreen(MainActivity.MENU_FRAGMENT_TYPE.FITBAND);
			}
		});

		mBtnSettings = (ImageButton) mFragmentView
				.findViewById(R.id.device_btn_settings);

		final FitbandFragment fragment = this;
		
		mBtnSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).showFitbandSettingsScreen(fragment);
			}
		});

		if (mPagerAdapter != null) {
			// Clears the adapter's shared static records. switchCategory then reloads them for the
			// current category.
			StatsGraphPagerAdapterFitband.setRecords(null);
		}

		// Shows the default ACTIVITY layout and selects the day tab, which also pages to today.
		switchCategory();
		mViewPager.postInvalidate();
		
		mFragmentView.findViewById(R.id.fitband_activity_calories_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateActivityGraphSelection(0);
			}
			
		});
		mFragmentView.findViewById(R.id.fitband_activity_steps_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateActivityGraphSelection(1);
			}
			
		});
		mFragmentView.findViewById(R.id.fitband_activity_distance_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateActivityGraphSelection(2);
			}
			
		});

		mFragmentView.findViewById(R.id.fitband_exercise_steps_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateExerciseGraphSelection(0);
			}
			
		});
		mFragmentView.findViewById(R.id.fitband_exercise_calories_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateExerciseGraphSelection(1);
			}
			
		});
		mFragmentView.findViewById(R.id.fitband_exercise_pace_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateExerciseGraphSelection(2);
			}
			
		});
		mFragmentView.findViewById(R.id.fitband_exercise_distance_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateExerciseGraphSelection(3);
			}
			
		});
		mFragmentView.findViewById(R.id.fitband_exercise_time_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateExerciseGraphSelection(4);
			}
			
		});
		mFragmentView.findViewById(R.id.fitband_exercise_speed_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateExerciseGraphSelection(5);
			}
			
		});

		// setState touches mTVConnectionState and mBtnScan, so it can run only after both views
		// have been found.
		mState = STATE.DISCONNECTED;
		setState(mState);

		return mFragmentView;
	}
	
	/**
	 * Stores the choice in the adapter and highlights its button. It then redraws the graph in
	 * place: setting mCurrentStatsState to INVALID makes the following setStatsState see a change,
	 * while passing reset_time false keeps the page the user is on.
	 */
	private void updateActivityGraphSelection(int new_selection) {
			current_activity_graph_selection = new_selection;
			mPagerAdapter.setActivityGraphSelection(current_activity_graph_selection);

			// Activity buttons are never disabled, so the third argument is always false here.
			setGraphSelectionButtonClicked(mFragmentView.findViewById(R.id.fitband_activity_calories_button), current_activity_graph_selection == 0, false);	
			setGraphSelectionButtonClicked(mFragmentView.findViewById(R.id.fitband_activity_steps_button), current_activity_graph_selection == 1, false);	
			setGraphSelectionButtonClicked(mFragmentView.findViewById(R.id.fitband_activity_distance_button), current_activity_graph_selection == 2, false);	

			// force a refresh of the current stats state without resetting the time
			STATS_STATE oldState = mCurrentStatsState;
			mCurrentStatsState = AbstractDeviceFragment.STATS_STATE.INVALID;
			setStatsState(oldState, false);
	}

	private void updateExerciseGraphSelection(int new_selection) {
		// In the day graph only pace (2) and speed (5) are accepted. Any other choice there is
		// ignored, with no state changed. Week, month and year accept all six.
		if ((mPagerAdapter.mStatsState != STATS_STATE.GRAPH_DAY) || (new_selection == 2) || (new_selection == 5)) {
			current_exercise_graph_selection = new_selection;
			mPagerAdapter.setExerciseGraphSelection(current_exercise_graph_selection);
	
			// In the day graph the four selections without a day view are shown disabled in very
			// light grey, whatever is selected.
			setGraphSelectionButtonClicked(mFragmentView.findViewById(R.id.fitband_exercise_steps_button), current_exercise_graph_selection == 0, mPagerAdapter.mStatsState == STATS_STATE.GRAPH_DAY);	
			setGraphSelectionButtonClicked(mFragmentView.findViewById(R.id.fitband_exercise_calories_button), current_exercise_graph_selection == 1, mPagerAdapter.mStatsState == STATS_STATE.GRAPH_DAY);	
			setGraphSelectionButtonClicked(mFragmentView.findViewById(R.id.fitband_exercise_pace_button), current_exercise_graph_selection == 2, false);	
			setGraphSelectionButtonClicked(mFragmentView.findViewById(R.id.fitband_exercise_distance_button), current_exercise_graph_selection == 3, mPagerAdapter.mStatsState == STATS_STATE.GRAPH_DAY);	
			setGraphSelectionButtonClicked(mFragmentView.findViewById(R.id.fitband_exercise_time_button), current_exercise_graph_selection == 4, mPagerAdapter.mStatsState == STATS_STATE.GRAPH_DAY);	
			setGraphSelectionButtonClicked(mFragmentView.findViewById(R.id.fitband_exercise_speed_button), current_exercise_graph_selection == 5, false);	

			// Forces a redraw without paging back to today, the same way as
			// updateActivityGraphSelection.
			STATS_STATE oldState = mCurrentStatsState;
			mCurrentStatsState = AbstractDeviceFragment.STATS_STATE.INVALID;
			setStatsState(oldState, false);
		}
	}

	private void setGraphSelectionButtonClicked(View btn, boolean is_active, boolean is_disabled) {
		// A disabled state takes precedence over active, so a disabled button never shows red.
		btn.setBackgroundResource(is_disabled ? R.color.very_light_grey : is_active ? R.color.red : R.color.grey);
	}

	/**
	 * Switches the visible category. The adapter learns the category before refreshRecords loads
	 * that category's records, so both agree before any page is built.
	 */
	private void switchCategory() {
		mPagerAdapter.setCategory(current_category);
		refreshRecords();
		mLayoutActivty.setVisibility(View.GONE);
		mLayoutSleep.setVisibility(View.GONE);
		mLayoutTraining.setVisibility(View.GONE);

		mBtnActivty.setActivated(false);
		mBtnSleep.setActivated(false);
		mBtnTraining.setActivated(false);

		if (current_category == FITBAND_INFO_CATEGORY.ACTIVITY) {
			mBtnActivty.setActivated(true);
			mLayoutActivty.setVisibility(View.VISIBLE);
		} else if (current_category == FITBAND_INFO_CATEGORY.SLEEP) {
			mBtnSleep.setActivated(true);
			mLayoutSleep.setVisibility(View.VISIBLE);
		} else if (current_category == FITBAND_INFO_CATEGORY.TRAINING) {
			mBtnTraining.setActivated(true);
			mLayoutTraining.setVisibility(View.VISIBLE);
		}

		// Making the state INVALID guarantees that the day tab below counts as a change. GRAPH_DAY
		// is then applied with reset_time true, so the pager rebuilds and returns to today even if
		// the day tab was already showing.
		mCurrentStatsState = AbstractDeviceFragment.STATS_STATE.INVALID;
		onTabButtonClicked(mBtnDay);
		updateTargetValues(mCurrentStatsState);
	}

	/**
	 * Finds the page whose time span holds the current time and shows it, then updates the label.
	 */
	private void pageToCurrentTime() {
		long now = Calendar.getInstance().getTimeInMillis();
		boolean item_found = false;
		int i = 0;
		// Spans are compared with both ends inclusive, so a time on a boundary selects the earlier
		// page.
		for (i = 0; i < mPagerAdapter.mCountPages; i++) {
			Pair<Long, Long> span = mPagerAdapter
					.getTimeSpanFromPagerPosition(i);
			if (span.first <= now && now <= span.second) {
				mViewPager.setCurrentItem(i);
				item_found = true;
				break;
			}
		}
		// If no page covers now, the loop leaves i equal to mCountPages. When now is after the
		// last date, i is stepped back to the last page. For example, with 5 pages i goes from 5
		// to 4 and page 4 is shown. When now is before the first date, the current page is kept.
		if (!item_found && mPagerAdapter.mCountPages > 0) {
			if (now > mPagerAdapter.mCurrentLastDate.getMillis()) {
				i--;
				mViewPager.setCurrentItem(i);
			}
		}
		// i is below mCountPages when a page was found or after the step back. Otherwise the label
		// follows whatever page the pager already shows.
		updateTimeSpanTextView(i < mPagerAdapter.mCountPages ? i : mViewPager.getCurrentItem());
	}

	/**
	 * Builds the heading for pager position position. The first date of the adapter is offset by
	 * position units of the current graph period.
	 */
	private void updateTimeSpanTextView(int position) {
		// With no first date the adapter has nothing to page through, so the label reports no data
		// instead of a date.
		if (mPagerAdapter.mCurrentFirstDate == null) {
			mTVTimeSpan.setText(getString(R.string.no_data));
		} else {
			// The STATS_ states show one fixed heading, because they are not paged by date.
			switch (mPagerAdapter.mStatsState) {
			case STATS_DAY:
			case STATS_WEEK:
			case STATS_MONTH:
			case STATS_YEAR:
				mTVTimeSpan.setText(getResources().getText(
						R.string.device_stats_heading_staistics));
				break;

			case GRAPH_DAY: {
				Calendar newDate = Calendar.getInstance();
				newDate.setTimeInMillis(mPagerAdapter.mCurrentFirstDate
						.getMillis());
				// Day pages are consecutive days. For example, a first date of March 1 with
				// position 3 gives March 4.
				newDate.add(Calendar.DAY_OF_YEAR, position);

				Calendar today = Calendar.getInstance();
				// Both year and day of year must match. Matching only the day of year would label
				// the same date in another year as today.
				if ((today.get(Calendar.YEAR) == newDate.get(Calendar.YEAR))
						&& today.get(Calendar.DAY_OF_YEAR) == newDate
								.get(Calendar.DAY_OF_YEAR)) {
					mTVTimeSpan.setText(getString(R.string.today));
				} else {
					Date dateObject = new Date();
					dateObject.setTime(newDate.getTimeInMillis());
					String str = EditLogFragmentNote
							.getStringFromDate(dateObject);
					mTVTimeSpan.setText(str);
				}
				break;
			}
			case GRAPH_WEEK: {
				Calendar newDate = Calendar.getInstance();
				newDate.setTimeInMillis(mPagerAdapter.mCurrentFirstDate
						.getMillis());
				newDate.add(Calendar.WEEK_OF_YEAR, position);
				Date dateObject = new Date();
				dateObject.setTime(newDate.getTimeInMillis());
				String str1 = EditLogFragmentNote.getStringFromDate(dateObject);

				// The end date is one week later minus one second, which is the last moment of the
				// same week. The range reads as its first and last day, not the next week's start.
				newDate.add(Calendar.WEEK_OF_YEAR, 1);
				newDate.add(Calendar.SECOND, -1);
				dateObject = new Date();
				dateObject.setTime(newDate.getTimeInMillis());
				String str2 = EditLogFragmentNote.getStringFromDate(dateObject);
				mTVTimeSpan.setText(str1 + " - " + str2);
				break;
			}
			// Shows the localized month name and the year, such as the month at index 0 for
			// January.
			case GRAPH_MONTH: {
				Calendar newDate = Calendar.getInstance();
				newDate.setTimeInMillis(mPagerAdapter.mCurrentFirstDate
						.getMillis());
				newDate.add(Calendar.MONTH, position);
				String str = getMonthString(newDate.get(Calendar.MONTH)) + " "
						+ newDate.get(Calendar.YEAR);
				mTVTimeSpan.setText(str);
				break;
			}
			case GRAPH_YEAR: {
				Calendar newDate = Calendar.getInstance();
				newDate.setTimeInMillis(mPagerAdapter.mCurrentFirstDate
						.getMillis());
				newDate.add(Calendar.YEAR, position);
				String str = "" + newDate.get(Calendar.YEAR);
				mTVTimeSpan.setText(str);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Return the string representation of a month
	 * 
	 * @param month
	 *            the month. The January is 0.
	 * @return the string representation in the language
	 */
	public static String getMonthString(int month) {
		// The index goes straight into the MONTHS resource array, so a value outside 0 to the
		// array length minus 1 throws ArrayIndexOutOfBoundsException.
		return ARApplication.getContext().getResources()
				.getStringArray(R.array.MONTHS)[month];
	}

	/**
	 * Starts a full read from the chosen device. Without a device it only falls back to
	 * DISCONNECTED.
	 */
	public void tryReadAll() {
		if (mDevice == null) {
			setState(STATE.DISCONNECTED);
			return;
		}
		// If the band is already connected, no connection callback is needed to leave
		// READ_CONNECTING, so the state goes straight to READ_CONNECTED.
		if ((mBluetoothManager != null)
				&& (mBluetoothManager.getPeripheral() != null)
				&& mBluetoothManager.getPeripheral().isConnected()) {
			// already connected
			setState(STATE.READ_CONNECTED);
		} else {
			setState(STATE.READ_CONNECTING);
		}
		// The connect call is made in both cases. The transfer type tells the manager to read all
		// data, and the result comes back through onAllDataRead.
		mBluetoothManager.connectToDevice(mDevice,
				kkBFABluetoothManager.BLE_TransferType.TRANSFER_READ_ALL);
	}

	@Override
	public void setDevice(BluetoothDevice device) {
		super.setDevice(device);
		// A newly set or cleared device starts with the full retry budget.
		mTryCount = MAX_RECONNECT_TRIES;
		if (device != null) {
			// The data-read listener is normally added in the STATE_CONNECTED branch of
			// onConnectionStateChange. For a link that is already open it is added here instead.
			if ((mBluetoothManager != null)
					&& (mBluetoothManager.getPeripheral() != null)
					&& mBluetoothManager.getPeripheral().isConnected()) {
				kkBFAFitbandBLE peripheral = mBluetoothManager
						.getPeripheral();
				peripheral.addOnDataReadListener(this);
			}
			// Only a non-null device starts a read. A null device, as set after the retries run
			// out, leaves the state to the caller.
			tryReadAll();
		}
	}

	@Override
	protected void onAnimationEnded() {
		super.onAnimationEnded();

		// When the band is already connected and no device is set, the fragment takes over the
		// manager's last device and starts reading. With a device already set, it shows
		// DISCONNECTED. When nothing is connected, the listener is told the entry animation has
		// ended.
		if ((mBluetoothManager.getPeripheral() != null)
				&& (mBluetoothManager.getPeripheral().isConnected())) {
			kkBFABluetoothManager bluetoothManager = kkBFABluetoothManager
					.getInstance();
			if ((mDevice == null) && (bluetoothManager.lastDevice != null)) {
				setDevice(bluetoothManager.lastDevice);
			} else {
				setState(STATE.DISCONNECTED);
			}
		} else {
			mFragmentAnimationListener
					.onFragmentInAnimationInEnded(MainActivity.MENU_FRAGMENT_TYPE.FITBAND);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// Cleared before attaching, so retries scheduled from here on may run.
		mIsLeaving = false;
		super.onAttach(activity);
		// Both listener lists are static, so they must be removed again in onDetach, or the
		// detached fragment would keep receiving callbacks.
		kkBFADataHelper.addOnDataChangedListener(this);
		kkBFABluetoothManager.addOnConnectionStateChangeListener(this);
	}

	@Override
	public void onDetach() {
		// Set first, so a reconnect runnable already posted with a 1000 ms delay finds it true and
		// does not call tryReadAll.
		mIsLeaving = true;
		super.onDetach();
		if ((mBluetoothManager != null)
				&& (mBluetoothManager.getPeripheral() != null)) {
			kkBFAFitbandBLE peripheral = mBluetoothManager.getPeripheral();
			peripheral.removeOnDataReadListener(this);
		}
		kkBFADataHelper.removeOnDataChangedListener(this);
		kkBFABluetoothManager.removeOnConnectionStateChangeListener(this);
	}

	@Override
	public void onDataChanged(String dataId) {
	}

	@Override
	public void onDataRead(kkBFAFitbandBLE.BLE_DataType dataType, int progressValue,
			boolean requiresRefresh) {
		if (dataType == kkBFAFitbandBLE.BLE_DataType.NONE) {
		}
	}

	/**
	 * Writes the profile settings to the band, but only from an idle state: DISCONNECTED, READY,
	 * READ_DONE or WRITE_DONE. Calls during a transfer are ignored.
	 */
	public void trySettingsUpdate(boolean silent) {
		if (mDevice != null) {
			if (mState == STATE.DISCONNECTED || mState == STATE.READY
					|| mState == STATE.READ_DONE || mState == STATE.WRITE_DONE) {
				// Once cleared, a later onAllDataRead no longer chains a settings write; it offers
				// to delete the band's data.
				CONFIGURE_ON_CONNECT = false;
				// When silent, mState keeps its idle value. The state-guarded callbacks below then
				// make no state change for this transfer, and the status text stays as it was.
				if (!silent)
					setState(STATE.WRITE_CONNECTING);
				mBluetoothManager.connectToDevice(mDevice,
						kkBFABluetoothManager.BLE_TransferType.TRANSFER_WRITE_SETTINGS);
			}
		}
	}

	@Override
	public void onAllDataRead(final boolean success) {
		// A finish reported outside a connected state is ignored. This covers a silent settings
		// write, which leaves mState idle.
		if (!(mState == STATE.WRITE_CONNECTED || mState == STATE.READ_CONNECTED))
			return;

		// setState changes views, so it runs on the UI thread, as the result below.
		getActivity().runOnUiThread(new Runnable() {
			// The two runnables are posted in order and run in that order on the UI thread. This
			// first one sets the current CONNECTED state again, which refreshes its status text.
			@Override
			public void run() {
				if (mState == STATE.READ_CONNECTED) {
					setState(STATE.READ_CONNECTED);
				} else if (mState == STATE.WRITE_CONNECTED) {
					setState(STATE.WRITE_CONNECTED);
				}
			}
		});
		// Ends the transfer with the success flag, reloads the displayed data and chooses the next
		// step. After the first read this is a silent settings write. After that, and after every
		// later read, it is the delete prompt.
		final boolean succeeded = success;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mState == STATE.READ_CONNECTED) {
					setState(STATE.READ_DONE, succeeded);
				} else if (mState == STATE.WRITE_CONNECTED) {
					setState(STATE.WRITE_DONE, succeeded);
				}
				// updateTopData runs even on a failed transfer, so the views show whatever records
				// are stored.
				updateTopData();

				if (CONFIGURE_ON_CONNECT) {
					trySettingsUpdate(true);
				} else {
					showAskDeleteDialog();
				}

			}
		});
	}

	@Override
	public void onSettingsWritten(final boolean success) {
		final boolean succeeded = success;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only a write started through a non-silent trySettingsUpdate reaches
				// WRITE_CONNECTED and is closed here.
				if (mState == STATE.WRITE_CONNECTED) {
					setState(STATE.WRITE_DONE, succeeded);
				}
			}
		});
	}

	@Override
	public void onConnectionStateChange(final int conn) {
		final FitbandFragment fragment = this;
		// The callback can come from the Bluetooth stack's thread, while the views and the Handler
		// below need the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (conn) {
				// The data-read listener is added on every connect. A CONNECTING state moves to
				// its CONNECTED state, and other states are left as they are.
				case BluetoothProfile.STATE_CONNECTED: {
					kkBFAFitbandBLE peripheral = mBluetoothManager
							.getPeripheral();
					peripheral.addOnDataReadListener(fragment);
					if (mState == STATE.READ_CONNECTING) {
						setState(STATE.READ_CONNECTED);
					} else if (mState == STATE.WRITE_CONNECTING) {
						setState(STATE.WRITE_CONNECTED);
					}
				}
					break;
				// The listener is removed because the peripheral may be replaced on reconnect.
				// What follows depends on the tries left.
				case BluetoothProfile.STATE_DISCONNECTED:
					kkBFAFitbandBLE peripheral = mBluetoothManager
							.getPeripheral();
					peripheral.removeOnDataReadListener(fragment);

					// retry after a short delay until the tries are used up
					if (mTryCount > 0 && !mIsLeaving) {
						// For example, with MAX_RECONNECT_TRIES at 6 and no reset, six disconnects
						// each schedule a retry and the seventh gives up. The retry is a new
						// tryReadAll, never a settings write.
						--mTryCount;
						// The old link is closed before the new connect, which waits 1000 ms.
						mBluetoothManager.disconnectDevice();
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!mIsLeaving)
									tryReadAll();
							}
						}, 1000);
					} else {
						// Clearing the device also restores mTryCount through setDevice. It does
						// not start a read, because setDevice skips that for null.
						setDevice(null);
						setState(STATE.DISCONNECTED);
					}
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Zero pixel offset means the page has come to rest, so the totals are summed once per
		// settled page rather than on each scroll frame.
		if (positionOffsetPixels == 0) {
			// page switched to new one, which is currently fully visible
			updateFitbandBottomData(position);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// new page selected - update timespan text
		updateTimeSpanTextView(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Shorthand for a successful step. The flag matters only for READ_DONE.
	 */
	public void setState(STATE state) {
		setState(state, true);
	}

	/**
	 * Stores the state and updates the status text. The scan button shows the scan icon only in
	 * DISCONNECTED, and the cancel icon in every other state.
	 */
	public void setState(STATE state, boolean success) {
		mState = state;
		boolean scanOrCancel = true;
		if (state == STATE.READY) {
			mTVConnectionState.setText(getString(R.string.device_connected));
		}
		// READY and WRITE_DONE are handled by separate if statements and show the connected text.
		// The chain in between covers the remaining states.
		if (state == STATE.DISCONNECTED) {
			mTVConnectionState.setText(getString(R.string.device_disconnected));
			scanOrCancel = false;
		} else if (state == STATE.READ_CONNECTING) {
			mTVConnectionState.setText(getString(R.string.device_connecting));
		} else if (state == STATE.WRITE_CONNECTING) {
			mTVConnectionState.setText(getString(R.string.device_connecting));
		} else if (state == STATE.READ_CONNECTED) {
			mTVConnectionState
					.setText(getString(R.string.device_downloading));
		} else if (state == STATE.WRITE_CONNECTED) {
			mTVConnectionState.setText(getString(R.string.device_configuring));
		}
		else if (state == STATE.READ_DONE) {
			mTVConnectionState
					.setText(success ? getString(R.string.device_download_success)
							: getString(R.string.device_download_fail));
			updateTopData();
		}
		if (state == STATE.WRITE_DONE) {
			mTVConnectionState.setText(getString(R.string.device_connected));
		} 
		if (scanOrCancel) {
			mBtnScan.setImageResource(R.drawable.btn_scan_cancel);
		} else {
			mBtnScan.setImageResource(R.drawable.btn_scan);
		}

		mTVConnectionState.invalidate();
		mTVConnectionState.postInvalidate();
	}

	/**
	 * Reloads the current category's records, switches to the day tab, pages to now, and fills the
	 * calorie total and goal percentage at the top.
	 */
	private void updateTopData() {
		refreshRecords();
		onTabButtonClicked(mBtnDay);
		pageToCurrentTime();

		// A negative value from the data helper means there is no value, and it is shown as a
		// dash.
		long calories = FitbandDataHelper.getLastDailyCalories();
		float fbp = FitbandDataHelper.getCalorieGoalPercent();
		if (fbp < 0)
			mPercentValue.setText("-");
		else
			mPercentValue.setText(String.format("%.0f%%", fbp * 100));
		// The percent is a fraction times 100 with no decimals. For example, 0.756 gives 75.6,
		// shown as "76%".
		if (calories < 0)
			mCalorieValue.setText("-");
		else
			mCalorieValue.setText(String.format("%d", calories));
		mCalorieValue.invalidate();
		mCalorieValue.postInvalidate();
		mPercentValue.invalidate();
		mPercentValue.postInvalidate();
	}

	/**
	 * Acts on the profile's delete-after-transfer choice. "never" keeps the data, "always" clears
	 * the band without asking, and any other value asks in a dialog.
	 */
	private void showAskDeleteDialog() {
		// The value is compared with equals, so a null setting would throw here.
		String del = ARApplication.mActiveProfile.fitband_delete_after_transfer;
		if (del.equals("never")) {
			return;
		} else if (del.equals("always")) {
			if ((mBluetoothManager != null)
					&& (mBluetoothManager.getPeripheral() != null)) {
				kkBFAFitbandBLE peripheral = mBluetoothManager
						.getPeripheral();
				peripheral.clearDataOnDevice();
			}
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_msg_delete_all_read).setTitle(
				R.string.dialog_title_delete_all_read);
		// Not cancelable, so the dialog closes only through one of its two buttons.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// do delete
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if ((mBluetoothManager != null)
										&& (mBluetoothManager.getPeripheral() != null)) {
									kkBFAFitbandBLE peripheral = mBluetoothManager
											.getPeripheral();
									peripheral.clearDataOnDevice();
								}
							}
						});
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Only the activity category shows targets. The profile's daily targets are scaled to the
	 * period length.
	 */
	private void updateTargetValues(STATS_STATE statsState) {
		if (current_category == FITBAND_INFO_CATEGORY.ACTIVITY) {
			int tcal = ARApplication.mActiveProfile.target_calories;
			int tstep = ARApplication.mActiveProfile.target_steps;
			
			// A day keeps the daily value. A week is ×7, a month ×30 and a year ×365, so a 2000
			// kcal daily target shows 14000 for a week and 730000 for a year.
			if ((statsState != STATS_STATE.GRAPH_DAY) && (statsState != STATS_STATE.STATS_DAY)) {
				if ((statsState == STATS_STATE.GRAPH_WEEK) || (statsState == STATS_STATE.STATS_WEEK)) {
					tcal *= 7;
					tstep *= 7;
				}
				else if ((statsState == STATS_STATE.GRAPH_MONTH) || (statsState == STATS_STATE.STATS_MONTH)) {
					tcal *= 30;
					tstep *= 30;
				}
				else if ((statsState == STATS_STATE.GRAPH_YEAR) || (statsState == STATS_STATE.STATS_YEAR)) {
					tcal *= 365;
					tstep *= 365;
				}
			}

			// The views are looked up through the activity and each is skipped if not found, so
			// the method does nothing harmful when the layout is not attached.
			TextView ccal = (TextView) getActivity().findViewById(R.id.fitband_activity_calories_target);
			if (ccal != null)
				ccal.setText("" + tcal);
			TextView cstep = (TextView) getActivity().findViewById(R.id.fitband_activity_steps_target);
			if (cstep != null)
				cstep.setText("" + tstep);			
		}
	}
	
	/**
	 * Sums the records shown on page pos for the current category and writes the totals below the
	 * pager.
	 */
	private void updateFitbandBottomData(int pos){
		DecimalFormat dfd = new DecimalFormat();
		DecimalFormat dfs = new DecimalFormat();

		// Up to two decimals, shown with the locale's decimal separator.
		dfd.applyPattern("##.##");
		dfs.applyPattern("##.##");

		// The targets are refreshed first, so they follow the stats state even when the page has
		// no fragment yet.
		updateTargetValues(mCurrentStatsState);

		// The page fragment may not exist yet, for example before the pager has built that page.
		// Then the totals are left unchanged.
		GraphFragmentFitband graphFragment = (GraphFragmentFitband) mPagerAdapter.getCurrentGraphFragment(pos);
		if (graphFragment == null)
			return;
		ArrayList records = graphFragment.getRelevantRecords();

		// Activity records are summed field by field. The long values are narrowed into int
		// calories and steps by the compound assignment.
		if (current_category == FITBAND_INFO_CATEGORY.ACTIVITY) {
			int calories = 0;
			int steps = 0;
			float distance = 0;
			if (records != null) {
				for (int i = 0; i < records.size(); i++) {
					calories += ((kkBFADataCollection) records.get(i))
							.getData(
									kkBFADailyDataHelper.DB_FIELDS.calories.name()).getLongData();
					steps += ((kkBFADataCollection) records.get(i))
							.getData(kkBFADailyDataHelper.DB_FIELDS.steps.name()).getLongData();
					distance += ((kkBFADataCollection) records.get(i))
							.getData(
									kkBFADailyDataHelper.DB_FIELDS.distance.name())
							.getLongData();
				}
			}

			((TextView) getActivity().findViewById(
					R.id.fitband_activity_calories)).setText("" + calories);
			((TextView) getActivity().findViewById(
					R.id.fitband_activity_steps)).setText("" + steps);

			// Negative sums are shown as zero.
			if (distance < 0)
				distance = 0;

			// meters to kilometers
			distance = distance * 0.001f;

			// Cuts the distance down to one decimal place without rounding. For example, 12345 m
			// becomes 12.345 km, then 123 tenths, shown as 12.3.
			distance = ((int) (distance * 10)) * 0.1f;

			((TextView) getActivity().findViewById(
					R.id.fitband_activity_distance)).setText(""
					+ dfd.format(distance)
					+ " "
					+ getString(R.string.footpod_metrics));
		} else if (current_category == FITBAND_INFO_CATEGORY.SLEEP) {
			// Sleep fields are summed as minutes. Total sleep counts deep and light sleep only,
			// without wake time.
			long deep = 0;
			long light = 0;
			long wake = 0;
			long total_sleep = 0;
			if (records != null) {
				for (int i = 0; i < records.size(); i++) {
					deep += (int) ((kkBFADataCollection) records.get(i))
							.getData(
									kkBFASleepDataHelper.DB_FIELDS.deepsleep.name())
							.getLongData();
					light += (int) ((kkBFADataCollection) records.get(i))
							.getData(
									kkBFASleepDataHelper.DB_FIELDS.lightsleep.name())
							.getLongData();
					wake += (int) ((kkBFADataCollection) records.get(i))
							.getData(
									kkBFASleepDataHelper.DB_FIELDS.wakeup.name())
							.getLongData();
				}
			}

			total_sleep = deep + light;

			int hours, minutes;

			// Minutes are split into hours and the remainder. For example, 135 min gives 2h 15min.
			hours = (int) deep / 60;
			minutes = ((int) deep) - (60 * hours);

			((TextView) getActivity().findViewById(R.id.fitband_sleep_deep))
					.setText("" + hours + "h " + minutes + "min");

			hours = (int) light / 60;
			minutes = ((int) light) - (60 * hours);
			((TextView) getActivity().findViewById(R.id.fitband_sleep_light))
					.setText("" + hours + "h " + minutes + "min");

			hours = (int) wake / 60;
			minutes = ((int) wake) - (60 * hours);
			((TextView) getActivity().findViewById(R.id.fitband_sleep_awake))
					.setText("" + hours + "h " + minutes + "min");

			hours = (int) total_sleep / 60;
			minutes = ((int) total_sleep) - (60 * hours);
			((TextView) getActivity().findViewById(R.id.fitband_sleep_sleep))
					.setText("" + hours + "h " + minutes + "min");
		} else {// training

			// Anything not ACTIVITY or SLEEP lands in this branch. Distance and average speed are
			// read as double values, the other fields as long.
			int calories = 0;
			int steps = 0;
			float distance = 0;
			int duration = 0;
			float avg_speed = 0;
			int num_items = 0;
			if (records != null) {
				for (int i = 0; i < records.size(); i++) {
					calories += ((kkBFADataCollection) records.get(i))
							.getData(
									kkBFAExerciseDataHelper.DB_FIELDS.calories.name())
							.getLongData();
					steps += ((kkBFADataCollection) records.get(i))
							.getData(kkBFAExerciseDataHelper.DB_FIELDS.steps.name())
							.getLongData();
					distance += ((kkBFADataCollection) records.get(i))
							.getData(
									kkBFAExerciseDataHelper.DB_FIELDS.distance.name())
							.getDoubleData();
					duration += ((kkBFADataCollection) records.get(i))
							.getData(
									kkBFAExerciseDataHelper.DB_FIELDS.duration.name())
							.getLongData();
					avg_speed += ((kkBFADataCollection) records.get(i))
							.getData(
									kkBFAExerciseDataHelper.DB_FIELDS.avg_speed.name())
							.getDoubleData();
					num_items++;
				}
			}

			((TextView) getActivity().findViewById(
					R.id.fitband_exercise_calories)).setText("" + calories);
			((TextView) getActivity().findViewById(
					R.id.fitband_exercise_steps)).setText("" + steps);

			int hours, minutes;

			// The duration is in seconds. For example, 3725 s gives 1h, and 125 s left over gives
			// 2min; the remaining seconds are dropped.
			hours = duration / 3600;
			minutes = (duration - hours * 3600) / 60;

			if (num_items > 0) {
				// This is the plain mean of the records' average speeds, not weighted by duration,
				// cut down to one decimal. For example, 12.0 and 13.0 give 12.5.
				avg_speed = (int) (avg_speed / num_items * 10) / 10.0f;
			}
			((TextView) getActivity().findViewById(
					R.id.fitband_exercise_avg_speed)).setText(""
					+ dfs.format(avg_speed) + " km/h");

			float avg_pace = 0;
			if (avg_speed > 0) {
				// Pace in minutes per km is 60 divided by speed, kept as decimal minutes and cut
				// down to one decimal. For example, 12.5 km/h gives 4.8 min/km. At zero speed the
				// pace stays 0.
				avg_pace = 3600.0f / avg_speed / 60.0f;
				avg_pace = (int) (avg_pace * 10) / 10.0f;
			}

			((TextView) getActivity().findViewById(
					R.id.fitband_exercise_avg_pace)).setText(""
					+ dfs.format(avg_pace) + " min/km");
			((TextView) getActivity().findViewById(
					R.id.fitband_exercise_duration)).setText("" + hours
					+ "h " + minutes + "min");

			// The exercise distance is shown as summed, with no conversion and no truncation,
			// formatted to at most two decimals.
			if (distance < 0)
				distance = 0;

			((TextView) getActivity().findViewById(
					R.id.fitband_exercise_distance)).setText(""
					+ dfd.format(distance) + " "
					+ getString(R.string.footpod_metrics));
		}
	}

	/**
	 * Called, when one of the tab buttons (day / week / month / year) was
	 * clicked
	 * 
	 * @param b
	 *            button, that was pressed
	 */
	protected void onTabButtonClicked(Button b) {
		// Only the pressed tab stays activated.
		mBtnDay.setActivated(false);
		mBtnWeek.setActivated(false);
		mBtnMonth.setActivated(false);
		mBtnYear.setActivated(false);

		b.setActivated(true);

		// graph is fixed to true here, so this method always chooses GRAPH_ states and never
		// STATS_ states.
		boolean graph = true;

		if (b == mBtnDay) {
			// The day graph allows only pace (2) or speed (5), so any other exercise selection
			// falls back to pace before the day state is applied.
			if (current_exercise_graph_selection != 2)
				if (current_exercise_graph_selection != 5)
					current_exercise_graph_selection = 2;
			if (graph) {
				setStatsState(AbstractDeviceFragment.STATS_STATE.GRAPH_DAY);
			} else {
				setStatsState(AbstractDeviceFragment.STATS_STATE.STATS_DAY);
			}
		} else if (b == mBtnWeek) {
			if (graph) {
				setStatsState(AbstractDeviceFragment.STATS_STATE.GRAPH_WEEK);
			} else {
				setStatsState(AbstractDeviceFragment.STATS_STATE.STATS_WEEK);
			}
		} else if (b == mBtnMonth) {
			if (graph) {
				setStatsState(AbstractDeviceFragment.STATS_STATE.GRAPH_MONTH);
			} else {
				setStatsState(AbstractDeviceFragment.STATS_STATE.STATS_MONTH);
			}
		} else if (b == mBtnYear) {
			if (graph) {
				setStatsState(AbstractDeviceFragment.STATS_STATE.GRAPH_YEAR);
			} else {
				setStatsState(AbstractDeviceFragment.STATS_STATE.STATS_YEAR);
			}
		}

		// Both selections run after the new stats state, so the exercise buttons are enabled or
		// disabled for that state and the graphs are rebuilt. The time reset from setStatsState
		// above is kept.
		updateExerciseGraphSelection(current_exercise_graph_selection);
		updateActivityGraphSelection(current_activity_graph_selection);

		// Refreshes the targets after the selection updates, which do not change the stats state.
		updateTargetValues(mCurrentStatsState);
	}

	/**
	 * Changing the state through this override always pages back to the current time.
	 */
	@Override
	public void setStatsState(STATS_STATE newState) {
		setStatsState(newState, true);
	}

	/**
	 * Set a new stats-state. This will change the page adapter and reload the
	 * data.
	 * 
	 * @param newState
	 *            the new stats-state
	 * @param reset_time
	 *            whether to page back to the current time
	 */
	public void setStatsState(STATS_STATE newState, boolean reset_time) {
		// Nothing happens when the state is unchanged. This is why the callers first write INVALID
		// when they need a rebuild of the same state.
		if (mCurrentStatsState != newState) {
			super.setStatsState(newState);
			// invalidate pager adapter
			mPagerAdapter.setStatsState(mCurrentStatsState);
			// Invalidation is posted, so the redraw happens on a later frame.
			mViewPager.postInvalidate();

			// The label shows today at once, and pageToCurrentTime then replaces it with the
			// heading of the page it selects.
			if (reset_time) {
				mTVTimeSpan.setText(getString(R.string.today));
				pageToCurrentTime();
			}
		}
	}

	/**
	 * Loads the current category's records for the active profile. The list is also stored in the
	 * adapter's static field, where its page fragments read it.
	 */
	private void refreshRecords() {
		mRecords = FitbandDataHelper.loadAllForProfile(current_category,
				ARApplication.mActiveProfile.id);
		// A null result is stored as well and only logged, so the pager then has no records to
		// show.
		StatsGraphPagerAdapterFitband.mRecords = mRecords;
		if (mRecords == null)
			Log.e(TAG, "refreshRecords(): Error loading records for "
					+ ARApplication.mActiveProfile.id);
	}
}
