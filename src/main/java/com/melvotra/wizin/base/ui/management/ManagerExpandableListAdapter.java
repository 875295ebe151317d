/*
 * Presents call groups as expandable rows with their calls as child rows, and keeps a selection
 * for each row on the manager screen. Each SipCallGroup gets a ManagerGroupEntry in _groups and a
 * list of ManagerCallEntry at the same index in _children. The adapter registers itself on each
 * group, so onAddCall and onRemoveCall keep those lists current on the UI thread. Row views find
 * their entries through view tags: click handlers act on the SIP stack under
 * SipStackWrapper.DATA_LOCK, while checkbox handlers only change selection and refresh. The query
 * methods turn the current selection into calls and groups, skipping any group whose closingState
 * is not 0.
 */
package com.melvotra.wizin.base.ui.management;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.sip.LineManager;
import com.melvotra.wizin.base.sip.SipCall;
import com.melvotra.wizin.base.sip.SipCallGroup;
import com.melvotra.wizin.base.sip.SipStackWrapper;

import java.util.ArrayList;
import java.util.List;

//////////////////////////////////////////////////
// MANAGER ADAPTER FOR LISTVIEW
//////////////////////////////////////////////////

public class ManagerExpandableListAdapter extends BaseExpandableListAdapter implements SipCallGroup.Listener
{
    private static final String TAG = "ManagerExpandListAdap";

    /**
     * Opaque ARGB backgrounds: SELECTED_COLOR marks a row whose group is not held, SELCONF_COLOR a
     * conference group that is not held, and UNSELECTED_COLOR a held group.
     */
    private static final int SELECTED_COLOR = 0xFF207020;
    private static final int UNSELECTED_COLOR = 0xFF000000;
    private static final int SELCONF_COLOR = 0xFFBB1100;

    /**
     * Caches a child row's widgets so a recycled view skips the findViewById lookups; getChildView
     * stores it as the row's tag.
     */
    private class ChildViewHolder
    {
        ImageButton removeLineButton;
        TextView lineNameTextView;
        CheckBox selectLineCheckBox;
        Button privateButton;
    }

    /**
     * Same caching for group rows, stored as the tag of the view built in getGroupView.
     */
    private class GroupViewHolder
    {
        Button expandButton;
        ImageButton removeGroupButton;
        TextView groupNameTextView;
        CheckBox selectGroupCheckBox;
    }

    /**
     * Parallel lists: _children.get(i) holds the call entries of _groups.get(i), so addGroup and
     * removeGroup add and remove at the same index in both.
     */
    private List<ManagerGroupEntry> _groups;
    private List<List<ManagerCallEntry>> _children;

    private LayoutInflater _inflater;
    private Activity _parentActivity;
    /**
     * Used to collapse, expand and query the expansion of groups by position from inside the
     * adapter.
     */
    private ExpandableListView _containerList;

    /**
     * Every group passed in goes through addGroup, so the adapter becomes a listener on each of
     * them until cleanListeners or removeGroup unregisters it.
     */
    ManagerExpandableListAdapter(Activity activity, ExpandableListView containerList, List<SipCallGroup> groups)
    {
        _inflater = LayoutInflater.from(activity);
        _parentActivity = activity;
        _containerList = containerList;
        _groups = new ArrayList<>();
        _children = new ArrayList<>();
        for(SipCallGroup scg: groups)
            addGroup(scg);
    }

    /**
     * Matches by reference, not equals, and returns -1 when the group has no entry; the callbacks
     * check for -1 before indexing.
     */
    private int getGroupPosition(SipCallGroup scg)
    {
        int idx = 0;
        for(ManagerGroupEntry mge: _groups)
        {
            if (mge.getCallGroup() == scg)
                return idx;
            ++idx;
        }

        return -1;
    }

    /**
     * Same reference search within one group's children. groupPosition must already be valid,
     * because _children.get is called without a check.
     */
    private int getChildPosition(int groupPosition, SipCall sc)
    {
        int idx = 0;
        List<ManagerCallEntry> list = _children.get(groupPosition);
        for(ManagerCallEntry mce: list)
        {
            if(mce.getSipCall() == sc)
                return idx;
            ++idx;
        }

        return -1;
    }

