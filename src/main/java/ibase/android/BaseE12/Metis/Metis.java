/*
 * Hosts the Cordova web application and passes Android lifecycle events into it. onCreate clears
 * pending notifications and builds the Cordova view, and onStart loads the launch URL at most once
 * per activity instance. onResume tells the page it has resumed. When another component has stored
 * an intent in the static intentResume, onResume turns that intent's extras into JSON, URL-encodes
 * it and hands it to the page, then clears notifications and the stored intent. A broadcast
 * receiver is registered in onResume and unregistered in onPause, so it is attached only while the
 * activity is in the foreground. A chain of permission helpers asks for one missing runtime
 * permission at a time.
 */
package ibase.android.BaseE12.Metis;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.net.URLEncoder;
import java.util.Set;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Cordova activity of the application. It loads the launch URL and forwards
 * notification data to the web application when resumed.
 */
public class Metis extends CordovaActivity {

    /**
     * Launch intent, captured in onCreate before the Cordova setup runs.
     */
    Intent intent;
    public static final String TAG = Metis.class.getSimpleName();

    /**
     * Each runtime permission has its own request code, which is passed to requestPermissions so
     * that each request can be told apart from the others.
     */
    private static final int MY_PERMISSIONS_REQUEST_FOR_LOCATION = 9001;
    private static final int MY_PERMISSIONS_REQUEST_FOR_STORAGE = 9002;
    private static final int MY_PERMISSIONS_REQUEST_FOR_READ_PHONE_STATE = 9004;
    private static final int MY_PERMISSIONS_REQUEST_FOR_GET_ACCOUNTS = 9005;
    private static final int MY_PERMISSIONS_REQUEST_FOR_READ_CALENDAR = 9006;
    static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1250;
    /**
     * Filter for the GCM_RECEIVED_ACTION broadcast; it is built in onCreate and used by
     * registerReceiver in onResume, so onCreate must have run before the first resume.
     */
    IntentFilter gcmFilter;
    Context context;


