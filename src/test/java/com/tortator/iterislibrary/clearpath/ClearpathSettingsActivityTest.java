/*
 * Drives ClearpathSettingsActivity under Robolectric against the ClearPath server replacement.
 * Each case registers this install with ClearPathServer.register after create() and before
 * start(), so the screen finds loaded data; open() packages that order. Taps go to list rows found
 * by their shown text through row() and holds(). Results are checked on the local Registration
 * data, on the server through a signed-in ClearPathServer, and on a freshly created screen. Cases
 * that add schedules end in closeWithNoSchedules, because every case shares the same server user.
 */
package com.tortator.iterislibrary.clearpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tortator.iterislibrary.R;
import com.tortator.iterislibrary.widget.titletimepicker.TitleTimePickerItem;
import com.tortator.iterislibrary.widget.titletimepicker.TitleTimePickerList;
import com.tortator.sandag.Host;
import com.tortator.sandag.data.ClearPathRegistrationSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

// a tall screen, so that every row of the lists is laid out and can be tapped
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ClearpathSettingsActivityTest {

	@Test
	public void savedSettingsReachTheServerAndShowWhenTheScreenOpensAnew() throws Exception {
		ActivityController<ClearpathSettingsActivity> controller = Robolectric.buildActivity(ClearpathSettingsActivity.class).create();
		ClearpathSettingsActivity activity = controller.get();
		// the app registered at its start (MainActivity); the screen gets the data when it resumes
		ClearPathServer.register(activity);
		controller.start().resume().visible();
		Host.run(100);
		CompoundButton active = activity.findViewById(R.id.active_switch);
		// The switch is toggled whatever its loaded state, so activate is the state expected on
		// the server and on the next opening.
		boolean activate = !active.isChecked();
		active.performClick();

		ListView list = activity.findViewById(R.id.schedule_list_view);
		// Two schedules are added and the second one is opened and deleted, with the confirmation
		// dialog accepted. The later server check that exactly one schedule is stored then shows
		// that the deletion was saved too.
		row(list, "Add New Schedule", 0).findViewById(R.id.button).performClick();
		row(list, "Add New Schedule", 0).findViewById(R.id.button).performClick();
		row(list, "New Alert", 1).findViewById(R.id.button).performClick();
		row(list, "Delete", 0).findViewById(R.id.button_right).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The remaining schedule is opened so that its rename, day and time rows are laid out.
		row(list, "New Alert", 0).findViewById(R.id.button).performClick();
		row(list, "Rename", 0).findViewById(R.id.button_left).performClick();
		// Lets the rename dialog appear before getLatestDialog picks it up.
		Host.run(100);
		AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.dialog_edit_text)).setText("Commute");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only Sunday is switched. The server check expects sunday "0" and monday still "1".
		row(list, "Sunday", 0).findViewById(R.id.switch_item).performClick();
		setTime(row(list, "Start Time: ", 0), 7, 0);
		// From 7:00 to 9:30 gives start_daytime 7 * 3600 = 25200 and a duration of 2.5 h = 9000 s,
		// both checked on the server below.
		setTime(row(list, "End Time: ", 0), 9, 30);

		// Preferences: Incidents is switched on and the severity spinner is set to position 2,
		// which the server check reads as "major".
		choose(activity, 1);
		list = activity.findViewById(R.id.preferences_list_view);
		row(list, "Incidents", 0).findViewById(R.id.switch_item).performClick();
		((Spinner) row(list, "Incidents of severity", 0).findViewById(R.id.option_spinner)).setSelection(2);
		choose(activity, 2);
		list = activity.findViewById(R.id.location_list_view);
		// Locations: I-15 is switched on, and the server check looks for it by its key in
		// trigger_location1s.
		row(list, "I-15", 0).findViewById(R.id.switch_item).performClick();

		activity.findViewById(R.id.button_save).performClick();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		String destination = ClearPathRegistrationSingleton.getInstance(activity).getDestination();
		JSONObject local = ClearPathServer.byDestination(Registration.getInstance(activity).getMethods(), destination);
		// Unsaved schedules are keyed "new_…" locally. Waiting until the first key is no longer
		// one makes sure the save has come back before the server is read.
		Host.waitFor("schedules stored", () -> !local.optJSONObject("schedules").keys().next().startsWith("new_"));

		// A separate client signed in as this install's user reads the server, so the assertions
		// see stored data rather than local copies.
		ClearPathServer server = ClearPathServer.asInstall(activity);
		JSONObject method = server.method(destination);
		JSONObject schedules = method.getJSONObject("schedules");
		assertEquals(1, schedules.length());
		JSONObject schedule = schedules.getJSONObject(schedules.keys().next());
		assertEquals("Commute", schedule.getString("description"));
		assertEquals("0", schedule.getString("sunday"));
		assertEquals("1", schedule.getString("monday"));
		assertEquals(7 * 3600, schedule.getInt("start_daytime"));
		assertEquals(9000, schedule.getInt("duration"));
		JSONObject users = server.get("/user/");
		JSONObject user = users.getJSONObject(users.keys().next());
		// The method's jid appears in trigger_methods exactly when the active switch was left on.
		assertEquals(activate, user.getJSONObject("trigger_methods").has(method.getString("jid")));
		assertTrue(user.getJSONObject("trigger_location1s").has("503"));
		assertEquals("major", user.getJSONObject("parameter_selections").getJSONObject("302").getString("401"));

		// the next start of the app loads the data from the server again
		controller = Robolectric.buildActivity(ClearpathSettingsActivity.class).create();
		activity = controller.get();
		ClearPathServer.register(activity);
		controller.start().resume().visible();
		Host.run(100);
		assertEquals(activate, ((CompoundButton) activity.findViewById(R.id.active_switch)).isChecked());
		list = activity.findViewById(R.id.schedule_list_view);
		// The Commute row must be opened before its day and time rows exist to be checked.
		row(list, "Commute", 0).findViewById(R.id.button).performClick();
		assertFalse(((CompoundButton) row(list, "Sunday", 0).findViewById(R.id.switch_item)).isChecked());
		assertEquals("7:00 AM", ((TextView) row(list, "Start Time: ", 0).findViewById(R.id.text_static)).getText().toString());
		choose(activity, 1);
		Spinner severity = row(activity.findViewById(R.id.preferences_list_view), "Incidents of severity", 0).findViewById(R.id.option_spinner);
		assertEquals("major", severity.getSelectedItem());
		choose(activity, 2);
		assertTrue(((CompoundButton) row(activity.findViewById(R.id.location_list_view), "I-15", 0).findViewById(R.id.switch_item)).isChecked());
		controller.pause().stop().destroy();
	}

	@Test
	public void triggerSettingsStoredForThisDeviceAreKept() throws Exception {
		ActivityController<ClearpathSettingsActivity> controller = Robolectric.buildActivity(ClearpathSettingsActivity.class).create();
		Registration registration = Registration.getInstance(controller.get());
		ClearPathServer.register(controller.get());
		// user and the trigger_methods entry are changed in place in Registration's data before
		// the screen starts.
		JSONObject user = registration.getUserData().getJSONObject(registration.getUserData().keys().next());
		String jid = ClearPathServer.byDestination(registration.getMethods(), registration.getDestination()).getString("jid");
		// An extra "setting" field is added to this install's trigger entry. Afterwards the switch
		// must show as on and the field must survive, so the screen has to keep the stored entry
		// rather than replace it.
		user.getJSONObject("trigger_methods").put(jid, new JSONObject().put("setting", "kept"));
		controller.start().resume().visible();
		Host.run(100);
		assertTrue(((CompoundButton) controller.get().findViewById(R.id.active_switch)).isChecked());
		assertEquals("kept", user.getJSONObject("trigger_methods").getJSONObject(jid).getString("setting"));
		controller.pause().stop().destroy();
	}

	@Test
	public void theScreenTurnsWithTheRenameDialogOpen() throws Exception {
		ActivityController<ClearpathSettingsActivity> controller = open();
		ListView list = controller.get().findViewById(R.id.schedule_list_view);
		row(list, "Add New Schedule", 0).findViewById(R.id.button).performClick();
		row(list, "New Alert", 0).findViewById(R.id.button).performClick();
		row(list, "Rename", 0).findViewById(R.id.button_left).performClick();
		Host.run(100);
		AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.dialog_edit_text)).setText("Evening");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// row() fails unless a row reads "Evening", which shows that the rename took effect.
		row(list, "Evening", 0);
		row(list, "Rename", 0).findViewById(R.id.button_left).performClick();
		Host.run(100);
		// The activity is recreated while the rename dialog is open. The renamed schedule must
		// still be listed afterwards.
		controller.recreate();
		row(controller.get().findViewById(R.id.schedule_list_view), "Evening", 0);
		closeWithNoSchedules(controller);
	}

	// a short screen, so that the day rows scroll
	@Test
	@Config(qualifiers = "w400dp-h480dp")
	public void aDaySwitchedOffStaysOffWhenItsRowIsShownForAnotherDay() throws Exception {
		ActivityController<ClearpathSettingsActivity> controller = open();
		ListView list = controller.get().findViewById(R.id.schedule_list_view);
		row(list, "Add New Schedule", 0).findViewById(R.id.button).performClick();
		row(list, "New Alert", 0).findViewById(R.id.button).performClick();
		row(list, "Sunday", 0).findViewById(R.id.switch_item).performClick();
		// Scrolling by almost the list's height on the short screen makes the list reuse day rows
		// for other days. The local new_0 schedule must still have sunday "0".
		list.scrollListBy(list.getHeight() - 1);
		Host.run(100);
		Registration registration = Registration.getInstance(controller.get());
		JSONObject method = ClearPathServer.byDestination(registration.getMethods(), registration.getDestination());
		assertEquals("0", method.getJSONObject("schedules").getJSONObject("new_0").getString("sunday"));
		closeWithNoSchedules(controller);
	}

	@Test
	public void aTimeRowShownForTheNextTimeKeepsThatTime() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ArrayList<TitleTimePickerItem> times = new ArrayList<>(Arrays.asList(new TitleTimePickerItem("Start Time: ", null, 7, 15, null), new TitleTimePickerItem("End Time: ", null, 9, 0, null)));
		TitleTimePickerList rows = new TitleTimePickerList(activity, times);
		ListView list = new ListView(activity);
		// the list hands the start time's row, scrolled away, to the end time
		rows.getView(1, rows.getView(0, null, list), list);
		assertEquals(9, (int) times.get(1).getHour());
		assertEquals(0, (int) times.get(1).getMinute());
		assertEquals(15, (int) times.get(0).getMinute());
	}

	/** Opens the screen once this install has registered, as the app does at its start. */
	private static ActivityController<ClearpathSettingsActivity> open() {
		ActivityController<ClearpathSettingsActivity> controller = Robolectric.buildActivity(ClearpathSettingsActivity.class).create();
		ClearPathServer.register(controller.get());
		controller.start().resume().visible();
		Host.run(100);
		return controller;
	}

	/** Leaves the screen with no schedules, so that the server keeps none for the other cases. */
	private static void closeWithNoSchedules(ActivityController<ClearpathSettingsActivity> controller) throws Exception {
		Registration registration = Registration.getInstance(controller.get());
		// The local method's schedules are replaced with an empty object before the screen is torn
		// down.
		ClearPathServer.byDestination(registration.getMethods(), registration.getDestination()).put("schedules", new JSONObject());
		controller.pause().stop().destroy();
	}

	/** Picks Alerts (0), Preferences (1) or Locations (2) in the screen's spinner. */
	private static void choose(ClearpathSettingsActivity activity, int position) {
		// Looper time before the selection lets earlier layout finish; the time after it lets the
		// chosen list be built and laid out.
		Host.run(100);
		((Spinner) activity.findViewById(R.id.choice_spinner)).setSelection(position);
		Host.run(100);
	}

	private static void setTime(View row, int hour, int minute) {
		// The edit button brings up the row's time picker; the row's time is then set through that
		// picker.
		row.findViewById(R.id.edit_button).performClick();
		TimePicker picker = row.findViewById(R.id.time_picker);
		picker.setHour(hour);
		picker.setMinute(minute);
	}

	/** The shown list row holding a text (the index-th such row), once the list has been laid out. */
	private static View row(ListView list, String text, int index) {
		// Only laid-out children are searched, which is why the class uses a tall screen. Waiting
		// first lets rows added by earlier clicks appear.
		Host.run(100);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (holds(list.getChildAt(i), text)) {
				rows.add(list.getChildAt(i));
			}
		}
		// The failure message names the missing row and its index.
		assertTrue("row " + index + " with " + text, rows.size() > index);
		return rows.get(index);
	}

	private static boolean holds(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return true;
		}
		// Non-groups skip the loop through its condition. The search is depth-first and matches
		// only the whole text.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (holds(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
