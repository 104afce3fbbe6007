/*
 * Wraps the printing endpoints of the backend API: it reports print-history status, downloads and
 * uploads the printer list, and fetches the print jobs for an order. Every request builds a
 * RestClient on the API base URL from Utils and sends the login token as the Authorization header.
 * The history and printer calls run Execute on the caller's thread and log failures instead of
 * throwing. The job fetch runs on the AsyncTask thread pool and blocks for up to 30 seconds. The
 * printer calls also record in MyAccountPreferenceUtils whether the server has any printers, the
 * flag Manager.printFromService checks.
 */
package com.galralor.restaurantapp.printing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.galralor.restaurantapp.BaseActivity;
import com.galralor.restaurantapp.RequestMethod;
import com.galralor.restaurantapp.RestClient;
import com.galralor.restaurantapp.RestResponse;
import com.galralor.restaurantapp.RestTask;
import com.galralor.restaurantapp.data.local.MyAccountPreferenceUtils;
import com.galralor.restaurantapp.printing.model.PrinterJobDB;
import com.galralor.restaurantapp.printing.model.ReceiptPrintersDB;
import com.galralor.restaurantapp.printing.util.View;
import com.galralor.restaurantapp.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ApiClient {
    
    /**
     * Posts params as a JSON body to printing/history/{historyId}. The response is never read, and
     * an exception is only logged, so the caller gets no result either way.
     */
    public static void updateHistory(int historyId, HashMap<String, Object> params){
        BaseActivity context  = View.getActivityContext();
        String token  = Utils.getLoginToken(context);
        String url = Utils.getApiRadix(context) + "printing/history/" + historyId;

        RestClient client = new RestClient(context);
        client.SetUrl(url);
        client.AddHeader("Authorization", token);

        client.AddBody(new GsonBuilder().create().toJson(params));

        try {
            client.Execute(RequestMethod.POST);
        }catch (Exception e) {
            Log.e("PRINTING", "Update status failed for history id "+ historyId +" with error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Overloads without a Context use the activity returned by View.getActivityContext().
     */
    public static ArrayList<Printer> getPrintersFromServer() {
        return getPrintersFromServer(View.getActivityContext());
    }

    /**
     * Returns an empty list on a transport error, a non-200 status or unparseable JSON, and in
     * those cases leaves the has-printers flag unchanged. After a successful parse, each
     * PrinterJobDB entry is wrapped in a Printer and the flag is set to false only when the server
     * list was empty.
     */
    public static ArrayList<Printer> getPrintersFromServer(Context context) {
        ArrayList<Printer> printerList = new ArrayList<>();
        String token  = Utils.getLoginToken(context);
        String url = Utils.getApiRadix(context) + "printing/printers";

        RestClient client = new RestClient(context);
        client.SetUrl(url);
        client.AddHeader("Authorization", token);

        try {
            client.Execute(RequestMethod.GET);
        }catch (Exception e){
            Log.e("PRINTING", "Get printers from server failed: " + e.getMessage());
            e.printStackTrace();
            return printerList;
        }
        if(client.getResponseCode() != 200){
            Log.e("PRINTING", "Get printers from server failed, response code is not 200: " + client.getResponseCode());
            return printerList;
        }
        Gson gson = new Gson();
        ArrayList<PrinterJobDB> printerListDB;
        try {
            // The TypeToken carries the generic List type Gson needs; Gson builds an ArrayList for
            // a List target, which is what the assignment to ArrayList relies on.
            printerListDB = gson.fromJson(client.getResponse(), new TypeToken<List<PrinterJobDB>>(){}.getType());
        }catch (Exception e){
            Log.e("PRINTING", "Parse printers from server failed: " + e.getMessage());
            e.printStackTrace();
            return printerList;
        }
        for( PrinterJobDB singlePrinterDB : printerListDB){
            printerList.add(new Printer(singlePrinterDB));
        }
        MyAccountPreferenceUtils.Companion.instance(context).saveHasPrintersOnServer(!printerList.isEmpty());
        return printerList;
    }

    public static boolean uploadPrintersToServer(ArrayList<Printer> printerList) {
        return uploadPrintersToServer(printerList, View.getActivityContext());
    }

    /**
     * Sends all printers as one JSON array string in the printers form parameter, plus a device
     * label made of manufacturer, product and model. Success means a 200 status; the has-printers
     * flag then follows whether the uploaded list was empty.
     */
    public static boolean uploadPrintersToServer(ArrayList<Printer> printerList, Context context) {
        JsonArray printers = new JsonArray();
        for(Printer printer: printerList){
            JsonObject printerObj = new JsonObject();
            printerObj.addProperty("name", printer.getFullName());
            printerObj.addProperty("address", printer.address);
            // TCP is sent as LAN, the label Connectivity.getFromString maps back to TCP.
            printerObj.addProperty("connected_by", printer.connectivity.toServerString());
            printerObj.addProperty("network", printer.wifiName);

            printers.add(printerObj);
        }
        String printersJson = printers.toString();
        String registeredByDevice  = Build.MANUFACTURER + " " + Build.PRODUCT + " " + Build.MODEL;
        String token  = Utils.getLoginToken(context);
        String url = Utils.getApiRadix(context) + "printing/printers";

        RestClient client = new RestClient(context);
        client.SetUrl(url);
        client.AddHeader("Authorization", token);

        client.AddParam("printers", printersJson);
        client.AddParam("via_device", registeredByDevice);

        try {
            client.Execute(RequestMethod.POST);
        } catch (Exception e) {
            Log.e("PRINTING", "Upload printers to server failed: " + e.getMessage());
        }
        if(client.getResponseCode() == 200){
            MyAccountPreferenceUtils.Companion.instance(context).saveHasPrintersOnServer(!printerList.isEmpty());
            return true;
        }
        return false;
    }


    public static ArrayList<Job> getJobsForOrder(int orderId) throws Exception {
        return getJobsForOrder(orderId, View.getActivityContext());
    }

    /**
     * Throws if the task times out, is interrupted or fails. Otherwise it parses
     * response.mResponse as a list of ReceiptPrintersDB and concatenates their job lists in order.
     */
    public static ArrayList<Job> getJobsForOrder(int orderId, Context context) throws Exception {
        String url = Utils.getApiRadix(context) + "printing/print/" + orderId;

        RestClient client = new RestClient(context);
        client.SetUrl(url);
        client.AddHeader("Authorization", Utils.getLoginToken(context));
        client.AddParam("local_printing", true);

        Object[] params = new Object[2];
        params[0] = client;
        params[1] = RequestMethod.POST;

        // The thread pool executor keeps this request from queuing behind other AsyncTasks on the
        // serial executor. get then blocks the calling thread for at most 30 s, so a call on the
        // main thread would freeze the UI for that long.
        RestTask task = new RestTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        RestResponse response = task.get(30000, TimeUnit.MILLISECONDS);

        ArrayList<ReceiptPrintersDB> receiptsDB = (new Gson()).fromJson(response.mResponse, new TypeToken<List<ReceiptPrintersDB>>(){}.getType());

        ArrayList<Job> jobList = new ArrayList<>();

        for(ReceiptPrintersDB singleReceiptDB: receiptsDB){
            jobList.addAll(singleReceiptDB.getJobList());
        }

        return jobList;
    }
}
