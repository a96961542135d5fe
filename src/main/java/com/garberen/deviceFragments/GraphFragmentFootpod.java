/*
 * Draws a footpod statistics chart on the inherited canvas: for each day of a week or month, or
 * each twelfth of a year span, four adjacent quarter-width bars show steps, distance, jumps and a
 * derived speed. The step and jump axis maxima are computed once in newInstance from the records
 * and the profile's steps target. They then scale every refresh, which clears the canvas, draws
 * bars and both axes, and toggles the no-data view. Year mode sums records into twelve equal time
 * buckets, both when sizing the axes and when drawing, so bar heights and axis maxima agree.
 */
package com.garberen.deviceFragments;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import com.garberen.ARApplication;
import com.garberen.data.FootpodRecord;
import com.garberen.data.Profile;
import com.garberen.data.Settings;

import de.zalterix.arival.R;

import java.util.ArrayList;
import java.util.Calendar;

public class GraphFragmentFootpod extends GraphFragmentOxymeter {
    /**
     * Upper bound of the left axis; overwritten by setMaxSteps with at least the profile's steps
     * target, rounded up to whole thousands.
     */
    private int maxSteps = 10000; // 10,000 steps
    /**
     * Starting floor for the jump scale, so jump bars never scale against fewer than 10.
     */
    private int maxJumps = 10;

    float max_distance = 10.0f;
    /**
     * Read once when the fragment is constructed; later profile changes don't reach an existing
     * instance.
     */
    float weekly_run_hours = Profile.getWeeklyRunHours();

    public static GraphFragmentFootpod newInstance(
            AbstractDeviceFragment.STATS_STATE newState, ArrayList data, long beginMillis, long endMillis) {
        GraphFragmentFootpod fragment = new GraphFragmentFootpod();
        // Must come before setMaxSteps, which reads the records, the graph state and the time span
        // that this call stores.
        fragment.setDataAndTimeSpan(newState, data, beginMillis, endMillis);
        fragment.setMaxSteps();

        return fragment;
    }

    private void setMaxSteps() {
        maxSteps = ARApplication.mActiveProfile.getStepsTarget();
        // Year bars sum the records of each twelfth of the span, so there the sums count.
        int[] monthSteps = new int[13];
        int[] monthJumps = new int[13];
        for(Object record:mRelevantRecords)
        {
            FootpodRecord f = (FootpodRecord)record;
            int steps = f.steps;
            int jump = f.jump;
            if (mCurrentGraphState == AbstractDeviceFragment.STATS_STATE.GRAPH_YEAR) {
                int month = (int) ((f.timeMillis - mBeginMillis) / ((mEndMillis - mBeginMillis) / 12));
                steps = monthSteps[month] += f.steps;
                // Negative jump values are left out of year sums, matching the bucketing in
                // drawFootpodrecords.
                jump = monthJumps[month] += Math.max(f.jump, 0);
            }
            if(steps>maxSteps)
                maxSteps = steps;

            if(jump>maxJumps)
                maxJumps = jump;
        }
        // Round the axis maxima up to whole segments
        float segments = maxSteps / 1000f;
        Math.ceil(segments);
        // Example: a largest day of 12345 steps gives 12.345, ceiling 13, so the axis tops out at
        // 13000.
        int segmentsInt = (int) Math.ceil(segments);
        maxSteps = segmentsInt *1000;

        segments = maxJumps / 10.0f;
        Math.ceil(segments);
        // Example: 37 jumps become 3.7, ceiling 4, axis maximum 40.
        maxJumps = (int) Math.ceil(segments) *10;
    }
    @Override
    public void refresh() {
        clear();
        drawTimeScale();
        drawValues();
        drawTimeScaleText();
        drawValueAxis();

        // An empty record list still gets grid and axes drawn; only the image is swapped for the
        // no-data view.
        if (mRelevantRecords.size() <= 0) {
            if (mNoData != null) {
                mNoData.setVisibility(View.VISIBLE);
                ImageView iv = (ImageView) mFragmentView.findViewById(R.id.graph_imageView);
                iv.setVisibility(View.GONE);
            }
        }
        else {
            if (mNoData != null) {
                mNoData.setVisibility(View.GONE);
                ImageView iv = (ImageView) mFragmentView.findViewById(R.id.graph_imageView);
                iv.setVisibility(View.VISIBLE);
            }
        }

        // Requests a redraw from any thread so the freshly painted canvas becomes visible.
        mFragmentView.postInvalidate();

    }

