/*
 * Draws a pulse-oximeter graph on the inherited canvas: oxygen saturation on an 89–100 % scale, as
 * a filled area with an outline, and heart rate on a 0–200 scale as a second line, each with axis
 * labels, horizontal min/max lines and marker triangles. getRecordsForTimespan picks the records
 * inside the window from mData. getSideRecordsForTimespan adds one neighbour on each side so both
 * curves can be carried out to the plot edges. The drawing methods share the inherited fields
 * mRelevantRecords, mSideRecords, mCanvas and the canvas size and margins. The side-record
 * fallback reads mRelevantRecords, so that list must be filled before the side records are
 * computed.
 */
package com.garberen.deviceFragments;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.garberen.data.BasicRecord;
import com.garberen.data.OxygenRecord;

import de.zalterix.arival.R;

import java.util.ArrayList;

/**
 * Every relevant and side record is cast to OxygenRecord while drawing, so the data list handed in
 * must hold OxygenRecord objects.
 */
public class GraphFragmentOxymeter extends GraphFragment {


    /**
     * Creates the fragment and passes the display state, the full record list and the inclusive
     * time window to setDataAndTimeSpan before returning it.
     */
    public static GraphFragmentOxymeter newInstance(AbstractDeviceFragment.STATS_STATE newState, ArrayList data, long beginMillis, long endMillis) {
        GraphFragmentOxymeter fragment = new GraphFragmentOxymeter( );
        fragment.setDataAndTimeSpan(newState, data, beginMillis, endMillis);
        return fragment;
    }

    @Override
    protected void drawValues(){
        // New paints are built on every call: a grey fill under the oxygen curve, a brightred
        // oxygen outline and a color_water heart-rate line, both strokes using mGraphStrokeWidth.
        Paint paintFill = new Paint( );
        Paint paintStroke = new Paint( );
        Paint paintStrokeBPM = new Paint( );
        paintStroke.setColor(getResources( ).getColor(R.color.brightred));
        paintFill.setColor(getResources( ).getColor(R.color.very_light_grey));
        paintStrokeBPM.setColor(getResources( ).getColor(R.color.color_water));
        paintFill.setStyle(Paint.Style.FILL);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStrokeBPM.setStyle(Paint.Style.STROKE);
        paintStroke.setStrokeWidth(mGraphStrokeWidth);
        paintStrokeBPM.setStrokeWidth(mGraphStrokeWidth);

        drawOxymeterRecords(paintFill, paintStroke, paintStrokeBPM);
    }



