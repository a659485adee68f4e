/*
 * Holds one four-page read from NfcUtil.checkTag as four public strings, in page order, with first
 * being the lowest page.
 */
package com.galvetia.bizmob.util.module.nfc;

/**
 * Four pages read together from a MIFARE Ultralight tag, each as 8 hex digits.
 */
public class NfcBlock {
	public String first;
	public String second;
	public String third;
	public String fourth;

	public NfcBlock(String first, String second, String third, String fourth) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
	}
}