    @Override
    protected void drawValueAxis() {
        int axis_text_offset = 10;
        mPaintAxesText.setTextAlign(Paint.Align.RIGHT);

        int drawableAxisHeight = mCanvasHeight - 2 * mCanvasMarginVertical;
        // Each label step is 1000 steps, so 13000 gives 13 rows of equal height.
        int segments = maxSteps / 1000;
        int segmentHeight = drawableAxisHeight / segments;

        Rect bounds = new Rect();
        int i;
        for (i = 0; i < segments; i++) {
            // Labels run from maxSteps at the top down to 1000 at the lowest row; the baseline
            // itself gets no label.
            String text = "" + (maxSteps - i * 1000);
            mPaintAxesText.getTextBounds(text, 0, text.length(), bounds);
            int currentY = i * segmentHeight + bounds.height()/2 + mCanvasMarginVertical;
            mCanvas.drawText(text, mCanvasMarginHorizontal- axis_text_offset, currentY, mPaintAxesText);
        }

        // Distance axis on the right side
        mPaintAxesText.setTextAlign(Paint.Align.LEFT);

        int distance_step = 1;
        segments = (int)(max_distance / distance_step);
        segmentHeight = drawableAxisHeight / segments;

        for (i = 0; i < segments; i++) {
            String text = "" + (int) (max_distance - i * distance_step);
            // The topmost right-hand slot shows the unit string instead of the number 10.
            if (i == 0)
                text = "" + getActivity().getResources().getString(R.string.footpod_metrics);
            mPaintAxesText.getTextBounds(text, 0, text.length(), bounds);
            int currentY = i * segmentHeight + bounds.height()/2 + mCanvasMarginVertical;
            mCanvas.drawText(text, mCanvasWidth + axis_text_offset - mCanvasMarginHorizontal, currentY, mPaintAxesText);
        }
    }

    @Override
    protected void drawValues ()
    {

        Paint paintSteps = new Paint();
        paintSteps.setColor(getResources().getColor(R.color.brightred));
        paintSteps.setStyle(Paint.Style.FILL);

        Paint paintDistance = new Paint();
        paintDistance.setColor(getResources().getColor(R.color.bfa_light_green));
        paintDistance.setStyle(Paint.Style.FILL);

        Paint paintJumps = new Paint();
        paintJumps.setColor(getResources().getColor(R.color.bfa_light_blue));
        paintJumps.setStyle(Paint.Style.FILL);

        Paint paintSpeed = new Paint();
        paintSpeed .setColor(getResources().getColor(R.color.color_fat));
        paintSpeed .setStyle(Paint.Style.FILL);

        drawFootpodrecords(paintSteps, paintDistance, paintJumps, paintSpeed);
    }

    protected void drawFootpodrecords (Paint paint, Paint paint_distance, Paint paint_jumps, Paint paint_speed)
    {
        // Nothing to draw, and skipping avoids loading the profile.
        if (mRelevantRecords.size() == 0)
            return;

        Profile profile = Profile.loadProfileFromDB(Settings.getInstance().lastActiveProfileID);
        float step_width = profile.stepRun;

        if (step_width == 0)
            step_width = 100;

        int drawableAxisWidth = mCanvasWidth - 2 * mCanvasMarginHorizontal;
        int drawableAxisHeight = mCanvasHeight - 2 * mCanvasMarginVertical;

        int minX = mCanvasMarginHorizontal;
        int maxX = minX + drawableAxisWidth;
        int minY = mCanvasHeight - mCanvasMarginVertical;
        int maxY = minY - drawableAxisHeight;
        int i;

        // Example: a 500 px drawable height and maxSteps 10000 give 0.05 px per step, so 4000
        // steps rise 200 px above the baseline.
        float pixelsPerValue = (float)(drawableAxisHeight ) / maxSteps;
        float distancePixelsPerValue = (float)(drawableAxisHeight) / max_distance ;
        float jumppixelsPerValue = (float)(drawableAxisHeight) / maxJumps;

        ArrayList virtualRecords = mRelevantRecords;

        long maxTimeForCurrentMonth = -1;
        if (mCurrentGraphState == AbstractDeviceFragment.STATS_STATE.GRAPH_YEAR)
        {
            // Sum up the records per month
            virtualRecords = new ArrayList<FootpodRecord> ();
            FootpodRecord monthRecord = null;
            // Starting the boundary just before the span makes the first record open a new bucket.
            maxTimeForCurrentMonth = mBeginMillis - 1000;
            for (i = 0; i < mRelevantRecords.size(); i++) {
                FootpodRecord record = (FootpodRecord) mRelevantRecords.get(i);

                Calendar d1 = Calendar.getInstance();
                d1.setTimeInMillis(mBeginMillis);

                d1.setTimeInMillis(mEndMillis);

                d1.setTimeInMillis(maxTimeForCurrentMonth);

                d1.setTimeInMillis(record.timeMillis);

                // Records are expected in ascending time; a later record with an earlier time is
                // folded into the current bucket.
                if (record.timeMillis > maxTimeForCurrentMonth) {
                    if (monthRecord != null)
                        virtualRecords.add(monthRecord);
                    monthRecord = new FootpodRecord ();
                    // The bucket takes its first record's time, which places it in the correct
                    // twelfth when getRectForTime divides by the segment duration.
                    monthRecord.timeMillis = record.timeMillis;

                    // Advances over empty twelfths as well, so months with no records produce no
                    // bar rather than a zero entry.
                    while (record.timeMillis > maxTimeForCurrentMonth) {
                        maxTimeForCurrentMonth += (mEndMillis - mBeginMillis) / 12;
                    }
                }
                if (monthRecord != null) {
                    monthRecord.steps += record.steps;
                    if(record.jump > 0)
                        monthRecord.jump += record.jump;
                }


            }
            if (monthRecord != null)
                virtualRecords.add(monthRecord);
        }

        //Draw Steps records
        for (i = 0; i < virtualRecords.size(); i++) {
            FootpodRecord record = (FootpodRecord) virtualRecords.get(i);
            Rect rect = getRectForTime(record.timeMillis, minX, maxX);

            rect.bottom = minY;
            rect.top = (int) (minY - record.steps * pixelsPerValue);
            mCanvas.drawRect(rect, paint);

            //Draw distance records
            Rect rect_distance = getRectForTime(record.timeMillis, minX, maxX, 1);
            rect_distance.bottom = minY;

            // Uses the same 100000 divisor the right axis is scaled for; 8000 steps at width 125
            // give 10.0, the top of that axis.
            float distance = (record.steps * step_width) / 100000;
            rect_distance.top = (int) (minY - distance * distancePixelsPerValue);
            mCanvas.drawRect(rect_distance, paint_distance);

            //Draw jumps records
            Rect jump_rect = getRectForTime(record.timeMillis, minX, maxX, 2);
            jump_rect.bottom = minY;

            jump_rect.top = (int) (minY - record.jump * jumppixelsPerValue);
            mCanvas.drawRect(jump_rect, paint_jumps);

            //Draw the speed record
            Rect speed_rect = getRectForTime(record.timeMillis, minX, maxX, 3);
            speed_rect.bottom = minY;

            // Speed is distance over the profile's weekly run hours, with month and year spans
            // assuming 4 and 52 weeks; it shares the distance axis scale.
            float speed = distance / weekly_run_hours;
            if (mCurrentGraphState == AbstractDeviceFragment.STATS_STATE.GRAPH_MONTH)
                speed = distance / (weekly_run_hours * 4);
            else if (mCurrentGraphState == AbstractDeviceFragment.STATS_STATE.GRAPH_YEAR)
                speed = distance / (weekly_run_hours * 52);

            speed_rect.top = (int) (minY - speed * distancePixelsPerValue);

            mCanvas.drawRect(speed_rect, paint_speed);
        }
    }

