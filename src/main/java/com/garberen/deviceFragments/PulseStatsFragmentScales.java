/*
 * Shows weight statistics for a scale by reusing the oxymeter stats fragment's text fields and
 * setters with a scale-specific layout. Each refresh first writes the active profile's target
 * weight and unit-only placeholders, then replaces the placeholders with the average, minimum and
 * maximum of mRelevantRecords. Those three values come from getStatsFromScalesRecords in a single
 * pass, and all weights are converted to the user's unit by ScalesFragment.
 */
package com.garberen.deviceFragments;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garberen.data.Profile;
import com.garberen.data.Settings;
import com.garberen.data.WeightRecord;

import de.zalterix.arival.R;

import java.util.ArrayList;

public class PulseStatsFragmentScales extends PulseStatsFragmentOxymeter {

	public static PulseStatsFragmentScales newInstance() {
		PulseStatsFragmentScales fragment = new PulseStatsFragmentScales();
		return fragment;
	}

	public PulseStatsFragmentScales() {
	    // Required empty public constructor
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragmentView = inflater.inflate(R.layout.fragment_scale_stats, container, false);
		mTVStatsMax = (TextView)mFragmentView.findViewById(R.id.tv_stats_max);
		mTVStatsMin = (TextView)mFragmentView.findViewById(R.id.tv_stats_min);
		mTVStatsAverage = (TextView)mFragmentView.findViewById(R.id.tv_stats_average);
		mTVStatsTarget = (TextView)mFragmentView.findViewById(R.id.tv_stats_target);
		setStatsTarget(this.getString(R.string.pulse_target_value));
		refresh();
		return mFragmentView;
	}
	
	@Override
	protected void refresh() {
		float target_kg = Float.parseFloat(this.getString(R.string.scales_target_value_kg));
		// The profile is looked up by the ID stored in Settings as the last active one; its target
		// weight is in kg and is converted for display.
		Profile prof = Profile.loadProfileFromDB(Settings.getInstance().lastActiveProfileID);
		setStatsTarget(ScalesFragment.getMetricStringFromKG(prof.target_weight));
		// These dash-plus-unit texts stay visible whenever stats is null, that is when there are
		// no relevant records.
		setStatsAverage("- " + ScalesFragment.getMetricString());
		setStatsMin("- " + ScalesFragment.getMetricString());
		setStatsMax("- " + ScalesFragment.getMetricString());
		
		Pair<Float, Pair<Float,Float>> stats = getStatsFromScalesRecords(mRelevantRecords);
		
		if(stats != null){
			Pair<Float,Float> minMax = stats.second;
			setStatsAverage(ScalesFragment.getMetricStringFromKG(stats.first));
			setStatsMin(ScalesFragment.getMetricStringFromKG(minMax.first));
			setStatsMax(ScalesFragment.getMetricStringFromKG(minMax.second));
		}
	}
	
	// returns stats from the passed records { Average, {Min, Max} }, or null, if records is null or its size is 0
	protected static Pair<Float, Pair<Float,Float>> getStatsFromScalesRecords(ArrayList<WeightRecord> relevantRecords) {
		Pair<Float, Pair<Float, Float>> out = null;
		if(relevantRecords != null && relevantRecords.size() != 0){
			float sum = 0;
			float min = Float.MAX_VALUE;
			float max = Float.MIN_VALUE;
			float avg = 0;
			// Sum, minimum and maximum are gathered in the same loop; e.g. weights 80, 82 and 78
			// give sum 240, min 78, max 82 and an average of 80.
			for (WeightRecord p : relevantRecords) {
				sum += p.weightkg;
				if(p.weightkg < min)
					min = p.weightkg;
				if(p.weightkg > max)
					max = p.weightkg;
			}
			int num = relevantRecords.size();
			if(num != 0)
				avg = sum / num;
			// The result nests min and max inside the outer pair after the average, the order in
			// which refresh reads them back.
			Pair<Float, Float> minMax = new Pair<Float, Float>(min, max);
			out = new Pair<Float, Pair<Float, Float>>(avg, minMax);
		}
		return out;
	}

}
