/*
 * Encrypts and decrypts strings with an AES key held in the Android keystore, and offers an MD5
 * helper. init must run first: it removes older key aliases, creates the package-name-plus-".new"
 * key if absent, and stores the key and cipher mode in statics that encrypt and decrypt read.
 * Ciphertext is the Base64 IV and Base64 ciphertext joined by "||", with no padding or line
 * breaks, and decrypt expects exactly that shape.
 */
package com.telvilix.util;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.telvilix.R;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class EncryptionManager
{
    /**
     * Null until init succeeds; until then encrypt and decrypt fail inside their try blocks and
     * return null.
     */
    private static SecretKey sKey;
    private static String sMode;

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String AES_MODE = "AES/CBC/PKCS7Padding";
    private static final String AES_MODE_OLD = "AES/CBC/PKCS5Padding";
    private static final String AES_ALGORITHM = "AES";

    private EncryptionManager()
    {
    }

    public static String decrypt(String value)
    {
        if (TextUtils.isEmpty(value))
            return null;

        try
        {
            // TextUtils.split takes a regex, so the pipes are escaped; unescaped, "|" would act as
            // alternation.
            final String sep = "\\|\\|";
            String[] parts = TextUtils.split(value, sep);

            // Base64 output never contains "|", so a value from encrypt always splits into exactly
            // two parts.
            if (parts.length != 2)
                return null;

            byte[] iv = Base64.decode(parts[0],
                    Base64.NO_PADDING | Base64.NO_WRAP);

            byte[] cipherText = Base64.decode(parts[1],
                    Base64.NO_PADDING | Base64.NO_WRAP);

            Cipher cipher = Cipher.getInstance(sMode);
            cipher.init(Cipher.DECRYPT_MODE, sKey, new IvParameterSpec(iv));
            byte[] plainText = cipher.doFinal(cipherText);
            return new String(plainText, StandardCharsets.UTF_8);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public static String encrypt(String value)
    {
        // Empty input returns null here and in decrypt, so an empty string does not round-trip.
        if (TextUtils.isEmpty(value))
            return null;

        try
        {
            Cipher cipher = Cipher.getInstance(sMode);
            // No IV is passed, so the cipher generates one for each call; it is read back and
            // stored with the ciphertext because decrypt needs it.
            cipher.init(Cipher.ENCRYPT_MODE, sKey);
            byte[] iv = cipher.getIV();

            byte[] encryptedText = cipher.doFinal(value
                    .getBytes(StandardCharsets.UTF_8));

            return Base64.encodeToString(iv,
                    Base64.NO_PADDING | Base64.NO_WRAP) + "||" +
                    Base64.encodeToString(encryptedText,
                            Base64.NO_PADDING | Base64.NO_WRAP);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Digests the US-ASCII bytes, so non-ASCII characters become '?' before hashing.
     */
    static byte[] getMD5Hash(String value)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return md.digest(value.getBytes(StandardCharsets.US_ASCII));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // If hashing fails, including on null input, 16 random bytes are returned, matching an
            // MD5 digest's length but unlikely to equal any other call's result.
            byte[] buffer = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(buffer);
            return buffer;
        }
    }

    public static void init(Context context)
    {
        try
        {
            KeyStore ks = KeyStore.getInstance(ANDROID_KEY_STORE);
            ks.load(null);

            //  Get rid of old keys which are no longer needed

            ks.deleteEntry(context.getString(R.string.app_name));
            // The package-name alias is deleted along with the app-name alias, and the kept alias
            // becomes package name plus ".new", so that key survives across launches while the
            // older aliases are removed each time.
            String key = context.getPackageName();
            ks.deleteEntry(key);
            key += ".new";

            //  Create a new key if we don't already have one

            if (!ks.containsAlias(key))
            {
                KeyGenerator generator;

                // KeyGenParameterSpec needs API 23; it fixes CBC, PKCS7 padding and a 128-bit size
                // to match the AES_MODE chosen below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    generator = KeyGenerator.getInstance(AES_ALGORITHM, ANDROID_KEY_STORE);

                    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(key,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setKeySize(128)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build();

                    generator.init(spec);
                }
                else
                {
                    generator = KeyGenerator.getInstance(AES_ALGORITHM, ANDROID_KEY_STORE);
                    generator.init(128);
                }

                generator.generateKey();
            }

            // Keystore keys here have no password, hence null.
            sKey = (SecretKey) ks.getKey(key, null);

            // The mode follows the API level the same way the key did: PKCS7Padding from API 23
            // up, PKCS5Padding below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                sMode = AES_MODE;
            else
                sMode = AES_MODE_OLD;
        }
        catch (Exception ex)
        {
            // A failure leaves sKey and sMode as they were, which is null on the first run.
            ex.printStackTrace();
        }
    }
}
