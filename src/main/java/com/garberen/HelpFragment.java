/*
 * Shows a full-screen help picture for the current device screen, and tapping anywhere on it asks
 * the hosting MainActivity to hide the help screen. The host chooses the picture through setType.
 * That call needs onCreateView to have run first, because mImage is only looked up there.
 */
package com.garberen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garberen.MainActivity.MENU_FRAGMENT_TYPE;

import de.zalterix.arival.R;

public class HelpFragment extends Fragment {

    private View mFragmentView;

    protected ImageView mImage;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_help, container, false);

        // The whole fragment view is the tap target, so any touch on the screen dismisses the
        // help.
        mFragmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity a = (MainActivity) getActivity();
                a.hideHelpScreen();
            }
        });

        mImage = (ImageView) mFragmentView.findViewById(R.id.helpimg);

        return mFragmentView;
    }

    /**
     * Maps a screen type to its help drawable, and both pressure types share one picture. Any
     * other type, such as settings or about, keeps whatever image is already shown.
     */
    public void setType(MENU_FRAGMENT_TYPE type) {
        switch (type) {
            case PRESSURE:
            case ARMPRESSURE:
                mImage.setImageResource(R.drawable.help_pressure);
                break;
            case OXYGEN:
                mImage.setImageResource(R.drawable.help_oxygen);
                break;
            case SCALES:
                mImage.setImageResource(R.drawable.help_scales);
                break;
            case FITBAND:
                mImage.setImageResource(R.drawable.help_fitband);
                break;
            case FOOTPOD:
                mImage.setImageResource(R.drawable.help_footpod);
                break;
            case PULSE:
                mImage.setImageResource(R.drawable.help_pulse);
                break;
            default:
                break;
        }
    }

}
