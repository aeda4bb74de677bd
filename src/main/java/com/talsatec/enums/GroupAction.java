package com.talsatec.enums;

/**
 * <p>Group Related Char actions to Contact Type {@link ContactType#GROUP}</p>
 */
public enum GroupAction {

    //char left or muted status.
    NON, MUTED, LEFT;
    public static final GroupAction[] values = GroupAction.values();

    /**
     * Only one action holds at a time, so a LEFT group never reports muted.
     */
    public boolean hasLeft() {
        return this == LEFT;
    }//group left by owner (current owner)

    public boolean isMuted() {
        return this == MUTED;
    }//group muted by owner
}
