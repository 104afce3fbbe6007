/*
 * A process-wide singleton that callers use to start a service from a Context and Intent. Below
 * API 26 the start happens at once; from API 26 it is queued as a 300 ms delayed RxJava Single
 * whose subscription goes into a CompositeDisposable. Because the instance observes the process
 * lifecycle, ON_STOP clears that composite, so a delayed start that has not fired yet when the app
 * leaves the foreground is dropped. Each step is written through LogMng with the intent's string
 * form as a prefix.
 */
package com.galralor.restaurantapp;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

// Starts services, delaying the start on Android 8+ and logging each step
public class ResumingServiceManager implements LifecycleObserver {

    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static ResumingServiceManager mInstance;

    private Lifecycle lifecycle;
    private CompositeDisposable disposable = new CompositeDisposable();

    /**
     * The first call builds the instance around the process lifecycle, and the constructor
     * registers it as an observer; later calls return that same instance.
     */
    public static ResumingServiceManager getInstance(){
        if(mInstance == null)
            mInstance = new ResumingServiceManager(ProcessLifecycleOwner.get().getLifecycle());

        return mInstance;
    }

    private ResumingServiceManager(Lifecycle lifecycle ){
        this.lifecycle = lifecycle;
        lifecycle.addObserver(this);
        Log.i("RESUMING SERVICE" , "ADDED OBSERVER");
    }

    public void startService(final Context context, final Intent intent  ){
        log(context,intent,"ENTER START SERVICE");
        if(Build.VERSION.SDK_INT <26){
            log(context,intent,"LEGACY START SERVICE");
            context.startService(intent);
        }else{
            log(context,intent,"LEGACY START SERVICE ABOVE 8.0.0");
            Single.just(true).delaySubscription(300, TimeUnit.MILLISECONDS).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Boolean>() {
                @Override
                public void onSubscribe(Disposable d) {
                    // Keeping the subscription here is what lets stopped() cancel a start that is
                    // still waiting out its 300 ms delay.
                    disposable.add(d);
                    log(context,intent,"ON SUBSCRIBE");
                }

                @Override
                public void onSuccess(Boolean aBoolean) {
                    log(context,intent,"DELAYED START SERVICE");
                    try {
                        context.startService(intent);
                    }catch(IllegalStateException e){
                        log(context,intent,"START SERVICE ERROR: " + e.toString());

                        //only the ServiceRinger error is rethrown, the other errors are ignored
                        if(intent.toString().contains("ServiceRinger")){
                            throw e;
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    log(context,intent,"SUBSCRIPTION ERROR: " + e.toString());
                }

            });

        }
    }

    private void log(Context context, Intent intent, String logtext){
        LogMng.addNewLog(context,"RESUMING SERVICE MANAGER: " + intent.toString() + " - " + logtext);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void stopped(){
        // clear() disposes the pending starts but leaves the composite usable, so starts requested
        // after the app returns can still be added.
        disposable.clear();
        Log.i("RESUMING SERVICE" , "CLEARED DISPOSABLE");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void destroy(){
        lifecycle.removeObserver(this);
        Log.i("RESUMING SERVICE" , "REMOVED OBSERVER");
    }
}
