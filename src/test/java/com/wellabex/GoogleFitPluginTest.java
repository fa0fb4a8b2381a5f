/*
 * Robolectric tests of GoogleFitPlugin's sign-in and history queries, run against the Play
 * services and Unity player stubs. The stubs keep static state, so setUp resets it before each
 * test: no connected clients, nobody signed in, the four samples recorded and no messages. Each
 * test drives the activity's lifecycle through the kept controller. The stub client posts each
 * connect outcome to the main looper, so outcomes arrive during idle() or during a lifecycle step.
 * The tests then check the strings UnityPlayer received.
 */
package com.wellabex;

import static com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST;
import static com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED;
import static com.google.android.gms.common.ConnectionResult.*;
import static com.google.android.gms.common.api.GoogleApiClient.setSignInState;
import static com.unity3d.player.UnityPlayer.messages;
import static com.wellabex.UnityHostExample.awaitQueries;
import static com.wellabex.UnityHostExample.recordSamples;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.wellabex.googlefitplugin.GoogleFitPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleFitPluginTest {

    /**
     * Name of the game object the tests address, so every expected message to it starts with
     * "FitProxy.".
     */
    private static final String PROXY = "FitProxy";
    /**
     * Fields are start, end, activity and steps, in UTC. Counted from SINCE, the first sample is
     * out of range: steps are 2000 + 50 + 1500 = 3550, and active minutes are 30 walking + 10
     * running = 40, with the 120 still minutes left out.
     */
    private static final List<String> SAMPLES = List.of(
            "01/03/2020 09:00:00.000Z,01/03/2020 09:30:00.000Z,walking,1000",
            "02/03/2020 09:00:00.000Z,02/03/2020 09:30:00.000Z,walking,2000",
            "02/03/2020 10:00:00.000Z,02/03/2020 12:00:00.000Z,still,50",
            "04/03/2020 18:00:00.000Z,04/03/2020 18:10:00.000Z,running,1500");
    /**
     * Same form as the sample times: midnight UTC at the start of 2 March 2020.
     */
    private static final String SINCE = "02/03/2020 00:00:00.000Z";

    /**
     * Kept so that tests can pause, stop, restart or recreate the activity that launch() built.
     */
    private ActivityController<GoogleFitPlugin> controller;

    @Before
    public void setUp() throws Exception {
        // The stub's list of connected clients is static, so clients from earlier tests would
        // still get later drops. Dropping them here, before messages.clear(), discards whatever
        // they send.
        GoogleApiClient.dropConnections(CAUSE_SERVICE_DISCONNECTED); // earlier tests' clients
        // Connects now fail with SIGN_IN_REQUIRED, which has a resolution, until a test sets
        // SUCCESS.
        setSignInState(SIGN_IN_REQUIRED);
        // The history store is one static instance, so it is emptied before the fixed samples are
        // recorded again.
        Fitness.HistoryApi.deleteSamples();
        recordSamples(SAMPLES);
        messages.clear();
    }

    private GoogleFitPlugin launch() {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(GoogleFitPlugin.class).setup();
        return controller.get();
    }

    private static void idle() {
        // Runs whatever has been posted to the main thread, including the stub client's connect
        // outcomes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Sign-in

    @Test
    public void startConnectsSilentlyAndStopDisconnects() {
        GoogleFitPlugin plugin = launch();
        assertTrue(plugin.googleFitAvailable());
        assertFalse(plugin.googleFitAuthorized());
        // The failed connect at start does not open the consent screen; only authenticate does, as
        // the next test shows.
        assertNull(shadowOf(plugin).getNextStartedActivityForResult());

        setSignInState(SUCCESS);
        // Restarting connects again, and this time sign-in succeeds.
        controller.pause().stop().restart();
        idle();
        assertTrue(plugin.googleFitAuthorized());
        controller.stop();
        assertFalse(plugin.googleFitAuthorized());
        // No message goes out, because nothing called authenticate and so no proxy is known.
        assertEquals(List.of(), messages);
    }

    @Test
    public void authenticateWithConsentSendsAuthorized() {
        GoogleFitPlugin plugin = launch();
        plugin.authenticate(PROXY);
        // Right after authenticate, before the posted outcome runs, the plugin reports Google Fit
        // as not available.
        assertFalse(plugin.googleFitAvailable());
        idle();
        // The SIGN_IN_REQUIRED failure is resolvable, so the plugin starts the consent screen for
        // result.
        Intent consent = shadowOf(plugin).getNextStartedActivityForResult().intent;
        // The user leaves for the consent screen and signs in, then the activity comes back before
        // the result arrives.
        controller.pause().stop();
        setSignInState(SUCCESS);
        controller.restart();
        shadowOf(plugin).receiveResult(consent, Activity.RESULT_OK, null);
        idle();
        assertEquals(List.of("FitProxy.DidAuthenticate(authorized)"), messages);
        assertTrue(plugin.googleFitAuthorized());
    }

    @Test
    public void failureWithoutResolutionSendsUnauthorized() {
        // In the stub, SERVICE_MISSING has no resolution, so no consent screen can be started.
        setSignInState(SERVICE_MISSING);
        GoogleFitPlugin plugin = launch();
        plugin.authenticate(PROXY);
        idle();
        assertEquals(List.of("FitProxy.DidAuthenticate(unauthorized)"), messages);
        assertNull(shadowOf(plugin).getNextStartedActivityForResult());
    }

    @Test
    public void authenticateWhenConnectedAnswersAtOnceAndOnlyOnce() {
        setSignInState(SUCCESS);
        GoogleFitPlugin plugin = launch();
        plugin.authenticate(PROXY);
        // The connect started at launch has already succeeded, so the answer comes before any
        // idle. The second check shows no second answer follows.
        assertEquals(List.of("FitProxy.DidAuthenticate(authorized)"), messages);
        idle();
        assertEquals(List.of("FitProxy.DidAuthenticate(authorized)"), messages);
    }

    @Test
    public void pendingConsentStartsOnceAlsoAfterRecreation() {
        GoogleFitPlugin plugin = launch();
        plugin.authenticate(PROXY);
        idle();
        // getNextStartedActivityForResult consumes the intent, so a later null means no new screen
        // was started.
        assertNotNull(shadowOf(plugin).getNextStartedActivityForResult());
        plugin.authenticate(PROXY);
        idle();
        assertNull(shadowOf(plugin).getNextStartedActivityForResult());

        // The activity is destroyed and rebuilt. The consent still counts as pending, so the new
        // instance starts none either.
        GoogleFitPlugin recreated = controller.recreate().get();
        recreated.authenticate(PROXY);
        idle();
        assertNull(shadowOf(recreated).getNextStartedActivityForResult());
        assertEquals(List.of(), messages);
    }

    @Test
    public void droppedConnectionSendsItsCause() {
        setSignInState(SUCCESS);
        GoogleFitPlugin plugin = launch();
        plugin.authenticate(PROXY);
        // The stub calls onConnectionSuspended on every connected client, and the plugin reports
        // the cause. The second authenticate then reconnects once idle() runs.
        GoogleApiClient.dropConnections(CAUSE_NETWORK_LOST);
        plugin.authenticate(PROXY);
        idle();
        GoogleApiClient.dropConnections(CAUSE_SERVICE_DISCONNECTED);
        assertEquals(List.of("FitProxy.DidAuthenticate(authorized)", "FitProxy.DidAuthenticate(network lost)",
                "FitProxy.DidAuthenticate(authorized)", "FitProxy.DidAuthenticate(service disconnected)"),
                messages);
    }

    // History

    @Test
    public void stepsSinceADateCountOnlyTheSamplesInRange() throws Exception {
        setSignInState(SUCCESS);
        launch().getNumberOfStepsSince(SINCE, PROXY);
        // The query runs on AsyncTask. The result message only arrives after the background task
        // and the main looper have both run.
        awaitQueries();
        // "ForYesterday" appears in the method name whatever date is passed; the count is 3550, as
        // traced at SAMPLES.
        assertEquals(List.of("FitProxy.StepsForYesterday(3550)"), messages);
    }

    @Test
    public void minutesLeaveOutStillSegments() throws Exception {
        setSignInState(SUCCESS);
        launch().getNumberOfMinutesSince(SINCE, PROXY);
        awaitQueries();
        assertEquals(List.of("FitProxy.MinutesForYesterday(40)"), messages);
    }

    @Test
    public void unparsableOrFutureDateGivesZero() throws Exception {
        setSignInState(SUCCESS);
        // An unparsable date and a date in the future both report 0, and each still gets its own
        // message.
        launch().getNumberOfStepsSince("yesterday", PROXY);
        controller.get().getNumberOfMinutesSince("01/01/2100 00:00:00.000Z", PROXY);
        awaitQueries();
        assertEquals(List.of("FitProxy.StepsForYesterday(0)", "FitProxy.MinutesForYesterday(0)"), messages);
    }

    @Test
    public void queryBeforeAuthenticationGivesZero() throws Exception {
        // Nobody has signed in, so the client is not connected; the stub then returns no buckets,
        // which gives 0.
        launch().getNumberOfStepsSince(SINCE, PROXY);
        awaitQueries();
        assertEquals(List.of("FitProxy.StepsForYesterday(0)"), messages);
    }

    @Test
    public void nullProxySendsToGameEngine() throws Exception {
        setSignInState(SUCCESS);
        // With a null proxy, the message goes to the GameEngine object instead.
        launch().getNumberOfMinutesSince(SINCE, null);
        awaitQueries();
        assertEquals(List.of("GameEngine.MinutesForYesterday(40)"), messages);
    }
}
