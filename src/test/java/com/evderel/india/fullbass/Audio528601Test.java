/*
 * Launches the screen through the host and checks its whole rendered text: the action-bar title,
 * the four track rows in resource-array order with empty status columns, no current track, a zero
 * time, an idle seek bar and the play button.
 */
package com.evderel.india.fullbass;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio528601Test {
    @Test
    public void screenOpensWithTheTracksOfTheResourceArrays() throws Exception {
        AndroidHost host = new AndroidHost();
        host.launch();
        assertEquals("action bar: Full Bass\n"
                + "row 0: Low Rumble  \n"
                + "row 1: Deep Pulse  \n"
                + "row 2: Bass Drop  \n"
                + "row 3: Full Bass Radio  \n"
                + "track: no track\n"
                + "time: 0:00 / 0:00\n"
                + "seek bar: 0 of 100\n"
                + "button: play\n", host.screen());
    }
}
