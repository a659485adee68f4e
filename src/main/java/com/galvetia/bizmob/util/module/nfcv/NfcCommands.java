/*
 * Builds ISO 15693 request frames and sends each through its own NfcV connection in send. send
 * opens, transceives and closes every time, and folds every failure into the status byte 0x01.
 * address picks the one- or two-byte addressing frame from Init. readLargeBlocks and readBlocks
 * loop over readMultipleBlocks or Read Single Block, join the data behind a single leading 0x00,
 * and return the first failing answer as it is.
 */
package com.galvetia.bizmob.util.module.nfcv;

import android.nfc.Tag;
import android.nfc.tech.NfcV;

import com.galvetia.bizmob.coway.iocare.base.Init;

import java.io.ByteArrayOutputStream;

/**
 * ISO 15693 commands sent through NfcV.transceive. Every answer starts with the status byte:
 * 0x00 ok, 0x01 error. A tag that is not NfcV, or that does not answer, gives {0x01}.
 */
public class NfcCommands {

	private static final byte FLAGS = 0x02;				// high data rate
	private static final byte FLAGS_EXTENDED = 0x0A;	// high data rate + protocol extension (two-byte addresses)

	private static byte[] send(Tag tag, byte[] frame) {
		NfcV nfcV = NfcV.get(tag);
		if (nfcV == null)
			return new byte[] { 0x01 };
		try {
			nfcV.connect();
			byte[] answer = nfcV.transceive(frame);
			return answer == null || answer.length == 0 ? new byte[] { 0x01 } : answer;
		} catch (Exception e) {
			return new byte[] { 0x01 };
		} finally {
			try { nfcV.close(); } catch (Exception e) { }
		}
	}

	private static byte[] address(byte cmd, byte[] start, Init init) {
		// The address goes low byte first, so start[1] leads, while start itself is high byte
		// first as HexCodec.intToBytes builds it. Without the extension flag, only the low byte is
		// sent.
		if (init.isTwoByteAddressing())
			return new byte[] { FLAGS_EXTENDED, cmd, start[1], start[0] };
		return new byte[] { FLAGS, cmd, start[1] };
	}

	/** Get System Info: status, info flags, UID (LSB first), DSFID, AFI, memory size, IC reference. */
	public static byte[] readUid(Tag tag, Init init) {
		// Tried first with the protocol extension flag; if a tag rejects it, the tag is asked
		// again without that flag.
		byte[] answer = send(tag, new byte[] { FLAGS_EXTENDED, 0x2B });
		if (answer[0] != 0x00)
			answer = send(tag, new byte[] { FLAGS, 0x2B });
		return answer;
	}

	/** Read Multiple Blocks: count blocks from start in one command. */
	public static byte[] readMultipleBlocks(Tag tag, byte[] start, byte count, Init init) {
		byte[] head = address((byte) 0x23, start, init);
		byte[] frame = new byte[head.length + 1];
		System.arraycopy(head, 0, frame, 0, head.length);
		// The command takes the number of blocks minus one, so count 32 goes out as 0x1F.
		frame[head.length] = (byte) ((count & 0xFF) - 1);
		return send(tag, frame);
	}

	/** Read Multiple Blocks in runs of 32 blocks until end blocks are read; one status byte in front. */
	public static byte[] readLargeBlocks(Tag tag, byte[] start, byte[] end, Init init) {
		int first = HexCodec.bytesToInt(start);
		// end is used as the number of blocks, not as a last address. For start 0x0010 and end 70,
		// the runs are 32 blocks at 0x10, 32 at 0x30 and 6 at 0x50.
		int total = HexCodec.bytesToInt(end);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00);
		for (int done = 0; done < total; done += 32) {
			int count = Math.min(32, total - done);
			byte[] answer = readMultipleBlocks(tag, HexCodec.intToBytes(first + done), (byte) count, init);
			// A failing run ends the read at once: its answer is returned alone, and the data
			// gathered before it is dropped.
			if (answer[0] != 0x00)
				return answer;
			// Each run's status byte is left out, so the result keeps only the one written first.
			out.write(answer, 1, answer.length - 1);
		}
		return out.toByteArray();
	}

	/** Read Single Block, one command per block, for end blocks; one status byte in front. */
	public static byte[] readBlocks(Tag tag, byte[] start, byte[] end, Init init) {
		int first = HexCodec.bytesToInt(start);
		int total = HexCodec.bytesToInt(end);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00);
		for (int i = 0; i < total; i++) {
			// Each block is a separate transceive with its own connection, so reading total blocks
			// takes total connections.
			byte[] answer = send(tag, address((byte) 0x20, HexCodec.intToBytes(first + i), init));
			if (answer[0] != 0x00)
				return answer;
			out.write(answer, 1, answer.length - 1);
		}
		return out.toByteArray();
	}

	/** Write Single Block: four bytes at the given address. */
	public static byte[] writeBlock(Tag tag, byte[] address, byte[] value, Init init) {
		byte[] head = address((byte) 0x21, address, init);
		// The block data follows the address as given, and its length is not checked here.
		byte[] frame = new byte[head.length + value.length];
		System.arraycopy(head, 0, frame, 0, head.length);
		System.arraycopy(value, 0, frame, head.length, value.length);
		return send(tag, frame);
	}
}
