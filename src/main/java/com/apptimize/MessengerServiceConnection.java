/*
 * Bridges an Android bound-service connection to an ExperimentHelper. On connection it wraps the
 * service's IBinder in a Messenger, stores it on the helper and only then calls onConnected, so
 * the helper is told after the messenger is set. On disconnection it logs an important error
 * naming the component and calls onDisconnected; this class does not clear the helper's messenger
 * field.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class MessengerServiceConnection implements ServiceConnection {
   final ExperimentHelper helper;
   /**
    * Log message prefix, computed once at class load and followed by the component name.
    */
   private static final String messagePrefix = decode("");

   // Reverses the XOR encoding of a string constant.
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      int index = 0;
      while (index < chars.length) {
         int mask;
         switch (index % 5) {
            case 0:
               mask = 13;
               break;
            case 1:
               mask = 65;
               break;
            case 2:
               mask = 57;
               break;
            case 3:
               mask = 127;
               break;
            default:
               mask = 80;
               break;
         }
         chars[index] = (char) (chars[index] ^ mask);
         index++;
      }
      return new String(chars).intern();
   }

   MessengerServiceConnection(ExperimentHelper helper) {
      this.helper = helper;
   }

   public void onServiceConnected(ComponentName name, IBinder binder) {
      // This must come before onConnected so that the helper's messenger already points at the
      // newly bound service.
      this.helper.messenger = new Messenger(binder);
      this.helper.onConnected();
   }

   public void onServiceDisconnected(ComponentName name) {
      // Android calls this when the connection is lost, for example when the service's process
      // dies, not when the client unbinds.
      Logger.logImportantError(ExperimentHelper.TAG, messagePrefix + name);
      this.helper.onDisconnected();
   }
}
