/*
 * Shows and edits a user's "pa" settings held on a message server over hand-built HTTP GET
 * requests. On creation it asks for the current settings with op=pa, using the stored login and
 * password. The apply button sends op=paapply with the form values and the SID from the last
 * reply. Each request goes through send, which opens a new HttpSession. On a successful connect,
 * connectCallBackResult starts the receive thread and writes the saved request. Incoming chunks
 * collect in _sbuf until one contains "Status=". The reply's key=value lines are then parsed, and
 * the form is refilled on the UI thread.
 */
package com.melvotra.wizin.base.m5000;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.m5000.http.HttpSession;
import com.melvotra.wizin.base.ui.MainActivity;

import java.util.StringTokenizer;

public class PaFragment extends Fragment {
	
	private TextView _txt_userval 	= null;
	private TextView _txt_phoneval	= null;
	private Spinner _spinner_paenabled	= null;
	private CheckBox _check_pamsg 	= null;
	private CheckBox _check_pacell	= null;
	private CheckBox _check_paassist	= null;
	private CheckBox _check_pacollab 	= null;
	private CheckBox _check_paboss	= null;
	private CheckBox _check_paoper	= null;
	private EditText _txt_pacellnb	= null;
	private EditText _txt_paassistnb	= null;
	private EditText _txt_pacollabnb	= null;
	private EditText _txt_pabossnb	= null;
	
	/**
	 * The session, response buffer and pending request are replaced on every send, so only the
	 * latest request is tracked.
	 */
	private HttpSession _session	= null;
	/**
	 * Set only from the SID line of the latest parsed reply; it is cleared before each parse and
	 * then sent back with paapply.
	 */
	private String _sid 			= null;
	private StringBuffer _sbuf		= null;
    private String _stringToSend 	= null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		// inflate the layout description
		View view = inflater.inflate(R.layout.m5000_pa_fragment, container, false);
        
