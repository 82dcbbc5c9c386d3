/*
 * Holds one side's state for a two-device pairing exchange: nonces, commitments, a validation code
 * and a link key, with Diffie-Hellman keys kept in a GTContainerCrypto. Native methods return 0 on
 * success, and most wrappers collapse any other code to -1 or false after logging it. A run
 * follows the order the fields need: create the container and set the remote public key, generate
 * the local nonce, compute, swap and confirm commitments, derive the validation code, then the DH
 * commitments and link key, and finally clearValues.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.util.Base64;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class InterDeviceSSPProtocol
{

    private static final String TAG = InterDeviceSSPProtocol.class.getSimpleName();

    /* 
     * Most of these buffers are filled in by the native code.
     */
    private byte[] mLocalActivationRandomNonce = null;
    private byte[] mRemoteActivationRandomNonce = null;
    private byte[] mCommitment = null;
    private byte[] mRemoteCommitment = null;
    private byte[] mValidationCode = null;
    private byte[] mDHCommitment = null;
    private byte[] mRemoteDHCommitment = null;
    private byte[] mRemoteCalculatedDHCommitment = null;
    private byte[] mLinkKey = null;
    private String mLocalDeviceId = null;
    private String mRemoteDeviceId = null;
    
    /**
     * Null until createDHContainer or setRemoteDHPublicKey runs. Every method that reads keys from
     * it dereferences it directly, so one of those must come first, and clearValues sets it back
     * to null.
     */
    GTContainerCrypto dhContainer = null; 

    native void nativeInit();
    
    native int generateLocalRandomNonce();
    
    native int nativeComputeCommitment(byte[] pLocalPublicDHKey, byte[] pRemotePublicDHKey,
                                 byte[] pLocalRandomNonce);
    
    native int nativeCalculateValidationCode(byte[] pLocalDHPublicKey, byte[] pRemoteDHPublicKey,
                                            byte[] pLocalRandomNonce, byte[] pRemoteRandomNonce);
    
    native int nativeCalculateDHCommitment(byte[] pDerivedKey, byte[] pLocalRandomNonce, 
                                     byte[] pRemoteRandomNonce, String pLocalDeviceId, 
                                     String pRemoteDeviceId, boolean isInitiator);
    
    native int nativeCalculateLinkKey(byte[] pDerivedKey, byte[] pLocalRandomNonce, 
                                     byte[] pRemoteRandomNonce, String pLocalDeviceId, 
                                     String pRemoteDeviceId);
    
    
    public InterDeviceSSPProtocol()
    {        
        // Runs the native setup once per instance, before any other native method can be called.
        nativeInit();
    }
    
    /*
     * Creates the Diffie-Hellman key container if it does not exist yet
     */
    public final void createDHContainer()
    {
        GTLog.log(16, TAG, "createDHContainer");
        if(dhContainer == null)
        {
            dhContainer = new GTContainerCrypto();
        }
        else
        {
            GTLog.log(16, TAG, "dHContainer already created");
        }
    }
    
    /**
     * Maps any nonzero native code to -1; the specific code only reaches the log.
     */
    public final int generateLocalNonce ()
    {
        GTLog.log(16, TAG, "generateLocalRandomNonce");
        int error = generateLocalRandomNonce();
        if (error != 0)
        {
            GTLog.log(16, TAG, "generateLocalRandomNonce Error = " + error);
            return -1;
        }
        
        return 0;
    }
    
    /**
     * Base64 form of the local nonce for sending to the peer; null until one exists.
     */
    public final String getLocalNonce()
    {
        GTLog.log(16, TAG, "getLocalNonce");
        if (mLocalActivationRandomNonce == null)
            return null;
        return Base64.encodeToString(mLocalActivationRandomNonce, Base64.DEFAULT);
    }
    
    public final void setRemoteRandomNonce(String pRemote)
    {
        GTLog.log(16, TAG, "setRemoteRandomNonce");
        // Base64.decode throws IllegalArgumentException on malformed text, which is not caught, so
        // the old nonce stays in place.
        mRemoteActivationRandomNonce = Base64.decode(pRemote, Base64.DEFAULT);
    }
    
    /**
     * Needs the local and remote public keys and the local nonce. This device's values go first,
     * the mirror of confirmCommitment.
     */
    public final int computeLocalCommitment ()
    {
        GTLog.log(16, TAG, "compute Local Commitment");
 
        int error = nativeComputeCommitment(dhContainer.getPublicKey(), 
                dhContainer.getRemotePublicKey(), 
                mLocalActivationRandomNonce);
        if (error != 0)
        {
            GTLog.log(16, TAG, "generateLocalRandomNonce Error = " + error);
            return -1;
        }
        
        return 0;
    }
    
    public final String getLocalCommitment()
    {
        GTLog.log(16, TAG, "getLocalCommitment");
        if (mCommitment == null)
            return null;
        return Base64.encodeToString(mCommitment, Base64.DEFAULT);
    }
    
    public final boolean hasRemoteDHCommitment()
    {
        if (mRemoteDHCommitment == null)
        {
            return false;
        }
        
        return true;
    }

    public final void setRemoteCommitment(String pRemote)
    {
        GTLog.log(16, TAG, "setRemoteCommitment");
        mRemoteCommitment = Base64.decode(pRemote, Base64.DEFAULT);
    }
    
    /**
     * Recomputes a commitment with the roles swapped, passing the remote key first and the remote
     * nonce. It then compares mCommitment with the value received through setRemoteCommitment.
     * Arrays.equals gives false when exactly one side is null.
     */
    public final boolean confirmCommitment()
    {
        int error = nativeComputeCommitment(dhContainer.getRemotePublicKey(), 
                dhContainer.getPublicKey(), 
                mRemoteActivationRandomNonce);
        if (error != 0)
        {
            GTLog.log(16, TAG, "confirmCommitment Error = " + error);
            return false;
        }
        
        boolean comparison = Arrays.equals(mCommitment, mRemoteCommitment);
        
        GTLog.log(16, TAG, "confirmCommitment comparison = " + comparison);
        
        return comparison;
    }
    
    /**
     * The flag orders the arguments so both devices feed the native call the same values: if A
     * calls with true and B with false, both pass A's key, B's key, A's nonce, B's nonce. The raw
     * native code is returned, not collapsed to -1.
     */
    public final int calculateValidationCode(boolean pIsLocal)
    {
        GTLog.log(16, TAG, "calculate Validation Code");
        int error = -1;
        if (pIsLocal)
        {
            error = nativeCalculateValidationCode(dhContainer.getPublicKey(), 
                    dhContainer.getRemotePublicKey(), 
                    mLocalActivationRandomNonce, 
                    mRemoteActivationRandomNonce);
        }
        else
        {
            error = nativeCalculateValidationCode(dhContainer.getRemotePublicKey(), 
                    dhContainer.getPublicKey(), 
                    mRemoteActivationRandomNonce, 
                    mLocalActivationRandomNonce);
        }
        
        return error;
    }
    
    /**
     * Reads the code as ASCII digits and left-pads it with zeros to six characters: "4217" has
     * lenDiff 2 and becomes "004217". A code of six or more characters, or an empty one (lenDiff
     * 6, the default case), is returned unchanged.
     */
    public final String getValidationCode()
    {
        GTLog.log(16, TAG, "getValidationCode");
        String code = null;
        try
        {
            code = new String(mValidationCode, "US-ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        
        if (code.length() < 6)
        {
            int lenDiff = 6 - code.length();

            switch(lenDiff) {
            case 1:
                code = "0" + code;
                break;
            case 2:
                code = "00" + code;
                break;
            case 3:
                code = "000" + code;
                break;
            case 4:
                code = "0000" + code;
                break;
            case 5:
                code = "00000" + code;
                break;
            default: break;
            }
        }

        return code;
    }
    
    /**
     * Passes the derived key, then this device's nonce and id first, and true for the initiator
     * flag. confirmDHCommitment on the peer passes the same nonces and ids in the same order with
     * false.
     */
    public final int computeDHCommitment()
    {
        GTLog.log(16, TAG, "computeDHCommitment");
        int error = nativeCalculateDHCommitment(dhContainer.getDerivedKey(),
                mLocalActivationRandomNonce, mRemoteActivationRandomNonce,
                mLocalDeviceId, mRemoteDeviceId, true);

        if (error != 0)
        {
            GTLog.log(16, TAG, "computeDHCommitment Error = " + error);
            return -1;
        }

        return 0;
    }
    
    public final String getLocalDHCommitment()
    {
        GTLog.log(16, TAG, "getLocalDHCommitment");
        if (mDHCommitment == null)
            return null;
        return Base64.encodeToString(mDHCommitment, Base64.DEFAULT);
    }
    
    /**
     * Swaps nonces and device ids so the values match what the peer used in computeDHCommitment.
     * It then compares the commitment received through setRemoteDHCommitment with
     * mRemoteCalculatedDHCommitment.
     */
    public final boolean confirmDHCommitment()
    {
        GTLog.log(16, TAG, "confirmDHCommitment");
        int error = nativeCalculateDHCommitment(dhContainer.getDerivedKey(),
                mRemoteActivationRandomNonce, mLocalActivationRandomNonce,
                mRemoteDeviceId, mLocalDeviceId, false);

        if (error != 0)
        {
            GTLog.log(16, TAG, "confirmDHCommitment Error = " + error);
            return false;
        }
        
        boolean comparison = Arrays.equals(mRemoteDHCommitment, mRemoteCalculatedDHCommitment);
        
        GTLog.log(16, TAG, "confirmCommitment comparison = " + comparison);
        
        return comparison;
    }
    
    public final void setRemoteDHCommitment(String pRemote)
    {
        GTLog.log(16, TAG, "setRemoteCommitment");
        mRemoteDHCommitment = Base64.decode(pRemote, Base64.DEFAULT);
    }
    
    /**
     * Same symmetry as calculateValidationCode. With A passing true and B false, both feed the
     * derived key, A's nonce, B's nonce, A's id and B's id, so the arguments match on both
     * devices.
     */
    public final int calculateLinkKey(boolean pIsLocal)
    {
        GTLog.log(16, TAG, "calculateLinkKey");
        int error = -1;
        if (pIsLocal)
        {
            error = nativeCalculateLinkKey(dhContainer.getDerivedKey(), mLocalActivationRandomNonce, 
                    mRemoteActivationRandomNonce, mLocalDeviceId, mRemoteDeviceId);
        }
        else
        {
            error = nativeCalculateLinkKey(dhContainer.getDerivedKey(), mRemoteActivationRandomNonce, 
                    mLocalActivationRandomNonce, mRemoteDeviceId, mLocalDeviceId);
        }
        
        if (error != 0)
        {
            GTLog.log(16, TAG, "calculateLinkKey Error = " + error);
            return -1;
        }
        
        return 0;
    }
    
    /**
     * Call only after calculateLinkKey has succeeded; mLinkKey is encoded directly.
     */
    public final String getLinkKey()
    {
        GTLog.log(16, TAG, "getLinkKey");
        return Base64.encodeToString(mLinkKey, Base64.DEFAULT);
    }
    
    public final String getLocalDHPublicKey()
    {
        GTLog.log(16, TAG, "getLocalDHPublicKey");
        return Base64.encodeToString(dhContainer.getPublicKey(), Base64.DEFAULT);
    }
    
    public final void setRemoteDHPublicKey(String pRemote)
    {
        GTLog.log(16, TAG, "setRemoteDHPublicKey");
        // Creates the container on demand, so the remote key can arrive before createDHContainer
        // is called.
        if(dhContainer == null)
        {
        	createDHContainer();
        }
        
        // Bad base64 and container errors are both caught and only printed, so the caller gets no
        // sign that the key was not set.
        try
        {
			dhContainer.setRemotePublicKey(Base64.decode(pRemote, Base64.DEFAULT));
		}
        catch (Exception e)
        {
			e.printStackTrace();
		}
    }
    
    public final void setLocalDeviceId(String pLocalDevice)
    {
        GTLog.log(16, TAG, "setLocalDeviceID");
        // Device ids feed computeDHCommitment, confirmDHCommitment and calculateLinkKey, so both
        // must be set before those run.
        mLocalDeviceId = pLocalDevice;
    }
    
    public final void setRemoteDeviceId(String pRemoteDevice)
    {
        GTLog.log(16, TAG, "setRemoteDeviceID");
        mRemoteDeviceId = pRemoteDevice;
    }
    
    /*
     * Clear values from memory
     */
    public final void clearValues()
    {
        GTLog.log(16, TAG, "clearValues");
        // Zeroes each byte array in place but keeps the references, so getLocalNonce and the other
        // getters then return the base64 of zeros rather than null. The id strings and the
        // container can only be dropped, so the next exchange must create a container again.
        if(mLocalActivationRandomNonce != null)
        {
            Arrays.fill(mLocalActivationRandomNonce, (byte)0);
        }

        if(mRemoteActivationRandomNonce != null)
        {
        	Arrays.fill(mRemoteActivationRandomNonce, (byte)0);
        }

        if(mCommitment != null)
        {
        	Arrays.fill(mCommitment, (byte)0);
        }

        if(mRemoteCommitment != null)
        {
        	Arrays.fill(mRemoteCommitment, (byte)0);
        }

        if(mValidationCode != null)
        {
        	Arrays.fill(mValidationCode, (byte)0);
        }

        if(mDHCommitment != null)
        {
        	Arrays.fill(mDHCommitment, (byte)0);
        }

        if(mRemoteDHCommitment != null)
        {
        	Arrays.fill(mRemoteDHCommitment, (byte)0);
        }
		
        if(mRemoteCalculatedDHCommitment != null)
        {
        	Arrays.fill(mRemoteCalculatedDHCommitment, (byte)0);
        }
		
        if(mLinkKey != null)
        {
        	 Arrays.fill(mLinkKey, (byte)0);
        }

        mLocalDeviceId = null;
        mRemoteDeviceId = null;
        
        dhContainer = null;
    }
}
