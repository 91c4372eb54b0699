/*
 * Hosts the settings screen: a spinner swaps the alerts (schedule), preferences and locations
 * fragments into one container, and a switch turns alerts on or off for this device. Data arrives
 * through clearpathReady, the delegate callback registered with Registration from onResume until
 * onPause; it fills the switch and the three fragments from the user data and from the method
 * whose destination is this device. onPause has the fragments write their edits into JSON and then
 * asks Registration to send user and method updates.
 */
package com.tortator.iterislibrary.clearpath;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.tortator.iterislibrary.R;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ClearpathSettingsActivity extends Activity implements ClearpathReadyDelegate {
    
    /**
     * Localized labels in spinner order; they are also the keys of fragmentMapping, so a spinner
     * position leads to a label and then to a fragment.
     */
    private static String[] _options;
    
    private Spinner _modeSpinner;
    
    private Switch _activeSwitch;
    
    private Button _saveExitButton;
    
    private ClearpathPreferencesFragment _preferencesFragment;
    
    private ClearpathLocationsFragment _locationsFragment;
    
    private ClearpathScheduleFragment _scheduleFragment;
    
    private HashMap<String, Fragment> fragmentMapping;
    
    private JSONObject _userSelection;
    
    private String _userKey;
    
    /**
     * Keys are method IDs; an entry under this device's method ID means alerts are active here.
     */
    private JSONObject _triggerMethods;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Spinner positions index this array, so its order must match the mapping below.
        _options = new String[] { getResources().getString(R.string.alerts), getResources().getString(R.string.preferences), getResources().getString(R.string.locations) };
        
        setContentView(R.layout.clearpath_settings_activity);
        
        _scheduleFragment = new ClearpathScheduleFragment();
        _preferencesFragment = new ClearpathPreferencesFragment();
        _locationsFragment = new ClearpathLocationsFragment();
        
        fragmentMapping = new HashMap<>();
        fragmentMapping.put(_options[0], _scheduleFragment);
        fragmentMapping.put(_options[1], _preferencesFragment);
        fragmentMapping.put(_options[2], _locationsFragment);
        
        _modeSpinner = (Spinner) findViewById(R.id.choice_spinner);
        
        // Spinner adapter
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, _options);
        // Drop down layout style
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Attaching data adapter to spinner
        _modeSpinner.setAdapter(spinnerArrayAdapter);
        
        _modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadFragment(_options[position]);
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });
        
        _activeSwitch = (Switch) findViewById(R.id.active_switch);
        _activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    // If no method matches this device, the lookup returns a JSONObject, the cast
                    // throws and the toggle is not recorded; before clearpathReady,
                    // _triggerMethods is null and the same catch applies.
                    String methodID = (String) getDeviceMethodProperty("jid");
                    // Checking never replaces an existing entry, keeping its settings; unchecking
                    // drops the entry entirely.
                    if (isChecked && !_triggerMethods.has(methodID)) {
                        _triggerMethods.put(methodID, new JSONObject());
                    } else if (!isChecked) {
                        _triggerMethods.remove(methodID);
                    }
                } catch (Exception e) {}
            }
        });
        
        _saveExitButton = (Button) findViewById(R.id.button_save);
        _saveExitButton.setText(getString(R.string.save_exit));
        _saveExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing runs onPause, where submitChanges saves.
                finish();
            }
        });
        
        // Shows the alerts fragment first.
        loadFragment(getResources().getString(R.string.alerts));
    }
    
    @Override
    public void clearpathReady() {
        // Must come first: extractUserProperty reads the _userSelection set here.
        doUserSelection();
        _triggerMethods = extractUserProperty("trigger_methods");
        
        // The instanceof test rules out the JSONObject fallback that getDeviceMethodProperty
        // returns when nothing matches.
        if (getDeviceMethodProperty("jid") instanceof String && _triggerMethods.has((String) getDeviceMethodProperty("jid"))) {
            // setChecked also fires the change listener when the state changes. Checking the
            // switch here keeps the settings already stored under this device's ID.
            _activeSwitch.setChecked(true);
        } else {
            _activeSwitch.setChecked(false);
        }
        
        _locationsFragment.populate(Registration.getInstance(this).getLocations(), extractUserProperty("trigger_location1s"));
        _preferencesFragment.populate(Registration.getInstance(this).getStaticData(), extractUserProperty("parameter_selections"), Registration.getInstance(this).getTemplateID());
        // With no matching method this is an empty JSONObject, so the list shows only the add row.
        _scheduleFragment.populate((JSONObject) getDeviceMethodProperty("schedules"));
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The delegate is set only while the activity is in front.
        Registration.getInstance(this).setClearpathReadyDelegate(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Changes are submitted before the delegate is cleared.
        submitChanges();
        Registration.getInstance(this).setClearpathReadyDelegate(null);
    }
    
    /**
     * The same fragment instances are reused on every switch, so their data survives moving
     * between tabs.
     */
    private void loadFragment(String fragmentName) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.clearpath_detail_container, fragmentMapping.get(fragmentName));
        transaction.commit();
    }
    
    /**
     * Only the first key of the user data is used; if there is none, _userKey and _userSelection
     * keep their earlier values, null at first.
     */
    private void doUserSelection() {
        try {
            JSONObject userData = Registration.getInstance(this).getUserData();
            Iterator<String> keys = userData.keys();
            if (keys.hasNext()) {
                _userKey = keys.next();
                _userSelection = userData.getJSONObject(_userKey);
            }
        } catch (Exception e) {}
    }
    
    /**
     * A missing property or selection yields a new empty object, so callers never get null; that
     * object is not attached to _userSelection.
     */
    private JSONObject extractUserProperty(String property) {
        JSONObject jsonObject;
        try {
            jsonObject = _userSelection.getJSONObject(property);
        } catch (Exception e) {
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }
    
    // Looks up a property of the method whose destination matches this device
    private Object getDeviceMethodProperty(String property) {
        try {
            JSONObject methods = Registration.getInstance(this).getMethods();
            Iterator<String> methodsIterator = methods.keys();
            while (methodsIterator.hasNext()) {
                String methodKey = methodsIterator.next();
                JSONObject method = methods.getJSONObject(methodKey);
                // The first method whose destination matches this device wins.
                if (method.getString("destination").equals(Registration.getInstance(this).getDestination())) {
                    return method.get(property);
                }
            }
        } catch (Exception e) {}
        // One empty JSONObject covers no match, a missing property and a failed lookup alike.
        return new JSONObject();
    }
    
    private void submitChanges() {
        try {
            // Fragments first write their edits into their JSON so the updates below include them;
            // the schedule step strips the list-only keys and records picker times.
            _preferencesFragment.updateParameterSelections();
            _scheduleFragment.finishSchedule();
            
            Registration.getInstance(this).updateUser();
            Registration.getInstance(this).updateMethod();
        } catch (Exception e) {}
    }
}
