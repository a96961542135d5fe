/*
 * Draws fitness-band bar charts for one time span (day, week, month or year) onto the inherited
 * canvas, then labels the value axis on the left and the time axis along the bottom. drawValues
 * creates the paints and, by the chosen category, calls the activity, sleep or exercise drawer.
 * Week, month and year views first merge records into one bucket per day-sized segment; day views
 * plot hourly values, workouts or the phases of the last sleep record. Each drawer stores its
 * scale maximum in a field (max_activity, max_sleep or max_exercise), and drawValueAxis reads that
 * same field, so the labels match the bars only after a drawer has run with the same selection.
 * Record timestamps are in seconds and are multiplied by 1000 before they are compared with the
 * millisecond span fields.
 */
package com.garberen.deviceFragments;

import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Pair;

import com.garberen.ARApplication;
import com.garberen.data.Settings;
import com.garberen.deviceFragments.AbstractDeviceFragment.STATS_STATE;
import com.garberen.deviceFragments.FitbandFragment.FITBAND_INFO_CATEGORY;

import de.zalterix.arival.R;
import de.zalterix.arival.kkBFADailyDataHelper;
import de.zalterix.arival.kkBFADataCollection;
import de.zalterix.arival.kkBFAExerciseDataHelper;
import de.zalterix.arival.kkBFASleepDataHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Subclass of GraphFragment that supplies the fitband drawing hooks. The category and the two
 * selection indexes choose what those hooks draw and label.
 */
public class GraphFragmentFitband extends GraphFragment {

	/**
	 * Paints are created again on every drawValues call, before any drawer uses them.
	 */
	Paint paint_daily, paint_sleep_awake, paint_sleep_light, paint_sleep_deep, paint_today;
	/**
	 * Sleep scale in milliseconds, 8 hours by default. A non-day sleep draw resets it to 8 hours
	 * and raises it to the longest record; the sleep axis labels read it.
	 */
	long max_sleep = (long)8 * 3600 * 1000;
	/**
	 * Activity scale top. Each activity draw recomputes it as the largest bucket value, rounded
	 * down to thousands, plus 1000.
	 */
	int max_activity = 1000;
	float max_speed = 10;
	/**
	 * Lowest average speed seen in pace mode, starting from 20. It is turned into the pace scale
	 * in drawFitbandExerciseRecords.
	 */
	float min_speed = (float) 20;
	/**
	 * Scale top for exercise bars and their labels. Its unit depends on the exercise selection:
	 * steps, kcal, distance, seconds, speed or minutes per unit.
	 */
	int max_exercise = 0;
	
	/**
	 * Picks which drawer drawFitbandRecords runs: ACTIVITY, SLEEP, or any other value for
	 * exercise.
	 */
	private FITBAND_INFO_CATEGORY current_category = FITBAND_INFO_CATEGORY.ACTIVITY;
	/**
	 * For the activity scale, 0 is calories, 2 is distance and any other value is steps.
	 */
	private int current_activity_graph_selection = 0;
	/**
	 * For exercise, 0 is steps, 1 calories, 3 distance, 4 duration, 5 speed, and 2 (the default)
	 * or any other value is pace.
	 */
	private int current_exercise_graph_selection = 2;
	
	

	public GraphFragmentFitband() {
		super();
	}

	/**
	 * Creates the fragment and hands the state, records and millisecond span to the base class
	 * through setDataAndTimeSpan.
	 */
	public static GraphFragmentFitband newInstance(STATS_STATE newState,
			ArrayList data, long beginMillis, long endMillis) {

		GraphFragmentFitband fragment = new GraphFragmentFitband();
		
		fragment.setDataAndTimeSpan(newState, data,
				beginMillis, endMillis);
		
		return fragment;
	}

	/**
	 * The setters only store the value; it takes effect at the next draw and label pass.
	 */
	public void setCategory(FITBAND_INFO_CATEGORY cat_) {
		current_category = cat_;
	}
	
	public void setActivityGraphSelection(int new_activity_graph_selection) {
		current_activity_graph_selection = new_activity_graph_selection;
	}
	
	public void setExerciseGraphSelection(int new_exercise_graph_selection) {
		current_exercise_graph_selection = new_exercise_graph_selection;
	}
	
	/**
	 * Builds the five fill paints from color resources, then draws the records for the current
	 * category.
	 */
	@Override
	protected void drawValues() {
		
		paint_daily = new Paint();
		paint_daily.setColor(getResources().getColor(R.color.bfa_dark_green));
		paint_daily.setStyle(Paint.Style.FILL);
		
		paint_sleep_awake = new Paint();
		paint_sleep_awake.setColor(getResources().getColor(R.color.grey));
		paint_sleep_awake.setStyle(Paint.Style.FILL);
		
		paint_sleep_light = new Paint();
		paint_sleep_light.setColor(getResources().getColor(R.color.bfa_light_blue));
		paint_sleep_light.setStyle(Paint.Style.FILL);
		
		paint_sleep_deep = new Paint();
		paint_sleep_deep.setColor(getResources().getColor(R.color.bfa_dark_blue));
		paint_sleep_deep.setStyle(Paint.Style.FILL);
		
		paint_today = new Paint();
		paint_today.setColor(getResources().getColor(R.color.light_yellow));
		paint_today.setStyle(Paint.Style.FILL);
		
		drawFitbandRecords();
	}

