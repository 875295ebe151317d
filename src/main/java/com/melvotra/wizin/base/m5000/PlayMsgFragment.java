/*
 * Plays a raw 16-bit mono PCM file at 8000 Hz through an AudioTrack on a worker thread and keeps a
 * slider and a position label in step with it. The file path, sender, time and duration come from
 * the hosting MsgActivity on tablets and from the Intent extras otherwise. Playback starts on
 * every resume when a path is present. The play button and the slider only set volatile flags that
 * the worker polls between 1024-byte blocks. Each new worker waits for the one it replaces to
 * finish before it starts playing.
 */
package com.melvotra.wizin.base.m5000;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.ui.MainActivity;

import java.io.IOException;
import java.io.RandomAccessFile;

public class PlayMsgFragment extends Fragment {
	private static final String TAG = "PlayMsgFragment";

	private ImageButton _btBack = null;
	private TextView _txtFrom = null; 
	private TextView _txtDate = null;
	private ImageButton _btPlay = null;
	private TextView _txtPos = null;
	private SeekBar _fSlider = null;
	
	/**
	 * Slider position counted in 1024-byte blocks of the file. The listener writes it on the UI
	 * thread and the worker reads it, which is why the field is volatile.
	 */
	private volatile double _sliderval = 0;
	/**
	 * Set by a user drag and cleared by the worker once it has moved its file pointer to the new
	 * position.
	 */
	private volatile boolean _posChanged = false;
	private volatile boolean _running = false;
	/**
	 * Set on end of file so the UI reset at the end of the run rewinds the slider; a plain pause
	 * leaves this false.
	 */
	private volatile boolean _finished = false;
	/**
	 * The newest worker; an older worker that sees another thread stored here leaves its loop.
	 */
	private volatile Thread _th = null;
	
	private String _mfile = null;
	private String _mdurat = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView()");

		View rootView = inflater.inflate(R.layout.m5000_playmsg_fragment, container, false);
		
