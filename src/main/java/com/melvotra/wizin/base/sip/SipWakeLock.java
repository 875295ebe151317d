package com.melvotra.wizin.base.sip;

import android.os.PowerManager;

/**
 * CPU wake lock held while registering; one non-counted lock, the holder is not used as a key
 * (SipStackWrapper acquires and releases it under different holders).
 */
class SipWakeLock {

    private final PowerManager _pm;
    private PowerManager.WakeLock _lock = null;

    SipWakeLock(PowerManager pm) {
        _pm = pm;
    }

    synchronized void acquire(Object holder) {
        if (_lock == null) {
            _lock = _pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "m2m.SipService._sip_wake_lock");
            _lock.setReferenceCounted(false);
        }
        if (!_lock.isHeld())
            _lock.acquire();
    }

    synchronized void release(Object holder) {
        if (_lock != null && _lock.isHeld())
            _lock.release();
    }
}
