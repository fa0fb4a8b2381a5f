/*
 * Runs the whole flow once as the Unity game and the user would, printing state along the way
 * instead of asserting. Input comes from the system properties samples (a file path), since and
 * share. It signs in through the consent screen, queries steps and minutes, and answers share
 * screens. Its static helpers also serve GoogleFitPluginTest and ShareResultTest.
 */
package com.wellabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.wellabex.googlefitplugin.GoogleFitPlugin;
import com.wellabex.shareplugin.SharePluginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Plays the Unity game's part and the user's; see the README. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Each line of the file must be in the form that recordSamples reads.
        recordSamples(Files.readAllLines(Paths.get(System.getProperty("samples"))));

        Context context = RuntimeEnvironment.getApplication();
        // Finds the app's launcher activity through the package manager's launch intent. The cast
        // below fails unless that activity is a GoogleFitPlugin.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        GoogleFitPlugin plugin = (GoogleFitPlugin) Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("googleFitAvailable: " + plugin.googleFitAvailable());
        System.out.println("googleFitAuthorized: " + plugin.googleFitAuthorized());

        plugin.authenticate("FitProxy");
        // Runs the failed connect's outcome, which starts the consent screen.
        shadowOf(Looper.getMainLooper()).idle();
        // The user signs in on the consent screen and accepts.
        Intent consent = shadowOf(plugin).getNextStartedActivityForResult().intent;
        // Sign-in has to succeed before the result is delivered, so that the reconnect it triggers
        // gets SUCCESS.
        GoogleApiClient.setSignInState(ConnectionResult.SUCCESS);
        shadowOf(plugin).receiveResult(consent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("googleFitAuthorized: " + plugin.googleFitAuthorized());

        // The since date is passed to the plugin as given, in the form the tests use.
        plugin.getNumberOfStepsSince(System.getProperty("since"), "FitProxy");
        plugin.getNumberOfMinutesSince(System.getProperty("since"), "FitProxy");
        awaitQueries();

        // Any value other than "ok", including none at all, answers every share screen as
        // cancelled.
        int shareResult = "ok".equals(System.getProperty("share")) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        share(plugin, 2, shareResult);
        Activity sharePlugin = Robolectric.buildActivity(SharePluginActivity.class).setup().get();
        share(sharePlugin, 1, shareResult);
        share(sharePlugin, 2, shareResult);
    }

    /** The device's sensors record the samples: start,end,activity,steps a line, times in UTC. */
    static void recordSamples(List<String> lines) throws ParseException {
        // Day comes first, and Z is a literal, so UTC has to be set explicitly. For example,
        // "02/03/2020 09:00:00.000Z" is 2 March 2020 at 09:00 UTC.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (String line : lines) {
            // A line with fewer than four fields, an unparsable time or a non-numeric step count
            // throws, and nothing after it is recorded.
            String[] sample = line.split(",");
            Fitness.HistoryApi.insertSample(format.parse(sample[0]).getTime(),
                    format.parse(sample[1]).getTime(), sample[2], Integer.parseInt(sample[3]));
        }
    }

    /** Starts a share screen for result on the activity and answers it as the user would. */
    static void share(Activity activity, int requestCode, int resultCode) {
        Intent share = new Intent(Intent.ACTION_SEND);
        activity.startActivityForResult(share, requestCode);
        // Robolectric finds the request code by this same Intent object, then calls
        // onActivityResult with the given result code.
        shadowOf(activity).receiveResult(share, resultCode, null);
    }

    /** Waits for the queries started so far, which AsyncTask runs in turn, and their messages. */
    static void awaitQueries() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so the latch only counts down
        // after every query queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(2, TimeUnit.MINUTES);
        // Delivers the queries' results that were posted to the main thread, which are the
        // messages to Unity.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
