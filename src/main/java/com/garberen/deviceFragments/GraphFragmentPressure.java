/*
 * Draws a blood-pressure chart onto the canvas inherited from GraphFragmentOxymeter. It plots
 * filled areas and strokes for systolic and diastolic readings, a heart-rate stroke on its own
 * scale, labels for both value axes, and min/max marker lines. newInstance passes the state,
 * record list and time span to setDataAndTimeSpan. The three overridden draw methods then read the
 * shared inherited fields: mRelevantRecords, mSideRecords, mCanvas, and the canvas size and
 * margins. Every record is cast to PressureRecord, so those lists must hold only that type.
 */
package com.garberen.deviceFragments;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.garberen.data.PressureRecord;

import de.zalterix.arival.R;

import java.util.ArrayList;

public class GraphFragmentPressure extends GraphFragmentOxymeter
{
    /**
     * Pressure value drawn at the bottom edge of the plot area, with GRAPH_MAX at the top. The
     * left-axis labels in drawValueAxis are fixed at 180 down to 60 in steps of 20 over 7
     * segments. They line up with the data only while this range is 140 wide and starts at 40.
     */
    private static float GRAPH_MIN = 40;
    private static float GRAPH_MAX = 180;

    /**
     * Factory that creates the fragment and stores the records and time span through
     * setDataAndTimeSpan. Nothing here checks the data.
     */
    public static GraphFragmentPressure newInstance(
            AbstractDeviceFragment.STATS_STATE newState,
            ArrayList data,
            long beginMillis,
            long endMillis)
    {
        GraphFragmentPressure fragment = new GraphFragmentPressure();
        fragment.setDataAndTimeSpan(newState,data,beginMillis,endMillis);
        return fragment ;
    }

    /**
     * Builds five paints and hands them to drawPressureRecords. The two fill paints use grey
     * shades for the areas under the curves. The three stroke paints share mGraphStrokeWidth.
     */
    @Override
    protected void drawValues()
    {
        Paint paintFillSystolic = new Paint();
        Paint paintFillDiastolic = new Paint();

        Paint paintStrokeSystolic = new Paint();
        Paint paintStrokeDiastolic = new Paint();
        Paint paintStrokeHRM = new Paint();

        paintStrokeSystolic.setColor(getResources().getColor(R.color.brightred));
        paintStrokeDiastolic.setColor(getResources().getColor(R.color.bfa_light_green));
        paintStrokeHRM.setColor(getResources().getColor(R.color.bfa_light_blue));
        paintFillSystolic.setColor(getResources().getColor(R.color.lightgrey));
        paintFillDiastolic.setColor(getResources().getColor(R.color.very_light_grey));

        paintFillSystolic.setStyle(Paint.Style.FILL);
        paintFillDiastolic.setStyle(Paint.Style.FILL);
        paintStrokeSystolic.setStyle(Paint.Style.STROKE);
        paintStrokeDiastolic.setStyle(Paint.Style.STROKE);
        paintStrokeHRM.setStyle(Paint.Style.STROKE);
        paintStrokeSystolic.setStrokeWidth(mGraphStrokeWidth);
        paintStrokeDiastolic.setStrokeWidth(mGraphStrokeWidth);
        paintStrokeHRM.setStrokeWidth(mGraphStrokeWidth);

        drawPressureRecords(paintStrokeSystolic,paintStrokeDiastolic,paintStrokeHRM,paintFillSystolic,paintFillDiastolic);
    }

