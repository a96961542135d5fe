/*
 * Flattens a list of sections into one row range: each section takes its count plus one positions,
 * the first for its title. locate turns a flat position into a section and an inner position, and
 * the sections' view types are shifted up by one so that 0 is left for the header.
 */
package com.garberen.logFragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.zalterix.arival.R;

import java.util.ArrayList;

/**
 * A list in sections: each section is a header row with its title, then the rows of its own
 * adapter. Header rows have their own view type and cannot be selected.
 */
public class LogTableAdapter extends BaseAdapter {
    private static final int TYPE_HEADER = 0;

    private final LayoutInflater mInflater;
    private final ArrayList<String> mTitles = new ArrayList<>();
    private final ArrayList<Adapter> mSections = new ArrayList<>();

    public LogTableAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void addSection(String title, Adapter section) {
        mTitles.add(title);
        mSections.add(section);
        notifyDataSetChanged();
    }

    /**
     * The section of the position, and the position within it: -1 for its header.
     */
    private int[] locate(int position) {
        // Walks the sections, subtracting each one's size. With sections of 2 and 3 rows, position
        // 3 gives {1, -1} (the second header) and position 5 gives {1, 1}.
        for (int s = 0; s < mSections.size(); s++) {
            int size = mSections.get(s).getCount() + 1;
            if (position < size) return new int[] {s, position - 1};
            position -= size;
        }
        // Reached by a position at or past getCount, which falls through every section.
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Adapter section : mSections) count += section.getCount() + 1;
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? mTitles.get(at[0]) : mSections.get(at[0]).getItem(at[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int count = 1;
        for (Adapter section : mSections) count = Math.max(count, section.getViewTypeCount());
        // Plus one for the header type, so a section type t, reported as t + 1, stays below this
        // count as ListView requires.
        return count + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? TYPE_HEADER : mSections.get(at[0]).getItemViewType(at[1]) + 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        // Rows and headers have different view types, so ListView hands a section only views it
        // recycled from rows of the same type.
        if (at[1] >= 0) return mSections.get(at[0]).getView(at[1], convertView, parent);
        TextView header = (TextView) (convertView != null ? convertView : mInflater.inflate(R.layout.log_list_header, parent, false));
        header.setText(mTitles.get(at[0]));
        return header;
    }
}
