/*
 * Plain enum of four constants with no behavior of its own.
 */
package com.talsatec.enums;

public enum CallingActivityType {
    HOME, PROFILE, CHAT, DISMISS
}
