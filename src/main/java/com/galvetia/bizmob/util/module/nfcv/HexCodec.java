/*
 * Static conversions between bytes, ints and hex text used by NfcCommands. Values are two bytes,
 * high byte first, unless encodeAddress narrows an address to one byte.
 */
package com.galvetia.bizmob.util.module.nfcv;

import com.galvetia.bizmob.coway.iocare.base.Init;

/**
 * Byte/hex helpers for the ISO 15693 (NfcV) blocks.
 */
public class HexCodec {

	/** One byte as two upper-case hex digits and a space, e.g. 0x1F gives "1F ". */
	public static String toHex(byte b) {
		return String.format("%02X ", b & 0xFF);
	}

	/** An int as two bytes, high byte first: 300 gives {0x01, 0x2C}. */
	public static byte[] intToBytes(int value) {
		// Only the low 16 bits survive: 65536 gives {0x00, 0x00}.
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	/** Two bytes, high byte first, as an int. */
	public static int bytesToInt(byte[] value) {
		// Reverses intToBytes for 0..65535, so {0x01, 0x2C} gives 300. value needs at least two
		// bytes.
		return ((value[0] & 0xFF) << 8) | (value[1] & 0xFF);
	}

	/** Writes an int into a two-byte array, high byte first. */
	public static void writeInt(byte[] target, int value) {
		target[0] = (byte) (value >> 8);
		target[1] = (byte) value;
	}

	/**
	 * Splits a read answer into blocks of 4 bytes, skipping the status byte: each block gives
	 * "AA BB CC DD".
	 */
	public static String[] splitBlocks(byte[] answer, int count) {
		String[] blocks = new String[count];
		for (int i = 0; i < count; i++) {
			StringBuilder sb = new StringBuilder();
			// answer must hold 1 + 4 × count bytes. For {0x00, 0x11, 0x22, 0x33, 0x44} and count
			// 1, the block is "11 22 33 44", with the trailing space removed by trim.
			for (int j = 0; j < 4; j++)
				sb.append(toHex(answer[1 + i * 4 + j]));
			blocks[i] = sb.toString().trim();
		}
		return blocks;
	}

	/** A block address written in hex, e.g. "0005" gives 5. */
	public static int parseAddress(String address) {
		// Throws NumberFormatException for text that is not hex.
		return Integer.parseInt(address.trim(), 16);
	}

	/** Tags with one-byte addressing take only the low byte of the address. */
	public static int encodeAddress(int address, Init init) {
		return init.isTwoByteAddressing() ? address : address & 0xFF;
	}

	/** Four hex digits as two bytes: "0AFF" gives {0x0A, 0xFF}. */
	public static byte[] hexToBytes(String hex) {
		return new byte[] { (byte) Integer.parseInt(hex.substring(0, 2), 16),
				(byte) Integer.parseInt(hex.substring(2, 4), 16) };
	}
}
