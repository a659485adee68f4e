/*
 * Listener that switches one KeyboardView among three ShuffledKeyboards: normal, shifted and
 * symbol. Shift toggles case on the normal keyboard and flips between the shifted and symbol
 * keyboards. Mode change moves between normal and shifted, and refresh reshuffles all three. Each
 * typed character ends in onCharacter, which drops a shift on the normal keyboard, and reset
 * returns to the normal keyboard unshifted.
 */
package com.galvetia.securekeypad.keyboard.listener;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;

import com.galvetia.securekeypad.keyboard.ShuffledKeyboard;

/**
 * shifted keyboard listener
 */
public abstract class ShiftKeyListener extends BaseKeyListener {

	// Keyboard
	private ShuffledKeyboard normalKeyboard;
	private ShuffledKeyboard shiftedKeyboard;
	private ShuffledKeyboard symbolKeyboard;

	// Operation
	private boolean shiftLocked = false;
	/**
	 * Tracks whether mode change last selected the shifted keyboard. It is not updated when shift
	 * moves to the symbol keyboard.
	 */
	private boolean symbolMode = false;

	/**
	 * initializing with sub classes
	 * 
	 * @param keyboardView
	 * @param normalKeyboard
	 * @param shiftedKeyboard
	 * @param symbolKeyboard
	 */
	public ShiftKeyListener(KeyboardView keyboardView, ShuffledKeyboard normalKeyboard, ShuffledKeyboard shiftedKeyboard, ShuffledKeyboard symbolKeyboard) {
		super(keyboardView);

		// All three are required, because the key handling and reset dereference them without
		// checks.
		if (normalKeyboard == null || shiftedKeyboard == null || symbolKeyboard == null) {
			throw new IllegalArgumentException("Keyboards cannot be null");
		}

		this.normalKeyboard = normalKeyboard;
		this.shiftedKeyboard = shiftedKeyboard;
		this.symbolKeyboard = symbolKeyboard;
	}

	/**
	 * onKey
	 */
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {

		switch (primaryCode) {

		case Keyboard.KEYCODE_SHIFT:
			toggleShift();
			break;
		case Keyboard.KEYCODE_MODE_CHANGE:
			// Entering symbol mode shows the shifted keyboard with shift cleared. Leaving returns
			// to the normal keyboard and leaves shiftLocked as it was.
			symbolMode = !symbolMode;
			if (symbolMode) {
				getKeyboardView().setKeyboard(shiftedKeyboard);
				shiftedKeyboard.setShifted(false);
			} else {
				getKeyboardView().setKeyboard(normalKeyboard);
			}
			getKeyboardView().invalidateAllKeys();
			break;
		case Keyboard.KEYCODE_DELETE:
			super.onKey(primaryCode, keyCodes);
			break;
		// Consumed here so the base class does not emit a character for code -8.
		case -8: // blank key: no input
			break;
		case -7: // refresh: re-shuffle all keyboards
			// All three keyboards are reshuffled, not only the visible one, so each has a new
			// layout before it is next shown.
			normalKeyboard.initKeys();
			shiftedKeyboard.initKeys();
			symbolKeyboard.initKeys();
			getKeyboardView().invalidateAllKeys();
			break;
		default:
			super.onKey(primaryCode, keyCodes);
			break;
		}

	}

	/**
	 * Subclasses that override this need to call it to keep the one-shot shift on the normal
	 * keyboard.
	 */
	@Override
	public void onCharacter(char code) {
		releaseShift();
	}

	/**
	 * toggle and on/off shift keycode
	 */
	private void toggleShift() {
		Keyboard currentKeyboard = getKeyboardView().getKeyboard();

		// This is an identity comparison: if the view holds any other keyboard instance, shift
		// does nothing.
		if (normalKeyboard == currentKeyboard) {
			// The base onKey uppercases a character while the view is shifted, and only then calls
			// onCharacter, which releases this shift. So false to true here uppercases exactly the
			// next character.
			shiftLocked = !shiftLocked;
			normalKeyboard.setShifted(shiftLocked);
			getKeyboardView().invalidateAllKeys();
		} else if (currentKeyboard == shiftedKeyboard) {
			shiftedKeyboard.setShifted(true);
			getKeyboardView().setKeyboard(symbolKeyboard);
			symbolKeyboard.setShifted(true);
		} else if (currentKeyboard == symbolKeyboard) {
			shiftedKeyboard.setShifted(false);
			getKeyboardView().setKeyboard(shiftedKeyboard);
			symbolKeyboard.setShifted(false);
		}
	}

	/**
	 * restores the normal keyboard without shift
	 */
	@Override
	public void reset() {

		symbolMode = false;
		if (getKeyboardView() != null) {
			getKeyboardView().setKeyboard(normalKeyboard);
			// This always stores false, because true becomes !true and false stays false. The
			// normal keyboard therefore ends unshifted.
			normalKeyboard.setShifted(shiftLocked = shiftLocked ? !shiftLocked : shiftLocked);
			getKeyboardView().invalidateAllKeys();
			getKeyboardView().invalidateKey(getKeyboardView().getKeyboard().getShiftKeyIndex());
		}

	}

	private void releaseShift() {
		Keyboard currentKeyboard = getKeyboardView().getKeyboard();

		// Only a shift on the normal keyboard is one-shot. The shifted and symbol keyboards keep
		// their state across characters.
		if (normalKeyboard == currentKeyboard && shiftLocked) {
			normalKeyboard.setShifted(shiftLocked = !shiftLocked);
			getKeyboardView().invalidateAllKeys();
			getKeyboardView().invalidateKey(getKeyboardView().getKeyboard().getShiftKeyIndex());
		}
	}
}
