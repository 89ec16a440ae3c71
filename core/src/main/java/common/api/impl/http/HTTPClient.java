/*
 * Sends an APIRequest to one HTTP endpoint through HttpURLConnection and turns the reply into an
 * APIResponse, reading gzip bodies when the server marks them so. Each call records its request,
 * timing and result in an HTTPLogEntry taken from a per-client pool. When initLogDatabase has set
 * up a log database, that entry goes into a LevelDB queue, and a background worker moves queued
 * entries every two seconds into a month-partitioned Mongo collection. Otherwise the entry is
 * written as JSON to the "external" logger. The log database, queue and model are static, so all
 * clients share them, and initLogDatabase must run before calls for their entries to be queued.
 */
package common.api.impl.http;

import app.worker.JMicroWorker;
import app.worker.JMicroWorkerOptions;

import com.google.gson.Gson;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.model.MongoModel;
import com.mongodb.model.partition.MongoPartitionedModel;
import com.mongodb.model.partition.PartitionType;
import com.mongodb.utils.CallResult;
import com.mongodb.utils.HTTPMethod;
import com.mongodb.utils.RESTResult;

import common.api.APIClient;
import common.api.APIRequest;
import common.api.APIResponse;
import common.api.APIResponseHandler;
import common.api.APIStatus;
import common.api.utils.SCreateFunction;
import common.api.utils.SObjectPool;
import common.utils.GsonUtils;
import common.utils.ListOfJson;
import common.utils.SNumberUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;
import org.bson.Document;

import vn.leveldb.LevelDBConfig;
import vn.leveldb.converter.Converter_UTF8JSON;
import vn.leveldb.map.LevelDB_LongId_Map;

/**
 * Connect to HTTP services. Services can respond in any format such as HTML, plain text, JSON ...
 * and the client will try to re-format them following the APIResponse format.
 * By default (without request header configuration - X-Response-Type), the response is
 * parsed as APIResponse format.
 * If "X-Response-Type" is defined in request header, it decides how the response is parsed.
 * Current support values:
 * - JSON
 * - APIResponse
 * - Text
 * 
 */
public class HTTPClient<K> extends APIClient<K> {
	private static final Logger LOGGER = Logger.getLogger(HTTPClient.class);
	private static final Logger LOGGER_EX = Logger.getLogger("external");
	
	private static final Gson GSON = GsonUtils.GSON_UTCDATE_NORMNUMBER;
	
	private ListOfJson<K> listType;
	
    /**
     * Static registry of log models; initLogDatabase points each one held here at the log database
     * with monthly partitions.
     */
    private static final Map<String,LogModel> DB_MAP = new HashMap<String,LogModel>();
    
    /**
     * Index handed to LevelDBConfig to select the queue store under "data".
     */
    public static final byte LOG_QUEUE_INDEX = 101;
	
	private static MongoDatabase LOG_DB;
	private static LogQueueDB LOG_QUEUE_DB;
	private static LogModel logModel;
	
	/**
	 * Log entries are taken at the start of call and returned after clean in its finally block, so
	 * one object serves many calls in turn.
	 */
	SObjectPool<HTTPLogEntry> logEntryPool;
	
	String endpointUrl;
	
	public HTTPClient(URI endpointURI,Class<K> type) {
		super(endpointURI,type);
		listType = new ListOfJson<K>(type);
		// Keeps only host and port for logging, so a URI with host h and port 8080 gives "h:8080";
		// a URI without an explicit port yields "h:-1", since URI.getPort returns -1.
		endpointUrl = endpointURI.getHost()+":"+endpointURI.getPort();
		logEntryPool = new SObjectPool<>(new SCreateFunction<HTTPLogEntry>() {
			
			@Override
			public HTTPLogEntry create() {
				return new HTTPLogEntry();
			}
		}, 100);
	}
	
