/*
 * Static helpers for the UI: metric-to-imperial conversions driven by kkBFASettings, matching unit
 * labels and formatted strings, a readable duration, a JavaScript colour variable, two dialogs, a
 * run-length packer for sleep-phase strings and month tick lists for charts. The converters and
 * label getters read the same unitSystem setting, so a number and its label agree when both are
 * fetched under one setting. Resource text comes from ARApplication.getContext().
 * showDialogUnassignedData is the UI entry point to kkBFATasks.setUsernameForUnassigned.
 */
package de.zalterix.arival;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garberen.ARApplication;

import java.util.concurrent.TimeUnit;

/**
 * Formatting and unit helpers. Conversions follow kkBFASettings.unitSystem and only change
 * values for IMPERIAL.
 */
public class kkBFATools {

    /**
     * Drops the alpha byte and writes red, green and blue as decimals; a colour 0xFF336699 gives
     * var name=[51,102,153]; followed by a newline.
     */
    public static String buildJSColorVar(String varName, int colorResource){

        String returnValue = "";

        Context context = ARApplication.getContext();

        int color = context.getResources().getColor(colorResource);

        int rValue = ( color >> 16 ) & 0xFF;
        int gValue = ( color >> 8 ) & 0xFF;
        int bValue = ( color      ) & 0xFF;

        returnValue = "var "+varName+"=["+rValue+","+gValue+","+bValue+"];\n";

        return returnValue;
    }

    /**
     * Splits the input into day, hour, minute and second remainders and shows only two units,
     * starting at the largest non-zero one. 90061 s gives days 1, hours 25-24 = 1, minutes
     * 1501-1500 = 1 and seconds 1, printed as 1 day 1 hour with the second dropped. 3725 s prints
     * as 1 hour 2 minutes, and 0 s falls through to the seconds branch. Singular strings are used
     * only for exactly 1, so 0 takes the plural.
     */
    public static String convertSecondsToDuration(long secondsIn){

        String returnString = "";

        Context context = ARApplication.getContext();

        int days = (int)TimeUnit.SECONDS.toDays(secondsIn);
        long hours = (TimeUnit.SECONDS.toHours(secondsIn) - (days *24));
        long minutes = (TimeUnit.SECONDS.toMinutes(secondsIn) - (TimeUnit.SECONDS.toHours(secondsIn)*60));
        long seconds = (TimeUnit.SECONDS.toSeconds(secondsIn) - (TimeUnit.SECONDS.toMinutes(secondsIn) *60));


        Resources res = context.getResources();

        if(days > 0) { // computing day/hours

            String dayString = "";
            String hourString = "";

            if(days == 1) dayString = res.getString(R.string.day_single);
            else dayString = res.getString(R.string.day_multi);

            if(hours == 1) hourString = res.getString(R.string.hour_single);
            else hourString = res.getString(R.string.hour_multi);

            returnString = String.format("%d%s %d%s", days, dayString, hours, hourString);
        }
        else if(hours > 0) { // computing hours/minutes

            String hourString = "";
            String minuteString = "";

            if(hours == 1) hourString = res.getString(R.string.hour_single);
            else hourString = res.getString(R.string.hour_multi);

            if(minutes == 1) minuteString = res.getString(R.string.minute_single);
            else minuteString = res.getString(R.string.minute_multi);

            returnString = String.format("%d%s %d%s", hours, hourString, minutes, minuteString);
        }
        else if(minutes > 0) { // computing minutes/seconds

            String secondString = "";
            String minuteString = "";

            if(seconds == 1) secondString = res.getString(R.string.second_single);
            else secondString = res.getString(R.string.second_multi);

            if(minutes == 1) minuteString = res.getString(R.string.minute_single);
            else minuteString = res.getString(R.string.minute_multi);

            returnString = String.format("%d%s %d%s", minutes, minuteString, seconds, secondString);
        }
        else { // only seconds
            String secondString = "";

            if(seconds == 1) secondString = res.getString(R.string.second_single);
            else secondString = res.getString(R.string.second_multi);

            returnString = String.format("%d%s", seconds, secondString);
        }

        return returnString;
    }

    /**
     * Also serves speeds, since km/h to mph uses the same factor.
     */
    public static double getUnitSystemLengthKM(double lengthInKM){

        double returnValue = lengthInKM;

        if(kkBFASettings.getInstance().unitSystem == kkBFAEnums.unitSystem.IMPERIAL){
            // km to mile => km*0.62137119
            returnValue = (returnValue*0.62137119);
        }

        return returnValue;
    }

    /**
     * The long variant rounds after converting: 10 km becomes Math.round(6.2137) = 6.
     */
    public static long getUnitSystemLengthKM(long lengthInKM){

        long returnValue = lengthInKM;

        if(kkBFASettings.getInstance().unitSystem == kkBFAEnums.unitSystem.IMPERIAL){
            // km to mile => km*0.62137119
            returnValue = Math.round(returnValue*0.62137119);
        }

        return returnValue;
    }

