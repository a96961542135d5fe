/*
 * Shows the about screen: it inflates the layout, appends the installed package's version name to
 * the about text, and wires three buttons. Two of them open a web page in a browser through an
 * ACTION_VIEW intent. The third asks the hosting MainActivity to switch to its info fragment.
 */
package com.garberen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.zalterix.arival.R;

public class AboutFragment extends Fragment {
    // The view of this fragment.
    private View mFragmentView;

    /**
     * Use this factory method to create a new instance of this {@link AboutFragment}.
     *
     * @return A new instance of fragment {@link AboutFragment}.
     */
    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        return fragment;
    }

    /**
     * The empty public constructor lets the fragment framework re-create this fragment, for
     * example after a configuration change; newInstance goes through it too.
     */
    public AboutFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mFragmentView = inflater.inflate(R.layout.fragment_about, container, false);

        // If the package lookup throws, the version stays empty, so the label shows only the about
        // text followed by a single space.
        String versionName = "";
        try{
            versionName = ARApplication.getContext().getPackageManager().getPackageInfo(ARApplication.getContext().getPackageName(), 0).versionName;

        }catch(Exception e){
            // version name stays empty
        }

        TextView version = (TextView)mFragmentView.findViewById(R.id.about_textview);
        version.setText(String.format("%s %s", getString(R.string.about_text), versionName));

        Button visitButton = (Button) mFragmentView.findViewById(R.id.about_btn_visit);
        Button infoButton = (Button)mFragmentView.findViewById(R.id.about_btn_info);

        visitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doStuff();
                // The target address comes from a string resource, so it can be changed without
                // touching this code.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.about_visit_URI)));
                startActivity(browserIntent);
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The cast requires the host activity to be MainActivity; any other host makes
                // this click throw ClassCastException.
                MainActivity ac = (MainActivity)getActivity();
                ac.onHomePagedFragmentInteraction(MainActivity.MENU_FRAGMENT_TYPE.INFO);
            }
        });

        Button nukkbtn = (Button) mFragmentView.findViewById(R.id.btn_nukklear);
        nukkbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doStuff();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example"));
                startActivity(browserIntent);
            }
        });

        // The view is kept in mFragmentView as well as returned to the framework.
        return mFragmentView;

    }

    public void doStuff() {

    }

}
