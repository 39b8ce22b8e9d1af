package de.evvedex.drag2call;

import android.net.Uri;

/**
 * Data structure to hold basic information about phone number and associated contacts.
 * 
 * When no matching contact has been found, the id is -1 and the contact URI is null.
 */
public class ContactInfo {
    private final String number;
    private final long id;
    private final String displayName;
    private final Uri contactUri;
    
    public ContactInfo(String number, long id, String displayName, Uri contactUri) {
    	this.number = number;
    	this.id = id;
    	this.displayName = displayName;
    	this.contactUri = contactUri;
    }
    
    protected String getDisplayName() {
    	return displayName;
    }
    
    protected Uri getContactUri() {
    	return contactUri;
    }
    
    protected String getNumber() {
    	return number;
    }
}