    public static double getUnitSystemLengthCM(double lengthInCM){

        double returnValue = lengthInCM;

        if(kkBFASettings.getInstance().unitSystem == kkBFAEnums.unitSystem.IMPERIAL){
            // cm to inch => cm*0.3937
            returnValue = (returnValue*0.3937);
        }

        return returnValue;
    }

    public static double getUnitSystemWeightKG(double weightInKG) {

        double returnValue = weightInKG;

        if(kkBFASettings.getInstance().unitSystem == kkBFAEnums.unitSystem.IMPERIAL){
            // convert kg to lbs => kg*2.20462262
            returnValue = (returnValue*2.20462262);
        }

        return returnValue;
    }

    /**
     * Returns the pounds label under IMPERIAL and kilograms otherwise, matching
     * getUnitSystemWeightKG.
     */
    public static String getWeightStringKG(){

        String returnString = "";

        Context context = ARApplication.getContext();

        if(kkBFASettings.getInstance().unitSystem == kkBFAEnums.unitSystem.IMPERIAL){
            returnString = context.getString(R.string.weight_lbs);
        }
        else
        {
            returnString = context.getString(R.string.weight_kg);
        }

        return returnString;
    }

    /**
     * Miles or kilometres, following the same test as getUnitSystemLengthKM.
     */
    public static String getLengthStringKM(){

        String returnString = "";

        Context context = ARApplication.getContext();

        if(kkBFASettings.getInstance().unitSystem == kkBFAEnums.unitSystem.IMPERIAL){
            returnString = context.getString(R.string.length_mi);
        }
        else
        {
            returnString = context.getString(R.string.length_km);
        }

        return returnString;
    }

    public static String getLengthStringCM(){

        String returnString = "";

        Context context = ARApplication.getContext();

        if(kkBFASettings.getInstance().unitSystem == kkBFAEnums.unitSystem.IMPERIAL){
            returnString = context.getString(R.string.length_in);
        }
        else
        {
            returnString = context.getString(R.string.length_cm);
        }

        return returnString;
    }

    /**
     * The label follows the same setting as the conversion in formatAvgSpeedStringKM.
     */
    public static String getAvgSpeedString() {

        String returnString = "";

        Context context = ARApplication.getContext();

        if(kkBFASettings.getInstance().unitSystem == kkBFAEnums.unitSystem.IMPERIAL){
            returnString = context.getString(R.string.avg_speed_mi);
        }else
        {
            returnString = context.getString(R.string.avg_speed_km);
        }

        return returnString;
    }

    public static String getAvgPaceString() {

        String returnString = "";

        Context context = ARApplication.getContext();

        if(kkBFASettings.getInstance().unitSystem == kkBFAEnums.unitSystem.IMPERIAL){
            returnString = context.getString(R.string.avg_pace_mi);
        }else
        {
            returnString = context.getString(R.string.avg_pace_km);
        }

        return returnString;
    }

    /**
     * Formats to one decimal in the default locale, so the separator may be a comma; 12.34 km
     * shows as 12.3 in metric or 7.7 in imperial.
     */
    public static String formatDistanceStringKM(double distance, boolean appendUnitString) {

        String returnValue = "";

        returnValue = String.format("%.1f",getUnitSystemLengthKM(distance));

        if(appendUnitString) returnValue = returnValue + " " +getLengthStringKM();

        return returnValue;
    }

    public static String formatAvgSpeedStringKM(double speed, boolean appendUnitString) {

        String returnValue = "";

        returnValue = String.format("%.1f",getUnitSystemLengthKM(speed));

        if(appendUnitString) returnValue = returnValue + " " +getAvgSpeedString();

        return returnValue;
    }

    /**
     * Pace is time per kilometre, so it is inverted to a speed, converted, then inverted back.
     * Pace 6.0 in imperial gives 1/6 = 0.1667 km, then 0.1036 mi, then 1/0.1036 = 9.7. A pace of 0
     * becomes Infinity and returns as 0.0.
     */
    public static String formatAvgPaceStringKM(double pace, boolean appendUnitString) {

        String returnValue = "";

        returnValue = String.format("%.1f",1d/(getUnitSystemLengthKM(1d/pace)));

        if(appendUnitString) returnValue = returnValue + " " +getAvgPaceString();

        return returnValue;
    }

    /**
     * These four converters ignore the unit setting; 0.453592 * 2.20462262 is about 1.0, so kg to
     * lb and back round-trips.
     */
    public static double convertPoundsToKG(double pounds) {

        // convert pounds to kg => lbs*0.453592
        double returnValue = pounds*0.453592;

        return returnValue;
    }

    public static double convertKGToPounds(double kg) {

        // convert kg to pounds => kg *2.20462262
        double returnValue = kg *2.20462262;

        return returnValue;
    }

    public static double convertInchToCM(double inch) {

        // convert inch to cm => 1in = 2.54cm
        double returnValue = inch*2.54;

        return returnValue;
    }

    public static double convertCMToInch(double cm) {

        // convert cm to inch => 1cm = 0.3937in
        double returnValue = cm*0.3937;

        return returnValue;
    }
    
