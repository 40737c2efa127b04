/*
 * String keys for the fields of a chat message, each value matching its constant name; MSG_ID,
 * MSG_FROM, MSG_TYPE, MSG_TIME, STATUS and SUPER_ID are spelled the same as ChatMessageColumn
 * keys.
 */
package com.pelbevio.common.service.chat;

public interface ChatMessageField {
    /**
     * 消息token
     */
    String MSG_TOKEN = "MSG_TOKEN";
    String SUPER_ID = "SUPER_ID";
    /**
     * 消息id
     */
    String MSG_ID = "MSG_ID";
    /**
     * 消息发出方
     */
    String MSG_FROM = "MSG_FROM";
    /**
     * 消息接收方
     */
    String MSG_TO = "MSG_TO";
    /**
     * A separate key from MSG_TO, with a different string value.
     */
    String MSG_TO_USER = "MSG_TO_USER";
    /**
     * 消息类型
     */
    String MSG_TYPE = "MSG_TYPE";
    /**
     * 发送时间
     */
    String MSG_TIME = "MSG_TIME";
    /**
     * 消息内容
     */
    String BODY = "BODY";
    /**
     * 消息体内容
     */
    String BODY_STR = "BODY_STR";
    /**
     * 消息体类型
     */
    String BODY_TYPE = "BODY_TYPE";
    /**
     * 消息状态
     */
    String STATUS = "STATUS";

}
