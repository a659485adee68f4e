/*
 * Exposes a row-major luminance byte array to ZXing as a LuminanceSource, optionally as a crop
 * given by left, top, width and height. Rows and the matrix are copied out of the shared array at
 * offsets computed from the crop origin and dataWidth.
 */
package com.galvetia.bizmob.plugin.project.barcode;

import com.google.zxing.LuminanceSource;

public final class ByteArrayLuminanceSource extends LuminanceSource {

    private final byte[] data;

    private final int dataWidth;

    private final int dataHeight;

    private final int left;

    private final int top;

    public ByteArrayLuminanceSource(byte[] data, int dataWidth, int dataHeight, int left, int top, int width, int height) {

        super(width, height);
        // A crop reaching past the data's right or bottom edge is rejected.
        if (left + width > dataWidth || top + height > dataHeight) {
            throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
        }

        this.data = data;
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.left = left;
        this.top = top;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        if (y < 0 || y >= getHeight()) {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }
        int width = getWidth();
        // A caller's buffer is reused when it is large enough, and only its first width bytes are
        // written.
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        // With dataWidth 640, left 10 and top 20, row 2 starts at (2+20)*640+10 = 14090.
        int offset = (y + top) * dataWidth + left;
        System.arraycopy(data, offset, row, 0, width);
        return row;
    }

    @Override
    public byte[] getMatrix() {

        int width = getWidth();
        int height = getHeight();

        if (width == dataWidth && height == dataHeight) {
            // An uncropped source returns its backing array itself, not a copy.
            return data;
        }

        int area = width * height;
        byte[] matrix = new byte[area];
        int inputOffset = top * dataWidth + left;

        // A crop spanning full rows is one contiguous run, so a single copy suffices.
        if (width == dataWidth) {
            System.arraycopy(data, inputOffset, matrix, 0, area);
            return matrix;
        }

        // Otherwise copy one cropped row at a time.
        byte[] yuv = this.data;
        // Each step advances the source by a full dataWidth row but the output only by width.
        for (int y = 0; y < height; y++) {
            int outputOffset = y * width;
            System.arraycopy(yuv, inputOffset, matrix, outputOffset, width);
            inputOffset += dataWidth;
        }

        return matrix;
    }

    @Override
    public boolean isCropSupported() {

        return true;
    }

}
