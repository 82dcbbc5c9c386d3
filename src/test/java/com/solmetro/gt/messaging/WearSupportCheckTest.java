/*
 * Checks WearSupportCheck.isWearAddress: an address with the wear marker and node section is a
 * wear address, while a plain package name or null is not, and null gives false without throwing.
 */
package com.solmetro.gt.messaging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WearSupportCheckTest {

    @Test
    public void onlyWearAddressesAreWearAddresses() {
        assertTrue(WearSupportCheck.isWearAddress("!!GDWEAR!!NODE_S!!node1NODE_E!!com.solmetro.mail"));
        assertFalse(WearSupportCheck.isWearAddress("com.solmetro.mail"));
        assertFalse(WearSupportCheck.isWearAddress(null));
    }
}
