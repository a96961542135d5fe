/*
 * Launches MainActivity under Robolectric and records each screen it reaches. For each screen it
 * first runs the work queued on the main looper, then show draws the window to a numbered PNG and
 * prints its visible texts. The second screen is captured only when the first one contains the
 * profile name field. In that case the test fills the form and clicks create before the second
 * capture.
 */
package com.garberen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.zalterix.arival.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as its launcher does (run by name:
 * mvn -q test -Dtest=StartApp -DtestOutputToFile=false). A new install opens the profile form;
 * its screen goes to target/start-1.png and its texts to the console. The form is then filled
 * and sent, and home goes to target/start-2.png with its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume and makes its window
        // visible, so the decor view is laid out before show measures it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Runs work the activity posted during setup, so the capture shows the screen it settles
        // on.
        ShadowLooper.idleMainLooper();
        show(activity, 1);

        // Without this check the casts below would throw when the activity opened on some other
        // screen; in that case the test stops after screen 1.
        if (activity.findViewById(R.id.edit_profile_input_name) != null) {
            ((EditText) activity.findViewById(R.id.edit_profile_input_name)).setText("Alex");
            ((EditText) activity.findViewById(R.id.edit_profile_input_weight)).setText("75");
            ((EditText) activity.findViewById(R.id.edit_profile_input_height)).setText("180");
            // performClick runs the listener at once; the idle after it runs what that listener
            // posted.
            activity.findViewById(R.id.edit_profile_btn_create).performClick();
            ShadowLooper.idleMainLooper();
            show(activity, 2);
        }
    }

    private static void show(MainActivity activity, int n) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The qualifiers give a 360 by 640 dp screen at twice mdpi density, that is 720 by 1280
        // pixels; createBitmap throws on a zero width or height, which an unlaid-out view would
        // give.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/start-" + n + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen " + n + " (" + file + ")");
        printTexts(root);
    }

    /**
     * Walks depth first and prints a parent's text before its children's; a view that is not
     * VISIBLE hides its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews, so labels and typed values print too, but hints do
        // not.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
