/*
 * Numeric message type codes; the reply and default codes reuse MSG_ADMIN.
 */
package com.ralmelix.admin.net;

public interface MessageTypes {
    int MSG_ADMIN = 0x100;
    int MSG_ERROR = 0x101;
    int MSG_CLOSE = 0x102;

    int MSG_ADMIN_REPLY = MSG_ADMIN;

    int MSG_DEFAULT = MSG_ADMIN;
}
