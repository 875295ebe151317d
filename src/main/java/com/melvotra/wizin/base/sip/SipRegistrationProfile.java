package com.melvotra.wizin.base.sip;

import brariTra.JSC_Config;

/**
 * Holds the stack configuration of one account.
 */
public class SipRegistrationProfile {

    public JSC_Config _sipcfg = new JSC_Config();

    public SipRegistrationProfile() {
    }
}
