package com.coway.iocare.start;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.android.providers.contacts.ContactsProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Start-command area "Contacts": puts a contact into the stand-in contacts provider (stubs/), registering
 * the provider on first use.
 * {"do":"Contacts.add","name":"..","mobile":"..","work":"..","fax":"..","email":"..","company":"..","department":".."}
 */
public class Contacts {

	/**
	 * Last raw contact id handed out; reset to 0 when the provider is newly registered, so ids
	 * restart at 1 for each new provider.
	 */
	private static int lastId = 0;

	public static void add(JSONObject line) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// A null client means no provider is registered for the contacts authority yet in this
		// application.
		if (resolver.acquireContentProviderClient(ContactsContract.AUTHORITY) == null) {
			Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
			lastId = 0;
		}
		// The first contact after registration gets id 1, the next one 2, and all rows of one add
		// share that id.
		int id = ++lastId;
		// The name row stores type 0 in DATA2.
		insert(resolver, id, StructuredName.CONTENT_ITEM_TYPE, line.optString("name", null), 0, null);
		insert(resolver, id, Phone.CONTENT_ITEM_TYPE, line.optString("mobile", null), Phone.TYPE_MOBILE, null);
		insert(resolver, id, Phone.CONTENT_ITEM_TYPE, line.optString("work", null), Phone.TYPE_WORK, null);
		insert(resolver, id, Phone.CONTENT_ITEM_TYPE, line.optString("fax", null), Phone.TYPE_FAX_WORK, null);
		insert(resolver, id, Email.CONTENT_ITEM_TYPE, line.optString("email", null), Email.TYPE_WORK, null);
		insert(resolver, id, Organization.CONTENT_ITEM_TYPE, line.optString("company", null), Organization.TYPE_WORK,
				line.optString("department", null));
	}

	/**
	 * Writes one row with the value in DATA1 and its type in DATA2; a null value writes nothing,
	 * and DATA5 is set only when given, which here is the department on the organization row.
	 */
	private static void insert(ContentResolver resolver, int id, String mimeType, String data1, int type, String data5) {
		if (data1 == null)
			return;
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, id);
		values.put(Data.MIMETYPE, mimeType);
		values.put(Data.DATA1, data1);
		values.put(Data.DATA2, type);
		if (data5 != null)
			values.put(Data.DATA5, data5);
		resolver.insert(Data.CONTENT_URI, values);
	}
}