    /**
     * Builds five paths in one pass over mRelevantRecords. Each stroke path starts at the left
     * plot edge, joins the records in list order, and runs to the right plot edge. Each fill path
     * follows the same outline and is then closed along the baseline.
     */
    protected void drawPressureRecords(
            Paint paintStrokeSystolic,
            Paint paintStrokeDiastolic,
            Paint paintStrokeHRM,
            Paint paintFillSystolic,
            Paint paintFillDiastolic )
    {
        // With no records nothing is drawn; this also guards the get(0) call below.
        if( mRelevantRecords.size() == 0) return;

        int x = 0;
        PressureRecord oldSideRecord = null, newSideRecord = null;

        // Side records are used only when at least two exist: entry 0 shapes the left edge and
        // entry 1 the right edge.
        if(mSideRecords != null) {
            if(mSideRecords.size() >= 2)
            {
                oldSideRecord = (PressureRecord) (mSideRecords.get(0));
                newSideRecord = (PressureRecord) (mSideRecords.get(1));
            }
        }

        int drawableAxisWidth = mCanvasWidth;
        int drawableAxisHeight = mCanvasHeight - mCanvasMarginVertical * 2;

        int minX = mCanvasMarginHorizontal;
        int maxX = minX + drawableAxisWidth - mCanvasMarginHorizontal * 2;
        // Screen y grows downward, so minY is the baseline pixel row at the bottom of the plot
        // area.
        int minY = mCanvasHeight - mCanvasMarginVertical;
        int maxY = minY - drawableAxisHeight;

        // Float division because GRAPH_MAX is a float. For example, a drawable height of 700 gives
        // 700/140 = 5 px per unit, so a systolic of 120 sits (120-40)*5 = 400 px above minY.
        float pixelsPerValue = drawableAxisHeight/(GRAPH_MAX - GRAPH_MIN);
        // Heart rate uses its own 0..200 scale with no offset. At a height of 700, 70 bpm sits
        // 70*3.5 = 245 px above the baseline.
        float pixelsPerValueBPM = drawableAxisHeight/200.0f;
        float currentYSys, currentYDia, currentBPMY;
        PressureRecord p;

        Path pathStrokeSystolic = new Path();
        Path pathStrokeDiastolic = new Path();
        Path pathFillSystolic = new Path();
        Path pathFillDiastolic = new Path();
        Path pathStrokeBPM = new Path();


        p = (PressureRecord)mRelevantRecords.get(0);
        x =  getXValueFromTimeMillis(p.timeMillis,minX,maxX);
        pathFillSystolic.moveTo(x , minY);
        pathFillDiastolic.moveTo(x , minY);

        for(int i=0; i< mRelevantRecords.size(); i++) {

            p = (PressureRecord) mRelevantRecords.get(i);
            x =  getXValueFromTimeMillis(p.timeMillis,minX,maxX);

            // Values below GRAPH_MIN map below the baseline and values above GRAPH_MAX map above
            // the top margin; nothing clamps them.
            currentYSys = minY - (p.systolic - GRAPH_MIN) * pixelsPerValue;
            currentYDia = minY - (p.diastolic- GRAPH_MIN)  * pixelsPerValue;
            currentBPMY = minY - (p.heartrate) * pixelsPerValueBPM;

            pathFillSystolic.lineTo(x, currentYSys);
            pathFillDiastolic.lineTo(x, currentYDia);

            // The first record also gets a lead-in segment from the left plot edge.
            if(i == 0)
            {
                if( oldSideRecord != null)
                {
                    //extend the path beyond the current records until beyond the left axis valueField
                    //to make a smooth transition

                    float prevYSys = minY - (oldSideRecord.systolic - GRAPH_MIN) * pixelsPerValue;
                    // The edge point lies halfway in value, not in time, between the first record
                    // and the older side record. For example, current y 400 and side y 300 give
                    // 350.
                    prevYSys = currentYSys - (float)((currentYSys - prevYSys) * 0.5);
                    pathStrokeSystolic.moveTo(minX, prevYSys);
                    // moveTo opens a new contour at the bottom-left corner, so the fill later
                    // closes back to the baseline there.
                    pathFillSystolic.moveTo(minX,minY);
                    pathFillSystolic.lineTo(minX, prevYSys);

                    float prevYDia = minY - (oldSideRecord.diastolic - GRAPH_MIN) * pixelsPerValue;
                    prevYDia = currentYDia - (float)((currentYDia - prevYDia) * 0.5);
                    pathStrokeDiastolic.moveTo(minX, prevYDia);
                    pathFillDiastolic.moveTo(minX,minY);
                    pathFillDiastolic.lineTo(minX, prevYDia);

                    float prevYBPM = minY - (oldSideRecord.heartrate) * pixelsPerValueBPM;
                    prevYBPM = currentBPMY - (float)((currentBPMY - prevYBPM) * 0.5);
                    pathStrokeBPM.moveTo(minX,prevYBPM);

                }else {
                    //cap the path to the leftmost valueField

                    pathStrokeSystolic.moveTo(minX, currentYSys);
                    pathFillSystolic.moveTo(minX,minY);
                    pathFillSystolic.lineTo(minX, currentYSys);

                    pathStrokeDiastolic.moveTo(minX, currentYDia);
                    pathFillDiastolic.moveTo(minX,minY);
                    pathFillDiastolic.lineTo(minX, currentYDia);

                    pathStrokeBPM.moveTo(minX,currentBPMY);
                }
                // from the left edge on to the first record
                pathFillSystolic.lineTo(x, currentYSys);
                pathStrokeSystolic.lineTo(x, currentYSys);
                pathFillDiastolic.lineTo(x, currentYDia);
                pathStrokeDiastolic.lineTo(x, currentYDia);
                pathStrokeBPM.lineTo(x, currentBPMY);
            }else {

                // Later records are simply joined by straight segments in list order.
                pathFillSystolic.lineTo(x, currentYSys);
                pathStrokeSystolic.lineTo(x, currentYSys);

                pathFillDiastolic.lineTo(x, currentYDia);
                pathStrokeDiastolic.lineTo(x, currentYDia);

                pathStrokeBPM.lineTo(x, currentBPMY);

            }
            // The last record also gets a tail segment to the right plot edge, and the fill
            // outline drops to the baseline at maxX.
            if(i == mRelevantRecords.size() -1 )
            {
                if( newSideRecord != null)
                {
                    float nextYSys = minY - (newSideRecord.systolic - GRAPH_MIN) * pixelsPerValue;
                    // Same halfway rule as the left edge, using the newer side record.
                    nextYSys = currentYSys - (float)((currentYSys - nextYSys) * 0.5);
                    pathStrokeSystolic.lineTo(maxX, nextYSys);
                    pathFillSystolic.lineTo(maxX, nextYSys);
                    pathFillSystolic.lineTo(maxX,minY);

                    float nextYDia = minY - (newSideRecord.diastolic - GRAPH_MIN) * pixelsPerValue;
                    nextYDia = currentYDia - (float)((currentYDia - nextYDia) * 0.5);
                    pathStrokeDiastolic.lineTo(maxX, nextYDia);
                    pathFillDiastolic.lineTo(maxX, nextYDia);
                    pathFillDiastolic.lineTo(maxX,minY);

                    float nextYBPM = minY - (newSideRecord.heartrate) * pixelsPerValueBPM;
                    nextYBPM = currentBPMY - (float)((currentBPMY - nextYBPM) * 0.5);
                    pathStrokeBPM.lineTo(maxX, nextYBPM);

                } else {
                    //cap the path to the rightmost valueField
                    pathStrokeSystolic.lineTo(maxX, currentYSys);
                    pathFillSystolic.lineTo(maxX, currentYSys);
                    pathFillSystolic.lineTo(maxX,minY);

                    pathStrokeDiastolic.lineTo(maxX, currentYDia);
                    pathFillDiastolic.lineTo(maxX, currentYDia);
                    pathFillDiastolic.lineTo(maxX,minY);

                    pathStrokeBPM.lineTo(maxX,currentBPMY);
                }
            }

        }

        //close the fill paths along the baseline
        pathFillSystolic.lineTo(x, minY);
        // After the loop x is the last record's x, so this runs back along the baseline. close
        // then returns to the contour's start at (minX, minY).
        pathFillDiastolic.lineTo(x, minY);
        pathFillSystolic.close();
        pathFillDiastolic.close();
        // Fills are drawn before strokes so the lines stay on top. The lighter diastolic fill
        // covers the lower part of the systolic fill, leaving the darker grey visible between the
        // two curves.
        mCanvas.drawPath(pathFillSystolic, paintFillSystolic);
        mCanvas.drawPath(pathFillDiastolic, paintFillDiastolic);
        mCanvas.drawPath(pathStrokeSystolic, paintStrokeSystolic);
        mCanvas.drawPath(pathStrokeDiastolic, paintStrokeDiastolic);
        mCanvas.drawPath(pathStrokeBPM, paintStrokeHRM);
    }


