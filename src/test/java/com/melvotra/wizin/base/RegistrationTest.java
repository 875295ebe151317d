package com.melvotra.wizin.base;

import static org.junit.Assert.*;

import com.melvotra.wizin.base.sip.SipStackWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void autoRegistersOnLocalRegistrar() {
        Harness.profile("1701", 1, 0, 39700);
        Harness.startApp();
        assertTrue(Harness.waitStatus(2, 10000));
        assertEquals("1701", SipStackWrapper.getInstance().getRegisteredAlias());
    }
}
