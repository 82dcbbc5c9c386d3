/*
 * Answers whether a destination address is a wear address by delegating to WearAddressUtil.
 */
package com.solmetro.gt.messaging;

import com.solmetro.gt.wearsupport.WearAddressUtil;

public final class WearSupportCheck
{
  public static boolean isWearAddress(String destinationAddress)
  {
    return WearAddressUtil.isGdWearAddress(destinationAddress);
  }
}
