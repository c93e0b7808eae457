/*
 * Starts the chosen screen class by name under Robolectric and runs pending work through Host
 * twice, with a one-second pause between for background work. It then lays out the list so that it
 * creates its rows. It prints the title and each visible row's title and state, plus the current
 * track and times when the screen has a track title view. It asserts nothing, so it passes
 * whenever the screen starts.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: opens a screen (-Dscreen=Audio5282NN, Audio528268 by default) with
 * Robolectric as its host, lets it load and start playing, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // A name that is not an Activity subclass fails here with ClassNotFoundException or
        // ClassCastException.
        Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "."
                + System.getProperty("screen", "Audio528268")).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        Thread.sleep(1000);
        host.run();
        StringBuilder shown = new StringBuilder("\n== " + activity.getTitle() + " ==\n");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list is measured and laid out by hand so that it has child rows to read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.append(" ").append(i + 1).append(". ")
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText()).append("  ")
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.row_state)).getText()).append('\n');
        }
        if (activity.findViewById(R.id.track_title) != null) {
            shown.append("Now playing: ").append(text(activity, R.id.track_title)).append('\n')
                    .append("Time: ").append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total)).append('\n');
        }
        System.out.println(shown);
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
