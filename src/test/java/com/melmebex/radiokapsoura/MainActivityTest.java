/*
 * Opens the app through its launcher entry under Robolectric and drives RadioService only through
 * the screen's buttons, checking the texts shown after each step. A click only records its start
 * intent on the shadow application, so deliver hands each one to a service built here and then
 * runs the main looper for a second, letting the screen's once-a-second poll re-read the service's
 * static fields. The steps must run in order (play, timer, cancel, stop), since each label looked
 * for depends on the state the step before left.
 */
package com.melmebex.radiokapsoura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 1 and the screen's controls: the app as the launcher opens it, driving RadioService. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects every TextView under v, depth first, into found and returns that list so a caller
     * can pass a fresh one; Buttons are included because Button extends TextView.
     */
    private static List<TextView> texts(View v, List<TextView> found) {
        if (v instanceof TextView) {
            found.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Matches by prefix, so a countdown such as 29:57 is found by 29:5 whatever its last digit;
     * the first match in tree order wins, and no match fails the test.
     */
    private static TextView find(Activity a, String text) {
        for (TextView t : texts(a.getWindow().getDecorView(), new ArrayList<>())) {
            if (t.getText().toString().startsWith(text)) {
                return t;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /** Hands the command that the screen sent to the service, as the system would. */
    private Intent deliver(ServiceController<RadioService> service) {
        // Takes the oldest recorded start, so every click must be delivered exactly once and in
        // order, or later checks would read a stale command.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(RadioService.class.getName(), sent.getComponent().getClassName());
        service.withIntent(sent).startCommand(0, 1);
        // The poll reposts itself every 1000 ms, so one second of virtual time lets it refresh the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return sent;
    }

    @Test
    public void launcherOpensTheScreenWhichPlaysTimesAndStops() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RadioService.STREAM),
                new ShadowMediaPlayer.MediaInfo(86_400_000, 0));
        // Resolving the class from the launch intent also checks that the launcher entry opens
        // this screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs through onResume, so the first poll has already shown the status.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();

        find(activity, "Έτοιμο για ακρόαση");
        ServiceController<RadioService> service = Robolectric.buildService(RadioService.class).create();

        find(activity, "Play").performClick();
        assertEquals(RadioService.PLAY, deliver(service).getAction());
        find(activity, "Ακούτε ζωντανά");

        find(activity, "30 λεπτά").performClick();
        Intent timer = deliver(service);
        assertEquals(RadioService.TIMER, timer.getAction());
        assertEquals(30, timer.getIntExtra("minutes", -1));
        // Trace: the deadline is set 30 minutes ahead during delivery, then one second in deliver
        // and two here pass, leaving 1,797,000 ms; show rounds this to 1797 s, shown as 29:57,
        // which the prefix 29:5 matches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        find(activity, "Απομένουν 29:5");

        find(activity, "Ακύρωση").performClick();
        assertEquals(0, deliver(service).getIntExtra("minutes", -1));
        // With the deadline back at 0, show clears the countdown, so no text may start with its
        // prefix.
        assertTrue(texts(activity.getWindow().getDecorView(), new ArrayList<>()).stream()
                .noneMatch(t -> t.getText().toString().startsWith("Απομένουν")));

        find(activity, "Stop").performClick();
        assertEquals(RadioService.STOP, deliver(service).getAction());
        find(activity, "Η αναπαραγωγή σταμάτησε");
        find(activity, "Play");
        service.destroy();
    }
}
