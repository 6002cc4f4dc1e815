/*
 * Stand-in for the Truecaller SDK (a sign-in service, not rebuilt here): only what the app calls.
 */
package com.truecaller.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class TrueSDK {

    public static final String TRUECALLER_PACKAGE = "com.truecaller";
    public static final int REQUEST_CODE = 100;

    public interface Callback {
        void onProfile(String firstName, String lastName, String phoneNumber);

        void onFailure(int resultCode);
    }

    private static TrueSDK instance;
    private final Context context;

    private TrueSDK(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void init(Context context) {
        instance = new TrueSDK(context);
    }

    public static TrueSDK getInstance() {
        if (instance == null) {
            throw new IllegalStateException("TrueSDK.init was not called");
        }
        return instance;
    }

    public boolean isUsable() {
        try {
            context.getPackageManager().getPackageInfo(TRUECALLER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void getUserProfile(Activity activity) {
        activity.startActivityForResult(new Intent(TRUECALLER_PACKAGE + ".PROFILE").setPackage(TRUECALLER_PACKAGE), REQUEST_CODE);
    }

    /** Hands the Truecaller app's answer, as the activity got it, to the callback. */
    public void onActivityResult(int resultCode, Intent data, Callback callback) {
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("phoneNumber")) {
            callback.onProfile(data.getStringExtra("firstName"), data.getStringExtra("lastName"),
                    data.getStringExtra("phoneNumber"));
        } else {
            callback.onFailure(resultCode);
        }
    }
}
