/*
 * Searches the device contacts in two passes. search queries the Data table once for name, phone,
 * email and organization rows, sorted by contact id. It folds these rows into one ContactInfo per
 * contact, kept in a LinkedHashMap in first-seen order. It then filters the contacts with matches,
 * which compares numbers digit by digit through numberMatches.
 */
package com.galvetia.bizmob.core.util.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 단말 주소록(Contacts Provider) 검색
 */
public class ContactUtil {

	private static final String[] PROJECTION = new String[] { Data.CONTACT_ID, Data.RAW_CONTACT_ID, Data.MIMETYPE,
			Data.DATA1, Data.DATA2, Data.DATA5 };

	/**
	 * 주소록에서 연락처를 검색한다.
	 * @param searchType name(이름), number(전화번호), email(이메일), 그 외는 이름/전화번호/이메일 모두
	 * @param searchValue 검색어, 비어 있으면 전체 연락처
	 * @return 검색된 연락처 목록
	 */
	public static ArrayList<ContactInfo> search(Context context, String searchType, String searchValue) {
		LinkedHashMap<String, ContactInfo> contacts = new LinkedHashMap<String, ContactInfo>();

		Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, PROJECTION,
				Data.MIMETYPE + " IN (?,?,?,?)",
				new String[] { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE,
						Organization.CONTENT_ITEM_TYPE },
				Data.CONTACT_ID + " ASC");
		if (cursor == null)
			return new ArrayList<ContactInfo>();

		try {
			while (cursor.moveToNext()) {
				String contactId = cursor.getString(0);
				ContactInfo info = contacts.get(contactId);
				if (info == null) {
					info = new ContactInfo();
					info.contactUid = contactId;
					// contactBoxId takes the raw contact id of the first row seen for this
					// contact.
					info.contactBoxId = nvl(cursor.getString(1));
					contacts.put(contactId, info);
				}

				String mimeType = cursor.getString(2);
				String data1 = nvl(cursor.getString(3));
				// A null type reads as 0, which none of the phone branches below test for.
				int type = cursor.isNull(4) ? 0 : cursor.getInt(4);

				if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
					info.fullName = data1;
				} else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
					// Mobile, work and fax rows fill their own fields, and a later row of the same
					// kind replaces the earlier one. Any other type fills mobileNumber only while
					// it is still empty. So a home number is kept only when no number came before
					// it, and a later mobile row still overwrites it.
					if (type == Phone.TYPE_MOBILE) {
						info.mobileNumber = data1;
					} else if (type == Phone.TYPE_WORK) {
						info.companyTelephone = data1;
					} else if (type == Phone.TYPE_FAX_WORK || type == Phone.TYPE_FAX_HOME) {
						info.faxNumber = data1;
					} else if (info.mobileNumber.length() == 0) {
						info.mobileNumber = data1;
					}
				} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
					// Only the first email row is kept.
					if (info.email.length() == 0)
						info.email = data1;
				} else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
					info.companyName = data1;
					// DATA5 is the department column of organization rows.
					info.department = nvl(cursor.getString(5));
				}
			}
		} finally {
			cursor.close();
		}

		ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
		// A null or blank searchValue returns every contact.
		String value = searchValue == null ? "" : searchValue.trim();
		for (ContactInfo info : contacts.values()) {
			if (value.length() == 0 || matches(info, searchType, value))
				result.add(info);
		}
		return result;
	}

	private static boolean matches(ContactInfo info, String searchType, String value) {
		boolean name = info.fullName.contains(value);
		boolean number = numberMatches(info.mobileNumber, value) || numberMatches(info.companyTelephone, value);
		boolean email = info.email.contains(value);

		if ("name".equals(searchType))
			return name;
		if ("number".equals(searchType))
			return number;
		if ("email".equals(searchType))
			return email;
		// Any other searchType, null included, accepts a match in any of the three fields.
		return name || number || email;
	}

	// 하이픈, 공백 등을 빼고 숫자만 비교
	private static boolean numberMatches(String number, String value) {
		// For example, value "010-12" becomes "01012" and matches "010 1234 5678". A value with no
		// digits never matches a number.
		String digits = value.replaceAll("[^0-9]", "");
		return digits.length() > 0 && number.replaceAll("[^0-9]", "").contains(digits);
	}

	private static String nvl(String value) {
		return value == null ? "" : value;
	}
}
