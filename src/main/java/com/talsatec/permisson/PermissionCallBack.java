/*
 * Receives a permission result together with the request code it belongs to.
 */
package com.talsatec.permisson;

public interface PermissionCallBack {
    /**
     * @param permission 上传的权限
     */
    void onAccessPermission(boolean permission,int request_code);
}
