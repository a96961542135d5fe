/*
 * Base class for device screens as support-library fragments: it holds the selected
 * BluetoothDevice and the current statistics view mode, and gives subclasses empty hooks for
 * connection, GATT and debug events. The host activity must implement
 * OnDeviceFragmentAnimationListener; onAttach casts it and onDetach clears it. onCreateAnimation
 * attaches a listener to the fragment transition that forwards start, end and repeat to
 * overridable methods, and the end hook clears mOpening.
 */
package com.garberen.deviceFragments;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.support.v4.app.Fragment;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.garberen.MainActivity;

import java.util.List;

public abstract class AbstractDeviceFragment extends Fragment {
	public interface OnDeviceFragmentAnimationListener {
	    public void onFragmentInAnimationInEnded(MainActivity.MENU_FRAGMENT_TYPE fragmentType);
	}
	
	public static enum STATS_STATE {
		INVALID, STATS_DAY, STATS_WEEK, STATS_MONTH, STATS_YEAR, GRAPH_DAY, GRAPH_WEEK, GRAPH_MONTH, GRAPH_YEAR;
	}

	/**
	 * INVALID is the value until setStatsState is called.
	 */
	protected STATS_STATE mCurrentStatsState = STATS_STATE.INVALID;
	
	protected BluetoothDevice mDevice;
	/**
	 * True until the first enter or exit animation ends; stays true if the transition has no
	 * animation.
	 */
	protected boolean mOpening = true;
	
	protected OnDeviceFragmentAnimationListener mFragmentAnimationListener;
	
	
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	mFragmentAnimationListener = (OnDeviceFragmentAnimationListener) activity;
        } catch (ClassCastException e) {
            // The cast failure is rethrown with a message naming the activity, so attaching to a
            // host without the interface fails at once.
            throw new ClassCastException(activity.toString() + " must implement OnDeviceFragmentAnimationListener");
        }
    }
	
	
	@Override
	public void onDetach() {
		super.onDetach();
		mFragmentAnimationListener = null;
	}
	
	
	protected void onAnimationStarted() {
		
	}
	
	
	protected void onAnimationEnded() {
		mOpening = false;
	}
	
	
	protected void onAnimationRepeated() {
		
	}
	
	
	
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
		
		// When the superclass supplies no animation but a resource id was given, it is loaded here
		// so the listener below still gets attached.
		if (anim == null && nextAnim != 0) {
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		}
		
		if (anim != null) {
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					onAnimationStarted();
				}
				
				public void onAnimationEnd(Animation animation) {
					onAnimationEnded();
				}
				
				public void onAnimationRepeat(Animation animation) {
					onAnimationRepeated();
				}
			});
		}
		
		return anim;
	}
	
	
	public void setDevice(BluetoothDevice bleDev) {
		mDevice = bleDev;
	}
	
	
	public BluetoothDevice getDevice() {
		return mDevice;
	}
	
	
	public void addDebugMessage(String message) {
		
	}
	
	
	public void updateConnectionState(boolean newState) {
		
	}
	
	
	public void onNewCharaRead(String action) {
		
	}
	
	
	public void onGATTServicesFound(List<BluetoothGattService> services) {
		
	}
	
	
	public void setStatsState(STATS_STATE newState) {
		mCurrentStatsState = newState;
	}
	
	
	public void onDeviceSelectionCanceled() {
		
	}
}
