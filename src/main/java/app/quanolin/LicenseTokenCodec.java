/*
 * Turns a ProductInfo's purchase flag, product id and expiry time into a text token and back.
 * encodeToken writes the three values as JSON, encrypts them with AES in CBC mode under a fixed
 * key and a fresh 16-letter IV, and joins the IV and the Base64 ciphertext with a colon.
 * decodeToken splits on that colon, uses the first part as the IV and reverses each step. Both
 * methods return null instead of throwing when any step fails.
 */
package app.quanolin;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class LicenseTokenCodec {

    /**
     * Created lazily by getInstance on first use and then shared by every caller.
     */
    private static LicenseTokenCodec instance;

    private final Random random = new SecureRandom();

    /**
     * Picks each letter from a–z with the SecureRandom. Every letter is one UTF-8 byte, so a
     * length of 16 yields the 16-byte IV that AES needs.
     */
    private String randomLetters(int length) {
        char[] letters = "abcdefghijklmnopqrstuvwxyz".toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(letters[random.nextInt(letters.length)]);
        }
        return sb.toString();
    }

    public static LicenseTokenCodec getInstance() {
        if (instance == null) {
            instance = new LicenseTokenCodec();
        }
        return instance;
    }

    /**
     * tokens[0] must encode to the same IV bytes that were used to encrypt. A token without a
     * colon fails at tokens[1] and returns null, as do a wrong key, an altered IV, bad padding or
     * a missing JSON field.
     */
    public ProductInfo decodeToken(String rawToken) {
        try {
            String[] tokens = rawToken.split(":");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            IvParameterSpec iv = new IvParameterSpec(tokens[0].getBytes(StandardCharsets.UTF_8));
            byte[] keyBytes = "REPLACE_WITH_KEY".getBytes(StandardCharsets.UTF_8);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            String s = "";
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
            s = new String(cipher.doFinal(Base64.decode(tokens[1],Base64.DEFAULT)));
            JSONObject jsonObject = new JSONObject(s);
            boolean premium = jsonObject.getBoolean("premium");
            String sku = jsonObject.getString("sku");
            long expire = jsonObject.getLong("expire");
            return new ProductInfo(premium, sku, expire);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public String encodeToken(ProductInfo productInfo) {
        try {
            JSONObject jsonObject = new JSONObject();
            // These three key names must match the ones decodeToken reads, or decoding throws and
            // returns null.
            jsonObject.put("premium", productInfo.isPurchased());
            jsonObject.put("sku", productInfo.getProductId());
            jsonObject.put("expire", productInfo.getExpiryTime());

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            // A new IV for every call means encoding the same ProductInfo twice gives different
            // tokens. The IV is sent in clear text before the colon, for example
            // "abcdefghijklmnop:<base64>", because decoding needs it.
            String ivString = randomLetters(16);
            IvParameterSpec iv = new IvParameterSpec(ivString.getBytes(StandardCharsets.UTF_8));
            byte[] keyBytes = "REPLACE_WITH_KEY".getBytes(StandardCharsets.UTF_8);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            String s = "";
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
            s = Base64.encodeToString(cipher.doFinal(jsonObject.toString().getBytes()),Base64.DEFAULT);
            return ivString + ":" + s;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
