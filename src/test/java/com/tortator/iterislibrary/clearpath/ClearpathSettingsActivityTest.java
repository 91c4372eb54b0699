package com.tortator.iterislibrary.clearpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import com.tortator.sandag.Host;
import com.tortator.sandag.data.ClearPathRegistrationSingleton;

import java.util.ArrayList;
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
		boolean activate = !active.isChecked();
		active.performClick();

		ListView list = activity.findViewById(R.id.schedule_list_view);
		row(list, "Add New Schedule", 0).findViewById(R.id.button).performClick();
		row(list, "Add New Schedule", 0).findViewById(R.id.button).performClick();
		row(list, "New Alert", 1).findViewById(R.id.button).performClick();
		row(list, "Delete", 0).findViewById(R.id.button_right).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		row(list, "New Alert", 0).findViewById(R.id.button).performClick();
		row(list, "Rename", 0).findViewById(R.id.button_left).performClick();
		Host.run(100);
		AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.dialog_edit_text)).setText("Commute");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		row(list, "Sunday", 0).findViewById(R.id.switch_item).performClick();
		setTime(row(list, "Start Time: ", 0), 7, 0);
		setTime(row(list, "End Time: ", 0), 9, 30);

		choose(activity, 1);
		list = activity.findViewById(R.id.preferences_list_view);
		row(list, "Incidents", 0).findViewById(R.id.switch_item).performClick();
		((Spinner) row(list, "Incidents of severity", 0).findViewById(R.id.option_spinner)).setSelection(2);
		choose(activity, 2);
		list = activity.findViewById(R.id.location_list_view);
		row(list, "I-15", 0).findViewById(R.id.switch_item).performClick();

		activity.findViewById(R.id.button_save).performClick();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		String destination = ClearPathRegistrationSingleton.getInstance(activity).getDestination();
		JSONObject local = ClearPathServer.byDestination(Registration.getInstance(activity).getMethods(), destination);
		Host.waitFor("schedules stored", () -> !local.optJSONObject("schedules").keys().next().startsWith("new_"));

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

	/** Picks Alerts (0), Preferences (1) or Locations (2) in the screen's spinner. */
	private static void choose(ClearpathSettingsActivity activity, int position) {
		Host.run(100);
		((Spinner) activity.findViewById(R.id.choice_spinner)).setSelection(position);
		Host.run(100);
	}

	private static void setTime(View row, int hour, int minute) {
		row.findViewById(R.id.edit_button).performClick();
		TimePicker picker = row.findViewById(R.id.time_picker);
		picker.setHour(hour);
		picker.setMinute(minute);
	}

	/** The shown list row holding a text (the index-th such row), once the list has been laid out. */
	private static View row(ListView list, String text, int index) {
		Host.run(100);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (holds(list.getChildAt(i), text)) {
				rows.add(list.getChildAt(i));
			}
		}
		assertTrue("row " + index + " with " + text, rows.size() > index);
		return rows.get(index);
	}

	private static boolean holds(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (holds(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
