/*
 * Callback through which the invite dialog reports a cancelled or completed link share.
 */
package com.talsatec.app.waferTab.chat.action;

import com.talsatec.enums.LinkType;

interface InviteNonWaferDelegate {

    void onLinkShareCancelled(LinkType linkType);

    void onLinkShareSuccess(LinkType linkType, ShareVia shareVia);
}
