/*
 * Stages of the upgrade that WaferOptimization tracks across its one-second poll.
 */
package com.talsatec.app.upgrade;

enum UpgradeStatus {
    BEGIN_UPGRADE,
    REALM_UPGRADED,
    CONTACT_SYNC_COMPLETED,
    CONTACT_SYNC_FAILED,
    UPGRADE_COMPLETE
}
