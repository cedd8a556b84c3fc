/*
 * Follows the app from its launcher intent through each activity that screen starts, for up to
 * five hops, and returns the last one built. savePin stores a single login row so the start takes
 * the path for an app whose PIN is already set. texts prints the visible text of each screen to
 * the test output. launch and savePin are public static so other tests can reuse them.
 */
package kk.gallerylock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kk.commonutils.DatabaseHelper;

/** The phone's part: launches the app as the launcher does and follows each screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // Stops when a screen starts nothing, which leaves intent null, or after 5 screens, so
        // screens that start each other in a loop cannot hang the test.
        for (int hop = 0; intent != null && hop < 5; hop++) {
            // asSubclass throws ClassCastException if the started component is not an Activity.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("screen: " + screen.getName() + " " + texts(activity.getWindow().getDecorView()));
            // Takes the next activity recorded on the application, which is the one the screen
            // just built started during its setup.
            intent = shadowOf(app).getNextStartedActivity();
        }
        return activity;
    }

    /** Stores this PIN as the one login row, as the PIN set-up does. */
    public static void savePin(String pin) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Clearing the table first leaves exactly one login row, whatever was stored before.
        db.deleteAll("logininfo");
        ContentValues values = new ContentValues();
        values.put("password", pin);
        values.put("datetxt", "now");
        db.insertRow(values, "logininfo");
    }

    static String texts(View view) {
        // Hidden views add nothing, and a TextView (buttons included) gives its text in brackets
        // without its children being visited. Other groups join their children's text in child
        // order.
        if (!view.isShown()) return "";
        if (view instanceof TextView) return "[" + ((TextView) view).getText() + "]";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    @Test
    public void freshInstallReachesWelcome() throws Exception {
        // With no PIN stored, the launch chain ends on WelcomeActivity.
        assertEquals(WelcomeActivity.class, launch().getClass());
    }

    @Test
    public void storedLoginReachesCalculator() throws Exception {
        savePin("1234");
        assertEquals(kk.calc.CalculatorLollipop.class, launch().getClass());
    }
}
