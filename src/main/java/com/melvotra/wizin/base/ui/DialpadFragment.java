/*
 * Builds the dial pad screen and drives calls and registration from it. Keypad buttons append
 * characters to the number field, and the call button checks the license, then under
 * SipStackWrapper.DATA_LOCK either hands the number to a pending blind transfer, refuses with a
 * toast, or starts a call and opens CallActivity. The register button starts or stops registration
 * depending on the stack status, while onStatusChange maps that status to the register icon and
 * whether calling is enabled. onResume refreshes this state each time and, during a call, adds an
 * arrow button leading back to the call screens. onCreateView must run first, since it sets every
 * view field and the shared _sipstack.
 */
package com.melvotra.wizin.base.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.misc.CallHistory;
import com.melvotra.wizin.base.misc.MessageHistory;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.about.AboutActivity;
import com.melvotra.wizin.base.ui.call.CallActivity;
import com.melvotra.wizin.base.ui.call.CallFragment;
import com.melvotra.wizin.base.ui.management.ManagerActivity;

import brariTra.JSC_Config;

public class DialpadFragment extends Fragment {
    private static final String TAG = "DialpadFragment";

    /**
     * The dialed text here is the destination passed to makeCall or doBXfer.
     */
    private EditText _editText_number = null;
    private ImageButton _button_call = null;
    private LinearLayout _layoutBottom = null;
    /**
     * The arrow button added by onResume while in a call; kept so the next resume can remove it.
     */
    private ImageButton _arrow = null;

    private View _layoutLedMissed = null;
    private View _layoutLedMwi = null;

    /**
     * The stack singleton, set near the end of onCreateView and used by the click handlers,
     * onResume and onStatusChange.
     */
    protected SipStackWrapper _sipstack = null;

    private ImageButton _button_reg = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final Activity parent = getActivity();
        Log.v(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.home_dialpad, container, false);

