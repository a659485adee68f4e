/*
 * Drives NFC tag reading and writing for a hosted web page and answers it through JavaScript
 * callbacks loaded into a web view. getInstance binds a fragment and the device adapter, and
 * enableForegroundDispatch makes tag-discovered intents come back to the hosting activity carrying
 * a mode extra. handleReadIntent or handleWriteIntent then hands the tag to a background task
 * chosen by tag technology. Reads end in processReadResult and writes in onWriteResult; each
 * either answers the page or chains into the other operation, reusing the stored intent and
 * params. All state is static and shared, so read params must be set before a read result is
 * processed, and only one operation runs at a time.
 */
package com.galvetia.bizmob.util.module;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.util.Log;

import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.core.view.web.BmcWebView;
import com.galvetia.bizmob.coway.iocare.base.Init;
import com.galvetia.bizmob.util.module.nfcv.HexCodec;
import com.galvetia.bizmob.util.module.task.MifareUltralightReaderTask;
import com.galvetia.bizmob.util.module.task.NfcAReaderTask;
import com.galvetia.bizmob.util.module.task.NfcVReaderTask;
import com.galvetia.bizmob.util.module.task.NfcWriteTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NfcManager
{
	public static String logTag = "NfcManager";
	/**
	 * Created by getInstance; the static methods reach the params and disableForegroundDispatch
	 * through it, so getInstance must have run before any tag is handled.
	 */
	public static NfcManager instance;
	/**
	 * Fetched once and then reused by every later instance. It stays null when the fragment had no
	 * activity at construction, or when the device has no NFC.
	 */
	public static NfcAdapter adapter;
	
	public static boolean isIso14443;			// default : isIso15693
	/**
	 * Taken from the intent's mode extra. processReadResult and onWriteResult branch on it with
	 * equals, so it must be set before they run.
	 */
	public static String mode;
	/**
	 * The last tag intent, kept so that a read can chain into a write, or a write into a read, by
	 * handling the same tag again without a new tap.
	 */
	public static Intent intent;
	
	static ReadParams readParams;
	public static WriteParams writeParams;
	

	/**
	 * The blocks from the last successful read, reused by the readWrite reply in onWriteResult.
	 */
	private static JSONArray readValues;

	/**
	 * Shared by all static methods to reach the activity, the application object and the task
	 * host.
	 */
	static BMCFragment hostFragment;
	
	/**
	 * Keeps the fragment and looks up the adapter only if none is cached yet. The application
	 * context is used so the adapter does not hold the activity.
	 */
	public NfcManager(BMCFragment fragment) 
	{
		hostFragment = fragment;
		
		// Get a reference to the NFC adapter (chip) for this device
		// 기기에 NFC 가 있어야하므로 기기 확인용 NfcAdapter 활용.
		if (hostFragment.getActivity()!=null && adapter == null) 
			adapter = NfcAdapter.getDefaultAdapter(hostFragment.getActivity().getApplicationContext());
	}
	/**
	 * Returns the single instance. A non-null fragment always becomes the new host, while a null
	 * fragment keeps the previous one.
	 */
	public static NfcManager getInstance (BMCFragment fragment)
	{
		if (instance == null) 
			instance = new NfcManager(fragment);
		else if (fragment != null)
			hostFragment = fragment;		// a page made again (rotation, navigation) takes over
		
		return instance;
	}
	
	
	/**
	 * WRITE 모드에서 넘어온 인텐트 처리
	 * @param intent
	 */
	public static void handleWriteIntent(final Intent intent)
	{
		// Requires the intent to carry extras; the mode extra is put there by the pending intent
		// built in enableForegroundDispatch.
		mode = intent.getExtras().getString("mode");
		NfcManager.intent = intent;
		
		// The tag is stored on the application object before the write task starts.
		final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		((Init) hostFragment.getActivity().getApplication()).setNfcTag(tag);
		final NfcWriteTask task = new NfcWriteTask(hostFragment);
		task.execute();
	}
	
	/**
	 * READ 모드에서 넘어온 인텐트 처리
	 * @param intent
	 */
	public static void handleReadIntent (final Intent intent)
	{
		mode = intent.getExtras().getString("mode");
		NfcManager.intent = intent;
		
		String action = intent.getAction();
		
		// NFC Tag Discover 가 Action 인 Intent 처리
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) 
		{
			final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			
	        // getTechList returns fully qualified class names, which is why the names compared
	        // below come from Class.getName.
	        String[] techList = tag.getTechList();
	        ArrayList<String> techLists = new ArrayList<String>();
	        for (int i = 0; i < techList.length; i++) {
				techLists.add(techList[i]);
			}
	        
    		final String nfcV = NfcV.class.getName();
    		final String nfcA = NfcA.class.getName();
    		final String mifare = MifareUltralight.class.getName();
    		
    		((Init) hostFragment.getActivity().getApplication()).setNfcTag(tag);
    		
    		// The checks run in this order and the first match wins. A tag that lists both
    		// MifareUltralight and NfcA goes to the Ultralight reader, and a tag that matches none
    		// starts no task and gets no callback.
    		if( techLists.contains(mifare))
    		{
    			Log.d(logTag, "컵");
    			isIso14443=true;
    			final MifareUltralightReaderTask mifareUltralightReaderTask = new MifareUltralightReaderTask(hostFragment);
    			mifareUltralightReaderTask.execute(tag);
    		}
    		else if( techLists.contains(nfcA))
    		{
    			Log.d(logTag, "밴드");
    			isIso14443=true; 
    			final NfcAReaderTask nfcReaderTask = new NfcAReaderTask(hostFragment);
    			nfcReaderTask.execute(tag);
    		}
    		else if( techLists.contains(nfcV))
    		{
    			Log.d(logTag, "스텔라, 레전드");
    			isIso14443=false;
    			final NfcVReaderTask nfcReaderTask = new NfcVReaderTask(hostFragment);
    			nfcReaderTask.execute(tag);
    		}
    		
		}
	}
	/**
	 * 
	 * @param action ( read or write )
	 * <br>코드로 인텐트 필터가 추가 될 수 있도록 한다.
	 */
	public static void enableForegroundDispatch (final String action)
	{
		try
		{
			// The intent targets the host activity's own class with SINGLE_TOP, so a discovered
			// tag is delivered to the running activity. The mode extra rides along for the
			// handlers above.
			final Intent intent = new Intent(hostFragment.getActivity(), hostFragment.getActivity().getClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("mode", action);
			final PendingIntent pendingIntent = PendingIntent.getActivity(hostFragment.getActivity().getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			// Foreground Dispatch
			IntentFilter[] filters = new IntentFilter[1];
			// Paired with the single ACTION_TAG_DISCOVERED filter, the empty tech list means every
			// discovered tag matches through that filter alone.
			String[][] techList = new String[][] {};
	
			// MIME-Type 은 제외된 상태 "text/plain"
			// DataScheme 는 지정하지 않음
			filters[0] = new IntentFilter();
			filters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
			filters[0].addCategory(Intent.CATEGORY_DEFAULT);
	
			// Android requires this call while the activity is in the foreground. Any exception is
			// caught below, so a failure only leaves dispatch off and prints the stack trace.
			adapter.enableForegroundDispatch(hostFragment.getActivity(), pendingIntent, filters, techList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void disableForegroundDispatch ()
	{
		// Called after each final callback so the page stops intercepting tags.
		adapter.disableForegroundDispatch(hostFragment.getActivity());
	}
	
	/**
	 * 태그의 시스템 정보 응답을 해석하여 Init 에 저장한다.
	 * @param content
	 * @param activity
	 * @return
	 */
	public static boolean parseTag (final byte[] content, final Activity activity)
	{
		// Decodes a system-information response into fields on the application object. It returns
		// false when the response cannot be used, or when a product needs two-byte addressing that
		// is not already set.
		final Init init = ((Init) activity.getApplication());
		
		// Requires at least 15 bytes with a zero first byte; otherwise the fallback below applies.
		if (content.length >= 15 && content[0] == 0x00)
		{
			final byte[] uid = new byte[8];
			String tagId = "";
			
			// The 8 identifier bytes are read in reverse: uid[0] is content[9] and uid[7] is
			// content[2]. tagId joins their hex in that reversed order.
			for (int i = 0; i < 8; i++) 
			{ 
				uid[i] = content[9 - i]; 
				tagId = tagId + HexCodec.toHex(uid[i]);
			}
			init.setNfcTagId(tagId);
			
			// uid[0] chooses the technology label and uid[1] the manufacturer label. Each else-if
			// chain stops at its first match.
			if (uid[0] == (byte) 0xE0) { init.setTechnology("ISO 15693"); }
			else if (uid[0] == (byte) 0xD0) { init.setTechnology("ISO 14443"); }
			else { init.setTechnology("Unknown techno"); }
	
			if (uid[1] == 0x02) { init.setManufacturer("STMicroelectronics"); }
			else if (uid[1] == 0x04) { init.setManufacturer("NXP"); }
			else if (uid[1] == 0x07) { init.setManufacturer("Texas Instruments"); }
			else if (uid[1] == 0x01) { init.setManufacturer("Motorola"); }
			else if (uid[1] == 0x03) { init.setManufacturer("Hitachi"); }
			else if (uid[1] == 0x04) { init.setManufacturer("NXP"); }
			else if (uid[1] == 0x05) { init.setManufacturer("Infineon"); }
			else if (uid[1] == 0x06) { init.setManufacturer("Cylinc"); }
			else if (uid[1] == 0x07) { init.setManufacturer("Texas Instruments"); }
			else if (uid[1] == 0x08) { init.setManufacturer("Fujitsu"); }
			else if (uid[1] == 0x09) { init.setManufacturer("Matsushita"); }
			else if (uid[1] == 0x0A) { init.setManufacturer("NEC"); }
			else if (uid[1] == 0x0B) { init.setManufacturer("Oki"); }
			else if (uid[1] == 0x0C) { init.setManufacturer("Toshiba"); }
			else if (uid[1] == 0x0D) { init.setManufacturer("Mitsubishi"); }
			else if (uid[1] == 0x0E) { init.setManufacturer("Samsung"); }
			else if (uid[1] == 0x0F) { init.setManufacturer("Hyundai"); }
			else if (uid[1] == 0x10) { init.setManufacturer("LG"); }
			else { init.setManufacturer("Unknown manufacturer"); }
			
			// Product detection by uid[2] ranges runs only when uid[1] is 0x02. Since bytes are
			// signed, the (byte) casts make the 0xF8–0xFB range compare against -8 to -5.
			if (uid[1] == 0x02) 
			{
				if (uid[2] >= 0x04 && uid[2] <= 0x07) {	init.setProductName("LRI512");init.setMultipleReadSupported(false);init.setDebugMode(false); }
				else if (uid[2] >= 0x14 && uid[2] <= 0x17) { init.setProductName("LRI64");init.setMultipleReadSupported(false);init.setDebugMode(false);}
				else if (uid[2] >= 0x20 && uid[2] <= 0x23) {init.setProductName("LRI2K");init.setMultipleReadSupported(true);init.setDebugMode(false); }
				else if (uid[2] >= 0x28 && uid[2] <= 0x2B) { init.setProductName("LRIS2K");init.setMultipleReadSupported(false);init.setDebugMode(false); }
				else if (uid[2] >= 0x2C && uid[2] <= 0x2F) { init.setProductName("M24LR64");init.setMultipleReadSupported(true); init.setDebugMode(true); }
				else if (uid[2] >= 0x40 && uid[2] <= 0x43) { init.setProductName("LRI1K");init.setMultipleReadSupported(true);init.setDebugMode(false); }
				else if (uid[2] >= 0x44 && uid[2] <= 0x47) { init.setProductName("LRIS64K");init.setMultipleReadSupported(true);init.setDebugMode(true); }
				else if (uid[2] >= 0x48 && uid[2] <= 0x4B) { init.setProductName("M24LR01E");init.setMultipleReadSupported(true);init.setDebugMode(false); }
				else if (uid[2] >= 0x4C && uid[2] <= 0x4F)
				{
					init.setProductName("M24LR16E");init.setMultipleReadSupported(true);init.setDebugMode(true); 
					// Returns before any codes are stored unless two-byte addressing is already
					// set on the application object from earlier. In this chain only the 0xF8–0xFB
					// and unknown-product branches change that flag.
					if(!init.isTwoByteAddressing()) return false;
				}
				else if (uid[2] >= 0x50 && uid[2] <= 0x53) { init.setProductName("M24LR02E");init.setMultipleReadSupported(true);init.setDebugMode(false); }
				else if (uid[2] >= 0x54 && uid[2] <= 0x57) 
				{
					init.setProductName("M24LR32E");init.setMultipleReadSupported(true); init.setDebugMode(true); 
					if(!init.isTwoByteAddressing()) return false;
				}
				else if (uid[2] >= 0x58 && uid[2] <= 0x5B) { init.setProductName("M24LR04E");init.setMultipleReadSupported(true);init.setDebugMode(true); }
				else if (uid[2] >= 0x5C && uid[2] <= 0x5F) 
				{
					init.setProductName("M24LR64E");init.setMultipleReadSupported(true); init.setDebugMode(true); 
					if(!init.isTwoByteAddressing()) return false;
				}
				else if (uid[2] >= 0x60 && uid[2] <= 0x63) { init.setProductName("M24LR08E");init.setMultipleReadSupported(true);init.setDebugMode(true); }
				else if (uid[2] >= 0x64 && uid[2] <= 0x67) 
				{
					init.setProductName("M24LR128E");init.setMultipleReadSupported(true); init.setDebugMode(true); 
					if(!init.isTwoByteAddressing()) return false;
				}
				else if (uid[2] >= 0x6C && uid[2] <= 0x6F) 
				{
					init.setProductName("M24LR256E");init.setMultipleReadSupported(true); init.setDebugMode(true); 
					if(!init.isTwoByteAddressing()) return false;
				}
				else if (uid[2] >= (byte) 0xF8 && uid[2] <= (byte) 0xFB) 
				{
					init.setProductName("detected product");init.setTwoByteAddressing(true); init.setMultipleReadSupported(true); init.setDebugMode(true); 
				} 
				else { init.setProductName("Unknown product");init.setTwoByteAddressing(false); init.setMultipleReadSupported(false); init.setDebugMode(false); }
		
				// Two-byte addressing moves each later field one byte further on, so the response
				// then needs 16 bytes.
				if (init.isTwoByteAddressing() && content.length < 16) return false;
		
				init.setBranchCode(HexCodec.toHex(content[10]));
				init.setCompanyCode(HexCodec.toHex(content[11]));
				
				// With two-byte addressing the session key is content[13] then content[12], so
				// bytes 0x34 and 0x12 at offsets 12 and 13 give hex for 12 followed by 34.
				if (init.isTwoByteAddressing()) {
					String sessionKey = new String(""); 
					sessionKey += HexCodec.toHex(content[13]);
					sessionKey += HexCodec.toHex(content[12]);
					init.setSessionKey(sessionKey);
				} else {
					init.setSessionKey(HexCodec.toHex(content[12]));
				}
				
				if (init.isTwoByteAddressing()) { init.setOrgCode(HexCodec.toHex(content[14])); } 
				else { init.setOrgCode(HexCodec.toHex(content[13])); }
				
				if (init.isTwoByteAddressing()) { init.setPushToken(HexCodec.toHex(content[15]));} 
				else { init.setPushToken(HexCodec.toHex(content[14])); }
			} 
			else 
			{
				// Tags with any other manufacturer byte use the single-byte layout at offsets 10
				// to 14.
				init.setProductName("Unknown product");init.setTwoByteAddressing(false); init.setMultipleReadSupported(false); init.setDebugMode(false); 
				
				init.setCompanyCode(HexCodec.toHex(content[11]));
				init.setBranchCode(HexCodec.toHex(content[10]));
				init.setSessionKey(HexCodec.toHex(content[12]));
				init.setOrgCode(HexCodec.toHex(content[13]));
				init.setPushToken(HexCodec.toHex(content[14]));
			}

		} 
		else if (init.getTechnology() == "ISO 15693") 
		{
			init.setProductName("Unknown product");init.setTwoByteAddressing(false); init.setMultipleReadSupported(false); init.setDebugMode(false); 
			init.setCompanyCode("00 ");
			init.setBranchCode("00 ");
			init.setSessionKey("3F ");
			init.setOrgCode("03 ");
			init.setPushToken("00 ");
		}
		else { return false; }
		return true;
	}	
	
	/**
	 * Read 후 콜백 처리
	 * @param currentWebView
	 * @param tagLines
	 * @param readParams
	 */
	public static void processReadResult (final BmcWebView currentWebView, final ArrayList<String> tagLines, final ReadParams readParams)
	{
		// Each location is a hex string used as an index into tagLines, which has one line of
		// space-separated hex bytes per block.
		JSONArray readList = readParams.getLocations();
		final StringBuilder macAddr = new StringBuilder();
		final HashMap<String, String> map = new HashMap<String, String>();
		
		if (tagLines != null && tagLines.size() > 0)
		{
			try {
				final JSONArray result = new JSONArray();
				// When default locations are requested, only block "0005" is returned.
				if(instance.getReadParams().useDefaultLocations())
				{
					readList = new JSONArray();
					readList.put("0005");
				}
				AppLogger.debug("nfcdebug", "readList : " + readList.toString());
					
				for (int z = 0; z < readList.length(); z++) 
				{
					final JSONObject block = new JSONObject();
					final JSONObject readObj = new JSONObject();
					
					AppLogger.debug("nfcdebug", "check for key : " + z);
					
					// For example, location "000A" parses to 10 and selects tagLines.get(10). An
					// index past the end throws, which leads to the failure reply below.
					String[] hexBytes = tagLines.get(Integer.parseInt((String) readList.get(z),16)).split("\\s+");
					
					if(hexBytes.length > 0)
					{
						// The bytes are keyed "1", "2" and so on in block order under block_data.
						int index = 0;
						for(int i=0 ; i<hexBytes.length ; i++)
								readObj.put(String.valueOf(++index), hexBytes[i]);
						block.put("block_loc", readList.get(z));
						block.put("block_data", readObj);
						result.put(block);
						// Entries 8 to 12 of the location list each add 4 characters from bytes 1
						// to 4, so a full list builds 20 characters. Byte "41" becomes 'A'.
						if(z>=8 && z<=12)
							for(int i =1 ; i<5 ; i++)
							macAddr.append(hexToAscii(readObj.getString(String.valueOf(i))));
					}
				}
				Log.d("nfcdebug", "readValues - " + result.toString());
				readValues = result;
				
				// read 하고 write 안하는 경우 네이티브에서 콜백 처리
				boolean readNeedCallback = mode.equals("read") || mode.equals("writeRead");
				// Only "read" and "writeRead" answer the page now; any other mode goes on to
				// compare the tag and write.
				if (readNeedCallback)
				{
					final JSONObject responseObject = new JSONObject();
					responseObject.put("result", true);
					responseObject.put("callback", instance.getReadParams().getCallback());
					responseObject.put("errMessage", "");
					responseObject.put("readValues",readValues);
					
					Log.d("콜백", "javascript:bizMOBCore.CallbackManager.responser({callback:'"+ instance.getReadParams().getCallback() +"'}, {message:" + responseObject.toString() + "});");
					
					currentWebView.loadUrl("javascript:bizMOBCore.CallbackManager.responser({callback:'"+ instance.getReadParams().getCallback() +"'}, {message:" + responseObject.toString() + "});");
				}
				else
				{
					// The last two of the collected characters are dropped, for example 20 down to
					// 18. Math.max keeps a shorter buffer from producing a negative end index.
					final String nfcIdFromTag = macAddr.substring(0, Math.max(macAddr.length()-2, 0));
					
					// The expected barcode "noUse" skips the comparison, and any other value must
					// match the tag text, ignoring case.
					if ((nfcIdFromTag.equalsIgnoreCase(readParams.getExpectedBarcode()) ||readParams.getExpectedBarcode().equals("noUse"))) 
					{
						// The write reuses the read callback and the stored intent, so the write
						// starts on the same tag without a second tap.
						setWriteParams(new WriteParams(instance.getReadParams().getCallback(), readParams.getWriteData()));
						enableForegroundDispatch("write");
						handleWriteIntent(intent);
					}
					else 
					{
						try 
						{
							final JSONObject responseObject = new JSONObject();
							responseObject.put("result", false);
							responseObject.put("status", "no matching");
							responseObject.put("device_barcode", nfcIdFromTag);
							currentWebView.loadUrl("javascript:bizMOBCore.CallbackManager.responser({callback:'"+ instance.getReadParams().getCallback() +"'}, {message:" + responseObject.toString() + "});");
						} 
						catch (final Exception e) 
						{
							e.printStackTrace();
						}
					}
				}
			} 
			catch (final Exception e) 
			{
				// Any JSON or parsing error is answered as a read failure by calling again with
				// null lines. The return then skips the disable call below, which that failure
				// path already made.
				e.printStackTrace();
				// 결과를 만들지 못하면 읽기 실패로 응답한다.
				processReadResult(currentWebView, null, readParams);
				return;
			}
		}
		else
		{
			try
			{
				final JSONObject responseObject = new JSONObject();
				responseObject.put("result", false);
				responseObject.put("callback", instance.getReadParams().getCallback());
				
				// In the failure reply, "read" mode gets the plain read-failure message and every
				// other mode gets the read-then-write message.
				if (mode.equals("read"))
					responseObject.put("errMessage", "NFC READ를 실패했습니다.");
				else
					responseObject.put("errMessage", "NFC READ-> WRITE 를 실패했습니다.");
				responseObject.put("readValues", new JSONArray());
				currentWebView.loadUrl("javascript:bizMOBCore.CallbackManager.responser({callback:'"+ instance.getReadParams().getCallback() +"'}, {message:" + responseObject.toString() + "});");
			}
			catch (final Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		// Reached on every path except a chained write and the error return above.
		instance.disableForegroundDispatch();
	}
	
	/**
	 * Turns each pair of hex digits into one character, so "4142" becomes "AB". The input must
	 * have an even length, or the last substring call throws.
	 */
	private static String hexToAscii(String s) 
	{
	    int n = s.length();
	    StringBuilder sb = new StringBuilder("");
	    for (int i = 0; i < n; i += 2) 
	    {
	        // make a substring containing both characters
	        // Integer parses the substring and we cast the result to char
	        char c = (char) Integer.parseInt(s.substring(i, i + 2), 16);
	        sb.append(c);
	    }
	    return sb.toString();
	}
	
	/**
	 * Answers the page for the "write" and "readWrite" modes. In any other mode it rebuilds the
	 * read params with the write result in the third argument and re-reads the stored intent,
	 * which makes processReadResult send the final reply.
	 */
	public static void onWriteResult(final BmcWebView currentWebView, final boolean result) throws Exception
	{
		// write 하고 read 안하는 경우 네이티브에서 콜백 처리
		
		final JSONObject responseObject = new JSONObject();
		if (mode.equals("write"))
		{
			if (result)
			{
				responseObject.put("result", result);
				responseObject.put("callback", instance.getWriteParams().getCallback());
				responseObject.put("errMessage", "");
			}
			else
			{
				responseObject.put("result", result);
				responseObject.put("callback", instance.getWriteParams().getCallback());
				responseObject.put("errMessage", "NFC 쓰기를 실패했습니다.");
			}
			currentWebView.loadUrl("javascript:bizMOBCore.CallbackManager.responser({callback:'"+ instance.getWriteParams().getCallback() +"'}, {message:" + responseObject.toString() + "});");
			instance.disableForegroundDispatch();
		}
		else if (mode.equals("readWrite"))
		{
			if (result)
			{
				responseObject.put("result", result);
				responseObject.put("callback", instance.getWriteParams().getCallback());
				responseObject.put("errMessage", "");
				responseObject.put("readValues",readValues);
			}
			else
			{
				responseObject.put("result", result);
				responseObject.put("callback", instance.getWriteParams().getCallback());
				responseObject.put("errMessage", "NFC 쓰기를 실패했습니다.");
				responseObject.put("readValues","[]");
			}
			// The readWrite reply also carries the blocks kept from the earlier read, and it ends
			// dispatch just as the write branch does.
			currentWebView.loadUrl("javascript:bizMOBCore.CallbackManager.responser({callback:'"+ instance.getWriteParams().getCallback() +"'}, {message:" + responseObject.toString() + "});");
			instance.disableForegroundDispatch();
		}
		else
		{
			// The locations, callback, write data and expected barcode are copied over so the
			// follow-up read keeps the original request.
			setReadParams(new ReadParams(instance.getReadParams().getLocations(), instance.getReadParams().getCallback(), result, instance.getReadParams().getWriteData(), instance.getReadParams().getExpectedBarcode()));
			enableForegroundDispatch("read");
			handleReadIntent(intent);
		}
	}
	
	/**
	 * @return readParams
	 */  
	
	public ReadParams getReadParams() {
	    return readParams;
	}

	/**
	 * @param readParams to set
	 */
	
	public static void setReadParams(ReadParams readParams) {
	    NfcManager.readParams = readParams;
	}

	/**
	 * @return writeParams
	 */
	
	public WriteParams getWriteParams() {
	    return writeParams;
	}

	/**
	 * @param writeParams to set
	 */
	
	public static void setWriteParams(WriteParams writeParams) {
	    NfcManager.writeParams = writeParams;
	}
}