    /**
     * Rebinds a possibly recycled row to the entry at these positions, setting the entry as tag on
     * every widget so the shared listeners can find the call. The check listener is detached while
     * the box is set from the entry, because setChecked would otherwise fire
     * _onChildCheckedChangeListener, write the value back and call notifyDataSetChanged during
     * binding.
     */
    @Override
    public View getChildView(int groupPosition,  int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        View cv = convertView;
        ChildViewHolder holder = null;

        // HANDLE VIEW
        if(cv == null)
        {
            cv = _inflater.inflate(R.layout.manager_call_item, null);
            holder = new ChildViewHolder();
            holder.removeLineButton = (ImageButton) cv.findViewById(R.id.removeLine);
            holder.lineNameTextView = (TextView) cv.findViewById(R.id.lineName);
            holder.selectLineCheckBox = (CheckBox) cv.findViewById(R.id.lineSelected);
            holder.privateButton = (Button) cv.findViewById(R.id.goPrivate);
            cv.setTag(holder);
        }
        else
            holder = (ChildViewHolder) cv.getTag();

        ManagerCallEntry mce = (ManagerCallEntry) getChild(groupPosition, childPosition);

        if(holder == null)
            return cv;

        // FILL HANDLERS WITH DATA
        holder.removeLineButton.setTag(mce);
        holder.lineNameTextView.setTag(mce);
        holder.selectLineCheckBox.setTag(mce);
        holder.privateButton.setTag(mce);

        // CHECKED CHANGE EVENTS DESACTIVATION
        holder.selectLineCheckBox.setOnCheckedChangeListener(null);

        // CHECK
        holder.selectLineCheckBox.setChecked(mce.isSelected());

        // CHECKED CHANGE EVENTS REACTIVATION
        holder.selectLineCheckBox.setOnCheckedChangeListener(_onChildCheckedChangeListener);

        SipCall sc;

        // The label and the background come from the live SipCall, so both are read under
        // DATA_LOCK. The background is SELECTED_COLOR while the call's group is not held and
        // UNSELECTED_COLOR once it is held.
        synchronized(SipStackWrapper.DATA_LOCK)
        {
            sc = mce.getSipCall();
            String lineName;
            if(sc != null)
                lineName = sc.getDisplay(true);
            else
                lineName = _parentActivity.getString(R.string.empty);
            holder.lineNameTextView.setText(lineName);

            // UI
            if ((sc != null) && (sc.getCallGroup() != null))
                cv.setBackgroundColor(sc.getCallGroup().isHeld() ? UNSELECTED_COLOR : SELECTED_COLOR);
        }

        // Click listeners are reattached on every bind, unlike group rows, where they are set once
        // at inflation; either way the handlers read the entry from the tag.
        holder.lineNameTextView.setOnClickListener(_onChildClickListener);
        holder.removeLineButton.setOnClickListener(_onChildRemoveClickListener);
        holder.privateButton.setOnClickListener(_onChildPrivateClickListener);

        return cv;
    }

