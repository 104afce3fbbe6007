/*
 * Renders receipts to bitmaps through a hidden WebView that loads the server's image generator
 * page. init creates that WebView once, enables JavaScript, registers a bridge object and loads
 * the page with the login token. generate then calls the page's generate function with the receipt
 * URLs and polls until the bridge fills webViewResult with decoded bitmaps keyed by URL. All state
 * is static and shared, so init has to run before generate. generate sleeps in a loop for up to
 * about ten seconds, blocking its calling thread while it waits.
 */
package com.galralor.restaurantapp.printing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.galralor.restaurantapp.BaseActivity;
import com.galralor.restaurantapp.data.local.LoginPreferenceUtils;
import com.galralor.restaurantapp.printing.util.Async;
import com.galralor.restaurantapp.printing.util.View;
import com.galralor.restaurantapp.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public final class ImagesGenerator {

    private static final String IMAGE_GENERATOR_URL_PATH = "printing/image_generator";
    private static final String CUSTOM_PRINTING_ANDROID_DISABLED = "Custom printing disabled on Android 4.3 or lower.";
    private static final String CUSTOM_PRINTING_WEBVIEW_DISABLED = "Custom printing disabled because the WebView app is not installed or is updating.";

    private static WebView mWebView;
    private static Context mContext;
    /**
     * Written by the JavaScript bridge thread and read by the polling loop in generate; volatile
     * makes the newly assigned map visible to the loop. null means no result has arrived yet.
     */
    private static volatile HashMap<String, Bitmap> webViewResult;
    /**
     * Upper bound for one wait in generate. It is checked only after each 500 ms sleep, so the
     * actual wait can run about half a second longer.
     */
    private static final long IMAGE_TIMEOUT_MS = 10000;


    /**
     * Returns early on old Android versions, when a WebView already exists, or when creating one
     * throws. In each of these cases mWebView keeps its previous value, and generate shows a toast
     * instead of rendering when it is null. mContext is kept so the view can be rebuilt after a
     * timeout.
     */
    public static void init(Context context) {

        if(!canUseCustomPrinting()) {
            Log.w("PRINTING", CUSTOM_PRINTING_ANDROID_DISABLED);
            return;
        }

        if (mWebView != null) {
            return;
        }

        mContext = context;

        try {
            mWebView = new WebView(mContext);
        } catch (Exception e) {
            Log.w("PRINTING", CUSTOM_PRINTING_WEBVIEW_DISABLED);
            return;
        }

        // The zero-size view is used only to run the page, never to show it.
        mWebView.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 0, 0));

        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setTextZoom(100);
        Log.i("PRINTING", "LOCAL_PRINTING: WebView created");

        // The page calls restaurantNativeInterface.onNativeCalled with a JSON string. Only the
        // imagesGenerated action is handled: its results array becomes a url-to-bitmap map, and
        // assigning the whole map at once is what ends the wait in generate.
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onNativeCalled(String value) {
                Log.i("PRINTING", "LOCAL_PRINTING: Message received from printing WebView:" + value);
                JsonParser parser = new JsonParser();
                JsonObject message = null;

                try {
                    message = parser.parse(value).getAsJsonObject();

                } catch (JsonSyntaxException e) {
                    Log.e("PRINTING", "LOCAL_PRINTING: Failed to deserialize JSON");
                }

                // An unparseable message is dropped, so generate keeps waiting until its timeout.
                if(message == null)
                    return;

                String type = message.get("action").getAsString();
                switch (type){
                    case "imagesGenerated":
                        JsonArray results = message.getAsJsonArray("results");
                        HashMap<String, Bitmap> resultMap = new HashMap<>();
                        for(JsonElement jsonElementResult: results) {
                            JsonObject result = jsonElementResult.getAsJsonObject();
                            String url = result.get("url").getAsString();
                            String imageBase64 = result.get("imageBase64").getAsString();
                            Log.i("PRINTING", "LOCAL_PRINTING: Image received from printing WebView: " + url + " " + imageBase64);
                            byte[] decodedBytes = Base64.decode(imageBase64, Base64.DEFAULT);
                            // decodeByteArray returns null for bytes that are not an image, so a
                            // map entry can hold null.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                            resultMap.put(url, bitmap);
                        }
                        webViewResult = resultMap;
                        break;
                }
            }
        }, "restaurantNativeInterface");

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view,  String url) {
                Log.i("PRINTING", "LOCAL_PRINTING Printing generator finished loading: " + url);
            }
        });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", LoginPreferenceUtils.Companion.instance(context).getLoginToken());

        // The page is loaded only here and reused by every generate, so a new token takes effect
        // only when init builds a fresh WebView, as it does after a timeout.
        mWebView.loadUrl(Utils.getApiRadix(mContext) + IMAGE_GENERATOR_URL_PATH, headers);
    }

    /**
     * Sets every job's receipt.text to location before any check, so this happens even when
     * rendering is disabled. Each distinct non-empty receiptUrl is rendered once, and the bitmap
     * is then assigned to every job with that URL. For example, jobs with URLs A, A and empty send
     * a single request for A; the first two jobs get its bitmap and the third normally gets null.
     * On timeout, no bitmaps are assigned.
     */
    public static void generate(ArrayList<Job> jobList, String location) {
        for (Job job : jobList) {
            job.receipt.text = location;
        }

        if(!canUseCustomPrinting()) {
            View.showToast(CUSTOM_PRINTING_ANDROID_DISABLED);
            return;
        }

        if(mWebView == null){
            View.showToast(CUSTOM_PRINTING_WEBVIEW_DISABLED);
            return;
        }

        HashSet<String> urlSet = new HashSet<>();
        final ArrayList<Receipt> deduplicatedReceipts = new ArrayList<>();

        for (Job job : jobList) {
            // Don't add duplicate images
            if(job.receipt.receiptUrl.length() > 0 && !urlSet.contains(job.receipt.receiptUrl)) {
                urlSet.add(job.receipt.receiptUrl);
                deduplicatedReceipts.add(job.receipt);
            }
        }

        // With nothing to render, it returns before webViewResult is cleared and leaves any
        // bitmaps already on the jobs as they were.
        if(deduplicatedReceipts.size() == 0)
            return;

        // Cleared before the script is sent so that a result from an earlier call cannot end this
        // wait early; sendUrls clears it again on the UI thread.
        webViewResult = null;
        // If no activity is current, the script is never sent and the loop below runs until the
        // timeout.
        if(BaseActivity.mCurrentActivity.get() != null) {
            BaseActivity.mCurrentActivity.get().runOnUiThread(new Runnable() {
                public void run() {
                    sendUrls(deduplicatedReceipts);
                }
            });
        }

        Log.i("PRINTING", "LOCAL_PRINTING: Start wait for printing result");
        long requestTime = new Date().getTime();

        // Example: if results arrive at 1.2 s, the loop ends at the check after the third sleep,
        // about 1.5 s. If no result arrives, the first check past 10 s (about 10.5 s) schedules
        // the WebView to be destroyed and rebuilt on the UI thread and returns.
        while(webViewResult == null) {
            Async.sleepWithoutException(500);
            long waitingFor = new Date().getTime() - requestTime;
            Log.i("PRINTING", "LOCAL_PRINTING: Waiting for " + waitingFor + "ms");
            if (waitingFor > IMAGE_TIMEOUT_MS) {
                Log.e("PRINTING", "LOCAL_PRINTING: Image generation timeout(" + IMAGE_TIMEOUT_MS + "ms) reached");
                if(BaseActivity.mCurrentActivity.get() != null) {
                    BaseActivity.mCurrentActivity.get().runOnUiThread(new Runnable() {
                        public void run() {
                            // Rebuilding through init reloads the generator page, so the next
                            // generate starts with a fresh page.
                            mWebView.destroy();
                            mWebView = null;
                            ImagesGenerator.init(mContext);
                        }
                    });
                }
                return;
            }
        }

        Log.i("PRINTING", "LOCAL_PRINTING: Done waiting for printing result. Generated in " + (new Date().getTime() - requestTime) + "ms");
        for (Job job : jobList) {
            job.receipt.bitmap = webViewResult.get(job.receipt.receiptUrl);
        }
    }



    /**
     * True on KitKat (API 19) or newer; older devices skip custom printing.
     */
    private static Boolean canUseCustomPrinting(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Has to run on the UI thread because it calls loadUrl on the WebView. Each receipt becomes an
     * object with html set to receiptUrl and upload set to uploadUrl, and the whole array is
     * passed to generate, evaluated in the loaded page.
     */
    private static void sendUrls(ArrayList<Receipt> receipts) {
        webViewResult = null;
        JsonArray receiptJsonArray = new JsonArray();
        for (Receipt receipt : receipts) {
            JsonObject data = new JsonObject();
            data.addProperty("html", receipt.receiptUrl);
            data.addProperty("upload", receipt.uploadUrl);
            receiptJsonArray.add(data);
        }
        String jsCommand = "generate(" + receiptJsonArray.toString() + ");";
        Log.i("PRINTING", "LOCAL_PRINTING: Sending images job: " + jsCommand);
        mWebView.loadUrl("javascript:" + jsCommand);
    }
}
