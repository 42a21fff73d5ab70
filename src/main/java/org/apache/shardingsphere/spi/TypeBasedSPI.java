package org.apache.shardingsphere.spi;

import java.util.Properties;

/**
 * Type based service provider interface.
 */
public interface TypeBasedSPI {
    
    /**
     * Get type.
     * 
     * @return type
     */
    String getType();
    
    /**
     * Get properties.
     *
     * @return properties
     */
    Properties getProperties();
    
    /**
     * Save configuration properties.
     * 
     * @param properties algorithm properties
     */
    void setProperties(Properties properties);
}
