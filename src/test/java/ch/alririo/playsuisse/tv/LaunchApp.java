/*
 * Boots whatever activity the manifest names as launcher, so this run follows the real entry point
 * rather than a chosen class.
 */
package ch.alririo.playsuisse.tv;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Starts the app as Android does, from the manifest's launcher intent, with the intent extras given
 * as -Dextras=key=value,key=value; runs the main looper for five seconds and prints the log. Not
 * part of the default test run: pick it with -Dtest=LaunchApp.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void start() throws ClassNotFoundException {
        // Sends the log that Robolectric captures to standard output, so it shows while the app
        // runs.
        ShadowLog.stream = System.out;
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        // Without the property, the empty default splits into one empty entry, which has no '='
        // and is skipped.
        for (String extra : System.getProperty("extras", "").split(",")) {
            // The limit of 2 keeps any later '=' in the value: url=a=b gives key url and value
            // a=b. Every value goes in as a string.
            String[] keyAndValue = extra.split("=", 2);
            if (keyAndValue.length == 2) {
                intent.putExtra(keyAndValue[0], keyAndValue[1]);
            }
        }
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, intent).setup();
        // Five seconds of 16 ms frames, long enough for the frame monitor's one-second periods to
        // report.
        MainActivityTest.runDisplay(Duration.ofSeconds(5));
    }
}
