/*
 * Keeps a WebSocket link to the server alive from a foreground service and acts on the RPC
 * messages it receives. A repeating timer calls doService, which may reset Wi-Fi, link the app
 * install and then check the socket. checkAndRestartSocketConn starts connectWithWaitTimeIfNeeded
 * on its own thread, and that may call createWebSocket. The socket listeners handle heartbeat,
 * order, close, logout and printer messages and update the shared flags mSocketConnected and
 * mIsTryingToConnect, which the next tick reads. A Wi-Fi lock and a partial wake lock are held
 * from onCreate to onDestroy so the timer and the radio keep running.
 */
package com.galralor.restaurantapp.socketHeartbeat;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.galralor.restaurantapp.LogMng;
import com.galralor.restaurantapp.data.api.ApiHandler;
import com.galralor.restaurantapp.data.api.OrderApiHandler;
import com.galralor.restaurantapp.data.api.model.OrdersResponse;
import com.galralor.restaurantapp.data.local.AppDataPreferenceUtils;
import com.galralor.restaurantapp.data.local.ConnectivityPreferenceUtils;
import com.galralor.restaurantapp.data.local.DeviceDataPreferenceUtils;
import com.galralor.restaurantapp.data.local.PollHeartbeatsPreferenceUtils;
import com.galralor.restaurantapp.printing.ApiClient;
import com.galralor.restaurantapp.utils.NotificationUtils;
import com.galralor.restaurantapp.utils.Utils;
import com.google.gson.Gson;
import com.neovisionaries.ws.client.OpeningHandshakeException;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class ServiceMessageSocket extends Service {

    /**
     * Counts connection attempts made while the network was up, since the last successful connect;
     * it picks how many ticks to skip before the next attempt.
     */
    private int mServerDownReconnectStep = 0;
    private WifiManager.WifiLock mWifiLock;

    /**
     * Ticks still to skip before the next attempt; each skipped tick lowers it by one.
     */
    private int mServerDownReconnectWait = 0;
    /**
     * Set before a connect thread starts and cleared on connect, disconnect, failure or a skipped
     * tick, so that only one attempt runs at a time.
     */
    public boolean mIsTryingToConnect = false;

    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Static, so it is shared by all instances of the service; set by onConnected and cleared by
     * onDisconnected.
     */
    public static boolean	mSocketConnected 		  = false;
    private WebSocket mSocketConnection;

    /**
     * Created once in onStartCommand and cancelled on CLOSE or in onDestroy; while it is null the
     * next start command schedules a new one.
     */
    private java.util.Timer mMainTimer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogMng.addNewLog(this, hashCode()+ "SOCKET SERVICE - CREATE SERVICE");
        //Start Foreground if needed
        ensureStartForeground();

        // Both locks are acquired here and released only in onDestroy, so each created service
        // holds them for its whole life.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "SocketWifiLock");
        mWifiLock.acquire();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServiceLoopWakeLock");
        mWakeLock.acquire();
    }

    /**
     * Runs on its own thread. With a token and an app id, it connects at once when the link checks
     * fail; the backoff only applies when the network is up. Backoff example: attempts 1 and 2
     * leave the wait at 0. Attempt 3 sets it to 1, so one later tick is skipped. Attempts 4 and 5
     * skip two and three ticks, and attempt 6 onward skips four.
     */
    private void connectWithWaitTimeIfNeeded(){
        boolean bConnect = false;
        boolean bConnectivity = false;

        // Validate
        if(!Utils.getLoginToken(this).isEmpty() && Utils.getAppId(this) != -1){

            boolean bWifiConnected = Utils.isConnectedWifi(this);
            boolean bDataConnected = Utils.isConnectedMobile(this);
            boolean bInternet = Utils.pingGoogle(this);

            // Both a link (Wi-Fi or mobile) and a passing ping are needed to count as having
            // connectivity.
            if((bWifiConnected || bDataConnected) && bInternet){

                bConnectivity = true;
                if(mServerDownReconnectWait <= 0){
                    bConnect = true;
                }else{
                    // A skipped tick clears the flag, so the next timer tick calls this method
                    // again and can count the wait down.
                    mIsTryingToConnect = false;
                    mServerDownReconnectWait--;
                }
            }else{
                bConnect = true;
            }
        }else{
            // Nothing is tried yet; the flag is cleared so a later tick tries again.
            mIsTryingToConnect = false;
        }

        // Connect
        if(bConnect){

            if(bConnectivity){

                ++mServerDownReconnectStep;

                if(mServerDownReconnectStep == 1 || mServerDownReconnectStep == 2){
                    mServerDownReconnectWait = 0;
                }else if(mServerDownReconnectStep == 3){
                    mServerDownReconnectWait = 1;
                }else if(mServerDownReconnectStep == 4){
                    mServerDownReconnectWait = 2;
                }else if(mServerDownReconnectStep == 5){
                    mServerDownReconnectWait = 3;
                }else{
                    mServerDownReconnectWait = 4;
                }
            }else{
                // Without connectivity the backoff is reset, so the first attempt after the
                // network returns starts at step 1 with no wait.
                mServerDownReconnectStep = 0;
                mServerDownReconnectWait = 0;
            }

            LogMng.addNewLog(this, "SOCKET SERVICE - CREATE SOCKET STEP "+ mServerDownReconnectStep);
            // mIsTryingToConnect stays true here; it is cleared later by the connect result,
            // inside createWebSocket.
            createWebSocket();
        }

    }

    /**
     * The timer is created only when it is missing, so repeated start commands do not add extra
     * timers. START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogMng.addNewLog(this, "SOCKET SERVICE : START COMMAND");
        //Start Foreground if needed
        ensureStartForeground();

        //Check Timer
        if(mMainTimer == null){
            LogMng.addNewLog(this, "SOCKET SERVICE : START - TIMER IS NULL - RESCHEDULE");
            mMainTimer = new java.util.Timer();
            try {
                // A delay of 0 runs the first doService at once on the timer thread; later runs
                // follow at the fixed period.
                mMainTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        doService();
                    }
                }, 0, Utils.SOCKET_INNER_TIMER_CHECK_THRESHHOLOD);//60 seconds
            }catch(Exception ex){
                LogMng.addNewLog(this, "SOCKET SERVICE : START TIMER EXCP - "+ ex.toString());
            }
        }

        return START_STICKY;
    }

    /**
     * Called on create, on each start command and on every tick. From API 26 on, each call posts
     * the same notification id 2, so repeated calls only refresh it.
     */
    private void ensureStartForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogMng.addNewLog(this, "SOCKET SERVICE : ensureStartForeground");
            Notification serviceNotification = NotificationUtils.INSTANCE.getServiceNotification(this);
            startForeground(2, serviceNotification);
        }
    }

    /**
     * Runs once per timer tick. Wi-Fi reset, app linking and the socket check run in that order,
     * and the app status is refreshed at the end whatever happened.
     */
    private void doService() {

        LogMng.addNewLog(this, "DOSERVICE");
        //Start Foreground if needed
        ensureStartForeground();

        boolean bWifiConnected = Utils.isConnectedWifi(this);
        boolean bDataConnected = Utils.isConnectedMobile(this);
        boolean bLastHeartBeatStale = (new Date().getTime() - Utils.getLastSuccessHeartbeat(this)) > Utils.OFFLINE_THRESHHOLD;//50sec

        boolean bWifiWasStarted = false;

        LogMng.addNewLog(this, "WifiConnected: "+ bWifiConnected);
        LogMng.addNewLog(this, "DataConnected: "+ bDataConnected);

        // Wi-Fi is reset only when there is no Wi-Fi and no mobile link, the heartbeat is stale,
        // and the last reset is older than WIFI_RECONNECT_THRESHHOLD.
        if( !bWifiConnected && !bDataConnected && bLastHeartBeatStale &&
            ( (new Date().getTime() - Utils.getLastWifiReconnect(this)) > Utils.WIFI_RECONNECT_THRESHHOLD) )
        {

            // The time is saved before the reset, so a reset that throws still counts toward the
            // throttle.
            Utils.setLastWifiReconnect(this);

            try{
                wakeWifiUp();
            }catch (Exception ex){

                ex.printStackTrace();
            }

            // After a Wi-Fi reset the socket check is skipped for this tick, giving the radio a
            // tick to come back.
            bWifiWasStarted = true;
        }

        //Check Cell Location
        if(bDataConnected){
            Utils.CheckCellLocationChanged(this);
        }

        //Link the App
        if(Utils.getAppId(this) == -1){

            // The request is asynchronous; this tick does not wait for it, and the socket check
            // below runs with the app id that is stored now.
            Utils.fetchAppInstallationId(this).subscribe(
                    this::fetchAppSuccess,
                    this::fetchAppError
            );
        }

        //Check Connection
        if(!bWifiWasStarted) {
            checkAndRestartSocketConn();
        }

        Utils.refreshAppStatus(this);
    }

    /**
     * With no login token, both the alarms and the service are stopped. Otherwise, a reconnect
     * starts when the heartbeat is stale or the socket is down, unless an attempt is already
     * running.
     */
    private void checkAndRestartSocketConn() {
        LogMng.addNewLog(this, "SOCKET SERVICE - CHECK CONNECTION");

        if(Utils.getLoginToken(this).isEmpty()){//LOGOUT ****************

            Utils.cancelSocketServiceAlarms(this);
            Utils.stopSocketService(this);

        }else{//HAS LOGIN INFO ******************************************

            RefreshBatteryPercent();

            boolean bLastHeartBeatStale = (new Date().getTime() - Utils.getLastSuccessHeartbeat(this)) > Utils.OFFLINE_THRESHHOLD;//50sec
            LogMng.addNewLog(this, "SOCKET SERVICE - lastHB: "+ bLastHeartBeatStale);
            LogMng.addNewLog(this, "SOCKET SERVICE - mSConn: "+ mSocketConnected);
            LogMng.addNewLog(this, "SOCKET SERVICE - mIsTtrying: "+ mIsTryingToConnect);
            LogMng.addNewLog(this, "SOCKET SERVICE - mIF: "+ ((bLastHeartBeatStale || !mSocketConnected) && !mIsTryingToConnect) );

            if( (bLastHeartBeatStale || !mSocketConnected) && !mIsTryingToConnect ){
                // The flag is set before the thread starts, so a tick that arrives during the
                // attempt does not start a second one.
                mIsTryingToConnect = true;
                // Drops any old socket first, so only the new connection keeps listeners alive.
                disconnect();
                // The network checks and the blocking connect() run on this thread, so the timer
                // thread is not held up.
                new Thread(() -> connectWithWaitTimeIfNeeded(), "SocketConnThread").start();
            }
        }

    }

    /**
     * All listeners are added before connect(), so the onConnected event cannot be missed. Any
     * failure is caught below, which clears the attempt flag.
     */
    private void createWebSocket(){
        try {
            String socketUrl = Utils.getSocketUrl(this);

            WebSocketFactory factory = new WebSocketFactory();

            // The timeout is given in milliseconds: 30 * 1000 = 30000, or 30 seconds.
            mSocketConnection = factory.createSocket(socketUrl, 30 * 1000 /* 30 seconds */);

            mSocketConnection.addListener(new WebSocketAdapter() {
                @Override
                public void onTextMessage(WebSocket websocket, String text) {

                    Utils.refreshAppStatus(ServiceMessageSocket.this);
                    LogMng.addNewLog(ServiceMessageSocket.this, "SOCKET SERVICE - TEXT_RECEIVED: "+ text);

                    Gson gson = new Gson();
                    // Gson returns null for empty input, which the null check below skips.
                    RPCRequest rpcRequest = gson.fromJson(text, RPCRequest.class);

                    if (rpcRequest != null) {

                        switch (rpcRequest.GetMethod()) {

                            case HEARTBEAT:
                                try {
                                    // The response echoes the request id. The heartbeat time is
                                    // stamped only if sendText did not throw.
                                    websocket.sendText(gson.toJson(RPCResponse.createRPCResponse(ServiceMessageSocket.this, rpcRequest.GetRPCParams().GetSendData(), rpcRequest.GetId())));
                                    Utils.setLastSuccessHeartbeat(ServiceMessageSocket.this);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                //reset restaurant closing wait time
                                Utils.saveClosingHoursTTO(ServiceMessageSocket.this, 0);

                                LogMng.addNewLog(ServiceMessageSocket.this, "SOCKET SERVICE - HEARTBEAT RECEIVED");

                                //check orders
                                if (Utils.hasOrderWaitingToBeRetrieved(ServiceMessageSocket.this)) {

                                    getOrders();
                                }

                                //confirm order
                                List<Integer> unconfirmedOrderIds = AppDataPreferenceUtils.Companion.instance(ServiceMessageSocket.this).getUnconfirmedOrders();
                                if (unconfirmedOrderIds.size() > 0) {
                                    Utils.confirmLatestOrders(ServiceMessageSocket.this, unconfirmedOrderIds);
                                }

                                break;

                            case ORDER:
                                LogMng.addNewLog(ServiceMessageSocket.this, "SOCKET SERVICE - ORDER RECEIVED");
                                // The flag is set before fetching, so a fetch that fails is tried
                                // again on the next heartbeat.
                                Utils.setOrderWaitingToBeRetrieved(ServiceMessageSocket.this, true);
                                getOrders();
                                break;

                            case CLOSE:

                                LogMng.addNewLog(ServiceMessageSocket.this, "SOCKET SERVICE - RESTAURANT CLOSE");
                                websocket.sendText(gson.toJson(RPCResponse.createRPCResponse(ServiceMessageSocket.this, false, rpcRequest.GetId())));

                                // opensIn is in seconds and is saved in milliseconds, for example
                                // 3600 becomes 3600000.
                                int opensIn = rpcRequest.GetRPCParams().GetOpensIn();
                                Utils.saveClosingHoursTTO(ServiceMessageSocket.this, opensIn * 1000);

                                //cancel timer
                                if (mMainTimer != null) {
                                    mMainTimer.cancel();
                                    mMainTimer = null;
                                }

                                Utils.setSocketServiceAlarms(ServiceMessageSocket.this);
                                Utils.stopSocketService(ServiceMessageSocket.this);

                                Utils.refreshAppStatus(ServiceMessageSocket.this);
                                ServiceMessageSocket.this.stopSelf();

                                break;

                            case LOGOUT:
                                LogMng.addNewLog(ServiceMessageSocket.this, "SOCKET SERVICE - LOGOUT");
                                websocket.sendText(gson.toJson(RPCResponse.createRPCResponse(ServiceMessageSocket.this, false, rpcRequest.GetId())));
                                Utils.startMainApp(ServiceMessageSocket.this,true);
                                Utils.refreshAppStatus(ServiceMessageSocket.this);
                                break;

                            case UPDATE_PRINTER:
                                LogMng.addNewLog(ServiceMessageSocket.this, "SOCKET SERVICE - UPDATE PRINTER");
                                // The printer fetch runs on its own thread, so this listener
                                // callback returns without waiting for the request.
                                Runnable runnable = () -> {
                                    ApiClient.getPrintersFromServer(ServiceMessageSocket.this);
                                };
                                Thread thread = new Thread(runnable);
                                thread.start();
                                break;
                        }
                    }
                }
            });

            mSocketConnection.addListener(new WebSocketAdapter() {
                @Override
                public void onPingFrame(WebSocket websocket, WebSocketFrame frame) {

                }
            });

            mSocketConnection.addListener(new WebSocketAdapter() {
                @Override
                public void onPongFrame(WebSocket websocket, WebSocketFrame frame) {

                }
            });

            mSocketConnection.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                    LogMng.addNewLog(ServiceMessageSocket.this, "SOCKET SERVICE - CONNECTED");
                    // Stamping the heartbeat here stops the stale check from forcing a reconnect
                    // before the server's first heartbeat arrives.
                    Utils.setLastSuccessHeartbeat(ServiceMessageSocket.this);
                    mSocketConnected = true;
                    Utils.refreshAppStatus(ServiceMessageSocket.this);
                    mIsTryingToConnect=false;
                    // Resetting the backoff means the next outage starts from step 1 again.
                    mServerDownReconnectStep =0 ;
                    mServerDownReconnectWait =0 ;
                }
            });

            mSocketConnection.addListener(new WebSocketAdapter() {
                @Override
                public void onDisconnected(WebSocket websocket,
                                           WebSocketFrame serverCloseFrame,
                                           WebSocketFrame clientCloseFrame,
                                           boolean closedByServer) {

                    LogMng.addNewLog(ServiceMessageSocket.this,
                            "SOCKET SERVICE - DISCONNECTED ByServer? " + closedByServer + ", "
                                    + (serverCloseFrame != null ? serverCloseFrame.getCloseReason() : null) + ", "
                                    + (clientCloseFrame != null ? clientCloseFrame.getCloseReason() : null));

                    // Clearing both flags lets the next tick's check start a new connection.
                    mSocketConnected=false;
                    mIsTryingToConnect=false;

                    DeviceDataPreferenceUtils.Companion.instance(ServiceMessageSocket.this).clear();

                    //restaurant is closed
                    if (ConnectivityPreferenceUtils.Companion.instance(ServiceMessageSocket.this).getTimeToOpen() > 0) {
                        LogMng.addNewLog(ServiceMessageSocket.this, "SOCKET SERVICE - DISCONNECTED STOP SELF");
                        ServiceMessageSocket.this.stopSelf();
                    }
                }
            });

            LogMng.addNewLog(this, "SERVICE SOCKET - ABOUT TO CONNECT");
            LogMng.addNewLog(this, "GOOGLE PING - "+Utils.pingGoogle(this));
            mSocketConnection.connect();

        }catch (Exception ex){
            mIsTryingToConnect=false;

            // The class is compared exactly, so only OpeningHandshakeException itself matches
            // here, not its subclasses.
            if(ex.getClass() == OpeningHandshakeException.class){

                OpeningHandshakeException handshakeException = (OpeningHandshakeException)ex;

                if(handshakeException.getStatusLine().getReasonPhrase() != null && handshakeException.getStatusLine().getReasonPhrase().startsWith("MISSING_DATA")){
                    ConnectivityPreferenceUtils.Companion.instance(this).saveLogoutReason("MISSING_DATA");
                }
            }

            if(ex.getMessage() != null){

                LogMng.addNewLog(this, "SOCKET SERVICE - CONNECT ERROR: "+ ex.getMessage());

                // This matches "403" or "404" anywhere in the message text, not only in a status
                // code.
                if(ex.getMessage().contains("403") || ex.getMessage().contains("404")){
                    Utils.startMainApp(ServiceMessageSocket.this,true);
                }
            }
        }
    }

    /**
     * Setting the field to null makes a second call do nothing.
     */
    public void disconnect(){
        if(mSocketConnection != null){
            mSocketConnection.disconnect();
            mSocketConnection = null;
        }
    }

    /**
     * A SecurityException from toggling Wi-Fi is swallowed, so the disconnect, scan, reassociate
     * and reconnect steps still run. Always returns true, and the caller ignores the result.
     */
    private boolean wakeWifiUp() {

        LogMng.addNewLog(this, "Service - WakeUp Wifi");

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        //Wifi settings - ForceReconnect
        try {
            LogMng.addNewLog(this, "Service - ForceDisable-Enable Wifi");
            wifiManager.setWifiEnabled(false);
            wifiManager.setWifiEnabled(true);
        } catch (SecurityException s) {
        }

        LogMng.addNewLog(this, "Service - Wifi - disconnect - scan - reassociate - reconnect");
        wifiManager.disconnect();
        wifiManager.startScan();
        wifiManager.reassociate();
        wifiManager.reconnect();

        return true;
    }

    private void RefreshBatteryPercent() {

        // Passing a null receiver returns the current sticky battery intent without registering
        // anything.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        try {
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);

            // Skips the value when the scale is missing (default 0), which also avoids dividing by
            // zero.
            if (level >= 0 && scale > 0) {
                // This is integer arithmetic before it becomes a float: level 1 with scale 3 gives
                // 100 / 3 = 33, stored as 33.0.
                float batteryPct = level * 100 / scale;

                PollHeartbeatsPreferenceUtils.Companion.instance(this).saveBatteryPercent(batteryPct);
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }


    }

    /**
     * Logs only when this service's context is used to stop a service; it is not called when the
     * system destroys this one.
     */
    @Override
    public boolean stopService(Intent name) {

        LogMng.addNewLog(this, "SOCKET SERVICE - STOPPED");
        return super.stopService(name);
    }

    /**
     * Asynchronous: success only logs the entries, and errors go to the common API error handler.
     */
    private void getOrders() {
        new OrderApiHandler()
            .getOrders(this)
            .subscribe(
                this::getOrdersSuccess,
                this::getOrdersError
            );
    }

    private void getOrdersSuccess(OrdersResponse ordersResponse) {
        Log.e("ServiceMessageSocket", "getOrdersSuccess! " + ordersResponse.getEntries());

    }

    private void getOrdersError(Throwable throwable) {

        ApiHandler.INSTANCE.handleCommonError(throwable, "ServiceMessageSocket", "getOrdersError");

    }

    /**
     * Releases the locks taken in onCreate, then cancels the timer and closes the socket, so no
     * tick runs after destruction.
     */
    @Override
    public void onDestroy() {
        LogMng.addNewLog(this, "SOCKET SERVICE - DESTROYED");

        mWifiLock.release();

        //Release Wake-Lock
        mWakeLock.release();

        //cancel timer
        if(mMainTimer != null){
            mMainTimer.cancel();
            mMainTimer = null;
        }

        disconnect();

        super.onDestroy();
    }

    /**
     * Result of the install-id request in doService; success is only logged here.
     */
    private void fetchAppSuccess(boolean success) {
        Log.e("ServiceMessageSocket", "fetchAppSuccess");
    }

    private void fetchAppError(Throwable throwable) {
        ApiHandler.INSTANCE.handleCommonError(throwable, "ServiceMessageSocket", "fetchAppError");
    }
}
