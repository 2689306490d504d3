/*
 * Runs a worker thread that takes HTTP requests from a queue one at a time, sends each as a GET or
 * POST through one Apache HttpClient, reads the body (plain, gzip or a sound download) and passes
 * body, headers, charset, session id and error code to its HTTPChromiumProxy parent through
 * notifyResponse. Other threads steer it with enqueueRequest, pause, resumeThread, abort and
 * clear, which share the queue, the paused flag and currentRequest with run(). Enqueue, pause and
 * resume notify this object's monitor so the waiting loop in run() checks again whether it may go
 * on. A failed request whose error code checkError accepts is put back into the queue by retry()
 * until its retry count is used up.
 */
package com.zentatec.main.core.server;

import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.util.Queue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Queue for tasks to be executed in the Proxy module. The principle of the
 * class is like following: - if there is any task to be requested
 * (enqueueRequest) - enter wait queue (wait()) - when notified (notify() by
 * enqueueRequest) then wake up - take the task from head of queue -
 * process/request the task - after being processed:notify parent
 */
public class HTTPConnectionQueue extends Thread {
	/**
	 * The '=' splits a cookie name from its value, both when the Cookie request header is built
	 * and when checkSession parses Set-Cookie.
	 */
	public static final char HTTP_HEADER_DELIMITER = '=';
	/**
	 * The ';' ends a cookie value inside a Set-Cookie header, so checkSession stops its substring
	 * there.
	 */
	public static final char HTTP_HEADER_SEPARATOR = ';';

	/**
	 * Static, so it totals the body bytes of every queue instance; run() adds to it under the
	 * class lock.
	 */
	public static int downloadedData = 0;

	// http property names/values
	public static String HTTP_PROP_USER_AGENT_VALUE = "Android 2.3";

	public static String HTTP_PROP_USER_AGENT = "User-Agent";

	public static String HTTP_PROP_COOKIE = "Cookie";

	private static String CONTENT_ENCODING = "Content-Encoding";

	private static String ACCEPT_ENCODING = "Accept-Encoding";

	public static String GZIP_ENCODING = "gzip";

	public static String HTTP_PROP_SETCOOKIE = "Set-Cookie";

	/**
	 * Counts IOExceptions in a row that came less than 20 ms after the last accepted response;
	 * above 30 the error becomes CONNECTION_LOST instead of READERROR.
	 */
	private int breakcount;

	private HTTPRequest currentRequest;

	/**
	 * Failed attempts of the current request; it is reset only when a request finishes without
	 * being queued again.
	 */
	int failCounter = 0;

	/**
	 * Passed to the parent with every response, so the parent can tell which queue answered.
	 */
	private int id = -1;

	private boolean isRetrying;

	private HTTPChromiumProxy parent;

	private boolean paused;

	private Queue queue;

	/**
	 * Set when a response is accepted; the IOException handler measures quick failures from this
	 * time.
	 */
	private long starttime;

	private String stringURL;

	private long timestamp = System.currentTimeMillis();

	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param id
	 */
	public HTTPConnectionQueue(HTTPChromiumProxy parent, int id) {
		super();
		this.parent = parent;
		this.id = id;
		this.paused = false;
		queue = new Queue();
	}

	// check if the error is of a retriable type
	private boolean checkError(int errno) {
		switch (errno) {
		case HTTPRequest.HTTP_ERROR_NONE:
			return false;
		case 1:
			return false;
		case HTTPRequest.HTTP_ERROR_READERROR: // I/O or other failure
			return true;
		case HTTPRequest.HTTP_ERROR_SECURITY:
			return false;
		case HTTPRequest.HTTP_ERROR_CONNECTION_LOST: // too many quick I/O failures in a row
			return true;
		case HTTPRequest.HTTP_ERROR_OUTOFMEMORY: // out of memory
			return true;
		}
		return false;
	}

