/*
 * Base for keypads that build SecureKey objects from layout XML and rearrange them in initKeys.
 * The superclass constructor parses the XML, calling createKeyFromXml for each key, and then
 * initKeys runs. At that point the subclass field initializers have not run yet, but the key list
 * is complete.
 */
package com.galvetia.securekeypad.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;

public abstract class BaseSecureKeyboard extends Keyboard {

	/**
	 * Stored and returned only; "text" by default.
	 */
	public String mode = "text";

	/**
	 * getMode
	 * 
	 * @return keyboard current mode
	 */
	public String getMode() {
		return mode;
	}

	/**
	 * setMode :default is "text"
	 * 
	 * @param mode
	 */
	public void setMode(String mode) {
		this.mode = mode;
	}

	public BaseSecureKeyboard(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId);

		initKeys();
	}

	@Override
	protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
		return new SecureKey(res, parent, x, y, parser);
	}

	/**
	 * re shuffle keys
	 */
	public abstract void initKeys();

}