	/**
	 * Shades the column that holds today, from the top of the canvas (y 0) down to the baseline,
	 * in week and month views only. It returns without drawing when today lies outside the shown
	 * span.
	 */
	private void drawToday(int minX, int maxX, int minY, int maxY) {
		// draw a light yellow box for today
        if(mCurrentGraphState == STATS_STATE.GRAPH_WEEK || mCurrentGraphState == STATS_STATE.GRAPH_MONTH) {
            Calendar my_cal = Calendar.getInstance();
            // Sets today's midnight in local time as the start bound.
            my_cal.set(Calendar.MINUTE, 0);
            my_cal.set(Calendar.HOUR_OF_DAY, 0);
            long today_start = my_cal.getTimeInMillis();
            my_cal.set(Calendar.MINUTE, 59);
            my_cal.set(Calendar.HOUR_OF_DAY, 23);
            my_cal.getTimeInMillis();
            long today_end = today_start - my_cal.getTimeZone().getOffset(today_start)/1000;
            today_end -= my_cal.getTimeZone().getOffset(today_end)/1000;
            // Draws nothing unless the whole of today falls inside mBeginMillis..mEndMillis.
            if(mBeginMillis > today_start || mEndMillis < today_end) {
                return;
            }
            // Uses noon, so the column found is today's column even if the day boundaries shift a
            // little.
            my_cal.set(Calendar.HOUR_OF_DAY, 12);
            Rect rect = getRectForTime(my_cal.getTimeInMillis(), minX, maxX);
            rect.bottom = minY;
            rect.top = 0;
            mCanvas.drawRect(rect, paint_today);
        }
	}
	
	
	/**
	 * Draws activity bars for calories, steps or distance. In the day view it draws hourly bars
	 * from the last record's array; in other views it draws one bar per merged day bucket.
	 */
	protected void drawFitbandDailyRecords() {
		
		// Sets the plot area. minY is the baseline pixel and y grows downward, so a bar of height
		// h runs from minY up to minY - h.
		int drawableAxisWidth = mCanvasWidth - mCanvasMarginHorizontal * 2;
		int drawableAxisHeight = mCanvasHeight - mCanvasMarginVertical * 2;
		int minX =  mCanvasMarginHorizontal;
		int maxX = minX + drawableAxisWidth;
		int minY = mCanvasHeight - mCanvasMarginVertical;
		int maxY = minY - drawableAxisHeight;
		
		
		// draw a light yellow box for today
		drawToday(minX, maxX, minY, maxY);
		
		// combine day values when necessary
		
		ArrayList virtualRecords;
		
		// For week, month and year, records are summed into buckets, each one segment long (span /
		// num_segments).
		if(mCurrentGraphState == STATS_STATE.GRAPH_WEEK || mCurrentGraphState == STATS_STATE.GRAPH_MONTH ||
				mCurrentGraphState == STATS_STATE.GRAPH_YEAR) {

			virtualRecords = new ArrayList<kkBFADataCollection>();
			
			kkBFADataCollection dayRecord = null;
			
			// The boundary starts one second before the span begins, so the first record always
			// opens a bucket.
			long maxTimeForCurrentDay = mBeginMillis - 1000;
			int num_segments = 7;
			
			if(mCurrentGraphState == STATS_STATE.GRAPH_MONTH) {
				// Finds the month length: go to the 1st, add a month, step back one day and read
				// the day. For February 2023 this gives 28.
				Calendar mycal = Calendar.getInstance();
		        // Set the calendar to the beginning of the month
				mycal.setTimeInMillis(mBeginMillis);
		        mycal.set(Calendar.DAY_OF_MONTH, 1);
		        mycal.add(Calendar.MONTH, 1);
		        mycal.add(Calendar.DATE, -1);
		        // Get the number of days in that month
		        num_segments = mycal.get(Calendar.DAY_OF_MONTH);
			} else if(mCurrentGraphState == STATS_STATE.GRAPH_YEAR) {
				num_segments = 365;
			}
			
			for(int i = 0; i < mRelevantRecords.size(); i++) {
				kkBFADataCollection record = (kkBFADataCollection)mRelevantRecords.get(i);
				
				// A record past the current boundary closes the open bucket and starts a new one,
				// dated by this record, with totals set to zero.
				if(record.getData("date_recorded").getLongData()*1000 > maxTimeForCurrentDay) {
					if(dayRecord != null) {
						virtualRecords.add(dayRecord);
					}
					dayRecord = new kkBFADataCollection();
					dayRecord.setData("date_recorded", record.getData("date_recorded").getLongData(), null);
					dayRecord.setData(kkBFADailyDataHelper.DB_FIELDS.calories.name(), 0L, null);
					dayRecord.setData(kkBFADailyDataHelper.DB_FIELDS.steps.name(), 0L, null);
					dayRecord.setData(kkBFADailyDataHelper.DB_FIELDS.distance.name(), 0L, null);
					// Moves the boundary forward by whole segments until it passes the record,
					// which skips empty segments. In a 7-day week each step is one day. Records
					// must be in ascending time order; an older record that arrives late is added
					// to the bucket that is open.
					while(record.getData("date_recorded").getLongData()*1000 > maxTimeForCurrentDay) {
						// add time segment we are dealing with here				
						maxTimeForCurrentDay += (mEndMillis - mBeginMillis) / num_segments;
					}
				} 
				
				// Adds this record's calories, steps and distance to the open bucket.
				if(dayRecord != null) {
					dayRecord.setData(kkBFADailyDataHelper.DB_FIELDS.calories.name(), dayRecord.getData(kkBFADailyDataHelper.DB_FIELDS.calories.name()).getLongData() + record.getData(kkBFADailyDataHelper.DB_FIELDS.calories.name()).getLongData(), null);
					dayRecord.setData(kkBFADailyDataHelper.DB_FIELDS.steps.name(), dayRecord.getData(kkBFADailyDataHelper.DB_FIELDS.steps.name()).getLongData() + record.getData(kkBFADailyDataHelper.DB_FIELDS.steps.name()).getLongData(), null);
					dayRecord.setData(kkBFADailyDataHelper.DB_FIELDS.distance.name(), dayRecord.getData(kkBFADailyDataHelper.DB_FIELDS.distance.name()).getLongData() + record.getData(kkBFADailyDataHelper.DB_FIELDS.distance.name()).getLongData(), null);
				}
				
			}
			// Adds the last open bucket, which the loop never closes.
			if(dayRecord != null) {
				virtualRecords.add(dayRecord);
			}
		} else {
			// just take the relevant records for this timespan
			virtualRecords = mRelevantRecords;
		}
		
		// The scale never falls below 1000 before rounding.
		max_activity = 1000;
		
		for(int i = 0; i < virtualRecords.size(); i++) {
			
			if(current_activity_graph_selection == 0) {
				// calories
				if( ((kkBFADataCollection)virtualRecords.get(i)).getData(kkBFADailyDataHelper.DB_FIELDS.calories.name()).getLongData() > max_activity) {
					max_activity = (int)((kkBFADataCollection)virtualRecords.get(i)).getData(kkBFADailyDataHelper.DB_FIELDS.calories.name()).getLongData();
				}
			} else if(current_activity_graph_selection == 2) {
				// distance!
				if( ((kkBFADataCollection)virtualRecords.get(i)).getData(kkBFADailyDataHelper.DB_FIELDS.distance.name()).getLongData() > max_activity) {
					max_activity = (int)((kkBFADataCollection)virtualRecords.get(i)).getData(kkBFADailyDataHelper.DB_FIELDS.distance.name()).getLongData();
				}
			} else {
				// steps
				if( ((kkBFADataCollection)virtualRecords.get(i)).getData(kkBFADailyDataHelper.DB_FIELDS.steps.name()).getLongData() > max_activity) {
					max_activity = (int)((kkBFADataCollection)virtualRecords.get(i)).getData(kkBFADailyDataHelper.DB_FIELDS.steps.name()).getLongData();
				}
			}
		}
		
		// These int compound assignments truncate. 2345 becomes (int)2.345 = 2, then 2000, then
		// 3000. If every value is below 1000, the result is 2000.
		max_activity *= 0.001;
		max_activity *= 1000;
		max_activity += 1000;
			
		// start drawing
		
		float pixelsPerValue = (float) drawableAxisHeight / max_activity;
		
		// The day view plots only the last record in the span, one bar per hourly value in its
		// array.
		if(mCurrentGraphState == STATS_STATE.GRAPH_DAY) {
			// single day might have several entries
			if(virtualRecords.size() > 0) {
				// only the last record is drawn
				kkBFADataCollection record = (kkBFADataCollection) virtualRecords.get(virtualRecords.size()-1);
				StringBuilder data_array;
				
				if(current_activity_graph_selection == 0) {
					// calories
					data_array = record.getData(kkBFADailyDataHelper.DB_FIELDS.calories_array.name()).getStringData();
				} else if(current_activity_graph_selection == 2) {
					// distance!
					data_array = record.getData(kkBFADailyDataHelper.DB_FIELDS.distance_array.name()).getStringData();
				} else {
					// steps
					data_array = record.getData(kkBFADailyDataHelper.DB_FIELDS.step_array.name()).getStringData();
				}
				
				// Moves the record's timestamp back to 00:00 of its local day, so entry i lands in
				// hour i.
				long timestamp = record.getData("date_recorded").getLongData() * 1000;
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(timestamp);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				timestamp = cal.getTimeInMillis();
				
				// A missing, empty or malformed array gives an empty list, so no bars are drawn.
				ArrayList<Integer> data = readStepStringData(data_array.toString());
				for(int i = 0; i < data.size(); i++) {
					long count = data.get(i);
					
					Rect rect = getRectForTime(timestamp, minX, maxX);

					rect.bottom = minY;
					// With a 300-pixel plot and a scale of 3000, each unit is 0.1 pixels, so 1200
					// steps draws a 120-pixel bar.
					rect.top = (int)(minY - (count*pixelsPerValue));
					// The last hourly bar is stretched to the right edge of the plot.
					if(i == data.size()-1) rect.right = maxX;
					mCanvas.drawRect(rect, paint_daily);
					timestamp += (1 * 60 * 60 * 1000); // add 1 hour in ms
				}
			}	
		} else {
			
			// One bar per bucket, or per raw record, placed in the segment that holds its
			// date_recorded.
			for(int i = 0; i < virtualRecords.size(); i++) {
				kkBFADataCollection record = (kkBFADataCollection) virtualRecords.get(i);
				
				Rect rect = getRectForTime(record.getData("date_recorded").getLongData() * 1000, minX, maxX);
				rect.bottom = minY;
				
				// In this loop, 0 draws calories, 1 steps and any other value distance.
				if(current_activity_graph_selection == 0) {
					// calories
					rect.top = (int)(minY - (record.getData(kkBFADailyDataHelper.DB_FIELDS.calories.name()).getLongData()*pixelsPerValue));
				} else if(current_activity_graph_selection == 1) {
					// steps
					rect.top = (int)(minY - (record.getData(kkBFADailyDataHelper.DB_FIELDS.steps.name()).getLongData()*pixelsPerValue));
				} else {
					// distance
					rect.top = (int)(minY - (record.getData(kkBFADailyDataHelper.DB_FIELDS.distance.name()).getLongData()*pixelsPerValue));
				}
				mCanvas.drawRect(rect, paint_daily);
			}
		}
		
	}
	