	/**
	 * * Processes the http headers to get session id of the server
	 * 
	 * @param response
	 *            the http response
	 * @return sessionString the session string
	 */
	private String checkSession(HttpResponse response) {
		// Takes the first Set-Cookie header and returns the text between its first '=' and the
		// next ';', so "SID=abc123; Path=/" gives "abc123". It returns null when there is no such
		// header, when the '=' sits at index 0 or is missing, when no ';' follows, or when an
		// exception is caught.
		String cookieString = null;
		try {

			Header cookies[] = response.getHeaders(HTTP_PROP_SETCOOKIE);

			// parse response headers for session
			for (Header cookie : cookies) {
				SysLogFile.getInstance().saveLogs("COOKIE NAME " + cookie.getName());

				if (cookie.getName().equals(HTTP_PROP_SETCOOKIE)) {
					cookieString = cookie.getValue();
					break;
				}
			}

			if (cookieString != null) {
				SysLogFile.getInstance().saveLogs("Set-Cookie in response: new cookie received");
				SysLogFile.getInstance().saveLogs("Timestamp: " + System.currentTimeMillis());
				int start = cookieString.indexOf(HTTP_HEADER_DELIMITER);
				if (start > 0) {
					int end = cookieString.indexOf(HTTP_HEADER_SEPARATOR, start);
					if (end > 0) {
						return cookieString.substring(start + 1, end);
					}
				}
			}
		} catch (Exception e) {
			SysLogFile.getInstance().saveLogs("Exc. processing cookie: " + e + "");
		}
		return null;
	}

	// time elapsed since the queue was created
	private long getTimeDiff() {
		return System.currentTimeMillis() - timestamp;
	}

	// reads the whole stream and hands the data to the parent
	private void processSoundStream(HTTPRequest request, String sessionID, InputStream input, String charset,
			int errorcode, String errormessage, String[] lastHeaderValues, String[] lastHeaderNames)
			throws IOException {
		// Reads the stream to its end in 1 KB chunks and calls notifyResponse itself, so run()
		// marks the request aborted afterwards to keep it from being reported a second time.
		SysLogFile.getInstance().saveLogs("Entering processSoundStream..........");
		byte[] data;

		DataInputStream inData = null;
		if (input != null) {
			inData = new DataInputStream(input);
		}

		ByteArrayOutputStream bo = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		int len;
		while ((len = inData.read(buffer)) >= 0) {
			bo.write(buffer, 0, len);
		}
		inData.close();
		bo.close();

		data = bo.toByteArray();

		parent.notifyResponse(request, id, sessionID, lastHeaderNames, lastHeaderValues, charset, data, errorcode,
				errormessage);
	}

	/**
	 * * Enqueues the current request again while the number of failures is
	 * below the given limit
	 * 
	 * @param retries
	 *            the number of retries, negative for no limit
	 */
	synchronized private void retry(int retries) {
		// failCounter is checked again here and raised before the request is re-enqueued; a
		// negative count means no limit. With a count of 2, failures with counters 0 and 1 are
		// re-sent and the third failure is reported, so the request is tried three times.
		if (currentRequest != null) {
			boolean endlessretry = (retries < 0) ? true : false;

			if (failCounter < retries || endlessretry) {
				failCounter++;
				// Already holding this object's lock, which is re-entrant, so the nested
				// synchronized block in enqueueRequest does not block.
				enqueueRequest(currentRequest);
			}
		}
	}

	// to be called from another thread: marks a connection for abortion
	void abort() {
		// Only sets a flag; the body loop checks it before each chunk, and run() skips both retry
		// and notify for an aborted request.
		if (currentRequest != null) {
			SysLogFile.getInstance().saveLogs("abort");
			currentRequest.setAborted(true);
		}
	}

	// clear the current queue
	void clear() {
		// Drops pending requests only; the request already being processed runs on.
		queue.removeAllElements();
	}

	// adding an http command to the queue
	void enqueueRequest(HTTPRequest request) {
		synchronized (this) {
			queue.enqueue(request);
			// Wakes run() if it is waiting for work.
			this.notify();
		}
	}

	// pause the current connection: used from parent thread
	void pause() {
		SysLogFile.getInstance().saveLogs("Pause the queue " + id);
		synchronized (this) {
			// Takes effect only between requests, because the flag is checked in run()'s wait loop
			// and not while a request is being processed.
			if (!paused) {
				paused = true;
				this.notify();
			}
		}
	}

	// resuming the current connection
	void resumeThread() {

		synchronized (this) {
			if (paused) {
				paused = false;
				this.notify();
			}
		}

	}