    /**
     * Rebinds a group row. Its label, expand button and checkbox depend on how many calls the
     * group has and on its closingState.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        View cv = convertView;
        GroupViewHolder holder = null;

        // HANDLE VIEW
        if(cv == null)
        {
            cv = _inflater.inflate(R.layout.manager_group_item, null);
            holder = new GroupViewHolder();
            holder.expandButton = (Button) cv.findViewById(R.id.buttonExpand);
            holder.removeGroupButton = (ImageButton) cv.findViewById(R.id.removeGroup);
            holder.groupNameTextView = (TextView) cv.findViewById(R.id.groupName);
            holder.selectGroupCheckBox = (CheckBox) cv.findViewById(R.id.groupSelected);

            // Set only once per inflated view, which works because each handler reads its
            // ManagerGroupEntry from the widget tag bound below.
            holder.expandButton.setOnClickListener(_onGroupExpandClickListener);
            holder.removeGroupButton.setOnClickListener(_onGroupRemoveClickListener);
            holder.groupNameTextView.setOnClickListener(_onGroupClickListener);

            cv.setTag(holder);
        }
        else
            holder = (GroupViewHolder) cv.getTag();

        ManagerGroupEntry mge = (ManagerGroupEntry) getGroup(groupPosition);

        holder.expandButton.setTag(mge);
        holder.removeGroupButton.setTag(mge);
        holder.groupNameTextView.setTag(mge);
        holder.selectGroupCheckBox.setTag(mge);
        // A recycled row may hold the button its last group disabled; only a closing group keeps it off.
        holder.removeGroupButton.setEnabled(mge.closingState() < 1);

        synchronized(SipStackWrapper.DATA_LOCK)
        {
            SipCallGroup scg = mge.getCallGroup();
            String groupDesc;

            // A closingState below 1 is drawn as a live group; 1 or more is drawn as a closing,
            // disabled group.
            if(mge.closingState() < 1)
            {
                // DETECT CHECKED STATE
                boolean checked = true;
                // The box shows checked only when every child is selected, so children marked
                // selected, selected, unselected give false. A group with no children stays
                // checked because the loop never clears the flag.
                List<ManagerCallEntry> mcec = _children.get(groupPosition);
                for(ManagerCallEntry mce: mcec)
                {
                    if (!mce.isSelected())
                    {
                        checked = false;
                        break;
                    }
                }

                // CHECKED CHANGE EVENTS DESACTIVATION
                holder.selectGroupCheckBox.setOnCheckedChangeListener(null);

                // CHECK
                holder.selectGroupCheckBox.setChecked(checked);
                // The group counts as selected exactly when its box shows checked.
                mge.setSelected(checked);

                // CHECKED CHANGE EVENTS REACTIVATION
                holder.selectGroupCheckBox.setOnCheckedChangeListener(_onGroupCheckedChangeListener);

                // With zero or one call there is nothing to expand, so the group is forced
                // collapsed and its button disabled. With two or more, the row is labelled as a
                // conference and the button shows ^ when expanded and > when collapsed.
                switch (mcec.size())
                {
                    // NO CHILD
                    case 0:
                        groupDesc = _parentActivity.getString(R.string.empty);
                        holder.groupNameTextView.setText(groupDesc);
                        _containerList.collapseGroup(groupPosition);
                        holder.expandButton.setText("-");
                        holder.expandButton.setEnabled(false);
                        break;
                    // ONE CHILD
                    case 1:
                        // The lone call's display text stands in for the group name.
                        groupDesc = _children.get(groupPosition).get(0).getSipCall().getDisplay(true);
                        holder.groupNameTextView.setText(groupDesc);
                        _containerList.collapseGroup(groupPosition);
                        holder.expandButton.setText(" ");
                        holder.expandButton.setEnabled(false);
                        break;
                    // MANY CHILDREN
                    default:
                        groupDesc = _parentActivity.getString(R.string.config) + ' ' + scg.generateConfLookupString();
                        holder.groupNameTextView.setText(groupDesc);
                        if(_containerList.isGroupExpanded(groupPosition))
                            holder.expandButton.setText("^");
                        else
                            holder.expandButton.setText(">");
                        holder.expandButton.setEnabled(true);
                        break;
                }
            }
            else
            {
                // A closing group is collapsed, labelled disabled and shown unchecked. Its
                // checkbox listener stays detached, so taps on that box no longer change selection
                // until the view is rebound to a live group.
                _containerList.collapseGroup(groupPosition);
                groupDesc = _parentActivity.getString(R.string.config)
                                + ' ' + scg.generateConfLookupString() + ' '
                                + _parentActivity.getString(R.string.disabled);
                holder.groupNameTextView.setText(groupDesc);
                holder.expandButton.setText(" ");
                holder.expandButton.setEnabled(false);
                holder.selectGroupCheckBox.setOnCheckedChangeListener(null);
                holder.selectGroupCheckBox.setChecked(false);
                // Tells the entry that its disabled row has been drawn.
                mge.setClosureStateViewUpdated();
            }

            // UI
            if(!scg.isHeld())
            {
                if(scg.isConference())
                    cv.setBackgroundColor(SELCONF_COLOR);
                else
                    cv.setBackgroundColor(SELECTED_COLOR);
            }
            else
                cv.setBackgroundColor(UNSELECTED_COLOR);

            return cv;
        }
    }

    ///////////////////////
    // CALL GROUP LISTENER
    ///////////////////////

    @Override
    public void onRemoveCall(final SipCallGroup scg, final SipCall sc)
    {
        // The change to _children is posted to the UI thread, where the list view reads it.
        // Unknown groups or calls are ignored, and no refresh is made while the group's
        // closingState is 2.
        _parentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                int groupIdx = getGroupPosition(scg);
                if (groupIdx < 0)
                    return;
                int childIdx = getChildPosition(groupIdx, sc);
                if (childIdx < 0)
                    return;
                _children.get(groupIdx).remove(childIdx);
                ManagerGroupEntry mge = _groups.get(groupIdx);
                if (mge.closingState() != 2)
                    notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onAddCall(final SipCallGroup scg, final SipCall sc)
    {
        // Appends the new call as an unselected child at the end of its group and refreshes; a
        // group without an entry is ignored.
        _parentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                int groupIdx = getGroupPosition(scg);
                if(groupIdx < 0)
                    return;
                _children.get(groupIdx).add(new ManagerCallEntry(sc));
                notifyDataSetChanged();
            }
        });
    }

    ///////////////////////
    // CALL EVENT LISTENER
    ///////////////////////

    private View.OnClickListener _onChildRemoveClickListener = new View.OnClickListener()
    {
        // Closes the tagged row's call through the stack. This handler leaves _children alone;
        // rows change only through onRemoveCall.
        @Override
        public void onClick(View v)
        {
            synchronized(SipStackWrapper.DATA_LOCK)
            {
                ManagerCallEntry mce = (ManagerCallEntry) v.getTag();
                SipStackWrapper ss = SipStackWrapper.getInstance();
                ss.closeCall(mce.getSipCall());
            }
        }
    };

    private View.OnClickListener _onChildClickListener = new View.OnClickListener()
    {
        // Tapping a call name toggles listening on that call's group: if it is already the
        // listened group, listening is cleared with null.
        @Override
        public void onClick(View v)
        {
            synchronized(SipStackWrapper.DATA_LOCK)
            {
                ManagerCallEntry mce = (ManagerCallEntry) v.getTag();
                SipCall sc = mce.getSipCall();
                SipStackWrapper ss = SipStackWrapper.getInstance();
                LineManager lm = ss.getLineManager();
                if(lm.getListenedGroup() == sc.getCallGroup())
                    lm.listenGroup(null);
                else
                    lm.listenGroup(sc.getCallGroup());
            }
        }
    };

    private View.OnClickListener _onChildPrivateClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The call's group is read again after putCallInGroup, so listenGroup gets whatever
            // group the line manager now gives the call, not the one it left.
            synchronized(SipStackWrapper.DATA_LOCK)
            {
                ManagerCallEntry mce = (ManagerCallEntry) v.getTag();
                SipCall sc = mce.getSipCall();
                SipStackWrapper ss = SipStackWrapper.getInstance();
                LineManager lm = ss.getLineManager();
                lm.putCallInGroup(sc, null);
                lm.listenGroup(sc.getCallGroup());
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener _onChildCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        // Fires only on user taps, because getChildView detaches this listener while it sets the
        // box.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            ManagerCallEntry mce = (ManagerCallEntry) buttonView.getTag();
            mce.setSelected(isChecked);
            // The refresh lets the group box, and the group's selection with it, follow the
            // all-children rule.
            notifyDataSetChanged();
        }
    };

    ///////////////////////
    // GROUP EVENT LISTENER
    ///////////////////////

    private View.OnClickListener _onGroupRemoveClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            synchronized(SipStackWrapper.DATA_LOCK)
            {
                // The button is disabled before closing, so repeated taps don't close the same
                // calls twice. getGroupView enables it again when the row shows a group not closing.
                v.setEnabled(false); // BUTTON DEBOUNCE
                ManagerGroupEntry mge = (ManagerGroupEntry) v.getTag();
                // A group of more than one call gets initConfClosure before any of its calls is
                // closed; a single-call group is only closed.
                List<SipCall> calls = mge.getCallGroup().getCalls();
                if (calls.size() > 1)
                    mge.initConfClosure(); // DESTROY A CONF
                for (SipCall c : calls)
                {
                    SipStackWrapper ss = SipStackWrapper.getInstance();
                    ss.closeCall(c);
                }
            }
        }
    };

    private View.OnClickListener _onGroupExpandClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The group is looked up again by reference, because its position may have shifted
            // since binding. The arrow text is set to match what getGroupView draws for the new
            // state.
            synchronized(SipStackWrapper.DATA_LOCK)
            {
                ManagerGroupEntry mge = (ManagerGroupEntry) v.getTag();
                int groupIdx = getGroupPosition(mge.getCallGroup());
                if (_containerList.isGroupExpanded(groupIdx))
                {
                    ((Button) v).setText(">");
                    _containerList.collapseGroup(groupIdx);
                }
                else
                {
                    ((Button) v).setText("^");
                    _containerList.expandGroup(groupIdx);
                }
            }
        }
    };

    private View.OnClickListener _onGroupClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.d(TAG, "listen click");

            // Tapping a group name toggles listening on that group, clearing it with null when it
            // is already the listened group.
            synchronized(SipStackWrapper.DATA_LOCK)
            {
                ManagerGroupEntry mge = (ManagerGroupEntry) v.getTag();
                SipCallGroup scg = mge.getCallGroup();
                SipStackWrapper ss = SipStackWrapper.getInstance();
                LineManager lm = ss.getLineManager();
                if(lm.getListenedGroup() == scg)
                    lm.listenGroup(null);
                else
                    lm.listenGroup(scg);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener _onGroupCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        // Checking or clearing the group box applies the same value to every child, then refreshes
        // so getGroupView recomputes the box from the children.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            ManagerGroupEntry mge = (ManagerGroupEntry) buttonView.getTag();
            mge.setSelected(isChecked);

            int groupIdx = getGroupPosition(mge.getCallGroup());
            // SELECT ALL CHILDREN
            List<ManagerCallEntry> mcec = _children.get(groupIdx);
            for (ManagerCallEntry mce: mcec)
                mce.setSelected(isChecked);

            notifyDataSetChanged();
        }
    };

    ///////////////////////////////////////////////////////////////
    // UTIL
    ///////////////////////////////////////////////////////////////

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return _children.get(groupPosition).get(childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return _children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return _groups.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return _groups.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    /**
     * Ids are plain positions, which shift when groups or calls are removed, so ids are reported
     * as not stable.
     */
    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    /**
     * Child rows never take list selection; selection lives in the checkboxes and entry flags
     * instead.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return false;
    }

    /**
     * Collects the selected calls that are to be handled one by one. A multi-call group that is
     * not selected as a whole gives its selected calls, and a one-call group gives its call when
     * the group is selected. For example, a three-call group with two boxes checked gives those
     * two calls; with all three checked it gives none here and appears in getSelectedActualGroups
     * instead.
     */
    List<SipCall> getSelectedSingleCalls()
    {
        List<SipCall> list = new ArrayList<>();
        int groupIdx = 0;
        for(ManagerGroupEntry mge: _groups)
        {
            List<ManagerCallEntry> mcec = _children.get(groupIdx);
            int size = mcec.size();
            if(((size > 1) && (!mge.isSelected())) || ((size == 1) && mge.isSelected()))
            {
                if(mge.closingState() == 0)
                {
                    for (ManagerCallEntry mce : mcec)
                    {
                        if (mce.isSelected())
                            list.add(mce.getSipCall());
                    }
                }
            }
            groupIdx++;
        }

        return list;
    }

