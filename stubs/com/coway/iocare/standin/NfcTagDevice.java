/*
 * Stand-in for a physical NFC tag held to the phone. It keeps the tag's memory (ISO 15693 / NfcV
 * blocks of 4 bytes, or NfcA / MIFARE Ultralight pages of 4 bytes) and plays the tag's side of the
 * NFC link: it is the INfcTag service behind android.nfc.Tag, so the app's own NfcV/NfcA/
 * MifareUltralight objects connect to it and their transceive() frames are answered from that memory
 * (ISO 15693: Get System Info 0x2B, Read Single Block 0x20, Read Multiple Blocks 0x23, Write Single
 * Block 0x21; NfcA: READ 0x30). A run or a test builds one and hands toTag() in the NFC intent.
 */
package com.coway.iocare.standin;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;

public class NfcTagDevice extends INfcTag.Stub {

	private final byte[] id;			// as Tag.getId() gives it
	private final int[] techs;
	private final Bundle[] extras;
	private final byte[] memory;
	private final byte dsfid;

	private NfcTagDevice(byte[] id, int[] techs, Bundle[] extras, byte[] memory, byte dsfid) {
		this.id = id;
		this.techs = techs;
		this.extras = extras;
		this.memory = memory;
		this.dsfid = dsfid;
	}

	/** An ISO 15693 tag. uid is written MSB first ("E002..."); memory holds whole 4-byte blocks. */
	public static NfcTagDevice iso15693(String uidHex, byte[] memory, int dsfid) {
		byte[] uid = hex(uidHex);
		byte[] lsbFirst = new byte[uid.length];
		for (int i = 0; i < uid.length; i++)
			lsbFirst[i] = uid[uid.length - 1 - i];
		Bundle v = new Bundle();
		v.putByte("respflags", (byte) 0);
		v.putByte("dsfid", (byte) dsfid);
		return new NfcTagDevice(lsbFirst, new int[] { TagTechnology.NFC_V }, new Bundle[] { v }, memory, (byte) dsfid);
	}

	/** A MIFARE Ultralight (ultralightC: Ultralight C) tag; memory holds whole 4-byte pages. */
	public static NfcTagDevice ultralight(String uidHex, byte[] memory, boolean ultralightC) {
		Bundle a = new Bundle();
		a.putShort("sak", (short) 0);
		a.putByteArray("atqa", new byte[] { 0x44, 0x00 });
		Bundle ul = new Bundle();
		ul.putBoolean("isulc", ultralightC);
		return new NfcTagDevice(hex(uidHex), new int[] { TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT },
				new Bundle[] { a, ul }, memory, (byte) 0);
	}

	/**
	 * The tag as the phone sees it in the field. Robolectric's BasicTagTechnology shadow keeps
	 * connect()/close() as a flag only, so the tag comes up already connected to its most specific
	 * technology, as the NFC controller's connect would leave it.
	 */
	public Tag toTag() {
		Tag tag = new Tag(id, techs, extras, 1, 0, this);
		tag.setConnectedTechnology(techs[techs.length - 1]);
		return tag;
	}

	/** The tag's memory as it is now. */
	public byte[] memory() {
		return memory;
	}

	private int blocks() {
		return memory.length / 4;
	}

	private byte[] answer(byte[] frame) {
		if (techs[0] != TagTechnology.NFC_V)
			return answerNfcA(frame);
		boolean extended = (frame[0] & 0x08) != 0;
		int cmd = frame[1] & 0xFF;
		int at = 2;
		if (extended && blocks() <= 256)	// two-byte addresses only on tags of more than 256 blocks
			return new byte[] { 0x01, 0x03 };
		if (cmd == 0x2B) {
			byte[] out = new byte[extended ? 16 : 15];
			out[1] = 0x0F;
			System.arraycopy(id, 0, out, 2, 8);
			out[10] = dsfid;
			out[11] = 0x00;
			int i = 12;
			out[i++] = (byte) (blocks() - 1);
			if (extended)
				out[i++] = (byte) ((blocks() - 1) >> 8);
			out[i++] = 0x03;
			out[i] = 0x00;
			return out;
		}
		if (cmd != 0x20 && cmd != 0x21 && cmd != 0x23)
			return new byte[] { 0x01, 0x01 };
		int block = frame[at++] & 0xFF;
		if (extended)
			block |= (frame[at++] & 0xFF) << 8;
		int count = cmd == 0x23 ? (frame[at] & 0xFF) + 1 : 1;
		if (block + count > blocks())
			return new byte[] { 0x01, 0x10 };
		if (cmd == 0x21) {
			System.arraycopy(frame, at, memory, block * 4, 4);
			return new byte[] { 0x00 };
		}
		byte[] out = new byte[1 + count * 4];
		System.arraycopy(memory, block * 4, out, 1, count * 4);
		return out;
	}

	private byte[] answerNfcA(byte[] frame) {
		int page = frame[1] & 0xFF;
		if ((frame[0] & 0xFF) != 0x30 || page >= memory.length / 4)
			return null;
		byte[] out = new byte[16];
		for (int i = 0; i < 16; i++)
			out[i] = memory[(page * 4 + i) % memory.length];	// reads roll over to page 0
		return out;
	}

	private boolean has(int tech) {
		for (int t : techs)
			if (t == tech) return true;
		return false;
	}

	public static byte[] hex(String s) {
		s = s.replaceAll("\\s", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	@Override public int connect(int handle, int tech) { return has(tech) ? 0 : -21; }
	@Override public int reconnect(int handle) { return 0; }
	@Override public int[] getTechList(int handle) { return techs; }
	/**
	 * The tag never reports NDEF content, and the NDEF calls below only fail or return null, so an
	 * app sees no Ndef technology even if the memory holds an NDEF message.
	 */
	@Override public boolean isNdef(int handle) { return false; }
	/**
	 * The tag never leaves the field: presence checks and isTagUpToDate always succeed.
	 */
	@Override public boolean isPresent(int handle) { return true; }
	@Override public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
		byte[] out = answer(data);
		return out == null ? new TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
				: new TransceiveResult(TransceiveResult.RESULT_SUCCESS, out);
	}
	@Override public NdefMessage ndefRead(int handle) { return null; }
	@Override public int ndefWrite(int handle, NdefMessage msg) { return -1; }
	@Override public int ndefMakeReadOnly(int handle) { return -1; }
	@Override public boolean ndefIsWritable(int handle) { return false; }
	@Override public int formatNdef(int handle, byte[] key) { return -1; }
	@Override public Tag rediscover(int handle) { return toTag(); }
	/**
	 * Timeouts set by the app are ignored, and getTimeout always answers 0 instead of the
	 * technology's default.
	 */
	@Override public int setTimeout(int technology, int timeout) { return 0; }
	@Override public int getTimeout(int technology) { return 0; }
	@Override public void resetTimeouts() { }
	@Override public boolean canMakeReadOnly(int ndefType) { return false; }
	@Override public int getMaxTransceiveLength(int technology) { return 253; }
	@Override public boolean getExtendedLengthApdusSupported() { return false; }
	@Override public boolean isTagUpToDate(long cookie) { return true; }

	@Override
	public String toString() {
		return "NfcTagDevice" + Arrays.toString(techs);
	}
}