	// connection thread main method
	@Override
	public void run() {

		// variables used for the connection
		int errorcode = HTTPRequest.HTTP_ERROR_NONE;
		// Declared outside the loop, so charset, sessionString and errormessage keep their values
		// from one request to the next unless they are assigned again.
		String sessionString = null;
		HttpResponse response = null;

		String errormessage = null;
		InputStream inputStream = null;
		byte[] data = null;
		String charset = null;
		String[] lastHeaderNames = new String[20];
		String[] lastHeaderValues = new String[20];

		SysLogFile.getInstance().saveLogs("Queue " + id + ":  *********** Queue initializing *************");

		/* main loop */
		// client shared by all requests
		HttpClient httpClient = new DefaultHttpClient();

		while (true) {

			synchronized (this) {
				// A loop rather than a single wait, since a notify may come from pause or resume
				// as well as from an enqueue, and the condition must hold again before a request
				// is taken.
				while (queue.size() <= 0 || paused == true) {
					try {
						SysLogFile.getInstance().saveLogs("Queue " + id + ": ...waiting...");
						this.wait();
						SysLogFile.getInstance().saveLogs(
								"Queue " + id + ": finished waiting *** Size: " + queue.size() + " *** paused "
										+ paused);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}

			currentRequest = (HTTPRequest) queue.peek();
			// Removes the head request, which becomes the request that abort() and retry() act on.
			currentRequest = (HTTPRequest) queue.dequeue();
			SysLogFile.getInstance().saveLogs("Current request peeked: " + currentRequest.cmdType);
			errorcode = HTTPRequest.HTTP_ERROR_NONE;

			try {
				if (currentRequest == null) {
					SysLogFile.getInstance().saveLogs(
							"Current request is null! " + "\t\t\tTime: " + getTimeDiff());
				}

				// Builds the full URL from the parent's prefix and suffix around the request's own
				// part.
				stringURL = currentRequest.getUrl(parent.getPrefix(), parent.getSuffix(), true);
				SysLogFile.getInstance().saveLogs(">> HTTPConnectionQueue <<  CURRENT REQUEST URL IS : " + stringURL);
				if (currentRequest.getRequestedType() == HTTPRequest.POST_METHOD) {
					SysLogFile.getInstance().saveLogs(">> HTTPConnectionQueue <<  POST REQUEST ");
					HttpRequestBase httpPost = new HttpPost(stringURL);
					// A media POST is sent with no entity and no extra headers.
					if (currentRequest.cmdType == HTTPRequest.COMMAND_MEDIA) {

					} else if (currentRequest.cmdType == HTTPRequest.COMMAND_OSM_BUG_REPORT) // only for osm bug report
					{
						((HttpPost) httpPost).setEntity(((HTTPOSMBugReport) currentRequest).getData());

						httpPost.addHeader(HTTP_PROP_USER_AGENT, HTTP_PROP_USER_AGENT_VALUE);
						// The cookie has the form REQHEADER_SESSION + '=' + the parent's session
						// id.
						httpPost.addHeader(HTTP_PROP_COOKIE, HTTPRequest.REQHEADER_SESSION + HTTP_HEADER_DELIMITER
								+ parent.getSessionID());
						httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
					}

					response = httpClient.execute(httpPost);

				} else if (currentRequest.getRequestedType() == HTTPRequest.GET_METHOD) {
					System.out.println(">> HTTPConnectionQueue <<  GET REQUEST");

					HttpRequestBase httpGet = new HttpGet(stringURL);

					// user agent & cookie are common for every GET request
					httpGet.addHeader(HTTP_PROP_USER_AGENT, HTTP_PROP_USER_AGENT_VALUE);
					httpGet.addHeader(HTTP_PROP_COOKIE, HTTPRequest.REQHEADER_SESSION + HTTP_HEADER_DELIMITER
							+ parent.getSessionID());

					SysLogFile.getInstance().saveLogs(" IS GZIP REQUEST ???  " + currentRequest.isGzipCompressionRequested());
					if (currentRequest.isGzipCompressionRequested() == true) {
						httpGet.addHeader(ACCEPT_ENCODING, GZIP_ENCODING);
					}

					response = httpClient.execute(httpGet);

				}

				// one slot per response header
				lastHeaderValues = new String[response.getAllHeaders().length];
				lastHeaderNames = new String[response.getAllHeaders().length];

				SysLogFile.getInstance().saveLogs(">> STATUS CODE IS : " + response.getStatusLine().getStatusCode() + " << ");
				// An aborted request skips status checks and body reading, but its headers are
				// still copied below.
				if (!currentRequest.isAborted()) {
					starttime = System.currentTimeMillis();

					int responseCode = response.getStatusLine().getStatusCode();
					SysLogFile.getInstance().saveLogs(
							"Response received, StatusCode is: " + responseCode + "\t\t\tTime: " + getTimeDiff());
					if (responseCode != 200) {
						if (response.getEntity() != null) {
							// Consumes the body before throwing so the shared client can reuse its
							// connection for the next request.
							response.getEntity().consumeContent();
						}
						throw new IOException("HTTP response code: " + responseCode);
					}

					// check the content encoding
					Header contentEncodingHeader = response.getFirstHeader(CONTENT_ENCODING);
					SysLogFile.getInstance().saveLogs(" >> ContentEncoding" + contentEncodingHeader + " << ");

					if (contentEncodingHeader != null && contentEncodingHeader.getValue().equals(GZIP_ENCODING)) {
						SysLogFile.getInstance().saveLogs(">> GZIP COMPRESSED RESPONSE << ");

						inputStream = new GZIPInputStream(response.getEntity().getContent());
					} // GZIP processing
					else {
						// the response is decoded identity
						inputStream = response.getEntity().getContent();

					}

					HttpEntity entity = response.getEntity();
					// getContentLength is -1 when the length is unknown; the body loop then reads
					// until end of stream.
					int dataLength = (int) entity.getContentLength();
					SysLogFile.getInstance().saveLogs(">> CONTENT LENGTH IS  << " + dataLength);
					Header contentType = entity.getContentType();
					String contentTypeString = (contentType != null) ? contentType.getValue() : "";

					// Parsed only while no charset is known, so a charset found once is kept for
					// later responses. A header "text/html; charset=UTF-8" yields "UTF-8",
					// everything after "charset=" to the end of the value.
					if (charset == null || charset.equals("")) {
						int start = contentTypeString.indexOf("charset=", 1);
						int strlen = "charset=".length();
						if (start >= 0) {
							charset = contentTypeString.substring(start + strlen);
						}
					}

					// getting all the response header names + vals
					for (int i = 0; i < response.getAllHeaders().length; i++) {
						lastHeaderNames[i] = response.getAllHeaders()[i].getName();
						lastHeaderValues[i] = response.getAllHeaders()[i].getValue();
						if (lastHeaderValues[i] == null) {
							break;
						}
					}

					// read the response body
					if (contentEncodingHeader != null && contentEncodingHeader.getValue().equals(GZIP_ENCODING) == false) {
						int byteCount = 0;
						if (currentRequest.cmdType == HTTPRequest.COMMAND_SOUND_FILE_DOWNLOAD) {
							// session request: take the session from the cookie
							sessionString = checkSession(response);

							long start, end;
							start = System.currentTimeMillis();
							processSoundStream(currentRequest, sessionString, inputStream, charset, errorcode, errormessage, lastHeaderValues, lastHeaderNames);
							end = System.currentTimeMillis();
							SysLogFile.getInstance().saveLogs(
									"!!! Soundstream proccesed in " + (end - start) + " miliseconds = " + (end - start) / 1000 + " seconds");
							// Sets the aborted flag because processSoundStream has already
							// notified the parent, so run() sends no second response.
							abort();

						} else {
							ByteArrayOutputStream body = new ByteArrayOutputStream();
							byte[] chunk = new byte[8192];

							// read as long as we have all bytes
							while (byteCount != dataLength) {
								if (currentRequest.isAborted()) {
									break;
								}
								int bytesread = inputStream.read(chunk, 0,
										dataLength < 0 ? chunk.length : Math.min(chunk.length, dataLength - byteCount));
								if (bytesread < 0 && dataLength < 0) {
									break;
								}
								// The stream ended before the declared length; the IOException
								// turns into READERROR, which checkError treats as retriable.
								if (bytesread < 0) {
									String errormessageshort = "Unexpected End of Stream" + ". Bytes read "
											+ byteCount + " of " + dataLength;
									SysLogFile.getInstance().saveLogs(errormessageshort);
									throw new IOException(errormessageshort);
								}
								body.write(chunk, 0, bytesread);
								byteCount += bytesread;
							}
							data = body.toByteArray();
						}

					} else {
						SysLogFile.getInstance().saveLogs("READING GZIP STREAM");
						ByteArrayOutputStream bo = new ByteArrayOutputStream();

						byte[] buf = new byte[60000];

						while (true) {
							int readLen = inputStream.read(buf);
							// Stops at end of stream; an empty body leaves data null.
							if (readLen <= 0) {
								break;
							}
							bo.write(buf, 0, readLen);
						}
						if (bo.size() > 0) {
							data = bo.toByteArray();
						} else {
							data = null;
						}
						bo.close();

					}

					// Session ids are taken from every response except SVG tiles and media.
					if (currentRequest.cmdType != HTTPRequest.COMMAND_OSM_SVG_TILE && currentRequest.cmdType != HTTPRequest.COMMAND_MEDIA) {
						sessionString = checkSession(response);

					}

				}

				// getting all the response header names + vals
				for (int i = 0; i < response.getAllHeaders().length; i++) {
					lastHeaderNames[i] = response.getAllHeaders()[i].getName();
					lastHeaderValues[i] = response.getAllHeaders()[i].getValue();
					if (lastHeaderValues[i] == null) {
						break;
					}
				}
			} catch (ClassCastException e) {
				SysLogFile.getInstance().saveLogs(
						"ClassCastException: " + e + "\t\t\tTime: " + getTimeDiff());
				data = null;
				errorcode = 1;
				errormessage = e.getMessage();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				data = null;
				errorcode = HTTPRequest.HTTP_ERROR_READERROR;
				errormessage = e.getMessage();
			} catch (IOException e) {
				SysLogFile.getInstance().saveLogs("IOException: " + e + "\t\t\tTime: " + getTimeDiff());
				data = null;
				// More than 30 failures in a row, each within 20 ms of starttime, mark the
				// connection lost; one slower failure resets the count to 0.
				if (System.currentTimeMillis() - starttime < 20) {
					breakcount++;
				} else {
					breakcount = 0;
				}
				if (breakcount > 30) {
					errorcode = HTTPRequest.HTTP_ERROR_CONNECTION_LOST;
					errormessage = e.getMessage();
				} else {
					errorcode = HTTPRequest.HTTP_ERROR_READERROR;
					errormessage = e.getMessage();
				}
			} catch (SecurityException e) {
				SysLogFile.getInstance().saveLogs(
						"SecurityException: " + e + "\t\t\tTime: " + getTimeDiff());
				data = null;
				errorcode = HTTPRequest.HTTP_ERROR_SECURITY;
				errormessage = e.getMessage();
			} catch (OutOfMemoryError inlineE) {
				SysLogFile.getInstance().saveLogs(
						"OutOfMemoryError: " + inlineE + "\t\t\tTime: " + getTimeDiff());
				errorcode = HTTPRequest.HTTP_ERROR_OUTOFMEMORY;
				data = null;
			} catch (Throwable e) {
				SysLogFile.getInstance().saveLogs("Throwable: " + e + "\t\t\tTime: " + getTimeDiff());
				data = null;
				errorcode = HTTPRequest.HTTP_ERROR_READERROR;
				errormessage = e.getMessage();
			} finally {
				// Closes the body stream on every path, success or exception, and clears it so the
				// next request starts with none.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Throwable t) {
						t.printStackTrace();
					} finally {
						inputStream = null;
					}
				}
			}

			// Only retriable errors on requests that allow retrying and are not aborted are queued
			// again; retry() checks the count once more.
			if (checkError(errorcode) && currentRequest.shouldRetry() && !currentRequest.isAborted()
					&& ((failCounter < currentRequest.getRetryCount()) || currentRequest.getRetryCount() == HTTPRequest.RETRY_FOREVER)) {
				retry(currentRequest.getRetryCount());
			} else {
				if (!currentRequest.isAborted()) {
					SysLogFile.getInstance().saveLogs(
							"Notifying response" + "\t\t\tTime: " + getTimeDiff());
					parent.notifyResponse(currentRequest, id, sessionString, lastHeaderNames, lastHeaderValues, charset,
							data, errorcode, errormessage);
				}
				if (data != null) {
					// The class lock guards the static total, since several queue threads may add
					// to it.
					synchronized (HTTPConnectionQueue.class) {
						downloadedData += data.length;
					}
					// Shifting right by 10 gives whole kilobytes, so 5120 bytes shows as 5KB.
					SysLogFile.getInstance().saveLogs("Downloaded Data = " + (downloadedData >> 10) + "KB");
				}
				failCounter = 0;
				data = null;
				currentRequest = null;
			}
			// Gives other threads a turn before the loop goes back to wait for the next request.
			Thread.yield();
		}

	}
}
