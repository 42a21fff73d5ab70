package org.apache.shardingsphere.spi.encrypt;

import org.apache.shardingsphere.spi.TypeBasedSPI;

/**
 * Sharding encryptor.
 */
public interface ShardingEncryptor extends TypeBasedSPI {
    
    /**
     * Initialize encryptor.
     */
    void init();
    
    /**
     * Encrypt.
     *
     * @param plainValue plain value
     * @return Encrypt result
     */
    String encrypt(Object plainValue);
    
    /**
     * Decrypt.
     *
     * @param cipherValue cipher value
     * @return Decrypt result
     */
    Object decrypt(String cipherValue);
}
