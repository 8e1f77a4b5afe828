/*
 * Encrypts and decrypts strings with triple DES in ECB mode with PKCS5 padding, carried as Base64
 * text, deriving the key bytes from a key string. On top of that, it wraps a JSON-serialized
 * SqlString as MARK(ciphertext + 32-character MD5 hex)MARK, and unwraps such markers found in text
 * back into one SqlString, checking each digest. The cipher helpers log exceptions and return
 * null, while the unwrap path turns a null decryption or a digest mismatch into a
 * RuntimeException.
 */
package com.vellelia.yes.mid.parameterizedsql;

import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yes.common.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class SqlEncryptUtil {

    private static final String KEY_ALGORITHM = "DESede";

    private static final String DEFAULT_CIPHER_ALGORITHM = "DESede/ECB/PKCS5Padding";

    /**
     * Default key, used whenever a null or blank key is passed and always by the marker methods.
     */
    private static final String SECRET_KEY = "REPLACE_WITH_SECRET_KEY";

    /**
     * DES 加密
     *
     * @param content 待加密内容
     * @param key     秘钥
     * @return 加密后的内容
     */
    public static String getEncryptByDES(String content, String key) {
        // Any exception, including a null content failing on getBytes, is logged and turns into a
        // null return.
        try {
            if (StringUtil.isBlankOrNull(key)) {
                key = SECRET_KEY;
            }
            Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
            byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(key));
            byte[] result = cipher.doFinal(contentBytes);
            return Base64.encodeBase64String(result);
        } catch (Exception e) {
            LogSvr.getInstance().error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * @param content 待解密内容
     * @param key     秘钥
     * @return 解密后的内容
     */
    public static String getDecryptByDES(String content, String key) {
        try {
            if (StringUtil.isBlankOrNull(key)) {
                key = SECRET_KEY;
            }
            Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(key));
            // The Base64 text is decoded before decryption; any exception from doFinal, such as
            // bad padding from a wrong key, is logged and yields null.
            byte[] result = cipher.doFinal(Base64.decodeBase64(content));
            return new String(result, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogSvr.getInstance().error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * 生成密钥
     *
     * @param key key
     * @return SecretKeySpec
     */
    private static SecretKeySpec getSecretKey(final String key) {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KEY_ALGORITHM);
            // seeded SHA1PRNG yields the same key for the same key string
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            secureRandom.setSeed(key.getBytes("UTF-8"));
            keyGenerator.init(secureRandom);
            SecretKey secretKey = keyGenerator.generateKey();
            // Only the generated key bytes are kept, rewrapped as a DESede key spec; on failure
            // null is returned after logging.
            return new SecretKeySpec(secretKey.getEncoded(), KEY_ALGORITHM);
        } catch (Exception e) {
            LogSvr.getInstance().error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Null content gives an empty string, not a marker; otherwise the output is MARK( + Base64
     * ciphertext + 32 hex digits + )MARK, so the digest can be cut off by its fixed length.
     */
    public static String getEncryptByDESAddMD5(Object content) {
        StringBuilder sb = new StringBuilder();
        if (content == null) {
            return "";
        }

        String jsonContent = SqlStringUtil.toJsonString(content);
        String encryptData = getEncryptByDES(jsonContent, SECRET_KEY);
        String md5Encode = getMD5Encode(encryptData);
        sb.append("MARK(");
        sb.append(encryptData);
        sb.append(md5Encode);
        sb.append(")MARK");
        return sb.toString();
    }

    public static SqlString getDecryptByDESAddMD5(String content) {
        if (StringUtil.isBlankOrNull(content)) {
            return null;
        }
        SqlString encryptSQLByDFS = getEncryptSQLByDFS(content, new SqlString());
        return encryptSQLByDFS;
    }

    /**
     * Splitting on MARK( makes every piece after the first begin inside a marker; an even-index
     * piece without )MARK is plain text and copied as is. For example, 'a MARK(Ch)MARK b' splits
     * into 'a ' and 'Ch)MARK b': 'a ' is appended, Ch is decoded, then ' b' is appended.
     */
    private static SqlString getEncryptSQLByDFS(String content, SqlString result) {
        if (content.contains("MARK(") || content.contains(")MARK")) {
            String[] split = content.split("MARK\\(");
            for (int i = 0; i < split.length; i++) {
                boolean contains = split[i].contains(")MARK");
                boolean flag = true;
                if (i % 2 != 0) {
                    flag = true;
                } else if (!contains) {
                    result.append(split[i]);
                    continue;
                } else {
                    flag = true;
                }

                if (flag) {
                    String[] after = split[i].split("\\)MARK");
                    String encrypt = after[0];
                    // The last 32 characters are the MD5 hex, and everything before them is the
                    // Base64 ciphertext; a piece shorter than 32 characters makes substring throw.
                    String des3 = encrypt.substring(0, encrypt.length() - 32);
                    String md5Encrypt = encrypt.substring(encrypt.length() - 32);

                    String decryptByDESJson = getDecryptByDES(des3, SECRET_KEY);
                    if (decryptByDESJson == null) {
                        throw new RuntimeException("SQL语句解析错误，请检查！");
                    }
                    SqlString decryptByDES = SqlStringUtil.fromJson(decryptByDESJson);
                    // Result must be reassigned after append, because append returns a copy when
                    // result is flagged final.
                    result = result.append(decryptByDES);
                    // Carrying the decoded piece's flag over decides whether the next append on
                    // result copies it or writes into it.
                    result.isFinalResult = decryptByDES.isFinalResult;

                    // With ECB and a fixed key, encryption is deterministic, so re-encrypting the
                    // JSON must reproduce the stored ciphertext and therefore the same digest.
                    boolean equals = Objects.equals(getMD5Encode(getEncryptByDES(decryptByDESJson, SECRET_KEY)), md5Encrypt);
                    if (!equals) {
                        throw new RuntimeException("SQL语句解析错误，请检查！");
                    }

                    assert decryptByDESJson != null;
                    // Markers nested inside the decoded JSON are unwrapped recursively into the
                    // same result.
                    if (decryptByDESJson.contains("MARK(") && decryptByDESJson.contains(")MARK")) {
                        result = getEncryptSQLByDFS(decryptByDESJson, result);
                    }
                    // Text after the closing marker in this piece is kept as plain SQL.
                    result = result.append(after.length > 1 ? after[1] : "");
                }
            }
        }

        return result;
    }

    /**
     * Returns the lowercase 32-character hex MD5 of the UTF-8 bytes, or an empty string if MD5 is
     * unavailable.
     */
    public static String getMD5Encode(String inStr) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            LogSvr.getInstance().error(e.getMessage(), e);
            return "";
        }
        byte[] byteArray = inStr.getBytes(StandardCharsets.UTF_8);
        byte[] md5Bytes = md5.digest(byteArray);
        StringBuilder hexValue = new StringBuilder();
        for (byte md5Byte : md5Bytes) {
            // Masking with 0xff maps the signed byte to 0 to 255, and values below 16 get a
            // leading zero, so each byte is two digits: byte -1 gives ff, and byte 10 gives 0a.
            int val = ((int) md5Byte) & 0xff;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }

}
