/*
 * Reads the first 20 pages of an NFC-A tag in the background with raw READ commands and reports
 * them, as lines of four hex pairs, through the same showResult path as the Ultralight reader.
 */
package com.galvetia.bizmob.util.module.task;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.AsyncTask;

import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.coway.iocare.base.Init;
import com.galvetia.bizmob.util.module.NfcManager;
import com.galvetia.bizmob.util.module.nfc.NfcUtil;

import java.util.ArrayList;

public class NfcAReaderTask extends AsyncTask {
	ArrayList<String> tagLines = new ArrayList<String>();
	BMCFragment fragment;
	Init app;

	@Override
	protected Object doInBackground(Object... params) {
		return readTags();
	}

	protected void onPostExecute(Object result) {
		showResult((Boolean) result);
	}

	public NfcAReaderTask(BMCFragment frag) {
		this.fragment = frag;
		if (this.fragment.getActivity() != null) {
			app = (Init) this.fragment.getActivity().getApplication();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected Boolean readTags(Tag... params) {
		this.app.getNfcTag();
		boolean gotRead = false;
		try{
			NfcA tech = null;
			tech = NfcA.get(app.getNfcTag());
			tech.close();
			tech.connect();
			String tagdata = "";
			// Command 0x30 is the Type 2 READ, answering 16 bytes, four 4-byte pages starting at
			// page i; i = 0, 4, 8, 12, 16 gives five reads and 80 bytes.
			for (int i = 0; i < 20; i += 4) {
				byte[] block = tech.transceive(new byte[] { (byte) 0x30,
						(byte) i });
				tagdata += NfcUtil.bytesToHex(block);
			}
			tech.close();
	
			// Each 8-character slice of the hex string becomes one line, e.g. "04A1B2C3" becomes
			// "04 A1 B2 C3".
			for (int i = 0; i < tagdata.length(); i += 8) {
				String firstval = tagdata.substring(i, i + 2);
				String secondVal = tagdata.substring(i + 2, i + 4);
				String thirdVal = tagdata.substring(i + 4, i + 6);
				String fourthVal = tagdata.substring(i + 6, i + 8);
				String s = firstval + " " + secondVal + " " + thirdVal + " "
						+ fourthVal;
				tagLines.add(s);
	
			}
			if (tagLines.size() > 0) {
				gotRead =  true;
			} else {
				gotRead= false;
			}
		} catch (Exception e) {
			
		}
		// Any failure, including a null tech for a tag without NFC-A, is swallowed and returns
		// false.
		return gotRead;
	}

	protected void showResult(Boolean gotRead) {
		// Sets the read parameters active before either outcome is reported.
		NfcManager.getInstance(fragment).getReadParams().setActive(true);
		if(gotRead){
			AppLogger.debug("Tagging Success", "Tagging Success");
			NfcManager.processReadResult(fragment.webView,tagLines, NfcManager.getInstance(fragment).getReadParams());
		}else{
			AppLogger.debug("Tagging Fail 2 ", "Tagging Fail");
			NfcManager.processReadResult(fragment.webView,tagLines, NfcManager.getInstance(fragment).getReadParams());
		}
	}
}
