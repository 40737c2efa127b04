/*
 * Message type strings; SINGLE, GROUP, HEART, JOIN and REVOKE each pair with a reply type whose
 * value adds the suffix _RESP.
 */
package com.pelbevio.common.service.chat;

public interface ChatMessageType {
    String SINGLE = "SINGLE";
    String SINGLE_RESP = "SINGLE_RESP";
    String GROUP = "GROUP";
    String GROUP_RESP = "GROUP_RESP";
    String HEART = "HEART";
    String HEAR_RESP = "HEART_RESP";
    String JOIN = "JOIN";
    String JOIN_RESP = "JOIN_RESP";
    String REVOKE = "REVOKE";
    String REVOKE_RESP = "REVOKE_RESP";
}
