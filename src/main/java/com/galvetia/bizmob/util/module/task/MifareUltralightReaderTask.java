/*
 * Reads a MIFARE Ultralight C tag in the background and hands its contents to NfcManager for the
 * web view, as lines of four space-separated hex pairs. The tag comes from the application object;
 * once NfcUtil.checkTag returns true, the task reads totalSize, blockSize and blockList from the
 * shared TagData singleton. onPostExecute passes the Boolean from readTags to showResult, which
 * reports through the same processReadResult call on success or failure, differing only in the log
 * line.
 */
package com.galvetia.bizmob.util.module.task;

import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.AsyncTask;

import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.coway.iocare.base.Init;
import com.galvetia.bizmob.util.module.NfcManager;
import com.galvetia.bizmob.util.module.nfc.NfcUtil;
import com.galvetia.bizmob.util.module.nfc.TagData;

import java.util.ArrayList;

public class MifareUltralightReaderTask extends AsyncTask {
	ArrayList<String> tagLines = new ArrayList<String>();
	BMCFragment fragment;
	/**
	 * Stays null when the fragment has no activity at construction; readTags then throws on app,
	 * and the catch returns false.
	 */
	Init app = null;
	
	public MifareUltralightReaderTask(BMCFragment frag){
		this.fragment = frag;
		if(this.fragment.getActivity() != null){
			app = (Init)this.fragment.getActivity().getApplication();  
		}
	}
	
	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}



	@Override
	protected Object doInBackground(Object... params) {
		return readTags();
	}

	protected Boolean readTags(Tag... params) {
		boolean gotRead = false;
		try {
			MifareUltralight mifare = MifareUltralight.get(app.getNfcTag());
			// Any other Ultralight type skips all reading and returns false; a tag without this
			// technology gives a null mifare and also ends in the catch.
			if (mifare.getType() == MifareUltralight.TYPE_ULTRALIGHT_C) {
				if(NfcUtil.checkTag(this.fragment.getActivity(), app.getNfcTag())){
					// Number of blocks to format, e.g. totalSize "48" and blockSize "16" give 3; a
					// null or non-numeric string throws and the read returns false.
					int blockCount = Integer.parseInt(TagData.getInstance().totalSize)
							/ Integer.parseInt(TagData.getInstance().blockSize);
					for (int x = 0; x < blockCount; x++) {
						// Each of first to fourth must hold at least 8 characters, e.g. "0A1B2C3D"
						// becomes "0A 1B 2C 3D", so every block adds four lines.
						String s = TagData.getInstance().blockList.get(x).first.substring(0, 2)
								+ " "
								+ TagData.getInstance().blockList.get(x).first.substring(2, 4)
								+ " "
								+ TagData.getInstance().blockList.get(x).first.substring(4, 6)
								+ " "
								+ TagData.getInstance().blockList.get(x).first.substring(6, 8);
						tagLines.add(s);

						s = TagData.getInstance().blockList.get(x).second
								.substring(0, 2)
								+ " "
								+ TagData.getInstance().blockList.get(x).second.substring(2, 4)
								+ " "
								+ TagData.getInstance().blockList.get(x).second
										.substring(4, 6)
								+ " "
								+ TagData.getInstance().blockList.get(x).second
										.substring(6, 8);
						tagLines.add(s);

						s = TagData.getInstance().blockList.get(x).third.substring(0, 2)
								+ " "
								+ TagData.getInstance().blockList.get(x).third.substring(2,
										4)
								+ " "
								+ TagData.getInstance().blockList.get(x).third.substring(4,
										6)
								+ " "
								+ TagData.getInstance().blockList.get(x).third.substring(6,
										8);
						tagLines.add(s);

						s = TagData.getInstance().blockList.get(x).fourth
								.substring(0, 2)
								+ " "
								+ TagData.getInstance().blockList.get(x).fourth.substring(2,
										4)
								+ " "
								+ TagData.getInstance().blockList.get(x).fourth.substring(4,
										6)
								+ " "
								+ TagData.getInstance().blockList.get(x).fourth.substring(6,
										8);
						tagLines.add(s);

					}
				}
				// When checkTag returns false the list stays empty, so the result is false.
				if (tagLines.size() > 0) {
					gotRead =  true;
				} else {
					gotRead= false;
				}
				
			}
		} catch (Exception e) {
			
		}
		// An exception leaves gotRead false, though lines added before it stay in tagLines and are
		// still reported.
		return gotRead;

		
	}
	
	protected void showResult(Boolean gotRead){
		NfcManager.getInstance(fragment).getReadParams().setActive(true);
		if(gotRead){
			AppLogger.debug("Tagging Success", "Tagging Success");
			// Both branches send tagLines, so a failed read reports whatever lines were collected,
			// possibly none.
			NfcManager.processReadResult(fragment.webView,tagLines, NfcManager.getInstance(fragment).getReadParams());
		}else{
			AppLogger.debug("Tagging Fail 1 ", "Tagging Fail");
			NfcManager.processReadResult(fragment.webView,tagLines, NfcManager.getInstance(fragment).getReadParams());
		}
	}
	
	protected void onPostExecute(Object result){
		showResult((Boolean)result);
	}
}
