/*
 * Listener that swallows shift and mode-change keys, passes delete and all other codes to the base
 * handling, and answers code -7 by reshuffling the keyboard currently shown.
 */
package com.galvetia.securekeypad.keyboard.listener;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;

import com.galvetia.securekeypad.keyboard.BaseSecureKeyboard;

public abstract class RefreshKeyListener extends BaseKeyListener {

    public RefreshKeyListener(KeyboardView keyboardView) {
        super(keyboardView);
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {

        switch (primaryCode) {

            // These are swallowed, so the base default branch never casts their negative codes to
            // characters.
            case Keyboard.KEYCODE_SHIFT:
                break;
            case Keyboard.KEYCODE_MODE_CHANGE:
                break;
            case Keyboard.KEYCODE_DELETE:
                super.onKey(primaryCode, keyCodes);
                break;
            case -7: // refresh: re-shuffle the current keyboard
                // The reshuffle applies only when the view holds a BaseSecureKeyboard. initKeys
                // changes keys in place, so invalidateAllKeys is needed to redraw them.
                if (getKeyboardView().getKeyboard() instanceof BaseSecureKeyboard) {
                    ((BaseSecureKeyboard) getKeyboardView().getKeyboard()).initKeys();
                    getKeyboardView().invalidateAllKeys();
                }
                break;
            default:
                super.onKey(primaryCode, keyCodes);
                break;
        }

    }

    @Override
    public void reset() {
        super.reset();
    }
}
