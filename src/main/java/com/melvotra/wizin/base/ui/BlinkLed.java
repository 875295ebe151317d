/*
 * Blinks one named LED on a background thread by calling back into MainActivity. Each cycle waits
 * the start delay, reports the LED on, waits the on time, reports it off, then waits out the rest
 * of the period. startBlink launches the loop, and stopBlink ends it at the next cycle boundary.
 */
package com.melvotra.wizin.base.ui;

import android.app.Activity;
import android.util.Log;

final class BlinkLed {
    private static final String TAG = "BlinkLed";
    private boolean _on = false;
    private int _period = 0;
    private int _timerOn = 0;
    private int _delayFromStart = 0;
    /**
     * Written by stopBlink on the caller's thread and read by the loop thread; volatile makes the
     * change visible there.
     */
    private volatile boolean _running = false;
    private Activity _parent = null;
    private String _led = null;

    /**
     * The constructor reports "off" to its own LED: the MWI LED for "MWI", else the missed-call LED.
     */
    BlinkLed(Activity _parent, String p_led, int p_period, int p_timer, int p_delay) {
        this._parent=_parent;
        this._led=p_led;
        _period=p_period;
        _timerOn=p_timer;
        _delayFromStart=p_delay;
        _running=false;
        if(_led.equals("MWI"))
            ((MainActivity)_parent).onChangeLedMwi(_on);
        else
            ((MainActivity)_parent).onChangeLedMissed(_on);
    }

    void startBlink() {
        Thread t = new Thread() {
            @Override
            public void run() {
                while(_running) {
                    try {
                        if(_delayFromStart>0)
                            sleep(_delayFromStart);
                        _on=true;
                        // Only the exact names "MISSED" and "MWI" get callbacks in the loop.
                        if(_led.equals("MISSED"))
                            ((MainActivity)_parent).onChangeLedMissed(_on);
                        else if(_led.equals("MWI"))
                            ((MainActivity)_parent).onChangeLedMwi(_on);

                        sleep(_timerOn);
                        _on=false;
                        if(_led.equals("MISSED"))
                            ((MainActivity)_parent).onChangeLedMissed(_on);
                        else if(_led.equals("MWI"))
                            ((MainActivity)_parent).onChangeLedMwi(_on);

                        // The three waits add up to the period: period 1000, delay 200 and on time
                        // 300 leave 500 ms off. The period must be at least the on time plus the
                        // delay.
                        sleep(_period-(_timerOn+_delayFromStart));
                    } catch (Exception e) {
                        Log.d(TAG, "Thread exception="+e);
                    }
                }
            }
        };
        _running=true;
        t.start();
    }

    void stopBlink() {
        _running=false;
    }

}
