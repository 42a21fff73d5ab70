/*
 * Declares an empty public class with no fields or methods.
 */
package org.apache.shardingsphere.api.upgrade;

public class ShardingTarget {
}
