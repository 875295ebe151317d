/*
 * Pairs a call group with a list-row selection flag and a closing-state number.
 */
package com.melvotra.wizin.base.ui.management;

import com.melvotra.wizin.base.sip.SipCallGroup;

class ManagerGroupEntry {

	private SipCallGroup _scg;
	private boolean      _selected = false;
	/**
	 * 0 initially, 1 after initConfClosure, 2 after setClosureStateViewUpdated; nothing here
	 * enforces that order.
	 */
	private int _closingState = 0;

	ManagerGroupEntry(SipCallGroup scg) {
		this._scg = scg;
	}


	void initConfClosure() {
		
		_closingState = 1;
	}
	
	void setClosureStateViewUpdated() {
		
		_closingState = 2;
	}

	int closingState() {
		
		return _closingState;
	}
	
	SipCallGroup getCallGroup() {

		return this._scg;
	}

	boolean isSelected()
	{
		return _selected;
	}

	void setSelected(boolean selected)
	{
		if (this._selected == selected) {
			
			return;
		}

		this._selected = selected;
	}

}
