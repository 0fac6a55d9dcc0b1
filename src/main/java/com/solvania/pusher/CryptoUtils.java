/*
 * Provides AES-CBC encryption with PKCS5 padding, plus a helper that turns a string into a 16-byte
 * array.
 */
package com.solvania.pusher;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {
    public static byte [] encryptAes(byte [] key, byte [] initialVector, byte [] source) {
        byte [] encrypted;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec iv = new IvParameterSpec(initialVector);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Mode 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, skeySpec, iv);
            encrypted = cipher.doFinal(source);
        } catch (Exception e) {
            // Any failure, such as a key length AES rejects or an IV that is not 16 bytes, yields
            // null instead of an exception.
            PusherLogger.error(e, "Unable to encrypt");
            encrypted = null;
        }
        return encrypted;
    }

    static byte[] deriveKey(String password) {
        // Copies the first 16 bytes of the password in the default charset; a password shorter
        // than 16 bytes makes the loop read past passwordData and throw.
        byte[] key = new byte[16];
        byte[] passwordData = password.getBytes();
        for (int i = 0; i < key.length; i++) {
            key[i] = passwordData[i];
        }
        return key;
    }
}
