/*
 * Sends a multipart request body while reporting upload progress: writeTo wraps the destination
 * stream in ProgressOutputStream, which forwards every write and then passes the listener the
 * running byte count and the entity's total length. The count covers every byte the entity writes,
 * including boundaries and part headers, so it is measured against the same total that
 * getContentLength reports.
 */
package com.galvetia.bizmob.core.plugin;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

	public class ProgressMultipartEntity extends MultipartEntity {
		
		private final ProgressListener listener;
		
		public ProgressMultipartEntity(final HttpMultipartMode mode, final String boundary, final Charset charset, final ProgressListener listener) {
			super(mode, boundary, charset);
			this.listener = listener;
		}
		
		/**
		 * The total is read once, before any bytes are written, and is widened to a float. The
		 * listener is called on every write without a null check, so it must be set.
		 */
		@Override
		public void writeTo(final OutputStream outstream) throws IOException {
			super.writeTo(new ProgressOutputStream(outstream, listener, super.getContentLength()));
		}
		
		public static interface ProgressListener {
			
			void onProgress(long transferred, float fileSize);
		}

		public static class ProgressOutputStream extends FilterOutputStream {
			
			private final  ProgressListener listener;
			/**
			 * Running total of bytes forwarded so far. It is never reset, so one stream instance
			 * covers one upload.
			 */
			private 	   long transferred;
			private 	   float fileSize;
			
			public ProgressOutputStream(final OutputStream out, final ProgressListener listener, final float size) {
				super(out);
				this.listener = listener;
				this.transferred = 0;
				this.fileSize = size;
			}
			
			/**
			 * Writing the whole chunk straight to out skips FilterOutputStream's default
			 * byte-by-byte loop through write(int). That keeps each byte counted once and calls
			 * the listener once per chunk.
			 */
			public void write(byte[] buffer, int offset, int length) throws IOException {
				out.write(buffer, offset, length);
				transferred += length;
				listener.onProgress(transferred, fileSize);
			}
			
			public void write(int oneByte) throws IOException {
				out.write(oneByte);
				transferred++;
				listener.onProgress(transferred, fileSize);
			}
		}
	}
