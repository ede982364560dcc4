package com.evderel.india.fullbass;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** The host's managed dialogs: as on a device, removing a dialog that shows also dismisses it. */
@Implements(Activity.class)
public class RemovedDialogs extends ShadowActivity {
    @Implementation
    @Override
    protected void removeDialog(int id) {
        try {
            dismissDialog(id);
        } catch (IllegalArgumentException neverShown) {
            // Nothing to dismiss.
        }
        super.removeDialog(id);
    }
}
