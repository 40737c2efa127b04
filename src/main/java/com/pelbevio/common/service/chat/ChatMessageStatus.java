/*
 * Integer status codes for chat messages; all eight values are distinct.
 */
package com.pelbevio.common.service.chat;

public interface ChatMessageStatus {
    int FAIL = 1;
    int SUCCESS = 0;
    int UNKNOW = -1;
    int SENDING = 2;
    int UNIQUECOUNTER = 1000;
    int REFUSE = 3;
    int IGORE = 4;
    int AGREE = 5;
}
