/*
 * Checks SpeechManager.speak against a shadowed TextToSpeech. It covers which repeats of a message
 * are spoken, when an old message may be spoken again, and how respeak queues recent messages.
 * Each test gets a new manager and reads what its engine was asked to say.
 */
package com.tortator.sandag.speech;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.speech.tts.TextToSpeech;

import com.google.android.m4b.maps.model.LatLng;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * SpeechManager's history rules. Its package is instrumented so that its clock is Robolectric's,
 * which the three-minute test moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tortator.sandag.speech")
public class SpeechManagerTest {

	private static final LatLng SPOT = new LatLng(32.8712, -117.2246);

	private final SpeechManager speech = new SpeechManager(RuntimeEnvironment.getApplication());
	/**
	 * Field initializers run in order, so this is the instance the SpeechManager above just
	 * created.
	 */
	private final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();

	@After
	public void destruct() {
		// The spoken history is static; destruct clears it.
		speech.destruct();
	}

	@Test
	public void aMessageIsSpokenOncePerLayerUnlessForced() {
		// Trace: the first call is spoken. The same layer's text in other case is not, so
		// comparison ignores case. The Toll layer's equal text is spoken, and so is the forced
		// repeat, three in all.
		speech.speak("Incident", "Incident", "I-5 N", "Crash ahead", "INC-1", false, SPOT, "location", null);
		speech.speak("Incident", "Incident", "I-5 S", "crash AHEAD", "INC-2", false, SPOT, "location", null);
		speech.speak("Toll", "Toll", "I-15 N", "Crash ahead", "TOLL-1", false, SPOT, "location", null);
		speech.speak("Incident", "Incident", "I-5 N", "Crash ahead", "INC-1", true, SPOT, "tap", null);
		assertEquals(Arrays.asList("Crash ahead", "Crash ahead", "Crash ahead"), shadowOf(tts).getSpokenTextList());
	}

	@Test
	public void aMessageIsForgottenOnlyWhenOlderThanThreeMinutesAndOutOfRange() {
		Location near = fix(SPOT.latitude, SPOT.longitude);
		// 0.1 degree of latitude, roughly 11 km, puts this fix out of range of SPOT.
		Location far = fix(SPOT.latitude + 0.1, SPOT.longitude);
		speech.speak("Incident", "Incident", "I-5 N", "Crash ahead", "INC-1", false, SPOT, "location", near);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		speech.speak("Toll", "Toll", "I-15 N", "Toll is 4 dollars", "TOLL-1", false, SPOT, "location", far);
		// One minute old and out of range: not yet forgotten, so not spoken.
		speech.speak("Incident", "Incident", "I-5 N", "Crash ahead", "INC-1", false, SPOT, "location", far);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
		// Four minutes old but in range: still remembered, so neither near call speaks.
		speech.speak("Incident", "Incident", "I-5 N", "Crash ahead", "INC-1", false, SPOT, "location", near);
		speech.speak("Incident", "Incident", "I-5 N", "Crash ahead", "INC-1", false, SPOT, "location", near);
		// A new text from the Toll layer is spoken even with the far fix.
		speech.speak("Toll", "Toll", "I-15 S", "Toll is 2 dollars", "TOLL-2", false, SPOT, "location", far);
		// Now old and out of range, so it is spoken again; the near calls that were held back did
		// not renew its age.
		speech.speak("Incident", "Incident", "I-5 N", "Crash ahead", "INC-1", false, SPOT, "location", far);
		assertEquals(Arrays.asList("Crash ahead", "Toll is 4 dollars", "Toll is 2 dollars", "Crash ahead"),
				shadowOf(tts).getSpokenTextList());
	}

	@Test
	public void respeakQueuesEachRecentMessageBehindThePreviousOne() {
		speech.speak("Incident", "Incident", "I-5 N", "Crash ahead", "INC-1", false, SPOT, "location", null);
		speech.speak("Incident", "Incident", "I-8 E", "Stalled car", "INC-2", false, SPOT, "location", null);
		speech.respeak();
		// respeak replays both messages in the order they were first spoken.
		assertEquals(Arrays.asList("Crash ahead", "Stalled car", "Crash ahead", "Stalled car"), shadowOf(tts).getSpokenTextList());
		// the engine may not report speaking yet, so flushing would cut each message off
		assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).getQueueMode());
	}

	private static Location fix(double lat, double lon) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}
}
