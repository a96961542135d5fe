/*
 * Exports the last month of stored health measurements to semicolon-separated CSV files in the
 * root of external storage and returns their file Uris. generateAttachments is the entry point: it
 * builds a date prefix and a start time, then calls one generator per kind of record. Each
 * generator creates its file through makeFile and openFile, writes a quoted header row, loads the
 * records newer than the start time and writes one line per record. It then returns a Uri from
 * makeUri, or null after an IOException, and a null leaves that file out of the result. All
 * generators share the one cell date format held by the singleton.
 */
package com.garberen;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;

import com.garberen.data.FitbandDataHelper;
import com.garberen.data.FootpodRecord;
import com.garberen.data.OxygenRecord;
import com.garberen.data.PressureRecord;
import com.garberen.data.PulseRecord;
import com.garberen.data.WeightRecord;
import com.garberen.deviceFragments.FitbandFragment;

import de.zalterix.arival.kkBFADailyDataHelper;
import de.zalterix.arival.kkBFADataCollection;
import de.zalterix.arival.kkBFAExerciseDataHelper;
import de.zalterix.arival.kkBFASleepDataHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class CSVExporter {
    /**
     * The single instance is created eagerly, and the private constructor makes getInstance the
     * only way to reach it.
     */
    private static CSVExporter ourInstance = new CSVExporter();

    public static CSVExporter getInstance() {
        return ourInstance;
    }

    /**
     * The pattern wraps every date cell in double quotes and prints day, month, hour and minute
     * without zero padding, so minute 7 prints as "7", not "07".
     */
    private SimpleDateFormat fmtCellDateTime;

    private CSVExporter() {
        fmtCellDateTime = new SimpleDateFormat("\"d/M/yy H:m\"");
    }

    /**
     * createNewFile only makes sure the file exists and returns false without error if it already
     * does. FileOutputStream then truncates any old content, so a repeated export overwrites the
     * file. Both failures are logged and rethrown, so the calling generator's catch returns null.
     * The writer uses the platform default charset.
     */
    private OutputStreamWriter openFile(File file) throws IOException {
        OutputStreamWriter osw = null;
        try {
            file.createNewFile();
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
        try {
            FileOutputStream fileOut = new FileOutputStream(file);
            osw = new OutputStreamWriter(fileOut);
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
        return osw;
    }

    /**
     * The name is storage root, separator, prefix, "_", type and "_data.csv". For example, type
     * "oxygen" gives <root>/<prefix>_oxygen_data.csv. The same prefix and type on the same day
     * give the same name, so exports overwrite each other within a day.
     */
    private File makeFile(String prefix, String type) {
        String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String fn = storageDir + File.separator + prefix + "_" + type + "_data.csv";
        return new File(fn);
    }

    /**
     * Uri implements Parcelable, which is the element type generateAttachments collects.
     */
    private Parcelable makeUri(File file) {
        return Uri.parse("file://" + file.getAbsolutePath());
    }
    
    /**
     * The columns are date, pulse and oxygen, and loadAllAfter receives the start time in
     * milliseconds. With no records, the file still holds the header row.
     */
    private Parcelable generateOxygen(long start, File file) {
        try {
            OutputStreamWriter writer = openFile(file);
            writer.write("\"measureDate\";\"pulseRate\";\"o2\"\n");
            ArrayList<OxygenRecord> all = OxygenRecord.loadAllAfter(start);
            for(OxygenRecord record : all) {
                // %.1f and %.2f follow the default locale, so the decimal mark may be a comma; the
                // semicolon separator keeps that comma from splitting a column.
                String line = String.format("%s;%d;%.1f", fmtCellDateTime.format(record.timeMillis), (int)record.heartbeat, record.value);
                writer.write(line + "\n");
            }
            writer.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return makeUri(file);
    }

    /**
     * Each pulse row spans a begin and an end time, followed by average, min and max as integers.
     */
    private Parcelable generatePulse(long start, File file) {
        try {
            OutputStreamWriter writer = openFile(file);
            writer.write("\"measureDate\";\"measureDateEnd\";\"average\";\"min\";\"max\"\n");
            ArrayList<PulseRecord> all = PulseRecord.loadAllAfter(start);
            for(PulseRecord record : all) {
                String line = String.format("%s;%s;%d;%d;%d", fmtCellDateTime.format(record.beginMillis), fmtCellDateTime.format(record.endMillis), record.average, record.min, record.max);
                writer.write(line + "\n");
            }
            writer.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return makeUri(file);
    }

    /**
     * Systolic, diastolic and pulse are cast to int, so any fractional part is cut off, not
     * rounded.
     */
    private Parcelable generatePressure(long start, File file) {
        try {
            OutputStreamWriter writer = openFile(file);
            writer.write("\"measureDate\";\"systolic\";\"diastolic\";\"pulseRate\"\n");
            ArrayList<PressureRecord> all = PressureRecord.loadAllAfter(start);
            for(PressureRecord record : all) {
                String line = String.format("%s;%d;%d;%d", fmtCellDateTime.format(record.timeMillis), (int)record.systolic, (int)record.diastolic, (int)record.heartrate);
                writer.write(line + "\n");
            }
            writer.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return makeUri(file);
    }

    /**
     * All five body values are written with two decimals after the date.
     */
    private Parcelable generateWeight(long start, File file) {
        try {
            OutputStreamWriter writer = openFile(file);
            writer.write("\"measureDate\";\"weightKilos\";\"fat\";\"water\";\"bones\";\"muscle\"\n");
            ArrayList<WeightRecord> all = WeightRecord.loadAllAfter(start);
            for(WeightRecord record : all) {
                String line = String.format("%s;%.2f;%.2f;%.2f;%.2f;%.2f", fmtCellDateTime.format(record.timeMillis), record.weightkg, record.fat, record.water, record.bones, record.muscle);
                writer.write(line + "\n");
            }
            writer.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return makeUri(file);
    }

    /**
     * Footpod rows hold steps and jumps; the record time is already in milliseconds and needs no
     * scaling.
     */
    private Parcelable generateRun(long start, File file) {
        try {
            OutputStreamWriter writer = openFile(file);
            writer.write("\"measureDate\";\"steps\";\"jumps\"\n");
            ArrayList<FootpodRecord> all = FootpodRecord.loadAllAfter(start);
            for(FootpodRecord record : all) {
                String line = String.format("%s;%d;%d", fmtCellDateTime.format(record.timeMillis), record.steps, record.jump);
                writer.write(line + "\n");
            }
            writer.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return makeUri(file);
    }

    /**
     * Splits a count of seconds into hours, minutes and the seconds left over. For example, 3725
     * gives h = 1, m = 62 − 60 = 2 and s = 3725 − 120 − 3600 = 5, which prints "1h 2m 5s". For
     * negative input every part clamps to zero, so -100 prints "0h 0m 0s". The result carries its
     * own quotes.
     */
    private String fmtDur(long secs) {
        long h = Math.max(secs / 60 / 60, 0);
        long m = Math.max(secs / 60 - (60 * h), 0);
        long s = Math.max(secs - (60 * m) - (60 * h) * 60, 0);
        return String.format("\"%dh %dm %ds\"", h, m, s);
    }

    /**
     * Daily fitband collections store date_recorded in seconds, which is why it is multiplied by
     * 1000 for the formatter. Active and inactive times are in minutes and are multiplied by 60
     * before fmtDur. For example, 90 active minutes become 5400 seconds, printed as "1h 30m 0s".
     * All six fields are read without null checks, so each collection must carry them.
     */
    private Parcelable generateActivity(long start, File file) {
        try {
            OutputStreamWriter writer = openFile(file);
            writer.write("\"measureDate\";\"steps\";\"distance\";\"calories\";\"activeTime\";\"inactiveTime\"\n");
            ArrayList<kkBFADataCollection> all = FitbandDataHelper.loadAllAfter(FitbandFragment.FITBAND_INFO_CATEGORY.ACTIVITY, start);
            for(kkBFADataCollection c : all) {
                long begin = c.getData("date_recorded").getLongData();
                long calories = c.getData(kkBFADailyDataHelper.DB_FIELDS.calories.name()).getLongData();
                long steps = c.getData(kkBFADailyDataHelper.DB_FIELDS.steps.name()).getLongData();
                long distance = c.getData(kkBFADailyDataHelper.DB_FIELDS.distance.name()).getLongData();
                long activeTime = c.getData(kkBFADailyDataHelper.DB_FIELDS.active_time.name()).getLongData();
                long inactiveTime = c.getData(kkBFADailyDataHelper.DB_FIELDS.inactive_time.name()).getLongData();
                String line = String.format("%s;%d;%d;%d;%s;%s", fmtCellDateTime.format(1000 * begin), steps, distance, calories, fmtDur(60 * activeTime), fmtDur(60 * inactiveTime));
                writer.write(line + "\n");
            }
            writer.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return makeUri(file);
    }

    /**
     * Sleep rows carry the start time, the duration and a numeric sleep type.
     */
    private Parcelable generateSleep(long start, File file) {
        try {
            OutputStreamWriter writer = openFile(file);
            writer.write("\"measureDate\";\"duration\";\"sleepType\"\n");
            ArrayList<kkBFADataCollection> all = FitbandDataHelper.loadAllAfter(FitbandFragment.FITBAND_INFO_CATEGORY.SLEEP, start);
            for(kkBFADataCollection c : all) {
                long begin = c.getData("date_recorded").getLongData();
                long dur = c.getData(kkBFASleepDataHelper.DB_FIELDS.duration.name()).getLongData();
                long light = c.getData(kkBFASleepDataHelper.DB_FIELDS.lightsleep.name()).getLongData();
                long deep = c.getData(kkBFASleepDataHelper.DB_FIELDS.deepsleep.name()).getLongData();
                c.getData(kkBFASleepDataHelper.DB_FIELDS.wakeup.name()).getLongData();
                long type;
                // The type depends on which phase is nonzero, and light sleep wins. Light ≠ 0
                // gives 2, otherwise deep ≠ 0 gives 1, otherwise 3. For example, light 0 and deep
                // 40 give type 1.
                if (light != 0) {
                    type = 2;
                } else if (deep != 0) {
                    type = 1;
                } else {
                    type = 3;
                }
                // The stored duration is in minutes and the seconds are always written as zero, so
                // 45 prints "45m 0s".
                String line = String.format("%s;%s;%d", fmtCellDateTime.format(1000 * begin), String.format("\"%dm 0s\"", dur), type);
                writer.write(line + "\n");
            }
            writer.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return makeUri(file);
    }

    /**
     * Exercise collections store begin and end in seconds. Duration and rest duration go to fmtDur
     * as seconds, without the multiplication by 60 used for daily activity.
     */
    private Parcelable generateExercise(long start, File file) {
        try {
            OutputStreamWriter writer = openFile(file);
            writer.write("\"measureDate\";\"measureDateEnd\";\"steps\";\"distance\";\"calories\";\"exerciseTime\";\"restTime\";\"averageSpeed\";\"averagePace\"\n");
            ArrayList<kkBFADataCollection> all = FitbandDataHelper.loadAllAfter(FitbandFragment.FITBAND_INFO_CATEGORY.TRAINING, start);
            for(kkBFADataCollection c : all) {
                long begin = c.getData("date_recorded").getLongData();
                long end = c.getData("date_recorded_end").getLongData();
                long steps = c.getData(kkBFAExerciseDataHelper.DB_FIELDS.steps.name()).getLongData();
                double dist = c.getData(kkBFAExerciseDataHelper.DB_FIELDS.distance.name()).getDoubleData();
                long calories = c.getData(kkBFAExerciseDataHelper.DB_FIELDS.calories.name()).getLongData();
                long etime = c.getData(kkBFAExerciseDataHelper.DB_FIELDS.duration.name()).getLongData();
                long rtime = 0;
                // rest_duration and avg_pace may be absent and then default to 0. Every other
                // field here is read without a check and must be present.
                if(c.getData(kkBFAExerciseDataHelper.DB_FIELDS.rest_duration.name()) != null) {
                    rtime = c.getData(kkBFAExerciseDataHelper.DB_FIELDS.rest_duration.name()).getLongData();
                }
                double avgspeed = c.getData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed.name()).getDoubleData();
                double avgpace = 0;
                if(c.getData(kkBFAExerciseDataHelper.DB_FIELDS.avg_pace.name()) != null) {
                    avgpace = c.getData(kkBFAExerciseDataHelper.DB_FIELDS.avg_pace.name()).getDoubleData();
                }
                // Distance, average speed and average pace use two decimals; both dates get their
                // own quoted cell.
                String line = String.format("%s;%s;%d;%.2f;%d;%s;%s;%.2f;%.2f", fmtCellDateTime.format(1000 * begin), fmtCellDateTime.format(1000 * end), steps, dist, calories, fmtDur(etime), fmtDur(rtime), avgspeed, avgpace);
                writer.write(line + "\n");
            }
            writer.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return makeUri(file);
    }


    /**
     * Builds all export files in a fixed order: oxygen, pulse, blood pressure, weight, run,
     * activity, sleep, exercise. A generator that fails only drops its own Uri, so the list can be
     * shorter than eight or empty. A kind with no records still yields a header-only file.
     */
    ArrayList<Parcelable> generateAttachments() {
        ArrayList<Parcelable> uris = new ArrayList<Parcelable>();

        Calendar now = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("d_M_yy");
        // The prefix uses the unpadded day, month and two-digit year of the current date, joined
        // with underscores, so it is safe to use in a file name.
        String prefix = format.format(now.getTime());

        Calendar noearlier = Calendar.getInstance();
        // Calendar.add moves back one calendar month and handles month lengths: if the current day
        // does not exist in the earlier month, it falls back to that month's last day.
        noearlier.add(Calendar.MONTH, -1);
        // This one instant in milliseconds is passed to every generator, so all files cover the
        // same time window.
        long start = noearlier.getTimeInMillis();

        Parcelable oxygen = generateOxygen(start, makeFile(prefix, "oxygen"));
        if (oxygen != null) {
            uris.add(oxygen);
        }

        Parcelable pulse = generatePulse(start, makeFile(prefix, "pulse"));
        if (pulse != null) {
            uris.add(pulse);
        }
        Parcelable pressure = generatePressure(start, makeFile(prefix, "blood_pressure"));
        if (pressure != null) {
            uris.add(pressure);
        }
        Parcelable weight = generateWeight(start, makeFile(prefix, "weight"));
        if (weight != null) {
            uris.add(weight);
        }

        Parcelable run = generateRun(start, makeFile(prefix, "run"));
        if (run != null) {
            uris.add(run);
        }

        Parcelable activity = generateActivity(start, makeFile(prefix, "activity"));
        if (activity != null) {
            uris.add(activity);
        }

        Parcelable sleep = generateSleep(start, makeFile(prefix, "sleep"));
        if (sleep != null) {
            uris.add(sleep);
        }

        Parcelable exercise = generateExercise(start, makeFile(prefix, "exercise"));
        if (exercise != null) {
            uris.add(exercise);
        }
        return uris;
    }
}
