/*
 * Static helpers that encrypt a 128-byte block with a fixed RSA public key, and encrypt or decrypt
 * with Triple DES in CBC mode without padding. The ciphers and the IV are created lazily on first
 * use and kept in static fields, so later calls reuse the same Cipher objects. The Triple DES
 * cipher is re-initialised with the caller's key on every call.
 */
package com.telvilix.network.local;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {

    private static IvParameterSpec sIvSpec;
    private static Cipher sDESCipher;
    private static Cipher sRSACipher;
    
    /**
     * Encrypt 128 byte input [data] with the built-in RSA public key.
     * @param data Input array.
     * @return Output array.
     * @throws Exception
     */
    public static byte[] RSAEncrypt(byte[] data) throws Exception {
    	// Only input of exactly 128 bytes is accepted; any other length fails before the RSA
    	// cipher is built.
    	if ( data.length != 128 ) {
            throw new RuntimeException("Invalid data length");
        }
    	
        ensureRSACipher();
        return sRSACipher.doFinal(data);
    }
    
    private static RSAPublicKey createRSAPublicKey() throws Exception {
        // The public key is built from a fixed hex modulus and exponent, and only once, through
        // ensureRSACipher.
        BigInteger modulus = new BigInteger("D2F99E610A310895BA876EE13CF3D337461A1039CB5804DD20DD4B514D933A82E0BF81350A0CA9A9D5392B5BC6F3C67F7C9E0D9E04CE83EC62470392E70596A5CD3BA661D39A2ABB99CBE369D9ABFA91E38FD1CA3BC7AA3104D14ADA744FD7B4F63A18CF6A596F43E8C0BA1FF0316D451BD9FDB48E5E9FCB34C61A52D95AC36F",16);
        BigInteger exponent = new BigInteger("010001",16);
    	RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
    	KeyFactory fact = KeyFactory.getInstance("RSA");
    	return (RSAPublicKey) fact.generatePublic(keySpec);
    }
    
    /**
     * Decrypt the [data] with [key]
     * @param data Input encrypted data array.
     * @param key Encryption key.
     * @return Decrypted output array.
     * @throws Exception
     */
    public static byte[] decrypt3DES(byte[] data, byte[] key) throws Exception {
    	  SecretKey myDesKey = new SecretKeySpec(key, "DESede");
          
    	  ensureIvSpec();
    	  ensureDESCipher();
    	  // The input length must be a multiple of the 8-byte block, because the cipher uses
    	  // NoPadding and no padding is added here; zero padding added by encrypt3DES stays in the
    	  // output.
    	  sDESCipher.init(Cipher.DECRYPT_MODE, myDesKey, sIvSpec);
          
          return sDESCipher.doFinal(data);
    }
    
    public static byte[] encrypt3DES(byte[] data, byte[] key) throws Exception {
    	// Pads with zero bytes, which ByteBuffer.allocate supplies, up to the next multiple of 16.
    	// For example, a 20-byte input gives rem 4 and a 32-byte buffer, while a 16-byte input is
    	// left as it is.
    	int rem = data.length % 16;
    	if ( rem > 0 ) {
    		ByteBuffer bb = ByteBuffer.allocate(data.length + 16 - rem);
    		bb.put(data);
    		data = bb.array();
    	}
    	
        SecretKey myDesKey = new SecretKeySpec(key, "DESede");
              
        ensureIvSpec();
        ensureDESCipher();
        sDESCipher.init(Cipher.ENCRYPT_MODE, myDesKey, sIvSpec);
              
        return sDESCipher.doFinal(data);
    }
    
    private static void ensureDESCipher() throws Exception {
    	if ( sDESCipher == null ) {
    		sDESCipher = Cipher.getInstance("DESede/CBC/NoPadding");
    	}
    }
    
    private static void ensureIvSpec() {
    	if ( sIvSpec == null ) {
    		// Eight zero bytes, matching the Triple DES block size, shared by every encrypt and
    		// decrypt call.
    		sIvSpec = new IvParameterSpec(new byte[8]);
    	}
    }
    
    private static void ensureRSACipher() throws Exception {
        if ( sRSACipher == null ) {
            RSAPublicKey key = createRSAPublicKey();
            sRSACipher = Cipher.getInstance("RSA");
            sRSACipher.init(Cipher.ENCRYPT_MODE, key);
        }
    }
    
    private Encryption() { }
}
