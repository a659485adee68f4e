/*
 * Extends the base scanner screen so that every exit returns an Intent with type and Barcode
 * extras and then finishes. A scan inside the validationData list, the back key, and both input
 * controls all go through answer. A scan outside the list shows a toast and resumes scanning
 * without finishing.
 */
package com.galvetia.bizmob.plugin.project.barcode_vision;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.coway.iocare.R;
import com.galvetia.bizmob.plugin.project.barcode.BarcodeCaptureHActivity;

import java.util.ArrayList;

/**
 * Scanner screen of CowayQRbarcodeVisonPlugin, on the zxing screen of the barcode package. Extras:
 * topTitle, bottomTitle, validationData (accepted values; empty = any), validationText (shown for a
 * value outside the list). AutoFocus, UseFlash and barCodeType are passed by the plugin but not read:
 * the zxing screen always focuses, never uses the flash and reads every format.
 * Answers: code 0 with "Barcode" and type "scan"; code 16 with type "close" or "input".
 */
public class BarcodeCaptureActivity extends BarcodeCaptureHActivity {

	public static final int RESULT_SCANNED = 0;
	public static final int RESULT_OTHER = 16;

	@Override
	protected void setupViews() {
		super.setupViews();
		mustReturnResult = true;
		View.OnClickListener input = new View.OnClickListener() {
			public void onClick(View view) {
				answer(RESULT_OTHER, "input", null);
			}
		};
		inputButton.setOnClickListener(input);
		// inputButton and the btn_barcode_input_text view send the same "input" answer, with a
		// null barcode.
		findViewById(R.id.btn_barcode_input_text).setOnClickListener(input);
	}

	@Override
	public void onBackPressed() {
		// Scanning is paused before answering, as on a successful scan.
		pauseScanning();
		answer(RESULT_OTHER, "close", null);
	}

	@Override
	protected void onBarcodeScanned(String data, String type) {
		ArrayList<String> validation = getIntent().getStringArrayListExtra("validationData");
		// An absent or empty list accepts any value; otherwise the match is exact, so a value that
		// differs only in case or spacing is rejected.
		if (validation != null && !validation.isEmpty() && !validation.contains(data)) {
			// 허용 목록에 없는 코드: 안내 후 계속 스캔
			String text = getIntent().getStringExtra("validationText");
			Toast.makeText(this, text == null || text.isEmpty() ? getString(R.string.barcode_invalid) : text, Toast.LENGTH_SHORT).show();
			resumeScanning();
			return;
		}
		pauseScanning();
		answer(RESULT_SCANNED, "scan", data);
	}

	private void answer(int resultCode, String type, String barcode) {
		Intent result = new Intent();
		result.putExtra("type", type);
		result.putExtra("Barcode", barcode);
		setResult(resultCode, result);
		finish();
	}
}
