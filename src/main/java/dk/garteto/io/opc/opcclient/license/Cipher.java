package dk.garteto.io.opc.opcclient.license;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the Base64 tokens of a licence file: AES in CBC mode, with the key derived from a
 * password and a salt (PBKDF2), and the given initialisation vector (zeros where it is null).
 */
public class Cipher {
    private SecretKeySpec key;
    private IvParameterSpec iv;

    public Cipher(String password, String salt, byte[] iv) {
        try {
            // 1000 PBKDF2 iterations with a 128-bit output give an AES-128 key. The salt is taken
            // as UTF-8 bytes.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 1000, 128);
            key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // A null iv becomes 16 zero bytes, which is one AES block.
        this.iv = new IvParameterSpec(iv != null ? iv : new byte[16]);
    }

    /**
     * @throws IllegalArgumentException when the token is not one that this key encrypted
     */
    public String decrypt(String token) {
        try {
            // A new Cipher instance per call keeps decrypt free of shared state between calls.
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, iv);
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet
            // within a token. A wrong key or damaged token fails on padding and is rethrown as
            // IllegalArgumentException.
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(token)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
