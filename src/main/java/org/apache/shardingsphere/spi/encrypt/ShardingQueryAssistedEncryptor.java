package org.apache.shardingsphere.spi.encrypt;

/**
 * Query assisted encryptor.
 */
public interface ShardingQueryAssistedEncryptor extends ShardingEncryptor {
    
    /**
     * Query assisted encrypt.
     *
     * @param plainValue plain value
     * @return Query assisted encrypt result
     */
    String queryAssistedEncrypt(String plainValue);
}
