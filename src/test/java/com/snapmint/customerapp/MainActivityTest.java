package com.snapmint.customerapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Telephony;
import android.view.ViewGroup;

import com.snapmint.customerapp.utils.SharedPreference;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;

import tracking.TrackingServer;

/** Plays the web side: each action goes to CustomPlugin as MainActivity's PluginManager hands it out. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String LOGIN = "[[[{'user_id':'42','auth_token':'tok','track_type':'login'}]]]";
    private MainActivity activity;
    private CordovaPlugin plugin;
    private TrackingServer tracking;

    @Before
    public void start() throws Exception {
        tracking = new TrackingServer(8089);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugin = ((CordovaWebViewEngine.EngineView) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0)).getCordovaWebView().getPluginManager().getPlugin("CustomPlugin");
    }

    @After
    public void stop() {
        tracking.stop();
    }

    /** Runs the action; the list gets each result it sends, now or later, as "STATUS message" with ' for ". */
    private List<String> exec(String action, String args) throws Exception {
        List<String> results = new ArrayList<>();
        assertTrue(plugin.execute(action, new JSONArray(args), new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage().replace('"', '\''));
            }
        }));
        return results;
    }

    private void answerConsent(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextPost(int seconds) throws Exception {
        String body = tracking.posted.poll(seconds, TimeUnit.SECONDS);
        return body == null ? null : body.replace('"', '\'');
    }

    private void setFlag(String key, boolean value) {
        SharedPreference.putSharedPreffBoolean(activity, key, value);
    }

    @Test
    public void startsRestoringTheUserAndEchoes() throws Exception {
        SharedPreference.putSharedPreffString(activity, "shUserId", "7");
        SharedPreference.putSharedPreffString(activity, "shUserAuth", "tok");
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("7 tok", restarted.userId + " " + restarted.authToken);
        assertEquals("[OK 'hi']", exec("coolMethod", "['hi']").toString());
        assertEquals("[ERROR 'Expected one non-empty string argument.']", exec("coolMethod", "['']").toString());
    }

    @Test
    public void scrapesAmazonAndFlipkartPages() throws Exception {
        HttpServer shop = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        shop.createContext("/", exchange -> {
            byte[] page = ("<span id=productTitle>A</span><span class=priceBlockStrikePriceString>₹1,499.00</span>"
                    + "<span id=priceblock_ourprice>₹1,299.00</span><div id=feature-bullets><ul><li><span>Fast</span>"
                    + "<li><span>Light</span></ul></div><div id=altImages><ul class='a-unordered-list a-nostyle'>"
                    + "<li><img src=a._SS40_.jpg><li><img src=b._AC_US40_.jpg><li><img src=c_1.jpg></ul></div>"
                    + "<span class=_35KyD6>F</span><div class='_3auQ3N _1POkHg'>₹2,000</div><div class='_1vC4OE _3qQ9m1'>"
                    + "₹1,800</div><div class=_3WHvuP><ul><li>Big<li>Bright</ul></div><div class=keS6DZ><ul class=LzhdeS>"
                    + "<li><div class=_2_AcLJ style='background-image:url(/128/128/c.jpg)'></div>"
                    + "<li><div class=_2_AcLJ style='background-image:url(/128/128/d.jpg)'></div></ul>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        shop.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(shop.getAddress().getPort()));
        try {
            assertEquals("[OK {'product_assets':[{'image':'a._SS150_.jpg'},{'image':'b._SS150_.jpg'},{'image':'c_1.jpg'}],"
                    + "'desc':['Fast','Light'],'mrp':'1499.00','selling_price':'1299.00','name':'A'}]",
                    exec("GetScrapeData", "[[[{'url':'http://www.amazon.in/dp/1'}]]]").toString());
            assertEquals("[OK {'product_assets':[{'image':'\\/500\\/500\\/c.jpg'},{'image':'\\/500\\/500\\/d.jpg'}],"
                    + "'desc':['Big','Bright'],'mrp':'2000','selling_price':'1800','name':'F'}]",
                    exec("GetScrapeData", "[[[{'url':'http://www.flipkart.com/p/1'}]]]").toString());
        } finally {
            System.clearProperty("http.proxyHost");
            shop.stop(0);
        }
        assertEquals("[ERROR {'message':'Not a valid url'}]",
                exec("GetScrapeData", "[[[{'url':'http://amazon.in.example.com/dp/1'}]]]").toString());
    }

    @Test
    public void loggingOutKeepsOnlyTheConsentFlags() throws Exception {
        SharedPreference.putSharedPreffString(activity, "shUserAuth", "tok");
        setFlag("sharedIsConsentAlreadyAppearOnLogin", true);
        setFlag("sharedConsentAccepted", true);
        exec("userLoggedOut", "[]");
        assertNull(SharedPreference.getSharedPreffString(activity, "shUserAuth"));
        assertTrue(SharedPreference.getSharedPreffBoolean(activity, "sharedIsConsentAlreadyAppearOnLogin"));
        assertTrue(SharedPreference.getSharedPreffBoolean(activity, "sharedConsentAccepted"));
    }

    @Test
    public void truecallerMissingFailsAtOnce() throws Exception {
        assertEquals("[ERROR 'false']", exec("TCInstall", "[]").toString());
        assertEquals("[ERROR 'Expected one non-empty string argument.']", exec("TCLogin", "[]").toString());
    }

    @Test
    public void truecallerInstalledSignsIn() throws Exception {
        PackageInfo truecaller = new PackageInfo();
        truecaller.packageName = "com.truecaller";
        shadowOf(activity.getPackageManager()).installPackage(truecaller);
        assertEquals("[OK 'true']", exec("TCInstall", "[]").toString());

        List<String> login = exec("TCLogin", "[]");
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.truecaller", asked.getPackage());
        assertTrue(login.isEmpty());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("firstName", "A").putExtra("lastName", "R").putExtra("phoneNumber", "+91"));
        assertEquals("[OK {'firstName':'A','lastName':'R','phoneNumber':'+91'}]", login.toString());

        List<String> cancelled = exec("TCLogin", "[]");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("[ERROR 'Truecaller sign-in failed: 0']", cancelled.toString());
    }

    @Test
    public void appLaunchAcceptedGivesTheLastKnownLocation() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_SMS");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(12.5);
        location.setLongitude(77.25);
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        List<String> results = exec("appLaunch", "[]");
        assertTrue(results.isEmpty());
        answerConsent(AlertDialog.BUTTON_POSITIVE);
        JSONObject where = new JSONObject(results.get(0).substring(3));
        assertEquals("12.5 77.25", where.getDouble("latitude") + " " + where.getDouble("longitude"));
    }

    @Test
    public void declinedConsentFailsAndPostsNothing() throws Exception {
        List<String> launch = exec("appLaunch", "[]");
        answerConsent(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[ERROR 'Consent declined']", launch.toString());
        // The dialog appears once at launch, and once at login
        assertEquals("[ERROR 'Consent not given']", exec("appLaunch", "[]").toString());
        List<String> login = exec("userLoggedIn", LOGIN);
        answerConsent(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[ERROR 'Consent declined']", login.toString());
        assertNull(nextPost(1));
    }

    @Test
    public void userLoggedInWithConsentPostsAndStoresTheUser() throws Exception {
        List<String> results = exec("userLoggedIn", LOGIN);
        answerConsent(AlertDialog.BUTTON_POSITIVE);
        assertEquals("{'user_id':'42','auth_token':'tok','track_type':'login'}", nextPost(5));
        assertEquals("[OK 'OK']", results.toString());
        assertEquals("42", SharedPreference.getSharedPreffString(activity, "shUserId"));
        assertEquals("tok", SharedPreference.getSharedPreffString(activity, "shUserAuth"));
    }

    @Test
    public void downPaymentSuccessPostsTheSmsInboxAMinuteLater() throws Exception {
        RoboCursor inbox = new RoboCursor();
        inbox.setColumnNames(List.of("address", "body", "date"));
        inbox.setResults(new Object[][] {{"BANK", "Paid 500", 1000L}, {"SHOP", "Order placed", 2000L}});
        shadowOf(activity.getContentResolver()).setCursor(Telephony.Sms.Inbox.CONTENT_URI, inbox);
        setFlag("sharedConsentAccepted", true);
        activity.userId = "42";
        exec("onDownPaymentReceived", "[[[{'status':'FAILED'}]]]");
        exec("onDownPaymentReceived", "[[[{'status':'SUCCESS'}]]]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(nextPost(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("{'user_id':'42','track_type':'downpayment_received','sms':[{'address':'BANK','body':'Paid 500',"
                + "'date':1000},{'address':'SHOP','body':'Order placed','date':2000}]}",
                nextPost(5));
        assertNull(nextPost(1));
    }

    @Test
    public void loanAppCreatePostsOnlyForALoggedInUser() throws Exception {
        setFlag("sharedConsentAccepted", true);
        exec("onLoanAppCreate", "[]");
        assertNull(nextPost(1));
        SharedPreference.putSharedPreffString(activity, "shUserAuth", "tok");
        exec("onLoanAppCreate", "[]");
        assertEquals("loan_app_creation", new JSONObject(nextPost(5)).getString("track_type"));
    }
}
