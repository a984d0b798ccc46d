/*
 * Gates selected plugin methods behind a license obtained through a challenge and response
 * exchange with the native layer. getLicenseChallenge RSA-encrypts native challenge data with a
 * native-supplied X.509 public key, inserts a check byte and Base64-encodes the result.
 * processLicenseResponse accepts exactly one reply per challenge, unpacks it the same way,
 * decrypts it and hands it to the native layer. checkAllowed lets a method through if it is
 * unlisted or listed as free, or if the native license status is set. Public methods synchronize
 * on the instance, which guards the waitResponse flag.
 */
package com.dalnono.media;

import com.dalnono.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

final class License
{
	/**
	 * The 128-byte cipher text is split into two 64-byte halves with one check byte between them,
	 * giving a 129-byte wire form.
	 */
	private static final int DataLength = 128;
	private static final int BlockLength = 64;
	private static final int ChallengeLength = DataLength + 1;
	
	/**
	 * Set by each challenge and cleared by the next response attempt, so a response with no
	 * pending challenge is rejected.
	 */
	private boolean waitResponse = false;
	
	private final Map<String, Boolean> licensedMethods;
	
	public License()
	{
		// Methods mapped to false need a license; names not in the map are always allowed.
		licensedMethods = new HashMap<String, Boolean>();
		licensedMethods.put("activate", false);
		licensedMethods.put("deactivate", false);
		licensedMethods.put("setRemoteSDP", false);
		licensedMethods.put("deactivate", false);
		licensedMethods.put("sendDTMF", false);
		licensedMethods.put("playToRemote", false);
		licensedMethods.put("setHold", false);
	}
	
	public synchronized String getLicenseChallenge() throws IOException, GeneralSecurityException, PluginException
	{
		waitResponse = true;
		
		byte[] key = GIPSWrapper.getLicenseKey();
		byte[] challenge = GIPSWrapper.getLicenseChallengeData();
		
		byte[] encrypted = encrypt(key, challenge);
		
		byte[] challengeEx = new byte[ChallengeLength];
		// Layout: cipher bytes 0..63, then the check byte, then cipher bytes 64..127; cipher text
		// shorter than 128 bytes makes arraycopy throw.
		System.arraycopy(encrypted, 0, challengeEx, 0, BlockLength);
		byte index = GIPSWrapper.getLicenseKeyIndex();
		// The check byte is the key index XORed with the first and last cipher bytes (index 127).
		challengeEx[BlockLength] = (byte)(index ^ encrypted[0] ^ encrypted[ChallengeLength - 2]);
		System.arraycopy(encrypted, BlockLength, challengeEx, BlockLength + 1, BlockLength);
		
		return new String(Base64.encode(challengeEx));
	}
	
	public synchronized boolean processLicenseResponse(String response) throws IOException, GeneralSecurityException, PluginException
	{
		boolean licensed = false;
		
		do
		{
			if (!waitResponse) break;
			// Cleared before validation, so a malformed reply also uses up the challenge.
			waitResponse = false;
			
			byte[] encrypted = Base64.decode(response);
			if (encrypted.length != ChallengeLength) break;
			byte index = GIPSWrapper.getLicenseKeyIndex();
			// Index 128 of the wire form is the last cipher byte, which matches how the check byte
			// was built.
			if (encrypted[BlockLength] != (index ^ encrypted[0] ^ encrypted[DataLength])) break;
			
			byte[] encryptedEx = new byte[DataLength];
			System.arraycopy(encrypted, 0, encryptedEx, 0, BlockLength);
			System.arraycopy(encrypted, BlockLength + 1, encryptedEx, BlockLength, BlockLength);
		
			byte[] key = GIPSWrapper.getLicenseKey();
			byte[] data = decript(key, encryptedEx);
			licensed = GIPSWrapper.processLicenseResponseData(data);
		}
		while (false);
		
		return licensed;
	}
	
	private static byte[] encrypt(byte[] publicKeyEnc, byte[] source) throws IOException, GeneralSecurityException
	{
		return rsa(publicKeyEnc, source, Cipher.ENCRYPT_MODE);
	}
	
	private static byte[] decript(byte[] publicKeyEnc, byte[] source) throws IOException, GeneralSecurityException
	{
		return rsa(publicKeyEnc, source, Cipher.DECRYPT_MODE);
	}
	
	private static byte[] rsa(byte[] publicKeyEnc, byte[] source, int mode) throws IOException, GeneralSecurityException
	{
		// Decode public key
		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyEnc);
		// The same public key is used in both directions; the plain "RSA" transformation leaves
		// padding to the provider.
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(publicKeySpec);
	    
		// Convert data
	    Cipher rsa = Cipher.getInstance("RSA");
	    rsa.init(mode, publicKey);
	    
	    ByteArrayOutputStream outputData = new ByteArrayOutputStream();
	    OutputStream os = new CipherOutputStream(outputData, rsa);
	    os.write(source);
        // Closing finishes the cipher; the output stays empty until then.
        os.close();
	    
	    return outputData.toByteArray();
	}
	
	public synchronized void checkAllowed(String method) throws PluginException
	{
		Boolean req = licensedMethods.get(method);
		// For example, sendDTMF without a license throws, while getMute, which is absent from the
		// map, passes.
		if (req == null || req || GIPSWrapper.getLicenseStaus()) return;
		throw new PluginException("Not allowed");
	}
	
	public synchronized void checkAllowed() throws PluginException
	{
		// the first frame past License's own is the Plugin method, on Android's runtime and the JVM alike
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		// Frames before the first License frame belong to getStackTrace itself and are skipped
		// first.
		int i = 0;
		while (!trace[i].getClassName().equals(License.class.getName())) i++;
		while (trace[i].getClassName().equals(License.class.getName())) i++;
		checkAllowed(trace[i].getMethodName());
	}
}
