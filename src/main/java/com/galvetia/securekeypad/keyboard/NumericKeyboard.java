/*
 * Numeric keypad whose digit keys get a fresh random order of 0 to 9 each time initKeys runs.
 */
package com.galvetia.securekeypad.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NumericKeyboard extends BaseSecureKeyboard {

	@Override
	protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
		return new SecureKey(res, parent, x, y, parser);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param xmlLayoutResId
	 */
	public NumericKeyboard(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId);
	}

	/**
	 * Shuffle numbers
	 */
	@Override
	public void initKeys() {

		// Digit keys (codes 0x30..0x39) are rewritten in key-list order, and each one takes the
		// next shuffled value. For example, if the list starts 7, 2, the first digit key gets code
		// 0x37 and label "7", and the second gets 0x32 and "2". Integer.valueOf on the char widens
		// it to its character code.
		List<Integer> shuffledDigitList = shuffledDigits();
		int i = 0;
		for (int j = 0; j < getKeys().size(); j++) {
			Key key = getKeys().get(j);
			if (key.codes[0] >= 0x30 && key.codes[0] <= 0x39) {
				// Replaced on an Ordered number.
				String ordered = shuffledDigitList.get(i).toString();
				// key value
				key.codes[0] = Integer.valueOf(ordered.charAt(0));
				// display value
				key.label = ordered;
				i++;
			}
		}

	}

	/**
	 * Shuffle 0,1,2,3,4,5,6,7,8,9....
	 * 
	 * @return List of shuffled integer value.
	 */
	private List<Integer> shuffledDigits() {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i <= 9; i++) {
			list.add(i);
		}
		// The list holds each digit exactly once, so no digit is repeated across keys.
		Collections.shuffle(list);
		return list;
	}
}
