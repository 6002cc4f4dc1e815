package cordova.plugins.customplugin.CustomPlugin;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.snapmint.customerapp.MainActivity;
import com.snapmint.customerapp.utils.AppConstants;
import com.snapmint.customerapp.utils.SharedPreference;
import com.truecaller.android.sdk.TrueSDK;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Bridges JavaScript actions to MainActivity, so the host activity must be a MainActivity for the
 * casts below.
 */
public class CustomPlugin extends CordovaPlugin {
  
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    if (action.equals("coolMethod")) {
      String message = args.getString(0);
      this.coolMethod(message, callbackContext);
      return true;
    }

      if (action.equals("TCInstall")) {
         this.TCInstall(args, callbackContext);
          return true;
      }

      if (action.equals("TCLogin")) {
          this.TCLogin(args, callbackContext);
          return true;
      }
      if (action.equals("appLaunch")) {
      
          this.appLaunch(callbackContext);
          return true;
      }
      if (action.equals("userLoggedIn")) {
          this.userLoggedIn(args, callbackContext);
          return true;
      }
      if (action.equals("onDownPaymentReceived")) {
          this.onDownPaymentReceived(args, callbackContext);
          return true;
      }
      if (action.equals("onLoanAppCreate")) {
          this.onLoanAppCreate(args, callbackContext);
          return true;
      }
      if (action.equals("userLoggedOut")) {
          this.userLoggedOut(callbackContext);
          return true;
      }

      if (action.equals("GetScrapeData")) {

          this.GetScrapeData(args,callbackContext);
          return true;
      }

