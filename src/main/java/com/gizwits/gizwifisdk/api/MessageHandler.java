/*
 * Holds one shared Handler slot for the whole process; setHandler replaces it, null clears it, and
 * the volatile field makes a change visible to threads calling getHandler.
 */
package com.gizwits.gizwifisdk.api;

import android.os.Handler;

/**
 * 持有接收SDK消息的Handler；未注册时消息被丢弃。
 */
public class MessageHandler {
    private static final MessageHandler singleInstance = new MessageHandler();

    private volatile Handler handler;

    private MessageHandler() {
    }

    public static MessageHandler getSingleInstance() {
        return singleInstance;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
