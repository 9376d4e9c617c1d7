package com.alledex.listener;

/**
 * 消息同步完毕之后的回调对象
 */
public interface HaduMessageSyncListener
{
    /**
     * 用户消息同步完毕
     */
    void onMessageSyncFinish();
    
    /**
     * 用户消息同步开始
     */
    void onMessageSyncStart();
}
