/*
 * Builds an activation record from a string-keyed map via the static factory. The constructor
 * checks each entry against a fixed set of keys and copies the value only when its type matches,
 * skipping all other entries. Keys mix the prefixes "GDWEAR_" and "GDWear_", and the comparison is
 * case-sensitive, so each key must be spelled exactly as listed.
 */
package com.solmetro.gt.wear;

import java.util.Map;

public class WearActivation {
	@SuppressWarnings("unused")
	private static final String TAG = WearActivation.class.getSimpleName();
	
    public String serverPublic = null;
    /**
     * Defaults to 0 when "GDWEAR_activation_messID" is missing or not an Integer, so a real 0
     * cannot be told apart from an absent value.
     */
    public int activationMessageId = 0;
    public String sendingNode = null;
    public String commitment = null;
    public String nonce = null;
    public String dhCommitment = null;
    
    public String gdAppId = null;
    public String gdAppVersion = null;
    /**
     * Remains -1 unless "GDWear_error" carries an Integer.
     */
    public int error = -1;
	
    public static WearActivation fromMap(Map<String, Object> map)
    {
        return new WearActivation(map);
    }
    
    private WearActivation(Map<String, Object> map)
    {
    	for (Map.Entry<String, Object> entry : map.entrySet()) {
    		String key = entry.getKey();
    		Object value = entry.getValue();
    		if ("serverPublic".equals(key)) {
    			if (value instanceof String) {
    				serverPublic = (String) value;
    			}
    		}
    		else
    		if ("GDWEAR_activation_messID".equals(key)) {
    			if (value instanceof Integer) {
    				activationMessageId = (Integer) value;
    			}
    		}
    		else
    		if ("GDWEAR_sending_node".equals(key)) {
    			if (value instanceof String) {
    				sendingNode = (String) value;
    			}
    		}
    		else
    		if ("GDWear_commitment".equals(key)) {
    			if (value instanceof String) {
    				commitment = (String) value;
    			}
    		}
    		else
    		if ("GDWear_nonce".equals(key)) {
    			if (value instanceof String) {
    				nonce = (String) value;
    			}
    		}
    		else
    		if ("GDWear_dh_commitment".equals(key)) {
    			if (value instanceof String) {
    				dhCommitment = (String) value;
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
    		if ("GDWear_error".equals(key)) {
    			if (value instanceof Integer) {
    				error = (Integer) value;
    			}
    		}
    	}
    }
}
