/*
 * Opens the audio screen through the test host and checks its first state. It reads the toolbar
 * title and the titles of the laid-out list rows, and checks that the player area shows no track
 * and zero time.
 */
package com.miritix.alanjackson;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The 900dp height gives the list room to lay out every row, and the row titles below are read
 * from the laid-out children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class AudioScreenTest {
    @Test
    public void screenOpensAndListsTheTracksOfTheArrays() {
        Audio540941 activity = new Host().launch();

        assertEquals("Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // A RecyclerView holds only the rows it has laid out as children, so this reads what is on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        // The feed is not served here, so its entry is left out.
        assertEquals(Arrays.asList("Intro", "Verse", "Chorus", "Remote song", "Live radio"), rows);
        // No track is chosen at launch, so the title shows the no-track text.
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }
}
