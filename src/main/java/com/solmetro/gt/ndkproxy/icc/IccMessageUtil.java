/*
 * Static helpers for the connection handshake. They send error replies over a side channel and
 * pull an authentication key out of a request encrypted with a Diffie-Hellman derived key. JSON
 * parsing and key-setting failures are logged and reported as null returns rather than thrown.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.util.Base64;

import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.sidechannel.SideChannelSignaller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IccMessageUtil
{

    private static final String TAG = IccMessageUtil.class.getSimpleName();

    public static void sendRemoteErrorMessage(SideChannelSignaller s2cSidechannel, 
    		String fromAddress, 
    		String toAddress, 
    		String fromId, 
    		int code, 
    		String message, 
    		String requestId)
    {
        // Fixes authError to false and passes the request id through, so the reply can name the
        // request that failed.
        boolean authError = false;
        sendErrorMessage(s2cSidechannel, fromAddress, toAddress, fromId, code, message, requestId, authError);
    }
    
    public static void sendAuthErrorMessage(SideChannelSignaller s2cSidechannel, 
    		String fromAddress, 
    		String toAddress, 
    		String fromId, 
    		int code, 
    		String message)
    {
        // Auth errors carry authError true and never a requestId.
        boolean authError = true;
        sendErrorMessage(s2cSidechannel, fromAddress, toAddress, fromId, code, message, null, authError);
    }

    public static void sendErrorMessage(SideChannelSignaller s2cSidechannel, 
    		String fromAddress, 
    		String toAddress, 
    		String fromId, 
    		int code, 
    		String message, 
    		String requestId,
    		boolean authError)
    {
        GTLog.log(12, TAG, "sendRemoteErrorMessage() " + code + " " + message + "\n");
        // The reply data holds code, message and authError, plus requestId only when one is given.
        // It goes out with the fixed values "sc2", "1" and "CON_RESP" and the caller's addresses
        // and id.
        Map<String, Object> data = new HashMap<String, Object>(2);
        data.put("code", code);
        data.put("message", message);
        data.put("authError", authError);
        if(null != requestId)
        {
            data.put("requestId", requestId);
        }
        s2cSidechannel.sendSideChannelData(fromAddress, toAddress, fromId, "sc2", "1", "CON_RESP", data);
    }

    /**
     * Installs the client's public key in the container before reading its derived key, then
     * decrypts and extracts the auth key. If setting the key fails, the error is only logged and
     * decryption still runs with whatever key the container yields. Returns null when decryption
     * gives null or the JSON has no usable authKey.
     */
    public static byte[] decryptWithAuthKey(GTContainerCrypto dhContainer, byte[] clientPublicKey,
            byte[] connectionRequest)
    {
        byte[] decryptedRequest;

        // Set remote DH PK
        setRemotePublicDHKey(dhContainer, clientPublicKey);

        byte[] decrypted = dhContainer.decryptDataUsingDerivedKey(connectionRequest,
                dhContainer.getDerivedKey());

        if (null != decrypted)
        {
            decryptedRequest = extractAuthKey(decrypted);
        } else
        {
            decryptedRequest = null;
        }

        return decryptedRequest;
    }

    /**
     * Expects the decrypted bytes to be a JSON object whose string member "authKey" holds base64
     * text, e.g. {"authKey":"<base64>"}; the bytes are read with the platform default charset. A
     * missing member or bad JSON is logged and gives null. Malformed base64 makes Base64.decode
     * throw IllegalArgumentException, which this catch does not cover.
     */
    public static byte[] extractAuthKey(byte[] pDecryptedRequest)
    {
        // get encoded authKey from the JSON:
        byte[] authKey = null;

        //byte[] to string
        String s = new String(pDecryptedRequest);
        // construct jsonobject
        JSONObject jObject;
        try
        {
            jObject = new JSONObject(s);
            String authKeyString = jObject.getString("authKey");
            byte[] encodedAuthKey = authKeyString.getBytes();
           
            //decode authKey and set authKey
            authKey = Base64.decode(encodedAuthKey, Base64.DEFAULT);
        }
        catch (JSONException ex)
        {
            GTLog.log(12, TAG, "extractAuthKey(): exception extracting auth key: " + ex.getMessage() + "\n");
        }

        return authKey;
    }

    /* local private methods */
    private static void setRemotePublicDHKey(GTContainerCrypto dhContainer, byte[] remotePublicKey)
    {
        try
        {
            dhContainer.setRemotePublicKey(remotePublicKey);
        }
        catch (Exception e)
        {
            GTLog.log(12, TAG, "setRemotePublicDHKey() - failed with exception:" + e.getMessage());
        }
    }

    /**
     * Returns the container's createPublicKeySignature result for the message as is.
     */
    public static String encryptMessage(GTContainerCrypto dhContainer, String message)
    {
        return dhContainer.createPublicKeySignature(message);
    }
    
    
    /**
     * Only a list of exactly one Serializable item yields a value. Null, empty or longer lists, or
     * a non-Serializable item, give null.
     */
    public static Serializable extractSerializable(ArrayList<Object> requestParams)
    {
    	Serializable obj = null;
    	
    	if(null != requestParams && requestParams.size() == 1)
    	{
    		Object o = requestParams.get(0);
    		if(o instanceof Serializable)
    		{
    			obj = (Serializable)o;
    		}
    	}
    	
    	return obj;
    }

}
