package com.mongodb.model.partition;

import java.util.Date;

/**
 * Stand-in for the maker's MongoDB model layer (not part of the MongoDB driver): the base of a
 * model stored in date partitions.
 */
public class PartitionedModel {

    public String _id;
    public Long id;
    public Date date;
    public Date created_time;
    public Date last_updated_time;
}
