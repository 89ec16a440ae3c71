/*
 * Serves API requests over HTTP by adapting Simple framework requests to the API layer's request,
 * handler and responder types. handle converts each request, stamps its start times, picks a
 * handler from the container or the default one, and runs the before-handler and then the action
 * handler with an HTTPResponder. The responder and an optional watchdog thread share one
 * ProcessState flag per request, and the first answer written clears it, so later answers for that
 * request are dropped. setConfiguration must come before start, and startRandomPort needs a host
 * set first.
 */
package common.api.impl.http;

import com.google.gson.Gson;

import common.api.APIActionHandler;
import common.api.APIContainer;
import common.api.APIInputConverter;
import common.api.APIRequest;
import common.api.APIRespActionHandler;
import common.api.APIResponder;
import common.api.APIResponse;
import common.api.APIServer;
import common.api.APIStatus;
import common.utils.GsonUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.Server;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;

public class HTTPServer implements APIServer, Container {

	/**
	 * Shared between the request thread, the responder and the watchdog; the responder checks and
	 * clears it under its own lock.
	 */
	private static class ProcessState {
		public volatile boolean isProcessing;
	}

	String host = null;
	int port = 0;
	APIContainer container = null;
	InetSocketAddress address = null;
	Connection connection;
	APIActionHandler beforeRequestHandler = null;
	APIRespActionHandler afterRequestHandler = null;
	APIActionHandler defaultHandler = null;
	APIInputConverter inputConverter = null;
	/**
	 * Watchdog delay in milliseconds, 10000 by default; zero or a negative value turns the
	 * watchdog off.
	 */
	Long timeout;
	private Gson GSON;
	private String name;

	public HTTPServer(String serverName) {
		this.name = serverName;
		timeout = 10000L;
		GSON = GsonUtils.GSON_UTCDATE_NORMNUMBER;
		// Answers any request for which the container finds no handler, unless replaced through
		// setDefaultHandler.
		setDefaultHandler(new APIActionHandler() {

			@Override
			public void handle(APIRequest request, APIResponder responder) {
				responder.respondText("Default handler of server: Resource & method are not found.");
			}
		});
	}
	
	@Override
	public void setConfiguration(String host, int port) {
		this.host = host;
		this.port = port;
		address = new InetSocketAddress(host, port);
	}
	
	@Override
	public void setContainer(APIContainer container) {
		this.container = container;
	}

	@Override
	public void start() throws IOException {
		if (address == null) {
			throw new IOException("[HTTP Simple Server - " + this.name + "] Must init address(host:port) before start server.");
		}
		// Passing this object as the Container makes Simple call handle for every incoming
		// request.
		Server server = new ContainerServer(this, 64, 128);
		connection = new SocketConnection(server);
		connection.connect(address);
		System.out.println("[HTTP Simple Server - " + this.name + "] Start new instance at " + this.host + ":" + this.port);
	}

	@Override
	public int startRandomPort() {
		if (this.host == null) {
			new Exception("[HTTP Simple Server - " + this.name + "] Must init 'host' before start server.").printStackTrace();
			return 0;
		}
		// Math.random() is in [0, 1), so the product truncates to 0..54999 and the port falls in
		// 10000..64999; the loop retries until a bind succeeds and has no retry limit.
		int port = 10000 + (int) (Math.random() * 55000);
		while (true) {
			try {
				address = new InetSocketAddress(this.host, port);
				Server server = new ContainerServer(this);
				connection = new SocketConnection(server);
				connection.connect(address);
				System.out.println("[HTTP Simple Server - " + this.name + "] Start new instance at " + this.host + ":" + port);
				return port;
			} catch (IOException e) {
				// Port unavailable; release this try and pick another random one.
				try {
					if (connection != null) connection.close();
				} catch (IOException ignore) {
				}
				port = 10000 + (int) (Math.random() * 55000);
			}
		}
	}

	@Override
	public void setBeforeRequest(APIActionHandler actionHandler) {
		beforeRequestHandler = actionHandler;
	}

