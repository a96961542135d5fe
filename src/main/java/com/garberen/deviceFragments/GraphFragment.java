/*
 * Draws a heart-rate graph into a bitmap that the fragment's ImageView shows. newInstance passes
 * the records and time window to setDataAndTimeSpan, which filters them into mRelevantRecords and
 * mSideRecords and sets the graph state. onCreate builds the paints and a layout listener, and
 * onCreateView registers that listener on the inflated view. Once layout gives the ImageView a
 * positive size, initCanvas creates the bitmap canvas and reads the pixel dimensions, and refresh
 * then repaints every layer. All draw methods share mCanvas and the size fields, use a fixed 0–200
 * value scale, and refresh does nothing until mCanvas exists.
 */
package com.garberen.deviceFragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.garberen.Helper;
import com.garberen.data.PulseRecord;
import com.garberen.data.PulseRecordValue;
import com.garberen.data.Settings;

import de.zalterix.arival.R;

import java.util.ArrayList;
import java.util.Calendar;

public class GraphFragment extends Fragment {

    protected View mFragmentView;
    protected Canvas mCanvas;

    /**
     * Raw list that every loop casts to PulseRecord, so it must hold only PulseRecord objects and
     * must not be null when setDataAndTimeSpan runs.
     */
    ArrayList mData;

    /**
     * Picks which grid and label branch drawTimeScale and drawTimeScaleText take; any other value
     * leaves the plot without separators or time labels.
     */
    protected AbstractDeviceFragment.STATS_STATE mCurrentGraphState;

    /**
     * Window start and end in milliseconds, both inclusive for record filtering, and also the 0%
     * and 100% points of the x mapping in getXValueFromTimeMillis.
     */
    long mBeginMillis;
    long mEndMillis;

    // To prevent graph from being drawn when canvas isn't ready.
    // Also provides width and height for the canvas.
    protected ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

    // Width and Height of the canvas.
    int mCanvasWidth;
    int mCanvasHeight;

    /**
     * Insets of the plot area on each side; the left margin holds the right-aligned value labels
     * and the bottom margin holds the time labels.
     */
    int mCanvasMarginHorizontal;
    int mCanvasMarginVertical;

    // Text size for time and value scale
    int mCanvasTextSize;
    int mCanvasTextSizeMinMax;
    int mCanvasTextTinySize;

    // Width of the axes
    int mAxisLineWidth;
    int mAxisTextMarginHorizontal;

    int mGraphStrokeWidth;
    /**
     * The width is the triangle's base and the height is the distance from its tip to the base,
     * both in pixels.
     */
    int mMinMaxTriangleWidth;
    int mMinMaxTriangleHeight;

    /**
     * Records whose beginMillis lies inside the window; these are the ones drawn and scanned for
     * min and max, and an empty list switches refresh to the no-data message.
     */
    protected ArrayList mRelevantRecords;
    /**
     * Holds either no entries or exactly two: the neighbour before the window and the neighbour
     * after it.
     */
    protected ArrayList mSideRecords;

    protected int mColorBackground;
    protected Paint mPaintBackground;
    protected Paint mPaintAxes;
    protected Paint mPaintSeparators;
    protected int mColorAxes;
    protected int mColorSeparators;
    protected int mColorAxesText;
    protected int mColorAxesAdditionalText;

    protected Paint mPaintAxesText;
    protected Paint mPaintMinMaxText;
    protected Paint mPaintAxesAdditionalText;
    protected Paint mPaintAxesAdditionalTextTiny;
    protected Paint mPaintAxesTinyText;

    /**
     * Label arrays indexed directly by drawTimeScaleText; the week branch reads 7 entries and the
     * year branch reads 12, so shorter resources throw there.
     */
    String [] mDayStrings;
    String [] mMonStrings;

    protected TextView mNoData;

    protected int single_line_width = 4;

