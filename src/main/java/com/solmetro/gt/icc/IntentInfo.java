package com.solmetro.gt.icc;

import java.util.Map;

/**
 * One ICC message read from its intent: sender, receiver, the sender's reply component, protocol
 * version, message type (command) and parameters.
 */
public class IntentInfo {
    public String sender;
    public String receiver;
    public String fromId;
    public String version;
    public String command;
    public Map<String, Object> params;
}
