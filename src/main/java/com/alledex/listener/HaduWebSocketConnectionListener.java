package com.alledex.listener;

/**
 * Web套接字连接状态变化监听事件
 */
public interface HaduWebSocketConnectionListener
{
    /** 套接字连接已经打开 */
    void onSocketConnectionOpen();
    
    /** 套接字连接已经关闭 */
    void onSocketConnectionClosed();
}