    /**
     * The records are filtered right here, so the returned fragment already has mRelevantRecords
     * and mSideRecords before any view exists.
     */
    public static GraphFragment newInstance(AbstractDeviceFragment.STATS_STATE newState, ArrayList data, long beginMillis, long endMillis) {
        GraphFragment fragment = new GraphFragment();
        fragment.setDataAndTimeSpan(newState, data, beginMillis, endMillis);
        return fragment;
    }

    public ArrayList getRelevantRecords() {
        return mRelevantRecords;
    }

    public GraphFragment() {}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across a configuration change, since newInstance hands the records over as
        // fields, not arguments.
        setRetainInstance(true);
        if (getArguments() != null) {

        }
        // Colours and paints are built once per fragment creation; initCanvas later sets text
        // sizes and stroke widths that depend on dimension resources.
        mColorBackground = getResources().getColor(R.color.graph_background);
        mColorAxes = getResources().getColor(R.color.very_light_grey);
        mColorSeparators = getResources().getColor(R.color.bfa_dark_grey_1);
        mColorAxesText = getResources().getColor(R.color.graph_axes_text);
        mColorAxesAdditionalText = getResources().getColor(R.color.lightgrey);

        mPaintBackground = new Paint();
        mPaintBackground.setColor(mColorBackground);

        mPaintAxes = new Paint();
        mPaintAxes.setColor(mColorAxes);

        mPaintSeparators = new Paint();
        mPaintSeparators.setColor(mColorSeparators);

        mPaintAxesText = new Paint();
        mPaintAxesText.setColor(mColorAxesText);

        mPaintAxesAdditionalText = new Paint();
        mPaintAxesAdditionalText.setColor(mColorAxesAdditionalText);

        mPaintAxesAdditionalTextTiny = new Paint();
        mPaintAxesAdditionalTextTiny.setColor(mColorAxesAdditionalText);

        mPaintAxesTinyText = new Paint();
        mPaintAxesTinyText.setColor(mColorAxesText);

        mPaintMinMaxText = new Paint();
        mPaintMinMaxText.setColor(getResources().getColor(R.color.grey));
        // Centered alignment puts the min and max numbers directly above or below the triangle
        // tip's x position.
        mPaintMinMaxText.setTextAlign(Paint.Align.CENTER);
        mPaintMinMaxText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        mDayStrings = getResources().getStringArray(R.array.graph_days_short);
        mMonStrings = getResources().getStringArray(R.array.graph_months_short);


