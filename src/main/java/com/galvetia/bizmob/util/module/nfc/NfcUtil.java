/*
 * Reads a whole MIFARE Ultralight C tag through checkTag into the TagData instance, four pages per
 * read, and converts bytes to hex text with bytesToHex.
 */
package com.galvetia.bizmob.util.module.nfc;

import android.app.Activity;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;

/**
 * Reads a MIFARE Ultralight C tag into TagData.
 */
public class NfcUtil {

	/** Readable pages of an Ultralight C tag (0x00 - 0x2B; the key pages after them are not readable). */
	private static final int ULTRALIGHT_C_PAGES = 44;

	/**
	 * Reads the tag 4 pages at a time into TagData.blockList. totalSize is in bytes, blockSize is
	 * the bytes of one read. false if the tag can't be read.
	 */
	public static boolean checkTag(Activity activity, Tag tag) {
		MifareUltralight mifare = MifareUltralight.get(tag);
		if (mifare == null)
			return false;
		TagData data = TagData.getInstance();
		try {
			mifare.connect();
			// blockList is cleared before reading. A failure partway leaves the blocks read so far
			// in the list and returns false, with tagId and the sizes left unchanged.
			data.blockList.clear();
			// Reads start at pages 0, 4, … 40: eleven reads of 16 bytes, each split into four
			// 8-digit pages, so blockList ends with 11 NfcBlocks.
			for (int page = 0; page < ULTRALIGHT_C_PAGES; page += 4) {
				String hex = bytesToHex(mifare.readPages(page));
				data.blockList.add(new NfcBlock(hex.substring(0, 8), hex.substring(8, 16), hex.substring(16, 24), hex.substring(24, 32)));
			}
			data.tagId = bytesToHex(tag.getId());
			data.tagName = "MIFARE Ultralight C";
			// A read is 4 pages of 4 bytes, so blockSize is "16" and totalSize is 44 × 4 = "176".
			data.blockSize = String.valueOf(4 * MifareUltralight.PAGE_SIZE);
			data.totalSize = String.valueOf(ULTRALIGHT_C_PAGES * MifareUltralight.PAGE_SIZE);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try { mifare.close(); } catch (Exception e) { }
		}
	}

	/** Bytes as upper-case hex digits without spaces. */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		// b & 0xFF keeps a negative byte to two digits: 0xF0 gives "F0".
		for (byte b : bytes)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}
}