    /**
     * Returns the call of every one-call group that is not closing, whatever its selection.
     */
    List<SipCall> getSingleCalls()
    {
        List<SipCall> list = new ArrayList<>();
        int grpCount = getGroupCount();
        for(int groupIdx = 0; groupIdx < grpCount; ++groupIdx)
        {
            List<ManagerCallEntry> mcec = _children.get(groupIdx);
            if (mcec.size() == 1)
            {
                if(_groups.get(groupIdx).closingState() == 0)
                    list.add(mcec.get(0).getSipCall());
            }
        }
        return list;
    }

    /**
     * Returns multi-call groups selected as a whole that are not closing. Group selection is the
     * value last set by getGroupView or the group checkbox.
     */
    List<SipCallGroup> getSelectedActualGroups()
    {
        List <SipCallGroup> list = new ArrayList<>();
        int groupIdx = 0;
        for(ManagerGroupEntry mge: _groups)
        {
            List <ManagerCallEntry> mcec = _children.get(groupIdx);
            if((mcec.size() > 1) && (mge.isSelected()))
            {
                if(mge.closingState() == 0)
                    list.add(mge.getCallGroup());
            }
            groupIdx++;
        }
        return list;
    }

    /**
     * Returns every multi-call group that is not closing, whatever its selection.
     */
    List<SipCallGroup> getActualGroups()
    {
        List <SipCallGroup> list = new ArrayList<>();
        int groupIdx = 0;
        for(ManagerGroupEntry mge: _groups)
        {
            List <ManagerCallEntry> mcec = _children.get(groupIdx);
            if(mcec.size() > 1)
            {
                if(mge.closingState() == 0)
                    list.add(mge.getCallGroup());
            }
            groupIdx++;
        }
        return list;
    }

