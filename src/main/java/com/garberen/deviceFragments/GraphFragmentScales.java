/*
 * Draws a body-composition chart from scale records: weight in kilograms against a fixed 40–120 kg
 * left axis, and fat, water, muscle and bones in percent against a 0–100 right axis, plus labels
 * for both axes and min/max weight markers. newInstance passes the records and time span to
 * setDataAndTimeSpan. The three overridden drawing methods then read the shared canvas size,
 * margins, mCanvas, mRelevantRecords and mSideRecords, and cast every record to WeightRecord.
 * Weight and percentages share the same vertical pixel range, so each uses its own scale factor.
 */
package com.garberen.deviceFragments;

import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;

import com.garberen.data.WeightRecord;

import de.zalterix.arival.R;

import java.util.ArrayList;

public class GraphFragmentScales extends GraphFragmentOxymeter {

	/**
	 * Fixed weight axis of 80 kg in 10 kg steps. Weights outside 40–120 are not clamped and plot
	 * beyond the drawable height.
	 */
	private final static int minKG = 40;
	private final static int maxKG = 120;
	private final static int stepKG = 10;
	
	/**
	 * The list's elements must be WeightRecord, because every drawing method casts to it.
	 */
	public static GraphFragmentScales newInstance(final AbstractDeviceFragment.STATS_STATE newState, final ArrayList data, final long beginMillis, final long endMillis){
		final GraphFragmentScales fragment = new GraphFragmentScales();
		fragment.setDataAndTimeSpan(newState, data, beginMillis, endMillis);
		return fragment;
	}
	
	@Override
	protected void drawValues() {
		// One paint per series. They differ only in colour and share the stroke width and stroke
		// style set below.
		final Paint paintWeight = new Paint(); // weight
		final Paint paintFat = new Paint(); // fat
		final Paint paintWater = new Paint(); // water
		final Paint paintMuscle = new Paint(); // muscle
		final Paint paintBones = new Paint(); // bones
		
		paintWeight.setColor(this.getResources().getColor(R.color.brightred));
		paintFat.setColor(this.getResources().getColor(R.color.color_fat));
		paintWater.setColor(this.getResources().getColor(R.color.color_water));
		paintMuscle.setColor(this.getResources().getColor(R.color.color_muscle));
		paintBones.setColor(this.getResources().getColor(R.color.color_bones));
		
		paintWeight.setStyle(Style.STROKE);
		paintFat.setStyle(Style.STROKE);
		paintWater.setStyle(Style.STROKE);
		paintMuscle.setStyle(Style.STROKE);
		paintBones.setStyle(Style.STROKE);
		
		paintWeight.setStrokeWidth(mGraphStrokeWidth);
		paintFat.setStrokeWidth(mGraphStrokeWidth);
		paintWater.setStrokeWidth(mGraphStrokeWidth);
		paintMuscle.setStrokeWidth(mGraphStrokeWidth);
		paintBones.setStrokeWidth(mGraphStrokeWidth);
		
		// start the drawing
		drawScalesRecords(paintWeight, paintFat, paintWater, paintMuscle, paintBones);
	}
	
