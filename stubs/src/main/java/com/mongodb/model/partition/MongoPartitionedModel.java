package com.mongodb.model.partition;

import com.mongodb.client.MongoDatabase;
import com.mongodb.model.MongoModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's MongoDB model layer (not part of the MongoDB driver): a model split
 * into one collection a month, named after the model and the month, such as
 * "http_log_entry_202612".
 */
public abstract class MongoPartitionedModel<T> {

    private final String name;
    private final Map<String, MongoModel<T>> partitions = new ConcurrentHashMap<>();
    private MongoDatabase db;

    public MongoPartitionedModel(Class<T> type, String name) {
        this.name = name;
    }

    /**
     * MONTH is the only partition type.
     */
    public void setDatabase(MongoDatabase db, PartitionType type) {
        this.db = db;
        partitions.clear();
    }

    public boolean dbInited() {
        return db != null;
    }

    /**
     * The model of the date's month, made once through initCollection.
     */
    public MongoModel<T> getModel(Date date) {
        String collection = name + "_" + new SimpleDateFormat("yyyyMM").format(date);
        return partitions.computeIfAbsent(collection, key -> initCollection(key, db));
    }

    protected abstract MongoModel<T> initCollection(String name, MongoDatabase db);
}
