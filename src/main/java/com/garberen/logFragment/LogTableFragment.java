/*
 * Shows the log entries of one time span as a list split into day sections, and passes edit and
 * delete actions to the hosting activity. onCreate reads the span from the arguments set by
 * newInstance, loads the active profile's entries for it, groups them per day in getLogDays, and
 * adds each group to a LogTableAdapter as a section titled with that day's date. Rows carry the
 * entry id in view tags, and clicks go through onEditButtonClicked and onDeleteButtonClicked to
 * the listener captured in onAttach.
 */
package com.garberen.logFragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garberen.ARApplication;
import com.garberen.data.LogEntry;

import de.zalterix.arival.R;

import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

/**
 * A fragment representing a list of log entries, grouped into one section per day.
 * <p/>
 * Activities containing this fragment MUST implement the {@link LogTableFragment.OnLogTableFragmentInteractionListener}
 * interface.
 */
public class LogTableFragment extends ListFragment {

    private LogTableAdapter mListAdapter;

    private static final String ARG_BEGIN_MILLIS = "beginMillis";
    private static final String ARG_END_MILLIS = "endMillis";

    private long beginMillis;
    private long endMillis;

    private OnLogTableFragmentInteractionListener mListener;

    // takes two unixmillis
    public static LogTableFragment newInstance(long beginMillis, long endMillis) {
        LogTableFragment fragment = new LogTableFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_BEGIN_MILLIS, beginMillis);
        args.putLong(ARG_END_MILLIS, endMillis);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LogTableFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            beginMillis = getArguments().getLong(ARG_BEGIN_MILLIS);
            endMillis = getArguments().getLong(ARG_END_MILLIS);
        }
        // The section container gets the application context, while each row adapter uses the
        // activity's inflater. The activity is available because onCreate runs after onAttach.
        mListAdapter = new LogTableAdapter(getActivity().getApplicationContext());

        // get one list for each day
        // build for each day the list adapter ...
        ArrayList<ArrayList<LogEntry>> logEntryDays = getLogDays(beginMillis, endMillis);
        for (ArrayList<LogEntry> day : logEntryDays) {
            LogSectionListAdapter sectionAdapter = new LogSectionListAdapter(day);
            Date date = new Date();
            // Every group holds at least one entry, since getLogDays creates a group only while
            // adding an entry to it, so index 0 exists. The section title is that entry's date.
            date.setTime(day.get(0).timeMillis);
            String timeString = EditLogFragmentNote.getStringFromDate(date);
            mListAdapter.addSection(timeString, sectionAdapter);
        }
        setListAdapter(mListAdapter);
    }

    /**
     * Splits the loaded entries into runs per local calendar day and relies on them arriving in
     * ascending time order: an entry starts a new group only if it is later than the end of the
     * current group's day. Example: entries at 10:00 and 15:00 on one day and at 09:00 the next.
     * The first entry sets the end to 23:59:59.999 of its day, the second joins that group, and
     * the third opens a second group.
     */
    private ArrayList<ArrayList<LogEntry>> getLogDays(long beginMillis, long endMillis) {
        ArrayList<ArrayList<LogEntry>> array = new ArrayList<>();
        ArrayList<LogEntry> entries = LogEntry.loadAllForProfile(
                ARApplication.mActiveProfile.id,
                beginMillis,
                endMillis);
        ArrayList<LogEntry> currentDay = new ArrayList<>();
        // hack: make prev entry time the day before to avoid problems with the first
        long lastTimeMillis = -1;
        // Starts the threshold just under one day after the epoch, so the first real entry
        // normally opens the first group.
        long lastDayEnd = lastTimeMillis + DateTimeConstants.MILLIS_PER_DAY - 1;
        for (LogEntry e : entries) {
            // we are on a different day?
            if (e.timeMillis > lastDayEnd) {
                currentDay = new ArrayList<>();
                array.add(currentDay);

                lastTimeMillis = e.timeMillis;
                // The last millisecond of the entry's local day, computed as the next day's start
                // minus one, which also holds for days that are not 24 hours long.
                lastDayEnd = new DateTime(lastTimeMillis).withTimeAtStartOfDay().plusDays(1).getMillis() - 1;
            }
            currentDay.add(e);
        }
        return array;
    }

    /**
     * Fails at once with ClassCastException if the host activity does not implement the listener
     * interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnLogTableFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (null != mListener) {
        }
    }

    /**
     * Called by the row listeners with the id read from the clicked view's tag, and forwards it to
     * the host activity.
     */
    public void onEditButtonClicked(long entryId) {
        mListener.onLogTableFragmentInteractionEditItem(entryId);
    }

    public void onDeleteButtonClicked(long entryId) {
        mListener.onLogTableFragmentInteractionDeleteItem(entryId);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnLogTableFragmentInteractionListener {
        public void onLogTableFragmentInteractionEditItem(long entryId);
        public void onLogTableFragmentInteractionDeleteItem(long entryId);
    }

    /**
     * one of those for each day
      */
    public class LogSectionListAdapter extends BaseAdapter {

        private LayoutInflater mInflator;
        ArrayList<LogEntry> mLogEntries;

        public LogSectionListAdapter(ArrayList<LogEntry> logEntries) {
            super();
            mLogEntries = logEntries;
            mInflator = LogTableFragment.this.getActivity().getLayoutInflater();
        }

        public void refreshProfiles() {
            notifyDataSetChanged();
        }

        public LogEntry getProfile(int position) {
            return mLogEntries.get(position);
        }

        public void clear() {
            mLogEntries.clear();
        }

        @Override
        public int getCount() {
            return mLogEntries.size();
        }

        @Override
        public Object getItem(int i) {
            return mLogEntries.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are positions within the section, not entry ids; the entry id travels in the
            // view tags instead.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            LogEntry logEntry = mLogEntries.get(i);
            // A new row is inflated once and keeps its child views in a ViewHolder tag, so
            // recycled rows skip the findViewById lookups.
            if (view == null) {
                view = mInflator.inflate(R.layout.log_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) view.findViewById(R.id.helpimg);
                viewHolder.textView = (TextView) view.findViewById(R.id.log_tv_listitem);
                viewHolder.buttonEdit = (ImageButton) view.findViewById(R.id.log_btn_edit);
                viewHolder.buttonDelete = (ImageButton) view.findViewById(R.id.log_btn_delete);
                view.setMinimumHeight(50);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // The entry id goes on the text view and on both buttons so the shared listeners below
            // can tell which entry was clicked.
            viewHolder.textView.setTag(logEntry.id);
            viewHolder.buttonEdit.setTag(logEntry.id);
            viewHolder.buttonDelete.setTag(logEntry.id);

            String text = logEntry.getDisplayText();
            if (text != null && text.length() > 0) {
                viewHolder.textView.setText(text);
            }

            Drawable image;
            // Nutrition and condition entries get their own icons, and every other type gets the
            // activity icon.
            if (logEntry.type == LogEntry.TYPE.NUTRITION) {
                image = ARApplication.getContext().getResources().getDrawable( R.drawable.icon_log_type_nutrition );
            } else if (logEntry.type == LogEntry.TYPE.CONDITION) {
                image = ARApplication.getContext().getResources().getDrawable( R.drawable.icon_log_type_health );
            } else {
                image = ARApplication.getContext().getResources().getDrawable( R.drawable.icon_log_type_activity );
            }
            viewHolder.imageView.setImageDrawable(image);

            viewHolder.textView.setOnClickListener(olEdit);
            viewHolder.buttonEdit.setOnClickListener(olEdit);
            viewHolder.buttonDelete.setOnClickListener(olDelete);
            return view;
        }

        /**
         * One listener per adapter serves all rows. It reads the id back from the tag, which
         * getView sets and which must be a Long for this cast.
         */
        private View.OnClickListener olEdit = new View.OnClickListener() {
            public void onClick(View v) {
                long obj = (Long) v.getTag();
                onEditButtonClicked(obj);
            }
        };
        private View.OnClickListener olDelete = new View.OnClickListener() {
            public void onClick(View v) {
                long obj = (Long) v.getTag();
                onDeleteButtonClicked(obj);
            }
        };


        private class ViewHolder {
            ImageView imageView;
            TextView textView;
            ImageButton buttonEdit;
            ImageButton buttonDelete;
        }
    }
}
