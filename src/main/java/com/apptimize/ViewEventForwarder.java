/*
 * Turns model events into scheduled work: when the source object has a ViewBinding in the
 * tracker's object cache, it queues a PendingCall carrying the source, the code and the binding,
 * then schedules a refresh. Events from sources with no binding are dropped.
 */
package com.apptimize;

class ViewEventForwarder implements ModelEventListener
{
   final ViewTracker viewTracker;

   ViewEventForwarder( ViewTracker viewTracker )
   {
      this.viewTracker = viewTracker;
   }

   @Override
   public void onEvent( Object source, int code )
   {
      ViewBinding binding = viewTracker.objectCache.lookup( source );

      if(null != binding) {
         // The call is queued before the refresh is scheduled.
         viewTracker.dispatcher.scheduleTask(new PendingCall(this, source, code, binding));
         viewTracker.refresher.schedule();
      }

   }
}