    /**
     * Labels the left axis for pressure and the right axis for heart rate. Each label's baseline
     * is its grid line plus half the text height, so the text is vertically centred on that line.
     * segmentHeight uses integer division. With a height of 703, 703/7 = 100, so the lower labels
     * drift a few pixels above their exact positions.
     */
    @Override
    protected void drawValueAxis()
    {
        int axis_text_offset = 10;

        mPaintAxesText.setTextAlign(Paint.Align.RIGHT);

        int segments = 7;
        int drawableAxisHeight = mCanvasHeight-mCanvasMarginVertical*2;
        int segmentHeight = drawableAxisHeight/segments;
        int currentY = 0;
        Rect bounds = new Rect();

        for(int i= 0; i < segments; i++)
        {
            String text = ""+ (180 -(i*20));
            mPaintAxesText.getTextBounds(text, 0, text.length(), bounds);
            currentY = i*segmentHeight + bounds.height()/2 + mCanvasMarginVertical;
            mCanvas.drawText(text, mCanvasMarginHorizontal - axis_text_offset, currentY , mPaintAxesText);
        }

        // mPaintAxesText is shared, so its alignment is switched for the right axis and stays LEFT
        // afterwards.
        mPaintAxesText.setTextAlign(Paint.Align.LEFT);
        // The five right-axis labels run 200 down to 40 in steps of 40, matching the 0..200
        // heart-rate scale in drawPressureRecords.
        segments = 5;
        segmentHeight = drawableAxisHeight/segments;
        for(int i= 0; i< segments; i++)
        {
            String text = ""+ (200 -(i*40));
            mPaintAxesText.getTextBounds(text, 0, text.length(), bounds);

            currentY = i*segmentHeight + bounds.height()/2 + mCanvasMarginVertical;

            mCanvas.drawText(text, mCanvasWidth - mCanvasMarginHorizontal + axis_text_offset, currentY , mPaintAxesText);

        }
    }

