/*
 * Tries once, at class initialisation, to load the neontester native library and records whether
 * that worked. Check isNeonLibraryLoaded before calling isNeon, because a native call without its
 * library throws UnsatisfiedLinkError.
 */
package com.seltedor.panacastlib;

import android.util.Log;

public class NeonTester 
{
  static boolean libraryLoaded = false;
  static 
  {
      try
      {
          Log.d("NeonTester", "Loading neontester: ");
          System.loadLibrary("neontester");
          libraryLoaded = true;
      }
      catch (Exception | UnsatisfiedLinkError e)
      {
    	  Log.e("NeonTester", "Unable to load library neontester");
    	  libraryLoaded = false;
      }
  }
  
  public static boolean isNeonLibraryLoaded()
  {
	  return libraryLoaded;
  }
  
  public native boolean isNeon();
}