        // Layout can report before the ImageView has a size; initCanvas removes this listener only
        // after it has a positive width and height, so the callback keeps firing until then, and
        // each call also repaints.
        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                initCanvas();
                refresh();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mFragmentView = inflater.inflate(R.layout.fragment_graph, container, false);
        // The listener is what triggers the first initCanvas and refresh; without it nothing is
        // ever drawn.
        mFragmentView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);


        return mFragmentView;
    }

    /**
     * Sizes the drawing surface from the ImageView. With a zero width or height nothing is created
     * and mCanvas keeps its earlier value, which is null the first time, so refresh stays a no-op.
     */
    protected void initCanvas() {
        ImageView iv = (ImageView) mFragmentView.findViewById(R.id.graph_imageView);
        mCanvasWidth = iv.getWidth();
        mCanvasHeight = iv.getHeight();
        mNoData = (TextView) mFragmentView.findViewById(R.id.graph_no_data);

        if (mCanvasHeight > 0 && mCanvasWidth > 0) {
            // The bitmap matches the view pixel for pixel, so every coordinate in the draw methods
            // is a view pixel.
            Bitmap b = Bitmap.createBitmap(mCanvasWidth, mCanvasHeight, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(b);
            iv.setImageDrawable(new BitmapDrawable(b));

            mCanvasMarginHorizontal = getResources().getDimensionPixelSize(R.dimen.graph_margin_horizontal);
            mCanvasMarginVertical = getResources().getDimensionPixelSize(R.dimen.graph_margin_vertical);
            mCanvasTextSize = getResources().getDimensionPixelSize(R.dimen.graph_text_size);
            mCanvasTextTinySize = getResources().getDimensionPixelSize(R.dimen.graph_text_size_tiny);

            mPaintAxesText.setTextSize(mCanvasTextSize);
            mPaintAxesAdditionalText.setTextSize(mCanvasTextSize);
            mPaintAxesAdditionalTextTiny.setTextSize(mCanvasTextTinySize);
            mPaintAxesTinyText.setTextSize(mCanvasTextTinySize);
            mPaintMinMaxText.setTextSize(getResources().getDimensionPixelSize(R.dimen.graph_text_size_minmax));

            mAxisLineWidth = getResources().getDimensionPixelSize(R.dimen.graph_axis_line_width);
            mPaintAxes.setStrokeWidth(mAxisLineWidth);
            mPaintSeparators.setStrokeWidth(mAxisLineWidth);

            mAxisTextMarginHorizontal = getResources().getDimensionPixelSize(R.dimen.graph_axis_text_margin_horizontal);

            mGraphStrokeWidth = getResources().getDimensionPixelSize(R.dimen.graph_stroke_width);

            mMinMaxTriangleWidth = getResources().getDimensionPixelSize(R.dimen.graph_minmax_triangle_width);
            mMinMaxTriangleHeight = getResources().getDimensionPixelSize(R.dimen.graph_minmax_triangle_height);

            // Removed only on success, so later layouts don't replace the bitmap and throw away
            // the finished drawing.
            mFragmentView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
    }

    /**
     * Order matters: getSideRecordsForTimespan reads mRelevantRecords for its fallback, so the
     * relevant records must be computed first.
     */
    protected void setDataAndTimeSpan(AbstractDeviceFragment.STATS_STATE newState, ArrayList data, long beginMillis, long endMillis) {
        mData = data;
        mBeginMillis = beginMillis;
        mEndMillis = endMillis;

        mRelevantRecords = getRecordsForTimespan();
        mSideRecords = getSideRecordsForTimespan();

        setStatsState(newState);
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
     * Paints the whole bitmap with the background colour, which erases the previous frame before
     * refresh draws the new layers.
     */
    protected void clear() {
        Rect r = new Rect(0,0,mCanvas.getWidth(),mCanvas.getHeight());
        mCanvas.drawRect(r, mPaintBackground);
    }

    /**
     * States that Helper.isStatsGraph rejects are ignored, and the previous graph state is kept.
     */
    public void setStatsState(AbstractDeviceFragment.STATS_STATE newState) {
        if (Helper.isStatsGraph(newState)) {
            mCurrentGraphState = newState;
        }
    }

    /**
     * Layers are painted back to front: background, grid, filled values, min/max lines, time
     * labels, then value labels in the left margin. Changing the order hides earlier layers under
     * later ones.
     */
    public void refresh() {
        if (mCanvas != null) {
            clear();
            drawTimeScale();
            drawValues();
            drawMinMax();
            drawTimeScaleText();
            drawValueAxis();

            // Show/Hide "no data" message
            if (mRelevantRecords.size() > 0) {
                if (mNoData != null) {
                    mNoData.setVisibility(View.GONE);
                    ImageView iv = (ImageView) mFragmentView.findViewById(R.id.graph_imageView);
                    iv.setVisibility(View.VISIBLE);
                }
            } else {
                if (mNoData != null) {
                    mNoData.setVisibility(View.VISIBLE);
                    ImageView iv = (ImageView) mFragmentView.findViewById(R.id.graph_imageView);
                    iv.setVisibility(View.GONE);
                }
            }

            // The bitmap was changed behind the ImageView's back, so the view must be asked to
            // redraw; postInvalidate may be called off the UI thread.
            mFragmentView.postInvalidate();
        }
    }

    /**
     * Sets up a red and a grey paint with the graph stroke width and passes both to
     * drawPulseRecords.
     */
    protected void drawValues() {

        Paint paintMax = new Paint();
        Paint paintMin = new Paint();
        paintMax.setColor(getResources().getColor(R.color.brightred));
        paintMin.setColor(getResources().getColor(R.color.lightgrey));
        paintMax.setStyle(Paint.Style.FILL_AND_STROKE);
        paintMin.setStyle(Paint.Style.FILL_AND_STROKE);
        paintMax.setStrokeWidth(mGraphStrokeWidth);
        paintMin.setStrokeWidth(mGraphStrokeWidth);
        drawPulseRecords(paintMax, paintMin);

    }

    /**
     * Both ends are inclusive. With a window of 1000 to 2000, records beginning at 1000 and 2000
     * are kept and one at 2001 is dropped. The order of mData is preserved.
     */
    protected ArrayList getRecordsForTimespan() {

        // Collects all records within the given timespan.
        ArrayList<PulseRecord> relevantRecords = new ArrayList<PulseRecord>();
        for (int i=0; i<mData.size(); i++)
        {
            PulseRecord r = (PulseRecord)mData.get(i);
            if (r.beginMillis >= mBeginMillis && r.beginMillis <= mEndMillis)
                relevantRecords.add(r);
        }

        return relevantRecords;
    }

    /**
     * start ends up as the last record before the window in list order, and end as the first
     * record after it. Example: window 100–200 with begins 50, 80, 150, 250, 300 gives start 80
     * and end 250. If the window has no records and one side has no neighbour, the result is
     * empty.
     */
    protected ArrayList getSideRecordsForTimespan() {

        // Get the records immediately before and after the given timespan.
        ArrayList<PulseRecord> sideRecords = new ArrayList<PulseRecord>();
        PulseRecord start = null, end = null;
        for (int i=0; i<mData.size(); i++)
        {
            PulseRecord r = (PulseRecord)mData.get(i);
            if (r.beginMillis < mBeginMillis)
                start = r;
            if (r.beginMillis > mEndMillis && end == null)
                end = r;
        }

        // The fallbacks make sure a window that holds records always yields a pair of side
        // records.
        if (start == null && mRelevantRecords.size() > 0) // If there was no relevant record before, take first of relevant records for graph drawing.
            start = (PulseRecord)mRelevantRecords.get(0);

        if (end == null && mRelevantRecords.size() > 0) // If there was no relevant record after, take last of relevant records for graph drawing.
            end = (PulseRecord)mRelevantRecords.get(mRelevantRecords.size()-1);

        if (start != null && end != null)
        {
            sideRecords.add(start);
            sideRecords.add(end);
        }

        return sideRecords;
    }

    /**
     * Draws the left, right and bottom borders of the plot from the canvas top down to the bottom
     * margin, then n−1 inner separators that split the width into 4, 7, 5 or 12 segments. Example:
     * a drawable width of 700 in week mode gives segments of 100, with lines at margin+100 through
     * margin+600. Any remainder from the integer division widens the last segment.
     */
    protected void drawTimeScale() {
        int drawableAxisWidth = mCanvasWidth - 2* mCanvasMarginHorizontal;
        mCanvas.drawLine(mCanvasMarginHorizontal, 0, mCanvasMarginHorizontal, mCanvasHeight- mCanvasMarginVertical, mPaintSeparators);
        mCanvas.drawLine(mCanvasWidth - mCanvasMarginHorizontal, 0, mCanvasWidth - mCanvasMarginHorizontal, mCanvasHeight- mCanvasMarginVertical, mPaintSeparators);
        mCanvas.drawLine(mCanvasMarginHorizontal, mCanvasHeight- mCanvasMarginVertical, mCanvasWidth - mCanvasMarginHorizontal, mCanvasHeight- mCanvasMarginVertical, mPaintSeparators);

        // Time scale.
        // Display a maximum of 12 timeframes.
        if (mCurrentGraphState == AbstractDeviceFragment.STATS_STATE.GRAPH_DAY)
        {
            int segmentWidth = drawableAxisWidth/4;

            int currentX = segmentWidth;
            for (int i = 0; i<3; i++)
            {
                mCanvas.drawLine(currentX + mCanvasMarginHorizontal, 0, currentX + mCanvasMarginHorizontal, mCanvasHeight- mCanvasMarginVertical, mPaintAxes);
                currentX += segmentWidth;
            }
        }
        else if (mCurrentGraphState == AbstractDeviceFragment.STATS_STATE.GRAPH_WEEK)
        {
            int segmentWidth = drawableAxisWidth/7;

            int currentX = segmentWidth;
            for (int i = 0; i<6; i++)
            {
                mCanvas.drawLine(currentX + mCanvasMarginHorizontal, 0, currentX + mCanvasMarginHorizontal, mCanvasHeight- mCanvasMarginVertical, mPaintAxes);
                currentX += segmentWidth;
            }
        }
        else if (mCurrentGraphState == AbstractDeviceFragment.STATS_STATE.GRAPH_MONTH)
        {
            int segmentWidth = drawableAxisWidth / 5;

            int currentX = segmentWidth;
            for (int i = 0; i<4; i++)
            {
                mCanvas.drawLine(currentX + mCanvasMarginHorizontal, 0, currentX + mCanvasMarginHorizontal, mCanvasHeight- mCanvasMarginVertical, mPaintAxes);
                currentX += segmentWidth;
            }
        }
        else if (mCurrentGraphState == AbstractDeviceFragment.STATS_STATE.GRAPH_YEAR)
        {
            int segmentWidth = drawableAxisWidth / 12;

            int currentX = segmentWidth;
            for (int i = 0; i<11; i++)
            {
                mCanvas.drawLine(currentX + mCanvasMarginHorizontal, 0, currentX + mCanvasMarginHorizontal, mCanvasHeight- mCanvasMarginVertical, mPaintAxes);
                currentX += segmentWidth;
            }
        }
    }

    /**
     * Each label's baseline sits one tiny-text height below the bottom axis, so the text hangs
     * just under the plot. The text alignment of the shared paint is changed in every branch.
     */
    protected void drawTimeScaleText() {

        float axis_text_offset = mPaintAxesTinyText.getTextSize();

        if (mCurrentGraphState == AbstractDeviceFragment.STATS_STATE.GRAPH_DAY)
        {
            int drawableAxisWidth = mCanvasWidth - 2 * mCanvasMarginHorizontal;
            int segmentWidth = drawableAxisWidth / 4;

            for (int i = 0; i < 5; i++) {

                int currentX;

                // The day view has five labels at 0, 6, 12, 18 and 24 hours. The first is
                // left-aligned at the left border and the last right-aligned at the right border
                // so neither sticks out past the plot, and the inner three are centered on the
                // separators.
                if (i == 0) {
                    mPaintAxesTinyText.setTextAlign(Paint.Align.LEFT);
                    currentX = 0;
                } else
                if (i == 4) {
                    mPaintAxesTinyText.setTextAlign(Paint.Align.RIGHT);
                    currentX = mCanvasWidth - 2 * mCanvasMarginHorizontal;
                } else {
                    mPaintAxesTinyText.setTextAlign(Paint.Align.CENTER);
                    currentX = i * segmentWidth;
                }

                String text;
                if (Settings.getInstance().timeFormat24h) {
                    // Gives 0, 6, 12, 18 and 24.
                    text = "" + i * 6;
                } else {  // 12 h format
                    if (i == 0)
                    {
                        text = "0 am";
                    } else
                    if (i == 1)
                    {
                        text = "6 am";
                    } else
                    if (i == 2)
                    {
                        text = "12 pm";
                    } else
                    if (i == 3)
                    {
                        text = "6 pm";
                    } else
                        text = "12 am";
                }

                mCanvas.drawText(text, currentX + mCanvasMarginHorizontal, mCanvasHeight - mCanvasMarginVertical + axis_text_offset, mPaintAxesTinyText);
            }
        }
        else if (mCurrentGraphState == AbstractDeviceFragment.STATS_STATE.GRAPH_WEEK)
        {
            int drawableAxisWidth = mCanvasWidth - 2* mCanvasMarginHorizontal;
            int segmentWidth = drawableAxisWidth / 7;

            mPaintAxesTinyText.setTextAlign(Paint.Align.CENTER);

            // Starting half a segment in centers each weekday name between two separators.
            int currentX = segmentWidth/2;

            for (int i = 0; i<7; i++) {
                mCanvas.drawText(mDayStrings[i], currentX+mCanvasMarginHorizontal, mCanvasHeight- mCanvasMarginVertical + axis_text_offset, mPaintAxesTinyText);
                currentX += segmentWidth;
            }
        }
        else if (mCurrentGraphState == AbstractDeviceFragment.STATS_STATE.GRAPH_MONTH)
        {
            int drawableAxisWidth = mCanvasWidth-2*mCanvasMarginHorizontal;
            int segmentWidth = drawableAxisWidth/5;

            // The label spacing comes from the number of days in the month that contains
            // mBeginMillis, not from the five grid segments.
            Calendar mycal = Calendar.getInstance();
            mycal.setTimeInMillis(mBeginMillis);
            int daysInMonth = mycal.getActualMaximum(Calendar.DAY_OF_MONTH);

            mPaintAxesTinyText.setTextAlign(Paint.Align.CENTER);

            // Replaces the five-segment width computed above. Example: width 600 and a 30-day
            // month give 20 px per day.
            segmentWidth = drawableAxisWidth/daysInMonth;

            int currentX = segmentWidth/2;
            // Continuing the example, i runs 0, 2, …, 28, giving labels 1, 3, …, 29 centered at x
            // offsets 10, 50, 90 and so on, each in the middle of its day.
            for (int i = 0; i<daysInMonth; i+=2) { // Number every second day on the month scale
                mCanvas.drawText(""+(i+1), currentX+mCanvasMarginHorizontal, mCanvasHeight- mCanvasMarginVertical + axis_text_offset, mPaintAxesTinyText);
                currentX += segmentWidth*2;
            }
        }
        else if (mCurrentGraphState == AbstractDeviceFragment.STATS_STATE.GRAPH_YEAR)
        {
            int drawableAxisWidth = mCanvasWidth-2*mCanvasMarginHorizontal;
            int segmentWidth = drawableAxisWidth/12;

            mPaintAxesTinyText.setTextAlign(Paint.Align.CENTER);

            // Each month label is centered in its twelfth of the width, in the array's order.
            int currentX = segmentWidth/2;
            for (int i = 0; i<12; i++) {
                mCanvas.drawText(mMonStrings[i], currentX+mCanvasMarginHorizontal, mCanvasHeight- mCanvasMarginVertical + axis_text_offset, mPaintAxesTinyText);
                currentX += segmentWidth;
            }
        }
    }

    /**
     * Draws the labels 200, 160, 120, 80 and 40 from top to bottom; 0 is never written. Each is
     * right-aligned 10 px left of the plot, and half its text height is added so the number sits
     * centered on its level. Example: a drawable height of 500 gives 100 px steps, so "40" lands
     * at margin+400, which is exactly where value 40 plots (100 px above the bottom).
     */
    protected void drawValueAxis() {

        int axis_text_offset = 10;
        int drawableAxisHeight = mCanvasHeight- 2* mCanvasMarginVertical;
        mPaintAxesText.setTextAlign(Paint.Align.RIGHT);

        int segmentHeight = drawableAxisHeight / 5; // Show 5 values

        Rect bounds = new Rect();
        for (int i = 0; i<5; i++) {
            String text = ""+(200-i*40);
            mPaintAxesText.getTextBounds(text, 0, text.length(), bounds);
            int currentY = bounds.height()/2 + i*segmentHeight +  mCanvasMarginVertical;
            mCanvas.drawText(text, mCanvasMarginHorizontal - axis_text_offset, currentY, mPaintAxesText);
        }
    }

    /**
     * Maps each value to pixels at drawableAxisHeight/200 per unit, so a height of 400 puts value
     * 100 200 px above the baseline. Values above 200 are not clamped and go past the top margin.
     */
    protected void drawPulseRecords(Paint paintMax, Paint paintMin) {
        if (mRelevantRecords.size() == 0)
            return;

        int drawableAxisWidth = mCanvasWidth-2*mCanvasMarginHorizontal;
        int drawableAxisHeight = mCanvasHeight-2*mCanvasMarginVertical;

        int minX = mCanvasMarginHorizontal;
        int maxX = minX+drawableAxisWidth;
        // The baseline is raised by the axis line width so the filled area sits on top of the
        // bottom axis line.
        int minY = mCanvasHeight- mCanvasMarginVertical-mAxisLineWidth;
        int maxY = minY-drawableAxisHeight;
        float pixelsPerValue = drawableAxisHeight/200.0f; // drawableAxisHeight represents 200

        // Paints for the red line and the grey area below it
        Paint paintRed = new Paint();
        Paint paintGrey = new Paint();

        paintRed.setColor(getResources().getColor(R.color.brightred));
        paintGrey.setColor(getResources().getColor(R.color.very_light_grey));
        paintRed.setStyle(Paint.Style.STROKE);
        paintGrey.setStyle(Paint.Style.FILL_AND_STROKE);
        paintRed.setStrokeWidth(1.0f);
        paintGrey.setStrokeWidth(1.0f);

        Path pathRed = new Path();
        Path pathGrey;

        // Records whose values list is null are skipped entirely. An empty list adds nothing to
        // the red line and fills only an empty grey path.
        for (int recordIndex=0; recordIndex<mRelevantRecords.size(); recordIndex++)
        {
            PulseRecord record = (PulseRecord)mRelevantRecords.get(recordIndex);
            ArrayList<PulseRecordValue> values = record.getValues();

            if (values != null)
            {
                // Each record gets its own grey polygon. It starts at the baseline under its first
                // value, runs along the values, and drops back to the baseline under its last
                // value, so close() seals it along the bottom.
                pathGrey = new Path();

                // Draw lines for values of this record
                for (int j=0; j<values.size(); j++)
                {
                    PulseRecordValue prv = values.get(j);

                    float currentX = getXValueFromTimeMillis(prv.timeMillis, minX, maxX);

                    float pos_y = minY - prv.value * pixelsPerValue;

                    if (j==0) { // Start building grey path
                        // Because of moveTo, the red line restarts at each record's first value
                        // and leaves a gap between consecutive records.
                        pathRed.moveTo(currentX, pos_y);
                        pathGrey.moveTo(currentX, minY);
                        pathGrey.lineTo(currentX, pos_y);
                    }
                    pathRed.lineTo(currentX, pos_y);
                    pathGrey.lineTo(currentX, pos_y);
                    if (j==values.size()-1)
                    {
                        pathGrey.lineTo(currentX, minY);
                    }
                }

                // Close and paint grey path
                pathGrey.close();
                mCanvas.drawPath(pathGrey, paintGrey);
            }
        }
        // Paint red path
        mCanvas.drawPath(pathRed, paintRed);
    }

    /**
     * Finds the highest max and lowest min fields over the relevant records and draws a full-width
     * red line at each. Because the scan starts from min 200 and max 0, an empty list puts the max
     * line at the bottom and the min line at the top. Example: height 400 and max 150 put maxLineY
     * 300 px above the bottom.
     */
    protected void drawMinMax() {
        float text_offset = 10;

        int min = 200;
        int max = 0;
        for (int i = 0; i<mRelevantRecords.size(); i++)
        {
            PulseRecord p = (PulseRecord)mRelevantRecords.get(i);
            if (p.max > max)
                max = p.max;
            if (p.min < min)
                min = p.min;
        }

        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.brightred));
        paint.setStrokeWidth(mAxisLineWidth);

        int drawableAxisHeight = mCanvasHeight- 2* mCanvasMarginVertical;

        int minY = mCanvasHeight- mCanvasMarginVertical;
        float pixelsPerValue = drawableAxisHeight/200.0f; // drawableAxisHeight represents 200

        float maxLineY = minY - max * pixelsPerValue;
        float minLineY = minY - min * pixelsPerValue;

        mCanvas.drawLine(mCanvasMarginHorizontal, maxLineY, mCanvasWidth - mCanvasMarginHorizontal, maxLineY , paint);
        mCanvas.drawLine(mCanvasMarginHorizontal, minLineY, mCanvasWidth - mCanvasMarginHorizontal, minLineY , paint);

        // Both triangles sit at one fifth of the plot width, which matches the first month-grid
        // separator.
        float triangleTipX = (mCanvasWidth - 2*mCanvasMarginHorizontal) / 5 + mCanvasMarginHorizontal;

        drawMinMaxTriangle(triangleTipX, maxLineY, true);
        drawMinMaxTriangle(triangleTipX, minLineY, false);

        String maxText = ""+max;
        String minText = ""+min;

        Rect boundsMinText = new Rect();
        Rect boundsMaxText = new Rect();
        mPaintMinMaxText.getTextBounds(maxText, 0, maxText.length(), boundsMaxText);
        mPaintMinMaxText.getTextBounds(minText, 0, minText.length(), boundsMinText);

        // Text is drawn at its baseline, so the max label goes text_offset above its line while
        // the min label adds its own height to clear the downward triangle.
        mCanvas.drawText(maxText, triangleTipX, maxLineY - text_offset, mPaintMinMaxText);
        mCanvas.drawText(minText, triangleTipX, minLineY + text_offset + boundsMinText.height(), mPaintMinMaxText);
    }

    /**
     * Builds a filled triangle with its tip at the given point and a base of mMinMaxTriangleWidth.
     * For pointsUp the base lies mMinMaxTriangleHeight below the tip, since y grows downward;
     * otherwise it lies above and the triangle points down. The half width uses integer division.
     */
    protected void drawMinMaxTriangle(float pixelXofTip, float pixelYOfTip, boolean pointsUp) {
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.brightred));
        paint.setStyle(Paint.Style.FILL);
        Path path = new Path();

        float posX = pixelXofTip;

        float verticalValue = mMinMaxTriangleHeight;
        if (pointsUp == false)
            verticalValue *= -1;

        path.moveTo(posX, pixelYOfTip);
        path.rLineTo(mMinMaxTriangleWidth / 2, verticalValue);
        path.rLineTo(-1*mMinMaxTriangleWidth, 0);
        path.close();

        mCanvas.drawPath(path, paint);
    }


    /**
     * Linear mapping of time to x. Example: window 0 to 86,400,000 ms, a time of 21,600,000 ms is
     * 0.25 of the span, so 600 px of width gives minX+150. Times outside the window map outside
     * minX..maxX, and truncating to int moves points left by under a pixel.
     */
    protected int getXValueFromTimeMillis(long timeMillis, int minX, int maxX) {
        long totalTimeSpan = mEndMillis-mBeginMillis;
        long valueTimeSpan = timeMillis-mBeginMillis;
        float percentage = valueTimeSpan / (float)totalTimeSpan;
        int totalPixels = maxX-minX;
        int result = (int)(totalPixels * percentage);

        return minX+result;
    }
}
