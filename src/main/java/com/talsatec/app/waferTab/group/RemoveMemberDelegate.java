package com.talsatec.app.waferTab.group;

/**
 * Interface for removing member in Group
 *
 */
public interface RemoveMemberDelegate {
    /**
     * Remove member from selected group
     *
     * @param userId user Id of member to be deleted
     */
    void removeMember(String userId);

    /**
     * Allow removing group member from group
     *
     * @return return true if allowed, otherwise false
     */
    boolean allowDelete();
}
