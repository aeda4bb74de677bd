/*
 * One entry of the flattened contact list: either a header that carries a section key or a row
 * that carries a contact. ContactListAdapter fills in its section index and flat position.
 */
package com.talsatec.app.waferTab.contact;

import com.talsatec.database.models.Contact;

public class SectionedListItem {
    /**
     * These constants double as ListView view types, so they must stay within 0 and 1.
     */
    public static final int HEADER = 1;
    public static final int ROW = 0;
    public static final String HEADER_COUNTRY_CODE_MISSING = "?";
    public static final String HEADER_NON_ALPHABHET = "#";
    public int sectionPosition = 0;
    public int listPosition = 0;
    public final int type;
    public Contact contact;
    public String section;

    public SectionedListItem(int type, Contact contact) {
        this.type = type;
        this.contact = contact;
    }

    public SectionedListItem(int type, String section) {
        this.type = type;
        this.section = section;
    }
}
