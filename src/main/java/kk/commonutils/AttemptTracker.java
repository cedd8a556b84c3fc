/*
 * Throttles password attempts with escalating lockouts that survive restarts. Callers count each
 * try with recordAttempt and then call advanceLevel. After enough tries at the current level,
 * advanceLevel moves to the next level, stamps lastUpdated and records the level just left in
 * previousLevel. canAttempt and getWaitTimeText then derive the lockout length from previousLevel.
 * State is written by save and read back by loadAttempts as a JSON string inside a Java-serialized
 * file named PasswordAttempts in the app's files directory.
 */
package kk.commonutils;

import android.app.Activity;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

public class AttemptTracker implements Serializable {

    /**
     * Tries since the last level change; advanceLevel zeroes it whenever it moves the level.
     */
    private int noOfAttempts;
    private AttemptLevel level;
    /**
     * Epoch milliseconds of the last level change, or 0 after reset, which canAttempt treats as
     * never locked.
     */
    private long lastUpdated;
    /**
     * Counts every recorded try; only reset clears it, advanceLevel leaves it alone.
     */
    private int totalNoOfAttempts;
    /**
     * Level that was active when the last lockout started; this, not level, picks the wait length.
     */
    private AttemptLevel previousLevel;

    /**
     * Starts from the reset state: zero counts, both levels NORMAL, lastUpdated 0.
     */
    public AttemptTracker() {

        reset();

    }

    /**
     * Renders a millisecond span as minutes:seconds, or as seconds alone under a minute; hours are
     * dropped by the modulo. Example: 120000 gives mins 2 and secs 0, so the text is " 2:00"
     * because %2d pads with one space; 20000 gives mins 0 and the text "20".
     */
    public String formatWaitTime(long time) {

        int secs = (int) (time / 1000) % 60;
        int mins = (int) (time / 60000 % 60);

        if (mins > 0)
            return String.format("%2d:%02d", mins, secs);
        else return String.format("%02d", secs);

    }

