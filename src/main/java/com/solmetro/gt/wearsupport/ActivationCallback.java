package com.solmetro.gt.wearsupport;

/**
 * Reports the outcome of a watch and phone activation attempt, together with its code.
 */
public interface ActivationCallback {
    public enum ActivationResult {
        Success,
        Failure_UserCancelled,
        Failure_CodeMisMatch
    }

    /**
     * @param activationCode The activation code that must match at both the watch and the phone.
     * @param result  The result of the activation attempt.
     */
    void onActivationResult(String activationCode, ActivationResult result);
}