	/**
	 * Builds all five paths in a single pass over the records, so the series share x positions.
	 * Each path is drawn only after the loop ends.
	 */
	private void drawScalesRecords(final Paint paintWeight, final Paint paintFat, final Paint paintWater, final Paint paintMuscle, final Paint paintBones){

		// check for data
		if (mRelevantRecords.size() == 0) {
			// With no records nothing is drawn, even if side records exist.
			return;
		}
		
		WeightRecord beforeRecord = null;
		WeightRecord afterRecord = null;
		
		// The side records are used only when both are present. Index 0 shapes the left edge and
		// index 1 the right edge; otherwise the lines run flat to both edges.
		if (mSideRecords != null && mSideRecords.size() >= 2) {
			beforeRecord = (WeightRecord) mSideRecords.get(0);
			afterRecord =  (WeightRecord) mSideRecords.get(1);
		}
		
		final int drawableAxisWidth = mCanvasWidth; //horizontal
		final int drawableAxisHeight = mCanvasHeight  - mCanvasMarginVertical; // vertical
		
		final int minX = mCanvasMarginHorizontal; // left
		// The right edge is the canvas width minus one horizontal margin. For example, width 500
		// and margin 40 give minX 40 and maxX 460.
		final int maxX = minX + drawableAxisWidth - (mCanvasMarginHorizontal*2); // right
		
		final int minY = mCanvasHeight - mCanvasMarginVertical;  // bottom
		// maxY always comes out as 0, so the plot area reaches the top of the canvas.
		final int maxY = (minY - drawableAxisHeight); // top
		
		// For example, a drawable height of 400 gives 5 px per kg, so 70 kg is drawn at minY - (70
		// - 40) * 5 = minY - 150.
		final float pixelsPerKg = drawableAxisHeight / (float) (maxKG - minKG);
		// Percentages use the same height over 0–100. With a height of 400, a fat value of 25 is
		// drawn at minY - 100.
		final float pixelsPerPercent = drawableAxisHeight / (float) (100);

		final Path pathWeight = new Path();
		final Path pathFat = new Path();
		final Path pathWater = new Path();
		final Path pathMuscle = new Path();
		final Path pathBones = new Path();
		
		for (int i=0; i<mRelevantRecords.size(); i++) {
			
			final WeightRecord record = (WeightRecord) mRelevantRecords.get(i);
			
			// The x position is taken from the record's time between the left and right edges.
			final float currentX = getXValueFromTimeMillis(record.timeMillis, minX, maxX);
			// left for weight
			final float currentYWeight = (minY - ((record.weightkg - minKG) * pixelsPerKg));
			// right for percentages
			final float currentYFat = (minY - (record.fat * pixelsPerPercent));
			final float currentYWater = (minY - (record.water * pixelsPerPercent));
			final float currentYMuscle = (minY - (record.muscle * pixelsPerPercent));
			final float currentYBones = (minY - (record.bones * pixelsPerPercent));
			
			// by the first record
			if (i == 0) {
				
				if (beforeRecord != null) {
					final float beforeYWeight = (minY - ((beforeRecord.weightkg - minKG) * pixelsPerKg));
					final float beforeYFat = (minY - (beforeRecord.fat * pixelsPerPercent));
					final float beforeYWater = (minY - (beforeRecord.water * pixelsPerPercent));
					final float beforeYMuscle = (minY - (beforeRecord.muscle * pixelsPerPercent));
					final float beforeYBones = (minY - (beforeRecord.bones * pixelsPerPercent));
					
					// Half the gap to the side record's value, so the line starts at the midpoint.
					// If currentY is 300 and beforeY is 200, the height is 50 and the path starts
					// at y 250.
					final float heightYWeight = (float) ((currentYWeight - beforeYWeight) * 0.5);
					final float heightYFat = (float) ((currentYFat - beforeYFat) * 0.5);
					final float heightYWater = (float) ((currentYWater - beforeYWater) * 0.5);
					final float heightYMuscle = (float) ((currentYMuscle - beforeYMuscle) * 0.5);
					final float heightYBones = (float) ((currentYBones - beforeYBones) * 0.5);
					
					// Starts at the left edge rather than at the first record, so the line covers
					// the whole span.
					pathWeight.moveTo(minX, currentYWeight - heightYWeight);
					pathFat.moveTo(minX, currentYFat - heightYFat);
					pathWater.moveTo(minX, currentYWater - heightYWater);
					pathMuscle.moveTo(minX, currentYMuscle - heightYMuscle);
					pathBones.moveTo(minX, currentYBones - heightYBones);
				}else{
					pathWeight.moveTo(minX, currentYWeight);
					pathFat.moveTo(minX, currentYFat);
					pathWater.moveTo(minX, currentYWater);
					pathMuscle.moveTo(minX, currentYMuscle);
					pathBones.moveTo(minX, currentYBones);				
				}
				
				pathWeight.lineTo(currentX, currentYWeight);
				pathFat.lineTo(currentX, currentYFat);
				pathWater.lineTo(currentX, currentYWater);
				pathMuscle.lineTo(currentX, currentYMuscle);
				pathBones.lineTo(currentX, currentYBones);
				
				if(mRelevantRecords.size() == 1){					
					pathWeight.lineTo(currentX, currentYWeight);
					pathFat.lineTo(currentX, currentYFat);
					pathWater.lineTo(currentX, currentYWater);
					pathMuscle.lineTo(currentX, currentYMuscle);
					pathBones.lineTo(currentX, currentYBones);
				}
				
				// not the first one, that was already drawn
			}else{
				pathWeight.lineTo(currentX, currentYWeight);
				pathFat.lineTo(currentX, currentYFat);
				pathWater.lineTo(currentX, currentYWater);
				pathMuscle.lineTo(currentX, currentYMuscle);
				pathBones.lineTo(currentX, currentYBones);
			}
			
			// Runs for the last record and also when there is only one record, so a single record
			// still gets a segment from minX through its point to maxX.
			if (i == mRelevantRecords.size() - 1) {
				if (afterRecord != null) {
					
					final float afterYWeight = (minY - ((afterRecord.weightkg - minKG) * pixelsPerKg));
					final float afterYFat = (minY - (afterRecord.fat * pixelsPerPercent));
					final float afterYWater = (minY - (afterRecord.water * pixelsPerPercent));
					final float afterYMuscle = (minY - (afterRecord.muscle * pixelsPerPercent));
					final float afterYBones = (minY - (afterRecord.bones * pixelsPerPercent));

					// Same midpoint rule as at the left edge. The right end sits halfway between
					// the last record's y and the following record's y.
					final float heightYWeight = (float) ((currentYWeight - afterYWeight) * 0.5);
					final float heightYFat = (float) ((currentYFat - afterYFat) * 0.5);
					final float heightYWater = (float) ((currentYWater - afterYWater) * 0.5);
					final float heightYMuscle = (float) ((currentYMuscle - afterYMuscle) * 0.5);
					final float heightYBones = (float) ((currentYBones - afterYBones) * 0.5);
					
					pathWeight.lineTo(maxX, currentYWeight - heightYWeight);
					pathFat.lineTo(maxX, currentYFat - heightYFat);
					pathWater.lineTo(maxX, currentYWater - heightYWater);
					pathMuscle.lineTo(maxX, currentYMuscle - heightYMuscle);
					pathBones.lineTo(maxX, currentYBones - heightYBones);

				} else {
					pathWeight.lineTo(maxX, currentYWeight);
					pathFat.lineTo(maxX, currentYFat);
					pathWater.lineTo(maxX, currentYWater);
					pathMuscle.lineTo(maxX, currentYMuscle);
					pathBones.lineTo(maxX, currentYBones);
				}					
			}
		}

		// Paths are drawn in this order, so later series such as bones overlap earlier ones where
		// they cross.
		mCanvas.drawPath(pathWeight, paintWeight);
		mCanvas.drawPath(pathFat, paintFat);
		mCanvas.drawPath(pathWater, paintWater);
		mCanvas.drawPath(pathMuscle, paintMuscle);
		mCanvas.drawPath(pathBones, paintBones);
	}
	