		// define buttons (click listeners)
  		ImageButton button = (ImageButton) view.findViewById(R.id.button_sms);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The host activity is finished before MainActivity starts, so this screen is not
				// left underneath it.
				getActivity().finish();
				Intent myIntent = new Intent(getActivity().getApplicationContext(), MainActivity.class);
				myIntent.putExtra("bmode", 257); // start in 'SMS texting' mode
				startActivity(myIntent);
			}
		});
		button = (ImageButton) view.findViewById(R.id.button_msg);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onKeyBack();
			}
		});
		button = (ImageButton) view.findViewById(R.id.button_pa);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String stringToSend = new String("GET /smartphone?op=pa"
						+ "&uid=" + MainActivity.getMsgLogin()
						+ "&pwd=" + Uri.encode(MainActivity.getMsgPwd())
						+ " HTTP/1.1\r\n" );
				send(stringToSend);
			}
		});

		// create the view elements
		_txt_userval 	= (TextView) view.findViewById(R.id.txt_userval2);
		_txt_phoneval	= (TextView) view.findViewById(R.id.txt_phoneval2);
		_spinner_paenabled	= (Spinner) view.findViewById(R.id.spinner_paenabled);
		// With an ArrayAdapter the selected item id equals its position, which the apply request
		// and the reply handler both rely on: position 1 maps to ena=1.
		ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(
				getActivity(), R.array.Disabled_enabled, R.layout.spinner_item);
		adapter1.setDropDownViewResource(R.layout.spinner_item);
		_spinner_paenabled.setAdapter(adapter1);		
		_check_pamsg 	= (CheckBox) view.findViewById(R.id.check_pamsg);
		_check_pacell	= (CheckBox) view.findViewById(R.id.check_pacell);
		_check_paassist	= (CheckBox) view.findViewById(R.id.check_paassist);
		_check_pacollab	= (CheckBox) view.findViewById(R.id.check_pacollab);
		_check_paboss	= (CheckBox) view.findViewById(R.id.check_paboss);
		_check_paoper	= (CheckBox) view.findViewById(R.id.check_paoper);
		_txt_pacellnb	= (EditText) view.findViewById(R.id.txt_pacellnb);
		_txt_paassistnb	= (EditText) view.findViewById(R.id.txt_paassistnb);
		_txt_pacollabnb	= (EditText) view.findViewById(R.id.txt_pacollabnb);
		_txt_pabossnb	= (EditText) view.findViewById(R.id.txt_pabossnb);

		Button applyButton = (Button) view.findViewById(R.id.button_apapply);
		applyButton.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View view) {
				// Flags are only appended when set, so unchecked boxes send nothing. Each number
				// field that exists is always sent, Uri-encoded, even when empty ("&celNb=").
				String stringToSend = new String("GET /smartphone?op=paapply"
							+ "&uid=" + _txt_userval.getText()
							+ "&SID=" + _sid
							+ "&e164=" + _txt_phoneval.getText()
							+ (_spinner_paenabled.getSelectedItemId() == 1 ? "&ena=1" : "")
							+ (_check_pamsg.isChecked() ? "&msg=1" : "")
							+ (_check_pacell.isChecked() ? "&cel=1" : "")
							+ (_check_paassist.isChecked() ? "&ass=1" : "")
							+ (_check_pacollab.isChecked() ? "&col=1" : "")
							+ (_check_paboss.isChecked() ? "&bos=1" : "")
							+ (_check_paoper.isChecked() ? "&oper=1" : "")
							+ (_txt_pacellnb != null ? ("&celNb=" + Uri.encode(_txt_pacellnb.getText().toString())) : "")
							+ (_txt_paassistnb != null ? ("&assNb=" + Uri.encode(_txt_paassistnb.getText().toString())) : "")
							+ (_txt_pacollabnb != null ? ("&colNb=" + Uri.encode(_txt_pacollabnb.getText().toString())) : "")
							+ (_txt_pabossnb != null ? ("&bosNb=" + Uri.encode(_txt_pabossnb.getText().toString())) : "")
							+ " HTTP/1.1\r\n"
							);
				send(stringToSend);
			} } );
		
		// send GET command ("op=pa") to server
		send("GET /smartphone?op=pa"
					+ "&uid=" + MainActivity.getMsgLogin()
					+ "&pwd=" + Uri.encode(MainActivity.getMsgPwd())
					+ " HTTP/1.1\r\n" );

		return view;
	}
	
    private void send(String stringToSend) {
    	
    	// Passing the fragment lets the session call back into connectCallBackResult and
    	// processReceivedPacket.
    	_session 	= new HttpSession(this); 	// set the fragment link
    	// A fresh buffer per request keeps data from an earlier reply out of the next parse.
    	_sbuf 		= new StringBuffer(20000); 	// create a string buffer for response
        // Kept until the connection result arrives, because the request can only be written once
        // the session is open.
        _stringToSend = stringToSend;
    	_session.open(MainActivity.getMsgServerAddr(), MainActivity.getMsgServerPort());
    }
    
	/**
	 * Status 0 means the connection opened; any other value only shows a failure toast, and the
	 * saved request is never sent.
	 */
	public void connectCallBackResult(int status) {
		
		if (status == 0) {
        	_session.start(); // start receive thread
            // Gives the just-started receive thread 100 ms before the request is written.
            MainActivity.pause(100);	// pause 100 msec
            if (_stringToSend != null) {
            	byte[] byteChunks = _stringToSend.getBytes();
            	_session.send(byteChunks);
            }
        }
        else {
        	// The toast is posted through runOnUiThread, and skipped when the fragment is no
        	// longer attached to an activity.
        	final Activity activity = getActivity();
        	if (activity != null) {
	        	activity.runOnUiThread(new Runnable() {
		    		public void run() {
		    			Toast.makeText(activity, R.string.server_connection_failed, Toast.LENGTH_LONG).show();
			    	} 
		    	});  
           	}
        }
	}
	
	public void processReceivedPacket(byte[] byteChunks, final int length) {

		// Each chunk is decoded with the platform default charset before being appended.
		String str = new String(byteChunks, 0, length);
		_sbuf.append(str);
		// The reply is treated as complete once a chunk containing "Status=" arrives; the whole
		// buffer so far is then parsed.
		if (str.contains("Status=")) {
			processReceivedData(_sbuf.toString());
		}
	}
	
	private void processReceivedData(String str) {
		
		// StringTokenizer treats CR and LF each as a delimiter, so CRLF pairs and blank lines
		// produce no empty tokens.
		StringTokenizer tok = new StringTokenizer(str,"\r\n");
		String hline, key, data, status = "", userval = null, phoneval = null;
		String pacellnbval = null, paassistnbval = null, pacollabnbval = null, pabossnbval = null;
		boolean paenabledlval = false, pamsgval = false, pacellval = false, paassistval = false;
		boolean pacollabval = false, pabossval = false, paoperval = false;
		
		_sid = null;

		while (tok.hasMoreElements()) {
			hline = tok.nextToken();
			int equalCharIndex = hline.indexOf('=');
			if (equalCharIndex == -1) continue; // skip lines without equal char '='
			// Splitting is at the first '=', so "PaCellNb=12=3" gives key "PaCellNb" and value
			// "12=3".
			key 	= hline.substring(0, equalCharIndex);
			data 	= hline.substring(equalCharIndex+1);
			// Unknown keys are ignored. A repeated text key keeps its last value, while a flag
			// becomes true if any of its lines is exactly "1".
			switch (key) {
				case "SID" 			:	_sid 		= data;		break;
				case "Status"		:	status = data;			break;
				case "User"			:	userval 		= data;	break;
				case "Phone"		:	phoneval 		= data;	break;
				case "PaEnabled"	:	if (data.equals("1")) paenabledlval = true;		break;
				case "PaMsg"		:	if (data.equals("1")) pamsgval = true;			break;
				case "PaCell"		:	if (data.equals("1")) pacellval = true;			break;
				case "PaAssist"		:	if (data.equals("1")) paassistval = true;		break;
				case "PaCollab"		:	if (data.equals("1")) pacollabval = true;		break;
				case "PaBoss"		:	if (data.equals("1")) pabossval = true;			break;
				case "PaOper"		:	if (data.equals("1")) paoperval = true;			break;
				case "PaCellNb"		:	pacellnbval = data;		break;
				case "PaAssistNb"	:	paassistnbval = data;	break;		
				case "PaCollabNb"	:	pacollabnbval = data;	break;
				case "PaBossNb"		:	pabossnbval = data;		break;
			}
		}	
		
		// The parsed values are copied into finals so the Runnable posted to the UI thread can
		// read them.
		final String statusf = status;

		final String userf 		= userval;
		final String phonef 	= phoneval;
		final boolean paEnabledf = paenabledlval;
		final boolean paMsgf 	= pamsgval;
		final boolean paCellf 	= pacellval;
		final boolean paAssistf = paassistval;
		final boolean paCollabf = pacollabval;
		final boolean paBossf 	= pabossval;
		final boolean paOperf 	= paoperval;
		final String paCellNbf 	= pacellnbval;
		final String paAssistNbf = paassistnbval;
		final String paCollabNbf = pacollabnbval;
		final String paBossNbf 	= pabossnbval;

		final Activity ctx = getActivity();
   		if (ctx != null) {
   			ctx.runOnUiThread(new Runnable() {
   					public void run() {
   						// A reply without an SID line counts as a session error, just like
   						// Status=error, and leaves the form untouched.
   						if (_sid == null || statusf.equals("error")) {
   							Toast.makeText(ctx, R.string.session_error, Toast.LENGTH_LONG).show();
						} 
						else {
							// update the view content
							_txt_userval.setText(userf);
							_txt_phoneval.setText(phonef);
							_spinner_paenabled.setSelection(paEnabledf ? 1 : 0);
							_check_pamsg.setChecked(paMsgf);
							_check_pacell.setChecked(paCellf);
							_txt_pacellnb.setText(paCellNbf);
							_check_paassist.setChecked(paAssistf);
							_txt_paassistnb.setText(paAssistNbf);
							_check_pacollab.setChecked(paCollabf);
							_txt_pacollabnb.setText(paCollabNbf);
							_check_paboss.setChecked(paBossf);
							_txt_pabossnb.setText(paBossNbf);
							_check_paoper.setChecked(paOperf);
							// Any other status still refreshes the form, but only "success" adds
							// the confirmation toast.
							if (statusf.equals("success")) {
								Toast.makeText(ctx, R.string.update_sucessful, Toast.LENGTH_SHORT).show();
							}
						}
   					}							
   			});   					
   		}
	}
	
	public void onKeyBack() {  					// 'Back' touch command from MsgActivity

		// On tablets the fragment in the msg_fragment container is replaced in place by a new
		// MsgFragment. Otherwise this activity is finished and MsgActivity is started.
		if (MainActivity.isTablet()) { 						// keep existing activity

			FragmentManager fragmentManager = getFragmentManager();
			if (fragmentManager != null) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();			
				MsgFragment newMsgFr = new MsgFragment();
				
				transaction.replace(R.id.msg_fragment, newMsgFr);
				transaction.commit();			
			}	
		} else { 								// destroy existing activity
			getActivity().finish();
			Intent myIntent = new Intent(getActivity().getApplicationContext(), MsgActivity.class);
			startActivity(myIntent);
		}
	}
}
