package com.alledex.listener;

/**
 * 消息管理器里面的监听对象
 */
public interface HaduMessageTimerListener
{
    /** 定时器定时触发时执行的方法 */
    void onTimerInterval();
}