	@Override
	protected void drawValueAxis(){
		
		// Pixel gap between the plot margin and the axis labels on either side.
		int axis_text_offset  = 10;
		
		//left
		mPaintAxesText.setTextAlign(Align.RIGHT);
		
		final int drawableAxisHeight = mCanvasHeight - mCanvasMarginVertical;
		
		final int numberOfYMarks = 8;
		// Integer spacing between labels. A height of 400 gives 50, so 110 is drawn at y 50 and 50
		// at y 350, which matches where drawValues places those weights. 40 is never labelled.
		final int ymarker = drawableAxisHeight / numberOfYMarks;
		
		final Rect boundsYText = new Rect();
		
		for (int i=0; i<numberOfYMarks; i++) {
			String yvalue = "" + (maxKG - i*stepKG);
			
			mPaintAxesText.getTextBounds(yvalue, 0, yvalue.length(), boundsYText);
			
			final int textHeight = boundsYText.height();
			// Half the text height is added because drawText positions the baseline. This roughly
			// centres each label on its mark.
			final int quarterTextHeight = textHeight/2;
			final int valueYPosition = (i * ymarker) + (quarterTextHeight);
			
			// The top label, 120, is skipped.
			if (i != 0)
				mCanvas.drawText(yvalue, mCanvasMarginHorizontal - axis_text_offset, valueYPosition, mPaintAxesText);
		}
		
		// right for percentages
		mPaintAxesText.setTextAlign(Align.LEFT);
		
		final int numberOfYP = 5;
		// Five percentage marks. A height of 400 gives 80 px per step: 80 % at y 80 down to 20 %
		// at y 320. 100 is skipped and 0 is never drawn.
		final int ymarkerp = drawableAxisHeight / numberOfYP;
		
		for (int i=0; i<numberOfYP; i++) {
			String yvalue = "" + (100 - i*20);
			
			mPaintAxesText.getTextBounds(yvalue, 0, yvalue.length(), boundsYText);
			
			final int textHeight = boundsYText.height();
			final int quarterTextHeight = textHeight/2;
			final int valueYPosition = (i * ymarkerp) + (quarterTextHeight);
			
			if (i != 0)
			mCanvas.drawText(yvalue, mCanvasWidth - mCanvasMarginHorizontal + axis_text_offset, valueYPosition, mPaintAxesText);
		}
	}
	
