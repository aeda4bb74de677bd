/*
 * Enum of contact kinds; values caches the constant array once.
 */
package com.talsatec.enums;

public enum ContactType {
    NON, ONE_TO_ONE, GROUP;
    public static final ContactType[] values = ContactType.values();
}
