/*
 * String tags for the kind of body a chat message carries, from text and media through school
 * items to likes and comments; each value equals its constant name, so a received tag matches with
 * equals().
 */
package com.pelbevio.common.service.chat;

public interface ChatMsgBodyType {
    /**
     * 文本
     */
    String TXT = "TXT";
    /**
     * 图片
     */
    String IMG = "IMG";
    /**
     * 语音
     */
    String SOUND = "SOUND";
    /**
     * 视频
     */
    String VIDEO = "VIDEO";
    /**
     * 食谱
     */
    String COOKBOOK = "COOKBOOK";
    /**
     * 作业
     */
    String HOMEWORK = "HOMEWORK";
    /**
     * 考勤
     */
    String SIGNIN = "SIGNIN";
    /**
     * 通知
     */
    String NOTICE = "NOTICE";
    /**
     * Mute tags come in two pairs, each with an UN-prefixed opposite: ALLMUTE with UNALLMUTE, and
     * MUTE with UNMUTE.
     */
    String UNALLMUTE = "UNALLMUTE";
    String ALLMUTE = "ALLMUTE";
    String UNMUTE = "UNMUTE";
    String MUTE = "MUTE";
    /**
     * Kick
     */
    String KICK = "KICK";
    /**
     * This REFUSE is a String body tag, unlike the int REFUSE in ChatMessageStatus, so one cannot
     * stand in for the other.
     */
    String REFUSE = "REFUSE";
    String QUIT = "QUIT";
    String WELCOME = "WELCOME";
    /**
     * SchoolTable
     * */
    String SCHOOLTABLE = "SCHOOLTABLE";
    /**
     * NEWMAIL
     * */
    String NEWMAIL = "NEWMAIL";
    /**
     * AgentSignIn：坐班签到
     */
    String AGENTSIGNIN = "AGENTSIGNIN";
    /**
     * EkeySignIn：考勤机签到
     */
    String EKEYSIGNIN = "EKEYSIGNIN";
    
    /**
     * WATCHNOTICE：关注通知
     */
    String WATCHNOTICE = "WATCHNOTICE";
    /**
     * CAMPUSACTIVITYLIKED：校园生活点赞
     */
    String CAMPUSACTIVITYLIKED = "CAMPUSACTIVITYLIKED";
    /**
     * GROWTHRECORDLIKED：成长记录点赞
     */
    String GROWTHRECORDLIKED = "GROWTHRECORDLIKED";
    /**
     * CAMPUSACTIVITYCOMMENT：校园生活评论
     */
    String CAMPUSACTIVITYCOMMENT = "CAMPUSACTIVITYCOMMENT";
    /**
     * GROWTHRECORDCOMMENT：成长记录评论
     */
    String GROWTHRECORDCOMMENT = "GROWTHRECORDCOMMENT";
}
