package com.tortator.iterislibrary.clearpath;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.tortator.iterislibrary.R;
import com.tortator.iterislibrary.widget.mergeadapter.MergeAdapter;
import com.tortator.iterislibrary.widget.titlespinner.TitleSpinnerDelegate;
import com.tortator.iterislibrary.widget.titlespinner.TitleSpinnerItem;
import com.tortator.iterislibrary.widget.titlespinner.TitleSpinnerList;
import com.tortator.iterislibrary.widget.titleswitch.TitleSwitchCell;
import com.tortator.iterislibrary.widget.titleswitch.TitleSwitchDelegate;
import com.tortator.iterislibrary.widget.titleswitch.TitleSwitchItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The preferences fragment is for adding/removing parameters & selectables to the parameter selections
 */
public class ClearpathPreferencesFragment extends Fragment implements TitleSwitchDelegate, TitleSpinnerDelegate {

    private String _templateID;
    private JSONObject _staticData;
    private JSONObject _parameterSelections;
    private ListView _listView;
    private MergeAdapter _mergeAdapter;
    /**
     * Every spinner built in the current rebuild, read back by updateParameterSelections.
     */
    private ArrayList<TitleSpinnerItem> subparameterLookup;
    // Maps subparameter IDs to the IDs of their parameters
    private HashMap<String, String> subparamToParamHash = new HashMap<String, String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.preferences_fragment, container, false);
        _listView = (ListView) rootView.findViewById(R.id.preferences_list_view);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds from the data last given to populate.
        populateList();
    }

    /**
     * Let the fragment know what data and template it has to work with
     * @param templateID - ID of the template currently loaded
     * @param staticData - static data for app
     * @param parameterSelections - currently selected parameters
     */
    public void populate(JSONObject staticData, JSONObject parameterSelections, String templateID) {
        _staticData = staticData;
        _parameterSelections = parameterSelections;
        _templateID = templateID;

        // Only build the list now if attached to an activity; otherwise onResume will do it
        if(getActivity() != null) {
            populateList();
        }
    }

    /**
     * Populates _listView with generated items depending on parameter type in _staticData
     */
    private void populateList() {

        // Both are recreated on each rebuild; subparamToParamHash is not cleared and keeps earlier
        // entries.
        _mergeAdapter = new MergeAdapter();
        subparameterLookup = new ArrayList<TitleSpinnerItem>();

        // Any exception ends the loop; rows added so far are still shown.
        try {
            // Loop through parameters in order
            ArrayList<JSONObject> orderedParameters = getOrderedParameters();
            for (JSONObject parameter : orderedParameters) {
                // Only "h1" and "optional" types produce rows; other types are skipped.
                if (parameter.getString("type").equals("h1")) {
                    _mergeAdapter.addAdapter(getSimpleTitleElement(parameter));
                } else if (parameter.getString("type").equals("optional")) {
                    // Order for each optional parameter: switch row, then spinner rows, then a
                    // spacer row.
                    ArrayList<ListAdapter> adapters = getOptionalAdapters(parameter);
                    for (ListAdapter adapter : adapters) {
                        _mergeAdapter.addAdapter(adapter);
                    }
                }
            }

        } catch(Exception e) {

        }
        updateView();
    }

    /**
     * Invalidate the list with merge adapter
     */
    private void updateView() {
        if (_listView != null && _mergeAdapter != null) {
            _listView.setAdapter(_mergeAdapter);
        }
    }


    // Item generation

    /**
     * Generates a simple adapter that will be treated like a header
     * @param parameter - parameter data from the static data
     * @return adapter - simple adapter that will be treated like a header
     */
    private SimpleAdapter getSimpleTitleElement(JSONObject parameter) {

        SimpleAdapter adapter = null;
        try {
            ArrayList<HashMap<String, String>> titleArray = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> titleHash = new HashMap<String, String>();
            // For headers, description_format is shown as plain text, tokens included.
            titleHash.put("TITLE", parameter.getString("description_format"));
            titleArray.add(titleHash);

            adapter = new SimpleAdapter(getActivity(), titleArray, android.R.layout.simple_list_item_1, new String[] { "TITLE"}, new int[] { android.R.id.text1 });
        }
        catch(Exception e) {

        }

        return adapter;
    }

    /**
     * Generates the necessary adapters for an optional parameter including a switch toggle and
     * selection spinners.
     * @param parameter - parameter data from the static data
     * @return adapters - list of list adapters
     */
    private ArrayList<ListAdapter> getOptionalAdapters(JSONObject parameter) {

        ArrayList<ListAdapter> adapters = new ArrayList<ListAdapter>();

        try {
            // Optional parameter, add the title switch toggles for display if necessary
            ListAdapter parameterActiveCell = generateActiveCell(parameter);
            adapters.add(parameterActiveCell);

            // Generate the subparameters section
            ListAdapter subparams = generateSubparameters(parameter);
            adapters.add(subparams);

            // Add a spacer
            adapters.add(generateSpacer());
        }
        catch(Exception e) {

        }


        return adapters;
    }

    /**
     * Generates a title switch cell for the param with the title based on ident. Will be toggled
     * off if not currently added to _parameterSelections otherwise on.
     * @param parameter - parameter data from the static data
     * @return cell - an adapter generated from TitleSwitchCell for a single parameter
     */
    private TitleSwitchCell generateActiveCell(JSONObject parameter) {

        TitleSwitchCell cell = null;
        try {
            // The title comes from getTitleForIdent, so idents other than the two known ones show
            // an empty title; the switch is keyed by the parameter's id.
            ArrayList<TitleSwitchItem> items = new ArrayList<TitleSwitchItem>();

            // The switch is on if the parameter is already selected
            TitleSwitchItem parameterActiveItem = new TitleSwitchItem(getTitleForIdent(parameter.getString("ident")), _parameterSelections.has(parameter.getString("id")), parameter.getString("id"));
            items.add(parameterActiveItem);

            cell = new TitleSwitchCell(getActivity(), R.layout.title_switch_cell, items, this);
        }
        catch(Exception e) {

        }

        return cell;
    }

    /**
     * Generates a list of spinners based on the subparameters and selectables for each given
     * @param parameter - the parameter from staticData
     * @return TitleSpinnerList - list of spinners based on the subparameters and selectables provided
     */
    private TitleSpinnerList generateSubparameters(JSONObject parameter) {
        TitleSpinnerList list = null;

        try {
            ArrayList<TitleSpinnerItem> items = new ArrayList<TitleSpinnerItem>();

            //
            //  Regex description_format for subparameter terms
            //
            String df = parameter.getString("description_format");
            // Matches each [%ident%] token non-greedily, so two tokens in one string stay
            // separate.
            Pattern dfPattern = Pattern.compile("(\\[%.*?%\\])");
            Matcher dfMatcher = dfPattern.matcher(df);
            int currentStartIndex = 0;
            while(dfMatcher.find()) {
                // The text before each token becomes that spinner's title.
                String title = df.substring(currentStartIndex, dfMatcher.start()).trim();
                currentStartIndex = dfMatcher.end();
                int selectedSelectableIndex = 0;

                String subparameterIdent = dfMatcher.group();
                // Strips the leading "[%" and the trailing "%]". For "Within [%radius%] of
                // [%road%]" the spinners are ("Within", radius) and ("of", road); text after the
                // last token is not shown.
                subparameterIdent = subparameterIdent.substring(2, subparameterIdent.length()-2);
                // An ident with no match yields an empty object; its getString("id") then throws,
                // and generateSubparameters returns null.
                JSONObject subparameter = getSubparameter(parameter.getJSONObject("subparameters"), subparameterIdent);
                // Lets updateParameterSelections find the parameter that owns each spinner.
                subparamToParamHash.put(subparameter.getString("id"), parameter.getString("id"));

                ArrayList<String> options = getSelectables(subparameter.getJSONObject("selectables"));

                // Compare the newly selectable to what is currently saved to select the correct value for the spinner
                try {
                    String selectedName = _parameterSelections.getJSONObject(parameter.getString("id")).getString(subparameter.getString("id"));
                    // indexOf gives -1 when the saved value is not among the options; if nothing
                    // is saved, the index stays 0.
                    selectedSelectableIndex = options.indexOf(selectedName);
                }
                catch(Exception e) {

                }

                TitleSpinnerItem newItem = new TitleSpinnerItem(title, options, subparameter.getString("id"), selectedSelectableIndex);
                items.add(newItem);
            }

            subparameterLookup.addAll(items);
            // subparameterLookup is filled before the list is created.
            list = new TitleSpinnerList(getActivity(), items, this);
        }
        catch(Exception e) {

        }

        return list;
    }

    /**
     * Generates an empty spacer row
     * @return SimpleAdapter - adapter that will format the section
     */
    private SimpleAdapter generateSpacer() {

        ArrayList<HashMap<String, String>> mapItems = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> item = new HashMap<String, String>();
        // One empty map gives exactly one row.
        mapItems.add(item);

        // No keys, so no item is added, theoretically this should be a 0 height cell with no data
        return new SimpleAdapter(getActivity(), mapItems, R.layout.spacer, new String[] {}, new int[] {});
    }

    /**
     * Utility for regenerating the _parameterSelections based on the state of the spinners
     */
    public void updateParameterSelections() {
        try {
            // Values are written only for parameters whose switch is on; the first exception skips
            // all remaining items.
            for (TitleSpinnerItem item : subparameterLookup) {
                String parameterID = subparamToParamHash.get(item.getId());
                if (_parameterSelections.has(parameterID)) {
                    String param = item.getOptions().get(item.selectedItem);
                    // Overwrites the saved value with the text of the spinner's current option.
                    _parameterSelections.getJSONObject(parameterID).put(item.getId(), param);
                }
            }
        }
        catch(Exception e) {

        }
    }

    // Delegate interface methods

    /**
     * Updates the parameterSelections object when the switch is flipped
     * @param item - updated information about the item that changed
     */
    @Override
    public void titleSwitchItemChanged(TitleSwitchItem item) {
        try {
            if(item.on) {
                // Switching on starts with an empty object, dropping earlier sub-selections until
                // updateParameterSelections runs.
                _parameterSelections.put(item.getId(), new JSONObject());
            }
            else {
                _parameterSelections.remove(item.getId());
            }
        } catch(Exception e) {

        }
    }

    /**
     * Called when a spinner is changed; does nothing
     */
    @Override
    public void titleSpinnerItemChanged(TitleSpinnerItem item) {
        // Selections are read from the spinners in updateParameterSelections()
    }


    // Utility

    /**
     * Get all of this templates parameters sorted by display_order
     * @return ArrayList - list of ordered parameters
     */
    private ArrayList<JSONObject> getOrderedParameters() {
        ArrayList<JSONObject> orderedParameters = new ArrayList<JSONObject>();

        try {
            // A missing templates entry, template ID or parameters object yields an empty list.
            JSONObject parameters = _staticData.getJSONObject("templates").getJSONObject(_templateID).getJSONObject("parameters");

            Iterator<String> parametersIterator = parameters.keys();
            while(parametersIterator.hasNext()) {
                String parameterKey = parametersIterator.next();
                orderedParameters.add(parameters.getJSONObject(parameterKey));
            }

            // Collections.sort is stable, so parameters with equal display_order keep their key
            // order.
            Collections.sort(orderedParameters, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    int i = 0;
                    try {
                        // If either side lacks display_order, the pair compares as equal.
                        i = lhs.getInt("display_order") - rhs.getInt("display_order");
                    } catch (Exception e) {

                    }
                    return i;
                }
            });
        } catch(Exception e) {

        }

        return orderedParameters;
    }

    /**
     * Maps the two known idents to titles; any other ident returns "".
     */
    private String getTitleForIdent(String ident) {
        if(ident.equals("category_incidents")) {
            return "Incidents";
        }
        else if(ident.equals("category_construction")) {
            return "Construction";
        }

        // should never happen
        return "";
    }

    /**
     * Get a single subparameter
     * @param subparameters - object containing subparameters
     * @param ident - subparameter to look for based on ident
     * @return - found JSONObject, if it wasn't found, will be JSONObject()
     */
    private JSONObject getSubparameter(JSONObject subparameters, String ident) {

        try {
            Iterator<String> subparameterIterator = subparameters.keys();
            while(subparameterIterator.hasNext()) {
                String subparameterID = subparameterIterator.next();
                JSONObject subparameter = subparameters.getJSONObject(subparameterID);
                // The first match in key order wins.
                if(subparameter.getString("ident").equals(ident)) {
                    return subparameter;
                }
            }
        } catch(Exception e) {

        }

        // should never happen
        return new JSONObject();
    }

    /**
     * Gets all the strings from an object containing selectables
     * @param selectables - JSONObject containing the selectable data for a parameter
     * @return - list of strings representing all possible options for a spinner
     */
    private ArrayList<String> getSelectables(JSONObject selectables) {

        ArrayList<String> selectableStrings = new ArrayList<String>();
        try {
            Iterator<String> selectableIterator = selectables.keys();
            while(selectableIterator.hasNext()) {
                String selectableID = selectableIterator.next();
                // Option order follows the key order of selectables; the option text is the value,
                // not the key.
                selectableStrings.add(selectables.getString(selectableID));
            }
        }
        catch(Exception e) {

        }

        return selectableStrings;
    }
}