    /**
     * Builds a new tracker from the saved file rather than filling this one, so callers must use
     * the return value. A missing file, a missing JSON key, an unknown level name or any read
     * error each yield a fresh reset tracker.
     */
    public AttemptTracker loadAttempts(Activity activity) {
        FileInputStream fis = null;
        try {
            File file = new File(activity.getFilesDir() + "/PasswordAttempts");
            if (file.exists()) {
                fis = new FileInputStream(activity.getFilesDir()
                        +
                        "/PasswordAttempts");
                ObjectInputStream ois = new ObjectInputStream(fis);
                // The file holds one serialized String of JSON; closing the object stream also
                // closes fis.
                String json = (String) ois.readObject();
                ois.close();

                JSONObject jsonObject = new JSONObject(json);

                AttemptTracker attemptTracker = new AttemptTracker();
                // The key spelling noOfAttemps must match the one written by save.
                attemptTracker.setNoOfAttempts(jsonObject.getInt("noOfAttemps"));
                attemptTracker.setLastUpdated(jsonObject.getLong("lastUpdated"));
                attemptTracker.setLevel(AttemptTracker.AttemptLevel.valueOf(jsonObject.getString
                        ("level")));
                attemptTracker.setPreviousLevel(AttemptTracker.AttemptLevel.valueOf(jsonObject
                        .getString("previous_level")));
                attemptTracker.setTotalNoOfAttempts(jsonObject.getInt("totalNoOfAttempts"));

                return attemptTracker;
            } else {
                return new AttemptTracker();
            }

        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (fis != null) fis.close();
            } catch (Exception ignored) {
            }
            return new AttemptTracker();
        }
    }

    public void setNoOfAttempts(int noOfAttempts) {
        this.noOfAttempts = noOfAttempts;
    }

    public void setLevel(AttemptLevel level) {
        this.level = level;
    }

    /**
     * Writes the given tracker, not this one, and overwrites the previous file. Errors are printed
     * and dropped, so a failed save leaves the old state on disk. Both levels must be non-null
     * because name() is called on them.
     */
    public void save(AttemptTracker attemptTracker, Activity activity) {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("noOfAttemps", attemptTracker.getNoOfAttempts());
            jsonObject.put("level", attemptTracker.getLevel().name());
            jsonObject.put("previous_level", attemptTracker.getPreviousLevel().name());
            jsonObject.put("lastUpdated", attemptTracker.getLastUpdated());
            jsonObject.put("totalNoOfAttempts", attemptTracker.getTotalNoOfAttempts());

            FileOutputStream fos = new FileOutputStream(activity.getFilesDir()
                    +
                    "/PasswordAttempts");
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(jsonObject.toString());
            oos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lockout length depends on previousLevel: NORMAL 20 s, MEDIUM 40 s, HIGH 60 s, VERY_HIGH 120
     * s, all measured from lastUpdated. Example: with previousLevel MEDIUM and lastUpdated 30 s
     * ago, 30000 < 40000, so it returns false; at 41 s it returns true.
     */
    public boolean canAttempt() {

        long currentTime = System.currentTimeMillis();

        // Never locked since reset, so no wait applies even though previousLevel is NORMAL.
        if (lastUpdated == 0) {
            return true;

        } else if (previousLevel == AttemptLevel.NORMAL && (currentTime - lastUpdated) < (20 *
                1000)) {//20sec
            return false;

        } else if (previousLevel == AttemptLevel.MEDIUM && (currentTime -
                lastUpdated) < (40 * 1000)) {//40sec
            return false;

        } else if (previousLevel == AttemptLevel.HIGH && (currentTime -
                lastUpdated) < (60 * 1000)) {//60sec
            return false;

        } else if (previousLevel == AttemptLevel.VERY_HIGH && (currentTime -
                lastUpdated) < (120 * 1000)) {//120sec
            return false;

        } else {
            return true;
        }

    }

    public void logState() {
        Logger.i("noOfAttemps :: " + noOfAttempts + "\nlevel :: " + level + "\nlastUpdated ::" +
                " " + lastUpdated);
    }

    public void setTotalNoOfAttempts(int totalNoOfAttempts) {
        this.totalNoOfAttempts = totalNoOfAttempts;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setPreviousLevel(AttemptLevel previousLevel) {
        this.previousLevel = previousLevel;
    }

    /**
     * Gives the full lockout length for previousLevel, not the time still left; for example, HIGH
     * gives formatWaitTime(60000) = " 1:00". A null previousLevel gives an empty string.
     */
    public String getWaitTimeText() {
        long time = 0;

        if (getPreviousLevel() == AttemptLevel.NORMAL) {
            time = 20000;

        } else if (getPreviousLevel() == AttemptLevel.MEDIUM) {
            time = 40000;

        } else if (getPreviousLevel() == AttemptLevel.HIGH) {
            time = 60000;

        } else if (getPreviousLevel() == AttemptLevel.VERY_HIGH) {
            time = 120000;

        } else {
            return "";
        }

        return formatWaitTime(time);
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public AttemptLevel getLevel() {
        return level;
    }

    public int getNoOfAttempts() {
        return noOfAttempts;
    }

    public AttemptLevel getPreviousLevel() {
        return previousLevel;
    }

    public int getTotalNoOfAttempts() {
        return totalNoOfAttempts;
    }

    /**
     * Only counts; the caller must call advanceLevel afterwards for a lockout to start.
     */
    public void recordAttempt() {
        noOfAttempts++;
        totalNoOfAttempts++;
    }

    public void reset() {
        noOfAttempts = 0;
        totalNoOfAttempts = 0;
        level = AttemptLevel.NORMAL;
        previousLevel = AttemptLevel.NORMAL;
        lastUpdated = 0;
    }

    /**
     * Returns false when this try triggered a lockout and true otherwise. NORMAL needs 5 tries and
     * every other level needs 3. Trace from reset: 5 tries move to MEDIUM with a 20 s wait, 3 more
     * move to HIGH with 40 s, 3 more move to VERY_HIGH with 60 s, and each further 3 stay at
     * VERY_HIGH with 120 s.
     */
    public boolean advanceLevel() {
        switch (level) {
            case NORMAL:
                if (noOfAttempts >= 5) {
                    level = AttemptLevel.MEDIUM;
                    lastUpdated = System.currentTimeMillis();
                    previousLevel = AttemptLevel.NORMAL;
                    noOfAttempts = 0;
                    return false;
                }
                break;
            case MEDIUM:
                if (noOfAttempts >= 3) {
                    level = AttemptLevel.HIGH;
                    lastUpdated = System.currentTimeMillis();
                    previousLevel = AttemptLevel.MEDIUM;
                    noOfAttempts = 0;
                    return false;
                }
                break;
            case HIGH:
                if (noOfAttempts >= 3) {
                    level = AttemptLevel.VERY_HIGH;
                    lastUpdated = System.currentTimeMillis();
                    previousLevel = AttemptLevel.HIGH;
                    noOfAttempts = 0;
                    return false;
                }
                break;
            // Top level: stays VERY_HIGH but restarts the 120 s lockout every 3 tries.
            case VERY_HIGH:
                if (noOfAttempts >= 3) {
                    level = AttemptLevel.VERY_HIGH;
                    lastUpdated = System.currentTimeMillis();
                    previousLevel = AttemptLevel.VERY_HIGH;
                    noOfAttempts = 0;
                    return false;
                }
                break;
            default:
                return true;
        }

        return true;
    }

    public enum AttemptLevel {
        NORMAL,
        MEDIUM,
        HIGH,
        VERY_HIGH
    }
}