    /**
     * Builds three paths in one pass over the relevant records: the oxygen outline, the closed
     * fill polygon beneath it, and the heart-rate line. Nothing is drawn when there are no
     * relevant records.
     */
    protected  void drawOxymeterRecords(Paint paintFill, Paint paintStroke, Paint paintStrokeBPM){
        if(mRelevantRecords.size( ) != 0) {
            OxygenRecord start = null;
            OxygenRecord end = null;
            // Side records only come as a pair; with fewer than two, start and end stay null and
            // the curves are held flat at the edges instead.
            if (mSideRecords != null && mSideRecords.size() >= 2) {
                start = (OxygenRecord) mSideRecords.get(0);
                end = (OxygenRecord) mSideRecords.get(1);
            }

            int drawableAxisWidth = mCanvasWidth;
            int drawableAxisHeight = mCanvasHeight - (mCanvasMarginVertical * 2);
            int minX = mCanvasMarginHorizontal;
            int maxX = minX + drawableAxisWidth - (mCanvasMarginHorizontal * 2);
            int minY = mCanvasHeight - mCanvasMarginVertical;
            int topY = minY - drawableAxisHeight;
            // 89 % maps to minY, and each percent above it adds one eleventh of the drawable
            // height, so 100 % lands on topY; with a height of 550 px, 95 % sits 6 × 50 = 300 px
            // above minY.
            float pixelsPerValue = drawableAxisHeight / 11f;
            // Heart rate is plotted from 0 at minY to 200 at topY, so 100 bpm on a 550 px axis
            // sits 275 px up.
            float pixelsPerValueBPM = drawableAxisHeight / 200f;
            Path pathFill = new Path( );
            Path pathStroke = new Path( );
            Path pathStrokeBPM = new Path( );

            float prevYFill = 0f;
            float prevYBpm = 0f;
            int firstX = getXValueFromTimeMillis(((OxygenRecord) mRelevantRecords.get(0)).timeMillis, minX, maxX);
            int lastX = 0;
            pathFill.moveTo(firstX, minY);
            for (int recordIndex = 0; recordIndex < mRelevantRecords.size( ); recordIndex++) {
                OxygenRecord record = (OxygenRecord) mRelevantRecords.get(recordIndex);
                float currentX = getXValueFromTimeMillis(record.timeMillis, minX, maxX);
                float currentY = minY - ((record.value - 89) * pixelsPerValue);
                float currentBPMY = minY - (record.heartbeat * pixelsPerValueBPM);

                if (recordIndex == 0) {
                    if(start != null) {
                        prevYFill = minY - ((start.value - 89) * pixelsPerValue);
                        // The left-edge value is the midpoint between the side record and the
                        // first record: start at 93 % and first record at 95 % gives an edge point
                        // at 94 %.
                        prevYFill = currentY - (float) ((currentY - prevYFill) * 0.5);
                        pathFill.moveTo(minX, minY);
                        pathFill.lineTo(minX, prevYFill);
                        pathStroke.moveTo(minX, prevYFill);

                        prevYBpm = minY - (start.heartbeat * pixelsPerValueBPM);
                        prevYBpm = currentBPMY - (float) ((currentBPMY - prevYBpm) * 0.5);
                        pathStrokeBPM.moveTo(minX, prevYBpm);
                    }else {
                        // Without a side record, the curve runs flat from the left edge at the
                        // first record's value.
                        pathFill.moveTo(minX, minY);
                        pathFill.lineTo(minX, currentY);
                        pathStroke.moveTo(minX, currentY);
                        pathStrokeBPM.moveTo(minX, currentBPMY);
                    }
                    pathStroke.lineTo(currentX, currentY);
                    pathFill.lineTo(currentX, currentY);
                    pathStrokeBPM.lineTo(currentX, currentBPMY);
                } else {
                    pathStroke.lineTo(currentX, currentY);
                    pathFill.lineTo(currentX, currentY);
                    pathStrokeBPM.lineTo(currentX, currentBPMY);
                }
                // After the last record, both curves are extended to maxX, again halfway toward
                // the end side record when there is one.
                if(recordIndex == mRelevantRecords.size() - 1) {

                    if(end != null) {
                        float nextYFill = minY - ((end.value - 89) * pixelsPerValue);
                        nextYFill = currentY - (float) ((currentY - nextYFill) * 0.5);
                        pathFill.lineTo(maxX, nextYFill);
                        pathFill.lineTo(maxX, minY);
                        pathStroke.lineTo(maxX, nextYFill);

                        float nextYBpm = minY - (end.heartbeat * pixelsPerValueBPM);
                        nextYBpm = currentBPMY - (float) ((currentBPMY - nextYBpm) * 0.5);
                        pathStrokeBPM.lineTo(maxX, nextYBpm);
                    }else{
                        pathFill.lineTo(maxX, currentY);
                        pathFill.lineTo(maxX, minY);
                        pathStroke.lineTo(maxX, currentY);
                        pathStrokeBPM.lineTo(maxX, currentBPMY);
                    }
                }
                lastX = (int) currentX;
            }
            // Returns the fill path to the baseline and closes it back to (minX, minY), so only
            // the area under the oxygen curve is filled.
            pathFill.lineTo(lastX, minY);
            pathFill.close( );



            // The fill is painted first so the two stroke lines stay visible on top of it.
            mCanvas.drawPath(pathFill, paintFill);
            mCanvas.drawPath(pathStroke, paintStroke);
            mCanvas.drawPath(pathStrokeBPM, paintStrokeBPM);
        }
    }

    /**
     * Labels 100 % down to 90 % on the left and 200 down to 40 bpm on the right, using the same
     * scales as drawOxymeterRecords; the bottom values, 89 % and 0 bpm, get no label.
     */
    @Override
    protected void drawValueAxis() {
        final int axis_text_offset = 10;
        int drawableAxisHeight = mCanvasHeight - (mCanvasMarginVertical * 2);

        mPaintAxesText.setTextAlign(Paint.Align.RIGHT);
        float segmentHeight = drawableAxisHeight / 11f;
        Rect bounds = new Rect( );
        for(int i = 0; i < 11; i++) {
            String text = "" + (100 - i) + "%";
            mPaintAxesText.getTextBounds(text, 0, text.length(), bounds);

            // Adding half the text height lines each label's middle up with its grid position; for
            // example, 90 % lands ten elevenths down the drawable height.
            int currentY = (int) (i * segmentHeight) + (bounds.height( ) / 2) + mCanvasMarginVertical;
            mCanvas.drawText(text, mCanvasMarginHorizontal - axis_text_offset, currentY, mPaintAxesText);
        }
        // The shared axis paint is left with LEFT alignment, which the right-hand labels need so
        // they start just past the right margin.
        mPaintAxesText.setTextAlign(Paint.Align.LEFT);
        segmentHeight = drawableAxisHeight / 5f;

        for(int i = 0; i < 5; i++) {
            // Gives 200, 160, 120, 80 and 40, one fifth of the height apart, which matches the
            // 200-per-height heart-rate scale.
            String text = "" + (200 - (i*40));
            mPaintAxesText.getTextBounds(text, 0, text.length(), bounds);

            int currentY = (int) (i * segmentHeight) + (bounds.height( ) / 2) + mCanvasMarginVertical;
            mCanvas.drawText(text, mCanvasWidth - mCanvasMarginHorizontal + axis_text_offset, currentY, mPaintAxesText);
        }
    }

