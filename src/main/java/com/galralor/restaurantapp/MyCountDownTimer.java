/*
 * Wraps CountDownTimer and forwards each tick and the finish event to optional MyDelegate
 * callbacks; either one may be null and is then skipped.
 */
package com.galralor.restaurantapp;

import android.os.CountDownTimer;

public class MyCountDownTimer extends CountDownTimer {

    private MyDelegate mFinishDelegate;
    private MyDelegate mTickDelegate;

    public MyCountDownTimer(long millisInFuture, long countDownInterval,
                            MyDelegate tickDelegate, MyDelegate finishDelegate) {
        super(millisInFuture, countDownInterval);

        mTickDelegate = tickDelegate;
        mFinishDelegate = finishDelegate;

    }

    public void onFinish()
    {
        if (mFinishDelegate != null)
        {
            mFinishDelegate.Execute();
        }
    }

    public void onTick(long millisUntilFinished)
    {
        if (mTickDelegate != null)
        {
            // The remaining milliseconds arrive boxed as a Long in params[0].
            mTickDelegate.Execute(millisUntilFinished);
        }
    }
}
