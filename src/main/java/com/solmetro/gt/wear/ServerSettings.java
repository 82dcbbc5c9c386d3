package com.solmetro.gt.wear;

import java.util.Map;

/**
 * Builds a server settings record from a string-keyed map through the static factory. The
 * constructor visits every entry. It assigns a public field only for a recognized key whose value
 * has the expected runtime type, and skips anything else without error. Fields that are not filled
 * keep their defaults, null for objects and -1 for sequenceNumberKey, so callers must check them
 * before use.
 */
public final class ServerSettings {
	public byte[] serverPublic = null;
	public String serverPublicHash = null;
	public byte[] clientCert = null;
	public Boolean authorize = null;
	public Boolean connect = null;
	public Integer enterpriseUserNumber = null;
	public String requestId = null;
	
    public String gdAppId = null;
    public String gdAppVersion = null;
    public String sendingNode = null;
    public String sequenceNumberHashKey = null;
    /**
     * Left at -1 when no Integer arrives under "sequenceNumberKey".
     */
    public int sequenceNumberKey = -1;
	
    public static ServerSettings fromMap(Map<String, Object> map)
    {
        return new ServerSettings(map);
    }
    
    private ServerSettings(Map<String, Object> map)
    {
    	// A null map makes this loop throw NullPointerException, and an empty map leaves every
    	// default in place.
    	for (Map.Entry<String, Object> entry : map.entrySet()) {
    		String key = entry.getKey();
    		Object value = entry.getValue();
    		if ("serverPublic".equals(key)) {
    			if (value instanceof byte[]) {
    				serverPublic = (byte[]) value;
    			}
    		}
    		else
    		if ("serverPublicHash".equals(key)) {
    			if (value instanceof String) {
    				serverPublicHash = (String) value;
    			}
    		}
    		else
    		if ("clientCert".equals(key)) {
    			if (value instanceof byte[]) {
    				clientCert = (byte[]) value;
    			}
    		}
    		else
    		if ("authorize".equals(key)) {
    			// The field is a boxed Boolean, so null can mean the key was absent or held
    			// another type, unlike a primitive flag.
    			if (value instanceof Boolean) {
    				authorize = (Boolean) value;
    			}
    		}
    		else
    		if ("connect".equals(key)) {
    			if (value instanceof Boolean) {
    				connect = (Boolean) value;
    			}
    		}
    		else
    		if ("enterpriseUserNumber".equals(key)) {
    			if (value instanceof Integer) {
    				enterpriseUserNumber = (Integer) value;
    			}
    		}
    		else
    		if ("requestId".equals(key)) {
    			if (value instanceof String) {
    				requestId = (String) value;
    			}
    		}
    		else
    		if ("GDWEAR_gdappid".equals(key)) {
    			if (value instanceof String) {
    				gdAppId = (String) value;
    			}
    		}
    		else
    		if ("GDWEAR_gdappversion".equals(key)) {
    			if (value instanceof String) {
    				gdAppVersion = (String) value;
    			}
    		}
    		else
    		if ("GDWEAR_sending_node".equals(key)) {
    			if (value instanceof String) {
    				sendingNode = (String) value;
    			}
    		}
    		else
    		if ("sequenceNumberKey".equals(key)) {
    			if (value instanceof Integer) {
    				// Unboxing is safe here because instanceof rejects null values.
    				sequenceNumberKey = (Integer) value;
    			}
    		}
    		else
    		if ("sequenceNumberHashKey".equals(key)) {
    			if (value instanceof String) {
    				sequenceNumberHashKey = (String) value;
    			}
    		}
    	}
    }
}
