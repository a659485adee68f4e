// Stand-in for the phone's dialer and messages apps. See the class comment.
package com.coway.iocare.standin;

import android.content.Intent;

/**
 * Stand-in for the phone's dialer and messages apps (other programs): the dialer places the call an
 * ACTION_CALL tel: intent asks for, the messages app opens a new message from an ACTION_SENDTO smsto: intent
 * (number and sms_body). The start command's Phone area puts them on the phone; the harness hands them the
 * intents the app starts.
 */
public class PhoneApps {

	public static final String DIALER = "com.coway.iocare.standin.dialer";
	public static final String MESSAGES = "com.coway.iocare.standin.messages";

	public static boolean owns(String packageName) {
		return DIALER.equals(packageName) || MESSAGES.equals(packageName);
	}

	/** What the app does with the intent, as its screen shows it. */
	public static String open(Intent intent) {
		// Nothing is dialled or sent; the result is only the line of text the app's screen would
		// show.
		String number = intent.getData().getSchemeSpecificPart();
		if (Intent.ACTION_CALL.equals(intent.getAction()))
			return "calling " + number;
		return "new message to " + number + ": " + intent.getStringExtra("sms_body");
	}
}
