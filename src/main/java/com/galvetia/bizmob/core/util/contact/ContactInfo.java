/*
 * Holds one contact's fields as package-private strings that ContactUtil fills in. Every field
 * starts empty rather than null, so readers can call length or contains without checks.
 */
package com.galvetia.bizmob.core.util.contact;

/**
 * 주소록의 연락처 한 건
 */
public class ContactInfo {

	String contactUid = "";
	String contactBoxId = "";
	String fullName = "";
	String mobileNumber = "";
	String email = "";
	String companyName = "";
	String companyTelephone = "";
	String department = "";
	String faxNumber = "";

	public String getContactUid() {
		return contactUid;
	}

	public String getContactBoxId() {
		return contactBoxId;
	}

	public String getFullName() {
		return fullName;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public String getEmail() {
		return email;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getCompanyTelephone() {
		return companyTelephone;
	}

	public String getDepartment() {
		return department;
	}

	public String getFaxNumber() {
		return faxNumber;
	}
}
