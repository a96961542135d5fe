/*
 * Shows the app's global menu and turns each tapped entry into an action on the hosting
 * MainActivity. One shared click listener switches on the tapped view's id. Most entries ask the
 * activity to open the screen of the matching MENU_FRAGMENT_TYPE, while the send-data entry builds
 * an email carrying the exported CSV attachments. After every tap, whichever entry it was, the
 * listener asks the activity to hide the menu. The host must be a MainActivity, because the
 * listener casts getActivity() to it.
 */
package com.garberen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garberen.MainActivity.MENU_FRAGMENT_TYPE;

import de.zalterix.arival.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class GlobalSubmenuFragment extends Fragment {

    private View mFragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_global_submenu, container, false);

        // One listener serves all ten entries and branches on the view id. An id the switch does
        // not handle falls straight through to hiding the menu.
        View.OnClickListener cl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity a = (MainActivity) getActivity();
                switch (v.getId()) {
                    case R.id.menu_pulse:
                        a.onHomePagedFragmentInteraction(MENU_FRAGMENT_TYPE.PULSE);
                        break;
                    case R.id.menu_scales:
                        a.onHomePagedFragmentInteraction(MENU_FRAGMENT_TYPE.SCALES);
                        break;
                    case R.id.menu_pressure:
                        a.onHomePagedFragmentInteraction(MENU_FRAGMENT_TYPE.PRESSURE);
                        break;
                    case R.id.menu_armpressure:
                        a.onHomePagedFragmentInteraction(MENU_FRAGMENT_TYPE.ARMPRESSURE);
                        break;
                    case R.id.menu_oxygen:
                        a.onHomePagedFragmentInteraction(MENU_FRAGMENT_TYPE.OXYGEN);
                        break;
                    case R.id.menu_fitband:
                        a.onHomePagedFragmentInteraction(MENU_FRAGMENT_TYPE.FITBAND);
                        break;
                    case R.id.menu_footpod:
                        a.onHomePagedFragmentInteraction(MENU_FRAGMENT_TYPE.FOOTPOD);
                        break;
                    case R.id.menu_send_data:
                        sendMail();
                        break;
                    case R.id.menu_settings:
                        a.onHomePagedFragmentInteraction(MENU_FRAGMENT_TYPE.SETTINGS);
                        break;
                    case R.id.menu_about:
                        a.onHomePagedFragmentInteraction(MENU_FRAGMENT_TYPE.ABOUT);
                        break;
                }
                // Runs after the chosen action has been started, so for send data the menu is
                // closed once the chooser has been launched.
                a.showMenu(false);
            }
        };
        // Each id wired here needs a matching case in the switch above; otherwise a tap on it only
        // closes the menu.
        mFragmentView.findViewById(R.id.menu_pulse).setOnClickListener(cl);
        mFragmentView.findViewById(R.id.menu_scales).setOnClickListener(cl);
        mFragmentView.findViewById(R.id.menu_pressure).setOnClickListener(cl);
        mFragmentView.findViewById(R.id.menu_armpressure).setOnClickListener(cl);
        mFragmentView.findViewById(R.id.menu_oxygen).setOnClickListener(cl);
        mFragmentView.findViewById(R.id.menu_fitband).setOnClickListener(cl);
        mFragmentView.findViewById(R.id.menu_footpod).setOnClickListener(cl);
        mFragmentView.findViewById(R.id.menu_send_data).setOnClickListener(cl);
        mFragmentView.findViewById(R.id.menu_settings).setOnClickListener(cl);
        mFragmentView.findViewById(R.id.menu_about).setOnClickListener(cl);

        return mFragmentView;
    }

    /**
     * Offers the exported data by email through a system chooser, attaching whatever files the
     * exporter produces.
     */
    private void sendMail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");
        // Lets the app picked in the chooser read the content URIs passed as attachments.
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("d/M/yy");

        // The subject starts with today's date as day/month/two-digit year, with no leading zeros,
        // followed by the localized subject text.
        String subject = sdf.format(c.getTime()) + " " + getString(R.string.send_email_subject);

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // An empty recipient array leaves the address for the user to fill in.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});

        CSVExporter export = CSVExporter.getInstance();
        ArrayList<Parcelable> uris = null;
        // If the export throws, the error is only printed and the email is still offered, just
        // without attachments.
        try {
            uris = export.generateAttachments();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // EXTRA_STREAM is set only when at least one attachment URI came back.
        if (uris != null && uris.size() > 0)
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        startActivity(Intent.createChooser(emailIntent, "E-Mail"));

    }

}
