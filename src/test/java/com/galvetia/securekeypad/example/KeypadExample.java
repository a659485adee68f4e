package com.galvetia.securekeypad.example;

import android.app.Activity;
import android.app.Application;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.coway.iocare.R;
import com.galvetia.securekeypad.keyboard.NumericKeyboard;
import com.galvetia.securekeypad.keyboard.ShuffledKeyboard;
import com.galvetia.securekeypad.keyboard.listener.BaseKeyListener;
import com.galvetia.securekeypad.keyboard.listener.RefreshKeyListener;
import com.galvetia.securekeypad.keyboard.listener.ShiftKeyListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Example of the secure keypad library: a host screen with an input field over a shuffled numeric
 * keypad and a shuffled letter keypad, typed through their keys.
 * Run: mvn -B -q test -Dtest=KeypadExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeypadExample {

	/** The host screen's part: the field, the keyboard views and the listeners that fill the field. */
	public static class Screen {
		public final EditText field;
		public final KeyboardView numericView;
		public final KeyboardView letterView;
		public final NumericKeyboard numeric;
		public final ShuffledKeyboard letters;
		public final BaseKeyListener numericKeys;
		public final BaseKeyListener letterKeys;

		public Screen(Activity activity) {
			field = new EditText(activity);
			numericView = new KeyboardView(activity, null);
			letterView = new KeyboardView(activity, null);
			numeric = new NumericKeyboard(activity, R.xml.securekeypad_numeric);
			letters = new ShuffledKeyboard(activity, R.xml.securekeypad_qwerty);
			numericView.setKeyboard(numeric);
			letterView.setKeyboard(letters);
			numericKeys = new RefreshKeyListener(numericView) {
				@Override
				public void onDelete() {
					deleteLast();
				}

				@Override
				public void onCharacter(char code) {
					field.append(String.valueOf(code));
				}
			};
			numericView.setOnKeyboardActionListener(numericKeys);
			letterKeys = new ShiftKeyListener(letterView, letters,
					new ShuffledKeyboard(activity, R.xml.securekeypad_symbols),
					new ShuffledKeyboard(activity, R.xml.securekeypad_symbols)) {
				@Override
				public void onDelete() {
					deleteLast();
				}

				@Override
				public void onCharacter(char code) {
					field.append(String.valueOf(code));
					super.onCharacter(code);
				}
			};
			letterView.setOnKeyboardActionListener(letterKeys);
			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(field);
			layout.addView(numericView);
			layout.addView(letterView);
			activity.setContentView(layout);
		}

		private void deleteLast() {
			int length = field.getText().length();
			if (length > 0) {
				field.getText().delete(length - 1, length);
			}
		}

		/** Presses the key that shows this label, as a touch on the view would. */
		public void press(BaseKeyListener listener, String label) {
			for (Keyboard.Key key : listener.getKeyboardView().getKeyboard().getKeys()) {
				if (label.equals(String.valueOf(key.label))) {
					listener.onPress(key.codes[0]);
					listener.onKey(key.codes[0], key.codes);
					listener.onRelease(key.codes[0]);
					ShadowLooper.idleMainLooper();
					return;
				}
			}
			throw new IllegalArgumentException("no key " + label);
		}

		/** The labels of a keyboard's keys, left to right and row by row. */
		public static String labels(Keyboard keyboard) {
			StringBuilder text = new StringBuilder();
			for (Keyboard.Key key : keyboard.getKeys()) {
				text.append('[').append(key.label).append(" x=").append(key.x).append(']');
			}
			return text.toString();
		}
	}

	@Test
	public void run() {
		Screen screen = new Screen(Robolectric.setupActivity(Activity.class));
		System.out.println("numeric keypad: " + Screen.labels(screen.numeric));
		System.out.println("letter keypad:  " + Screen.labels(screen.letters));
		for (String label : new String[] {"1", "2", "3", "4"}) {
			screen.press(screen.numericKeys, label);
		}
		screen.press(screen.numericKeys, "DEL");
		screen.press(screen.numericKeys, "NEW");
		System.out.println("after refresh:  " + Screen.labels(screen.numeric));
		screen.press(screen.numericKeys, "9");
		screen.press(screen.letterKeys, "SHIFT");
		screen.press(screen.letterKeys, "a");
		screen.press(screen.letterKeys, "b");
		screen.press(screen.letterKeys, "NEW");
		System.out.println("after refresh:  " + Screen.labels(screen.letters));
		screen.press(screen.letterKeys, "#+=");
		screen.press(screen.letterKeys, "#");
		System.out.println("field: " + screen.field.getText());
	}
}
