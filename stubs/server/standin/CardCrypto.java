// Stand-in server helper: the card plug-in's request signature and field encryption, with the
// client key. Signature = Base64 (no wrap) of HMAC-SHA256(body bytes, key = client key UTF-8).
// Encrypted fields = Base64 (no wrap) of IV(16) || AES/CBC/PKCS5Padding ciphertext, with the AES key
// = the first 16 bytes of SHA-256(client key UTF-8).
package standin;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CardCrypto {
    /** Used when neither -Dstandin.clientKey nor obrito_strings.xml gives the key. */
    static final String DEFAULT_CLIENT_KEY = "YOUR_OBRITO_CLIENT_KEY";

    final String clientKey;
    private final SecretKeySpec aesKey;
    private final SecureRandom random = new SecureRandom();

    CardCrypto(String clientKey) {
        this.clientKey = clientKey;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(clientKey.getBytes(Http.UTF8));
            aesKey = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key: system property standin.clientKey, else R.string.obrito_client_key read from
     * obrito_strings.xml (system property standin.stringsFile, else src/main/res/values/ under the
     * working directory), else {@link #DEFAULT_CLIENT_KEY}.
     */
    static String configuredClientKey() {
        String key = System.getProperty("standin.clientKey");
        if (key != null && !key.isEmpty()) {
            return key;
        }
        String path = System.getProperty("standin.stringsFile", "src/main/res/values/obrito_strings.xml");
        File f = new File(path);
        if (f.isFile()) {
            try {
                String xml = new String(Files.readAllBytes(f.toPath()), Http.UTF8);
                Matcher m = Pattern.compile("<string\\s+name=\"obrito_client_key\"[^>]*>([^<]*)</string>").matcher(xml);
                if (m.find()) {
                    return m.group(1).trim();
                }
            } catch (java.io.IOException ignored) {
            }
        }
        return DEFAULT_CLIENT_KEY;
    }

    String sign(byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(clientKey.getBytes(Http.UTF8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(body));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    String encrypt(String plain) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
            byte[] ct = c.doFinal(plain.getBytes(Http.UTF8));
            byte[] out = new byte[16 + ct.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(ct, 0, out, 16, ct.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text, or null when the value is not a valid encryption under this key. */
    String decrypt(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            byte[] all = Base64.getDecoder().decode(value.replaceAll("\\s", ""));
            if (all.length < 32) {
                return null;
            }
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(Arrays.copyOf(all, 16)));
            return new String(c.doFinal(Arrays.copyOfRange(all, 16, all.length)), Http.UTF8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return null;
        }
    }
}
