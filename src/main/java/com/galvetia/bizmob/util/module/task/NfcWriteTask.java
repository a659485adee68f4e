/*
 * Writes 4-byte blocks, described in NfcManager's write parameters, to the tag through
 * NfcCommands.writeBlock. The constructor takes the JSON block array; onPreExecute reads the UID,
 * checks it with parseTag and turns each entry that has block_loc into an encoded address and four
 * data bytes in params. writeBlocks then sends each pair with up to eleven tries, keeping the last
 * status in the result field. showWriteResult maps that status to a toast and passes a success
 * flag to NfcManager.onWriteResult.
 */
package com.galvetia.bizmob.util.module.task;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.coway.iocare.base.Init;
import com.galvetia.bizmob.util.module.NfcManager;
import com.galvetia.bizmob.util.module.nfcv.HexCodec;
import com.galvetia.bizmob.util.module.nfcv.NfcCommands;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the block writes on the UI thread, then writes them in the background. The toast reports
 * the status of the block that failed, or else of the last write.
 */
public class NfcWriteTask extends AsyncTask {
	BMCFragment fragment;
	byte[] key = null;
	byte[] result = null;
	long retries = 0;
	/**
	 * Byte-array keys hash by identity, so a repeated address still adds its own entry, and
	 * iteration order need not follow the JSON order.
	 */
	HashMap<byte[], byte[]> params = null;
	Init app;
	JSONArray blocks = null;
	JSONObject block = null;

	public NfcWriteTask(BMCFragment frag) {
		this.fragment = frag;
		if (this.fragment.getActivity() != null) {
			app = (Init) this.fragment.getActivity().getApplication();
		}
		params = new HashMap<byte[], byte[]>();
		blocks = NfcManager.getInstance(fragment).getWriteParams()
				.getBlocks();
	}

	@Override
	protected void onPreExecute() {
		key = NfcCommands.readUid(app.getNfcTag(), app);
		
		try {
			
			if (NfcManager.parseTag(key, fragment.getActivity())) {
				for (int i = 0; i < blocks.length(); i++) {
					block = blocks.getJSONObject(i);
					byte[] bloc = new byte[4];
					// Entries without block_loc are skipped.
					if (block.has("block_loc")) {
						String locString = block.getString("block_loc");
						Log.d("nfcdev", "startAddressString - " + locString);

						JSONObject blockData = block.getJSONObject("block_data");
						String v1 = blockData.getString("1");
						String v2 = blockData.getString("2");
						String v3 = blockData.getString("3");
						String v4 = blockData.getString("4");

						byte[] address = HexCodec.intToBytes(HexCodec.encodeAddress(
								HexCodec.parseAddress(locString), app));

						// e.g. v1 "A" and v2 "" become "0A" and "FF", so v1 + v2 is "0AFF" and
						// gives two bytes.
						if (v1.length() == 1)
							v1 = "0" + v1;
						if (v2.length() == 1)
							v2 = "0" + v2;
						if (v3.length() == 1)
							v3 = "0" + v3;
						if (v4.length() == 1)
							v4 = "0" + v4;
						if (v1.length() == 0)
							v1 = "FF";
						if (v2.length() == 0)
							v2 = "FF";
						if (v3.length() == 0)
							v3 = "FF";
						if (v4.length() == 0)
							v4 = "FF";

						// The first pair of values gives bytes 0 and 1 of the block, the second
						// pair bytes 2 and 3.
						byte[] bytes = HexCodec.hexToBytes(v1 + v2);
						bloc[0] = bytes[0];
						bloc[1] = bytes[1];
						bytes = HexCodec.hexToBytes(v3 + v4);
						bloc[2] = bytes[0];
						bloc[3] = bytes[1];

						params.put(address, bloc);
					}
				}

			}
		} catch (JSONException e) {
			// A malformed entry stops building; blocks already put in params are still written.
			e.printStackTrace();
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		return writeBlocks();
	}

	protected void onPostExecute(Object result) {
		showWriteResult((Void) result);
	}

	protected Void writeBlocks(Void... params) {
		Init app = (Init) fragment.getActivity().getApplication();
		result = null;
		// If parseTag rejects the key, or params is empty, nothing is written and result stays
		// null, which reports no tag answer.
		if (NfcManager.parseTag(key, fragment.getActivity())) {
			Set<byte[]> keys = this.params.keySet();

			// Here key is a block address from params, shadowing the UID field.
			for (byte[] key : keys) {
				retries = 0;
				result = null;
				byte[] writeValue = this.params.get(key);
				// Attempt to write values with the key and parameters
				while ((result == null || result[0] == 0x1) && retries <= 10) {
					result = NfcCommands.writeBlock(app.getNfcTag(), key, writeValue, app);
					retries++;
				}
				// A block that still fails ends the write, so its status is the one reported.
				if (result == null || result[0] != 0x0)
					break;
			}
		}
		// The outcome is carried in the result field, not the return value.
		return null;
	}

	protected void showWriteResult(Void result) {
		try {
			boolean success = false;
			if (this.result == null) {
				Toast.makeText(
						fragment.getActivity().getApplicationContext(),
						"ERROR Write (Notag answer) ", Toast.LENGTH_SHORT)
						.show();

			} else if (this.result[0] == 0x1) {
				Toast.makeText(
						fragment.getActivity().getApplicationContext(),
						"ERROR Write ", Toast.LENGTH_SHORT).show();

			} else if (this.result[0] == -1) {
				Toast.makeText(
						fragment.getActivity().getApplicationContext(),
						"ERROR Write ", Toast.LENGTH_SHORT).show();

			} else if (this.result[0] == 0) {
				success = true;
				Toast.makeText(
						fragment.getActivity().getApplicationContext(),
						"Write Success", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						fragment.getActivity().getApplicationContext(),
						"Write ERROR ", Toast.LENGTH_SHORT).show();
			}
			// success is true only when the final status byte is 0.
			NfcManager.onWriteResult(fragment.webView,success);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
