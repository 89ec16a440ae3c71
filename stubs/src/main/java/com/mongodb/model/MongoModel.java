package com.mongodb.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.Date;

import org.bson.Document;

/**
 * Stand-in for the maker's MongoDB model layer (not part of the MongoDB driver): one collection
 * whose items are stored as documents through mongo-java-driver.
 */
public class MongoModel<T> {

    // Dates go out as extended JSON, so the documents hold BSON dates.
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> {
                JsonObject json = new JsonObject();
                json.addProperty("$date", date.getTime());
                return json;
            })
            .create();

    private MongoCollection<Document> collection;

    public MongoModel(Class<T> type) {
    }

    /**
     * Subclasses pick their collection in the database and hand it to setCollection.
     */
    public void initDB(MongoDatabase db) {
    }

    public void setCollection(MongoCollection<Document> collection) {
        this.collection = collection;
    }

    public void create(T item) {
        collection.insertOne(Document.parse(GSON.toJson(item)));
    }
}
