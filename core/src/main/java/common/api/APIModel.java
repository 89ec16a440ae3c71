/*
 * Base record with two ids and two timestamps, whose toString renders every field as JSON through
 * one shared Gson.
 */
package common.api;

import com.google.gson.Gson;

import java.util.Date;

public class APIModel<K> {
	
	private static final Gson GSON = new Gson();

	public K _id;
	public Long id;
	public Date created_time;
	public Date last_updated_time;
	
	@Override
	public String toString() {
		return GSON.toJson(this);
	}

}
