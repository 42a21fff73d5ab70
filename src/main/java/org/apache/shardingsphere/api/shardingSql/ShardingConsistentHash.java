package org.apache.shardingsphere.api.shardingSql;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Ring of nodes; with no nodes or zero replicas the ring is empty and get throws
 * NullPointerException.
 */
public class ShardingConsistentHash<T> {

    private final ShardingHashFunction hashFunction;
    private final TreeMap<Long, T> circle = new TreeMap<>();

    public ShardingConsistentHash(ShardingHashFunction hashFunction, int numberOfReplicas, Collection<T> nodes) {
        this.hashFunction = hashFunction;
        for (T node : nodes) {
            for (int i = 0; i < numberOfReplicas; i++) {
                // Each point is the node string plus its index; when two points hash alike, the
                // later node overwrites the earlier one.
                circle.put(hashFunction.hash(node.toString() + i), node);
            }
        }
    }

    /**
     * the node at the first ring position at or after the key's hash, wrapping round to the first
     */
    public T get(Object key) {
        Map.Entry<Long, T> entry = circle.ceilingEntry(hashFunction.hash(key));
        return (entry == null ? circle.firstEntry() : entry).getValue();
    }
}
