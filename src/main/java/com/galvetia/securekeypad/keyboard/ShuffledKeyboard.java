package com.galvetia.securekeypad.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * <pre>
 * Security Code generated using the user-defined layout-based KeyPad Using a keyboard to generate the xml
 *
 * Mandatory dependence on the BaseSecureKeyboard in.
 * </pre>
 */

public class ShuffledKeyboard extends BaseSecureKeyboard {

	// Keys grouped by row (y coordinate)
	private HashMap<Integer, List<Key>> keysByRow;
	/**
	 * Both maps are filled by createKeyFromXml during the superclass constructor. They are created
	 * lazily in the getters and have no field initializer, because an initializer would run
	 * afterwards and wipe them.
	 */
	private HashMap<Integer, List<Key>> specialKeysByRow;

	public HashMap<Integer, List<Key>> getKeysByRow() {
		if (keysByRow == null) {
			keysByRow = new HashMap<Integer, List<Key>>();
		}
		return keysByRow;
	}

	public HashMap<Integer, List<Key>> getSpecialKeysByRow() {
		if (specialKeysByRow == null) {
			specialKeysByRow = new HashMap<Integer, List<Key>>();
		}
		return specialKeysByRow;
	}

	@Override
	protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
		SecureKey key = new SecureKey(res, parent, x, y, parser);
		// Left-edge and modifier keys keep their layout position and never take part in the
		// shuffle.
		if (key.edgeFlags == EDGE_LEFT) {
			return key;
		}
		if (key.modifier) {
			return key;
		}
		if (!getKeysByRow().containsKey(y)) {
			getKeysByRow().put(y, new ArrayList<Key>());
		}
		// -8: blank key placed at a shuffled position within its row
		if (key.codes[0] == -8) {
			if (!getSpecialKeysByRow().containsKey(y)) {
				getSpecialKeysByRow().put(y, new ArrayList<Key>());
			}
			getSpecialKeysByRow().get(y).add(key);
		} else {
			getKeysByRow().get(y).add(key);
		}
		return key;
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param xmlLayoutResId
	 */
	public ShuffledKeyboard(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId);
	}

	/**
	 * initKeys() : re shuffle keys
	 */
	@Override
	public void initKeys() {

		int y = 0, k = 0;
		Key prevKey = null;
		// The layout must contain at least one key, otherwise this throws.
		y = getKeys().get(0).y;

		// pick keys, should be renew
		HashMap<Integer, List<Key>> pickedKeys = pickShuffledKeys();
		for (Key key : getKeys()) {
			// re-chooice first key
			if (y != key.y) {
				y = key.y;
				k = 0;
				prevKey = null;
			}
			// Positions are repacked left to right from the previous non-blank key, so each row
			// starts from its first key's x.
			if (prevKey != null && key.codes[0] != -8) {
				key.x = prevKey.x + prevKey.width;
			}

			// For a row with one blank key, one random key is picked. When the loop reaches that
			// key, the blank takes its x and the key moves right by the blank's width. A row with
			// no blank still picks one key, but nothing moves.
			if (pickedKeys.get(key.y) != null && pickedKeys.get(key.y).contains(key)) {
				if (getSpecialKeysByRow().get(key.y) != null && getSpecialKeysByRow().get(key.y).size() > k) {
					Key specialKey = getSpecialKeysByRow().get(key.y).get(k);
					specialKey.x = key.x;
					key.x = specialKey.x + specialKey.width;
					k++;
				}
			}

			if (key.codes[0] != -8) {
				prevKey = key;
			}
		}
	}

	private HashMap<Integer, List<Key>> pickShuffledKeys() {

		HashMap<Integer, List<Key>> choicedKeys = new HashMap<Integer, List<Key>>();

		for (Integer row : getKeysByRow().keySet()) {

			List<Key> list = getKeysByRow().get(row);
			// re-choice keys
			Collections.shuffle(list);
			// key count by row
			int specialRowCount = getSpecialKeysByRow().get(row) == null ? 1 : getSpecialKeysByRow().get(row).size();
			// This is a view of the shuffled list. If a row has more blank keys than other keys,
			// subList throws. Only membership matters here, because getKeys() order is unchanged.
			choicedKeys.put(row, list.subList(0, specialRowCount));
		}

		return choicedKeys;
	}

}
