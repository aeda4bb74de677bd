/*
 * Chooses which chat kind's tone preference RingToneDialog reads and writes.
 */
package com.talsatec.app.waferTab.settings.notification;

public enum RingToneType
{
    SINGLE,
    GROUP
}
