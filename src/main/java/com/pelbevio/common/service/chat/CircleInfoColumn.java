/*
 * String keys for circle info records, each equal to its name.
 */
package com.pelbevio.common.service.chat;

public interface CircleInfoColumn {
    String ID = "ID";
    String NAME = "NAME";
    String HEADIMG = "HEADIMG";
}