		_btBack = (ImageButton) rootView.findViewById(R.id.button_msg);
		_btBack.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity().getApplicationContext(), MsgActivity.class);
					startActivity(i);
				}
			}
		);
		
		_txtFrom = (TextView) rootView.findViewById(R.id.txt_dtmsgfrom);
		_txtDate = (TextView) rootView.findViewById(R.id.txt_dtmsgdate);
		_txtPos = (TextView) rootView.findViewById(R.id.txt_dtmsgpos);
		_txtPos.setText("0"+(_mdurat!=null ? " / "+_mdurat : ""));

		_btPlay = (ImageButton) rootView.findViewById(R.id.bt_play);
		_btPlay.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pausing only clears the flag: the worker exits after the block it is on, and
					// the slider keeps its progress so the next start resumes from there.
					if (_running==true) {
						// stop == pause operation here
						_running = false;
					} else {
						// play == start operation here
						_th = new Playwave();
						_th.start();
					}
				}
			}
		);
		
		_fSlider = (SeekBar) rootView.findViewById(R.id.seekbar);
		SeekBar.OnSeekBarChangeListener sliderListener =
			new SeekBar.OnSeekBarChangeListener(){
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						_sliderval = progress;
						// Blocks times 1024 bytes divided by 16000 bytes per second (8000 samples
						// of 2 bytes) gives whole seconds: progress 50 is 51200 bytes, shown as 3.
						_txtPos.setText((int)(_sliderval*1024/16000)+" / "+_mdurat);
						_posChanged = true;
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) { }
				public void onStopTrackingTouch(SeekBar seekBar) { }    
			};
		_fSlider.setOnSeekBarChangeListener(sliderListener);

		return rootView;
	}

	@Override
	public void onResume () {
		String from,date;

		// On a tablet the list and the player share MsgActivity, so the selection is read from it
		// and the back button is hidden; otherwise the extras of the launching Intent are used.
		if(MainActivity.isTablet()){
			// Update header
			_mfile = ((MsgActivity) getActivity()).getSelectedFilepath();
			from = ((MsgActivity) getActivity()).getSelectedDisplay();
			date = ((MsgActivity) getActivity()).getSelectedTime();
			_mdurat = ((MsgActivity) getActivity()).getSelectedDuration();
			_btBack.setVisibility(View.GONE);
		}else{
			Intent i = getActivity().getIntent();
			_mfile = i.getStringExtra("mfile");
			from = i.getStringExtra("mdisplay");
			date = i.getStringExtra("mtime");
			_mdurat = i.getStringExtra("mdurat");
		}

		_txtFrom.setText(from);
		_txtDate.setText(date);

		_txtPos.setText("0"+(_mdurat!=null ? " / "+_mdurat : ""));

		// set control buttons and then start playing if some a/v file can be here

		if (_mfile==null) {
			_fSlider.setEnabled(false);
			_btPlay.setVisibility(View.INVISIBLE);
		} else {
			_fSlider.setEnabled(true);
			_btPlay.setVisibility(View.VISIBLE);
			// Any worker still running is superseded through _th and ends after its current block.
			_th = new Playwave();
			_th.start();
		}
		super.onResume();
	}
	@Override
	public void onPause () {
		// The worker notices the cleared flag at its next loop check and releases the track and
		// the file itself.
		if (_running) {
			_running=false;
		}
		
		super.onPause();
	}

	// ----------------------------------------------------------------

	private class Playwave extends Thread {
		/**
		 * The field initializer runs in the constructor, before the caller stores the new thread
		 * in _th, so it captures the worker being replaced.
		 */
		private Thread _prev = _th;					// the worker this one replaces
		private final Activity _act = getActivity();	// taken while the screen is there, as it may go before the end
		Playwave() { }
		@Override
		public void run() {
			int nbRead, sampleRate;
			long totalRead;
			try {
				// One worker plays at a time: the one replaced ends after its block, then this one starts
				if (_prev != null)
					_prev.join();
			} catch (InterruptedException e) {
				return;
			}
			_prev = null;
			sampleRate = 8000;
			// The track buffer is the platform minimum for this format; reads are fed to it in
			// 1024-byte pieces.
			int bufsize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			AudioTrack outTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufsize, AudioTrack.MODE_STREAM);
			byte[] buf = new byte[1024];	// 64ms of audio
			RandomAccessFile myFile = null;
			try {
				myFile = new RandomAccessFile(_mfile, "r");
				// The slider range is in 1024-byte blocks, so a 163840-byte file gives a maximum
				// of 160.
				_fSlider.setMax((int)(myFile.length()/1024));

				_running=true;
				// Playback resumes from the slider position: progress 10 seeks to byte 10240.
				_sliderval = _fSlider.getProgress();
				totalRead = (long)_sliderval*1024;
				myFile.seek(totalRead);

		    	_act.runOnUiThread(
		    	    new Runnable() {
		    	        @Override
		    	        public void run() {
		    	        	_btPlay.setImageResource(R.drawable.pause_btn);
		    	        }});

				outTrack.play();

				// The loop ends on pause, when a newer worker has taken _th, or at end of file.
				while (_running && _th == this) {
			        nbRead = myFile.read(buf, 0, buf.length);
			        if (nbRead < 0) {
			        	_finished = true;
			        	break;
					}
					outTrack.write(buf,0,nbRead);
					totalRead += nbRead;

					// After a seek, flush drops the audio already queued so the jump is heard at
					// once. The short sleep lets the user settle the slider before the label is
					// updated again.
					if (_posChanged) {
						_posChanged = false;
						outTrack.flush();
						totalRead = (long)_sliderval*1024;
						myFile.seek(totalRead);
						try {
							sleep(200);
						} catch (Exception e) { }
					} else {
						// The position is copied into a final local because the Runnable posted to
						// the UI thread needs it.
						final long pos = totalRead;
						_fSlider.setProgress((int)(pos/1024));
				    	_act.runOnUiThread(
				    	    new Runnable() {
				    	        @Override
				    	        public void run() {
			    					// Bytes divided by 16000 gives whole seconds played.
			    					_txtPos.setText((pos/16000)+" / "+_mdurat);
				    	        }});
					}
				}

				outTrack.stop();
				outTrack.release();
				myFile.close();
				_running=false;

		    	_act.runOnUiThread(
		    	    new Runnable() {
		    	        @Override
		    	        public void run() {
		    	        	_btPlay.setImageResource(R.drawable.play_btn);
		    				// Only a run that reached end of file rewinds the slider and the
		    				// label; a pause keeps the current position.
		    				if (_finished==true) {
		    					_fSlider.setProgress(0);
		    					_finished=false;
		    					_txtPos.setText("0"+(_mdurat!=null ? " / "+_mdurat : ""));
		    				}
		    	        }
		    		});				
			} catch (IOException e) {
				// On a read or open failure the track is released and the file closed if it was
				// opened; no UI update is posted.
				outTrack.release();
				try {
					if (myFile != null)
						myFile.close();
				} catch (IOException x) { }
			}
		}
	};
	// ----------------------------------------------------------------
}
