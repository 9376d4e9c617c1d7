/*
 * Holds chat messages that were sent over the socket but not yet acknowledged, keyed by sequence
 * number, and resends those that have waited too long. HaduMessageQueueProcessTimer drives
 * sendUndeliveredMessages while the socket is connected. removeMessage drops an entry once it is
 * acknowledged and records that in the message table. Messages handed in through
 * setNotSentMessages are held apart and merged into the main map at the end of each resend pass.
 * All methods that change a map share the instance lock.
 */
package com.alledex.messagequeue;

import com.alledex.db.HaduMessageTableHelper;
import com.alledex.log.HaduLog;
import com.alledex.model.HaduApplicationMessageData;
import com.alledex.socketimpl.HaduSocketLayerHandlerImpl;
import com.alledex.util.HaduUtils;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 消息队列
 */
public class HaduMessageQueue
{

    /**
     * A message is resent only once its queueing time is more than this far behind the current
     * timestamp.
     */
    private static final long MIN_TIME_DIFF_FOR_DISPATCH = 500; //ms
    private static HaduMessageQueue haduMessageQueue;

    /**
     * Maps sequence number to pending message; it is a HashMap, so resend order is not insertion
     * order.
     */
    private Map<String, HaduApplicationMessageData> underLiyingMessageQueue;

    /**
     * Merged into the main map on the next resend pass; it may be the caller's own map, as set by
     * setNotSentMessages.
     */
    private Map<String, HaduApplicationMessageData> notSentMessages;

    private boolean isProcessing = false;

    public static synchronized HaduMessageQueue getInstance()
    {
        if (haduMessageQueue == null)
            haduMessageQueue = new HaduMessageQueue();
        return haduMessageQueue;
    }

    private HaduMessageQueue()
    {
        isProcessing = false;
        notSentMessages = new HashMap<String, HaduApplicationMessageData>();
        underLiyingMessageQueue = new HashMap<String, HaduApplicationMessageData>();
    }

    //Resend all messages whose acknowledgement is pending
    synchronized void sendUndeliveredMessages()
    {
        try
        {
            isProcessing = true;

            if (!underLiyingMessageQueue.isEmpty())
            {

                Iterator<String> iterator = underLiyingMessageQueue.keySet().iterator();
                while (iterator.hasNext())
                {
                    String sequenceNumber = iterator.next();
                    HaduApplicationMessageData applicationMessage = underLiyingMessageQueue.get(sequenceNumber);

                    // Example: a message queued at 1000 is resent by a pass at 1600, because 1500
                    // < 1600; a pass at 1500 waits, because 1500 < 1500 is false. The queueing
                    // time is not reset here, so each later pass resends again until the entry is
                    // removed.
                    long queuedTime = applicationMessage.getQueueingTimstamp();
                    long currentTime = HaduUtils.getCurentTimesamp();

                    HaduLog.e(getClassName(), "====Time difference: " + (currentTime - queuedTime) + " Seconds");

                    //If message is not arrived after 500 milli sec then send it again
                    if ((queuedTime + MIN_TIME_DIFF_FOR_DISPATCH) < currentTime)
                    {
                        HaduLog.d(getClassName(), "=======Sending  messages from queue========");
                        //Resend the message
                        HaduSocketLayerHandlerImpl.getInstance().send(applicationMessage, false, sequenceNumber);
                        
                        HaduLog.d(getClassName(), "===Message resending is: "  + applicationMessage);
                    }

                }
            }

            // The merge runs after the loop, so merged messages are first considered on the
            // following pass.
            addAllNotSentMessageToUnderlyingQueue();

            isProcessing = false;
        }
        catch (ConcurrentModificationException exp)
        {
            // If the map changes during iteration, the pass stops here, and the not-sent merge
            // waits for the next pass.
            isProcessing = false;
        }
    }

    //Remove message from queue with given _id
    public synchronized void removeMessageWith_Id(String _id)
    {
        try
        {
            // Removes through the iterator so the map can change while it is walked. Every entry
            // whose content _id matches, ignoring case, is removed. Errors such as a null _id are
            // logged.
            Iterator<String> iterator = underLiyingMessageQueue.keySet().iterator();

            while (iterator.hasNext())
            {
                String sequenceNumber = iterator.next();
                HaduApplicationMessageData applicationMessage = underLiyingMessageQueue.get(sequenceNumber);

                //检查消息的ID，发现相同则移除
                if (_id.equalsIgnoreCase(applicationMessage.getContent().get_id()))
                {
                    iterator.remove();
                }
            }
        }
        catch (Exception exp)
        {
            HaduLog.e(getClassName(), "Error while removing message with cmid:" +_id , exp);
        }
    }

    private void addAllNotSentMessageToUnderlyingQueue()
    {
        if (notSentMessages != null && notSentMessages.size() > 0)
        {
            HaduLog.d(getClassName(), "=======adding all undelivered  messages to queue========");
            // Entries with a sequence number already in the queue overwrite the queued message.
            underLiyingMessageQueue.putAll(notSentMessages);
            notSentMessages.clear();
        }
    }

    public synchronized boolean isProcessing()
    {
        return isProcessing;
    }

    public synchronized void clearQueue()
    {
        underLiyingMessageQueue.clear();
    }

    public synchronized void addMessage(HaduApplicationMessageData haduApplicationMessage, String sequenceNo)
    {
        // Messages without a sequence number share the single key "sync", so each such message
        // replaces the previous one.
        if (sequenceNo == null)
        {
            sequenceNo = "sync";
        }

        //update the timestamp whenever the message is queued
        haduApplicationMessage.setQueueingTimstamp(HaduUtils.getCurentTimesamp());

        underLiyingMessageQueue.put(sequenceNo, haduApplicationMessage);
    }

    public synchronized void removeMessage(String sequenceNo)
    {
        //update message status as acknowledged
        HaduApplicationMessageData queuedMessage = underLiyingMessageQueue.get(sequenceNo);
        // An unknown sequence number updates nothing, and the removal below does nothing.
        if (queuedMessage != null)
        {
            HaduMessageTableHelper.updateMessageStatusAsSocketAcknowledged(queuedMessage.getContent().get_id());
        }
        underLiyingMessageQueue.remove(sequenceNo);
    }

    /**
     * Reads the size without taking the lock.
     */
    public int size()
    {
        return underLiyingMessageQueue.size();
    }

    public synchronized void setNotSentMessages(Map<String, HaduApplicationMessageData> notSentMessages)
    {
        // A null or empty map is ignored and the earlier pending map is kept; otherwise the given
        // map itself is stored, and the next merge clears it.
        if (notSentMessages != null && notSentMessages.size() > 0)
            this.notSentMessages = notSentMessages;
    }
    
    private String getClassName()
    {
        return getClass().getName();
    }
}