    /**
     * Clears every selection flag without calling notifyDataSetChanged, so the boxes on screen
     * keep their old state until the next refresh.
     */
    void setNothingSelected()
    {
        int index = 0;
        for(ManagerGroupEntry mge: _groups)
        {
            List<ManagerCallEntry> list = _children.get(index);
            for(ManagerCallEntry mce: list)
                mce.setSelected(false);
            mge.setSelected(false);
            ++index;
        }
    }

    /**
     * Registers this adapter on the group first, then builds entries from the group's calls at
     * this moment; later changes arrive through onAddCall and onRemoveCall.
     */
    void addGroup(SipCallGroup scg)
    {
        scg.registerListener(this);

        // NEW GROUP ENTRY
        ManagerGroupEntry mge = new ManagerGroupEntry(scg);
        _groups.add(mge);

        // NEW CHILDREN MCE ENTRY
        List<ManagerCallEntry> childEntry = new ArrayList<>();
        List<SipCall> cchildren = scg.getCalls();

        for(SipCall sc: cchildren)
            childEntry.add(new ManagerCallEntry(sc));
        _children.add(childEntry);

        notifyDataSetChanged();
    }

    /**
     * Unregisters first, then drops the group and its children at the same index so the two lists
     * stay aligned.
     */
    void removeGroup(SipCallGroup scg)
    {
        scg.unregisterListener(this);

        // REMOVE GROUP ENTRY AND CHILDREN MCE
        int idx = getGroupPosition(scg);
        _groups.remove(idx);
        _children.remove(idx);

        notifyDataSetChanged();
    }

    /**
     * Unregisters from every group but keeps the entries, so the adapter still lists them; unlike
     * removeGroup, it does not refresh.
     */
    void cleanListeners()
    {
        for(ManagerGroupEntry mge: _groups)
        {
            SipCallGroup scg = mge.getCallGroup();
            scg.unregisterListener(this);
        }
    }
}
