/*
 * Adapts the common API client to a Thrift APIService: call copies a common request into the
 * Thrift request type, sends it through a per-instance NThriftClient with its retry policy, and
 * converts the reply, parsing content by the X-Response-Type header. Each call also fills a pooled
 * ThriftLogEntry; X-Log requests queue it in LevelDB once Mongo logging is ready, and other
 * requests write it to the "external" logger. initLogDatabase sets up the monthly-partitioned
 * Mongo model and a repeating worker that moves queued entries into Mongo.
 */
package common.api.impl.thrift;

import app.worker.JMicroWorker;
import app.worker.JMicroWorkerOptions;

import com.google.gson.Gson;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.model.MongoModel;
import com.mongodb.model.partition.MongoPartitionedModel;
import com.mongodb.model.partition.PartitionType;

import common.api.APIClient;
import common.api.APIResponseHandler;
import common.api.APIStatus;
import common.api.utils.SCreateFunction;
import common.api.utils.SObjectPool;
import common.utils.GsonUtils;
import common.utils.ListOfJson;
import common.utils.cache.SLocalCache;

import java.net.URI;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.bson.Document;

import vn.leveldb.LevelDBConfig;
import vn.leveldb.converter.Converter_UTF8JSON;
import vn.leveldb.map.LevelDB_LongId_Map;

public class ThriftClient<K> extends APIClient<K> {

    private final static Logger LOGGER = Logger.getLogger(ThriftClient.class);

    private final static Logger LOGGER_EX = Logger.getLogger("external");

    private final static Gson GSON = GsonUtils.GSON_UTCDATE_NORMNUMBER;

    private final static Map<String, LogModel> DB_MAP = new HashMap<>();

    public static final byte LOG_QUEUE_INDEX = 100;

    private static MongoDatabase LOG_DB;

    private static LogQueueDB LOG_QUEUE_DB;

    /**
     * Until this runs, logModel is null and call does not queue X-Log entries. With a null
     * logDatabase, no model or worker is created here.
     */
    public static void initLogDatabase(MongoDatabase logDatabase) {
        LOG_DB = logDatabase;
        LOG_QUEUE_DB = new LogQueueDB(LOG_QUEUE_INDEX);
        if (!DB_MAP.isEmpty()) {
            Set<Map.Entry<String, LogModel>> entrySet = DB_MAP.entrySet();
            for (Map.Entry<String, LogModel> entry : entrySet) {
                LogModel logMd = entry.getValue();
                logMd.setDatabase(LOG_DB, PartitionType.MONTH);
            }
        }
        if (LOG_QUEUE_DB != null && LOG_DB != null) {
            logModel = new LogModel("thrift_log_entry");
            logModel.setDatabase(LOG_DB, PartitionType.MONTH);
            final LogModel lm = logModel;
            // moves queued log entries into the monthly Mongo collections, skipping ones already stored
            Runnable rn = new Runnable() {
                @Override
                public void run() {
                    // Reads at most 20 entries from position 0; stored entries are removed, so the
                    // next run starts with the ones behind them.
                    List<ThriftLogEntry> logs = LOG_QUEUE_DB.getList_ByPos(0, 20);
                    if (logs != null && !logs.isEmpty()) {
                        logs.parallelStream().forEach((logEntry) -> {
                            // An _id still in recentProcess was inserted earlier, so the entry is
                            // only dropped from the queue and not inserted twice.
                            if (recentProcess.containsKey(logEntry._id)) {
                                LOGGER.info("QUEUE " + logEntry);
                                LOG_QUEUE_DB.remove(logEntry.id);
                            } else {
                                // getModel picks the monthly partition from the entry's date. If
                                // create throws, the remove and cache update are skipped and the
                                // entry stays queued.
                                lm.getModel(logEntry.date).create(logEntry);
                                LOG_QUEUE_DB.remove(logEntry.id);
                                recentProcess.put(logEntry._id, Boolean.TRUE);
                            }
                        });
                    }
                }
            };
            JMicroWorkerOptions opt = new JMicroWorkerOptions("Thrift log")
                    .wait(100, TimeUnit.MILLISECONDS)
                    .repeat(2, TimeUnit.SECONDS).setTask(rn);
            JMicroWorker.getInstance().launch(opt);
        }
    }

    /**
     * Local queue of log entries keyed by long ids and stored as UTF-8 JSON of ThriftLogEntry;
     * call takes its ids from nextId.
     */
    private static class LogQueueDB extends LevelDB_LongId_Map<ThriftLogEntry> {

