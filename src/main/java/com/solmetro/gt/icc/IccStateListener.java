/*
 * Told of each change of the ICC state held in an IccStateHolder.
 */
package com.solmetro.gt.icc;

public interface IccStateListener {
    void onStateUpdate(IccStateHolder state);
}
