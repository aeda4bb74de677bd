/*
 * Checks that picking members from a phone book of 257 contacts shows the group-limit popup
 * exactly once and leaves it open as the latest dialog.
 */
package com.talsatec.app.waferTab.group;

import android.widget.ListView;

import com.talsatec.app.waferTab.TabActivity;
import com.talsatec.app.waferTab.group.dialog.GroupLimitPopUp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GroupLimitTest {

    @Test
    public void pickingMoreThanTheLimitShowsGroupLimitPopUp() throws Exception {
        // Names and numbers alternate, so contact i sits at indexes 2i and 2i+1, which takes 514
        // slots.
        String[] phoneBook = new String[2 * 257];
        for (int i = 0; i < 257; i++) {
            phoneBook[2 * i] = "Friend " + i;
            // Each number is one base plus i, so all are distinct; i = 5 gives 4915200000005.
            phoneBook[2 * i + 1] = String.valueOf(4915200000000L + i);
        }
        TabActivity tabs = GroupJobTest.openTabs(false, phoneBook);
        ListView picker = GroupJobTest.openPicker(tabs);

        // 257 picks: the 257th is refused with the popup, once
        GroupJobTest.pick(picker);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof GroupLimitPopUp).count());
        assertTrue(ShadowDialog.getLatestDialog() instanceof GroupLimitPopUp);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
