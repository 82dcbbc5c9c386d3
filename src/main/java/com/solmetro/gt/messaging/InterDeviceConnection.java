/*
 * Keeps the state for one link to a remote device: a DH crypto container, send and receive keys
 * derived lazily from both public keys, a send nonce counter, an auth sequence id and the message
 * currently being received. createDhContainer must be called before any method that reads crypto,
 * or those calls hit a null field. The remote public key must then be set before keys are derived
 * or the container id is signed. Derived keys, signatures and container-id checks all combine the
 * local and remote public keys, in mirrored order on the sending and receiving sides.
 */
package com.solmetro.gt.messaging;

import com.solmetro.gt.messaging.dispatch.ReceivedMessage;
import com.solmetro.gt.ndkproxy.icc.GTContainerCrypto;
import com.solmetro.gt.ndkproxy.icc.IccMessageUtil;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class InterDeviceConnection {

	private String packageName;
	private String remoteDeviceId;
	private GTContainerCrypto crypto;
	private int authSequenceId;
	private boolean encrypted;
	private int nonceCounter;
	private byte[] encryptionKey;
	private byte[] decryptionKey;
	private ReceivedMessage currentRxMessage;

	private static final String logTag = InterDeviceConnection.class
			.getSimpleName();

	public InterDeviceConnection(String packageName, boolean encrypted) {
		GTLog.log(16, logTag, " GDWearInterDeviceConnection( ) packageName = "
				+ packageName);
		encryptionKey = null;
		decryptionKey = null;
		this.packageName = packageName;
		this.encrypted = encrypted;
		nonceCounter = 0;
	}

	/**
	 * Each call creates a new container, so a remote public key set on an earlier container is not
	 * carried over.
	 */
	public final void createDhContainer () {
		GTLog.log(16, logTag, " createDHContainer( )");
		crypto = new GTContainerCrypto();
	}

	public final byte[] getDhPublicKey ( ) {
		GTLog.log(16, logTag, " getDHContainer( )");
		return ( crypto.getPublicKey( ) );
	}

	public final String getDhLocalPublicKeySignature ( String linkKey ) {
		GTLog.log(16, logTag, " getDHLocalPublicKeySigniture( )");
		return ( IccMessageUtil.encryptMessage(crypto, linkKey) );
	}

	/**
	 * The signed bytes are the four-byte big-endian form of sequenceId from writeInt, so 258
	 * becomes 00 00 01 02, keyed by linkKey.
	 */
	public final String getSequenceNumberSignature ( String linkKey, int sequenceId ) {
		GTLog.log(16, logTag, " getSequenceNumberSignature( )");
		byte[] sequenceNumber = encodeSequenceNumber(sequenceId);
		return ( crypto.createSignature( linkKey, sequenceNumber ) );
	}

	/**
	 * Always four bytes, high byte first; the catch returns null instead of throwing.
	 */
	private static byte[] encodeSequenceNumber ( int sequence ) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream ( );
		DataOutputStream dout = new DataOutputStream ( bout );
		try {
			dout.writeInt(sequence);
			dout.close ( );
			byte[] seq = bout.toByteArray ( );
			bout.close ( );
			return ( seq );
		} catch (IOException e) {
			e.printStackTrace ( );
			return ( null );
		}
	}

	public final boolean verifySequenceNumberSignature ( int sequenceId, String signature, String linkKey ) {
		GTLog.log(16, logTag,	" verifySequenceNumberSignature( )");
		// A missing or empty signature or link key fails verification without calling crypto.
		if ( (linkKey == null) || (linkKey.equals(""))
				|| (signature == null) || (signature.equals("")))
		{
			//No signature to verify or not enough data to verify it
			GTLog.log(16, logTag,	" verifySequenceNumberSignature( ) cant validate signature");
			return ( false );
		}
		// Encoded the same way as in getSequenceNumberSignature, so a signature made by that
		// method on the peer with the same id and link key can match.
		byte[] sequenceNumber = encodeSequenceNumber(sequenceId);
		return ( crypto.verifyRemoteSignature( signature, sequenceNumber, linkKey ) );
	}

	/**
	 * Any exception from the container is passed to the caller; key derivation and container-id
	 * signing need this key.
	 */
	public final void setDhRemotePublicKey ( byte[] key ) throws Exception {
		GTLog.log(16, logTag,	" setDHRemotePublicKey( )");
		crypto.setRemotePublicKey( key );
	}

	public final boolean verifyRemotePublicKeySignature ( String signature, byte[] publicKey, String linkKey ) {
		GTLog.log(16, logTag,	" verifyRemotePublicKeySignature( )");
		return ( crypto.verifyRemoteSignature( signature, publicKey, linkKey ) );
	}

	/**
	 * The key is derived on first use and cached. If derivation yields null, null is returned, no
	 * nonce is used, and the next call tries again.
	 */
	public final byte[] encryptDataToSend ( byte[] data ) {
		GTLog.log(16, logTag,	" encryptDataToSend( )");
		if ( encryptionKey == null ) {
			encryptionKey = generateDerivedKey(true);
			if ( encryptionKey == null ) {
				return ( null );
			}
		}
		String nonce = nextNonce ( );
		return ( crypto.encryptDataUsingCCM( data, encryptionKey, nonce ) );
	}

	/**
	 * Uses the remote-first key order, the reverse of encryptDataToSend, and is cached the same
	 * way.
	 */
	public final byte[] decryptReceivedData ( byte[] data ) {
		GTLog.log(16, logTag,	" decryptReceivedData( )");
		if ( decryptionKey == null ) {
			decryptionKey = generateDerivedKey(false);
			if ( decryptionKey == null ) {
				return ( null );
			}
		}
		return ( crypto.decryptDataUsingCCM( data, decryptionKey ) );
	}

	/**
	 * The counter is zero-padded to nine digits, so 0 gives "000000000" and 42 gives "000000042".
	 * Past 999999999 the text grows to ten digits. After Integer.MAX_VALUE the increment wraps to
	 * a negative value, which formats with a minus sign.
	 */
	private String nextNonce ( ) {
		GTLog.log(16, logTag,	" getNonce( )");
		String nonce = String.format( "%09d", nonceCounter );
		nonceCounter ++;

		return ( nonce );
	}

	/**
	 * With local true the input is local key then remote key; with false it is remote then local.
	 * A peer running the same code therefore derives its receive key from the same bytes this side
	 * uses for its send key. The bytes become text through the platform default charset.
	 */
	private byte[] generateDerivedKey( boolean local )
	{
		GTLog.log(16, logTag,	" generateDerivedKey( )");

		byte[] localKey = crypto.getPublicKey();
		byte[] remoteKey = crypto.getRemotePublicKey();

		if ( (localKey == null) || (remoteKey == null) )
		{
			//Keys invalid
			return ( null );
		}

		if ( local )
		{
			return ( crypto.deriveKeyFromDHSharedKey( new String( localKey ) + new String ( remoteKey ) ) );
		}

		return ( crypto.deriveKeyFromDHSharedKey( new String( remoteKey ) + new String ( localKey ) ) );
	}

	/**
	 * create signature which shall be used for integrity check
	 */
	public final String signContainerId()
	{
		// Signs "container_id" followed by the local then the remote public key, keyed by the
		// container identity; null if either key is missing.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] requestBytes = "container_id".getBytes();

		byte[] localKey = crypto.getPublicKey();
		byte[] remoteKey = crypto.getRemotePublicKey();		
		if ( localKey == null || remoteKey == null)
		{
			//Keys invalid
			return null;
		}
		bout.write( requestBytes, 0, requestBytes.length );
		bout.write( localKey, 0, crypto.getPublicKey().length ); // Local Public Key
		bout.write( remoteKey, 0, crypto.getRemotePublicKey().length ); // Remote Public Key

		byte[] data = bout.toByteArray();

		return ( crypto.createSignature( crypto.getContainerIdentity(), data ) );
	}

	/**
	 * Check remote container signature, added for integrity check between server and client
	 */
	public final boolean verifyRemoteContainerSignature( String signature )
	{
		GTLog.log(16, logTag,	" verifyRemoteContainerSignature( )");
		if ( (signature == null) || (signature.equals("")) )
		{
			//No container ID to verify
			GTLog.log(16, logTag,	" verifyRemoteContainerSignature( ) Remote Signature invalid");
			return ( false );
		}

		// Builds the data with the remote key first, which is how the peer laid out its own
		// signContainerId data.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] requestBytes = "container_id".getBytes();
		bout.write( requestBytes, 0, requestBytes.length );
		bout.write( crypto.getRemotePublicKey(), 0, crypto.getRemotePublicKey().length );
		bout.write( crypto.getPublicKey(), 0, crypto.getPublicKey().length );
		byte[] data = bout.toByteArray();

		boolean match = crypto.verifyRemoteSignature( signature, data, crypto.getContainerIdentity() );
		GTLog.log(16, logTag,	" verifyRemoteContainerSignature( ) match = " + match );

		return ( match );
	}

	public final void setRemoteDeviceId ( String remoteDevice )
	{
		GTLog.log(16, logTag,	" setRemoteDeviceID( ) remote Device ID = " + remoteDevice);
		remoteDeviceId = remoteDevice;
	}

	public final String getRemoteDeviceId ()
	{
		GTLog.log(16, logTag,	" getRemoteDeviceID( )");
		return ( remoteDeviceId );
	}

	public final void setAuthSequenceId ( int authId)
	{
		GTLog.log(16, logTag,	" setAuthSequenceID( ) sequence ID = " + authId);
		this.authSequenceId = authId;
	}

	public final int getAuthSequenceId()
	{
		GTLog.log(16, logTag,	" getAuthSequenceID( )");
		return ( authSequenceId );
	}

	public final void setCurrentRxMessage( ReceivedMessage message )
	{
		GTLog.log(16, logTag,	" setCurrentRXDataMessage( )");
		currentRxMessage = message;
	}

	public final ReceivedMessage getCurrentRxMessage( )
	{
		GTLog.log(16, logTag,	" getCurrentRXDataMessage( )");
		return ( currentRxMessage );
	}

	/**
	 * Does nothing when no message is being received.
	 */
	public final void setCurrentRxMessageFileAttachment( String key, String value )
	{
		GTLog.log(16, logTag,	" setCurrentRXDataMessageFileAttachment( )");
		if ( currentRxMessage != null )
		{
			currentRxMessage.putHeader( key, value );
		}
	}

	public final String getCurrentRxMessageFileAttachment ( String key )
	{
		GTLog.log(16, logTag,	" getCurrentRXDataMessageFileAttachment( )");
		if ( currentRxMessage != null )
		{
			// Returns the header value from the current message, or null when no message is set.
			return ( currentRxMessage.getHeader( key ) );
		}

		return ( null );
	}

	public final String getPackageName()
	{
		return ( packageName );
	}

}
