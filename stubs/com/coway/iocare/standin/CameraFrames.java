// Stand-in for the camera sensor's preview frames. See the class comment.
package com.coway.iocare.standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

/**
 * Stand-in for the camera sensor: preview frames in the camera's NV21 format (a luminance plane, then the
 * colour plane), either blank or showing a QR code of a text drawn with zxing's writer. The start command's
 * Camera area hands them to the app's camera through Robolectric's camera shadow.
 */
public class CameraFrames {

	public static byte[] blank(int width, int height) {
		byte[] frame = new byte[width * height * 3 / 2];
		// Every pixel gets the same brightness and neutral 0x80 chroma, so the frame is a flat
		// grey field with none of a real sensor's noise.
		Arrays.fill(frame, 0, width * height, (byte) 0xD0);
		Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
		return frame;
	}

	public static byte[] qr(String text, int width, int height) throws WriterException {
		int side = Math.min(width, height) * 3 / 4;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		byte[] frame = blank(width, height);
		int left = (width - code.getWidth()) / 2;
		int top = (height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					frame[(top + y) * width + left + x] = 0x10;
				}
			}
		}
		return frame;
	}
}