    /**
     * Both window bounds are inclusive, and records keep their order from mData.
     */
    @Override
    protected ArrayList getRecordsForTimespan(){
        ArrayList<BasicRecord> relevantRecords = new ArrayList<BasicRecord>( );
        for(int i = 0; i < mData.size( ); i++) {
            BasicRecord r = (BasicRecord) mData.get(i);
            if (r.timeMillis >= mBeginMillis && r.timeMillis <= mEndMillis) {
                relevantRecords.add(r); //Add all Records that are within the selected time frame
            }
        }
        return relevantRecords;
    }

    /**
     * Returns either an empty list or exactly two records: the start neighbour followed by the end
     * neighbour.
     */
    @Override
    protected ArrayList getSideRecordsForTimespan(){
        ArrayList<BasicRecord> sideRecords = new ArrayList<BasicRecord>( );
        BasicRecord start = null; //latest record before time frame
        BasicRecord end = null; //first record after time frame
        for(int i = 0; i < mData.size( ); i++) {
            BasicRecord r = (BasicRecord) mData.get(i);
            // Keeps overwriting, so start is the last record before the window in list order.
            if(r.timeMillis < mBeginMillis) start = r;
            if(r.timeMillis > mEndMillis) {
                // Only the first record after the window, in list order, is kept as end.
                if (end == null) end = r;
            }
        }
        // Falling back to the first relevant record makes the left edge point equal that record's
        // value, since the midpoint of a value with itself is unchanged; this depends on
        // mRelevantRecords already being set.
        if(start == null && mRelevantRecords.size( ) > 0){ //if start is null, fall back to the first relevant record
            BasicRecord oldRecord = (BasicRecord) mRelevantRecords.get(0);
            start = oldRecord;
        }
        if(end == null && mRelevantRecords.size( ) > 0){
            BasicRecord oldRecord = (BasicRecord) mRelevantRecords.get(mRelevantRecords.size( ) - 1);
            end = oldRecord;
        }
        // When both neighbours are missing and the window holds no records, the list comes back
        // empty.
        if(start != null && end != null) {
            sideRecords.add(start);
            sideRecords.add(end);
        }
        return sideRecords;
    }



