/*
 * Pairs one SipCall with a selection flag so the manager list can remember which call rows are
 * checked. The entry starts unselected, and setSelected changes only that flag.
 */
package com.melvotra.wizin.base.ui.management;

import com.melvotra.wizin.base.sip.SipCall;

///////////////////////
// CALL ENTRY CLASS
///////////////////////

class ManagerCallEntry extends SipCall.Listener
{
    ManagerCallEntry(SipCall sc)
    {
        _sc = sc;
    }

    SipCall getSipCall()
    {
        return _sc;
    }

    boolean isSelected()
    {
        return _selected;
    }

    void setSelected(boolean sel)
    {
        if(_selected == sel)
            return;
        _selected = sel;
    }

    private SipCall _sc;
    private boolean _selected = false;
}
