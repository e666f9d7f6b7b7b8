/*
 * Relays Android activity lifecycle callbacks to an ActivityTracker; only creation and destruction
 * are passed on, and the other five callbacks do nothing.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleForwarder implements ActivityCallbacks
{
   /**
    * Receives every forwarded create and destroy event; set once in the constructor.
    */
   final ActivityTracker tracker;

   ActivityLifecycleForwarder( ActivityTracker tracker ) {
      this.tracker = tracker;
   }

   @Override
   public void onActivityCreated( Activity activity ) {
      this.tracker.handleCreated( activity );
   }

   @Override
   public void onActivityDestroyed( Activity activity ) {
      this.tracker.handleDestroyed( activity );
   }

   /**
    * Started, save-state, stopped, resumed and paused events are left empty, so the tracker never
    * hears of them.
    */
   @Override
   public void onActivityStarted( Activity activity ) {
   }

   @Override
   public void onActivitySaveInstanceState( Activity activity ) {
   }

   @Override
   public void onActivityStopped( Activity activity ) {
   }

   @Override
   public void onActivityResumed( Activity activity ) {
   }

   @Override
   public void onActivityPaused( Activity activity ) {
   }
}
