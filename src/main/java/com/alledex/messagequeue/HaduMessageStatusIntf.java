/*
 * Integer codes for the states a chat message passes through: sent, socket acknowledged, server
 * acknowledged, delivered and received, with 2 marking a send error.
 */
package com.alledex.messagequeue;

/**
 * 本接口用来定义聊天消息状态
 */
public interface HaduMessageStatusIntf
{
    //Message status
    public static final int MSG_STATUS_NOW_SEND = 0; //已经发出
    
    public static final int MSG_STATUS_SOCKET_ACKNOWLEDGED = 1; //客户端网络已经接收到
    
    public static final int MSG_STATUS_ERROR = 2; //发送错误
    
    public static final int MSG_STATUS_SERVER_ACKNOWLEDGED = 3; //服务器确认收到
    
    public static final int MSG_STATUS_DELIVERED = 4; //发出状态，已被送达
    
    public static final int MSG_STATUS_RECEIVED = 5; //已被接收方收到
    
}
