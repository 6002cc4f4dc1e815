package com.snapmint.customerapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.Log;

import com.snapmint.customerapp.utils.SharedPreference;
import com.truecaller.android.sdk.TrueSDK;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher activity: Cordova's web view, which finishes the CustomPlugin actions that wait on the
 * user or the device.
 */
public class MainActivity extends CordovaActivity implements TrueSDK.Callback {

    private static final String TAG = "MainActivity";
    private static final int PERMISSION_REQUEST = 1;

    public CallbackContext callbackContext;
    public CallbackContext appLaunchLocationCallback;
    public CallbackContext userLoginCallback;
    public boolean isTrueCallerPromtCalled;
    public String userId;
    public String authToken;
    public String trackType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
        TrueSDK.init(this);
        userId = SharedPreference.getSharedPreffString(this, "shUserId");
        authToken = SharedPreference.getSharedPreffString(this, "shUserAuth");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (isTrueCallerPromtCalled) {
            isTrueCallerPromtCalled = false;
            TrueSDK.getInstance().onActivityResult(resultCode, intent, this);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onProfile(String firstName, String lastName, String phoneNumber) {
        try {
            callbackContext.success(new JSONObject().put("firstName", firstName).put("lastName", lastName)
                    .put("phoneNumber", phoneNumber));
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }

    @Override
    public void onFailure(int resultCode) {
        callbackContext.error("Truecaller sign-in failed: " + resultCode);
    }

    public void askForConsentOrLocation() {
        askForConsent("sharedIsConsentAlreadyAppearOnLaunching", this::askForLocation, appLaunchLocationCallback);
    }

    public void actionOnUserLogin() {
        askForConsent("sharedIsConsentAlreadyAppearOnLogin", () -> {
            postUserData(trackType);
            userLoginCallback.success();
        }, userLoginCallback);
    }

    // With consent given before, goes on at once; else shows the consent dialog once where shownFlag says.
    private void askForConsent(String shownFlag, Runnable accepted, CallbackContext declined) {
        if (SharedPreference.getSharedPreffBoolean(this, "sharedConsentAccepted")) {
            accepted.run();
        } else if (!SharedPreference.getSharedPreffBoolean(this, shownFlag)) {
            SharedPreference.putSharedPreffBoolean(this, shownFlag, true);
            runOnUiThread(() -> new AlertDialog.Builder(this)
                    .setTitle("Your consent")
                    .setMessage("May we use your location and SMS to assess your loan?")
                    .setCancelable(false)
                    .setPositiveButton("Accept", (dialog, which) -> {
                        SharedPreference.putSharedPreffBoolean(this, "sharedConsentAccepted", true);
                        accepted.run();
                    })
                    .setNegativeButton("Decline", (dialog, which) -> {
                        SharedPreference.putSharedPreffBoolean(this, "sharedConsentAccepted", false);
                        declined.error("Consent declined");
                    })
                    .show());
        } else {
            declined.error("Consent not given");
        }
    }

    private void askForLocation() {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_SMS};
        if (checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            sendLastKnownLocation();
        } else {
            requestPermissions(permissions, PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST) {
            sendLastKnownLocation();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void sendLastKnownLocation() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            appLaunchLocationCallback.error("Location permission refused");
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                appLaunchLocationCallback.success(new JSONObject(
                        Map.of("latitude", location.getLatitude(), "longitude", location.getLongitude())));
                return;
            }
        }
        appLaunchLocationCallback.error("No known location");
    }

    public void postUserData(String trackType) {
        postToTracking(trackType, false);
    }

    public void postDownPaymentSMS(String trackType) {
        postToTracking(trackType, true);
    }

    // Only with consent, and off the main thread: posts the user, and the SMS inbox when asked, to TrackingUrl.
    private void postToTracking(String trackType, boolean withSms) {
        if (!SharedPreference.getSharedPreffBoolean(this, "sharedConsentAccepted")) {
            return;
        }
        String trackingUrl = preferences.getString("TrackingUrl", null);
        cordovaInterface.getThreadPool().execute(() -> {
            try {
                JSONObject body = new JSONObject().put("user_id", userId).put("auth_token", authToken)
                        .put("track_type", trackType);
                if (withSms) {
                    body.put("sms", readSmsInbox());
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(trackingUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                Log.i(TAG, trackType + " posted: " + connection.getResponseCode());
                connection.disconnect();
            } catch (Exception e) {
                Log.e(TAG, trackType + " not posted", e);
            }
        });
    }

    private JSONArray readSmsInbox() throws JSONException {
        JSONArray sms = new JSONArray();
        try (Cursor cursor = getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[] {Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                sms.put(new JSONObject().put("address", cursor.getString(0)).put("body", cursor.getString(1))
                        .put("date", cursor.getLong(2)));
            }
        }
        return sms;
    }
}
