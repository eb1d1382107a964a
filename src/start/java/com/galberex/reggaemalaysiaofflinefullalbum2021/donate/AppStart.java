/*
 * Runs the app under Robolectric as two tests that print what they see rather than assert. player
 * creates the Host before the activity, so services the activity starts or binds during setup are
 * served. It then alternates Host.run, which lets the started services do their work, with print,
 * which walks the view tree. controls puts two custom widgets in a plain activity and prints how
 * each one behaved.
 */
package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app in its host, Robolectric (see README): player() launches the manifest's
 * MAIN/LAUNCHER activity with the Host playing the system's part, and prints what the screen
 * shows (with -Dtrack=N it then plays track N and shows its info, with -Dtrack=N,M,... each in turn); controls() is the short example of the two controls on a tablet.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void player() throws Exception {
        Host host = new Host();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity that answers MAIN/LAUNCHER for the app's package is used; get(0)
        // throws if none is declared.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();
        host.run();
        print(activity.getWindow().getDecorView());

        // -Dtrack=N taps track N, then the info control, as a user would; -Dtrack=N,M,... does so for each in turn.
        String tracks = System.getProperty("track");
        for (String track : tracks == null ? new String[0] : tracks.split(",")) {
            // The property counts from 1 and the list counts from 0, so -Dtrack=3 taps position 2.
            int position = Integer.parseInt(track) - 1;
            ((ListView) activity.findViewById(R.id.track_list)).performItemClick(null, position, position);
            // The tap may start services, so they run before the info control is pressed.
            host.run();
            activity.findViewById(R.id.info).performClick();
            // Waits at most 500 × 10 ms, about 5 s, while getDialogById(3) still returns a dialog,
            // idling the main looper so queued work can finish.
            for (int i = 0; i < 500 && shadowOf(activity).getDialogById(3) != null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("--- after playing track " + track + " and asking for its info:");
            print(activity.getWindow().getDecorView());
            if (shadowOf(activity).getDialogById(2) != null) {
                System.out.println(shadowOf((AlertDialog) shadowOf(activity).getDialogById(2)).getMessage());
            }
        }
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp-large")
    public void controls() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layoutManager);
        // The grid is given 1200 px of width on a screen configured as 600 dp wide and large; the
        // printout shows the span count the manager chose.
        activity.setContentView(grid, new ViewGroup.LayoutParams(1200, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Grid of " + grid.getWidth() + " px on a 600 px tablet, asked for 2 columns: "
                + layoutManager.getSpanCount() + " columns");

        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A preference title long enough to need a second line on a narrow screen");
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        FrameLayout item = new FrameLayout(activity);
        item.addView(title);
        // The title starts as single-line; the printout shows whether binding changed that.
        preference.onBindViewHolder(new PreferenceViewHolder(item));
        System.out.println("Preference title: " + title.getText() + (title.isSingleLine() ? " (cut to one line)" : " (wraps)"));
    }

    /**
     * Depth-first walk that skips any view that is not VISIBLE, along with its children. ListView
     * is tested before ViewGroup, so a list prints every adapter item, including ones not on
     * screen, instead of its child views. Buttons are TextViews, so they print as bracketed text,
     * marked when disabled.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("  " + (i + 1) + ". " + list.getAdapter().getItem(i));
            }
        } else if (view instanceof TextView) {
            System.out.println("[" + ((TextView) view).getText() + "]" + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
