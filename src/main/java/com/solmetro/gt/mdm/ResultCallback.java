package com.solmetro.gt.mdm;

/**
 * Receives the result of an MDM status verification: whether it passed and the index of the
 * key that verified the signature, or -1.
 */
public interface ResultCallback
{
    /**
     * indexUsed is set whenever a signature verified, even if result is false.
     */
    void onResult(boolean result, int indexUsed);
}
