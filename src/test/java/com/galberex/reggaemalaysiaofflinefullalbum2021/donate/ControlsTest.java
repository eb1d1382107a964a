/*
 * Checks ColumnGridLayoutManager's span count under tablet and phone screen qualifiers, with the
 * manager attached before or after its RecyclerView is laid out. Also checks that binding a
 * CustomCheckboxPreference turns its single-line title into a wrapping one without changing the
 * text.
 */
package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The grid layout manager and the word-wrapping preference on a screen that uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Built and taken through setup() for each test instance, so every test gets its own resumed
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A grid 1200 px wide, whose target column width is the 600 px screen's / 2. */
    private ColumnGridLayoutManager grid(boolean attachLaidOut) {
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        // attachLaidOut picks the order: the manager is set either before layout, or after the
        // view already measures 1200 px, so both paths are covered.
        if (!attachLaidOut) {
            recyclerView.setLayoutManager(layoutManager);
        }
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1200, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        if (attachLaidOut) {
            assertEquals(1200, recyclerView.getWidth());
            recyclerView.setLayoutManager(layoutManager);
        }
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp-large")
    public void onATabletTheSpanCountFitsTheColumnWidth() {
        // With a 300 px target column, half of the 600 px screen, the 1200 px grid fits 1200 / 300
        // = 4 spans in either attach order.
        assertEquals(4, grid(true).getSpanCount());
        assertEquals(4, grid(false).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp-normal")
    public void onAPhoneTheSpanCountStays() {
        // On a normal-size screen the count stays at the 2 passed to the constructor.
        assertEquals(2, grid(true).getSpanCount());
    }

    @Test
    public void boundPreferenceTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line");
        FrameLayout parent = new FrameLayout(activity);
        // getView(null, parent) inflates the row, whose title starts as single-line before
        // binding.
        PreferenceViewHolder holder = new PreferenceViewHolder(preference.getView(null, parent));
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertTrue(title.isSingleLine());

        preference.onBindViewHolder(holder);

        assertFalse(title.isSingleLine());
        assertEquals("A title long enough to need a second line", title.getText().toString());
    }
}
