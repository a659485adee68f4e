/*
 * Keyboard key that reports its drawable state from its on, sticky, modifier and pressed flags, so
 * a state-list background can style keys by those flags. The state sets are shared static arrays,
 * returned as is rather than built per call.
 */
package com.galvetia.securekeypad.keyboard;

import android.R;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;

public class SecureKey extends Keyboard.Key {

    /**
     * These arrays are handed straight to callers by getCurrentDrawableState, so they must not be
     * modified.
     */
    private static final int[] STATE_CHECKABLE_CHECKED = {
            R.attr.state_checkable, R.attr.state_checked
    };
    private static final int[] STATE_PRESSED_CHECKABLE_CHECKED = {
            R.attr.state_pressed, R.attr.state_checkable, R.attr.state_checked
    };
    private static final int[] STATE_CHECKABLE = {
            R.attr.state_checkable
    };
    private static final int[] STATE_PRESSED_CHECKABLE = {
            R.attr.state_pressed, R.attr.state_checkable
    };
    private static final int[] STATE_SINGLE = {
            R.attr.state_single
    };
    private static final int[] STATE_PRESSED_SINGLE = {
            R.attr.state_pressed, R.attr.state_single
    };
    private static final int[] STATE_EMPTY = {
    };
    private static final int[] STATE_PRESSED = {
            R.attr.state_pressed
    };

    /**
     * Constructor
     *
     * @param res
     * @param parent
     * @param x
     * @param y
     * @param parser
     */
    public SecureKey(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
        super(res, parent, x, y, parser);
    }

    @Override
    public int[] getCurrentDrawableState() {
        // Used when no flag is set and the key is not pressed.
        int[] states = STATE_EMPTY;
        // The flags are checked in priority order: on beats sticky, sticky beats modifier, and a
        // plain key reports only pressed or nothing. A key that is on and also a modifier reports
        // single rather than checked. For example, on, modifier and pressed all true yields
        // state_pressed plus state_single.
        if (on) {
            if (modifier)
            {
                states = pressed ? STATE_PRESSED_SINGLE : STATE_SINGLE;
            }
            else
            {
                states = pressed ? STATE_PRESSED_CHECKABLE_CHECKED : STATE_CHECKABLE_CHECKED;
            }
        } else if (sticky) {
            states = pressed ? STATE_PRESSED_CHECKABLE : STATE_CHECKABLE;
        } else if (modifier) {
            states = pressed ? STATE_PRESSED_SINGLE : STATE_SINGLE;


        } else if (pressed) {
            states = STATE_PRESSED;
        }

        return states;
    }
}
