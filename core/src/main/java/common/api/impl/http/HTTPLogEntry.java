/*
 * Holds one outgoing HTTP call record: request data, processing status, call results with timings
 * and a yyyymmdd day index. HTTPClient fills it, queues or logs it, then resets it with clean and
 * returns it to its pool. The status constants name processing states; HTTPClient sets NEW,
 * SUCCESS and FAILED.
 */
package common.api.impl.http;

import com.mongodb.model.partition.PartitionedModel;
import com.mongodb.utils.CallResult;

import common.utils.GsonUtils;

import java.util.List;
import java.util.Map;

public class HTTPLogEntry extends PartitionedModel {
	public static final String NEW               = "NEW";
	public static final String SENT              = "SENT";
	public static final String WAIT_TO_RETRY     = "WAIT_TO_RETRY";
	public static final String FAILED            = "FAILED";
	public static final String SUCCESS           = "SUCCESS";
	public static final String LOGIC_FAILED      = "LOGIC_FAILED";
	
	public String  name;

	//Processing state
	public String status;
	
	public String reqUrl;
	public String reqMethod;
	public Map<String, String> reqHeaders;
	public String reqBody;
	public Map<String, String> reqFormData;
	
	public List<CallResult> callLog;
	
	public Long totalTime;
	
	public Long dateIndex;

	/**
	 * Resets request, result and inherited id, date and timestamp fields before the object is
	 * reused; name is left unchanged.
	 */
	public void clean() {
		status = null;
		reqUrl = null;
		reqMethod = null;
		reqHeaders = null;
		reqBody = null;
		reqFormData = null;
		callLog = null;
		totalTime = null;
		dateIndex = null;
		
		id = null;
		_id = null;
		date = null;
		created_time = null;
		last_updated_time = null;
	}
	
	@Override
	public String toString() {
		// Serialises the whole entry as JSON, which HTTPClient writes to its text logger when no
		// log database is ready.
		return GsonUtils.GSON_UTCDATE_NORMNUMBER.toJson(this);
	}
	
}
