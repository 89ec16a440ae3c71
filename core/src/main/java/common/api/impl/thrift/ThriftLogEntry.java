/*
 * Record of one Thrift API call: request fields, the Thrift response, timing, a yyyymmdd dateIndex
 * and a status from the string constants, while its inherited date picks the monthly collection it
 * is stored in. ThriftClient pools these instances, so clean resets every field, inherited ids and
 * timestamps included, before reuse.
 */
package common.api.impl.thrift;

import com.mongodb.model.partition.PartitionedModel;

import common.utils.GsonUtils;

import java.util.Map;

public class ThriftLogEntry extends PartitionedModel {

    public static final String NEW = "NEW";

    public static final String SENT = "SENT";

    public static final String WAIT_TO_RETRY = "WAIT_TO_RETRY";

    public static final String FAILED = "FAILED";

    public static final String SUCCESS = "SUCCESS";

    public static final String LOGIC_FAILED = "LOGIC_FAILED";

    public String status;

    public String reqUrl;

    public String reqMethod;

    public Map<String, String> reqHeaders;

    public String reqBody;

    public Map<String, String> reqFormData;

    public APIResponse response;

    public Long totalTime;

    public Long dateIndex;

    public Boolean processed;

    public void clean() {
        status = null;
        reqUrl = null;
        reqMethod = null;
        reqHeaders = null;
        reqBody = null;
        reqFormData = null;
        response = null;
        totalTime= null;
        this._id = null;
        this.id = null;
        this.dateIndex = null;
        this.date = null;
        this.created_time = null;
        this.last_updated_time = null;
        this.processed = null;
    }
    
    @Override
    public String toString() {
        // Serialized with the same Gson that ThriftClient uses; this JSON is what the external
        // logger records.
        return GsonUtils.GSON_UTCDATE_NORMNUMBER.toJson(this);
    }
}