        _editText_number = (EditText) view.findViewById(R.id.editTextNm);
        // The cursor stays hidden until a long press on the field; each keypad press hides it
        // again.
        _editText_number.setCursorVisible(false);
        _editText_number.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                _editText_number.setCursorVisible(true);
                // Returning false lets the field's own long-press handling run as well.
                return false;
            }
        });

        // Each keypad button (0 to 9, star and sharp) appends its character through onKeypadEvent.
        Button button = (Button) view.findViewById(R.id.button_num0);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onKeypadEvent('0');
            }
        });

        button = (Button) view.findViewById(R.id.button_num1);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onKeypadEvent('1');
            }
        });

        button = (Button) view.findViewById(R.id.button_num2);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onKeypadEvent('2');
            }
        });

        button = (Button) view.findViewById(R.id.button_num3);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onKeypadEvent('3');
            }
        });

        button = (Button) view.findViewById(R.id.button_num4);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onKeypadEvent('4');
            }
        });

        button = (Button) view.findViewById(R.id.button_num5);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onKeypadEvent('5');
            }
        });

        button = (Button) view.findViewById(R.id.button_num6);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onKeypadEvent('6');
            }
        });

        button = (Button) view.findViewById(R.id.button_num7);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onKeypadEvent('7');
            }
        });

        button = (Button) view.findViewById(R.id.button_num8);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onKeypadEvent('8');
            }
        });

        button = (Button) view.findViewById(R.id.button_num9);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onKeypadEvent('9');
            }
        });

        button = (Button) view.findViewById(R.id.button_star);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onKeypadEvent('*');
            }
        });

        button = (Button) view.findViewById(R.id.button_sharp);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onKeypadEvent('#');
            }
        });

        // the call button
        _button_call = (ImageButton) view.findViewById(R.id.button_call);
        _button_call.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// With an expired license the About screen is opened and no call logic runs.
            	if(MainActivity.isLicExpired()){
	   				Intent intent = new Intent(AppContext.get(), AboutActivity.class);
	   			    startActivity(intent);
	            	return;
	            }
                // The call state checks and the call or transfer they lead to all run while
                // holding DATA_LOCK.
                synchronized (SipStackWrapper.DATA_LOCK) {
                    String destUri = _editText_number.getText().toString();

                    // The checks run in order: an empty number, then a pending blind transfer,
                    // then an existing outgoing or incoming ringing call, then the call limit;
                    // only when all pass is a new call made.
                    if (destUri.length() == 0) {
                        Toast toast = Toast.makeText(parent, R.string.please_dial_a_recipient_first,
                                Toast.LENGTH_SHORT);
                        toast.show();
                    } else if (_sipstack.getLineManager().getBXferCall() != null) {
                        // The activity stops listening to the stack before CallActivity is opened.
                        _sipstack.unsetListener((MainActivity) parent);
                        _sipstack.doBXfer(_editText_number.getText().toString());
                        Intent intent = new Intent(parent, CallActivity.class);
                        startActivity(intent);
                    } else if (_sipstack.getLineManager().getOutgoingCall() != null) {
                        Toast toast = Toast.makeText(parent,
                                R.string.you_already_have_an_outgoing_ringing_call,
                                Toast.LENGTH_SHORT);
                        toast.show();
                    } else if (_sipstack.getLineManager().getIncomingCall() != null) {
                        Toast toast = Toast.makeText(parent,
                                R.string.you_already_have_an_incoming_ringing_call,
                                Toast.LENGTH_SHORT);
                        toast.show();
                    } else if (_sipstack.isMaxCallReached()) {
                        Toast toast = Toast.makeText(parent,
                                R.string.sorry_license_call_limit_is_reached,
                                Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        // A null result from makeCall means no call started, and the toast shown
                        // then depends on status and registration mode.
                        if (_sipstack.makeCall(destUri) != null) {
                            _sipstack.unsetListener((MainActivity) parent);
                            Intent intent = new Intent(parent, CallActivity.class);
                            startActivity(intent);
                        } else if (_sipstack.getStatus() <= SipStackWrapper.REGISTERING
                                && _sipstack.getRegistrationMode() != JSC_Config.REG_PTTOPT) {
                            Toast toast = Toast.makeText(parent, R.string.cant_call_in_this_state,
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            Toast toast = Toast.makeText(parent, R.string.sip_stack_error,
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }
            }
        });
        
        // the erase button
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.button_erase);
        imageButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Removes only the last character; on an empty field nothing changes.
                Editable editable = _editText_number.getText();
                int len = editable.length();

                if (len > 0) {
                    editable.delete(len - 1, len);
                    // Setting the edited text back refreshes the field with the shortened number.
                    _editText_number.setText(editable);
                }
            }
        });
        imageButton.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                // A long press clears the whole number.
                _editText_number.setText(null);
                return false;
            }
        });
        
        _layoutBottom = (LinearLayout) view.findViewById(R.id.layoutDialpadBottom);

        // the register button
        _button_reg = (ImageButton) view.findViewById(R.id.button_reg);
        _button_reg.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // In peer-to-peer mode there is no registration to toggle, so the button only
                // shows registration info.
                if (_sipstack.getRegistrationMode() == JSC_Config.REG_PTTOPT) { /* PEER-TO-PEER MODE */
                    ((MainActivity) parent).displayRegInfo();
                } else {
                    synchronized (SipStackWrapper.DATA_LOCK) {
                        int status = _sipstack.getStatus();
                        // REGISTERED and REGISTERING both show the trying-off icon at once and
                        // unregister, IDLE starts registration, and any other status such as
                        // INCALL does nothing.
                        if (status == SipStackWrapper.REGISTERED) { // registered
                            _button_reg.setImageResource(R.drawable.enreg_tryoff);
                            _sipstack.unregister();
                        } else if (status == SipStackWrapper.IDLE) { // not registered
                            _sipstack.register();
                        } else if (status == SipStackWrapper.REGISTERING) { // registering
                            _button_reg.setImageResource(R.drawable.enreg_tryoff);
                            _sipstack.unregister();
                        }
                    }
                }
            }
        });

        _button_reg.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ((MainActivity) parent).displayRegInfo();
                // Returning true consumes the long press, so the click handler does not also
                // toggle registration.
                return true;
            }
        });
        
        // the missed call led
        _layoutLedMissed = view.findViewById(R.id.layoutLedMissed);
        Button btnMissed = (Button) view.findViewById(R.id.btnMissed);
        btnMissed.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The missed-call LED only switches to phone mode and opens history when there is
                // a new missed call; otherwise a toast says there is none.
                if (CallHistory.hasNewMissedCall()) {
                    ((MainActivity)getActivity()).setCallMode(MainActivity.CM_PHONE);
                    ((MainActivity) parent).getHomeTabFragment().gotoHistoryView();
                } else {
                    Toast toast = Toast.makeText(getActivity(), R.string.no_new_missed_call,
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        // Assigned here, after the listeners are set but before any of them can be clicked.
        _sipstack = SipStackWrapper.getInstance();
        
        // the message waiting indication status
        _layoutLedMwi = view.findViewById(R.id.layoutLedMwi);
        Button btnMwi = (Button) view.findViewById(R.id.btnMwi);
        btnMwi.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // New stored messages or a voice message waiting indication from the stack both
                // count as something to open.
                if (MessageHistory.getNbNewMessage() > 0 ||
                        (_sipstack != null && _sipstack.getCurrentVMWI())) {
                    ((MainActivity)getActivity()).setCallMode(MainActivity.CM_MESSAGE);
                    ((MainActivity) parent).getHomeTabFragment().gotoMessageHistoryView();
                } else {
                    Toast toast = Toast.makeText(getActivity(), R.string.no_new_message,
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        // The identity line shows the alias from MainActivity.
        if (_sipstack != null) {
            String uri = MainActivity.getMyAlias();
            TextView id = (TextView) view.findViewById(R.id.editIdentity);
            id.setText(uri);
        }

        return view;
    }

    @Override
    public void onResume() {
    	super.onResume();
		// Icons and call enablement are redrawn from the current status, and the number field
		// starts empty on every resume.
		onStatusChange(_sipstack.getStatus()); 
		_editText_number.setText("");
		_editText_number.setCursorVisible(false);
    	
        // Screens under 400 high get a bottom bar 40 high; requestLayout applies the changed
        // height.
        if (MainActivity.getScreenHeight() < 400) {
            _layoutBottom.getLayoutParams().height = 40;
            _layoutBottom.requestLayout();
        }
        
        // The arrow of an earlier resume is taken away, so one at most is shown, and only in a call
        if (_arrow != null) _layoutBottom.removeView(_arrow);

        //remove status line if outgoing/incoming call from call list
        if ( _sipstack.getStatus() == SipStackWrapper.INCALL ) { 
            // During a call both LED areas are hidden to make room for the arrow.
            _layoutLedMissed.setVisibility(View.GONE);
            _layoutLedMwi.setVisibility(View.GONE);
    		
    		LinearLayout bottomLayout = (LinearLayout) getActivity().findViewById(R.id.layoutDialpadBottom);
    		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    		// Weight 0.17 sizes the arrow within the bar, and index 0 places it first.
    		layoutParams.weight = 0.17f;
    		ImageButton arrow = new ImageButton(AppContext.get());
    		arrow.setLayoutParams(layoutParams);
    		arrow.setImageResource(R.drawable.linesr_ico);
    		arrow.setBackgroundResource(R.drawable.button_selector);
    		bottomLayout.addView(arrow, 0);
    		_arrow = arrow;
    		
    		arrow.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	Intent intent;
					// The arrow opens CallActivity when CallFragment reports a right fragment,
					// otherwise ManagerActivity.
					if (CallFragment.hasRightFrag())
						intent = new Intent(AppContext.get(), CallActivity.class);
					else
						intent = new Intent(AppContext.get(), ManagerActivity.class);
					startActivity(intent);
                }
    		});
        } else
            ((MainActivity) getActivity()).processLeds();
    }

    /**
     * Adds one character at the end of the number and keeps the cursor hidden.
     */
    private void onKeypadEvent(char key) {
        _editText_number.append(String.valueOf(key));
        _editText_number.setCursorVisible(false);
    }

    /**
     * Maps a stack status to the register icon and to whether the call button is enabled.
     */
    protected void onStatusChange(int status) {
        if (_button_call == null) {
            // the view is not created yet; just return
            return;
        }

        // REGISTERED and INCALL share a case; a status not listed leaves both buttons as they are.
        switch (status) {
            case SipStackWrapper.REGISTERED: // registered
            case SipStackWrapper.INCALL:
                _button_reg.setImageResource(R.drawable.enreg_on);
                _button_call.setEnabled(true);
                break;
            case SipStackWrapper.REGISTERING: // registering
                _button_reg.setImageResource(R.drawable.enreg_try);
                _button_call.setEnabled(false);
                break;
            case SipStackWrapper.IDLE: // not registered
                // When idle in peer-to-peer mode calling is allowed without registration, so the
                // call button stays enabled.
                if (_sipstack.getRegistrationMode() == JSC_Config.REG_PTTOPT) {
                    _button_reg.setImageResource(R.drawable.pt2pt);
                    _button_call.setEnabled(true);
                } else {
                    _button_reg.setImageResource(R.drawable.enreg_off);
                    _button_call.setEnabled(false);
                }
                break;
        }
    }
}
