/*
 * Circle member keys; ID and HEADIMG match CircleInfoColumn's spelling.
 */
package com.pelbevio.common.service.chat;

public interface CircleMemberColumn {
    String ID = "ID";
    String CIRCLEID = "CIRCLEID";
    String NICKNAME = "NICKNAME";
    String HEADIMG = "HEADIMG";
}