	@Override
	public void setAfterRequest(APIRespActionHandler actionHandler) {
		afterRequestHandler = actionHandler;
	}

	@Override
	public void setDefaultHandler(APIActionHandler actionHandler) {
		defaultHandler = actionHandler;
	}

	private class HTTPResponder implements APIResponder {

		ProcessState state;
		APIRequest request;
		Response resp;
		long start;
		/**
		 * Fixed once per request; an Accept-Encoding of "gzip, deflate" contains "gzip", so every
		 * body written by this responder is compressed.
		 */
		final boolean gzip;

		public HTTPResponder(ProcessState state, APIRequest req, Response response, long start) {
			this.state = state;
			this.request = req;
			this.resp = response;
			this.start = start;
			String encoding = req.getHeader("Accept-Encoding");
			gzip = encoding != null && encoding.contains("gzip");
		}

		/**
		 * Clearing the flag first makes later respond calls and the watchdog see the request as
		 * answered. The after-request handler runs only for APIResponse results from respond,
		 * never for the text or JSON variants.
		 */
		private void initResponse(APIResponse apiResult) {
			state.isProcessing = false;
			if (apiResult != null && afterRequestHandler != null) {
				afterRequestHandler.handle(request, this, apiResult);
			}
			if (apiResult != null) {
				Map<String, String> headers = apiResult.getHeaders();
				if (headers != null) {
					Set<Map.Entry<String, String>> entrySet = headers.entrySet();
					for (Map.Entry<String, String> entry : entrySet) {
						String key = entry.getKey();
						String value = entry.getValue();
						if (key != null && value != null) {
							resp.setValue(entry.getKey(), entry.getValue());
						}
					}
					// Headers are nulled after copying and before respond serializes apiResult, so
					// they go out as HTTP headers rather than as part of the body.
					apiResult.headers = null;
				}
			}
			resp.setStatus(Status.OK);
			// Whole milliseconds plus the sub-millisecond fraction taken from the nanosecond clock.
			long ms = System.currentTimeMillis() - (Long) request.getAttribute("startTime");
			long ns = System.nanoTime() - (Long) request.getAttribute("startTimeNanos");
			// Example: ms = 25 and ns = 25,437,000 give ns / 1000 = 25437, % 1000 = 437 and 437 /
			// 1000.0 = 0.437, so the header reads "25.437 ms".
			resp.setValue("X-Execution-Time", ms + (ns / 1000 % 1000) / 1000.0 + " ms");
		}