    protected Rect getRectForTime (long timeMillis, int minX, int maxX)
    {
        return getRectForTime(timeMillis, minX, maxX, 0);
    }

    /**
     * offset picks the column within a segment: 0 steps, 1 distance, 2 jumps, 3 speed.
     */
    protected Rect getRectForTime (long timeMillis, int minX, int maxX, int offset)
    {
        Rect rect = new Rect ();
        long timeSpan = mEndMillis - mBeginMillis;

        long progressInCurrentTimeScale = timeMillis - mBeginMillis;

        int drawableAxisWidth = mCanvasWidth - 2 * mCanvasMarginHorizontal;
        int segmentWidth = 0;
        long segmentDuration = 0;

        Calendar mycal;
        int daysInMonth;

        if (mCurrentGraphState == AbstractDeviceFragment.STATS_STATE.GRAPH_WEEK) {
            int segments = 7;
            segmentWidth = drawableAxisWidth / segments;
            segmentDuration = timeSpan / segments;
        }

        else if (mCurrentGraphState == AbstractDeviceFragment.STATS_STATE.GRAPH_MONTH) {
            mycal = Calendar.getInstance();
            mycal.setTimeInMillis(mBeginMillis);
            // Month segments follow the real month length, so February gets 28 or 29 columns.
            daysInMonth = mycal.getActualMaximum(Calendar.DAY_OF_MONTH);
            int segments = daysInMonth;
            segmentWidth = drawableAxisWidth / segments;
            segmentDuration = timeSpan / segments;
        }

        else if (mCurrentGraphState == AbstractDeviceFragment.STATS_STATE.GRAPH_YEAR) {
            int segments = 12;
            segmentWidth = drawableAxisWidth / segments;
            segmentDuration = timeSpan / segments;
        }

        // Integer division floors, so any time within a segment maps to that segment's index.
        int segment = (int) (progressInCurrentTimeScale / segmentDuration);

        //Use quarter of the segment size as the offset
        //to obtain 0 0.25 0.5 0.75 positions
        int columnWidth = (int) (segmentWidth * 0.25);
        // Example: drawable width 840 in week mode gives segmentWidth 120 and columnWidth 30; a
        // jump bar (offset 2) on the third day starts at minX + 240 + 60.
        rect.left = segment * segmentWidth + minX + columnWidth * offset;
        rect.right = rect.left + columnWidth;

        return rect;
    }
}