	/**
	 * Draws exercise bars for steps, calories, distance, duration, speed or pace. In week, month
	 * and year views the sessions are merged per segment and their average speeds are averaged. In
	 * the day view each session is placed within the window of that day's workouts.
	 */
	protected void drawFitbandExerciseRecords() {		
		int drawableAxisWidth = mCanvasWidth - mCanvasMarginHorizontal * 2;
		int drawableAxisHeight = mCanvasHeight - mCanvasMarginVertical * 2;

		int minX =  mCanvasMarginHorizontal;
		int maxX = minX + drawableAxisWidth;
		int minY = mCanvasHeight - mCanvasMarginVertical;
		int maxY = minY - drawableAxisHeight;

		
		// draw a light yellow box for today
		drawToday(minX, maxX, minY, maxY);
		
		boolean isday = (mCurrentGraphState == STATS_STATE.GRAPH_DAY);
		
		// combine day values when necessary
		
		ArrayList virtualRecords;

		if(mCurrentGraphState == STATS_STATE.GRAPH_WEEK || mCurrentGraphState == STATS_STATE.GRAPH_MONTH
				|| mCurrentGraphState == STATS_STATE.GRAPH_YEAR) {

			virtualRecords = new ArrayList<kkBFADataCollection>();
			
			kkBFADataCollection dayRecord = null;
			
			// num_items counts the records in the open bucket. Their summed avg_speed is divided
			// by it when the bucket closes.
			long maxTimeForCurrentDay = mBeginMillis - 1000;
			int num_items = 0;
			
			int num_segments = 7;
			
			if(mCurrentGraphState == STATS_STATE.GRAPH_MONTH) {
				Calendar mycal = Calendar.getInstance();
		        // Set the calendar to the beginning of the month
				mycal.setTimeInMillis(mBeginMillis);
		        mycal.set(Calendar.DAY_OF_MONTH, 1);
		        mycal.add(Calendar.MONTH, 1);
		        mycal.add(Calendar.DATE, -1);
		        // Get the number of days in that month
		        num_segments = mycal.get(Calendar.DAY_OF_MONTH);
			} else if(mCurrentGraphState == STATS_STATE.GRAPH_YEAR) {
				num_segments = 365;
			}
			
			for(int i = 0; i < mRelevantRecords.size(); i++) {
				kkBFADataCollection record = (kkBFADataCollection)mRelevantRecords.get(i);
				
				if(record.getData("date_recorded").getLongData()*1000 > maxTimeForCurrentDay) {
					if(dayRecord != null) {
						// Turns the summed speed into a mean. Sessions at 10 and 12 give 22 / 2 =
						// 11.
						if(num_items > 0) {
							// fix up average speed
							dayRecord.setData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed.name(), (float) dayRecord.getData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed.name()).getDoubleData() / (float) num_items, null);
						}
						virtualRecords.add(dayRecord);
					}
					// Starts a new bucket with zeroed totals and a reset record count.
					dayRecord = new kkBFADataCollection();
					num_items = 0;
					dayRecord.setData("date_recorded", record.getData("date_recorded").getLongData(), null);
					dayRecord.setData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed.name(), 0L, null);
					dayRecord.setData(kkBFAExerciseDataHelper.DB_FIELDS.steps.name(), 0L, null);
					dayRecord.setData(kkBFAExerciseDataHelper.DB_FIELDS.distance.name(), 0L, null);
					dayRecord.setData(kkBFAExerciseDataHelper.DB_FIELDS.duration.name(), 0L, null);
					dayRecord.setData(kkBFAExerciseDataHelper.DB_FIELDS.calories.name(), 0L, null);
					while(record.getData("date_recorded").getLongData()*1000 > maxTimeForCurrentDay) {
						// add time segment we are dealing with here				
						maxTimeForCurrentDay += (mEndMillis - mBeginMillis) / num_segments;
					}
				} 
				
