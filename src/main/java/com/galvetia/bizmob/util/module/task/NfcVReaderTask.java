/*
 * Reads a range of blocks from a tag in the background and reports them to NfcManager as strings,
 * one per block. onPreExecute reads the tag UID into key on the UI thread and passes it to
 * NfcManager.parseTag; readTags checks it again before reading. The block count is the hex value
 * of the application's branch code plus one, and it, together with multiple-read support, picks
 * the read command. Each command is retried while it answers null or a first byte of 0x1, at most
 * eleven times.
 */
package com.galvetia.bizmob.util.module.task;

import android.app.Activity;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.coway.iocare.base.Init;
import com.galvetia.bizmob.util.module.NfcManager;
import com.galvetia.bizmob.util.module.nfcv.HexCodec;
import com.galvetia.bizmob.util.module.nfcv.NfcCommands;

import java.util.ArrayList;

public class NfcVReaderTask extends AsyncTask{
	ArrayList<String> tagLines = new ArrayList<String>();
	BMCFragment fragment;
	byte [] result = null;
	/**
	 * Shared by the three retry loops and reset to zero after each one.
	 */
	private long retries = 0;
	byte[] key = null;
	Init app;
	
	public NfcVReaderTask(BMCFragment frag){
		this.fragment = frag;
		if(this.fragment.getActivity() != null){
			app = (Init)this.fragment.getActivity().getApplication();  
		}
		
	}
	
	byte[] start = null;
	byte[] end = null;
	@Override
	protected void onPreExecute() {
		key = NfcCommands.readUid(app.getNfcTag(), app);
		NfcManager.parseTag(key, fragment.getActivity());
		super.onPreExecute();
	}	
	
	@Override
	protected Object doInBackground(Object... params) {
		return readTags();
	}
	
	protected void onPostExecute(Object result){
		showResult((Boolean)result);
	}
	
	protected Boolean readTags(Tag... params) {
		try {
			start = HexCodec.intToBytes(Integer.parseInt("0"));
			// e.g. branch code "1 F" strips to "1F", which is 31, plus one gives 32.
			end = HexCodec.intToBytes((Integer.parseInt(app.getBranchCode().replaceAll("\\s", ""),16)+1));
			result = null;
			retries = 0;
			
			if (NfcManager.parseTag(key, fragment.getActivity())) {
				if (app.isMultipleReadSupported() && HexCodec.bytesToInt(end) > 1) {
					// Counts below 32 use readMultipleBlocks with only end[1]; larger counts use
					// readLargeBlocks with the whole end array.
					if (HexCodec.bytesToInt(end) < 32) {
						while ((result == null || result[0] == 0x1)
								&& retries <= 10) {
							result = NfcCommands.readMultipleBlocks(app.getNfcTag(), start, end[1],
									app);
							retries += 1;
						}
						retries = 0;
					} else {
						while ((result == null || result[0] == 0x1)
								&& retries <= 10) {
							result = NfcCommands.readLargeBlocks(app.getNfcTag(), start, end,
									app);
							retries += 1;
						}
						retries = 0;
					}
				} else {
					// Used when multiple reads are not supported or the count is 1 or less.
					while ((result == null || result[0] == 0x1)
							&& retries <= 10) {
						result = NfcCommands.readBlocks(app.getNfcTag(), start, end, app);
						retries += 1;
					}
					retries = 0;
				}

				// Same count as the one encoded in end, here used to split the answer.
				int blockCount = (Integer
						.parseInt(app.getBranchCode().replaceAll("\\s", ""),16) + 1);
				byte[] endBytes = HexCodec.intToBytes(Integer.parseInt("0"));

				// An answer of one byte or less holds no block data.
				if (result == null || result.length - 1 <= 0) {
					showToast("ERROR Read (no Tag answer) ");
					return false;

				} else {
					// A first byte of 0x0 marks a good answer; any other, including 0x1 after all
					// retries, is an error.
					if (result[0] == 0x0) {
						HexCodec.writeInt(endBytes, blockCount);
						// blockCount strings are taken from the answer, one per block.
						String[] splitResult = HexCodec.splitBlocks(result, blockCount);
						ArrayList<String> listResult = new ArrayList<String>();
						// If the split gives fewer than blockCount strings, the index throws and
						// the catch returns false.
						for (int i = 0; i < blockCount; i++)
							listResult.add(i, splitResult[i]);

						if (listResult.size() > 0) {
							tagLines = listResult;
							return true;
						}
					} else {
						showToast("ERROR Read ");
						return false;
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		// Reached when parseTag returns false or no strings were added; showResult then logs
		// success with tagLines as they stand.
		return true;
	}

	// Toasts must be shown from the UI thread, not from doInBackground.
	private void showToast(final String message) {
		final Activity activity = fragment.getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity.getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	protected void showResult(Boolean gotRead) {
		if(gotRead){
			AppLogger.debug("Tagging Success", "Tagging Success");
			NfcManager.processReadResult(fragment.webView,tagLines, NfcManager.getInstance(fragment).getReadParams());
		}else{
			// Unlike the other reader tasks, the read parameters are not set active before
			// reporting.
			NfcManager.processReadResult(fragment.webView,tagLines, NfcManager.getInstance(fragment).getReadParams());
			AppLogger.debug("Tagging Fail 3", "Tagging Fail");
		}
	}
}