	@Override
	protected void drawMinMax(){
		
		final float width_offset =3;
		final float text_offset = 10;
		
		// show only if data will be available
		if (mRelevantRecords.size() == 0 || mCurrentGraphState == AbstractDeviceFragment.STATS_STATE.GRAPH_DAY)
			return;

		// Display min and max values
		float min = Float.MAX_VALUE;
		// max starts at 0, so a maximum below 0 would stay 0. min is set by any record.
		float max = 0;

		// Search for the min max value
		for (int i = 0; i < mRelevantRecords.size(); i++) {
			
			final WeightRecord p = (WeightRecord) mRelevantRecords.get(i);
			if (p.weightkg > max) max = p.weightkg;
			if (p.weightkg < min) min = p.weightkg;
		}
		
		// Display two horizontal lines on the graph denoting the min max values
		// paint the lines	
		Paint paint = new Paint();
		paint.setColor(this.getResources().getColor(R.color.grey));
		paint.setStrokeWidth(2);

		// put in value axis
		final int drawableAxisHeight = mCanvasHeight - mCanvasMarginVertical;
		final int minY = mCanvasHeight - mCanvasMarginVertical;
		
		float maxY, minYt;
		final float pixelsPerKg = drawableAxisHeight / (float) (maxKG - minKG);

		// Shifts the weights into axis units. For example, 72.5 and 68 become 32.5 and 28, and
		// with 5 px/kg and minY 400 the max line lands at 400 - 162.5 - 3 = 234.5.
		max -= minKG;
		min -= minKG;
		
		maxY = (minY - (max * pixelsPerKg)) - width_offset;
		minYt = (minY - (min * pixelsPerKg)) + width_offset;

		// max and min lines
		mCanvas.drawLine(mCanvasMarginHorizontal, maxY, mCanvasWidth - mCanvasMarginHorizontal, maxY, paint);
		mCanvas.drawLine(mCanvasMarginHorizontal, minYt, mCanvasWidth - mCanvasMarginHorizontal, minYt, paint);

		// The marker tips sit at one fifth and two fifths of the plot width. For example, width
		// 500 and margin 40 give 40 + 420/5 = 124 for min and 208 for max, with integer division.
		float triangleTipXMinValue = (mCanvasMarginHorizontal + ((mCanvasWidth - (2 * mCanvasMarginHorizontal)) / 5)) ;
		float triangleTipXMaxValue = (mCanvasMarginHorizontal + ((mCanvasWidth - (2 * mCanvasMarginHorizontal)) / 5) * 2);
		
		// Draw the up and down pointing triangle indicating min and max on the graph
		Paint paintTriangleOxy = new Paint();
		paintTriangleOxy.setColor(this.getResources().getColor(R.color.grey));
		paintTriangleOxy.setStyle	(Style.FILL);

		// The boolean tells the helper whether it draws the max marker or the min marker.
		drawMinMaxTriangle(triangleTipXMaxValue, maxY, true,  paintTriangleOxy);
		drawMinMaxTriangle(triangleTipXMinValue, minYt, false, paintTriangleOxy);
		
		// minKG is added back so the labels show real weights. String.format without a Locale uses
		// the device's default decimal separator.
		String maxvalue = "" + String.format("%.1f", (minKG + max));
		String minvalue = "" + String.format("%.1f", (minKG + min));

		Rect boundsMinText = new Rect(),
				 boundsMaxText = new Rect();

		mPaintMinMaxText.getTextBounds(maxvalue, 0, maxvalue.length(), boundsMaxText);
		mPaintMinMaxText.getTextBounds(minvalue, 0, minvalue.length(), boundsMinText);

		mCanvas.drawText(maxvalue, triangleTipXMaxValue, maxY - text_offset, mPaintMinMaxText);
		// The max label sits above its line. The min label drops below its line by the offset plus
		// the max label's text height, because y is the text baseline.
		mCanvas.drawText(minvalue, triangleTipXMinValue, minYt + text_offset + boundsMaxText.height(), mPaintMinMaxText);
	}
}