    /**
     * Draws horizontal lines at the window's lowest and highest oxygen value and heart rate, each
     * marked by a triangle and a number label.
     */
    @Override
    protected void drawMinMax(){
        final float text_offset = 10f;
        if(mRelevantRecords.size( ) != 0) {
            // Starting values of 100 % and 300 bpm for the minimums mean readings above those are
            // never taken as the minimum.
            float min = 100f;
            float max = 0f;
            float minBPM = 300f;
            float maxBPM = 0f;
            for (int i = 0; i < mRelevantRecords.size( ); i++) {
                OxygenRecord p = (OxygenRecord) mRelevantRecords.get(i);
                if(p.value > max) max = p.value;
                if(p.value < min) min = p.value;
                if(p.heartbeat > maxBPM) maxBPM = p.heartbeat;
                if(p.heartbeat < minBPM) minBPM = p.heartbeat;
            }
            Paint paint = new Paint( );
            Paint paintBPM = new Paint();
            paint.setColor(getResources( ).getColor(R.color.brightred));
            paintBPM.setColor(getResources().getColor(R.color.color_water));

            int drawableAxisHeight = mCanvasHeight - (mCanvasMarginVertical * 2);
            int minY = mCanvasHeight - mCanvasMarginVertical;
            float pixelsPerPercentOxygen = drawableAxisHeight / 11f;
            float pixelsPerValueBPM = drawableAxisHeight / 200f;

            // Shifts to the same 89-based scale used by the curve so the lines meet it exactly.
            min = min - 89;
            max = max - 89;
            float maxLineY = minY - (max * pixelsPerPercentOxygen);
            float minLineY = minY - (min * pixelsPerPercentOxygen);
            float maxLineBPMY = minY - (maxBPM * pixelsPerValueBPM);
            float minLineBPMY = minY - (minBPM * pixelsPerValueBPM);

            mCanvas.drawLine(mCanvasMarginHorizontal, maxLineY, mCanvasWidth - mCanvasMarginHorizontal, maxLineY, paint);
            mCanvas.drawLine(mCanvasMarginHorizontal, minLineY, mCanvasWidth - mCanvasMarginHorizontal, minLineY, paint);
            mCanvas.drawLine(mCanvasMarginHorizontal, maxLineBPMY, mCanvasWidth - mCanvasMarginHorizontal, maxLineBPMY, paintBPM);
            mCanvas.drawLine(mCanvasMarginHorizontal, minLineBPMY, mCanvasWidth - mCanvasMarginHorizontal, minLineBPMY, paintBPM);

            // Tips sit at 1/5, 2/5, 3/5 and 4/5 of the plot width; width and margins are combined
            // before dividing by 5, so a 1000 px canvas with 50 px margins gives 900 / 5 = 180 and
            // tips at 230, 410, 590 and 770.
            float triangleTipXMin = ((mCanvasWidth - (mCanvasMarginHorizontal * 2)) / 5) + mCanvasMarginHorizontal;
            float triangleTipXMax = (((mCanvasWidth - (mCanvasMarginHorizontal * 2)) / 5) * 2) + mCanvasMarginHorizontal;
            float triangleTipXMinBPM = (((mCanvasWidth - (mCanvasMarginHorizontal * 2)) / 5) * 3) + mCanvasMarginHorizontal;
            float triangleTipXMaxBPM = (((mCanvasWidth - (mCanvasMarginHorizontal * 2)) / 5) * 4) + mCanvasMarginHorizontal;
            Paint paintTriangleOxy = new Paint();
            paintTriangleOxy.setColor(getResources().getColor(R.color.brightred));
            paintTriangleOxy.setStyle(Paint.Style.FILL);
            Paint paintTriangleBPM = new Paint();
            paintTriangleBPM.setColor(getResources().getColor(R.color.color_water));
            paintTriangleBPM.setStyle(Paint.Style.FILL);

            drawMinMaxTriangle(triangleTipXMax, maxLineY, true, paintTriangleOxy);
            drawMinMaxTriangle(triangleTipXMin, minLineY, false, paintTriangleOxy);
            drawMinMaxTriangle(triangleTipXMaxBPM, maxLineBPMY, true, paintTriangleBPM);
            drawMinMaxTriangle(triangleTipXMinBPM, minLineBPMY, false, paintTriangleBPM);

            // Adding 89 back and casting truncates, so 97.6 % is shown as 97.
            String maxText = "" + (int) (max + 89);
            String minText = "" + (int) (min + 89);
            Rect boundsMinText = new Rect( );
            Rect boundsMaxText = new Rect( );
            mPaintMinMaxText.getTextBounds(maxText, 0, maxText.length( ), boundsMaxText);
            mPaintMinMaxText.getTextBounds(minText, 0, minText.length( ), boundsMinText);
            mCanvas.drawText(maxText, triangleTipXMax, maxLineY - text_offset, mPaintMinMaxText);
            // The max label sits above its line; the min label's baseline is pushed down by an
            // extra text height so the text hangs below its line.
            mCanvas.drawText(minText, triangleTipXMin, minLineY + text_offset + boundsMaxText.height( ), mPaintMinMaxText);

            maxText = "" + (int) (maxBPM);
            minText = "" + (int) (minBPM);
            Rect boundsMinTextBPM = new Rect();
            Rect boundsMaxTextBPM = new Rect();
            mPaintMinMaxText.getTextBounds(maxText, 0, maxText.length( ), boundsMaxTextBPM);
            mPaintMinMaxText.getTextBounds(minText, 0, minText.length( ), boundsMinTextBPM);
            mCanvas.drawText(maxText, triangleTipXMaxBPM, maxLineBPMY - text_offset, mPaintMinMaxText);
            mCanvas.drawText(minText, triangleTipXMinBPM, minLineBPMY + text_offset+ boundsMaxTextBPM.height( ), mPaintMinMaxText);

        }
    }

    /**
     * Draws a filled isosceles triangle with its tip on the given point and a horizontal base
     * mMinMaxTriangleWidth wide.
     */
    protected void drawMinMaxTriangle(float pixelXofTip, float pixelYOfTip, boolean pointsUp, Paint paint){
        Path path = new Path( );
        float posX = pixelXofTip;
        float verticalValue = mMinMaxTriangleHeight;
        // Screen y grows downward, so a positive offset puts the base below the tip and the
        // triangle points up; pointsUp false mirrors it above the tip.
        if(!pointsUp){
            verticalValue = -1f * verticalValue;
        }

        path.moveTo(posX, pixelYOfTip);
        path.rLineTo(mMinMaxTriangleWidth / 2, verticalValue);
        path.rLineTo(-mMinMaxTriangleWidth, 0);
        path.close( );
        mCanvas.drawPath(path, paint);
    }

}
