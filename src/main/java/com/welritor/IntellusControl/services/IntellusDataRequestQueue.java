package com.welritor.IntellusControl.services;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/*
 IntellusDataRequestQueue Class
         */
public class IntellusDataRequestQueue {
    private static final String TAG = "IntellusNetworkService";

    private int timeoutSeconds = 0;

    /*
     IntellusDataTimerTask Timer Task Class
             */
    class IntellusDataTimerTask extends TimerTask {
        public void run() {
            Log.i(TAG, "timer fired");
        }
    }

    private Timer timer = null;
    private IntellusDataTimerTask timerTask = null;

    /*
     IntellusDataRequestQueue Constructor
             */
    public IntellusDataRequestQueue(int timeoutSeconds) {
        this.timer = new Timer();
        this.timerTask = new IntellusDataTimerTask();

        this.timeoutSeconds = timeoutSeconds;
    }
    /*
     *  Method:		start
     *  Description: Starts the queue timeout timer.
     */
    public void start() {
        Log.i(TAG, "start");
        // The timeout is used both as the first delay and as the repeat period, for example 5
        // seconds fires at 5000 ms and then every 5000 ms.
        int delay = timeoutSeconds * 1000;
        int period = delay;
        // A TimerTask can be scheduled only once, so calling start() twice throws
        // IllegalStateException.
        timer.scheduleAtFixedRate(timerTask, delay, period);
    }
    /*
     *  Method:		stop
     *  Description: Stops the queue timeout timer.
     */
    public void stop() {
        Log.i(TAG, "stop");
        // A cancelled Timer cannot be rescheduled, so start() after stop() throws; a new queue
        // must be built.
        timer.cancel();
    }
}
