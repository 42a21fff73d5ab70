/*
 * Declares an empty public class with no fields or methods.
 */
package org.apache.shardingsphere.api.bean;

public class SpareTableBean {
}
