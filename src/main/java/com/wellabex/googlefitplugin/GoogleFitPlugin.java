/*
 * Connects a Unity activity to the Google Fit History API, reports the connection state to a named
 * Unity GameObject, and counts steps or active minutes since a given date. The client is built in
 * onCreate and connected in onStart. Failures that have a resolution open a consent screen whose
 * result returns through onActivityResult. authenticate and the two query methods set
 * proxyGameObject, the receiver that the connection callbacks and the background tasks report to.
 * authInProgress is shared between the failure handler, onStart and onActivityResult, and survives
 * recreation through the saved-instance bundle.
 */
package com.wellabex.googlefitplugin;

import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class GoogleFitPlugin extends UnityPlayerActivity {

    private static final String PLUGIN_TAG = "GOOGLEFITPLUGIN";
    /**
     * Request code for the consent screen; onActivityResult uses it to tell that result apart from
     * REQUEST_SHARE.
     */
    private static final int REQUEST_OAUTH = 1;
    private static final long MILIS_IN_MINUTE = 60000;
    private static final int REQUEST_SHARE = 2;

    /**
     * True from the moment a resolution screen is launched until its result arrives or launching
     * fails.
     */
    private boolean authInProgress = false;
    private static final String AUTH_PENDING = "auth_state_pending";
    private GoogleApiClient mClient = null;
    /**
     * Name of the Unity GameObject that receives messages. While it is null, the connection
     * callbacks send nothing, and the tasks fall back to "GameEngine".
     */
    private String proxyGameObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending flag, so a recreated activity whose consent screen is still open
        // neither clears the receiver in onStart nor launches a second resolution.
        if (savedInstanceState != null) {
            authInProgress = savedInstanceState.getBoolean(AUTH_PENDING);
        }

        // Only builds the client; the first connect happens in onStart.
        buildFitnessClient();
    }

    /**
     * Every connection outcome is sent to Unity's "DidAuthenticate" method as a status string:
     * "authorized", "unauthorized", "network lost" or "service disconnected".
     */
    private void buildFitnessClient() {
        // Create the Google API Client
        mClient = new GoogleApiClient.Builder(this)
                .addApi(Fitness.HISTORY_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.read"))
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        Log.d(PLUGIN_TAG, "Connected!! Sending message to unity");
                        if(proxyGameObject != null) {
                            UnityPlayer.UnitySendMessage(proxyGameObject, "DidAuthenticate", "authorized");
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        // Report the reason for the lost connection to Unity
                        Log.d(PLUGIN_TAG, "onConnectionSuspended: cause=" + cause);
                        // Suspension causes other than these two are only logged.
                        if(cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                            Log.d(PLUGIN_TAG, "Network Lost! Sending message to unity");
                            if(proxyGameObject != null) {
                                UnityPlayer.UnitySendMessage(proxyGameObject, "DidAuthenticate", "network lost");
                            }
                        } else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                            Log.d(PLUGIN_TAG, "Service Disconnected! Sending message to unity");
                            if(proxyGameObject != null) {
                                UnityPlayer.UnitySendMessage(proxyGameObject, "DidAuthenticate", "service disconnected");
                            }
                        }
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    // Called whenever the API client fails to connect.
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.d(PLUGIN_TAG, "Connection failed! " + result.toString() + " || hasResolution: " + result.hasResolution());

                        if(proxyGameObject == null) {
                            Log.d(PLUGIN_TAG, "ProxyGameObject is null");
                            return;
                        }

                        // Without a resolution the user has no way to fix the failure, so Unity is
                        // told at once.
                        if (!result.hasResolution()) {
                            UnityPlayer.UnitySendMessage(proxyGameObject, "DidAuthenticate", "unauthorized");
                            return;
                        }

                        // Guards against launching a second resolution screen while one is open;
                        // the flag is cleared when the REQUEST_OAUTH result comes back or the screen
                        // cannot start.
                        if (!authInProgress) {
                            try {
                                Log.d(PLUGIN_TAG, "Attempting to resolve failed connection");
                                authInProgress = true;
                                // The user's answer comes back to onActivityResult under
                                // REQUEST_OAUTH.
                                result.startResolutionForResult(GoogleFitPlugin.this, REQUEST_OAUTH);
                            } catch (IntentSender.SendIntentException e) {
                                Log.e(PLUGIN_TAG,
                                        "Exception while starting resolution activity", e);
                                authInProgress = false;
                                UnityPlayer.UnitySendMessage(proxyGameObject, "DidAuthenticate", "unauthorized");
                            }
                        }
                    }
                })
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared so that the automatic connect started here sends nothing to Unity until
        // authenticate or a query names a receiver; kept while a resolution screen is pending.
        if (!authInProgress) proxyGameObject = null;
        // A failure here goes to onConnectionFailed, which stays silent unless a receiver name is
        // set.
        mClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a completed connection is closed; a connect still in progress is not cancelled
        // here.
        if (mClient.isConnected()) {
            mClient.disconnect();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(PLUGIN_TAG, "onActivityResult. requestCode: " + requestCode + ", resultCode " + resultCode + " (RESULT_OK=-1)");
        if (requestCode == REQUEST_OAUTH) {
            // Cleared whatever the result code, so a later failure may open the consent screen
            // again.
            authInProgress = false;
            if (resultCode == RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                Log.d(PLUGIN_TAG, "onActivityResult. Is client connecting (" + mClient.isConnecting() + ") or connected(" + mClient.isConnected() + ")");
                // Skips connect while one is already under way or done, so no duplicate connect is
                // started.
                if (!mClient.isConnecting() && !mClient.isConnected()) {
                    mClient.connect();
                }
            } else {
                proxyGameObject = null; // the failed connect from onStart starts no new resolution
            }
        } else if(requestCode == REQUEST_SHARE) {
            // Share results always go to the fixed "GameEngine" object, not to proxyGameObject,
            // and both payloads end in ",true".
            if (resultCode == RESULT_OK) {
                Log.d(PLUGIN_TAG, "Sending ok message to Unity  GameEngine.ShareImage(androidshare,true)");
                UnityPlayer.UnitySendMessage("GameEngine", "ShareImage", "androidshare_result_ok,true");
            } else {
                Log.d(PLUGIN_TAG, "Sending error message to Unity  GameEngine.ShareImage(androidshare,true)");
                UnityPlayer.UnitySendMessage("GameEngine", "ShareImage", "androidshare_no_result,true");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore the flag if the activity is recreated while the consent screen is
        // showing.
        outState.putBoolean(AUTH_PENDING, authInProgress);
    }

    /**
     * Returns true whenever no connect is in progress, including when the client is disconnected
     * or has failed.
     */
    public boolean googleFitAvailable() {
        return !mClient.isConnecting();
    }

    public boolean googleFitAuthorized() {
        return mClient.isConnected();
    }

    /**
     * If already connected, Unity gets "authorized" at once and execution still reaches connect().
     * If a connect is pending, it returns early; the pending connect's callback then reports to
     * the receiver just stored.
     */
    public void authenticate(String proxyGameObject) {
        this.proxyGameObject = proxyGameObject;
        if (mClient.isConnected()) {
            UnityPlayer.UnitySendMessage(proxyGameObject, "DidAuthenticate", "authorized");
        } else if (mClient.isConnecting()) {
            Log.d(PLUGIN_TAG, "Already Connecting");
            return;
        }

        Log.d(PLUGIN_TAG, "Request connect with proxy " + proxyGameObject);
        mClient.connect();
    }

    /**
     * Builds an aggregated step-count request from dateSince up to the current time, split into
     * 24-hour buckets. Any builder exception is logged and yields null, which QueryStepsTask turns
     * into a result of 0.
     */
    private DataReadRequest queryStepsData(Date dateSince) {
		Calendar cal = Calendar.getInstance();
		Date now = new Date();
		cal.setTime(now);
		long endTime = cal.getTimeInMillis(); //ends right now
		cal.setTime(dateSince);
		long startTime = cal.getTimeInMillis(); //starts at dateSince

		Log.d(PLUGIN_TAG, "Steps from " + startTime + " ("+dateSince+") to " + endTime + " ("+now+")");

		try {
			return new DataReadRequest.Builder()
					.aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
					.bucketByTime(1, TimeUnit.DAYS)
					.setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
					.build();
		} catch(Exception ex) {
			Log.d(PLUGIN_TAG, "Build error for steps: \n" + ex);
			return null;
		}
    }

	/**
	 * Uses the same time range as queryStepsData but buckets by activity segments of at least one
	 * minute. Each bucket then carries the activity name that QueryMinutesTask checks for "still".
	 */
	private DataReadRequest queryMinutesData(Date dateSince) {
		Calendar cal = Calendar.getInstance();
		Date now = new Date();
		cal.setTime(now);
		long endTime = cal.getTimeInMillis(); //ends right now
		cal.setTime(dateSince);
		long startTime = cal.getTimeInMillis(); //starts at dateSince

		Log.d(PLUGIN_TAG, "Minutes from " + startTime + " ("+dateSince+") to " + endTime + " ("+now+")");

		try {
			return new DataReadRequest.Builder()
					.aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
					.bucketByActivitySegment(1, TimeUnit.MINUTES)
					.setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
					.build();
		} catch(Exception ex) {
			Log.d(PLUGIN_TAG, "Build error for minutes: \n" + ex);
			return null;
		}
	}

    /**
     * The date string must match the pattern parsed in QueryStepsTask; otherwise the range starts
     * at the current time.
     */
    public void getNumberOfStepsSince(String date, String proxyGameObject) {
        Log.d(PLUGIN_TAG, "Requested steps since " + date + ", with proxy " + proxyGameObject);
        this.proxyGameObject = proxyGameObject;
        new QueryStepsTask().execute(date);
    }

	public void getNumberOfMinutesSince(String date, String proxyGameObject) {
		Log.d(PLUGIN_TAG, "Requested minutes since " + date + ", with proxy " + proxyGameObject);
		this.proxyGameObject = proxyGameObject;
		new QueryMinutesTask().execute(date);
	}

	/**
	 * Runs the minutes query off the UI thread and delivers the total to Unity on the main thread.
	 */
	private class QueryMinutesTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... strings) {
			// Reads day/month/year hours:minutes:seconds.milliseconds with a literal Z,
			// interpreted in UTC.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS'Z'", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			Date dateSince = null;
			try {
				dateSince = sdf.parse(strings[0]);
				Log.d(PLUGIN_TAG, "Date parsed from " + strings[0] + " -> " + dateSince);
			} catch(ParseException ex) {
				// On a parse failure the range runs from now to now, which normally gives 0
				// minutes.
				dateSince = new Date();
				Log.d(PLUGIN_TAG, "Date parse error. Date set to now (" + dateSince + ")");
			}
			DataReadRequest readRequest = queryMinutesData(dateSince);
			if(readRequest == null) return 0;

			// Blocks this background thread for at most one minute while waiting for the read.
			DataReadResult dataReadResult =
					Fitness.HistoryApi.readData(mClient, readRequest).await(1, TimeUnit.MINUTES);

			if(dataReadResult == null) return 0;

			int minutes = 0;
			// Bucketed results are used when present; the flat data sets are read only when there
			// are no buckets.
			if (dataReadResult.getBuckets().size() > 0)
			{
				for (Bucket bucket : dataReadResult.getBuckets())
				{
					List<DataSet> dataSets = bucket.getDataSets();
					// Segments labelled "still", in any letter case, add nothing to the
					// active-minute total.
					if(!bucket.getActivity().equalsIgnoreCase("still")) {
						for (DataSet dataSet : dataSets) {
							List<DataPoint> dataPoints = dataSet.getDataPoints();
							for (DataPoint dataPoint : dataPoints) {
								// Both ends are truncated to whole minutes before subtracting. For
								// example, a point from epoch minute 600.8 to 602.2 becomes 600
								// and 602 and adds 2.
								minutes += dataPoint.getEndTime(TimeUnit.MINUTES) - dataPoint.getStartTime(TimeUnit.MINUTES);
							}
						}
					}
				}
			} else if(dataReadResult.getDataSets().size() > 0) {
				for (DataSet dataSet : dataReadResult.getDataSets()){
					List<DataPoint> dataPoints = dataSet.getDataPoints();
					for (DataPoint dataPoint : dataPoints) {
						minutes += dataPoint.getEndTime(TimeUnit.MINUTES) - dataPoint.getStartTime(TimeUnit.MINUTES);
					}
				}
			}

			return minutes;
		}

		@Override
		protected void onPostExecute(Integer minutes) {
			Log.d(PLUGIN_TAG, "Number of minutes: " + minutes + ". Sending message to Unity");
			// The fallback is written to the field, so later callbacks also report to
			// "GameEngine".
			if(proxyGameObject == null) proxyGameObject = "GameEngine";
			// The Unity method name is fixed, whatever date range was queried.
			UnityPlayer.UnitySendMessage(proxyGameObject, "MinutesForYesterday", minutes.toString());
		}
	}

    /**
     * Same flow as QueryMinutesTask, but it sums step values instead of segment durations.
     */
    private class QueryStepsTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... strings) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date dateSince = null;
            try {
                dateSince = sdf.parse(strings[0]);
                Log.d(PLUGIN_TAG, "Date parsed from " + strings[0] + " -> " + dateSince);
            } catch(ParseException ex) {
                dateSince = new Date();
                // Logs the fallback time formatted in UTC, unlike the minutes task, which logs
                // Date's default text.
                Log.d(PLUGIN_TAG, "Date parse error. Date set to now (" + sdf.format(dateSince) + ")");
            }
            DataReadRequest readRequest = queryStepsData(dateSince);
			if(readRequest == null) return 0;

			DataReadResult dataReadResult =
					Fitness.HistoryApi.readData(mClient, readRequest).await(1, TimeUnit.MINUTES);

			if(dataReadResult == null) return 0;

			int steps = 0;
			if (dataReadResult.getBuckets().size() > 0)
			{
				for (Bucket bucket : dataReadResult.getBuckets())
				{
					List<DataSet> dataSets = bucket.getDataSets();
					for (DataSet dataSet : dataSets) {
						List<DataPoint> dataPoints = dataSet.getDataPoints();
						for (DataPoint dataPoint : dataPoints) {
							// Adds every field of each point as an int. For example, daily buckets
							// holding 4000 and 5500 steps give 9500.
							for (Field field : dataPoint.getDataType().getFields()) {
								steps += dataPoint.getValue(field).asInt();
							}
						}
					}
				}
			} else if(dataReadResult.getDataSets().size() > 0) {
				for (DataSet dataSet : dataReadResult.getDataSets()){
					List<DataPoint> dataPoints = dataSet.getDataPoints();
					for (DataPoint dataPoint : dataPoints) {
						for (Field field : dataPoint.getDataType().getFields()) {
							steps += dataPoint.getValue(field).asInt();
						}
					}
				}
			}

			return steps;
        }

        @Override
        protected void onPostExecute(Integer steps) {
            Log.d(PLUGIN_TAG, "Number of steps: " + steps + ". Sending message to Unity");
			// Same fallback as in QueryMinutesTask, also stored in the field.
			if(proxyGameObject == null) proxyGameObject = "GameEngine";
			UnityPlayer.UnitySendMessage(proxyGameObject, "StepsForYesterday", steps.toString());
        }
    }
}
