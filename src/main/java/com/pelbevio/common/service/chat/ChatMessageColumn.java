/*
 * String keys for chat message records, each spelled exactly like its constant name, so a key can
 * be matched with equals().
 */
package com.pelbevio.common.service.chat;

public interface ChatMessageColumn {
    String ID = "ID";
    String MSG_ID = "MSG_ID";
    /**
     * The recipient key is TO_ID here, while ChatMessageField spells its recipient key MSG_TO, so
     * the two key sets are not interchangeable.
     */
    String TO_ID = "TO_ID";
    String MSG_CONTENT = "MSG_CONTENT";
    String MSG_TIME = "MSG_TIME";
    String MSG_FROM = "MSG_FROM";
    String CIRCLE_ID = "CIRCLE_ID";
    String SUPER_ID = "SUPER_ID";
    String MSG_TYPE = "MSG_TYPE";
    String MSG_BODY_TYPE = "MSG_BODY_TYPE";
    String STATUS = "STATUS";
    String IS_HEARD = "IS_HEARD";
    String IS_READ = "IS_READ";
    String VOICE_DURATION = "VOICE_DURATION";
}
