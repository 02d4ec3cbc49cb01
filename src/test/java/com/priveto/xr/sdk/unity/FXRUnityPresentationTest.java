/*
 * Checks that FXRUnityPresentation shows a Unity player on a second display and then lets it go.
 * An external 1920x1080 dp display is added through Robolectric, and the player is first placed in
 * an ordinary activity. After show, the presentation must sit on that display with the player
 * inside its R.id.container view. After dismiss, the player has no parent at all.
 */
package com.priveto.xr.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class FXRUnityPresentationTest {
    @Test
    public void holdsThePlayerOnTheGivenDisplayAndLetsItGoOnDismiss() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer player = new UnityPlayer(activity, null);
        // A view takes only one parent, so show must move the player out of the activity's
        // content.
        activity.setContentView(player);
        int displayId = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        Display display = activity.getSystemService(DisplayManager.class).getDisplay(displayId);

        FXRUnityPresentation presentation = new FXRUnityPresentation(activity, display, player);
        presentation.show();
        assertSame(display, presentation.getDisplay());
        assertEquals(R.id.container, ((View) player.getParent()).getId());

        presentation.dismiss();
        // After dismiss the player is left detached, not put back into the activity.
        assertNull(player.getParent());
    }
}
