package com.alledex.listener;

import com.alledex.model.HaduUser;

import java.util.List;

/**
 * 联系人同步完毕后返回的对象
 */
public interface HaduContactSyncListener
{
    /**
     * 用户的联系人同步完毕
     * @param users 用户列表
     */
    void contactSyncCallBack(List<HaduUser> users);
}
