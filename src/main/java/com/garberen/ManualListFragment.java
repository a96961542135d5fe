/*
 * Lets the user claim stored weight or pressure readings that were saved under profile id -1, by
 * picking them from a list and assigning them to the active profile. The host calls reset with
 * either a ScalesFragment or a PressureFragment. That choice decides which records are loaded and
 * which branch the adapter, the tap toggle and the save button use; scales take precedence when
 * both are given. Tapping a row's value toggles it in the matching selection list. Save rewrites
 * each selected record under ARApplication.mActiveProfile, and both buttons then ask MainActivity
 * to hide this screen.
 */
package com.garberen;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garberen.data.PressureRecord;
import com.garberen.data.WeightRecord;
import com.garberen.deviceFragments.PressureFragment;
import com.garberen.deviceFragments.ScalesFragment;

import de.zalterix.arival.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ManualListFragment extends Fragment {

    private final static String TAG = ManualListFragment.class.getSimpleName();

    private View mFragmentView;

    private ListView mList;
    private Button mButtonSave;
    private Button mButtonCancel;

    private ManualListAdapter mListAdapter;

    /**
     * Whichever of these is non-null puts the screen into weight or pressure mode; both stay null
     * until reset is called.
     */
    private ScalesFragment mScalesFrag = null;
    private PressureFragment mPressureFrag = null;

    /**
     * Records loaded for profile id -1 and the subset the user has marked. Selections are matched
     * by record id, not by object identity.
     */
    private ArrayList<WeightRecord> mWeightRecords = new ArrayList<WeightRecord>();
    private ArrayList<WeightRecord> mWeightSelected = new ArrayList<WeightRecord>();
    private ArrayList<PressureRecord> mPressureRecords = new ArrayList<PressureRecord>();
    private ArrayList<PressureRecord> mPressureSelected = new ArrayList<PressureRecord>();

    public static ManualListFragment newInstance() {
        ManualListFragment fragment = new ManualListFragment();
        return fragment;
    }

    public ManualListFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_manual_list, container, false);

        mButtonSave = (Button) mFragmentView.findViewById(R.id.manual_list_btn_save);
        mButtonCancel = (Button) mFragmentView.findViewById(R.id.manual_list_btn_cancel);
        mList = (ListView) mFragmentView.findViewById(R.id.manual_list_list);

        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).hideManualListScreen();
            }
        });


        // Save acts only on the selection list of the current mode. With nothing selected it just
        // closes the screen, without refreshing the device fragment.
        mButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int c = 0;
                if (mScalesFrag != null) {
                    for (WeightRecord r : mWeightSelected) {
                        // Each selected record is removed, given id and profile id -1 and written
                        // again under the active profile's id. The device screen is refreshed only
                        // if at least one record was moved.
                        r.removeFromDB();
                        r.id = -1;
                        r.profileId = -1;
                        r.writeToDB(ARApplication.mActiveProfile.id);
                        c++;
                    }
                    if (c > 0) {
                        mScalesFrag.refreshRecords();
                        mScalesFrag.getView().postInvalidate();
                    }
                } else if (mPressureFrag != null) {
                    // Pressure records go through the same remove, reset-ids and rewrite steps as
                    // weight records.
                    for (PressureRecord r : mPressureSelected) {
                        r.removeFromDB();
                        r.id = -1;
                        r.profileId = -1;
                        r.writeToDB(ARApplication.mActiveProfile.id);
                        c++;
                    }
                    if (c > 0) {
                        // The device fragment reloads its records before its view is asked to
                        // redraw.
                        mPressureFrag.refreshRecords();
                        mPressureFrag.getView().postInvalidate();
                    }
                }

                ((MainActivity) getActivity()).hideManualListScreen();
            }
        });

        mListAdapter = new ManualListAdapter();
        mList.setAdapter(mListAdapter);

        return mFragmentView;
    }


    /**
     * Switches the screen to the given device and starts with an empty selection. Records for
     * profile -1 are loaded only for the non-null fragment, and the other mode gets empty lists.
     * This must run after onCreateView, because it notifies mListAdapter, which is created there.
     */
    public void reset(ScalesFragment scales, PressureFragment pressure) {
        mScalesFrag = scales;
        mPressureFrag = pressure;

        if (mScalesFrag != null) {
            mWeightRecords = WeightRecord.loadAllForProfile(-1L);
            mWeightSelected = new ArrayList<WeightRecord>();
        } else {
            mWeightRecords = new ArrayList<WeightRecord>();
            mWeightSelected = new ArrayList<WeightRecord>();
        }
        if (mPressureFrag != null) {
            mPressureRecords = PressureRecord.loadAllForProfile(-1L);
            mPressureSelected = new ArrayList<PressureRecord>();
        } else {
            mPressureRecords = new ArrayList<PressureRecord>();
            mPressureSelected = new ArrayList<PressureRecord>();
        }

        // Redraws the list so the row count and the row colours match the newly loaded data.
        mListAdapter.notifyDataSetChanged();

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
     * Feeds the list from the record list of the current mode. Each row shows a value and a
     * timestamp, and the value text is what the user taps to select the row.
     */
    private class ManualListAdapter extends BaseAdapter {

        private LayoutInflater mInflator;
        /**
         * Day and month without leading zeros, a four-digit year and 24-hour time.
         */
        private SimpleDateFormat mFormater = new SimpleDateFormat("d.M.yyyy HH:mm");

        public ManualListAdapter() {
            mInflator = getActivity().getLayoutInflater();
        }

        /**
         * Toggles the tapped row in or out of the mode's selection and recolours it at once: red
         * when selected, grey otherwise. The row position comes from the tag that getView sets on
         * the value view.
         */
        private View.OnClickListener olClick = new View.OnClickListener() {
            public void onClick(View view) {
                Integer i = (Integer) view.getTag();
                if (mScalesFrag != null) {
                    WeightRecord sr = mWeightRecords.get(i);
                    WeightRecord found = null;
                    // Searches by id, so a record already selected is found even when the list
                    // holds a different object for it.
                    for (WeightRecord r : mWeightSelected) {
                        if (r.id == sr.id) {
                            found = r;
                            break;
                        }
                    }
                    if (found != null) {
                        mWeightSelected.remove(found);
                        ((TextView) view).setTextColor(getResources().getColor(R.color.bfa_dark_grey_1));
                    } else {
                        mWeightSelected.add(sr);
                        ((TextView) view).setTextColor(getResources().getColor(R.color.brightred));
                    }
                } else if (mPressureFrag != null) {
                    PressureRecord sr = mPressureRecords.get(i);
                    PressureRecord found = null;
                    for (PressureRecord r : mPressureSelected) {
                        if (r.id == sr.id) {
                            found = r;
                            break;
                        }
                    }
                    if (found != null) {
                        mPressureSelected.remove(found);
                        ((TextView) view).setTextColor(getResources().getColor(R.color.bfa_dark_grey_1));
                    } else {
                        mPressureSelected.add(sr);
                        ((TextView) view).setTextColor(getResources().getColor(R.color.brightred));
                    }
                }
            }
        };

        @Override
        public int getCount() {
            // Scales mode wins over pressure mode, and with neither fragment set the list is
            // empty.
            return (mScalesFrag != null ? mWeightRecords.size() : (mPressureFrag != null ? mPressureRecords.size() : 0));
        }

        @Override
        public Object getItem(int i) {
            return (mScalesFrag != null ? mWeightRecords.get(i) : (mPressureFrag != null ? mPressureRecords.get(i) : null));
        }

        @Override
        public long getItemId(int i) {
            // Row ids are simply the positions.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            // Only new rows are inflated. Recycled rows reuse the text views cached in their
            // ViewHolder tag.
            if (view == null) {
                view = mInflator.inflate(R.layout.manual_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.textValue = (TextView) view.findViewById(R.id.manual_item_value);
                viewHolder.textTimestamp = (TextView) view.findViewById(R.id.manual_item_timestamp);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Recycled rows must point to their current position
            viewHolder.textValue.setTag(i);
            // Ends up true if any selected record shares this row's id.
            boolean selected = false;

            if (mScalesFrag != null) {
                WeightRecord r = mWeightRecords.get(i);
                for (WeightRecord s : mWeightSelected) {
                    selected |= s.id == r.id;
                }
                // Weight is shown with one decimal; for example, 72.46 becomes "72.5 kg".
                viewHolder.textValue.setText(String.format("%.1f kg", r.weightkg));
                viewHolder.textTimestamp.setText(mFormater.format(r.timeMillis));
                viewHolder.textValue.setOnClickListener(olClick);
            } else if (mPressureFrag != null) {
                PressureRecord r = mPressureRecords.get(i);
                for (PressureRecord s : mPressureSelected) {
                    selected |= s.id == r.id;
                }
                // Values are truncated to int and joined as systolic/diastolic/heart rate; for
                // example, 120.0, 80.0 and 70.0 give "120/80/70".
                viewHolder.textValue.setText(String.format("%d/%d/%d", (int) r.systolic, (int) r.diastolic, (int) r.heartrate));
                viewHolder.textTimestamp.setText(mFormater.format(r.timeMillis));
                viewHolder.textValue.setOnClickListener(olClick);
            }
            // Every bind shows the row's own selection: red when selected, grey when not.
            viewHolder.textValue.setTextColor(getResources().getColor(selected ? R.color.brightred : R.color.bfa_dark_grey_1));

            return view;
        }

        /**
         * Caches the row's two text views so that getView need not look them up on every bind.
         */
        private class ViewHolder {
            TextView textValue;
            TextView textTimestamp;
        }
    }

}