    /**
     * Scans the records for systolic and diastolic extremes. It then draws a full-width line, a
     * triangle and a value label for each of the four.
     */
    @Override
    protected void drawMinMax()
    {
        float minSystolic = 200;
        float maxSystolic = 0;
        float minDiastolic = 200;
        float maxDiastolic = 0;

        // With no records nothing is drawn, so the 200/0 starting values never reach the canvas.
        if(mRelevantRecords.size() == 0 ) return;

        for(int i=0; i< mRelevantRecords.size(); i++) {

            PressureRecord p = (PressureRecord) mRelevantRecords.get(i);

            if(p.systolic > maxSystolic) maxSystolic = p.systolic;
            if(p.systolic < minSystolic) minSystolic = p.systolic;
            if(p.diastolic > maxDiastolic) maxDiastolic = p.diastolic;
            if(p.diastolic < minDiastolic) minDiastolic = p.diastolic;
        }

        Paint paintSystolic =  new Paint();
        Paint paintDiastolic = new Paint();

        paintSystolic.setColor(getResources().getColor(R.color.brightred));
        paintDiastolic.setColor(getResources().getColor(R.color.bfa_light_green));

        int drawableAxisHeight = mCanvasHeight - mCanvasMarginVertical*2;
        int minY = mCanvasHeight - mCanvasMarginVertical;
        float pixelsPerMMHG = drawableAxisHeight/(GRAPH_MAX - GRAPH_MIN);

        // Turns the readings into offsets above GRAPH_MIN for the y math. The labels add GRAPH_MIN
        // back and truncate to int, so a maximum of 135.6 is labelled "135".
        minSystolic -= GRAPH_MIN;
        maxSystolic -= GRAPH_MIN;
        minDiastolic -= GRAPH_MIN;
        maxDiastolic -= GRAPH_MIN;

        float maxSystlicLineY =  minY - ( maxSystolic * pixelsPerMMHG );
        float minSystolicLineY = minY - ( minSystolic * pixelsPerMMHG );
        float maxDiastolicLineY =  minY - ( maxDiastolic * pixelsPerMMHG );
        float minDiastolicLineY = minY - ( minDiastolic * pixelsPerMMHG );

        mCanvas.drawLine(mCanvasMarginHorizontal, maxSystlicLineY,mCanvasWidth - mCanvasMarginHorizontal, maxSystlicLineY,paintSystolic);
        mCanvas.drawLine(mCanvasMarginHorizontal, minSystolicLineY,mCanvasWidth - mCanvasMarginHorizontal, minSystolicLineY,paintSystolic);
        mCanvas.drawLine(mCanvasMarginHorizontal, maxDiastolicLineY,mCanvasWidth - mCanvasMarginHorizontal, maxDiastolicLineY, paintDiastolic);
        mCanvas.drawLine(mCanvasMarginHorizontal, minDiastolicLineY,mCanvasWidth - mCanvasMarginHorizontal, minDiastolicLineY,paintDiastolic);

        // Spreads the four markers across the width so they don't overlap. With a width of 1080
        // the tips are at 216, 432, 648 and 864.
        float triangleTipXMinSys = mCanvasWidth / 5;
        float triangleTipXMaxSys = mCanvasWidth / 5 * 2;
        float triangleTipXMinDia = mCanvasWidth * 3 / 5;
        float triangleTipXMaxDia = mCanvasWidth / 5 * 4;

        // Set to FILL only after the lines are drawn, so the triangles below come out solid.
        paintSystolic.setStyle(Paint.Style.FILL);
        paintDiastolic.setStyle(Paint.Style.FILL);

        // The boolean tells the inherited drawMinMaxTriangle whether the marker is a maximum
        // (true) or a minimum (false).
        drawMinMaxTriangle(triangleTipXMaxSys, maxSystlicLineY, true, paintSystolic);
        drawMinMaxTriangle(triangleTipXMinSys, minSystolicLineY, false, paintSystolic);
        drawMinMaxTriangle(triangleTipXMaxDia, maxDiastolicLineY, true, paintDiastolic);
        drawMinMaxTriangle(triangleTipXMinDia, minDiastolicLineY, false, paintDiastolic);

        float text_offset = 10;
        String maxTextSys = ""+ (int)(GRAPH_MIN + maxSystolic);
        String minTextSys = ""+ (int)(GRAPH_MIN + minSystolic);
        String maxTextDia = ""+ (int)(GRAPH_MIN + maxDiastolic);
        String minTextDia = ""+ (int)(GRAPH_MIN + minDiastolic);
        Rect boundsMinTextSys = new Rect();
        Rect boundsMaxTextSys = new Rect();
        Rect boundsMinTextDia = new Rect();
        Rect boundsMaxTextDia = new Rect();

        mPaintMinMaxText.getTextBounds(maxTextSys, 0, maxTextSys.length(), boundsMaxTextSys);
        mPaintMinMaxText.getTextBounds(minTextSys, 0, minTextSys.length(), boundsMinTextSys);
        mPaintMinMaxText.getTextBounds(maxTextDia, 0, maxTextDia.length(), boundsMaxTextDia);
        mPaintMinMaxText.getTextBounds(minTextDia, 0, minTextDia.length(), boundsMinTextDia);

        // Since drawText's y is the text baseline, max labels sit 10 px above their line. Min
        // labels also add their text height so the text lands wholly below their line.
        mCanvas.drawText(maxTextSys,triangleTipXMaxSys,maxSystlicLineY - text_offset, mPaintMinMaxText);
        mCanvas.drawText(minTextSys,triangleTipXMinSys,minSystolicLineY + text_offset + boundsMinTextSys.height(), mPaintMinMaxText);
        mCanvas.drawText(maxTextDia,triangleTipXMaxDia,maxDiastolicLineY - text_offset, mPaintMinMaxText);
        mCanvas.drawText(minTextDia,triangleTipXMinDia,minDiastolicLineY + text_offset + boundsMinTextDia.height(), mPaintMinMaxText);
    }
}
