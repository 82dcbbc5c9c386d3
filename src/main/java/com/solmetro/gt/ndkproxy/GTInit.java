package com.solmetro.gt.ndkproxy;

import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * Loads the native GT library and initializes its crypto layer.
 */
public final class GTInit {

  private static final int    GD_NDKVERSION = 3;

  private static boolean      initialized   = false;
  private static boolean      enabled       = true;
  public static Object        lock          = new Object();

  /**
   * Synchronized, so concurrent callers load and initialize only once. If it throws, initialized
   * stays false and the next call retries the whole sequence.
   */
  public static synchronized boolean initialize() {
    final String TAG = "GTInit";

    // Once initialization has succeeded, later calls return true without reloading anything.
    if (initialized) return initialized;

    GTLog.log(13, TAG, "GTInit.initialize, ver: " + GD_NDKVERSION + "\n");

    boolean hasCriticalInitFailed = false;

    //try to load gdndk library if it will fail load gdwearndk
    try {
      System.loadLibrary("gdndk");

    } catch (Throwable e) {
      // Any Throwable from loading gdndk, not just a link error, switches to the gdwearndk path.
      hasCriticalInitFailed = true;
    }

    if (hasCriticalInitFailed) {
      try {
        // Only UnsatisfiedLinkError is caught here. If neither library loads, the native call
        // below throws UnsatisfiedLinkError out of this method.
        System.loadLibrary("gdwearndk");
      } catch (UnsatisfiedLinkError ex) {
        GTLog.log(13, "Can't load library\n");
      }
      // The event dispatcher and simple logger are started only on the gdwearndk path.
      startEventDispatcher();
      startSimpleLogger();
      if (!initGTCryptoWithRetry()) {
        throw new RuntimeException("GT init failed");
      }

    } else {
      //if gdndk was loaded we can try to initialize
      if (!initGTCryptoWithRetry()) {
        throw new RuntimeException("GT init failed");
      }
    }

    // Set only after the crypto layer has initialized.
    initialized = true;

    GTLog.log(13, "basic initialization complete\n");
    return initialized;
  }


  /**
   * Makes up to 5 attempts and sleeps 1 s after every failure, including the last, so it can wait
   * about 5 s before returning false. Interrupts during the sleep are swallowed.
   */
  private static boolean initGTCryptoWithRetry() {
    final String TAG = "GTInit";
    // This local shadows the static field of the same name.
    boolean initialized = false;
    //Try to initGTCrypto only 5 times, waiting a second after each failed attempt
    for (int i = 0; i < 5 && !initialized; ++i) {
      try {
        initGTCrypto();
        initialized = true;
      } catch (UnsatisfiedLinkError e) {
        GTLog.log(13, TAG, "GTInit.initialize initialisation deferred\n");
        try {
          Thread.sleep(1000);
        } catch (Exception e1) {
        }
      }
    }
    return initialized;
  }

  private static native void startEventDispatcher();

  private static native void startSimpleLogger();

  private static native void initGTCrypto() throws UnsatisfiedLinkError;


  /**
   * Sets the enabled flag.
   * 
   * @param value
   *            the new value of the flag
   */
  public static void setEnabled(boolean value) {
    enabled = value;
  }

  /**
   * Gets the enabled flag.
   * 
   * @return the value of the flag
   */
  public static boolean getEnabled() {
    return enabled;
  }
  /**
   * Sets the shared lock object.
   * 
   * @param lock
   *            the object to use as lock
   */
  public static void setLock(Object lock) {
    GTInit.lock = lock;
  }
  
}
