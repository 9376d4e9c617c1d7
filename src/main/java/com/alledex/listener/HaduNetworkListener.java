package com.alledex.listener;

/**
 * 检测网络状态变化监听事件
 */
public interface HaduNetworkListener
{
    /** 可用网络状态变化 */
    void onNetworkAvailable();
    
    /** 没有网络状态变化 */
    void onNetworkUnavailable();
}
