/*
 * Fetches the voice message list from the message server and shows it, deletes an entry on long
 * click, and downloads an entry as a wave file on click before handing it to the player. Every
 * request goes through send(), which opens a new HttpSession. The session calls
 * connectCallBackResult() to send the stored request, then feeds processReceivedPacket() from its
 * own thread. Text replies accumulate until a 'Status=' packet is parsed, which sets the SID that
 * delete and download requests carry. An octet-stream header switches the session to binary mode,
 * and the following bytes are written to _filepath until the announced length arrives.
 */
package com.melvotra.wizin.base.m5000;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.m5000.http.HttpSession;
import com.melvotra.wizin.base.ui.MainActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Voice message list management, hosted by {MsgActivity}.
 */
public class MsgFragment extends Fragment {
    private static final String  TAG = "MsgFragment";

    private ImageButton  _btn_sms = null; // SMS button
    private ImageButton  _btn_msg = null; // MSG button
    private ImageButton  _btn_pa = null; // PA button
    private TextView     _txt_userval = null;
    private TextView     _txt_phoneval = null;
    private TextView     _txt_nbnewmsgval = null;
    private TextView     _txt_nboldmsgval = null;
    private ListView     _listmsg = null;
    /**
     * Replaced on every send(); the callbacks read whichever session was opened last.
     */
    private HttpSession  _session = null;
    /**
     * Session id taken from the list reply and appended to delete and download requests; it is
     * cleared at each parse and stays null if the reply had none.
     */
    private String       _sid = null;
    private MsgListAdapter _adap = null;
    /**
     * Collects the text packets of the current reply; send() recreates it, so text from an earlier
     * reply does not reach the next parse.
     */
    private StringBuffer _sbuf = null;
    /**
     * The download progress dialog; processReceivedPacket() also checks whether it exists to
     * decide whether a login page should be reported as a session error.
     */
    private ProgressDialog _pDialog = null;
    private ProgressBar    _pbar = null;
    /**
     * Opened by listenWave() on _filepath; closed on completion, on a connection failure or on a
     * login page during a download.
     */
    private BufferedOutputStream _writer = null;
    private String  _filepath = null;
    /**
     * Holds the request until connectCallBackResult() can write it on the opened connection.
     */
    private String _stringToSend = null;
    private String  _user = null;
    private String  _phone = null;
    /**
     * Raw NewMsg and OldMsg values in reply order, handed to MsgListAdapter.
     */
    private ArrayList<String> _newMsgList = new ArrayList<String>();
    private ArrayList<String> _oldMsgList = new ArrayList<String>();
    /**
     * An error kept while the fragment is not resumed; onResume() shows it and clears it.
     */
    private String _errorToDisplay = null;
    /**
     * Set by any text packet; the 12-second watchdog in requestMsgList() reports a timeout only
     * while this is still false.
     */
    private boolean _sessionReply = false;
    /**
     * Set by cancelling the dialog; the transfer still runs to the end, but the finished file is
     * not opened in the player.
     */
    private boolean _cancelDownload = false;

    /**
     * Static so that MsgActivity can reset it; the list position of the entry being deleted or
     * downloaded, read again when the download completes.
     */
    protected static int _downloadIdx = -1; // -1=None, or list index position
    /**
     * Static alias-to-name cache shared by every MsgEntry; the value '?' marks an alias with no
     * matching contact.
     */
    private static Hashtable<String,String>  _contactCache = new Hashtable<>(); // Contacts cache


    // Audio output settings used while downloading a wave message
    final int OUTPUT = AudioManager.STREAM_MUSIC;
    final int CHANNEL_OUT = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    final int SAMPLING_RATE = 8000;
    final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Minimum streaming buffer size for 8000 Hz mono 16-bit PCM, used when listenWave() creates
     * _at.
     */
    int _speakerBufferSize = AudioTrack.getMinBufferSize(SAMPLING_RATE, CHANNEL_OUT, ENCODING);
    /**
     * Created and started by listenWave(), and stopped when the download completes.
     */
    AudioTrack _at = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create fragment view
        View view = inflater.inflate(R.layout.m5000_msg_fragment, container, false);

