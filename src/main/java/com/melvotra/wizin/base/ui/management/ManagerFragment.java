/*
 * Shows the line manager's call groups in an expandable list, and lets the user merge, transfer or
 * blind-transfer the selected calls. onResume builds a fresh adapter over the manager's groups and
 * then registers this fragment as its listener. onPause clears the adapter's listeners and
 * unregisters the fragment, so callbacks arrive only between those two calls. Listener callbacks
 * post their adapter changes to the UI thread. Button handlers read selections and move calls
 * while holding SipStackWrapper.DATA_LOCK.
 */
package com.melvotra.wizin.base.ui.management;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.sip.LineManager;
import com.melvotra.wizin.base.sip.SipCall;
import com.melvotra.wizin.base.sip.SipCallGroup;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;
import com.melvotra.wizin.base.ui.call.CallActivity;
import com.melvotra.wizin.base.ui.call.CallFragment;

import java.util.List;

public class ManagerFragment extends Fragment
	implements LineManager.Listener {

	private static final String TAG = "ManagerFragment";
	
	private SipStackWrapper _sipstack = null;

	/**
	 * Replaced with a new instance on every onResume; it holds both the list contents and the
	 * user's selection.
	 */
	private ManagerExpandableListAdapter _adap = null;
	private ExpandableListView _elvg = null;
	
	
	/**
	 * Posts the removal to the UI thread; unlike onAddGroup, it does not take DATA_LOCK.
	 */
	@Override
	public void onRemoveGroup(final SipCallGroup scg) {
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (_adap != null) {
					_adap.removeGroup(scg);
				}
			}
		});
		
	}

	/**
	 * Adds the group on the UI thread while holding DATA_LOCK.
	 */
	@Override
	public void onAddGroup(final SipCallGroup scg) {
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				synchronized(SipStackWrapper.DATA_LOCK) {
					if (_adap != null) {
						_adap.addGroup(scg);
					}
				}
			}
		});
		
	}


	/**
	 * Intentionally empty; the calls shown are refreshed through the group callbacks.
	 */
	@Override
	public void onRemoveCall(SipCall rc) {
	}

	/**
	 * Listening changes only a group's state, not its membership, so a redraw is enough.
	 */
	@Override
	public void onListenGroup(SipCallGroup scg) {
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (_adap != null) {
					_adap.notifyDataSetChanged();
				}
			}
		});
		
	}

	@Override
	public void onHoldGroup(SipCallGroup scg) {
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (_adap != null) {
					_adap.notifyDataSetChanged();
				}
			}
		});
	}
	

	/**
	 * Returns true unconditionally to the line manager.
	 */
	@Override
	public boolean doesTreatRemovedCalls() {
		
		return true;
	}


	/**
	 * The license check runs first. Any selected single call using G722 then blocks the merge.
	 * That check covers only the selected calls, before the two-call default below replaces them.
	 */
	public void onMerge() {
		
		// Check license for conferences.
		if(!MainActivity.isPro()) {
			Toast.makeText(this.getActivity(),
								   getString(R.string.conference_nolic),
								   Toast.LENGTH_LONG).
				  show();
			return;
		}
		
		synchronized (SipStackWrapper.DATA_LOCK) {
			
			LineManager lm = _sipstack.getLineManager();
			
			List<SipCall> singles = _adap.getSelectedSingleCalls();
			
			for(int i = 0; i < singles.size(); i++) {
				if(singles.get(i).getCodecString().equals("G722")) {
					Toast.makeText(this.getActivity(),
								   getString(R.string.conference_g722),
								   Toast.LENGTH_LONG).
						  show();
					return;
				}
				
			}
			
			
			List<SipCallGroup> groups = _adap.getSelectedActualGroups();
			
			List<SipCall> allSin = _adap.getSingleCalls();
			List<SipCallGroup> allGro = _adap.getActualGroups();

			// With exactly two single calls and no groups, both are merged without any selection.
			if (allSin.size() == 2 && allGro.size() == 0) {
				
				singles = allSin;
			}
			
			// The selection is cleared before validation, so a merge that is then refused still
			// deselects everything.
			_adap.setNothingSelected();

			if (groups.size() == 0) {
				
				if (singles.size() == 0) {
					
					Toast.makeText(getActivity(),
							   R.string.A_merge_req_2_lines,
							   Toast.LENGTH_SHORT).show();
					return;
					
				} else {
					
					/* Listen to the merged group if any of the
					 * merged calls was not held.
					 */
					
					SipCall c = singles.get(0);
					
					// The merged group is listened to if any merged call's group was not held.
					// Example: A is held and B is active, so listen starts false from A, turns
					// true at B, and A's group is listened to.
					boolean listen = !(c.getCallGroup().isHeld());
					
					SipCallGroup scg =  c.getCallGroup();
					
					// A call inside a conference is first moved out with a null target, and its
					// resulting group becomes the target.
					if ( scg.isConference() ) {
						lm.putCallInGroup(c, null);
						scg = c.getCallGroup();
					}
					
					// Drops the target call so the loop moves only the other calls.
					singles.remove(0);
						
					for (SipCall cc : singles) {
						
						 if (cc.getCallGroup() != null) {
							 if (cc.getCallGroup().isHeld() == false) {
								 listen = true;
							 }
						 }
						 
						 
						 lm.putCallInGroup(cc, scg);
					}
					
					if (listen) {
						lm.listenGroup(scg);
					}
				}
				
			} else {
				
				// The first selected group is the target, and calls from the other selected groups
				// and singles are moved into it.
				SipCallGroup scg = groups.get(0);
				
				
				boolean listen = !(scg.isHeld());
				
				
				groups.remove(0);
				
				for (SipCallGroup sscg : groups) {
					
					 if (sscg.isHeld() == false) {
						 listen = true;
					 }
					
					List<SipCall> calls = sscg.getCalls();
					
					for ( SipCall c : calls) {
						
						lm.putCallInGroup(c, scg);
					}
				}

				for (SipCall c : singles) {
					
					 if (c.getCallGroup() != null) {
						 if (c.getCallGroup().isHeld() == false) {
							 listen = true;
						 }
					 }
					
					lm.putCallInGroup(c, scg);
				}
				
				if (listen) {
					lm.listenGroup(scg);
				}
				
			}
			
		}
		
		return;
	}
	
	
	/**
	 * Needs exactly one connected single call and no selected group. It stores that call with
	 * setBXferCall and then navigates via MainActivity.gotoMe.
	 */
	private void onBXfer() {
		
		Log.d(TAG, "onBXfer entering");
		
		synchronized (SipStackWrapper.DATA_LOCK) {
			
			
			List<SipCall> singles = _adap.getSelectedSingleCalls();
			List<SipCallGroup> groups = _adap.getSelectedActualGroups();
			
			
			/* With a single call and no group, use it without selection. */
			List<SipCall> allSin = _adap.getSingleCalls();
			List<SipCallGroup> allGro = _adap.getActualGroups();

			// A lone call with no groups is used even if it is not selected.
			if (allSin.size() == 1 && allGro.size() == 0) {
				singles = allSin;
			}
			
			if (groups.size() != 0) {
				Toast.makeText(getActivity(),
				               R.string.cant_proc_xfer_conf,
				               Toast.LENGTH_SHORT).show();
				return;
			}

			if (singles.size() != 1) {
				Toast.makeText(getActivity(),
				               R.string.A_blind_xfer_req_1_select,
				               Toast.LENGTH_SHORT).show();
				return;
			}

			SipCall c1 = singles.get(0);

			if (c1.getState() != SipCall.CONNECTED) {
				Toast.makeText(getActivity(),
				               R.string.A_non_estab_call_can_be_used,
				               Toast.LENGTH_SHORT).show();
				return;
			}

			_sipstack.getLineManager().setBXferCall(c1);
			
			MainActivity.gotoMe();
		}
	}		
	
	
	/**
	 * Attended transfer between two connected calls, taken either as two single calls or as one
	 * group holding exactly two calls. The first call is put on hold, both hold states are locked,
	 * and then doXfer is called.
	 */
	private void onXfer() {
		
		synchronized (SipStackWrapper.DATA_LOCK) {
			
			List<SipCall> singles = _adap.getSelectedSingleCalls();
			List<SipCallGroup> groups = _adap.getSelectedActualGroups();
			
			
			/* With exactly two calls, use them without selection. */
			List<SipCall> allSin = _adap.getSingleCalls();
			List<SipCallGroup> allGro = _adap.getActualGroups();
			
			if (allSin.size() == 2 && allGro.size() == 0) {
				singles = allSin;
			}
			
			// Example: no single calls and one group with two calls, so that group is used without
			// any selection.
			if ( allSin.size() == 0 && allGro.size() == 1) {
				
				if ( allGro.get(0).nbCalls() == 2) {
					
					singles = allSin;
					groups = allGro;
				}
					
			}
			
			
			if (groups.size() != 0) {
				
				// Any selected group other than a single two-call group is refused.
				if (groups.size() != 1 ||
				    groups.get(0).nbCalls() != 2) {
					Toast.makeText(getActivity(),
					               R.string.cant_proc_xfer_conf,
					               Toast.LENGTH_SHORT).show();
					return;
				}

			}
		
			SipCall c1;
			SipCall c2;
			
			if (groups.size() != 0) {
				
				List<SipCall> calls = groups.get(0).getCalls();
				
				// Call order in the group decides which call becomes c1 and is put on hold.
				c1 = calls.get(0);
				c2 = calls.get(1);
				
				
			} else {
				
				if (singles.size() != 2) {
					Toast.makeText(getActivity(),
					               R.string.A_xfer_req_2_lines,
					               Toast.LENGTH_SHORT).show();
					return;
				}
				
				c1 = singles.get(0);
				c2 = singles.get(1);
						
			}
			

			if (c1.getState() == SipCall.CONNECTED &&
			    c2.getState() == SipCall.CONNECTED) {
				// The hold is applied before lockHoldState is called on either call.
				c1.putChannelOnHold(true);
			} else {
				Toast.makeText(getActivity(),
				               R.string.A_non_estab_call_can_be_used,
				               Toast.LENGTH_SHORT).show();
				return;
			}

			c1.lockHoldState();
			c2.lockHoldState();

			_sipstack.doXfer(c1, c2);
			
		}
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container,
	                         Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.manager_fragment,
		                          container,
		                          false);

		Log.v(TAG, "onCreateView()");

		_elvg = (ExpandableListView) v.findViewById(R.id.groupListView);

		ImageButton b = (ImageButton) v.findViewById(R.id.button_newline);

		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				MainActivity.gotoMe();
			} 
		} );

		b = (ImageButton) v.findViewById(R.id.button_bxfer);

		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBXfer();
			} 
		} );

		b = (ImageButton) v.findViewById(R.id.button_xfer);

		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onXfer();
			} 
		} );


		b = (ImageButton) v.findViewById(R.id.button_merge);
		
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onMerge();
			} 
		} );
		
		//find back call button
		Button backcall = (Button) v.findViewById(R.id.button_backcallmenu);
		
		// When hasRightFrag is true the back button is hidden; otherwise it finishes this activity
		// and opens CallActivity.
		if( CallFragment.hasRightFrag() ) {
			backcall.setVisibility(View.GONE);
		}else {
			
			backcall.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getActivity().finish();
					Intent intent = new Intent(AppContext.get(), CallActivity.class);
					startActivity(intent);
				}

			});
			
		}
		
		// Fetched here because onResume, onPause and the button handlers dereference it.
		_sipstack = SipStackWrapper.getInstance();
		
		return v;
	}

	@Override
	public void onStart() {
		
		// Only calls super and logs, but does so under the shared lock.
		synchronized (SipStackWrapper.DATA_LOCK) {
			
			super.onStart();
			Log.v(TAG, "onStart()");
		}
	}

	@Override
	public void onResume() {
		
		synchronized (SipStackWrapper.DATA_LOCK) {
			
			super.onResume();
			
			LineManager lm = _sipstack.getLineManager();
			
			// A new adapter is built over the manager's groups on each resume.
			_adap = new ManagerExpandableListAdapter(getActivity(),
				                                     _elvg,
				                                     lm.getGroups());
			
			
			_elvg.setAdapter(_adap);

			// Registered after the adapter is set, so callbacks find the current adapter.
			lm.registerListener(this);
			
		}
		
		return;
	}

	@Override
	public void onPause() {
		
		synchronized (SipStackWrapper.DATA_LOCK) {
			
			super.onPause();
			
			// Cleanup happens under the lock before unregistering, and it pairs with the
			// registration in onResume.
			_adap.cleanListeners();
			_sipstack.getLineManager().unregisterListener(this);
		}
		
		return;
	}

}
