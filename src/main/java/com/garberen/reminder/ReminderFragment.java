/*
 * Lists the active profile's reminders and hosts a ReminderEditFragment in a container that slides
 * in over the list. The create button and each row's edit button load the editor and slide it in;
 * the editor reports back through the listener interface implemented here. Each change to storage
 * follows one order: cancel all alarms, reload mReminders, refresh the adapter, hide the editor,
 * then set all alarms again, so the scheduled alarms match what is stored. The hosting activity
 * must implement the animation listener. mReminders is shared by the list adapter and the row
 * handlers, which address it by position.
 */
package com.garberen.reminder;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garberen.ARApplication;
import com.garberen.MainActivity;
import com.garberen.data.Reminder;
import com.garberen.deviceFragments.AbstractDeviceFragment;

import de.zalterix.arival.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ReminderFragment extends Fragment implements ReminderEditFragment.OnEditReminderFragmentInteractionListener {

	private ListView mListView;
	private Button mCreateButton;
	private ReminderListAdapter mListAdapter;
	private RelativeLayout mEditContainer;
	private ReminderEditFragment mEditFragment;
	/**
	 * Set in onAttach and cleared in onDetach; the fragment's transition animations report to it
	 * when they end.
	 */
	AbstractDeviceFragment.OnDeviceFragmentAnimationListener mFragmentAnimationListener;
	/**
	 * Tracks the requested state; it flips when an animation starts, not when it ends.
	 */
	boolean mEditFragmentVisible = false;
	
	private ArrayList<Reminder> mReminders;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_reminder, container, false);
		mCreateButton = (Button) view.findViewById(R.id.reminder_btn_new);
		mListView = (ListView) view.findViewById(R.id.reminder_listView);
		mEditContainer = (RelativeLayout) view.findViewById(R.id.reminder_edit_container);
		
		// Must run before the adapter is set, as getCount reads mReminders.
		refreshList();
		
		mListAdapter = new ReminderListAdapter();
		mListView.setAdapter(mListAdapter);
		
		// The edit fragment is added to the container when none is there yet; a restored one is kept.
		initEditFragment();
		
		mCreateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passing null makes the editor start a new reminder.
				mEditFragment.setReminder(null);
				ReminderFragment.this.animateEditFragment(true);
			}
		});
		
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mFragmentAnimationListener = (AbstractDeviceFragment.OnDeviceFragmentAnimationListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the activity, so a missing interface shows up at
			// attach time.
			throw new ClassCastException(activity.toString() + " must implement OnDeviceFragmentAnimationListener");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mFragmentAnimationListener = null;
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
		// When the base class gives no animation but a transition resource was requested, it is
		// loaded here so its end can still be reported; with no animation at all, nothing is
		// reported.
		if (anim == null && nextAnim != 0) {
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		}
		if (anim != null) {
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					// Called at the end of this fragment's enter and exit animations alike.
					mFragmentAnimationListener.onFragmentInAnimationInEnded(MainActivity.MENU_FRAGMENT_TYPE.REMINDER);
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});
		}
		return anim;
	}

	/**
	 * init edit fragment
	 */
	private void initEditFragment() {
		FragmentManager fm = getChildFragmentManager(); 
		FragmentTransaction ft = fm.beginTransaction();
		mEditFragment = (ReminderEditFragment) fm.findFragmentByTag("ReminderEditFragment");
		if (mEditFragment == null) {
			mEditFragment = new ReminderEditFragment();
			// A restored editor is found by tag and reused; a new one is added only when none is
			// found, so a recreated fragment holds just one editor.
			ft.add(mEditContainer.getId(), mEditFragment, "ReminderEditFragment");
		}

		// Set on both paths, since a restored editor comes back without its listener field.
		mEditFragment.mListener = this;
		ft.commit();
	}
	
	/**
	 * Animates the edit fragment in or out.
	 * @param show Indicates whether the edit fragment should be shown or not.
	 */
	public void animateEditFragment(final boolean show) {
		// Is edit fragment already in desired state?
		if (show != mEditFragmentVisible) {
			Animation animation;
			if (show) {
				animation = AnimationUtils.loadAnimation(getActivity(), R.anim.profilemenu_slide_in);
			} else {
				animation = AnimationUtils.loadAnimation(getActivity(), R.anim.profilemenu_slide_out);
			}
			mEditContainer.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					if (show) {
						// Setting VISIBLE at the start and INVISIBLE only at the end lets the
						// slide itself be seen in both directions.
						mEditContainer.setVisibility(View.VISIBLE);
					}
				}

				public void onAnimationEnd(Animation animation) {
					if (!show) {
						mEditContainer.setVisibility(View.INVISIBLE);
					}
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});
			mEditFragmentVisible = show;
		}
	}

	private void refreshList() {
		// Loads only the active profile's reminders and replaces the list, so the adapter must be
		// notified afterwards.
		mReminders = Reminder.loadAllForProfile(ARApplication.mActiveProfile.id);		
	}
	
	/*********************************************/
	/************ Interface methods **************/
	/*********************************************/
	
	@Override
	public void onReminderCreated(Reminder reminder) {
		// A failed insert (-1) shows a message but still refreshes, closes the editor and
		// reschedules.
		long insert_id = reminder.writeToDB(ARApplication.mActiveProfile.id);
		if (insert_id == -1) {
			Toast.makeText(getActivity(), R.string.reminder_error_create, Toast.LENGTH_SHORT).show();
		}
		// The new reminder is already stored at this point, so the setAlarms call below schedules
		// it.
		AlarmManagerHelper.cancelAlarms(getActivity().getApplicationContext());
		refreshList();
		mListAdapter.notifyDataSetChanged();
		animateEditFragment(false);
		AlarmManagerHelper.setAlarms(getActivity().getApplicationContext());
	}

	@Override
	public void onReminderCancel() {
		animateEditFragment(false);
	}

	@Override
	public void onReminderChanged(Reminder reminder) {
    	boolean result = reminder.updateInDB();
		// On failure the editor stays open and the alarms are left as they were.
		if (!result) {
			Toast.makeText(getActivity(), R.string.reminder_error_update, Toast.LENGTH_SHORT).show();
		} else {
			// Cancelling after the update still finds the old alarm, because the rebuilt intent is
			// matched by id and target, not by the changed time.
			AlarmManagerHelper.cancelAlarms(getActivity().getApplicationContext());
			refreshList();
			mListAdapter.notifyDataSetChanged();
			animateEditFragment(false);
			AlarmManagerHelper.setAlarms(getActivity().getApplicationContext());
		}
		
	}
	
	/*********************************************/
	/***** Listener methods of ListAdapter *******/
	/*********************************************/
	
	private void onEditButtonClicked(int pos) {
		// A fresh copy, so a cancelled edit leaves the listed reminder as stored.
		mEditFragment.setReminder(Reminder.load(mReminders.get(pos).id));
		animateEditFragment(true);
	}
	
	private void onDeleteButtonClicked(int pos) {
		Reminder r = mReminders.get(pos);
		if (r != null) {
			// Alarms are cancelled before the delete because cancelAlarms builds its intents from
			// the stored reminders; once deleted, this reminder's alarm would no longer be found.
			AlarmManagerHelper.cancelAlarms(getActivity().getApplicationContext());
			r.deleteFromDB();
			refreshList();
			mListAdapter.notifyDataSetChanged();
			AlarmManagerHelper.setAlarms(getActivity().getApplicationContext());
		}
	}
	
	public void editReminder(Reminder reminder) {
		// The reminder is edited as given, not reloaded, so picker changes made before a cancel
		// stay on that object.
		mEditFragment.setReminder(reminder);
		animateEditFragment(true);
	}


	/*********************************************/
	/* Adapter class to handle data in ListView */
	/*********************************************/
	private class ReminderListAdapter extends BaseAdapter {

		private LayoutInflater mInflator;

		public ReminderListAdapter() {
			super();
			mInflator = ReminderFragment.this.getActivity().getLayoutInflater();
		}

		private View.OnClickListener olEdit = new View.OnClickListener() {
			public void onClick(View v) {
				// The tag holds the row position set in getView.
				onEditButtonClicked((Integer) v.getTag());
			}
		};
		
		private View.OnClickListener olDelete = new View.OnClickListener() {
			public void onClick(View v) {
				onDeleteButtonClicked((Integer) v.getTag());
			}
		};
		
		@Override
		public int getCount() {
			return mReminders.size();
		}

		@Override
		public Object getItem(int i) {
			return mReminders.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The position serves as the id; rows have no stable ids.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// General ListView optimization code.
			if (view == null) {
				view = mInflator.inflate(R.layout.reminder_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.textView = (TextView) view.findViewById(R.id.reminder_tv_listitem);
				viewHolder.buttonEdit = (ImageButton) view.findViewById(R.id.reminder_btn_edit);
				viewHolder.buttonDelete = (ImageButton) view.findViewById(R.id.reminder_btn_delete);
				viewHolder.textNoteView = (TextView) view.findViewById(R.id.reminder_tv_listitem_note);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			// positions are set on every call, as views get recycled
			viewHolder.buttonEdit.setTag(i);
			viewHolder.buttonDelete.setTag(i);
			viewHolder.textNoteView.setTag(i);

			Reminder reminder = mReminders.get(i);
			String reminderName = reminder.name;
			if (reminderName != null && reminderName.length() > 0) {
				viewHolder.textView.setText(reminderName);

				Calendar now = Calendar.getInstance(); 
				// The pattern gives day, month and four-digit year, dot-separated, with no leading
				// zeros.
				SimpleDateFormat f = new SimpleDateFormat("d.M.yyyy");
				viewHolder.textNoteView.setText("");
				// repeat daily?
				if (reminder.repeatDaily) {
					viewHolder.textNoteView.setText(getString(R.string.reminder_status_daily));
				}
				// expired date?
				else if (reminder.timeMillis < now.getTimeInMillis()) {
					viewHolder.textNoteView.setText(getString(R.string.reminder_status_expired));
				}
				// date is not expired
				else {
					String formatedDate = f.format(new Date(reminder.timeMillis));
					viewHolder.textNoteView.setText(formatedDate);
				}
				
			} else {
				// A reminder without a name shows a dash.
				viewHolder.textView.setText("-");
			}
			
			// set listener
			viewHolder.buttonEdit.setOnClickListener(olEdit);
			viewHolder.buttonDelete.setOnClickListener(olDelete);

			return view;
		}
		
		/**
		 * Caches a row's views in the row's tag, so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView textView;
			TextView textNoteView;
			ImageButton buttonEdit;
			ImageButton buttonDelete;
		}
	}
		
}
