/*
 * show() opens whatever activity an intent names, runs the main looper in real time for a while,
 * then prints the view tree. print() walks the tree, giving each named list its items and each
 * named text view its text. start() shows the launcher screen this way. If tap is set, it also
 * shows the screen started by tapping a discovered entry.
 */
package jp.quasazo.locotools.wifithrottle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, with Robolectric as the host: opens the launcher activity that the manifest names, lets its
 * main looper run for some seconds (-Dseconds, 5) and prints what the screen shows. With -Dtap=N it then
 * taps entry N of the discovered controllers, as a user would, and shows the screen that opens.
 * Run: mvn -q test -Dtest=Start [-Dtap=0]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager gives the launcher intent, so the manifest decides which screen
        // comes first.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = show(launch);
        if (System.getProperty("tap") != null) {
            ((ListView) screen.findViewById(R.id.listView1)).performItemClick(null, Integer.getInteger("tap"), 0);
            Intent started = null;
            // Up to 100 rounds of 100 ms, about 10 s, for the tapped connect to start a screen.
            for (int i = 0; i < 100 && started == null; i++) {
                run(100);
                started = shadowOf(screen).getNextStartedActivity();
            }
            if (started != null) {
                show(started);
            }
        }
    }

    private static Activity show(Intent intent) throws Exception {
        // asSubclass throws if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        run(Integer.getInteger("seconds", 5) * 1000);
        System.out.println("== " + type.getSimpleName() + ": " + screen.getTitle());
        print(screen.getWindow().getDecorView());
        return screen;
    }

    private static void run(long millis) throws InterruptedException {
        // Runs whatever the main looper has queued every 50 ms until the time is up.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(View view) {
        // Views without an id (NO_ID is -1) get no name and are not printed themselves, though
        // groups among them are still walked.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        // The ListView check comes first because a ListView is also a ViewGroup; a named list
        // prints its items instead of walking its row views.
        if (view instanceof ListView && name != null) {
            ListView list = (ListView) view;
            System.out.println(name + ":");
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
            }
        } else if (view instanceof TextView && name != null) {
            // Buttons are TextViews, so they print their labels too, with "(disabled)" when off.
            System.out.println(name + ": " + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
