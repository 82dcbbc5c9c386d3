/*
 * Maps a numeric activation-delegation error code to a user-facing message, passing each known
 * message text through Localizer and returning a fixed, unlocalized fallback for anything else.
 */
package com.solmetro.gd.utils;

import com.solmetro.gt.ndkproxy.util.GTLog;

public final class ActivationDelegationErrorUtils {

  /**
   * Eight codes are recognized (401, 403, 404, 500, 502, 503, 506, 507); any other value,
   * including zero or negatives, falls to the default branch.
   */
  public static String getErrorDescription(int errorCode) {
    String errorDesc;
    switch (errorCode) {
      case 401:
          errorDesc = Localizer.localize("Activation request was canceled");
          break;
      case 502:
          errorDesc = Localizer.localize("Unable to connect. Try again");
          break;
      case 403:
          errorDesc = Localizer.localize("You are not entitled to setup the specified app");
          break;
      case 404:
          errorDesc = Localizer.localize("The application you are trying to activate is not recognized");
          break;
      case 503:
          errorDesc = Localizer.localize("Setup failed. Selected app to assist with set up is not correctly configured");
          break;
      case 506:
          errorDesc = Localizer.localize("Activation request failed. Please contact your IT department to unlock or set up using your access key");
          break;
      case 500:
          errorDesc = Localizer.localize("Activation request failed. Try again");
          break;
      case 507:
          errorDesc = Localizer.localize("");
          break;
      default:
          // Only the default branch logs, so unknown codes show up in the log while the caller
          // still receives a message string.
          GTLog.log(16, "ActivationDelegationErrorUtils.getErrorDescription() Invalid error code: \n" + errorCode);
          errorDesc =  "Unspecified error";
          break;
    }
    return errorDesc;
  }
}