    public static boolean appStatus = false;
    /**
     * Pending notification intent shared across components: RejectNotification sets it before
     * starting this activity, and onResume reads it and resets it to null once its extras have
     * been forwarded.
     */
    public static Intent intentResume = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: ");
        // Cancels the notification the user tapped (NOTIFICATION_ID extra, defaulting to 0) and
        // then every other notification the app has posted.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(getIntent().getIntExtra("NOTIFICATION_ID", 0));
        notificationManager.cancelAll();
        intent = getIntent();
        context = getApplicationContext();
        // init() must follow super.onCreate because it creates the Cordova web view (appView) that
        // loadUrl and onResume rely on.
        super.onCreate(savedInstanceState);
        super.init();
        gcmFilter = new IntentFilter();
        gcmFilter.addAction("GCM_RECEIVED_ACTION");
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart: start");
        // Runs on every start, including each return from the background; the flag in loadURL
        // keeps the page from being reloaded each time.
        checkAndroidVersion();
        Log.d(TAG, "onStart: end");
        super.onStart();
    }

    /**
     * This method is responsible for loading URL
     */
    private void checkAndroidVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            loadURL();

        } else {
            loadURL();
        }
    }

    /**
     * True until the first loadURL call; after it is cleared, later calls on this activity
     * instance do nothing.
     */
    private boolean isPageLoadPending = true;

    // Loads the launch URL only once.
    private void loadURL() {
        if(isPageLoadPending) {
            // launchUrl is the start page that Cordova reads from its configuration.
            loadUrl(launchUrl);
            isPageLoadPending = false;
        }
    }

    /**
     * Checks Permissions for Marshmallow onwards.
     */
    private void checkPermissions() {
        // Permissions are checked in a fixed order (location, storage, phone state, accounts,
        // calendar), and only the first missing one is requested per call; the page is loaded only
        // when all five are granted. When no rationale is to be shown, as on a first request, the
        // permission is requested directly. When a rationale is expected, the request goes through
        // the matching helper.
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "checkPermissions:  Permission is not granted");
            // Permission is not granted
            // If location permission has not been granted.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                Log.d(TAG, "checkPermissions: FirstTime requestingPermissions Location ");
                // Shows the system permission dialog for location under its own request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_FOR_LOCATION);
            } else {
                Log.d(TAG, "checkPermissions: requestingPermissions Location : Permission is not granted ");
                requestLocationPermission();
            }
        } else if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // if Storage permission has not been granted.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                Log.d(TAG, "checkPermissions: FirstTime requestingPermissions Storage ");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_FOR_STORAGE);
            } else {
                requestStoragePermission();
            }
        } else if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // if READ_PHONE_STATE has not been granted.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.READ_PHONE_STATE)) {

                Log.d(TAG, "checkPermissions: FirstTime requestingPermissions READ_PHONE_STATE ");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        MY_PERMISSIONS_REQUEST_FOR_READ_PHONE_STATE);
            } else {
                requestReadPhoneStatePermission();
            }
        } else if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            // if GET_ACCOUNTS has not been granted.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.GET_ACCOUNTS)) {

                Log.d(TAG, "checkPermissions: FirstTime requestingPermissions GET_ACCOUNTS");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        MY_PERMISSIONS_REQUEST_FOR_GET_ACCOUNTS);
            } else {
                requestGetAccountsPermission();
            }
        } else if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            // if READ_CALENDAR has not been granted.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.READ_CALENDAR)) {

                Log.d(TAG, "checkPermissions: FirstTime requestingPermissions READ_CALENDAR");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CALENDAR},
                        MY_PERMISSIONS_REQUEST_FOR_READ_CALENDAR);
            } else {
                requestReadCalendarPermission();
            }
        } else {
            // All permissions have been granted.
            Log.d(TAG, "checkPermissions: Permissions Granted");
            loadURL();
        }
    }

    /**
     * Requests location permission.
     */
    private void requestLocationPermission() {
        // Each request helper asks again only while the system reports that a rationale should be
        // shown; when that check is false, the helper does nothing.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.d(TAG, "checkPermissions: again requestingPermissions");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_FOR_LOCATION);
        }
    }

    /**
     * Requests storage permission.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.d(TAG, "checkPermissions: again requestingPermissions");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_FOR_STORAGE);
        }

    }

    /**
     * Requests for Read phone state permission.
     */
    private void requestReadPhoneStatePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.READ_PHONE_STATE)) {
            Log.d(TAG, "checkPermissions: again requestingPermissions");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                    MY_PERMISSIONS_REQUEST_FOR_READ_PHONE_STATE);
        }

    }

    /**
     * Requests for Get Accounts permission.
     */
    private void requestGetAccountsPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.GET_ACCOUNTS)) {
            Log.d(TAG, "checkPermissions: again requestingPermissions");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS},
                    MY_PERMISSIONS_REQUEST_FOR_GET_ACCOUNTS);
        }

    }

    /**
     * Requests for Read Calendar permission.
     */
    private void requestReadCalendarPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.READ_CALENDAR)) {
            Log.d(TAG, "checkPermissions: again requestingPermissions");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR},
                    MY_PERMISSIONS_REQUEST_FOR_READ_CALENDAR);
        }
    }

    /**
     * Shows Permission AlertDialog.
     *
     * @param permission :Gives information about which permission requested.
     */
    private void showDialogAndDirectToSettings(String permission) {
        Log.d(TAG, "showDialogAndDirectToSettings: start");
        // A non-cancellable dialog leaves the user two ways out: opening this app's system
        // settings page, or finishing the activity.
        new AlertDialog.Builder(Metis.this, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle("Grant Permission")
                .setMessage("This app requires " + permission + " Permission to run. " +
                        "\nGo to settings>permissions then turn on the " + permission + " permission")
                .setCancelable(false)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package URI makes the settings screen open on the details page of
                        // this app's own package.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        i.setData(uri);
                        startActivity(i);
                    }
                })
                .setNegativeButton("Close App", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Metis.this.finish();
                    }
                }).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        isFinishing();
    }

    public static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout; LARGE and XLARGE pass the >= test, while SMALL
        // and NORMAL do not.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    protected void onPause() {
        // Pairs with registerReceiver in onResume; Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered, so the two calls must stay balanced.
        unregisterReceiver(gcmReceiver);
        super.onPause();
    }

    // Resumes the web application and forwards any pending notification extras to it.
    @Override
    protected void onResume() {
        // Tells the page it is in the foreground again before any pending notification is
        // forwarded.
        appView.sendJavascript("resumeAppGWT()");
        // Nothing is forwarded unless another component stored an intent while the activity was
        // away.
        if (intentResume != null) {
            Bundle bundle = intentResume.getExtras();
            // Each extra becomes one JSON member; JSONObject.wrap converts arrays, collections and
            // maps into JSON-compatible values, and a key whose put fails is logged and skipped
            // while the rest are still added.
            JSONObject json = new JSONObject();
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                try {
                    json.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (JSONException e) {
                    Log.e(TAG, "Error while creating json object");
                }
            }
            String notificationJsonString = json.toString();
            if(notificationJsonString != null && notificationJsonString.length() > 0) {
                // URL-encoding removes the quote characters so the value can sit inside the
                // JavaScript string literal below; for example, {"a":"b c"} becomes
                // %7B%22a%22%3A%22b+c%22%7D, and the page receives it in that encoded form.
                String notificationExtra = URLEncoder.encode(notificationJsonString);
                try {
                    appView.sendJavascript("redirectApplicationGWT(\"" + notificationExtra + "\");");
                    NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(getIntent().getIntExtra("NOTIFICATION_ID", 0));
                    notificationManager.cancelAll();
                    // Cleared only after the page call and the notification cancel both succeed;
                    // if either throws, the intent stays set and is forwarded again on the next
                    // resume.
                    intentResume = null;
                } catch (Exception e) {
                    Log.e("BaseE12", "Exception : onResume ::" + e.getMessage());
                }
            }
        }
        // Registered after the pending intent is handled and before super.onResume, and removed
        // again in onPause.
        registerReceiver(gcmReceiver, gcmFilter);
        super.onResume();
    }

    private BroadcastReceiver gcmReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    };
}