    /**
     * Asks whether unassigned data should go to username. OK calls
     * kkBFATasks.setUsernameForUnassigned and passes its result to callback; if a task is already
     * running, callback gets false at once. Cancel also reports false, and the dialog can't be
     * dismissed without pressing a button.
     */
    public static void showDialogUnassignedData(Activity activity, String username, final OnTaskCompleted callback){

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(R.string.dialog_unassigned_data_message)
        .setTitle(R.string.dialog_unassigned_data_title);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK Button
                        if(!kkBFATasks.setUsernameForUnassigned(username,  new OnTaskCompleted() {
                            @Override
                            public void onTaskCompleted(boolean success) {
                                callback.onTaskCompleted(success);
                            } })) {
                            callback.onTaskCompleted(false);
                        }
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked Cancel Button
                        callback.onTaskCompleted(false);
                    }
                });


                AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.show();
    }

    /**
     * Shows a non-cancelable dialog with the processing layout and the given message. It returns
     * the dialog so the caller can dismiss it when the work ends.
     */
    public static AlertDialog showProcessingDialog(Activity activity, int stringResourceId){

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        AlertDialog dialog = builder.create();

        LayoutInflater inflater = activity.getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.processing, null);

        TextView tv = (TextView) dialogView.findViewById(R.id.processing_status_message);

        tv.setText(stringResourceId);

        dialog.setView(dialogView);

        dialog.setCancelable(false);

        dialog.show();

        return dialog;
    }

    /**
     * Run-length encodes a list of single-character values by reading the characters at positions
     * 1, 3, 5 and so on and counting repeats. For example, [1,1,2,2,2,0] gives
     * [[1,2],[2,3],[0,1]]. Each value must be one character with a single comma between values,
     * because the step of two assumes that layout. A string of length 2 or less, such as [], is
     * returned unchanged.
     */
    public static String compressSleepDataArray(String sleepDataArray) {

        String returnValue = sleepDataArray;

        int strLength = sleepDataArray.length();

        if (strLength > 2) {

            StringBuilder result = new StringBuilder();

            result.append("[");

            char currentPhaseChar = sleepDataArray.charAt(1);

            Integer currentPhaseValue = 1;

            // Starts at 3 because index 1 already seeded the first run, and stops before the
            // closing bracket.
            for(int i=3; i < strLength-1; i+=2) {
                char nextPhaseChar = sleepDataArray.charAt(i);
                if(nextPhaseChar == currentPhaseChar) {
                    currentPhaseValue++;
                }
                else {
                    result.append("[" + currentPhaseChar + "," + currentPhaseValue.toString() + "],");
                    currentPhaseChar = nextPhaseChar;
                    currentPhaseValue = 1;
                }
            }

            // The last run is never closed inside the loop, so it is written here together with
            // the closing brackets.
            result.append("[" + currentPhaseChar + "," + currentPhaseValue.toString() + "]]");

            returnValue = result.toString();
        }

        //Returns i.e.: [[1,18],[2,112],[1,97],[3,60],[1,287],[4,41]]

        return returnValue;
    }

    /**
     * Chooses an x-axis label list for a month chart from screen width and month length: every day
     * from width 1024, every second day from 720, and every third day below that. Any days value
     * other than 28, 29 or 30 gets the 31-day list, and on phones 28 and 29 share one list.
     */
    public static String getMonthlyXAxisTicksDef(int width, int days) {

        String tickDefString = "[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,1]";

        if(width >= 1024) { //big tablet

            if(days == 28) tickDefString = "[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,1]";
            else if(days == 29) tickDefString = "[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,1]";
            else if(days == 30) tickDefString = "[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,1]";
            else tickDefString = "[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,1]";
        }
        else if(width >= 720){  //Tablet

            if(days == 28) tickDefString = "[1,'',3,'',5,'',7,'',9,'',11,'',13,'',15,'',17,'',19,'',21,'',23,'',25,'',27,'',1]";
            else if(days == 29) tickDefString = "[1,'',3,'',5,'',7,'',9,'',11,'',13,'',15,'',17,'',19,'',21,'',23,'',25,'',27,'',29]";
            else if(days == 30) tickDefString = "[1,'',3,'',5,'',7,'',9,'',11,'',13,'',15,'',17,'',19,'',21,'',23,'',25,'',27,'',29,'',1]";
            else tickDefString = "[1,'',3,'',5,'',7,'',9,'',11,'',13,'',15,'',17,'',19,'',21,'',23,'',25,'',27,'',29,'',31]";
        }
        else {  // phone or any unknown resolution
            if(days == 28 || days == 29) tickDefString = "[1,'','',4,'','',7,'','',10,'','',13,'','',16,'','',19,'','',22,'','',25,'','',28,'','']";
            else if(days == 30) tickDefString = "[1,'','',4,'','',7,'','',10,'','',13,'','',16,'','',19,'','',22,'','',25,'','',28,'','',1]";
            else tickDefString = "[1,'','',4,'','',7,'','',10,'','',13,'','',16,'','',19,'','',22,'','',25,'','',28,'','',31,1]";
        }

        return tickDefString;
    }
}