        public LogQueueDB(byte dbIndex) {
            super(new LevelDBConfig("data", dbIndex), new Converter_UTF8JSON(ThriftLogEntry.class));
        }
    }

    private static LogModel logModel;

    public static class LogModel extends MongoPartitionedModel<ThriftLogEntry> {

        public LogModel(String name) {
            super(ThriftLogEntry.class, name);
        }

        /**
         * Each creation and index step has its own empty catch, so a failure in one does not stop
         * the later ones.
         */
        protected MongoModel<ThriftLogEntry> initCollection(final String _name, MongoDatabase db) {
            MongoModel<ThriftLogEntry> model = new MongoModel<ThriftLogEntry>(ThriftLogEntry.class) {
                @Override
                public void initDB(MongoDatabase db) {
                    try {
                        db.createCollection(_name);
                    } catch (Exception ex) {
                    }
                        // Bound outside the try, so the model gets its collection even when
                        // createCollection failed, for example because the collection already
                        // exists.
                        MongoCollection<Document> coll = db.getCollection(_name);
                        setCollection(coll);
                    try {
                        coll.createIndex(new BasicDBObject("date", 1));
                        coll.createIndex(new BasicDBObject("processed", 1));
                    } catch (Exception ex) {
                    }
                    try {
                        coll.createIndex(new BasicDBObject("status", 1).append("total_time", 1));
                    } catch (Exception ex) {
                    }
                }
            };
            model.initDB(db);
            return model;
        }
    }

    /**
     * Remembers the _ids already inserted and is shared by every ThriftClient and every drain run;
     * it is built with 20000 and 4 * 60 * 60 = 14400.
     */
    static SLocalCache<String, Boolean> recentProcess = new SLocalCache<>(20000, 4 * 60 * 60);

    /**
     * Non-static, so each ThriftClient owns its own connection pool. call goes through excute and
     * takes on its retries, and it yields null when every attempt fails or returns null.
     */
    private class BaseThriftClient extends NThriftClient<APIService.Client> implements APIService.Iface {

        private BaseThriftClient(int _clientPoolSize) {
            super("Thrift API Client", _clientPoolSize);
        }

        @Override
        protected APIService.Client onCreateClient(TProtocol protocol) {
            return new APIService.Client(protocol);
        }

        @Override
        public APIResponse call(final APIRequest re) {
            return excute(new NThriftFunction<APIService.Client, APIResponse>() {
                @Override
                public APIResponse run(APIService.Client client) throws TException {
                    return client.call(re);
                }
            });
        }
    }

    ThriftClient<K>.BaseThriftClient client;

    String endpointUrl;

    ListOfJson<K> listType;

    Class<? extends Map> generic;

    SObjectPool<ThriftLogEntry> logEntryPool;

    /**
     * The URI's host and port go to init before any call; endpointUrl keeps them as host:port to
     * prefix logged request URLs.
     */
    public ThriftClient(URI endpointUrl, Class<K> type, int _clientPoolSize) {
        super(endpointUrl, type);
        this.client = new BaseThriftClient(_clientPoolSize);
        this.client.init(endpointUrl.getHost(), endpointUrl.getPort());
        listType = new ListOfJson<>(type);
        generic = new HashMap<String, String>().getClass();
        this.endpointUrl = endpointUrl.getHost() + ":" + endpointUrl.getPort();
        logEntryPool = new SObjectPool<>(new SCreateFunction<ThriftLogEntry>() {
            @Override
            public ThriftLogEntry create() {
                return new ThriftLogEntry();
            }
        }, 100);
    }

