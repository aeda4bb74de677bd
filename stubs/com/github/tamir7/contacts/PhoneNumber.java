// Stand-in for tamir7's PhoneNumber (library not served): a number of a contact and the account that holds it.
package com.github.tamir7.contacts;

public class PhoneNumber {
    private final String number;
    private final String normalizedNumber;
    private final Account account;

    PhoneNumber(String number, String normalizedNumber, Account account) {
        this.number = number;
        this.normalizedNumber = normalizedNumber;
        this.account = account;
    }

    public String getNumber() {
        return number;
    }

    /** The E.164 form the phone book keeps, or null. */
    public String getNormalizedNumber() {
        return normalizedNumber;
    }

    /** Null for a number kept on the device only. */
    public Account getAccount() {
        return account;
    }

    public boolean isLocalAccount() {
        return account == null;
    }

    public static class Account {
        private final String name;
        private final String type;

        Account(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }
    }
}
