/*
 * Holds one lazily created, shared record of a read tag: header strings, raw entries, and block
 * and sector lists of NfcBlock, reached through getInstance.
 */
package com.galvetia.bizmob.util.module.nfc;

import java.util.ArrayList;

public class TagData{
	public ArrayList<Object> rawEntries = new ArrayList<Object>();
	public static TagData instance = null;
	public String tagStatus;
	public String tagId;
	public String blockSize;
	public String tagVersion;
	public String tagName;
	public String totalSize;
	public ArrayList<NfcBlock> blockList = new ArrayList<NfcBlock>();
	public ArrayList<NfcBlock> sectorList = new ArrayList<NfcBlock>();

	public static TagData getInstance() {
		if (instance == null)
			instance = new TagData();
		return instance;
	}

}