        _btn_sms = (ImageButton) view.findViewById(R.id.button_sms);
        // The SMS button leaves this screen the same way the back key does.
        _btn_sms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onKeyBack();
            }
        });

        _btn_msg = (ImageButton) view.findViewById(R.id.button_msg);
        _btn_msg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), MsgActivity.class);
                startActivity(intent);
            }
        });

        _btn_pa = (ImageButton) view.findViewById(R.id.button_pa);
        _btn_pa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On tablets the PA screen replaces this fragment in the same container; on phones
                // it opens as a separate activity.
                if (MainActivity.isTablet()) {
                    FragmentManager fm = getFragmentManager();
                    if (fm != null) {
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.replace(R.id.msg_fragment, new PaFragment());
                        transaction.commit();
                    }
                }
                else {
                    Intent intent = new Intent(getActivity().getApplicationContext(), PaActivity.class);
                    startActivity(intent);
                }
            }
        });

        _txt_userval = (TextView) view.findViewById(R.id.txt_userval);
        _txt_phoneval = (TextView) view.findViewById(R.id.txt_phoneval);
        _txt_nbnewmsgval = (TextView) view.findViewById(R.id.txt_nbnewmsgval);
        _txt_nboldmsgval = (TextView) view.findViewById(R.id.txt_nboldmsgval);
        _listmsg = (ListView) view.findViewById(R.id.msg_list);

        _listmsg.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
                _downloadIdx = pos;

                // The server file name is the time with its separators dropped, then the alias and
                // the message state. For example, time 'YYYY-MM-DD hh:mm:ss' and alias 'A' on a
                // new message give 'YYYYMMDDhhmmss_A_.new.wav'. This assumes separators at
                // positions 4, 7, 10, 13 and 16.
                MsgEntry entry = (MsgEntry)_adap.getItem(_downloadIdx);
                // Build server wave file name
                final String originFile = entry.getTime().substring(0,4) + entry.getTime().substring(5,7) + entry.getTime().substring(8,10)
                        + entry.getTime().substring(11,13) + entry.getTime().substring(14,16) + entry.getTime().substring(17)
                        + "_" + entry.getAlias() + "_." + ((entry.getType() == MsgListAdapter.MSG_NEW) ? "new" : "old") + ".wav";
                // Only the Yes button sends the delete request; No closes the dialog and does
                // nothing.
                AlertDialog.Builder   builder = new AlertDialog.Builder (getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(R.string.delete_voice_mail);
                builder.setMessage(getString(R.string.do_you_confirm_suppr_vm) + " '" + entry.getDisplay() + " " + getString(R.string.at) +" " + entry.getTime() + "' ?");
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // connectCallBackResult() asks for the list again once this request is sent
                        send("GET /delMsg&" + MainActivity.getMsgLogin() + "&" + originFile + "&SID=" + _sid + " HTTP/1.1\r\n");
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                });

                AlertDialog   alert = builder.create();
                alert.setIcon(android.R.drawable.ic_dialog_alert);
                alert.show();
                return true;
            }
        });

        _listmsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView <?> adapter, View view, int pos, long id) {
                _downloadIdx = pos;

                // With no adapter the list reply has not been parsed yet, so there is nothing to
                // download.
                if (_adap == null)
                    return;
                _adap.notifyDataSetChanged();

                // Uses the same file name rule as the delete request built on long click.
                MsgEntry entry = (MsgEntry) _adap.getItem(_downloadIdx);
                // Build server wave file name
                final String originFile = entry.getTime().substring(0, 4) + entry.getTime().substring(5, 7) + entry.getTime().substring(8, 10)
                        + entry.getTime().substring(11, 13) + entry.getTime().substring(14, 16) + entry.getTime().substring(17)
                        + "_" + entry.getAlias() + "_." + ((entry.getType() == MsgListAdapter.MSG_NEW) ? "new" : "old") + ".wav";

                // Disable controls while downloading
                _listmsg.setEnabled(false);
                // The controls stay disabled until the download completes or displayToastError()
                // or onResume() re-enables them.
                _btn_sms.setEnabled(false);
                _btn_msg.setEnabled(false);
                _btn_pa.setEnabled(false);

                listenWave(originFile);
            }
        });

        _pbar = (ProgressBar) view.findViewById(R.id.progressBar2);

        // Every download overwrites the same tmp.wav in app-private storage; the list request then
        // starts as soon as the view is built.
        _filepath = new ContextWrapper(getActivity().getApplicationContext()).getFilesDir().getAbsolutePath() + File.separator + "tmp.wav";

        // Do GET request
        requestMsgList();

        return view;
    }

    /**
     * Opens the target file first; if that fails, a toast is shown and no request is sent.
     * Otherwise it shows the progress dialog, starts the AudioTrack and sends the download
     * request, whose reply processReceivedPacket() writes to the file.
     */
    private void listenWave(String originFile) {
        File file = new File(_filepath);

        try {
            _writer = new BufferedOutputStream(new FileOutputStream(file));
        }
        catch(Exception ex) {
            displayToastError("Error " + ex, false, _pDialog, _pbar);
            return;
        }

        createMsgDownloadProgressDialog();

        _at = new AudioTrack(OUTPUT, SAMPLING_RATE, CHANNEL_OUT, ENCODING, _speakerBufferSize, AudioTrack.MODE_STREAM );
        _at.play();
        send("GET /dnldWave&" + MainActivity.getMsgLogin() + "&" + originFile + "&SID=" + _sid
                + " HTTP/1.1\r\n");
    }

    /**
     * Sends the list request, with the password URI-encoded and the login as it is. It then starts
     * a watchdog thread that reports a server timeout if no text packet arrives within 12 seconds.
     */
    public void  requestMsgList() {
        if (_pbar != null)
            _pbar.setVisibility(View.VISIBLE);  // Report wait for download

        // Send GET request
        send("GET /smartphone?op=msg&uid=" + MainActivity.getMsgLogin() + "&pwd=" + Uri.encode(MainActivity.getMsgPwd())  + " HTTP/1.1\r\n");

        // In case of no response, send error and do nothing
        Thread webthread = new Thread() {
            public void run() {
                // The flag is reset when the thread starts and checked again after the sleep.
                _sessionReply = false;
                try {
                    Thread.sleep(12000L);
                } catch (Exception e) {
                    Log.v(TAG, "Thread sleep exception : " + e);
                }
                // A null application context means AppContext.onInit() has not run, and no timeout
                // is reported.
                Context ctx = AppContext.get();
                if (!_sessionReply && ctx != null) {
                    String            msg = null;

                    try {
                        // getString() throws if the fragment is no longer attached, which leaves
                        // msg null and skips the toast.
                        msg = getString( R.string.server_connection_timeout);
                    } catch (Exception e) {
                            System.out.println("requestMsgList !!!!!!!!!!! e=" + e);
                    }

                    if ( msg != null ) {
                        displayToastError( msg, true, _pDialog, _pbar);
                    }
                }
            }
        };
        webthread.start();
    }

    /**
     * Reverses the disabling done before a download starts.
     */
    private void enableControls() {
        _listmsg.setEnabled(true);
        _btn_sms.setEnabled(true);
        _btn_msg.setEnabled(true);
        _btn_pa.setEnabled(true);
    }

    //
    // Send a request (GET typically) to the http server
    //
    private void send(String stringToSend) {
        // Open session (will call back connectCallBackResult())
        _session = new HttpSession( this );
        // A fresh buffer per request keeps earlier replies out of the next parse; 20000 is only
        // the starting capacity.
        _sbuf = new StringBuffer(20000);
        // Store string to allow connectCallBackResult() send it
        _stringToSend = stringToSend;
        _session.open(MainActivity.getMsgServerAddr(), MainActivity.getMsgServerPort());
    }


    /**
     * Separated thread socket connection callback
     * @param status   0=OK, otherwise connection error
     */
    public void connectCallBackResult(int status) {
        // Runs on the session's connection thread. It starts the session, waits 100 ms, then sends
        // the stored request as bytes in the platform default charset.
        if (status == 0) {
                _session.start();
                MainActivity.pause(100);
                if (_stringToSend != null) {
                    byte[] data = _stringToSend.getBytes();
                    _session.send(data);
                    if (_stringToSend.startsWith("GET /delMsg")) {  // Give the box half a second to delete, then reload the list
                        MainActivity.pause(500);
                        // getActivity() is null once the fragment is detached, and then the list
                        // reload is dropped.
                        final Activity act = getActivity();
                        if (act != null)
                            act.runOnUiThread(new Runnable() { public void run() { requestMsgList(); } });
                    }
                }
        }
        // Any non-zero status reports the failure and closes a writer left open by listenWave();
        // the close runs only if the message string could be read.
        if (status != 0) {
            String            msg = null;

            try {
                msg = getString( R.string.server_connection_failed);
            } catch (Exception e) {
                    System.out.println("connectCBkResult !!!!!!!!!!! e=" + e);
            }

            if ( msg != null ) {
                displayToastError( msg, true, _pDialog, _pbar);

                //
                // Close stream writer opened by MsgFragment.listenWave()
                //
                try {
                    if ( _writer != null )
                        _writer.close();
                } catch (Exception ex) {
                    Log.d(TAG, "Closing server connection error=" + ex);
                }
            }
        }
    }

    /**
     * Reception of data callback (separated thread context). Text replies are accumulated and parsed,
     * binary replies are written to the wave file.
     *
     * @param data  A received packet of byte array
     * @param len   Length of received data
     */

    public void processReceivedPacket( byte[] data, int len ) {
        // In text mode, any text packet marks the server as having replied, which stops the
        // watchdog's timeout.
        if (! _session.isTransferModeBinary()) {
            _sessionReply = true;
            String dstring = new String(data, 0, len);
            if ( dstring.contains("octet-stream") ) {     // Start of binary data transmission
                // i moves past 'Content-length: ' (16 characters), and j is the length of the
                // number up to '\r'. binOffset assumes this line ends the header. For example,
                // with the header starting at 100 and '5000\r\n\r\n' following, i is 116, j is 4
                // and binOffset is 124, so a 1024-byte packet leaves 900 wave bytes.
                int i = dstring.indexOf( "Content-length: " );
                // A header packet without Content-length is ignored and the session stays in text
                // mode.
                if ( i > 0 ) {
                    i += 16;
                    String tmp = dstring.substring( i );
                    int j = tmp.indexOf( "\r" );

                    int     binOffset = i + j + 4;  // Get binary offset (header length + 4 characters for "\r\n\r\n")
                    String s = tmp.substring( 0, j );
                    try {
                        _session.setBinarySize(Long.parseLong(s));
                        // The cast binds before the division, so the maximum is the size in whole
                        // KB; 5000 bytes gives 4.
                        if (_pDialog != null)
                            _pDialog.setMax( (int)_session.getBinarySize()/1024 );
                    } catch(Exception ex) {
                        // A length that does not parse drops the packet and leaves the session in
                        // text mode.
                        return;
                    }

                    _session.setTransferModeBinary();  // Set transfer mode as binary
                    len = len - binOffset;          // Substract len from binary offset size (offset value)
                    if (len <= 0)                   // Do nothing if no more data
                        return;
                    // Moves the body to the start of data so that the binary branch below writes
                    // from offset 0.
                    System.arraycopy( data, binOffset, data, 0, len);
                }
            } else {  // String data packet
                _sbuf.append(dstring);
                // The list is parsed only when a packet containing 'Status=' arrives, using
                // everything collected so far.
                if ( dstring.contains("Status=") ) {  // Administrative datas
                    processReceivedData(_sbuf.toString());
                    return;
                }
                else if ( dstring.contains(">Login :<") ) {
                    if ( _pDialog != null ) {
                        try {
                            _writer.close();
                        } catch (Exception ex) {
                                Log.d(TAG, "Closing session error=" + ex);
                        }
                        displayToastError( getString( R.string.session_error ), true, _pDialog, _pbar);
                    }
                    return;
                }

            }
        }

        // Also reached directly from the header packet once the mode has been switched above, so
        // body bytes in that packet are written too.
        if ( _session.isTransferModeBinary() ) { // Binary mode

            //
            // Download binary wave stream, then Play it
            //
            try {
                // Write errors are only logged; the position still advances, so the download can
                // still reach its end.
                _writer.write( data, 0, len);
            } catch (Exception ex) {
                Log.d(TAG, "Writing socket error=" + ex);
            }

            _session.setBinaryPos(_session.getBinaryPos() + len);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    _pDialog.setProgress((int)_session.getBinaryPos() / 1024);
                }
            });

            // The download is complete once the received bytes reach the announced size; closing
            // and dismissing are posted to the UI thread.
            if ( _session.getBinaryPos() >= _session.getBinarySize()) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            _writer.close();
                            _at.stop();
                        } catch (Exception ex) {
                                    Log.d(TAG, "Closing session error=" + ex);
                        }

                        if ( _pDialog != null )
                            _pDialog.dismiss();

                        // Reenable all left parameters
                        enableControls();
                    }
                });

                // A cancelled download is closed like a finished one but is not played; the flag
                // is reset for the next download.
                if (_cancelDownload) {
                    _cancelDownload = false;
                    return;
                }

                Activity act = getActivity();
                // _downloadIdx still holds the clicked position. The data is stored in the host
                // activity, which this cast requires to be a MsgActivity.
                MsgEntry  entry = (MsgEntry) _adap.getItem(_downloadIdx);
                ((MsgActivity)act).setSelectedDatas(_filepath,entry.getTime(), entry.getDisplay(), entry.getDuration());

                // Tablets show the player in a second pane; phones start an activity that receives
                // the same data as intent extras.
                if (MainActivity.isTablet()) {
                    FragmentManager fm = getFragmentManager();
                    if (fm != null) {
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.replace(R.id.playmsg_fragment, new PlayMsgFragment());
                        transaction.commit();
                    }
                }
                else {
                    // Launch PlayMsgActivity
                    Intent intent = new Intent(getActivity().getApplicationContext(), PlayMsgActivity.class);
                    intent.putExtra("mfile", _filepath);
                    intent.putExtra("mtime", entry.getTime());
                    intent.putExtra("mdisplay", entry.getDisplay());
                    intent.putExtra("mdurat", entry.getDuration());
                    startActivity(intent);
                }
            }
        }
    }


    //
    // Process text incoming data
    //
    private void processReceivedData(String data) {
            // Splits the reply on CR or LF and reads each 'key=value' line at its first '='. Lines
            // without '=' are skipped and unknown keys are ignored; for example, 'NewMsg=x' adds
            // 'x' to the new list.
            StringTokenizer st = new StringTokenizer(data, "\r\n");
            String          field = null;
            String          value = null;
            int               i = 0;

            // The lists and SID are reset so that a new reply replaces the previous one rather
            // than adding to it; User and Phone are only overwritten when present.
            _newMsgList.clear();
            _oldMsgList.clear();
            _sid = null;
            try {
                while ( st.hasMoreElements() ) {
                    field = st.nextToken();
                    i = field.indexOf('=');
                    if ( i == -1 )
                        continue;
                    value = field.substring( i+1 );
                    field = field.substring( 0, i );

                    if ( field.equals("SID") ) {
                        _sid = value;
                    }
                    else if ( field.equals("User") ) {
                        _user = value;
                    }
                    else if ( field.equals("Phone") ) {
                        _phone = value;
                    }
                    else if ( field.equals("NewMsg") ) {
                        _newMsgList.add( value );
                    }
                    else if ( field.equals("OldMsg")) {
                        _oldMsgList.add( value );
                    }
                }  // while enumeration
            }
            catch(Exception ex) {
                Log.d(TAG, "Enumeration parsing error=" + ex);
            }
            // A reply without a SID is a session error, and the adapter already on screen stays.
            if ( _sid == null ) {
                displayToastError( getString( R.string.session_error ), true, _pDialog, _pbar);
                return;
            }
            // The adapter is built on the session thread and attached on the UI thread below.
            _adap = new MsgListAdapter(getActivity(), _newMsgList, _oldMsgList);  // Create adapter

            // Refresh assigned data
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    _txt_userval.setText(_user != null ? _user : "");
                    _txt_phoneval.setText(_phone != null ? _phone : "");
                    String tmps = (_newMsgList != null ? (""+_newMsgList.size()) : "0") + " new";
                    _txt_nbnewmsgval.setText(tmps);
                    tmps = (_oldMsgList != null ? (""+_oldMsgList.size()) : "0") + " old";
                    _txt_nboldmsgval.setText(tmps);
                    _listmsg.setAdapter(_adap);
                    _pbar.setVisibility(View.INVISIBLE);
                }
            });
    }

    //
    // Create Progress dialog
    //
    private void createMsgDownloadProgressDialog() {
        // The maximum stays 0 until the Content-length header arrives, and cancelling only sets
        // _cancelDownload.
        _pDialog = new ProgressDialog(getActivity());
        _pDialog.setMessage( getString( R.string.download_in_progress ) );
        _pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        _pDialog.setMax(0);             // Set 0 Kb max value by default
        _pDialog.setCanceledOnTouchOutside(false);
        // Manage Dialog cancel button
        _pDialog.setOnCancelListener(new ProgressDialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                _cancelDownload = true;
            }
        });
        _pDialog.show();
    }

    public static Hashtable<String,String> getContactCache() { return( _contactCache ); }

    /**
     * When the fragment is resumed, this dismisses the given dialog and bar, re-enables the
     * controls and shows the toast on the UI thread. Otherwise only the message is kept, and a
     * later error overwrites an earlier one. onResume() then uses the fields rather than the
     * widgets passed here.
     */
    public void displayToastError(final String msg, final boolean dispLong, final ProgressDialog pDialog, final ProgressBar pbar)
    {
        if (isResumed()) {
            final Activity act = getActivity();
            if (act == null)
                return;
            try {
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null)
                            pDialog.dismiss();
                        if (pbar != null)
                            pbar.setVisibility(View.INVISIBLE);
                        // Reenable the controls a failed download has left disabled
                        enableControls();
                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception ex) {
                Log.v(TAG, "Fragment Toast exception=" + ex);
            }
        } else
            _errorToDisplay = msg;
    }

    @Override
    public void onResume() {
        // Shows an error that arrived while the fragment was not resumed, with the same cleanup
        // displayToastError() does, then clears it.
        if (_errorToDisplay != null) {
            if (_pDialog != null)
                _pDialog.dismiss();
            if (_pbar != null) {
                _pbar.setVisibility(View.INVISIBLE);
            }
            // Reenable the controls a failed download has left disabled
            enableControls();
            Context context = null;
            Activity act = getActivity();
            System.out.println("4 ctx=" + act);
            if (act != null) {
                context = act.getApplicationContext();
                System.out.println("5 ctx=" + act + " context=" + context);
                Toast.makeText(context, _errorToDisplay, Toast.LENGTH_SHORT).show();
            }
            _errorToDisplay = null;
        }
        super.onResume();
    }


    //
    // Handle back key reception, return to main activity
    //
    public void onKeyBack() {
        // getActivity() must be non-null here; the host is finished and MainActivity is started
        // with the 'bmode' extra set to 257.
        Activity act = getActivity();
        act.finish();
        Intent intent = new Intent(act.getApplicationContext(), MainActivity.class);
        intent.putExtra("bmode", 257);
        startActivity(intent);
    }
}