		@Override
		public synchronized void respond(APIResponse apiResult) {
			// Synchronized with the flag check, so the handler and the watchdog cannot both write
			// a body for the same request.
			if (!state.isProcessing) {
				return;
			}
			initResponse(apiResult);
			try {
				resp.setValue("Content-Type", "application/json; charset=utf-8");
				byte[] b = GSON.toJson(apiResult).getBytes(StandardCharsets.UTF_8);
				if (gzip) {
					resp.setValue("Content-Encoding", "gzip");
					// Closing the gzip stream writes the gzip trailer and closes the response
					// stream beneath it, which ends the response.
					try (GZIPOutputStream stream = new GZIPOutputStream(resp.getPrintStream())) {
						stream.write(b);
					}
				}
				else {
					try (OutputStream os = resp.getOutputStream()) {
						os.write(b);
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		@Override
		public synchronized void respondText(String text) {
			if (!state.isProcessing) {
				return;
			}
			initResponse(null);
			try {
				resp.setValue("Content-Type", "text/html; charset=utf-8");
				byte[] b = text.getBytes(StandardCharsets.UTF_8);
				if (gzip) {
					resp.setValue("Content-Encoding", "gzip");
					try (GZIPOutputStream stream = new GZIPOutputStream(resp.getPrintStream())) {
						stream.write(b);
					}
				}
				else {
					try (OutputStream os = resp.getOutputStream()) {
						os.write(b);
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		@Override
		public synchronized void respondText(String text, Map<String, String> headers) {
			if (!state.isProcessing) {
				return;
			}
			initResponse(null);
			try {
				if (headers != null) {
					Set<Map.Entry<String, String>> entrySet = headers.entrySet();
					for (Map.Entry<String, String> entry : entrySet) {
						String key = entry.getKey();
						String value = entry.getValue();
						if (key != null && value != null) {
							resp.setValue(entry.getKey(), entry.getValue());
						}
					}
				}
				byte[] b = text.getBytes(StandardCharsets.UTF_8);
				if (gzip) {
					resp.setValue("Content-Encoding", "gzip");
					try (GZIPOutputStream stream = new GZIPOutputStream(resp.getPrintStream())) {
						stream.write(b);
					}
				}
				else {
					try (OutputStream os = resp.getOutputStream()) {
						os.write(b);
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public synchronized void respondJSON(Object jsonObj) {
			if (!state.isProcessing) {
				return;
			}
			initResponse(null);
			try {
				resp.setValue("Content-Type", "application/json; charset=utf-8");
				byte[] b = GSON.toJson(jsonObj).getBytes(StandardCharsets.UTF_8);
				if (gzip) {
					resp.setValue("Content-Encoding", "gzip");
					try (GZIPOutputStream stream = new GZIPOutputStream(resp.getPrintStream())) {
						stream.write(b);
					}
				}
				else {
					try (OutputStream os = resp.getOutputStream()) {
						os.write(b);
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void handle(Request req, final Response resp) {
		try {
			APIRequest request = (this.inputConverter != null) 
					? this.inputConverter.convert(req)
					: new HTTPRequest(req, resp);
			final long start = System.currentTimeMillis();
			request.putAttribute("startTime", start);
			request.putAttribute("startTimeNanos", System.nanoTime());
			// If setContainer was never called, this throws and the request ends in the 500 branch
			// below.
			APIActionHandler actionHandler = container.getActionHandler(request);
			final ProcessState state = new ProcessState();
			state.isProcessing = true;
			final APIResponder responder = new HTTPResponder(state, request, resp, start);
			if (actionHandler == null) {
				// The default handler is null only if setDefaultHandler(null) was called, which
				// leads to the 404 branch.
				actionHandler = defaultHandler;
			}
			if (actionHandler != null) {
				if (beforeRequestHandler != null) {
					beforeRequestHandler.handle(request, responder);
				}
				// A before-handler that answers, for example to reject the request, clears the
				// flag, so the action handler is skipped.
				if (state.isProcessing) {
					actionHandler.handle(request, responder);
				}
				// Still unanswered: answer with a timeout error if nothing responds in time.
				if (state.isProcessing && timeout > 0) {
					// One thread is started per request left unanswered. It always sleeps the full
					// timeout and then checks the flag, so an answer given in the meantime makes
					// it do nothing.
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(timeout);
								if (state.isProcessing) {
									responder.respond(new APIResponse<>(APIStatus.ERROR, "Request timeout. Try again later."));
									try {
										// The error answer is followed by an explicit close, so
										// the connection is not left waiting for the handler.
										resp.close();
									} catch (IOException e1) {
									}
								}
							} catch (InterruptedException e) {
							}
						}
					});
					thread.start();
				}
				// With no timeout, an unanswered response stays open for a later answer.
				else if (!state.isProcessing) {
					try {
						// The request was answered during the handler calls, so the response is
						// finished here.
						resp.close();
					} catch (IOException e) {
					}
				}
			}
			else {
				resp.setStatus(Status.NOT_FOUND);
				try {
					resp.close();
				} catch (IOException e) {
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any exception from the converter, the container lookup or the handlers ends in a 500
			// status with the response closed.
			resp.setStatus(Status.INTERNAL_SERVER_ERROR);
			try {
				resp.close();
			} catch (IOException e) {
			}
		}
	}
	
	@Override
	public void setInputConverter(APIInputConverter converter) {
		this.inputConverter = converter;
	}
	
	@Override
	public void setTimeout(Long time) {
		// Read by the next request to reach handle; a value of zero or less stops later requests
		// from starting a watchdog.
		timeout = time;
	}
	
	@Override
	public Long getTimeout() {
		return timeout;
	}
	
}
