/*
 * Talks to an MDM provider service in another package through a single shared instance.
 * startVerification binds to the service and, once connected, sends a fresh nonce; it accepts the
 * reply only if the nonce comes back unchanged, the status is "MDM-ON" and a signature over nonce
 * plus status checks out against one of the supplied keys, then reports the outcome and key index
 * to a ResultCallback. startRegistration binds separately and, once connected, reports the stored
 * user, vendor and app names. setContext must be called before either method, since both bind
 * through that context, and each call unbinds the earlier connection of its kind before binding
 * again.
 */
package com.solmetro.gt.mdm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.solmetro.gt.crypto.CryptoHelper;
import com.solmetro.gt.mdm2.MdmProviderService;

import java.util.Arrays;

/**
 * Binds to the MDM provider service to verify its signed MDM status and to report
 * registration details to it.
 */
public class MdmBridge
{
	/**
	 * Created lazily inside the synchronized getInstance, so every caller shares one instance.
	 */
	private static MdmBridge instance=null;
	private Context ctx;
	private ServiceConnection verificationConnection=null;
	private ServiceConnection registrationConnection=null;
	private static final String TAG = MdmBridge.class.getSimpleName();
	
	private String userName,appVendor,appName;
	/**
	 * A fresh nonce is made on each connection and kept so the returned nonce can be compared and
	 * the signed message rebuilt.
	 */
	private byte[] nonce;
	/**
	 * Candidate keys are tried in order, and the index of the one that verifies is what the
	 * callback receives.
	 */
	private byte[][] keys;
	private ResultCallback callback;
	private MdmProviderService svc;
	
	public static synchronized MdmBridge getInstance()	{
		if (instance==null)	{
			instance = new MdmBridge();
		}
		return instance;
	}
	
	public final void setContext(Context context) {
		ctx = context;
	}

	private ServiceConnection createRegistrationConnection() {
		
		return new ServiceConnection() {
			
			public final void onServiceDisconnected(ComponentName name) {
			}
			
			// A failure to report the event is ignored, and the binding stays open.
			public final void onServiceConnected(ComponentName name, IBinder service) {
				MdmProviderService registrationService = MdmProviderService.Stub.asInterface(service);
				try {
					registrationService.reportEvent (userName, appVendor, appName);

				} catch (RemoteException e) {				
				}
			}
		};
	}
	
	private ServiceConnection createVerificationConnection() {
		return new ServiceConnection() {
			public final void onServiceDisconnected(ComponentName name) {
			}
			
			public final void onServiceConnected(ComponentName name, IBinder service) {
				svc = MdmProviderService.Stub.asInterface(service);
				try {
					nonce = CryptoHelper.generateNonce();
					Bundle result = svc.getPolicyBundle(nonce);
					byte[] ret_nonce = result.getByteArray("nonce");
					String ret_status = result.getString("status");
					byte[] ret_sig = result.getByteArray("signature");
					boolean good = false;
					int keyIndex = -1;
					
					// A missing or empty nonce, status or signature leaves good false and keyIndex
					// -1.
					if (ret_nonce != null && ret_nonce.length > 0) {
						if ( ret_status != null && ret_status.length() > 0) {
							if ( ret_sig != null && ret_sig.length > 0) {
								boolean nonceMatch = Arrays.equals(nonce, ret_nonce);
								boolean policyOK = ret_status.equals("MDM-ON");
								boolean sigOK = false;
								int index = 0;
								// The signed message is the nonce followed by the status bytes
								byte[] statusBytes = ret_status.getBytes();
								// Stops at the first key that verifies, and a key whose public key
								// cannot be extracted is skipped; with three keys where the second
								// verifies, keyIndex is 1 and the third is never tried.
								while (index < keys.length && !sigOK) {
									byte[] signedMessage = new byte[nonce.length + statusBytes.length];
									System.arraycopy(nonce, 0, signedMessage, 0, nonce.length);
									System.arraycopy(statusBytes, 0, signedMessage, nonce.length, statusBytes.length);
									byte[] der = CryptoHelper.extractPublicKey(keys[index]);
									if (der != null)
										sigOK = CryptoHelper.verifySignature(signedMessage, ret_sig, der);
									if (sigOK) keyIndex = index;
									index++;
								}
								// All three checks must pass, so a valid signature over a status
								// of "MDM-OFF" still gives false.
								good = nonceMatch && policyOK && sigOK;
							}
						}
					}
					
					// This runs on the main thread; a RemoteException is reported as a failed
					// verification.
					callback.onResult(good, keyIndex);
				} catch (RemoteException e) {
					callback.onResult(false, -1);
				}
			}
		};
	}
	
	/**
	 * @param aKeys - keys the signature of the returned status may be verified with
	 * @param resultCallback - receives the result of the verification
	 * @param gdmdmPackageName - package of the MDM provider service
	 * @return whether binding to the MDM provider service was started
	 */
	public final boolean startVerification(byte[][] aKeys, ResultCallback resultCallback, String gdmdmPackageName) {
		// Throws before anything else is done if setContext was never called.
		if (ctx == null)
			throw new RuntimeException("context not set");
		
		boolean result = false;
		
		// A null callback or an empty package name binds nothing, and the method returns false.
		if ( (resultCallback != null) && ( gdmdmPackageName != null && gdmdmPackageName.length() > 0 ) ) {
			callback = resultCallback;
			keys = aKeys;
			Intent intent = new Intent();
			intent.setClassName(gdmdmPackageName, "com.solmetro.gt.MDMProvider.MDMProvider");
			
			if (verificationConnection != null) {
				ctx.unbindService(verificationConnection);
			}
			
			verificationConnection = createVerificationConnection();
			// Returns whether the bind started; the verification result arrives later through the
			// callback.
			result = ctx.bindService(intent, verificationConnection, Context.BIND_AUTO_CREATE);
		} else if (aKeys != null && aKeys.length > 0 && resultCallback != null && gdmdmPackageName != null) {
			gdmdmPackageName.length();
		}
		
		return result;
	}
	
	/**
	 * @param userName
	 * @param appVendor
	 * @param appName
	 * @param gdmdmPackageName - package of the MDM provider service
	 */
	public final void startRegistration (String userName, String appVendor, String appName, String gdmdmPackageName) {
		
		// appVendor must not be null, and an empty vendor binds nothing.
		if (appVendor.length() > 0) {
			
			this.userName = userName; this.appVendor = appVendor; this.appName = appName;
			if (registrationConnection != null) {
				ctx.unbindService(registrationConnection);
			}
			
			registrationConnection = createRegistrationConnection();
			
			Intent intent = new Intent();
			intent.setClassName(gdmdmPackageName, "com.solmetro.gt.MDMProvider.MDMProvider");
			ctx.bindService(intent, registrationConnection, Context.BIND_AUTO_CREATE);
		}
	}
}
