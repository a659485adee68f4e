/*
 * Shows a native alert for a web-layer request and reports the tapped button back by its callback
 * name. executeRequest posts all work to handler, reads title, message and the required buttons
 * array from param, then picks a layout by button count. One button gives a single positive
 * button, two give positive and negative buttons, and any other count (zero, or three and more)
 * falls through to showListDialog. Every tap handler first stores the fragment captured at request
 * time in the session and touches SessionObserver before calling callback.deliver, so the reply is
 * tied to the page that asked.
 */
package com.galvetia.bizmob.core.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.core.util.session.SessionObserver;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native layer Message Plugin
 */
public class PopupMessageBoxPlugin extends BMCPlugin {

    /**
     * Execute Method
     * @param object JSONObject
     */
	@Override
	public void executeRequest(final JSONObject object) {
		try {
			// Dialog building touches views, so it runs through handler; the outer catch only
			// covers the post call itself, not the runnable.
			handler.post(new Runnable() {
				public void run() {
				String title = "";
				String message = "";
				JSONArray buttons = null;
				try {
					JSONObject param = object.getJSONObject("param");
					if (param.has("title")) {
						title = param.getString("title");
					}
					if (param.has("message")) {
						message = param.getString("message");
					}
					// buttons has no has() guard: a missing or non-array value throws, and the
					// catch returns, so no dialog is shown and nothing is delivered.
					buttons = param.getJSONArray("buttons");				
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				
				// Captured when the request is handled, not at tap time, so every tap handler
				// below restores this same fragment into the session.
				final BMCFragment bmcFragment = (BMCFragment) getFragment();
				if (buttons.length() == 1) {
					try {
						String buttonText = buttons.getJSONObject(0).getString("text");
						final String callbackName = buttons.getJSONObject(0).getString("callback");
	
						// Not cancelable, so the dialog closes only through its button and the
						// callback name is always checked.
						new AlertDialog.Builder(getActivity()).setTitle(title)
								.setMessage(message).setCancelable(false)
								.setPositiveButton(buttonText,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												AppLogger.info("", "javascript:"
														+ callbackName + "()");
												// An empty callback name just closes the dialog,
												// with no session change and no delivery.
												if(!callbackName.equals("")) {
													getSession().setFragment(bmcFragment);
													SessionObserver.touch(getActivity());
													callback.deliver("callback", callbackName, new JSONObject());
												}
											}
										}).create().show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (buttons.length() == 2) {
					try {
						String buttonText = buttons.getJSONObject(0).getString("text");
						String buttonText2 = buttons.getJSONObject(1).getString("text");
						// Both callback keys are required; if either button object lacks text or
						// callback, the JSONException skips the dialog entirely.
						final String callbackName = buttons.getJSONObject(0).getString("callback");
						final String callbackName2 = buttons.getJSONObject(1).getString("callback");
						
						new AlertDialog.Builder(getActivity()).setTitle(title)
								.setMessage(message).setCancelable(false)
								.setPositiveButton(buttonText,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												
												AppLogger.debug("", "javascript:"
														+ callbackName + "()");
												if(!callbackName.equals("")) {
													getSession().setFragment(bmcFragment);
													SessionObserver.touch(getActivity());
													callback.deliver("callback", callbackName, new JSONObject());
												}
											}
										}).setNegativeButton(buttonText2,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												
												AppLogger.info("", "javascript:"
														+ callbackName2 + "()");
												if(!callbackName2.equals("")) {
													getSession().setFragment(bmcFragment);
													SessionObserver.touch(getActivity());
													callback.deliver("callback", callbackName2, new JSONObject());
												}
											}
										}).create().show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Title and message are joined with no separator into the single list title,
					// e.g. "Pick" and "one" become "Pickone".
					showListDialog(getActivity(), title + message, buttons);
				}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Builds a list dialog with one row per button; the text and callback arrays are filled in the
	 * same order, so a row index maps straight to its callback name. A missing key in any element
	 * throws before anything is shown, and the catch swallows it, so no dialog appears.
	 */
	private void showListDialog(Activity a, String title,
			JSONArray buttons) {

		final BMCFragment bmcFragment = (BMCFragment) getFragment();
		try {
			String[] valList = new String[buttons.length()];
			final String[] callbackList = new String[buttons.length()];
			JSONObject theChild;
			for (int i = 0; i < buttons.length(); i++) {
				theChild = buttons.getJSONObject(i);
				valList[i] = theChild.getString("text");
				callbackList[i] = theChild.getString("callback");
			}

			// Rows use the platform one-line layout, restyled in every getView call to size 18 and
			// black text so recycled views keep the same look.
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(a,
					android.R.layout.simple_list_item_1, valList) {
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View view = super.getView(position, convertView,
							parent);
					TextView text1 = (TextView) view
							.findViewById(android.R.id.text1);
					text1.setTextSize(18);
					text1.setTextColor(Color.BLACK);
					return view;
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(
					a);
			// Cancelable: back or an outside tap dismisses the list with no delivery at all.
			builder.setTitle(title)
					.setCancelable(true)
					.setAdapter(adapter,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// which is the tapped row index, e.g. the third row gives
									// callbackList[2]; unlike the button dialogs, the name is
									// delivered even when empty.
									final String callbackName = callbackList[which];
									AppLogger.info("", callbackName);
									getSession().setFragment(bmcFragment);
									SessionObserver.touch(getActivity());
									callback.deliver("callback", callbackName, new JSONObject());
								}
							});

			// create alert dialog
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
