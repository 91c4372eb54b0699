/*
 * Builds an editable list of alert schedules from a JSON object keyed by schedule ID, ending in a
 * row to add a new one. populate and onResume call populateList, which rebuilds a MergeAdapter
 * from scratch: a title row for each schedule, and for a schedule carrying the "visible" key also
 * rename/delete buttons, seven day switches and start/end time pickers. The fragment is the
 * delegate for all these rows, and each callback edits the shared _schedules object in place and
 * then usually rebuilds the list. timeItemLookup ties each expanded schedule to its pickers so
 * updateStartEndTimes can write the picker values back as "start_daytime" and "duration" in
 * seconds. ClearpathSettingsActivity calls finishSchedule before it submits changes.
 */
package com.tortator.iterislibrary.clearpath;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tortator.iterislibrary.R;
import com.tortator.iterislibrary.widget.enhancedbutton.EnhancedButtonItem;
import com.tortator.iterislibrary.widget.enhancedbutton.EnhancedButtonItemDelegate;
import com.tortator.iterislibrary.widget.enhancedbutton.EnhancedButtonItemList;
import com.tortator.iterislibrary.widget.mergeadapter.MergeAdapter;
import com.tortator.iterislibrary.widget.titlebutton.TitleButtonDelegate;
import com.tortator.iterislibrary.widget.titlebutton.TitleButtonItem;
import com.tortator.iterislibrary.widget.titlebutton.TitleButtonList;
import com.tortator.iterislibrary.widget.titleswitch.TitleSwitchCell;
import com.tortator.iterislibrary.widget.titleswitch.TitleSwitchDelegate;
import com.tortator.iterislibrary.widget.titleswitch.TitleSwitchItem;
import com.tortator.iterislibrary.widget.titletimepicker.TitleTimePickerDelegate;
import com.tortator.iterislibrary.widget.titletimepicker.TitleTimePickerItem;
import com.tortator.iterislibrary.widget.titletimepicker.TitleTimePickerList;
import com.tortator.iterislibrary.widget.twobutton.TwoButtonDelegate;
import com.tortator.iterislibrary.widget.twobutton.TwoButtonItem;
import com.tortator.iterislibrary.widget.twobutton.TwoButtonList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClearpathScheduleFragment extends Fragment implements EnhancedButtonItemDelegate, TitleSwitchDelegate, TitleTimePickerDelegate, TitleButtonDelegate, TwoButtonDelegate {
    
    /**
     * ID given to the add-schedule row; enhancedButtonItemPressed compares against it to recognise
     * that row.
     */
    private static final String ADD_SCHEDULE_ID = "ADD";
    
    /**
     * Days are stored as the strings "1" and "0", not booleans; a day counts as on only when its
     * value equals "1".
     */
    private static final String CLEARPATH_ON = "1";
    
    private static final String CLEARPATH_OFF = "0";
    
    private String SUNDAY;
    
    private String MONDAY;
    
    private String TUESDAY;
    
    private String WEDNESDAY;
    
    private String THURSDAY;
    
    private String FRIDAY;
    
    private String SATURDAY;
    
    /**
     * Day keys in week order, Sunday first; each is both the schedule's JSON key and the name of
     * the string resource used for its switch label.
     */
    private String[] DAYS;
    
    /**
     * Template for added schedules: every day on, starting at second 0 and lasting 86400 seconds,
     * so a whole day.
     */
    private JSONObject _defaultSchedule;
    
    private ListView _listView;
    
    private MergeAdapter _mergeAdapter;
    
    /**
     * Schedules keyed by ID; set by populate and changed in place by the editing callbacks.
     */
    private JSONObject _schedules;
    
    /**
     * Maps each expanded schedule ID to its "start" and "end" pickers; replaced on every
     * populateList, so it only covers schedules expanded at the last rebuild.
     */
    private HashMap<String, HashMap<String, TitleTimePickerItem>> timeItemLookup;
    
    /**
     * Counter for added schedule IDs ("new_0", "new_1", ...); it starts at zero for each fragment
     * instance.
     */
    private int newScheduleCount = 0;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.schedule_fragment, container, false);
        
        // The day keys must be set before generateDefaultSchedule below, which uses them as keys.
        SUNDAY = "sunday";
        MONDAY = "monday";
        TUESDAY = "tuesday";
        WEDNESDAY = "wednesday";
        THURSDAY = "thursday";
        FRIDAY = "friday";
        SATURDAY = "saturday";
        
        DAYS = new String[] {
            SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
        };
        
        _listView = (ListView) rootView.findViewById(R.id.schedule_list_view);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
            }
        });
        
        generateDefaultSchedule();
        
        return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume shows schedules that populate stored while the fragment was
        // detached.
        populateList();
    }
    
    /**
     * Keeps the given object itself, so later edits go into it. It only redraws when attached to
     * an activity; otherwise onResume draws it.
     */
    public void populate(JSONObject schedules) {
        _schedules = schedules;
        if (getActivity() != null) {
            populateList();
        }
    }
    
    private void populateList() {
        // Saves the first visible row and its top offset inside the padding, restored after the
        // new adapter is set, so a rebuild does not jump back to the top.
        int index = _listView.getFirstVisiblePosition();
        View v = _listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop() - _listView.getPaddingTop();
        
        timeItemLookup = new HashMap<>();
        
        // A fresh adapter each time: all rows are re-created from the JSON.
        _mergeAdapter = new MergeAdapter();
        
        try {
            // If _schedules is still null, keys() throws, the catch swallows it, and the list is
            // set empty without even the add row.
            Iterator<String> scheduleIterator = _schedules.keys();
            ArrayList<String> sortedKeys = new ArrayList<String>();
            while (scheduleIterator.hasNext()) {
                sortedKeys.add(scheduleIterator.next());
            }
            
            // Plain text order, so "new_10" sorts before "new_2".
            Collections.sort(sortedKeys, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });
            
            for (String scheduleID : sortedKeys) {
                JSONObject schedule = _schedules.getJSONObject(scheduleID);
                ArrayList<ListAdapter> adapters = getScheduleAdapters(schedule, scheduleID);
                for (ListAdapter adapter : adapters) {
                    _mergeAdapter.addAdapter(adapter);
                }
            }
            
            // The add row always comes after every schedule.
            _mergeAdapter.addAdapter(getAddScheduleAdapter());
        } catch (Exception e) {}
        
        updateView();
        _listView.setSelectionFromTop(index, top);
    }
    
    private void updateView() {
        if (_listView != null && _mergeAdapter != null) {
            _listView.setAdapter(_mergeAdapter);
        }
    }
    
    /**
     * The title and, for an expanded schedule, the rename/delete row go straight into
     * _mergeAdapter, while the switch and picker adapters are returned for populateList to append
     * next, giving the order title, buttons, days, times. An exception stops this schedule's rows
     * at that point, keeping those already added.
     */
    private ArrayList<ListAdapter> getScheduleAdapters(JSONObject schedule, String scheduleID) {
        ArrayList<ListAdapter> adapters = new ArrayList<>();
        
        try {
            _mergeAdapter.addAdapter(generateTitle(schedule));
            
            // The "visible" key marks a schedule that is expanded for editing
            if (schedule.has("visible")) {
                // Delete finds the schedule by this key, which removeInvalidKeys strips again.
                schedule.put("id", scheduleID);
                _mergeAdapter.addAdapter(getScheduleHeaderAdapter(schedule));
                
                ArrayList<TitleSwitchItem> dayItems = new ArrayList<>();
                for (int i = 0; i < DAYS.length; i++) {
                    // Each switch carries the schedule ID as its id and the day key as data, which
                    // titleSwitchItemChanged uses to find the field to set. A missing day key
                    // shows as off.
                    TitleSwitchItem item = new TitleSwitchItem(getString(getResources().getIdentifier(DAYS[i], "string", getActivity().getPackageName())), schedule.has(DAYS[i]) && schedule.get(DAYS[i]).equals(CLEARPATH_ON), scheduleID);
                    item.data = DAYS[i];
                    dayItems.add(item);
                }
                adapters.add(new TitleSwitchCell(getActivity(), R.layout.title_switch_cell, dayItems, this));
                
                ArrayList<TitleTimePickerItem> timeItems = new ArrayList<>();
                
                // Times are seconds since midnight stored as strings. The end picker shows start
                // plus duration wrapped to a day: the default 0 + 86400 gives hour 24 % 24 = 0 and
                // minute 0, so both pickers read 00:00.
                Integer startTime = Integer.parseInt(schedule.getString("start_daytime"));
                Integer duration = Integer.parseInt(schedule.getString("duration"));
                
                TitleTimePickerItem startItem = new TitleTimePickerItem(getString(R.string.start_time) + ": ", new JSONObject().put("scheduleID", scheduleID).put("schedule", schedule), getHour(startTime), getMinute(startTime), this);
                TitleTimePickerItem endItem = new TitleTimePickerItem(getString(R.string.end_time) + ": ", new JSONObject().put("scheduleID", scheduleID).put("schedule", schedule), getHour(startTime + duration), getMinute(startTime + duration), this);
                
                timeItems.add(startItem);
                timeItems.add(endItem);
                
                adapters.add(new TitleTimePickerList(getActivity(), timeItems));
                
                HashMap<String, TitleTimePickerItem> lookup = new HashMap<>();
                lookup.put("start", startItem);
                lookup.put("end", endItem);
                
                // Only expanded schedules get an entry, so only they are read back by
                // updateStartEndTimes.
                timeItemLookup.put(scheduleID, lookup);
            }
        } catch (Exception e) {}
        
        return adapters;
    }
    
    /**
     * The button reads Save while the schedule is expanded and Edit otherwise; the item's data is
     * the schedule object itself, which onTitleButtonPressed toggles. Returns null if the schedule
     * has no "description".
     */
    private TitleButtonList generateTitle(JSONObject schedule) {
        TitleButtonList list = null;
        try {
            ArrayList<TitleButtonItem> items = new ArrayList<>();
            String buttonText = getString(R.string.edit);
            if (schedule.has("visible")) {
                buttonText = getString(R.string.save);
            }
            TitleButtonItem item = new TitleButtonItem(schedule.getString("description"), buttonText, schedule, this);
            items.add(item);
            list = new TitleButtonList(getActivity(), items);
        } catch (Exception e) {}
        return list;
    }
    
    private EnhancedButtonItemList getAddScheduleAdapter() {
        ArrayList<EnhancedButtonItem> items = new ArrayList<>();
        items.add(new EnhancedButtonItem(getString(R.string.add_new_schedule), ADD_SCHEDULE_ID, this));
        return new EnhancedButtonItemList(getActivity(), items);
    }
    
    /**
     * Both buttons carry the schedule object as data, used by the rename dialog and the delete
     * confirmation.
     */
    private TwoButtonList getScheduleHeaderAdapter(JSONObject schedule) {
        ArrayList<TwoButtonItem> items = new ArrayList<>();
        TwoButtonItem item = new TwoButtonItem(getString(R.string.rename), getString(R.string.delete), schedule, this);
        items.add(item);
        TwoButtonList list = new TwoButtonList(getActivity(), items);
        return list;
    }
    
    /**
     * Values are strings, matching how getScheduleAdapters reads them with getString and parseInt.
     */
    private void generateDefaultSchedule() {
        try {
            _defaultSchedule = new JSONObject();
            _defaultSchedule.put(SUNDAY, CLEARPATH_ON)
            .put(MONDAY, CLEARPATH_ON)
            .put(TUESDAY, CLEARPATH_ON)
            .put(WEDNESDAY, CLEARPATH_ON)
            .put(THURSDAY, CLEARPATH_ON)
            .put(FRIDAY, CLEARPATH_ON)
            .put(SATURDAY, CLEARPATH_ON)
            .put("start_daytime", "0")
            .put("duration", "86400")
            .put("description", "New Alert");
        } catch (Exception e) {}
    }
    
    /**
     * Copies each key of the template into a new JSONObject, so every added schedule is its own
     * object and edits to it never reach _defaultSchedule. If copying fails, an empty object is
     * returned.
     */
    private JSONObject getNewDefaultSchedule() {
        JSONObject object;
        try {
            ArrayList<String> names = new ArrayList<String>();
            JSONArray namesJSON = _defaultSchedule.names();
            for (int i = 0; i < namesJSON.length(); i++) {
                names.add(namesJSON.getString(i));
            }
            object = new JSONObject(_defaultSchedule, names.toArray(new String[] {}));
        } catch (Exception e) {
            object = new JSONObject();
        }
        return object;
    }
    
    @Override
    public void enhancedButtonItemPressed(EnhancedButtonItem item) {
        try {
            if (item.getId().equals(ADD_SCHEDULE_ID)) {
                // The new schedule gets an "id" but no "visible" key, so it appears collapsed with
                // an Edit button at its sorted place.
                JSONObject newSchedule = getNewDefaultSchedule();
                // Post-increment: the first added schedule is "new_0".
                String newID = "new_" + newScheduleCount++;
                newSchedule.put("id", newID);
                _schedules.put(newID, newSchedule);
                populateList();
            }
        } catch (Exception e) {}
    }
    
    @Override
    public void titleSwitchItemChanged(TitleSwitchItem item) {
        try {
            // The switch id is the schedule ID and its data the day key; the day becomes "1" or
            // "0". No rebuild is needed because the switch already shows the new state.
            if (_schedules.has(item.getId())) {
                JSONObject schedule = _schedules.getJSONObject(item.getId());
                schedule.put((String) item.data, item.on ? CLEARPATH_ON : CLEARPATH_OFF);
            }
        } catch (Exception e) {}
    }
    
    @Override
    public void titleTimePickerItemChanged(TitleTimePickerItem item) {
        
    }
    
    /**
     * Timestamps are seconds since midnight; e.g. 90000 s is 25 hours, and % 24 gives 1, so a
     * start plus duration past midnight stays on the clock.
     */
    private Integer getHour(Integer timestamp) {
        Integer hour = timestamp / 60 / 60;
        return hour % 24;
    }
    
    /**
     * E.g. 5400 % 3600 = 1800, / 60 = 30; leftover seconds are dropped.
     */
    private Integer getMinute(Integer timestamp) {
        Integer minute = timestamp % 3600 / 60;
        return minute;
    }
    
    /**
     * Inverse of getHour and getMinute at minute precision: 22:30 gives 79200 + 1800 = 81000.
     */
    private Integer getTimestamp(Integer hour, Integer minute) {
        return hour * 60 * 60 + minute * 60;
    }
    
    /**
     * Only schedules with pickers in timeItemLookup change; the rest keep their stored values. The
     * new values are stored as Integers, not strings.
     */
    public void updateStartEndTimes() {
        try {
            Iterator<String> scheduleIterator = _schedules.keys();
            while (scheduleIterator.hasNext()) {
                String scheduleID = scheduleIterator.next();
                JSONObject schedule = _schedules.getJSONObject(scheduleID);
                if (timeItemLookup.containsKey(scheduleID)) {
                    HashMap<String, TitleTimePickerItem> lookup = timeItemLookup.get(scheduleID);
                    TitleTimePickerItem startItem = lookup.get("start");
                    TitleTimePickerItem endItem = lookup.get("end");
                    
                    Integer startTime = getTimestamp(startItem.getHour(), startItem.getMinute());
                    Integer endTime = getTimestamp(endItem.getHour(), endItem.getMinute());
                    
                    // Equal start and end times span a whole day; an end before the start wraps past midnight
                    Integer duration = (startTime.intValue() == endTime.intValue()) ? 24 * 60 * 60 : (startTime > endTime) ? 24 * 60 * 60 - (startTime - endTime) : (startTime < endTime) ? endTime - startTime : 0;
                    
                    schedule.put("start_daytime", startTime);
                    schedule.put("duration", duration);
                }
            }
        } catch (Exception e) {}
    }
    
    /**
     * Strips the two list-only keys from every schedule; after this, delete cannot find a schedule
     * by "id" until the next rebuild adds it back.
     */
    public void removeInvalidKeys() {
        try {
            Iterator<String> scheduleIterator = _schedules.keys();
            while (scheduleIterator.hasNext()) {
                String scheduleID = scheduleIterator.next();
                JSONObject schedule = _schedules.getJSONObject(scheduleID);
                if (schedule.has("visible")) {
                    schedule.remove("visible");
                }
                if (schedule.has("id")) {
                    schedule.remove("id");
                }
            }
        } catch (Exception e) {}
    }
    
    /**
     * Stripping first does not affect the times: updateStartEndTimes finds pickers through
     * timeItemLookup, not through "visible".
     */
    public void finishSchedule() {
        removeInvalidKeys();
        updateStartEndTimes();
    }
    
    /**
     * Toggles expand and collapse; only the presence of "visible" matters, not its value. Picker
     * values are written back before the rebuild because populateList replaces the pickers and
     * timeItemLookup with new ones built from the JSON, which would drop times edited before Save.
     */
    @Override
    public void onTitleButtonPressed(TitleButtonItem item) {
        try {
            JSONObject schedule = (JSONObject) item.data;
            
            if (schedule.has("visible")) {
                schedule.remove("visible");
            } else {
                schedule.put("visible", "arbitrary");
            }
            
            updateStartEndTimes();
            
            populateList();
        } catch (Exception e) {}
    }
    
    @Override
    public void onLeftButtonPressed(TwoButtonItem item) {
        // The target fragment lets the dialog call populateList after renaming.
        ChangeTitleDialog change = new ChangeTitleDialog();
        change.item = item;
        change.setTargetFragment(this, 0);
        change.show(getFragmentManager(), "");
    }
    
    @Override
    public void onRightButtonPressed(TwoButtonItem item) {
        try {
            JSONObject schedule = (JSONObject) item.data;
            // The message quotes the schedule's description; nothing changes unless the positive
            // button is pressed.
            new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.are_you_sure) + "\"" + schedule.getString("description") + "\"?").setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        JSONObject schedule = (JSONObject) item.data;
                        // Every expanded schedule carries its "id" key (see getScheduleAdapters).
                        _schedules.remove(schedule.getString("id"));
                        populateList();
                    } catch (Exception e) {}
                }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        } catch (Exception e) {}
    }
    
    /**
     * item must be set before show; onCreateDialog reads the schedule from it. Recreated (the
     * screen turned) it has no item, and closes.
     */
    public static class ChangeTitleDialog extends DialogFragment {
        
        public TwoButtonItem item;
        
        /**
         * Kept in a field so the OK listener can read the typed title.
         */
        public EditText edit;
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog alertDialog = null;
            if (item == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
                return null;
            }
            try {
                JSONObject schedule = (JSONObject) item.data;
                
                edit = new EditText(getActivity());
                edit.setId(R.id.dialog_edit_text);
                edit.setText(schedule.getString("description"));
                
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.change_title))
                .setView(edit)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Writes into the schedule object held in _schedules, so the rename is
                            // kept there, then rebuilds the list to show the new title.
                            String newTitle = edit.getText().toString();
                            ((JSONObject) item.data).put("description", newTitle);
                            ((ClearpathScheduleFragment) getTargetFragment()).populateList();
                        } catch (Exception e) {}
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        
                    }
                });
                // Create the AlertDialog object and return it
                alertDialog = builder.create();
            } catch (Exception e) {}
            // Null if building the dialog failed.
            return alertDialog;
        }
    }
}