				if(dayRecord != null) {
					// Speed and distance are added as doubles; steps, duration and calories as
					// longs.
					dayRecord.setData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed.name(), dayRecord.getData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed.name()).getDoubleData() + record.getData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed.name()).getDoubleData(), null);
					dayRecord.setData(kkBFAExerciseDataHelper.DB_FIELDS.steps.name(), dayRecord.getData(kkBFAExerciseDataHelper.DB_FIELDS.steps.name()).getLongData() + record.getData(kkBFAExerciseDataHelper.DB_FIELDS.steps.name()).getLongData(), null);
					dayRecord.setData(kkBFAExerciseDataHelper.DB_FIELDS.distance.name(), dayRecord.getData(kkBFAExerciseDataHelper.DB_FIELDS.distance.name()).getDoubleData() + record.getData(kkBFAExerciseDataHelper.DB_FIELDS.distance.name()).getDoubleData(), null);
					dayRecord.setData(kkBFAExerciseDataHelper.DB_FIELDS.duration.name(), dayRecord.getData(kkBFAExerciseDataHelper.DB_FIELDS.duration.name()).getLongData() + record.getData(kkBFAExerciseDataHelper.DB_FIELDS.duration.name()).getLongData(), null);
					dayRecord.setData(kkBFAExerciseDataHelper.DB_FIELDS.calories.name(), dayRecord.getData(kkBFAExerciseDataHelper.DB_FIELDS.calories.name()).getLongData() + record.getData(kkBFAExerciseDataHelper.DB_FIELDS.calories.name()).getLongData(), null);
					num_items ++;
				}
				
			}
			if(dayRecord != null) {
				if(num_items > 0) {
					// fix up average speed
					dayRecord.setData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed.name(), (float) dayRecord.getData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed.name()).getDoubleData() / (float) num_items, null);
				}
				virtualRecords.add(dayRecord);
			}
		} else {
			// just take the relevant records for this timespan
			virtualRecords = mRelevantRecords;
		}
		
		// Resets both scale trackers before each scan, so a previous selection's scale does not
		// carry over.
		min_speed = (float) 20;
		max_exercise = 0;
		
		// find the scale maximum for the selected value
		
		for(int i = 0; i < virtualRecords.size(); i++) {
			if(current_exercise_graph_selection == 0) {
				// steps
				if( ((kkBFADataCollection)virtualRecords.get(i)).getData(kkBFAExerciseDataHelper.DB_FIELDS.steps.name()).getLongData() > max_exercise) {
					// The scale is rounded only when a new maximum appears: 4321 steps becomes
					// 4000 + 1000 = 5000. Later values are compared with this rounded scale, so
					// 4800 does not change it.
					max_exercise = (int)((kkBFADataCollection)virtualRecords.get(i)).getData(kkBFAExerciseDataHelper.DB_FIELDS.steps.name()).getLongData();
					max_exercise /= 1000;
					max_exercise *= 1000;
					max_exercise += 1000;
				}
			} else if(current_exercise_graph_selection == 1) {
				// calories
				if( ((kkBFADataCollection)virtualRecords.get(i)).getData(kkBFAExerciseDataHelper.DB_FIELDS.calories.name()).getLongData() > max_exercise) {
					// Calories round to hundreds plus 100, so 456 becomes 500.
					max_exercise = (int)((kkBFADataCollection)virtualRecords.get(i)).getData(kkBFAExerciseDataHelper.DB_FIELDS.calories.name()).getLongData();
					max_exercise /= 100;
					max_exercise *= 100;
					max_exercise += 100;
				}				
			} else if(current_exercise_graph_selection == 3) {
				// distance
				if( ((kkBFADataCollection)virtualRecords.get(i)).getData(kkBFAExerciseDataHelper.DB_FIELDS.distance.name()).getDoubleData() > max_exercise) {
					// Distance is truncated to a whole number plus one, so 3.7 becomes 4.
					max_exercise = (int)((kkBFADataCollection)virtualRecords.get(i)).getData(kkBFAExerciseDataHelper.DB_FIELDS.distance.name()).getDoubleData();
					max_exercise++;
				}								
			} else if(current_exercise_graph_selection == 4) {
				// duration
				if( ((kkBFADataCollection)virtualRecords.get(i)).getData(kkBFAExerciseDataHelper.DB_FIELDS.duration.name()).getLongData() > max_exercise) {
					max_exercise = (int)((kkBFADataCollection)virtualRecords.get(i)).getData(kkBFAExerciseDataHelper.DB_FIELDS.duration.name()).getLongData();
					// duration is in seconds. The scale becomes whole hours in seconds, (hour + 1)
					// * 3600, with the full hours of the duration.
					int hour = max_exercise / (60*60);
					// For example, 5400 seconds gives hour 1 and a scale of 7200 seconds.
					max_exercise = (hour + 1)*60*60;
				}								
			} else if(current_exercise_graph_selection == 5) {
				// speed 
				if( ((kkBFADataCollection)virtualRecords.get(i)).getData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed.name()).getDoubleData()
						 > max_exercise) {
					// Speed is truncated plus one, so 12.6 becomes 13.
					max_exercise = (int)((kkBFADataCollection)virtualRecords.get(i)).getData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed.name()).getDoubleData();
					max_exercise++;
				}								
			} else {
				// pace
				if( ((kkBFADataCollection)virtualRecords.get(i)).getData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed.name()).getDoubleData() < min_speed) {
					min_speed = (float) ((kkBFADataCollection)virtualRecords.get(i)).getData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed.name()).getDoubleData();
				}
			}			
		}
		
		// Pace scale = 60 / min_speed minutes per unit, truncated plus one. min_speed 8 gives 7.5,
		// so the scale is 8. A minimum of zero or below keeps the default of 20.
		if(current_exercise_graph_selection == 2) {
			int max_pace = 20;
			
			if(min_speed > 0) {
				float max_pace_f = 60*60 / min_speed / 60;
				max_pace = (int)(max_pace_f + 1);
			}
			
			max_exercise = max_pace;
			
		}
		
		// start drawing
		
		float pixelsPerValue = (float) drawableAxisHeight / max_exercise;
		
		// In the day view, the x axis runs from the first session's start to the last session's
		// end, not over the whole day.
		long begin0 = 0, end0 = 0;
		
		if(isday == true && virtualRecords.size() > 0) {
			begin0 = ((kkBFADataCollection)virtualRecords.get(0)).getData("date_recorded").getLongData()*1000;
			end0 = ((kkBFADataCollection)virtualRecords.get(virtualRecords.size()-1)).getData("date_recorded_end").getLongData()*1000;
		}
		
		for(int i = 0; i < virtualRecords.size(); i++) {
			kkBFADataCollection record = (kkBFADataCollection) virtualRecords.get(i);
			
			Rect rect;
			
			long begin = record.getData("date_recorded").getLongData()*1000;
				
			if(isday == true) {
				// Day view: the session window is split into 24 columns. Other views use the
				// span's segments.
				rect = getRectForTimeExercise(begin, minX, maxX, begin0, end0);
			} else {		
				rect = getRectForTime(begin, minX, maxX);
			}
			rect.bottom = minY;
			
			if(current_exercise_graph_selection == 0) {
				// instead steps
				rect.top = (int)(minY - (record.getData(kkBFAExerciseDataHelper.DB_FIELDS.steps.name()).getLongData()*pixelsPerValue));
			} else if(current_exercise_graph_selection == 1) {
				// instead calories
				rect.top = (int)(minY - ((record.getData(kkBFAExerciseDataHelper.DB_FIELDS.calories.name()).getLongData()) * pixelsPerValue));
			} else if(current_exercise_graph_selection == 3) {
				// instead distance
				rect.top = (int)(minY - ((record.getData(kkBFAExerciseDataHelper.DB_FIELDS.distance.name()).getDoubleData()) * pixelsPerValue));
			} else if(current_exercise_graph_selection == 4) {
				// instead duration
				rect.top = (int)(minY - ((record.getData(kkBFAExerciseDataHelper.DB_FIELDS.duration.name()).getLongData()) * pixelsPerValue));
			} else if(current_exercise_graph_selection == 5) {
				// instead speed
				rect.top = (int)(minY - ((record.getData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed.name()).getDoubleData()) * pixelsPerValue));
			} else {
				// else pace
				float avg_speed = (float) record.getData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed.name()).getDoubleData();
				// Pace is 60 / speed minutes per unit; speed 10 gives 6. A speed of zero or below
				// draws a zero-height bar instead of dividing by zero.
				float avg_pace = 0;
				if(avg_speed > 0) {
					avg_pace = (float) 60*60 / avg_speed / 60; 
				}
				rect.top = (int)(minY - (avg_pace * pixelsPerValue));
			}

			mCanvas.drawRect(rect, paint_daily);
		}
		
	}

	/**
	 * Draws sleep. Outside the day view, each record's phases are stacked into a column whose
	 * height is the phase duration. In the day view, the last record's phases are laid left to
	 * right over its own start-to-end time, with a height fixed by sleep level.
	 */
	protected void drawFitbandSleepRecords() {
		int drawableAxisWidth = mCanvasWidth - mCanvasMarginHorizontal * 2;
		int drawableAxisHeight = mCanvasHeight - mCanvasMarginVertical * 2;

		int minX =  mCanvasMarginHorizontal;
		int maxX = minX + drawableAxisWidth;
		int minY = mCanvasHeight - mCanvasMarginVertical;
		int maxY = minY - drawableAxisHeight;
		
		// last_pos is the stacking cursor in pixels. last_date starts as the current time, so the
		// first record is compared with today.
		int last_pos = minY;
		Calendar last_date = Calendar.getInstance();
		Calendar current_date = Calendar.getInstance();
	
		ArrayList virtualRecords;

		if(mCurrentGraphState != STATS_STATE.GRAPH_DAY) {
			drawToday(minX, maxX, minY, maxY);

			virtualRecords = mRelevantRecords;
			
			// The scale is the longest end-minus-start span, but at least 8 hours. A 9.5-hour
			// night makes the scale 9.5 hours.
			max_sleep = (long)8 * 3600 * 1000;
			
			for(int i = 0; i < virtualRecords.size(); i++) {
				kkBFADataCollection record = (kkBFADataCollection)virtualRecords.get(i);
				long sleep_length = (record.getData("date_recorded_end").getLongData() - record.getData("date_recorded").getLongData())*1000;
				if(sleep_length > max_sleep) {
					max_sleep = sleep_length;
				}
			}

			float pixelsPerValue = (float) drawableAxisHeight / max_sleep;
			
			for(int i = 0; i < virtualRecords.size(); i++) {
				kkBFADataCollection record = (kkBFADataCollection)virtualRecords.get(i);
				
				Rect rect = getRectForTime(record.getData("date_recorded").getLongData() * 1000, minX, maxX);
				current_date.setTimeInMillis(record.getData("date_recorded").getLongData() * 1000);

				// A new calendar date (day, month and year all compared) resets the stack to the
				// baseline. Records on the same date stack on top of each other.
				if(current_date.get(Calendar.DAY_OF_MONTH) != last_date.get(Calendar.DAY_OF_MONTH) ||
						current_date.get(Calendar.MONTH) != last_date.get(Calendar.MONTH) ||
						current_date.get(Calendar.YEAR) != last_date.get(Calendar.YEAR)) {
					last_pos = minY;
				}
				
				last_date.setTimeInMillis(record.getData("date_recorded").getLongData() * 1000);
				rect.bottom = last_pos;
			
				
				StringBuilder sleep_array = record.getData(kkBFASleepDataHelper.DB_FIELDS.sleepdata_array.name()).getStringData();
				ArrayList<Pair<Integer, Integer>> sleep_data = readSleepStringData(sleep_array.toString());
				
				if(sleep_data != null && sleep_data.size() > 0) {
					for(int j = 0; j < sleep_data.size(); j++) {
						rect.bottom = last_pos;
						// Converts phase minutes to milliseconds, then to pixels. last_pos is an
						// int, so each step truncates. With a 300-pixel plot and an 8-hour scale,
						// a 30-minute phase is 18.75 pixels, so 300 becomes 281.
						last_pos -= sleep_data.get(j).second*60*1000*pixelsPerValue;
						rect.top = last_pos;
						// Level 0 is deep, 1 light and 2 awake. Any other code still moves the
						// stack up but draws nothing.
						if(sleep_data.get(j).first == 0) {
							// sleep level 0 - deep
							mCanvas.drawRect(rect, paint_sleep_deep);
						} else if(sleep_data.get(j).first == 1) {
							// sleep level 1 - light
							mCanvas.drawRect(rect, paint_sleep_light);
						} else if(sleep_data.get(j).first == 2) {
							// sleep level 2 - awake
							mCanvas.drawRect(rect, paint_sleep_awake);
						}
					}
				}
				
			}
			
		} else {
			// just draw the last object
			if(mRelevantRecords.size() == 0) return;
			
			// The day view shows only the last record in the span.
			kkBFADataCollection record = (kkBFADataCollection)mRelevantRecords.get(mRelevantRecords.size()-1);
			
			Rect rect;
		
			
			StringBuilder sleep_array = record.getData(kkBFASleepDataHelper.DB_FIELDS.sleepdata_array.name()).getStringData();
			ArrayList<Pair<Integer, Integer>> sleep_data;
		
			long timestamp = 0;
	
			// A record that ends before it starts draws nothing.
			if(record.getData("date_recorded").getLongData() > record.getData("date_recorded_end").getLongData()) {
				// bizarre data error
				return;
			}
				
			sleep_data = readSleepStringData(sleep_array.toString());
			// timestamp adds up the durations of earlier phases, so each phase starts where the
			// previous one ended.
			for(int i = 0; i < sleep_data.size(); i++) {				
				long item_duration = (long)sleep_data.get(i).second * 60 * 1000;
				int item_type = sleep_data.get(i).first;
				// Each phase's x position and width are its share of the record's start-to-end
				// time.
				rect = getRectForSleepDayTime(record.getData("date_recorded").getLongData() * 1000 + timestamp, minX, maxX, record.getData("date_recorded").getLongData() * 1000, record.getData("date_recorded_end").getLongData() * 1000, item_duration);
				// The last phase is stretched to the right edge so pixel rounding leaves no gap.
				if(i == sleep_data.size() - 1) rect.right = maxX;
					
				timestamp += item_duration;
				
				rect.bottom = minY;
				
				// Height follows the level: deep fills the plot, light three quarters, awake half.
				// This matches the three day-view labels drawValueAxis places at the top, one
				// quarter down and halfway down.
				if(item_type == 0) {
					// sleep level 0 - deep
					rect.top = minY-drawableAxisHeight;
					mCanvas.drawRect(rect, paint_sleep_deep);
				} else if (item_type == 1){
					// sleep level 1 - light
					rect.top = (int)(minY - 0.75*((double)drawableAxisHeight));
					mCanvas.drawRect(rect, paint_sleep_light);		
				} else if (item_type == 2) {
					// sleep level 2 - awake					
					rect.top = (int)(minY - 0.5*((double)drawableAxisHeight));
					mCanvas.drawRect(rect, paint_sleep_awake);		
				}
				
			}
		}
	}
	
	/**
	 * Parses a JSON integer array such as "[0,120,340]" into a list. Text without outer brackets,
	 * or "[]", returns an empty list. A JSONException stops parsing and keeps the values already
	 * read.
	 */
	protected ArrayList<Integer> readStepStringData(String data_) {
		ArrayList<Integer> to_return = new ArrayList<Integer>();
		
		if(data_ == null || data_.length() < 2 || data_.equals("") || data_.equals("[]") || !data_.substring(0, 1).equals("[") ||
				!data_.substring(data_.length() - 1).equals("]")) {
			return to_return;
		}
		
        try {
            JSONArray json_array=new JSONArray(data_);

            for (int i=0; i<json_array.length(); i++) {
            	to_return.add(json_array.getInt(i));
            }            
        } catch (JSONException e) {
        
        }		
		
		
		return to_return;
	}
	
	/**
	 * Parses a JSON array of [level, minutes] pairs, such as "[[0,30],[1,45]]", into (0,30) and
	 * (1,45). Each element is read as a string and parsed again as an array. Elements that do not
	 * have exactly two entries are skipped. A JSONException keeps the pairs already read.
	 */
	protected ArrayList<Pair<Integer, Integer>> readSleepStringData(String data_) {
		ArrayList<Pair<Integer, Integer>> to_return = new ArrayList<Pair<Integer, Integer>>();
		
		if(data_ == null || data_.length() < 2 || data_.equals("") || data_.equals("[]") || !data_.substring(0, 1).equals("[") ||
				!data_.substring(data_.length() - 1).equals("]")) {
			return to_return;
		}
		
        try {
            JSONArray json_array=new JSONArray(data_);

            for (int i=0; i<json_array.length(); i++) {
            	String item = json_array.getString(i);
            	
                JSONArray item_array=new JSONArray(item);

                if(item_array == null || item_array.length() != 2) {
                	continue;
                }
                
                to_return.add(new Pair<Integer, Integer>(item_array.getInt(0), item_array.getInt(1)));
            }            
        } catch (JSONException e) {
        
        }		
		
		
		return to_return;
	}
	
	/**
	 * With no records in the span, nothing is drawn, not even the today highlight.
	 */
	protected void drawFitbandRecords() {
		
		if(mRelevantRecords.size() == 0) return;
		
		// draw depending on the fitband category
		if(current_category == FITBAND_INFO_CATEGORY.ACTIVITY) {
			// activity category
			drawFitbandDailyRecords();
		} else if(current_category == FITBAND_INFO_CATEGORY.SLEEP) {
			// sleep category
			drawFitbandSleepRecords();
		} else {
			// exercise category
			drawFitbandExerciseRecords();
		}
		
	}
		
	/**
	 * Same as the four-argument form with no column shift.
	 */
	protected Rect getRectForTime(long timeMillis, int minX, int maxX) {
		return getRectForTime(timeMillis, minX, maxX, 0);
	}
	
	/**
	 * Returns the column for a time: segment = elapsed / segment duration, truncated, then
	 * multiplied by the column width. Day view with a 480-pixel plot: columns are 20 pixels, and
	 * 3.5 hours in gives segment 3, so left = minX + 60 and right = left + 20. offset shifts the
	 * column by whole segments. Only left and right are set.
	 */
	protected Rect getRectForTime(long timeMillis, int minX, int maxX, int offset) {
		Rect rect = new Rect();
	
		long progressInCurrentTimeScale = timeMillis - mBeginMillis;
		float drawableAxisWidth = mCanvasWidth - mCanvasMarginHorizontal * 2;
		
		float segmentWidth = 0;
		long segmentDuration = 0;
		
		if(mCurrentGraphState == STATS_STATE.GRAPH_DAY) {
			segmentWidth = drawableAxisWidth / 24;
			segmentDuration = (mEndMillis - mBeginMillis) / 24;
		} else if(mCurrentGraphState == STATS_STATE.GRAPH_WEEK) {
			// 7 segments in a week
			segmentWidth = drawableAxisWidth / 7;			
			segmentDuration = (mEndMillis - mBeginMillis) / 7;
		} else if(mCurrentGraphState == STATS_STATE.GRAPH_MONTH) {
			Calendar mycal = Calendar.getInstance();
	        // Set the calendar to the beginning of the month
			mycal.setTimeInMillis(mBeginMillis);
	        mycal.set(Calendar.DAY_OF_MONTH, 1);
	        mycal.add(Calendar.MONTH, 1);
	        mycal.add(Calendar.DATE, -1);
	        // Get the number of days in that month
	        int daysInMonth = mycal.get(Calendar.DAY_OF_MONTH);
			segmentWidth = drawableAxisWidth / daysInMonth;
			// Month columns are one calendar day each, using the month length worked out from
			// mBeginMillis.
			segmentDuration = (mEndMillis - mBeginMillis) / daysInMonth;
		} else if(mCurrentGraphState == STATS_STATE.GRAPH_YEAR) {
			segmentWidth = drawableAxisWidth / 365;
			segmentDuration = (mEndMillis - mBeginMillis) / 365;
		}
		
		// Integer division puts a time exactly on a boundary into the later segment.
		int segment = (int) (progressInCurrentTimeScale / segmentDuration);
				
		rect.left = (int) (minX + segment * segmentWidth + offset * segmentWidth);
		rect.right = (int) (rect.left + segmentWidth);
		
		return rect;
	}
	
	/**
	 * Same column arithmetic, but measured across begin0..end0 instead of the span fields, and
	 * with no shift.
	 */
	protected Rect getRectForTimeExercise(long timeMillis, int minX, int maxX, long begin0, long end0) {
		Rect rect = new Rect();
	
		long progressInCurrentTimeScale = timeMillis - begin0;
		float drawableAxisWidth = mCanvasWidth - mCanvasMarginHorizontal * 2;
		
		float segmentWidth = 0;
		long segmentDuration = 0;
		float offset = 0;
		
		if(mCurrentGraphState == STATS_STATE.GRAPH_DAY) {
			segmentWidth = drawableAxisWidth / 24;
			segmentDuration = (end0 - begin0) / 24;
		} else if(mCurrentGraphState == STATS_STATE.GRAPH_WEEK) {
			segmentWidth = drawableAxisWidth / 7;			
			segmentDuration = (end0 - begin0) / 7;
		} else if(mCurrentGraphState == STATS_STATE.GRAPH_MONTH) {
			Calendar mycal = Calendar.getInstance();
	        // Set the calendar to the beginning of the month
			mycal.setTimeInMillis(begin0);
	        mycal.set(Calendar.DAY_OF_MONTH, 1);
	        mycal.add(Calendar.MONTH, 1);
	        mycal.add(Calendar.DATE, -1);
	        // Get the number of days in that month
	        int daysInMonth = mycal.get(Calendar.DAY_OF_MONTH);
			segmentWidth = drawableAxisWidth / daysInMonth;
			segmentDuration = (end0 - begin0) / daysInMonth;
		} else if(mCurrentGraphState == STATS_STATE.GRAPH_YEAR) {
			segmentWidth = drawableAxisWidth / 365;
			segmentDuration = (end0 - begin0) / 365;
		}
		
		int segment = (int) (progressInCurrentTimeScale / segmentDuration);
				
		rect.left = (int) (minX + segment * segmentWidth + offset * segmentWidth);
		rect.right = (int) (rect.left + segmentWidth);
		
		return rect;
	}
	
	
	/**
	 * Maps a time and a duration within left..right proportionally onto the plot width. On an
	 * 8-hour record with a 480-pixel plot, a phase starting 2 hours in and lasting 30 minutes gets
	 * offset 120 and width 30.
	 */
	protected Rect getRectForSleepDayTime(long timeMillis, int minX, int maxX, long left, long right, long width) {
		Rect rect = new Rect();
	
		long progressInCurrentTimeScale = timeMillis - left;
		long full_duration = right - left;
		float drawableAxisWidth = mCanvasWidth - mCanvasMarginHorizontal * 2;
		
		float offset = (float) progressInCurrentTimeScale * drawableAxisWidth / full_duration;
		float column_width = (float) width * drawableAxisWidth / full_duration;
				
		rect.left = (int) (minX + offset);
		rect.right = (int) (rect.left + column_width);
		
		return rect;
	}
	
	/**
	 * Returns the kilometre or mile label, according to the unit setting.
	 */
	public static String getMetricString() {
		  if(Settings.getInstance().unitsMetric) {
		      return ARApplication.getContext().getString(R.string.length_km);
		  } else {
		      return ARApplication.getContext().getString(R.string.length_mi);
		  }
	}

	/**
	 * Draws four right-aligned labels, 10 pixels left of the plot, at the top and at one, two and
	 * three quarters down. The top slot often holds a unit name instead of a number. Values are
	 * read from the scale fields the drawers last set.
	 */
	@Override
	protected void drawValueAxis() {
		int axis_text_offset = 10;
		
		int drawableAxisHeight = mCanvasHeight - mCanvasMarginVertical * 2;
		
		mPaintAxesText.setTextAlign(Paint.Align.RIGHT);
		String text;
		
		int segmentHeight = drawableAxisHeight / 4;
		
		Rect bounds = new Rect();
		int currentY;
	
		if(current_category == FITBAND_INFO_CATEGORY.ACTIVITY) {
			// activity
			
			for(int i = 0; i < 4; i++) {
				// bounds is empty for the first label, so it gets no half-height shift. Later
				// labels use the bounds of the label measured just before.
				currentY = (segmentHeight) * i			
				+ (bounds.height() / 2) + mCanvasMarginVertical;
				
				// The top slot shows a unit (kcal or the distance unit) unless the selection is 1,
				// which gets a number there.
				if(i == 0 && current_activity_graph_selection != 1) {
					// draw in small font
					String add_text;
					
					if(current_activity_graph_selection == 0) {
						// calories
						add_text = getResources().getString(R.string.log_kcal);
					} else {
						// distance
						add_text = getMetricString();
					}
					
					mPaintAxesAdditionalText.setTextAlign(Paint.Align.RIGHT);
					mPaintAxesAdditionalText.getTextBounds(add_text, 0, add_text.length(), bounds);

					mCanvas.drawText(
							add_text,
							mCanvasMarginHorizontal - axis_text_offset,
							currentY,
							mPaintAxesAdditionalText);

				} else {
					if(current_activity_graph_selection != 2) {
						// A scale of 3000 gives labels 2250, 1500 and 750 for i = 1 to 3.
						text = "" + (max_activity - (int)(max_activity*0.25)*i);
					} else {
						// Distance is shown in thousandths, truncated to one decimal. A scale of
						// 3000 gives 2250 × 0.001 = 2.25, shown as 2.2.
						float d = (float)max_activity * 0.25f;
						d *= (float)i;
						d = ((float)max_activity - d) * 0.001f;
						d = ((int)(d * 10.0f)) / 10.0f;
						text = "" + d;
					}
					
					mPaintAxesText.getTextBounds(text, 0, text.length(), bounds);
	
					mCanvas.drawText(
							text,
							mCanvasMarginHorizontal - axis_text_offset,
							currentY,
							mPaintAxesText);
					
				}
			}
		} else if(current_category == FITBAND_INFO_CATEGORY.SLEEP) {
			// The sleep day view labels the three level heights used by the bars, not numbers.
			if(mCurrentGraphState == STATS_STATE.GRAPH_DAY) {
				currentY = segmentHeight * 0 + bounds.height() / 2	+ mCanvasMarginVertical;
				text = getResources().getString(R.string.str_fitband_deep_graph);
				mPaintAxesText.getTextBounds(text, 0, text.length(), bounds);
				mCanvas.drawText(text, mCanvasMarginHorizontal - axis_text_offset, currentY, mPaintAxesText);
				
				currentY = segmentHeight * 1 + bounds.height() / 2	+ mCanvasMarginVertical;
				text = getResources().getString(R.string.str_fitband_light_graph);
				mPaintAxesText.getTextBounds(text, 0, text.length(), bounds);
				mCanvas.drawText(text, mCanvasMarginHorizontal - axis_text_offset, currentY, mPaintAxesText);
				
				currentY = segmentHeight * 2 + bounds.height() / 2	+ mCanvasMarginVertical;
				text = getResources().getString(R.string.str_fitband_awake_graph);
				mPaintAxesText.getTextBounds(text, 0, text.length(), bounds);
				mCanvas.drawText(text, mCanvasMarginHorizontal - axis_text_offset, currentY, mPaintAxesText);
			} else {		
			// sleep
			for(int i = 0; i < 4; i++) {
				currentY = (segmentHeight) * i
				+ (bounds.height() / 2) + mCanvasMarginVertical;
				
				if(i == 0) {					
					// draw in small font					
					String add_text = "h";
					
					mPaintAxesAdditionalText.setTextAlign(Paint.Align.RIGHT);
					mPaintAxesAdditionalText.getTextBounds(add_text, 0, add_text.length(), bounds);

					mCanvas.drawText(
							add_text,
							mCanvasMarginHorizontal - axis_text_offset,
							currentY,
							mPaintAxesAdditionalText);

				} else {
					// Converts milliseconds to whole hours. With an 8-hour scale the labels are 6,
					// 4 and 2.
					text = "" + (int)(max_sleep - (int)(max_sleep*0.25)*i)/ 3600 / 1000;
					mPaintAxesText.getTextBounds(text, 0, text.length(), bounds);
			
					mCanvas.drawText(
							text,
							mCanvasMarginHorizontal - axis_text_offset,
							currentY,
							mPaintAxesText);
				
				}
			}
			}
		
			
		} else {
			// exercise
			
			for(int i = 0; i < 4; i++) {
				currentY = (segmentHeight) * i
				+ (bounds.height() / 2) + mCanvasMarginVertical;
				
				if(current_exercise_graph_selection == 3) {
					// distance				
					
					if(i == 0) {					
						// draw in small font					
						String add_text = getMetricString();
						
						mPaintAxesAdditionalTextTiny.setTextAlign(Paint.Align.RIGHT);
						mPaintAxesAdditionalTextTiny.getTextBounds(add_text, 0, add_text.length(), bounds);
	
						mCanvas.drawText(
								add_text,
								mCanvasMarginHorizontal - axis_text_offset,
								currentY,
								mPaintAxesAdditionalTextTiny);

					} else {
						
						// Distance labels count down by quarters and are truncated. A scale of 4
						// gives 3, 2 and 1.
						float d = (float)max_exercise * 0.25f;
						d *= (float)i;
						d = ((float)max_exercise - d);
						
						String add_text = "" + (int)d;
						
						mPaintAxesAdditionalTextTiny.setTextAlign(Paint.Align.RIGHT);
						mPaintAxesAdditionalTextTiny.getTextBounds(add_text, 0, add_text.length(), bounds);

						mCanvas.drawText(
								add_text,
								mCanvasMarginHorizontal - axis_text_offset,
								currentY,
								mPaintAxesText);
					} 
					
				} else if (current_exercise_graph_selection == 0 || current_exercise_graph_selection == 1) {
					// steps, calories
					
					if(i == 0 && current_exercise_graph_selection == 1) {					
						// draw in small font
						String add_text = "kcal";
						// Calories show "kcal" in the top slot; steps show a number there instead.
						mPaintAxesAdditionalTextTiny.setTextAlign(Paint.Align.RIGHT);
						mPaintAxesAdditionalTextTiny.getTextBounds(add_text, 0, add_text.length(), bounds);

						mCanvas.drawText(
								add_text,
								mCanvasMarginHorizontal - axis_text_offset,
								currentY,
								mPaintAxesAdditionalTextTiny);

					} else {
						// Each quarter is truncated first. A scale of 5000 gives 5000, 3750, 2500
						// and 1250.
						int d = (int)((float)max_exercise * 0.25f);
						
						String add_text = "" + (max_exercise - d*i);
						
						mPaintAxesAdditionalTextTiny.setTextAlign(Paint.Align.RIGHT);
						mPaintAxesAdditionalTextTiny.getTextBounds(add_text, 0, add_text.length(), bounds);

						mCanvas.drawText(
								add_text,
								mCanvasMarginHorizontal - axis_text_offset,
								currentY,
								mPaintAxesText);
					} 
					
				} else if (current_exercise_graph_selection == 4) {
					
					// duration
					
					if(i == 0) {					
						String add_text = "h";
						mPaintAxesAdditionalTextTiny.setTextAlign(Paint.Align.RIGHT);
						mPaintAxesAdditionalTextTiny.getTextBounds(add_text, 0, add_text.length(), bounds);

						mCanvas.drawText(
								add_text,
								mCanvasMarginHorizontal - axis_text_offset,
								currentY,
								mPaintAxesAdditionalTextTiny);

					} else {
						// A scale of 7200 seconds has quarters of 1800, so i = 1 gives 5,400,000
						// ms, shown as "1". The "H" pattern prints the hour of the day, so values
						// of 24 hours or more wrap around.
						long d1 = (long) ((float)max_exercise * 0.25f);
						// Labels are seconds converted to ms and printed as hours through
						// SimpleDateFormat, in UTC so that no zone offset is added.
						long d = (max_exercise - d1 * i) *1000;
						
						SimpleDateFormat format = new SimpleDateFormat("H");
						format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
						
						mPaintAxesAdditionalTextTiny.setTextAlign(Paint.Align.RIGHT);
						mPaintAxesAdditionalTextTiny.getTextBounds(format.format(d), 0, format.format(d).length(), bounds);

						mCanvas.drawText(
								format.format(d),
								mCanvasMarginHorizontal - axis_text_offset,
								currentY,
								mPaintAxesText);
					} 
				} else if (current_exercise_graph_selection == 5) {
					
					// speed
					
					if(i == 0) {					
						// The unit label is distance per hour.
						String add_text = getMetricString() + "/h";
						mPaintAxesAdditionalTextTiny.setTextAlign(Paint.Align.RIGHT);
						mPaintAxesAdditionalTextTiny.getTextBounds(add_text, 0, add_text.length(), bounds);

						mCanvas.drawText(
								add_text,
								mCanvasMarginHorizontal - axis_text_offset,
								currentY,
								mPaintAxesAdditionalTextTiny);

					} else {
						// Labels are truncated. A scale of 13 gives 9, 6 and 3.
						text = "" + ((int)((float)max_exercise - i*(max_exercise * 0.25)));
						
						mPaintAxesText.getTextBounds(text, 0, text.length(), bounds);
				
						mCanvas.drawText(
								text,
								mCanvasMarginHorizontal - axis_text_offset,
								currentY,
								mPaintAxesText);
					
					} 
					
				} else {
					
					// pace
									
					if(i == 0) {					
						// draw in small font					
						String add_text = "min/" + getMetricString();
						
						// The unit label is minutes per distance unit.
						mPaintAxesAdditionalTextTiny.setTextAlign(Paint.Align.RIGHT);
						mPaintAxesAdditionalTextTiny.getTextBounds(add_text, 0, add_text.length(), bounds);

						mCanvas.drawText(
								add_text,
								mCanvasMarginHorizontal - axis_text_offset,
								currentY,
								mPaintAxesAdditionalTextTiny);

					} else {
						
						// the bars' scale, as drawValues set it
						float max_pace = max_exercise;
						// A pace scale of 8 gives 6, 4 and 2.
						text = "" + ((int)(max_pace - i*(max_pace * 0.25)));
						mPaintAxesText.getTextBounds(text, 0, text.length(), bounds);
				
						mCanvas.drawText(
								text,
								mCanvasMarginHorizontal - axis_text_offset,
								currentY,
								mPaintAxesText);
					
					} 
					
				}
				
			}
			
		}
		
	}


	/**
	 * Keeps records whose date_recorded, in seconds times 1000, lies within
	 * mBeginMillis..mEndMillis, both ends included, in the order of mData.
	 */
	@Override
	protected ArrayList getRecordsForTimespan() {
		ArrayList relevantRecords = new ArrayList<kkBFADataCollection>();
		
		for(int i = 0; i < mData.size(); i++) {
			kkBFADataCollection r = (kkBFADataCollection)mData.get(i);
			if(r.getData("date_recorded").getLongData()*1000 >= mBeginMillis && 
					r.getData("date_recorded").getLongData()*1000 <= mEndMillis) {
				relevantRecords.add(r);
			}
		}
		
		return relevantRecords;
	}

	@Override
	protected ArrayList getSideRecordsForTimespan() {
		// This graph has no side records, so an empty list is returned.
		ArrayList sideRecords = new ArrayList();
		return sideRecords;
	}

	


	/**
	 * This graph draws no min/max markers.
	 */
	@Override
	protected void drawMinMax() {
		// nothing here
	}

	
	/**
	 * Draws time labels one text height below the baseline, with a layout chosen by view.
	 */
	@Override
	protected void drawTimeScaleText() {
		float axis_text_offset = mPaintAxesTinyText.getTextSize();
		
		if (mCurrentGraphState == STATS_STATE.GRAPH_DAY) {
			String text;
			int i;
			
			int currentX;
			
			// In the sleep or training day view, five labels divide the last record's time into
			// quarters. For training the labels start at the first record's start time.
			if(current_category == FITBAND_INFO_CATEGORY.SLEEP || current_category == FITBAND_INFO_CATEGORY.TRAINING) {			
				// only do this if there are records to display at all
				if(mRelevantRecords.size() > 0) {					
					int drawableAxisWidth = mCanvasWidth - mCanvasMarginHorizontal * 2;
					int segmentWidth = drawableAxisWidth / 4;
					
					kkBFADataCollection record = (kkBFADataCollection)mRelevantRecords.get(mRelevantRecords.size()-1);
					long start = record.getData("date_recorded").getLongData()*1000;
					long end = record.getData("date_recorded_end").getLongData()*1000;
					// Training bars span from the first workout's start, so the labels do too.
					if(current_category == FITBAND_INFO_CATEGORY.TRAINING)
						start = ((kkBFADataCollection)mRelevantRecords.get(0)).getData("date_recorded").getLongData()*1000;
					
					Calendar my_cal = Calendar.getInstance();

					// Both ends are shifted back by the zone offset in effect now before
					// formatting.
					int offset = my_cal.getTimeZone().getOffset(my_cal.getTimeInMillis());
					start -= offset;
					end -= offset;
					
					long duration = end - start; // duration of whole event					
					
					SimpleDateFormat format = new SimpleDateFormat("HH:mm");
					
					for(i = 0; i < 5; i++) {
						// The first label is left-aligned at the plot's left edge and the last is
						// right-aligned at its right edge. The middle three are centred on the
						// quarter marks.
						if (i == 0) {
							mPaintAxesTinyText.setTextAlign(Paint.Align.LEFT);
							currentX = 0;
						} else if (i == 4) {
							mPaintAxesTinyText.setTextAlign(Paint.Align.RIGHT);
							currentX = (mCanvasWidth - mCanvasMarginHorizontal * 2);
						} else {
							mPaintAxesTinyText.setTextAlign(Paint.Align.CENTER);
							currentX = i * segmentWidth;
						}
						// Each label is start plus i/4 of the duration. An 8-hour span steps by 2
						// hours.
						text = format.format(start + (long)(duration * ((float)i/4.0F)));
						
						mCanvas.drawText(text,
								mCanvasMarginHorizontal + currentX,
								mCanvasHeight - mCanvasMarginVertical + axis_text_offset,
								mPaintAxesTinyText);			
					}
				}
					
			} else {
				int drawableAxisWidth = mCanvasWidth - mCanvasMarginHorizontal * 2;
				int segmentWidth = drawableAxisWidth / 4;
				
				for (i = 0; i < 5; i++) {
					if (i == 0) {
						mPaintAxesTinyText.setTextAlign(Paint.Align.LEFT);
						currentX = 0;
					} else if (i == 4) {
						mPaintAxesTinyText.setTextAlign(Paint.Align.RIGHT);
						currentX = (mCanvasWidth - mCanvasMarginHorizontal * 2);
					} else {
						mPaintAxesTinyText.setTextAlign(Paint.Align.CENTER);
						currentX = i * segmentWidth;
					}

					// In 24-hour mode the labels are 0, 6, 12, 18 and 24. Otherwise they are fixed
					// am/pm strings.
					if(Settings.getInstance().timeFormat24h) {
					text = "" + (i * 6);
					} else {
						if(i == 0) {
							text = "0 am";
						} else if (i == 1) {
							text = "6 am";
						} else if (i == 2) {
							text = "12 pm";
						} else if (i == 3) {
							text = "6 pm";
						} else {
							text = "12 am";
						}
					}
					mCanvas.drawText(text,
							mCanvasMarginHorizontal + currentX,
							mCanvasHeight - mCanvasMarginVertical + axis_text_offset,
							mPaintAxesTinyText);
				}
			}

		} else if (mCurrentGraphState == STATS_STATE.GRAPH_WEEK) {

			int drawableAxisWidth = mCanvasWidth - mCanvasMarginHorizontal * 2;
			int segmentWidth = drawableAxisWidth / 7;

			mPaintAxesTinyText.setTextAlign(Paint.Align.CENTER);

			// Centres one day name under each of the 7 columns, using the first seven entries of
			// mDayStrings.
			int currentX = segmentWidth / 2;
			for (int i = 0; i < 7; i++) {
				mCanvas.drawText(mDayStrings[i],
						mCanvasMarginHorizontal + currentX,
						mCanvasHeight - mCanvasMarginVertical + axis_text_offset,
						mPaintAxesTinyText);
				currentX += segmentWidth;
			}

		} else if (mCurrentGraphState == STATS_STATE.GRAPH_MONTH) {

			int drawableAxisWidth = mCanvasWidth - mCanvasMarginHorizontal * 2;
			// This quarter width is replaced at 1236 by the width of one day.
			int segmentWidth = drawableAxisWidth / 5;
			 
			// need to find the days in this month

	        //We need a calendar object to figure out the specifics
	        Calendar mycal = Calendar.getInstance();

	        // Set the calendar to the beginning of the month
	        mycal.setTimeInMillis(mBeginMillis);
	        
	        mycal.set(Calendar.DAY_OF_MONTH, 1);
	        mycal.add(Calendar.MONTH, 1);
	        mycal.add(Calendar.DATE, -1);

	        // Get the number of days in that month
	        int daysInMonth = mycal.get(Calendar.DAY_OF_MONTH);
	        
			mPaintAxesTinyText.setTextAlign(Paint.Align.CENTER);

			segmentWidth = drawableAxisWidth / daysInMonth;
			
			int currentX = segmentWidth / 2;
			// Labels every second day at its column centre: 1, 3, 5 and so on.
			for (int i = 0; i < daysInMonth; i+=2) {
				mCanvas.drawText("" + (i+1),
						mCanvasMarginHorizontal + currentX,
						mCanvasHeight - mCanvasMarginVertical + axis_text_offset,
						mPaintAxesTinyText);
				currentX += segmentWidth*2;
			}
			

		} else if (mCurrentGraphState == STATS_STATE.GRAPH_YEAR) {

			int drawableAxisWidth = mCanvasWidth - mCanvasMarginHorizontal * 2;
			// Centres one month name under each of 12 equal columns.
			int segmentWidth = drawableAxisWidth / 12;

			mPaintAxesTinyText.setTextAlign(Paint.Align.CENTER);

			int currentX = segmentWidth / 2;
			for (int i = 0; i < 12; i++) {
				mCanvas.drawText(mMonStrings[i],
						mCanvasMarginHorizontal + currentX,
						mCanvasHeight - mCanvasMarginVertical + axis_text_offset,
						mPaintAxesTinyText);
				currentX += segmentWidth;
			}

		} 

	}
}