	/**
	 * Binds the shared log database, creates the queue, rebinds registered models, then starts the
	 * drain worker. call checks logModel.dbInited, so entries are queued only after this has run
	 * with a non-null database.
	 */
	public static void initLogDatabase(MongoDatabase logDatabase) {
		LOG_DB = logDatabase;
		LOG_QUEUE_DB = new LogQueueDB(LOG_QUEUE_INDEX);
		
		if(!DB_MAP.isEmpty()) {
	        Set<Entry<String, LogModel>> entrySet = DB_MAP.entrySet();
	        for(Entry<String,LogModel> entry : entrySet) {
    			LogModel logMd = entry.getValue();
    			logMd.setDatabase(LOG_DB, PartitionType.MONTH);
    		}
		}
		// With a null database no model or worker is created here, and call keeps writing entries
		// to the text logger.
		if(LOG_QUEUE_DB != null && LOG_DB != null) {
			logModel = new LogModel("http_log_entry");
			logModel.setDatabase(LOG_DB, PartitionType.MONTH);
			
			LogModel lm = logModel;
			
			Runnable rn = new Runnable() {
				@Override
				public void run() {
					// Reads a batch from position 0 bounded by 200, writes each entry into the
					// partition chosen by its date, then removes it from the queue by its queue
					// id.
					List<HTTPLogEntry> logs = LOG_QUEUE_DB.getList_ByPos(0l, 200l);
					if(logs != null && !logs.isEmpty()) {
						logs.parallelStream().forEach(logEntry -> {
							lm.getModel(logEntry.date).create(logEntry);
							LOG_QUEUE_DB.remove(logEntry.id);
						});
					}
				}
			};
			
			// First run after 100 ms, then every 2 seconds.
			JMicroWorkerOptions opt = new JMicroWorkerOptions("Thrift log")
			.wait(100, TimeUnit.MILLISECONDS)
			.repeat(2, TimeUnit.SECONDS)
			.setTask(rn);
			JMicroWorker.getInstance().launch(opt);
		}
	}
	
	public static class LogModel extends MongoPartitionedModel<HTTPLogEntry> {

		public LogModel(String _name) {
			super(HTTPLogEntry.class,_name);
		}
	
		/**
		 * Builds the collection for one partition and indexes it on date and on status plus
		 * total_time.
		 */
		protected MongoModel<HTTPLogEntry> initCollection(String _name, MongoDatabase db) {
			MongoModel<HTTPLogEntry> model = new MongoModel<HTTPLogEntry>(HTTPLogEntry.class) {
				
				@Override
				public void initDB(MongoDatabase db) {
					
					// Creation errors, such as the collection already existing, are swallowed so
					// that getCollection still binds it; index errors are ignored the same way.
					try {
						db.createCollection(_name);
					}catch (Exception e) {}
					
					MongoCollection<Document> coll = db.getCollection(_name);
					setCollection(coll); 
					
					try {
						coll.createIndex(new BasicDBObject("date", 1));
					}catch (Exception e) {}
					
					try {
						coll.createIndex(new BasicDBObject("status", 1).append("total_time", 1));
					}catch (Exception e) {}
					
				}
			};
			model.initDB(db);
			return model;
		}
		
	}
	
	/**
	 * Long-keyed LevelDB map storing entries as UTF-8 JSON; it buffers entries between call and
	 * the drain worker.
	 */
	private static class LogQueueDB extends LevelDB_LongId_Map<HTTPLogEntry> {

		public LogQueueDB(byte dbIndex) {
			super(new LevelDBConfig("data",dbIndex), new Converter_UTF8JSON(HTTPLogEntry.class));
		}

	}
	
