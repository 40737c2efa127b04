/*
 * Read-log keys; CIRCLEID is spelled as in CircleMemberColumn.
 */
package com.pelbevio.common.service.chat;

public interface ReadNoticeLogColumn {
    String CIRCLEID = "CIRCLEID";
    String MESSAGEID = "MESSAGEID";
    String READDATE = "READDATE";
    String MEMBERID = "MEMBERID";
}
