/*
 * Checks where each activity sends the results of share screens it started. The request code
 * selects the game object and method, and the result code selects one of two texts. Request codes
 * that an activity does not handle send nothing.
 */
package com.wellabex;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.wellabex.UnityHostExample.share;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.wellabex.googlefitplugin.GoogleFitPlugin;
import com.wellabex.shareplugin.SharePluginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareResultTest {

    @Before
    public void setUp() {
        // UnityPlayer.messages is static and shared across tests.
        UnityPlayer.messages.clear();
    }

    @Test
    public void googleFitPluginSendsShareResultsToGameEngine() {
        Activity plugin = Robolectric.buildActivity(GoogleFitPlugin.class).setup().get();
        // For GoogleFitPlugin, only request code 2 is a share; code 3 yields no message.
        share(plugin, 2, RESULT_OK);
        share(plugin, 2, RESULT_CANCELED);
        share(plugin, 3, RESULT_OK);
        // RESULT_OK maps to androidshare_result_ok and RESULT_CANCELED maps to
        // androidshare_no_result. The second argument is true in every case here.
        assertEquals(List.of("GameEngine.ShareImage(androidshare_result_ok,true)",
                "GameEngine.ShareImage(androidshare_no_result,true)"), UnityPlayer.messages);
    }

    @Test
    public void sharePluginActivitySendsImageAndTextResultsToTheirManagers() {
        Activity activity = Robolectric.buildActivity(SharePluginActivity.class).setup().get();
        // Request code 1 goes to SelfieManager as an image share, and 2 goes to ShareManager as a
        // text share. Code 3 sends nothing.
        share(activity, 1, RESULT_OK);
        share(activity, 1, RESULT_CANCELED);
        share(activity, 2, RESULT_OK);
        share(activity, 2, RESULT_CANCELED);
        share(activity, 3, RESULT_OK);
        assertEquals(List.of("SelfieManager.OnSharedImage(androidshare_result_ok,true)",
                "SelfieManager.OnSharedImage(androidshare_no_result,true)",
                "ShareManager.OnSharedText(androidshare_result_ok,true)",
                "ShareManager.OnSharedText(androidshare_no_result,true)"), UnityPlayer.messages);
    }
}