	/**
	 * Sends the request (getResponseCode triggers it) and reads the whole body. Codes below 300
	 * read the input stream, while 3xx, 4xx and 5xx read the error stream. Lines are joined
	 * without separators.
	 */
	private RESTResult fineResponse(HttpURLConnection connection,APIRequest req) throws IOException {
		RESTResult restResult = new RESTResult(connection.getResponseCode(),GSON);
		
		InputStream is = restResult.code < 300?connection.getInputStream():connection.getErrorStream();
		
		StringBuilder result = new StringBuilder();
		
		String headerField = connection.getHeaderField("Content-Encoding");
		
		// Decompresses only when Content-Encoding is exactly "gzip".
		if(headerField != null && "gzip".equals(headerField)) {
			try(GZIPInputStream stream = new GZIPInputStream(is);){
				try(BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))){
					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						result.append(inputLine);
					}
				}
			}
		} else {
			try(BufferedReader in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))){
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					result.append(inputLine);
				}
			}
		}
		
		restResult.body = result.toString();

		restResult.headers = new HashMap<>();
		Set<Entry<String, List<String>>> entrySet = connection.getHeaderFields().entrySet();
		if(entrySet != null && !entrySet.isEmpty()) {
			for(Entry<String, List<String>> entry : entrySet) {
				String key = entry.getKey();
				// HttpURLConnection lists the status line under a null key; skipping it keeps only
				// real headers, each with its first value.
				if(key != null && !"null".equals(key)) {
					restResult.headers.put(entry.getKey(), entry.getValue().get(0));
				}
			}
		}
		
		return restResult;
	}
	
	/**
	 * Builds the APIResponse from a body according to the request's X-Response-Type, with
	 * "APIResponse" as the default. An unrecognised value returns an OK response with no data and
	 * no raw text.
	 */
	private APIResponse<K> fineResponse(String returnData,APIRequest req) throws IOException {
		APIResponse resp = new APIResponse<>();
		resp.setStatus(APIStatus.OK);
		
		String respType = null;
		Map<String,String> headers = req.getHeaders();
		if(headers != null) {
			respType = headers.get("X-Response-Type");
		}
		
		if(respType == null) {
			respType = "APIResponse";
		}
		
		switch(respType) {
		case "JSON":
			resp.setRawText(returnData);
			try {
				// JSON mode wraps the parsed value as the single element of data; raw text is kept
				// either way.
				Object json = GSON.fromJson(returnData,Object.class);
				resp.data = Arrays.asList(new Object[] {json});
			}catch(Exception ex) {
				resp.setRawText(returnData);
			}
			break;
		case "APIResponse":
			resp = GSON.fromJson(returnData, APIResponse.class);
			if(resp.data != null && !resp.data.isEmpty()) {
				List<K> list = new ArrayList<>();
				// Each element is serialised and parsed again as the client's type K, so data
				// holds K instances rather than Gson maps.
				for(Object o : resp.data) {
					list.add((K)GSON.fromJson(GSON.toJson(o),type));
				}
				resp.data = list;
			}
			resp.setRawText(GSON.toJson(resp));
			break;
		case "Text":
			resp.setRawText(returnData);
			break;
		}
		
		return resp;
	}

	@Override
	public APIResponse call(APIRequest req) {
		
		HTTPLogEntry logEntry = this.logEntryPool.get();
		
		try {
			logEntry.status = HTTPLogEntry.NEW;
			logEntry.reqHeaders = req.getHeaders(); 
			logEntry.reqBody = req.getContent();
			logEntry.reqFormData = req.getParams();
			logEntry.reqMethod = req.getMethod();
			logEntry.reqUrl = endpointUrl;
			logEntry.date = new Date();
			
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(logEntry.date);
			// Day index in yyyymmdd form: Calendar months start at 0, so a date in year Y, March 5
			// gives Y*10000 + 3*100 + 5.
			logEntry.dateIndex = (long)(cal.get(Calendar.YEAR)*10000
					+(cal.get(Calendar.MONTH)+1)*100
					+cal.get(Calendar.DAY_OF_MONTH));
			// Joins the current milliseconds with a scaled random number, so two calls in the same
			// millisecond still get different ids.
			logEntry._id = System.currentTimeMillis()+""+(Math.random()*99999999999l);
			
			List<CallResult> callLog = new ArrayList<>();
			
			String urlParameters = "";
			Set<Entry<String, String>> entrySet = req.getParams().entrySet();
			if(!entrySet.isEmpty()) {
				Object[] arr = entrySet.toArray();
				for(int i = 0;i < arr.length; i++) {
					Map.Entry<String, String> ent = (Map.Entry<String, String>)arr[i];
					// Keys and values are URL-encoded as UTF-8 and joined with "&", so {a:"x y",
					// b:"1"} gives "a=x+y&b=1". A null value becomes the text "null".
					urlParameters+=(URLEncoder.encode(String.valueOf(ent.getKey()), "UTF-8")+"="+URLEncoder.encode(String.valueOf(ent.getValue()), "UTF-8"));
					if(i < (arr.length-1)) {
						urlParameters+="&";
					}
				}
			}
			
			String content = req.getContent();
			// A POST with a form content type sends the encoded parameters as its body; they also
			// stay on the URL built below.
			if(HTTPMethod.POST.name().equals(req.getMethod()) && "application/x-www-form-urlencoded".equals(req.getHeader("Content-Type"))) {
				content = urlParameters;
			}
			
			// Timeout in milliseconds from the X-Timeout header, falling back to 0, which leaves
			// the connection's default timeouts in place.
			int timeout = SNumberUtils.getInt(req.getHeader("X-Timeout"),0);
			
			long t0 = System.currentTimeMillis();
			
			// The query string is appended only when there are parameters.
			URL url = new URL(uri + req.getResource() + (entrySet.isEmpty()?"":"?"+urlParameters));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			
			if(timeout > 0) {
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
			}
			
			connection.setRequestMethod(req.getMethod());
			connection.setRequestProperty("charset", "utf-8");
			Map<String, String> headers = req.getHeaders();
			entrySet = headers.entrySet();
			// Every request header is forwarded, including the control headers X-Response-Type and
			// X-Timeout.
			for(Entry<String, String> entry : entrySet) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}
			if(content != null && !content.isEmpty()) {
				byte[] body = content.getBytes(StandardCharsets.UTF_8);
				// Content-Length counts UTF-8 bytes, not characters, so "é" counts as 2.
				connection.setRequestProperty("Content-Length", Long.toString(body.length));
				connection.setUseCaches(false);
				try(DataOutputStream wr = new DataOutputStream(connection.getOutputStream())){
					wr.write(body);
					wr.flush();
				}
			}
			
			RESTResult restResult = fineResponse(connection,req);
			
			logEntry.totalTime = System.currentTimeMillis()-t0;
			
			CallResult cr = new CallResult(restResult);
			// Only code 200 counts as success; 201 or 204 are logged as FAILED and return the
			// generic error response.
			logEntry.status = restResult.code == 200 ? HTTPLogEntry.SUCCESS : HTTPLogEntry.FAILED;
			cr.responseTime = System.currentTimeMillis()-t0;
			callLog.add(cr);
			logEntry.callLog = callLog;
			
			APIResponse fineResponse = new APIResponse<>(APIStatus.ERROR,"Fail to call endpoint API.");
			if(HTTPLogEntry.SUCCESS.equals(logEntry.status)) {
				fineResponse = fineResponse(restResult.body,req);
				fineResponse.headers = cr.respHeaders;
			}
			
			return fineResponse;
			
		}catch(Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return new APIResponse<>(APIStatus.ERROR,"Internal error: " +ex.getMessage());
		}finally {
			if(logModel != null && logModel.dbInited()) {
				logEntry.id = LOG_QUEUE_DB.nextId();
				LOG_QUEUE_DB.put(logEntry.id, logEntry);
			}else {
				LOGGER_EX.info(logEntry.toString());
			}
			
			logEntry.clean();
			this.logEntryPool.free(logEntry);
		}
	}

	@Override
	public void callAsync(final APIRequest req, final APIResponseHandler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.handle(call(req));
			}
		}).start();
		
	}

	@Override
	public void close() {
	}

}
