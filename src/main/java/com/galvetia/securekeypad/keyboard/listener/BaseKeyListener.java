package com.galvetia.securekeypad.keyboard.listener;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;

public abstract class BaseKeyListener implements KeyboardView.OnKeyboardActionListener {

	/**
	 * This is shared by onPress, onRelease and the delayed reset below.
	 */
	private boolean pressed = false;
	private KeyboardView keyboardView;

	public KeyboardView getKeyboardView() {
		return keyboardView;
	}

	public BaseKeyListener(KeyboardView keyboardView) {
		this.keyboardView = keyboardView;
	}

	/**
	 * Called when the user presses a key. This is sent before the {@link #onKey} is called. For keys that repeat, this is only called once.
	 * 
	 * @param primaryCode
	 *            the unicode of the key being pressed. If the touch is not on a valid key, the value will be zero.
	 */
	@Override
	public void onPress(int primaryCode) {

		pressed = true;

		// Previews are turned off for keys that produce no visible character.
		switch (primaryCode) {
		case Keyboard.KEYCODE_DELETE:
		case Keyboard.KEYCODE_SHIFT:
		case Keyboard.KEYCODE_MODE_CHANGE:
		case -7: // refresh
		case -8: // blank key
		case 0x20: // SPACE
			getKeyboardView().setPreviewEnabled(false);
			break;
		default:
			getKeyboardView().setPreviewEnabled(true);
			break;
		}
	}

	/**
	 * Called when the user releases a key. This is sent after the {@link #onKey} is called. For keys that repeat, this is only called once.
	 * 
	 * @param primaryCode
	 *            the code of the key that was released
	 */
	@Override
	public void onRelease(int primaryCode) {

		pressed = false;

		// reset the popup offset unless another key was pressed meanwhile
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!pressed) {
					getKeyboardView().setPopupOffset(0, 0);
				}
			}
		}, 100);

		// The preview is turned off after every release, so the next onPress decides again.
		getKeyboardView().setPreviewEnabled(false);
	}

	/**
	 * Send a key press to the listener.
	 * 
	 * @param primaryCode
	 *            this is the key that was pressed
	 * @param keyCodes
	 *            the codes for all the possible alternative keys with the primary code being the first. If the primary key code is a single character such as an alphabet or number or symbol, the rest
	 *            of array will be empty. In the case of multi-character strings, the key codes will be the ASCII values of the characters.
	 */
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		switch (primaryCode) {
		case Keyboard.KEYCODE_DELETE:
			onDelete();
			break;
		default:

			// The cast keeps the low 16 bits, so negative codes become chars near 0xFFFF; for
			// example, -8 becomes 0xFFF8. Special codes must be intercepted before reaching this
			// branch.
			char code = (char) primaryCode;
			// Only this path checks for a null view; onPress and onRelease assume it is set.
			if (getKeyboardView() != null) {
				if (getKeyboardView().isShifted()) {
					// The case comes from the view's shifted state, so layouts can use lowercase
					// codes. Non-letters pass through unchanged.
					code = Character.toUpperCase(code);
				}
			}

			onCharacter(code);
			break;
		}
	}

	/**
	 * Key Delete event listener
	 */
	public abstract void onDelete();

	/**
	 * Key onCharacter event listener
	 * 
	 * @param code
	 */
	public abstract void onCharacter(char code);

	/**
	 * Sends a sequence of characters to the listener.
	 * 
	 * @param text
	 *            the sequence of characters to be displayed.
	 */
	@Override
	public void onText(CharSequence text) {

	}

	/**
	 * Called when the user quickly moves the finger from right to left.
	 */
	@Override
	public void swipeLeft() {

	}

	/**
	 * Called when the user quickly moves the finger from left to right.
	 */
	@Override
	public void swipeRight() {

	}

	/**
	 * Called when the user quickly moves the finger from up to down.
	 */
	@Override
	public void swipeDown() {

	}

	/**
	 * Called when the user quickly moves the finger from down to up.
	 */
	@Override
	public void swipeUp() {

	}

	/**
	 * reset listener's variables
	 */
	public void reset() {

	}

}
