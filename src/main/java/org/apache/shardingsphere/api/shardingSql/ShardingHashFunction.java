package org.apache.shardingsphere.api.shardingSql;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ShardingHashFunction {

    /**
     * the first 8 bytes of the MD5 digest of the key's string: the same on every JVM and every run
     */
    public long hash(Object key) {
        try {
            // Takes a new MessageDigest on each call, so concurrent callers share no digest state;
            // a null key throws NullPointerException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.toString().getBytes(StandardCharsets.UTF_8));
            return ByteBuffer.wrap(digest).getLong();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
