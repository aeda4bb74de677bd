// Stand-in for tamir7's Contact (library not served): one phone-book contact with its numbers.
package com.github.tamir7.contacts;

import java.util.ArrayList;
import java.util.List;

public class Contact {
    /** What a query reads for each contact. */
    public enum Field { DisplayName, PhoneNumber, PhoneNormalizedNumber, ContactId, AccountName, AccountType }

    private final long id;
    String displayName;
    final List<PhoneNumber> phoneNumbers = new ArrayList<>();

    Contact(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }
}
