/*
 * Checks with Robolectric that the quick-settings tile reports itself active once it starts
 * listening, and that a click starts the main activity in a new task.
 */
package com.elrilio.android;

import android.content.Intent;
import android.service.quicksettings.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the quick-settings tile opens the app. */
@RunWith(RobolectricTestRunner.class)
public class OpenAppTileTest {

    @Test
    public void aClickOpensMainActivityInANewTaskAndListeningMarksTheTileActive() {
        OpenAppTile tile = Robolectric.setupService(OpenAppTile.class);
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        tile.onClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The flag is required because the activity is started from a service, which is not an
        // activity context. The bit test lets other flags be set alongside it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