    // Returning false tells Cordova the action is unknown.
    return false;
  }

  private void coolMethod(String message, CallbackContext callbackContext) {
    if (message != null && message.length() > 0) {
      callbackContext.success(message);
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }
  
  private void TCInstall(JSONArray args, CallbackContext callbackContext) {
      Log.v("Params TCInstall",String.valueOf(args));
      if (TrueSDK.getInstance().isUsable()) {
          callbackContext.success("true");
      } else {
          callbackContext.error("false");
      }
   
  }

  private void TCLogin(JSONArray args, CallbackContext callbackContext) {
      Log.v("Params TCLogin",String.valueOf(args));
      if (TrueSDK.getInstance().isUsable()) {
          ((MainActivity) this.cordova.getActivity()).callbackContext = callbackContext;
          ((MainActivity) this.cordova.getActivity()).isTrueCallerPromtCalled = true;
          TrueSDK.getInstance().getUserProfile(this.cordova.getActivity());
      } else {
          callbackContext.error("Expected one non-empty string argument.");
      }
  }


    private void appLaunch( CallbackContext appLaunchLocationCallback) {
        
        Log.v("appLaunch","appLaunch CustomPlugin Called");
        ((MainActivity) this.cordova.getActivity()).appLaunchLocationCallback = appLaunchLocationCallback;
        ((MainActivity) this.cordova.getActivity()).askForConsentOrLocation();
        
    }



    /**
     * Never completes the callback; only a success status schedules the SMS report.
     */
    private void onDownPaymentReceived(JSONArray args, CallbackContext callbackContext) {
        Log.v("Params DownPayment",String.valueOf(args));
        try {
            // Expects args shaped like [[[{"status":…}]]]; the status comparison ignores case.
            JSONArray jsonArray = args.getJSONArray(0);
            JSONObject obj = (JSONObject) jsonArray.getJSONArray(0).get(0);
            Log.i("DownpaymentReceived", obj.toString());
            String statusvalue=obj.getString("status");
            if(statusvalue.equalsIgnoreCase(AppConstants.DOWNPAYMENT_SUCCESS)){
                // Report the down payment one minute later
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Exceptions in the delayed task are dropped so they never reach the
                        // handler's looper.
                        try {
                            ((MainActivity) CustomPlugin.this.cordova.getActivity()).postDownPaymentSMS(AppConstants.TRACKING_TYPE_DOWNPAYMENT_RECEIVED);
                        } catch (Exception e) {
                        }
                    }
                }, 60000L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onLoanAppCreate(JSONArray args, CallbackContext callbackContext) {
    
        try {
            Log.v("Custom Plugin", "onLoanAppCreate");
              // Loan creation is tracked only once userLoggedIn has stored an auth token.
              String userAuth=SharedPreference.getSharedPreffString(cordova.getActivity(),"shUserAuth");
              if(!TextUtils.isEmpty(userAuth)){
                  ((MainActivity) this.cordova.getActivity()).postUserData(AppConstants.TRACKING_TYPE_LOAN_APP_CREATION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    private void userLoggedIn(JSONArray args,CallbackContext userLoginCallback) {
        Log.v("Params userLoggedIn",String.valueOf(args));
      ((MainActivity) this.cordova.getActivity()).userLoginCallback = userLoginCallback;
      
         JSONArray jsonArray = null;
        try {
            // Expects args shaped like [[[{"user_id":…,"auth_token":…,"track_type":…}]]]; only the
            // first object is read.
            jsonArray = args.getJSONArray(0);
            JSONObject obj = (JSONObject) jsonArray.getJSONArray(0).get(0);
            ((MainActivity) this.cordova.getActivity()).userId =obj.getString("user_id");
            ((MainActivity) this.cordova.getActivity()).authToken=obj.getString("auth_token");
            ((MainActivity) this.cordova.getActivity()).trackType=obj.getString("track_type");
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((MainActivity) this.cordova.getActivity()).actionOnUserLogin();
        try {
            SharedPreference.putSharedPreffString(this.cordova.getActivity(),"shUserId",
                    ((MainActivity) this.cordova.getActivity()).userId);
            SharedPreference.putSharedPreffString(this.cordova.getActivity(),"shUserAuth",
                    ((MainActivity) this.cordova.getActivity()).authToken);
        }catch (Exception e){
            e.printStackTrace();
        }
    }




    /**
     * Clears stored user data but keeps the consent flags, and never completes the callback.
     */
    private void userLoggedOut(CallbackContext callbackContext) {
        Log.i("userLoggedOut","Success");
        try{
            // Consent flags survive clearing the preferences on logout
            boolean sharedIsConsentAlreadyAppearOnLogin,sharedIsConsentAlreadyAppearOnLaunching,sharedConsentAccepted;
            Activity mainActivity = this.cordova.getActivity();
            sharedIsConsentAlreadyAppearOnLogin=SharedPreference.getSharedPreffBoolean(mainActivity,
                    "sharedIsConsentAlreadyAppearOnLogin");
            sharedIsConsentAlreadyAppearOnLaunching=SharedPreference.getSharedPreffBoolean(mainActivity,
                    "sharedIsConsentAlreadyAppearOnLaunching");
            sharedConsentAccepted=SharedPreference.getSharedPreffBoolean(mainActivity,
                    "sharedConsentAccepted");
            // The flags must be read before this clear and written back after it, or they are
            // lost.
            SharedPreference.clearAllSharedPref(mainActivity);
            SharedPreference.putSharedPreffBoolean(mainActivity, "sharedIsConsentAlreadyAppearOnLogin",
                    sharedIsConsentAlreadyAppearOnLogin);
            SharedPreference.putSharedPreffBoolean(mainActivity, "sharedIsConsentAlreadyAppearOnLaunching",
                    sharedIsConsentAlreadyAppearOnLaunching);
            SharedPreference.putSharedPreffBoolean(mainActivity, "sharedConsentAccepted", sharedConsentAccepted);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Scrapes product name, prices, description bullets and image URLs from an amazon.in or
     * flipkart.com page into one JSON object.
     */
    private void GetScrapeData(JSONArray args, CallbackContext callbackContext) {

        try {
            JSONArray jsonArray = args.getJSONArray(0);
            JSONObject object = (JSONObject) jsonArray.getJSONArray(0).get(0);
            String url=object.getString("url");
            JSONObject objectresp = new JSONObject();
            if (isHostOf(url, "amazon.in")){
                // Jsoup's get() fetches the page synchronously and throws IOException on network
                // or HTTP failure.
                Document document = Jsoup.connect(url).get();

                Elements images = document.select("div#altImages ul.a-unordered-list.a-nostyle li");
                String name = document.select("span#productTitle").text();
                String mrp = document.select("span.priceBlockStrikePriceString").text();
                String sellingPrice = document.select("span#priceblock_ourprice").text();
                try {
                    Elements desc = document.select("div#feature-bullets ul li");
                    JSONArray desc1=new JSONArray();
                    for (Element entry : desc) {

                       String value1 = entry.getElementsByTag("span").text();
                        desc1.put(value1);

                    }
                    JSONArray assets = new JSONArray();


                    for (Element image : images) {
                        String src = image.getElementsByTag("img").attr("src");
                        // Skips empty or literal "null" sources, video overlay thumbnails and
                        // GIFs.
                        if(!src.equals("")&&!src.equals("null")&&!src.contains("play-icon-overlay")&&!src.contains(".gif")){
                            Log.i("imageUrl", src);
                            // Rewrite the thumbnail URL to the 150px size variant
                            String[] s = src.split("_");
                            // Keeps the first and last pieces, so "…/abc._AC_US40_.jpg" gives
                            // "…/abc._SS150_.jpg"; with fewer than two underscores it stays.
                            String imageUrl=s.length<3?src:s[0]+"_SS150_"+s[s.length-1];
                            JSONObject asset = new JSONObject();
                            asset.put("image",imageUrl);
                            assets.put(asset);
                        }

                    }

                    objectresp.put("product_assets",assets );
                    objectresp.put("desc",desc1);
                    // Keeps only digits and dots, so "₹1,299.00" becomes "1299.00". A price that
                    // is not found yields "".
                    objectresp.put("mrp",mrp.replaceAll("[^0-9.]",""));
                    objectresp.put("selling_price",sellingPrice.replaceAll("[^0-9.]",""));
                    objectresp.put("name",name);

                    callbackContext.success(objectresp);
                }catch (JSONException e){
                    callbackContext.error("error");
                    e.printStackTrace();
                }
            }else if(isHostOf(url, "flipkart.com")){
                Document document2 = Jsoup.connect(url).get();
                Elements images2 = document2.select("div.keS6DZ ul.LzhdeS li");

                String name = document2.select("span._35KyD6").text();
                String mrp = document2.select("div._3auQ3N._1POkHg").html();
                String sellingPrice =document2.select("div._1vC4OE._3qQ9m1").html();
                try {
                    Elements desc = document2.select("div._3WHvuP ul li");
                    JSONArray desc1=new JSONArray();
                    for (Element bullet : desc) {
                        String value1 =bullet.text();
                        desc1.put(value1);

                    }
                    JSONArray assets = new JSONArray();

                    for (Element image : images2) {

                        String src = image.select("div._2_AcLJ").attr("style");
                        if(!src.equals("")&&!src.equals("null")){
                                // Extract the image URL from the inline style and switch to the 500px variant
                                String imageUrl = src.replace("background-image:url(", "").replace("/128/128/", "/500/500/").replace(")", "");
                            JSONObject asset = new JSONObject();
                            asset.put("image",imageUrl);
                            assets.put(asset);
                        }

                    }
                    objectresp.put("product_assets",assets );
                     objectresp.put("desc",desc1);
                    objectresp.put("mrp",mrp.replaceAll("[^0-9.]",""));
                    objectresp.put("selling_price",sellingPrice.replaceAll("[^0-9.]",""));
                    objectresp.put("name",name);
                    callbackContext.success(objectresp);
                }catch (JSONException e){
                    callbackContext.error("error");
                    e.printStackTrace();
                }

            }else {
                // Hosts other than the two supported ones are reported as an error carrying a JSON
                // message.
                objectresp.put("message", "Not a valid url");
                callbackContext.error(objectresp);
            }

        } catch (IOException | JSONException e) {
            callbackContext.error("error");
            e.printStackTrace();
        }
    }

    /**
     * Returns false for malformed URLs, non-http(s) schemes or a missing host instead of throwing.
     */
    private static boolean isHostOf(String url, String domain) {
        try {
            URL parsed = new URL(url);
            String protocol = parsed.getProtocol();
            // Only http and https URLs pass, so no other scheme is ever fetched by Jsoup.
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                return false;
            }
            String host = parsed.getHost();
            if (host == null) {
                return false;
            }
            host = host.toLowerCase(Locale.ROOT);
            return host.equals(domain) || host.endsWith("." + domain);
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