    @Override
    public common.api.APIResponse call(common.api.APIRequest req) {
        // Taken here and freed in the finally block, so every exit, including errors, returns it
        // to the pool.
        final ThriftLogEntry logEntry = logEntryPool.get();
        // Only the header's presence matters; its value is never read.
        boolean isLog = req.getHeader("X-Log") != null;
        try {
            long t0 = System.currentTimeMillis();
            logEntry.status = ThriftLogEntry.NEW;
            logEntry.reqBody = req.getContent();
            logEntry.reqFormData = req.getParams();
            logEntry.reqHeaders = req.getHeaders();
            logEntry.reqMethod = req.getMethod();
            logEntry.reqUrl = this.endpointUrl + "/" + req.getResource();
            logEntry.date = new Date();
            logEntry.processed = false;
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(logEntry.date);
            // Packs the local calendar day as the number yyyymmdd; Calendar.MONTH counts from 0,
            // hence the + 1.
            logEntry.dateIndex = cal.get(Calendar.YEAR) * 10000l + (cal.get(Calendar.MONTH) + 1) * 100l + cal.get(Calendar.DATE);
            // Appends the text of a random double to the millisecond time. Above 10^7, Java prints
            // that double in exponent form, such as 1.23456789E9.
            logEntry._id = System.currentTimeMillis() + "" + (Math.random() * 99999999999l);
            APIRequest thriftReq = new APIRequest();
            thriftReq.setContent(req.getContent());
            thriftReq.setResource(req.getResource());
            thriftReq.setMethod(req.getMethod());
            thriftReq.setParams(req.getParams());
            thriftReq.setHeaders(req.getHeaders());
            thriftReq.setPermanentData(req.getConnectionData());
            APIResponse thriftResp = client.call(thriftReq);
            // Measured before the null check, so failed calls are logged with their duration too.
            logEntry.totalTime = System.currentTimeMillis() - t0;
            if (thriftResp == null) {
                logEntry.status = ThriftLogEntry.FAILED;
                return new common.api.APIResponse(APIStatus.ERROR, "Fail to call endpoint API.");
            }
            logEntry.response = thriftResp;
            logEntry.status = ThriftLogEntry.SUCCESS;
            final common.api.APIResponse resp = new common.api.APIResponse();
            resp.setStatus(APIStatus.findByValue(thriftResp.getStatus().getValue()));
            if (thriftResp.isSetCode()) {
                resp.setCode(thriftResp.code);
            }
            // Headers pass through as they are; code and total are copied only when the Thrift
            // response has them set.
            resp.headers = thriftResp.headers;
            if (thriftResp.isSetTotal()) {
                resp.total = thriftResp.total;
            }
            String type = null;
            Map<String, String> headers = thriftResp.getHeaders();
            if (headers != null) {
                type = headers.get("X-Response-Type");
            }

            // A reply without X-Response-Type is treated as plain text.
            if (type == null) {
                type = "Text";
            }

            // Matching is case-sensitive. A type not listed here leaves raw text and data unset.
            switch (type) {
                case "JSON":
                    resp.setRawText(thriftResp.content);
                    try {
                        // Parses any JSON value and wraps it in a one-element list, so content
                        // [1,2] gives data holding one element, the parsed list. On a parse error,
                        // data stays unset.
                        resp.data = Arrays.asList(GSON.fromJson(thriftResp.content, Object.class));
                    } catch (Exception ex) {
                        LOGGER.info(thriftResp.content);
                        LOGGER.error(ex.getMessage(), ex);
                        resp.setRawText(thriftResp.content);
                    }
                    break;
                case "APIResponse":
                    resp.message = thriftResp.getMessage();
                    try {
                        resp.data = GSON.fromJson(thriftResp.content, listType);
                    } catch (Exception ex) {
                        LOGGER.info(thriftResp.content);
                        LOGGER.error(ex.getMessage(), ex);
                        resp.setRawText(thriftResp.content);
                    }
                    // Runs after both success and failure, so the raw text always ends up as the
                    // whole response serialized, replacing the content set in the catch.
                    resp.setRawText(GSON.toJson(resp));
                    break;
                case "Text":
                    resp.setRawText(thriftResp.content);
                    break;
            }
            return resp;
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return new common.api.APIResponse(APIStatus.ERROR, "Error on processing response data.");
        } finally {
            // Runs on every exit. X-Log entries are queued only when logModel exists and its
            // database is ready; other entries go to the external logger as JSON.
            if (isLog) {
                if (logModel != null && logModel.dbInited()) {
                    logEntry.id = LOG_QUEUE_DB.nextId();
                    LOG_QUEUE_DB.put(logEntry.id, logEntry);
                }
            } else {
                LOGGER_EX.info(logEntry.toString());
            }
            // Clearing comes after the logging above, since toString reads the current fields; the
            // cleared entry then returns to the pool.
            logEntry.clean();
            logEntryPool.free(logEntry);
        }
    }

    @Override
    public void callAsync(common.api.APIRequest req, APIResponseHandler handler) {
        // Runs the call synchronously on the caller's thread, then passes the result to handler.
        handler.handle(this.call(req));
    }

    @Override
    public void close() {
        this.client.close();
    }
}
