/*
 * Lets a script play the phone's NFC through Robolectric's NfcAdapter shadow. setEnabled declares
 * the NFC system feature and sets the adapter switch. holdTag builds an NfcTagDevice from the
 * line's hex blocks and presents its Tag through hold. hold reads what the app armed for
 * foreground dispatch (the pending intent and the enabled activity) and hands the tag intent to
 * that activity's onNewIntent. It then pumps the main looper until the app disables dispatch. hold
 * returns false when there is no adapter or it is off, so setEnabled has to run before holdTag.
 */
package com.coway.iocare.start;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;

import com.coway.iocare.standin.NfcTagDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start-command area "Nfc": the phone's NFC (Robolectric's NfcAdapter shadow) and a tag held to it
 * (the stand-in tag in stubs/, com.coway.iocare.standin.NfcTagDevice).
 * {"do":"Nfc.holdTag","kind":"iso15693"|"ultralight"|"ultralightC","uid":"E00204..","blocks":["00 11 22 33",..],"dsfid":N}
 *   (dsfid defaults to the number of blocks - 1); prints the tag's memory after the app is done with it.
 * {"do":"Nfc.setEnabled","enabled":true|false}  the phone's NFC (hardware present) switched on or off
 */
public class Nfc {

	/**
	 * Replaced on every holdTag; its memory is printed after hold, so it shows what the app wrote
	 * to the tag.
	 */
	public static NfcTagDevice lastTag;

	public static void holdTag(JSONObject line) throws Exception {
		// Blocks are joined in order, exactly as written, and the whole text is handed to
		// NfcTagDevice.hex; a missing blocks array gives no iterations.
		JSONArray blocks = line.optJSONArray("blocks");
		StringBuilder hex = new StringBuilder();
		for (int i = 0; blocks != null && i < blocks.length(); i++)
			hex.append(blocks.getString(i));
		byte[] memory = NfcTagDevice.hex(hex.toString());
		String kind = line.optString("kind", "iso15693");
		// Any kind other than iso15693 builds an Ultralight tag, and only the exact text
		// ultralightC selects the C variant.
		if (kind.equals("iso15693"))
			lastTag = NfcTagDevice.iso15693(line.optString("uid", "E002040000000001"), memory, line.optInt("dsfid", memory.length / 4 - 1));
		else
			lastTag = NfcTagDevice.ultralight(line.optString("uid", "04A1B2C3D4E5F6"), memory, kind.equals("ultralightC"));
		// hold reports whether dispatch was armed, not whether the app actually read or wrote the
		// tag.
		boolean taken = hold(lastTag.toTag());
		System.out.println("[Nfc] tag " + (taken ? "taken by the app" : "not taken (NFC off or no read/write armed)")
				+ "; tag memory now: " + hex(lastTag.memory()));
	}

	/** The phone has NFC hardware; its switch is on or off. */
	public static void setEnabled(JSONObject line) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(line.optBoolean("enabled", true));
	}

	/**
	 * What Android does when a tag comes into the field while an activity has foreground dispatch on:
	 * it fills the dispatch PendingIntent with ACTION_TAG_DISCOVERED, EXTRA_TAG and EXTRA_ID and
	 * hands it to that (single-top) activity's onNewIntent. Waits until the app turns dispatch off
	 * again (it does so once it has answered the page), at most 5 s. false if NFC is off or nothing
	 * is armed (the shadow keeps no order between enable and disable: an enable after a disable is
	 * seen once a tag has been held).
	 */
	public static boolean hold(Tag tag) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
		if (adapter == null || !adapter.isEnabled())
			return false;
		ShadowNfcAdapter nfc = shadowOf(adapter);
		// The shadow keeps only the latest pending intent, enabled activity and disabled activity,
		// with no order between them.
		PendingIntent pending = nfc.getIntent();
		Activity activity = nfc.getEnabledActivity();
		// A disable left over from an earlier hold would make the tag look unarmed; the reset at
		// the end of this method prevents that.
		boolean armed = pending != null && activity != null && nfc.getDisabledActivity() == null;
		if (armed) {
			// The saved intent is copied, so fillIn never alters the intent kept inside the
			// PendingIntent.
			Intent intent = new Intent(shadowOf(pending).getSavedIntent());
			// fillIn with flags 0 sets the action only if the saved intent has none, and it always
			// merges the extras, so the activity receives EXTRA_TAG and EXTRA_ID.
			intent.fillIn(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
					.putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId()), 0);
			// onNewIntent is protected, so it is called by reflection, as the system would call it
			// for a single-top activity.
			ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ClassParameter.from(Intent.class, intent));
			// This is a wall-clock deadline of 5000 ms. Each pass runs the posted main-looper work
			// and then sleeps 10 ms so background threads can move. The loop ends as soon as the
			// app calls disableForegroundDispatch.
			long end = System.currentTimeMillis() + 5000;
			while (nfc.getDisabledActivity() == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			// Runs whatever the disable or the final answer posted, including after a timeout.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Clearing both fields means the next hold needs a fresh enable, and a disable from this
		// hold cannot hide a later enable.
		ReflectionHelpers.setField(nfc, "intent", null);
		ReflectionHelpers.setField(nfc, "disabledActivity", null);
		return armed;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++)
			sb.append(String.format(i % 4 == 0 && i > 0 ? " | %02X" : i > 0 ? " %02X" : "%02X", b[i] & 0xFF));
		return sb.toString();
	}
}
