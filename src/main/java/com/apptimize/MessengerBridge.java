/*
 * Abstract contract for a component that exposes an Android Messenger, handles incoming Messages,
 * and sends Messages or named numeric events.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

abstract class MessengerBridge
{
    abstract Messenger getMessenger();
    
    abstract void onMessage(final Message message);
    
    abstract void sendEvent(final String name, final long value);
    
    abstract void sendMessage(final Message message);
}
