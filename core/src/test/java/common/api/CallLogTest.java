/*
 * Runs an in-memory MongoDB server for the whole class and points the HTTP and Thrift client
 * loggers at its log database, then for each protocol serves one POST /ping route on a free port,
 * calls it, and polls the current month's collection for the entry the call left. BeforeClass runs
 * before any client is made, so every call logs into this database.
 */
package common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import common.api.impl.http.HTTPClient;
import common.api.impl.thrift.ThriftClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bson.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each call's log entry is queued in LevelDB under data/ and moved into the month's collection.
 */
public class CallLogTest {

	static MongoServer mongoServer;
	static MongoClient mongoClient;
	static MongoDatabase db;

	@BeforeClass
	public static void startMongo() {
		mongoServer = new MongoServer(new MemoryBackend());
		// bind() with no arguments takes a free local port and returns the address to connect to.
		InetSocketAddress address = mongoServer.bind();
		mongoClient = new MongoClient(address.getHostString(), address.getPort());
		db = mongoClient.getDatabase("log");
		HTTPClient.initLogDatabase(db);
		ThriftClient.initLogDatabase(db);
	}

	@AfterClass
	public static void stopMongo() {
		mongoClient.close();
		mongoServer.shutdown();
	}

	/**
	 * Name is the model plus the current yyyyMM, e.g. "http_log_entry_202403"; polls up to 100
	 * times 100 ms apart, about 10 s, and returns null if nothing arrives.
	 */
	static Document awaitEntry(String model) throws InterruptedException {
		MongoCollection<Document> coll = db.getCollection(model + "_" + new SimpleDateFormat("yyyyMM").format(new Date()));
		for (int i = 0; i < 100 && coll.countDocuments() == 0; i++) {
			Thread.sleep(100);
		}
		return coll.find().first();
	}

	static APIServer server(APIProtocol protocol) {
		APIContainer container = new APIContainer();
		container.addRoute("POST", "/ping", (req, resp) -> resp.respond(new APIResponse<>(APIStatus.OK, "pong")));
		APIServer server = APIFactory.createAPIServer(protocol, "log");
		server.setContainer(container);
		// Port 0; the caller starts with startRandomPort and uses the port it returns.
		server.setConfiguration("127.0.0.1", 0);
		return server;
	}

	@Test
	public void httpCallReachesTheMonthCollection() throws Exception {
		int port = server(APIProtocol.HTTP).startRandomPort();
		APIClient<String> client = APIFactory.createAPIClient(APIProtocol.HTTP, "http://127.0.0.1:" + port, String.class);
		assertEquals("pong", client.call(TestRequests.request("POST", "/ping")).getMessage());

		Document entry = awaitEntry("http_log_entry");
		assertEquals("POST", entry.getString("reqMethod"));
		// The HTTP entry records host and port only, no path.
		assertEquals("127.0.0.1:" + port, entry.getString("reqUrl"));
		assertEquals("SUCCESS", entry.getString("status"));
		// Stored as a BSON date, so the driver reads it back as java.util.Date.
		assertTrue(entry.get("date") instanceof Date);
	}

	@Test
	public void thriftCallWithXLogReachesTheMonthCollection() throws Exception {
		int port = server(APIProtocol.THRIFT).startRandomPort();
		APIClient<String> client = APIFactory.createAPIClient(APIProtocol.THRIFT, "thrift://127.0.0.1:" + port, String.class);
		assertEquals("pong", client.call(TestRequests.request("POST", "/ping", "X-Log", "1")).getMessage());

		Document entry = awaitEntry("thrift_log_entry");
		assertEquals("POST", entry.getString("reqMethod"));
		// The Thrift entry holds the address, a slash, then the path /ping, hence the double
		// slash.
		assertEquals("127.0.0.1:" + port + "//ping", entry.getString("reqUrl"));
		assertEquals("SUCCESS", entry.getString("status"));
	}
}
