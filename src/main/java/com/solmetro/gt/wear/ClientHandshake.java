/*
 * Builds a handshake record from a string-keyed map through the static factory, which is the only
 * way to create it. The constructor walks each entry once. It copies a value into the matching
 * public field only when the key is known and the value has the expected runtime type. Unknown
 * keys and mistyped values are ignored, so those fields keep their defaults. The defaults are null
 * for object fields, false for authError, and -1 for sequenceNumberKey. The constructor never sets
 * secureSession or trusted, so both stay false.
 */
package com.solmetro.gt.wear;

import java.util.Map;

public final class ClientHandshake {
	public byte[] clientPublic = null;
	public String clientPublicHash = null;
	public byte[] serverCert = null;
	public byte[] securePackage = null;
	public Integer port = null;
	public Boolean enterpriseUserMatch = null;
	public Integer code = null;
	public String message = null;
	public boolean authError = false;
	public String requestId = null;
    public boolean secureSession = false;
    public boolean trusted = false;
    public String subcontainerPolicy = null;

    public String sendingNode = null;
    public String sequenceNumberHash = null;
    /**
     * Stays -1 unless the map holds an Integer under "sequenceNumberKey", so -1 marks an absent or
     * mistyped key.
     */
    public int sequenceNumberKey = -1;
	
    public static ClientHandshake fromMap(Map<String, Object> map)
    {
        return new ClientHandshake(map);
    }
    
    private ClientHandshake(Map<String, Object> map)
    {
    	// Map order does not matter because each key sets its own field. A null map throws
    	// NullPointerException here, and an empty map leaves every default.
    	for (Map.Entry<String, Object> entry : map.entrySet()) {
    		String key = entry.getKey();
    		Object value = entry.getValue();
    		
    		if ("code".equals(key)) {
    			if (value instanceof Integer) {
    				code = (Integer) value;
    			}
    		}
    		else
    		if ("authError".equals(key)) {
    			if (value instanceof Boolean) {
    				// The instanceof test has already excluded null, so unboxing into the
    				// primitive field cannot throw.
    				authError = (Boolean) value;
    			}
    		}
    		else
    		if ("requestId".equals(key)) {
    			if (value instanceof String) {
    				requestId = (String) value;
    			}
    		}
    		else
    		if ("message".equals(key)) {
    			if (value instanceof String) {
    				message = (String) value;
    			}
    		}
    		else
    		if ("clientPublic".equals(key)) {
    			if (value instanceof byte[]) {
    				clientPublic = (byte[]) value;
    			}
    		}
    		else
    		if ("clientPublicHash".equals(key)) {
    			if (value instanceof String) {
    				clientPublicHash = (String) value;
    			}
    		}
    		else
    		if ("securePackage".equals(key)) {
    			if (value instanceof byte[]) {
    				securePackage = (byte[]) value;
    			}
    		}
    		else
    		if ("serverCert".equals(key)) {
    			if (value instanceof byte[]) {
    				serverCert = (byte[]) value;
    			}
    		}
    		else
    		if ("port".equals(key)) {
    			if (value instanceof Integer) {
    				port = (Integer) value;
    			}
    		}
    		else
    		if ("enterpriseUserMatch".equals(key)) {
    			if (value instanceof Boolean) {
    				enterpriseUserMatch = (Boolean) value;
    			}
    		}
    		else
    		if ("GDWEAR_subcontainer_policy".equals(key)) {
    			if (value instanceof String) {
    				subcontainerPolicy = (String) value;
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
    				sequenceNumberKey = (Integer) value;
    			}
    		}
    		else
    		if ("sequenceNumberHashKey".equals(key)) {
    			// The key "sequenceNumberHashKey" fills the field sequenceNumberHash, not a field
    			// of the same name.
    			if (value instanceof String) {
    				sequenceNumberHash = (String) value;
    			}
    		}
    	}
    }
}
