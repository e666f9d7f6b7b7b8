package com.apptimize;

/**
 * Answers developer-mode queries: mightBeDeveloperMode returns the flag passed in, and
 * isProblematic asks ApptimizeCore.
 */
final class DeveloperModeCheck implements DeveloperMode
{
   final boolean mightBeDeveloperMode;

   DeveloperModeCheck( boolean mightBeDeveloperMode )
   {
      this.mightBeDeveloperMode = mightBeDeveloperMode;
   }

   @Override
   public boolean isProblematic()
   {
      return ApptimizeCore.isProblematicDevice();
   }

   @Override
   public boolean mightBeDeveloperMode()
   {
      return mightBeDeveloperMode;
   }
}
