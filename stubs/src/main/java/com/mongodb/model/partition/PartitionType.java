package com.mongodb.model.partition;

/**
 * Stand-in for the maker's MongoDB model layer: how a partitioned model splits its collections.
 */
public enum PartitionType {
    MONTH
}
