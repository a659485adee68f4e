package com.galvetia.securekeypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.Application;
import android.inputmethodservice.Keyboard;

import com.galvetia.securekeypad.example.KeypadExample.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeypadTest {

	private static List<String> digits(Keyboard keyboard) {
		List<String> labels = new ArrayList<>();
		for (Keyboard.Key key : keyboard.getKeys()) {
			if (key.label.length() == 1 && Character.isDigit(key.label.charAt(0))) {
				labels.add(key.label.toString());
			}
		}
		return labels;
	}

	@Test
	public void shuffleRefreshAndShiftTypeThroughTheKeys() {
		Screen screen = new Screen(Robolectric.setupActivity(Activity.class));

		// shuffle: each digit once, and a key types the digit it shows
		List<String> before = digits(screen.numeric);
		List<String> sorted = new ArrayList<>(before);
		Collections.sort(sorted);
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9]", sorted.toString());
		screen.press(screen.numericKeys, "7");
		screen.press(screen.numericKeys, "3");
		screen.press(screen.numericKeys, "DEL");

		// refresh deals the digits anew (a few tries: a shuffle may repeat the order)
		for (int i = 0; i < 20 && digits(screen.numeric).equals(before); i++) {
			screen.press(screen.numericKeys, "NEW");
		}
		assertNotEquals(before, digits(screen.numeric));

		// the letter row keeps one slot per key, the blank key among them
		Set<Integer> slots = new HashSet<>();
		for (Keyboard.Key key : screen.letters.getKeys()) {
			if (key.y == 0) {
				slots.add(key.x);
			}
		}
		assertEquals(6, slots.size());

		// shift holds for one letter only
		screen.press(screen.letterKeys, "SHIFT");
		screen.press(screen.letterKeys, "a");
		screen.press(screen.letterKeys, "b");
		assertEquals("7Ab", screen.field.getText().toString());
	}
}
