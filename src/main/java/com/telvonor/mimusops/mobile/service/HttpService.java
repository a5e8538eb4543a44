/*
 * Runs an Android bound service that sends Message objects to a backend over HTTPS on a fixed
 * thread pool, and hands back the result either through MessageService events or by blocking the
 * caller. onCreate builds the pool and a shared CookieManager, restores a saved cookie, and
 * registers a local broadcast receiver that turns GPS broadcasts into notification requests. Each
 * request runs in an HttpRequestHandler. It builds a GET, a urlencoded POST or a multipart upload
 * from the message type, retries, and overwrites the message's type and data with the server reply
 * or a failure JSON. The static executor and cookie manager are set in onCreate and _context in
 * onStartCommand, so requests need onCreate first, and saving cookies reads the context that
 * onStartCommand stores.
 */
package com.telvonor.mimusops.mobile.service;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.events.MessageEvent;
import com.telvonor.mimusops.mobile.exceptions.FunctionalException;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.utils.CryptoTools;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.ProgressListener;
import com.telvonor.mimusops.mobile.utils.ProgressPublisher;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpService extends Service {



	private static final String TAG = ImsToolKit.getTagClass(HttpService.class);


    /**
     * Read once at class load from JVM system properties, with defaults. Every request URL, the
     * cookie domain and path, and the quit call are built from these values.
     */
    public static final String SERVERIP = System.getProperty("mimusops.backend.host", "backend.example");
    public static final int SERVERPORT = Integer.getInteger("mimusops.backend.port", 443);
    public static final String WEBSERVICENAME = "web-mobile";
    /**
     * Keys under which ImsSession keeps the last received cookie's name and value; onCreate reads
     * them back to restore the session.
     */
    private static final String NAME_COOKIE = "cookie_name";
    private static final String VAL_COOKIE = "cookie_val";
    public static final String PROTOCOL = "https://";


	private static HttpService _instance = null;
	/**
	 * Created in onCreate. Both send methods use it, so it is null until the service has been
	 * created.
	 */
	private static Executor _executor;
	/**
	 * Installed in onCreate as the process-wide CookieHandler, so HttpURLConnection attaches its
	 * cookies to every request; the handler also adds parsed Set-Cookie values to it.
	 */
	private static CookieManager _cookieManager = null;

	/**
	 * Milliseconds, applied to both the connect and the read timeout of each request.
	 */
	private static int _defaultTimeOut = 10000;

	/* Tool for test the network state */
	private ConnectivityManager cm;
	/**
	 * Size of the fixed thread pool: at most 10 handlers run at once, and later ones wait in the
	 * executor's own queue.
	 */
	private static int _maxUrlConnection = 10;
    /**
     * Static so the nested handlers can reach it when saving cookies; set in onStartCommand.
     */
    private static Context _context;

	/* Boolean to stop the running HttpService */
	private boolean _running = false;

	/**
	 * isStopped reports stopped only when this queue is empty and _running is false.
	 */
	private Queue<HttpRequestHandler> _requestQueue = new ConcurrentLinkedQueue<HttpRequestHandler>();


	/**
	 * Sends one Message and writes the outcome back into that same Message object: data becomes
	 * the decrypted reply or a failure JSON, and the type may become an error type.
	 */
	static class HttpRequestHandler implements Runnable, ProgressPublisher {


		/* Flag of instance reconnect mode **/
		private boolean _reconnect = false;
		/* Flag for the running instance HttpService, polled by sendToImsServer from another thread **/
		private volatile boolean _running = true;
		/* Flag bundle asynchrone **/
		private boolean _isAsync = true;
		/* Message to send to IMS server */
		private Message _messageExtract = null;

		/** default progress begining */
		private int _beginningProgress = 0;

		/**
		 * Async defaults to true, so every outcome is dispatched as a MessageEvent through
		 * MessageService.
		 */
		public HttpRequestHandler(Message message, boolean reconnectMode) {
			this._messageExtract = message;
			this._reconnect = reconnectMode;
			Log.i(TAG, "Create an instance of the HTTP  Request Listener with reconnectMode = " + reconnectMode);
		}

		/**
		 * With isAsynchron false no events are dispatched; the caller reads the message once
		 * _running turns false.
		 */
		public HttpRequestHandler(Message message, boolean reconnectMode, boolean isAsynchron) {
			this._messageExtract = message;
			this._reconnect = reconnectMode;
			this._isAsync = isAsynchron;
			Log.i(TAG, "Create an instance of the HTTP  Request Listener with reconnectMode = " + reconnectMode + ", async = " + isAsynchron);

		}

		/**
		 * @param beginning
		 *            for custom progress bar begining
		 */
		public void setBeginningProgress(int beginning) {
			// Added to every value passed to setProgress. For example, with a beginning of 50, a
			// chunk at 40% shows as 90.
			_beginningProgress = beginning;
		}

		/**
		 * @return mMessage message
		 */
		public Message getMessage() {
			return _messageExtract;
		}

		@Override
		public void run() {

			Thread t = Thread.currentThread();
			t.setName("HttpService" + t.getId());
			boolean isfinish = false;
			Log.i(TAG, "HttpService" + t.getId() + " : Start request handle...");
			_running = true;

			// With lastAttempt 1, the loop makes at most two attempts (i = 0 and 1). It stops
			// early when an attempt finishes or close() clears _running.
			int lastAttempt = 1;
			for (int i = 0; i <= lastAttempt && !isfinish && _running; i++) {
				try {
					Log.i(TAG, "HttpService" + t.getId() + " : try connect number " + i);
					isfinish = _doConnectionJob(false);
					// A finished job ends the loop through its condition anyway; the break only
					// skips the pause that follows when _reconnect is false.
					if (isfinish) {
						if (!_reconnect) {
							break;
						}
					}

					// Not reached when an attempt throws. The first call returns at once and only
					// sets isLocked; a later call waits up to a second, unless unlock() wakes it
					// sooner.
					lock(1000);

				} catch (java.io.IOException e) {
					// Not reported as failed: the message keeps its data for the next attempt, and
					// the last attempt reports a failure.
					Log.e(TAG, "HttpService" + t.getId() + " : connection to host, impossible" + " IP = " + SERVERIP + ", port = " + SERVERPORT + ", webserice = " + WEBSERVICENAME, e);
				} catch (FunctionalException e) {
					Log.e(TAG, "HttpService" + t.getId() + " : impossible to make JsonFailed", e);
				}
			}

			// After two unfinished attempts, one more is made with lastTry true, so an empty
			// reason phrase still produces a failure reply.
			if (!isfinish) {
				try {

					Log.i(TAG, "HttpService" + t.getId() + " : try final Connectionn !!! ");

					_doConnectionJob(true);
				} catch(java.net.SocketTimeoutException se) {
					failed();

					// A login message keeps its type, and any other type becomes
					// TYPE_FATAL_ERROR_SYSTEM, before the failure data is set and dispatched.
					if (MessageType.TYPE_LOGIN != _messageExtract.get_type()) {
						_messageExtract.set_type(MessageType.TYPE_FATAL_ERROR_SYSTEM);
					}
					try {

						_messageExtract.set_data(JsonTools.makeResponseFailed(""));
					} catch (FunctionalException e) {
						/**
						 * if a connection occurred while making the fail return, there is nothing to do
						 */
					}
					// pre traitment
					if (_isAsync) {
						MessageService.dispatchEvent(new MessageEvent(this, _messageExtract));
					}

				} catch (java.io.IOException e) {
					failed();
					Log.e(TAG, "HttpService" + t.getId() + " : connection to host, impossible" + " IP = " + SERVERIP + ", port = " + SERVERPORT + ", webserice = " + WEBSERVICENAME, e);
				} catch (FunctionalException e) {
					failed();
					Log.e(TAG, "HttpService" + t.getId() + " : impossible to make JsonFailed", e);
				}
			}
            succed();
			// Cleared last, after the message holds its final data, because sendToImsServer polls
			// this flag and returns the message as soon as it is false.
			_running = false;

			Log.i(TAG, "HttpService" + t.getId() + " : Finish job");

		}


		/**
		 * A TLS context initialised with null key and trust managers uses the platform defaults.
		 * It is installed as the default socket factory for all HttpsURLConnections, and any
		 * exception is only printed.
		 */
		private static void installDefaultTrustManagers() {
			// Install the platform's default trust managers

			try {
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, null, new java.security.SecureRandom());

				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Captured once, when the class loads. DEFAULT_HOSTNAME_VERIFIER hands every check to this
		 * verifier.
		 */
		private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

		final static HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return PLATFORM_VERIFIER.verify(hostname, session);
			}
		};

		/**
		 * Joins the pairs as key=value with '&', each side UTF-8 URL-encoded. For example,
		 * {action=5, data=a b} gives action=5&data=a+b, though the order follows HashMap
		 * iteration. An empty map gives "".
		 */
		private String _getQuery(HashMap<String, String> params) throws UnsupportedEncodingException {

			StringBuilder result = new StringBuilder();
			boolean first = true;

			for (String pair : params.keySet()) {
				if (first)
					first = false;
				else
					result.append("&");

				result.append(URLEncoder.encode(pair, "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(params.get(pair), "UTF-8"));
			}

			return result.toString();
		}
		/**
		 * Returns the MD5 of the string's bytes as lowercase hex. Each byte is padded to two
		 * digits (0x0A gives "0a"), so the result is 32 characters; on any exception it returns
		 * "".
		 */
		public final static String getMD5(String s) {
			try {
				// Create MD5 Hash
				MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
				// Uses the platform default charset, so the same text can hash differently on
				// devices with another default.
				digest.update(s.getBytes());
				byte[] messageDigest = digest.digest();

				// Create Hex String
				StringBuffer hexString = new StringBuffer();
				for (int i = 0; i < messageDigest.length; i++) {
					String h = Integer.toHexString(0xFF & messageDigest[i]);
					while (h.length() < 2)
						h = "0" + h;
					hexString.append(h);
				}
				return hexString.toString();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}
		/**
		 * Try to connect on distant server
		 * 
		 * @return true or false
		 * @throws IOException
		 * @throws FunctionalException
		 */
		private boolean _doConnectionJob(boolean lastTry) throws java.io.IOException, FunctionalException,java.net.SocketTimeoutException {

			// Only cookie names are logged; the values are never written to the log.
			if (_cookieManager != null && _cookieManager.getCookieStore() != null) {
				List<HttpCookie> l = _cookieManager.getCookieStore().getCookies();
				Iterator<HttpCookie> i = l.iterator();
				Log.i(TAG, " ----------cookie------------ ");
				while (i.hasNext()) {
					HttpCookie c = i.next();
					Log.i(TAG, " " + c.getName());
				}
				Log.i(TAG, " ----------fin------------ ");
			}
			else
				Log.i(TAG, " ---------- NO Cookie  !!!!!!!!!!!!!!!!!? Y_Y ------------ ");


			// The action code and data form the query string for non-POST types and the urlencoded
			// body for plain POST; the multipart branch does not send them.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("action", "" + _messageExtract.get_type().get_code());
			params.put("data", _messageExtract.get_data());


            URL url = null;

            // The message type alone picks the servlet path and the HTTP method, so adding a
            // MessageType changes routing with no change here.
            if(_messageExtract.get_type().get_methodName().equals("POST")){
                url = new URL(PROTOCOL + SERVERIP + ":" + SERVERPORT + "/" + WEBSERVICENAME + "/" + _messageExtract.get_type().get_ServletName() );

            }else{
                url = new URL(PROTOCOL + SERVERIP + ":" + SERVERPORT + "/" + WEBSERVICENAME + "/" + _messageExtract.get_type().get_ServletName() + "?" + _getQuery(params));

            }
            Log.i(TAG, "request in loading: " + url.toString());


			// PROTOCOL is https, so the object returned is an HttpsURLConnection and uses the
			// default socket factory and hostname verifier.
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(_defaultTimeOut);
			urlConnection.setReadTimeout(_defaultTimeOut);

			urlConnection.setDoInput(true);

			urlConnection.setRequestMethod(_messageExtract.get_type().get_methodName());

            if(_messageExtract.get_type().equals(MessageType.TYPE_MEDIA)) {

                int SIZE_BUFFER = 2 * 1024;//buffer size
                int offset = 0;

                String lineEnd = "\r\n";
                String twoHyphens = "--";
                // Mixing the data with the current time in milliseconds gives a boundary that
                // changes on every attempt.
                String boundary = "---------------------------" + getMD5(_messageExtract.get_data() + String.valueOf(System.currentTimeMillis()));

                // Without a payload the upload cannot be built, so a fatal error is reported and
                // true stops any further retry.
                if(_messageExtract.get_payload() == null){
                    _messageExtract.set_type(MessageType.TYPE_FATAL_ERROR_SYSTEM);
                    _messageExtract.set_data(JsonTools.makeResponseFailed(""));
                    if (_isAsync) {
                        MessageService.dispatchEvent(new MessageEvent(this, _messageExtract));
                    }
                    return true;
                }

                // The file name in the part header is derived from the message data, not from the
                // payload.
                byte[] payload = _messageExtract.get_payload().toByteArray();
                String fileName = ImsToolKit.getFileName(_messageExtract.get_data());

                urlConnection.setDoOutput(true);

                //set the format header HEADER of HTTP
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // The part header starts with CRLF, then --boundary, then the Content-Disposition
                // and Content-Type lines and a blank line before the file bytes.
                StringBuffer sb = new StringBuffer(lineEnd).
                        append(twoHyphens).append(boundary).append(lineEnd);
                sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(fileName).append("\"").append(lineEnd);
                sb.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(fileName)).append(lineEnd).append(lineEnd);

                StringBuffer sbEnd = new StringBuffer(lineEnd).append(twoHyphens).append(boundary).append(twoHyphens).append(lineEnd);

                // Fixed-length mode needs the exact byte count written below: header, payload and
                // trailer. Each string is measured with the same getBytes() used to write it, so
                // the counts match.
                urlConnection.setFixedLengthStreamingMode(payload.length + sb.toString().getBytes().length + sbEnd.toString().getBytes().length);
                BufferedOutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                Log.i(TAG,sb.toString());
                os.write(sb.toString().getBytes());
                os.flush();

                //write the file .
                int progress = 0;

                // For example, a 5000-byte payload with 2048-byte chunks: bytes 0–2047 and
                // 2048–4095 are written here, with progress 0 and then 40 (2048/5000 = 40.96). The
                // last 904 bytes are written after the loop. Progress is computed before offset
                // advances, so it shows where each chunk starts.
                while (payload.length > SIZE_BUFFER + offset) {
                    try {
                        os.write(payload, offset, SIZE_BUFFER);
                        os.flush();

                    } catch (ArrayIndexOutOfBoundsException e) {
                        // the chunk is skipped, progress goes on below
                    } finally {

                        progress = (int) (((offset * 1.0) / (payload.length * 1.0)) * 100);
                         Log.i(TAG, " progress = " + progress);
                        this.setProgress(progress);
                        offset += SIZE_BUFFER;
                    }
                }

                // Writes the remaining 1 to 2048 bytes. For a 4096-byte payload the loop writes
                // only bytes 0–2047, since 4096 > 2048 + 2048 is false, and this line writes the
                // other 2048.
                os.write(payload, offset, payload.length - offset);
                os.flush();
                // The payload is closed and cleared after sending, so a retry of this message
                // takes the null-payload branch and reports a fatal error instead of uploading
                // again.
                _messageExtract.get_payload().close();
                _messageExtract.set_payload(null);
                os.write(sbEnd.toString().getBytes());
                os.flush();
                try {
                    os.close();
                } catch (Exception e) {
                     Log.e(TAG, e.getMessage());
                }

            }else if(_messageExtract.get_type().get_methodName().equals("POST")){
                // Chunk length 0 asks for the default chunk size; the body is the same urlencoded
                // query a GET would carry in its URL.
                urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setDoOutput(true);
                urlConnection.setChunkedStreamingMode(0); // optimize
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(_getQuery(params));
                writer.flush();
                writer.close();
                os.close();

            } else {
				// GET sends no body; only the header is added.
				urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			}
			String response = null;
			Log.i(TAG, "wait for response ...");
			// Read response
			try {
				// A timeout is rethrown to run. A refused connection becomes a fatal error with
				// true, so it is not retried. Any other IOException propagates and counts as a
				// failed attempt.
				urlConnection.connect();
			} catch (java.net.SocketTimeoutException te) {
				throw te;
			}catch (java.net.ConnectException ce) {
				Log.e(TAG, ce.getMessage());

				_messageExtract.set_type(MessageType.TYPE_FATAL_ERROR_SYSTEM);
				_messageExtract.set_data(JsonTools.makeResponseFailed(""));
				// pre traitment
				if (_isAsync) {
					MessageService.dispatchEvent(new MessageEvent(this, _messageExtract));
				}

				return true;
			}
			Log.i(TAG, " finsih waiting.");

			try {
				// An IOException whose message is null or mentions an authentication challenge is
				// treated as unauthorized. Any other IOException leaves response null and falls
				// through to the status checks.
				response = urlConnection.getResponseMessage();
			} catch (java.io.IOException ioe) {
				Log.w(TAG, ioe.getMessage() + " .");
				if(ioe.getMessage() == null || ioe.getMessage().toLowerCase().contains("authentication challenge")){
					_messageExtract.set_type(MessageType.TYPE_UNAUTHORIZED_ERROR_SYSTEM);
					_messageExtract.set_data(JsonTools.makeResponseFailed(""));
					// pre traitment
					if (_isAsync) {
						MessageService.dispatchEvent(new MessageEvent(this, _messageExtract));
					}
					return true;
				}
			}

			// 401 ends the job as unauthorized, while 500 and 400 end it as a fatal error. All of
			// these return true, so they are not retried.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				Log.i(TAG, "authentification error: " + _messageExtract.get_data());
				_messageExtract.set_type(MessageType.TYPE_UNAUTHORIZED_ERROR_SYSTEM);
				_messageExtract.set_data(JsonTools.makeResponseFailed(""));
				if (_isAsync) {
					MessageService.dispatchEvent(new MessageEvent(this, _messageExtract));
				}
				return true; // set to true because sever response is not global fail
			} else if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR || urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {

				if (urlConnection.getResponseCode() ==  HttpURLConnection.HTTP_INTERNAL_ERROR )
					Log.i(TAG, "HttpURLConnection.HTTP_INTERNAL_ERROR ");

				if (urlConnection.getResponseCode() ==  HttpURLConnection.HTTP_BAD_REQUEST )
					Log.i(TAG, "HttpURLConnection.HTTP_BAD_REQUEST ");

				_messageExtract.set_type(MessageType.TYPE_FATAL_ERROR_SYSTEM);
				_messageExtract.set_data(JsonTools.makeResponseFailed(""));
				if (_isAsync) {
					MessageService.dispatchEvent(new MessageEvent(this, _messageExtract));
				}
				return true; // set to true because sever response is not global fail
			} else {


                // Success needs a non-empty reason phrase. Without one the method returns false
                // and run retries, with only the last try dispatching a failure.
                if (response != null && response.length() > 0) {
                    // getHeaderField returns only the last Set-Cookie header, so just one cookie
                    // header per response is parsed.
                    String header = urlConnection.getHeaderField("Set-Cookie");
                    Log.i(TAG, " SET-COOKIE received : " + (header != null));
                    if (header != null) {
                        // Each name=value segment other than Path is stored. For example,
                        // "SID=abc; Path=/x; HttpOnly" stores only SID=abc, and a value that
                        // itself contains '=' splits into three parts and is skipped.
                        String[] cookiesValues = header.split(";");
                        for(String c:cookiesValues) {
                            String[] pair = c.split("=");
                            if(pair.length == 2 && ! pair[0].trim().equals("Path")) {
                                Log.i(TAG, " cookie : " + pair[0].trim());
                                HttpCookie cookie = new HttpCookie(pair[0].trim(), pair[1].trim());
                                cookie.setDomain(SERVERIP);
                                cookie.setPath("/" + WEBSERVICENAME);
                                cookie.setVersion(0);
                                // Stored with a null URI but with the server's domain and the web
                                // service path, matching the cookie that onCreate restores.
                                HttpService._cookieManager.getCookieStore().add(null, cookie);

                                // Each stored pair overwrites the saved one, so only the last pair
                                // of the header survives a restart.
                                ImsSession.get_instance(_context).saveStringParameter(NAME_COOKIE, pair[0].trim());
                                ImsSession.get_instance(_context).saveStringParameter(VAL_COOKIE, pair[1].trim());
                            }

                        }

                    }

                    Log.i(TAG, " request done :" + url.toString());
                    Log.i(TAG, " content length : " + urlConnection.getContentLength());
                    Log.i(TAG, " content status code : " + urlConnection.getResponseCode());
                    Log.i(TAG, " content type : " + urlConnection.getContentType());
                    Log.i(TAG, " content time response : " + new SimpleDateFormat().format(new Date(urlConnection.getDate())));
                    Log.i(TAG, " content encode : " + urlConnection.getContentEncoding());
                    // The whole body is read as one string and decrypted into the message data;
                    // the message type is kept as sent.
                    String resultat = readStream(urlConnection.getInputStream());
                    Log.i(TAG, " response = " + resultat);
                    _messageExtract.set_data(CryptoTools.getUnCryptedString(resultat));
                    if (_isAsync) {
                        MessageService.dispatchEvent(new MessageEvent(this, _messageExtract));
                    }

                    urlConnection.disconnect();
                    return true;

                } else if (lastTry) {
                    // send fail message meaning that server is not available
                    _messageExtract.set_data(JsonTools.makeResponseFailed(""));
                    if (_isAsync) {
                        MessageService.dispatchEvent(new MessageEvent(this, _messageExtract));
                    }
                }
			}

			return false;
		}

		/**
		 * Read a stream
		 */
		private String readStream(InputStream in) throws java.io.IOException {
			// The \A delimiter matches only the start of input, so next() returns the entire
			// stream as one token; an empty stream gives "".
			Scanner s = new java.util.Scanner(in).useDelimiter("\\A");
			return s.hasNext() ? s.next() : "";
		}

		/**
		 * Close the open multiplexing connection
		 */
		public void close() {
			// Clearing _running ends run's retry loop after the current attempt, and clearing
			// _reconnect stops further reconnects. The quit request below then runs on the
			// caller's thread.
			_running = false;
			_reconnect = false;

			try {

                URL url = new URL(PROTOCOL + SERVERIP + ":" + SERVERPORT + "/" + WEBSERVICENAME + "/" + MessageType.TYPE_QUIT.get_ServletName());
                HttpsURLConnection urlsConnection = (HttpsURLConnection) url.openConnection();
                urlsConnection.setRequestMethod(MessageType.TYPE_QUIT.get_methodName());

				Log.i(TAG, "Fired the SHUT_DOWN event to IMS server");
				urlsConnection.connect();
				// Only 202 Accepted is logged as a closed session; other codes are ignored.
				if (urlsConnection.getResponseCode() == HttpsURLConnection.HTTP_ACCEPTED) {
					Log.i(TAG, "Close session IP:" + SERVERIP + ":" + SERVERPORT + " to IMS server DONE");
				}
			} catch (java.net.MalformedURLException e) {
				Log.e(TAG, "Failed forme URL O__. ", e);
			} catch (java.io.IOException e) {
				Log.e(TAG, "Failed to close session ", e);
			}

		}

		/**
		 * Shared by lock and unlock under the handler's monitor.
		 */
		protected boolean isLocked;

		/**
		 * Locks the thread.
		 */
		private synchronized void lock(long timeout) {

			// After one wait, whether it timed out or was notified, the flag is cleared and the
			// loop exits. An interrupt leaves it set, so the wait repeats. The method always ends
			// by setting the flag, so the next call waits.
			while (isLocked) {
				try {
					wait(timeout);
					isLocked = false;
				} catch (InterruptedException e) {
					Log.e(TAG, "lock() - Failed cause by : ", e);
				}
			}
			// lock it
			isLocked = true;

		}

		/**
		 * Releases the lock on the thread.
		 */
		public synchronized void unlock() {

			// Clearing the flag and notifying wakes a thread waiting in lock() before its timeout.
			isLocked = false;
			notify();

		}

		/**
		 * Optional: setProgress, succed and failed do nothing when it is null, but initProgressBar
		 * needs it set first.
		 */
		private ProgressListener _progressListener;

		@Override
		public void setProgressPublisher(ProgressListener pub) {
			_progressListener = pub;
		}

		@Override
		public void setProgress(int progress) {
			if (_progressListener != null) {
				_progressListener.showProgress(_beginningProgress+progress);
			}
		}

		@Override
		public void succed() {
			if (_progressListener != null) {
				_progressListener.succeedLongTask();
			}

		}

		@Override
		public void failed() {
			// Notifies the listener, then replaces the data with an "internalerror" failure JSON
			// and dispatches it when async.
			if (_progressListener != null) {
				_progressListener.failLongTask();
			}
            try {
                _messageExtract.set_data(JsonTools.makeResponseFailed("internalerror"));
                if(_isAsync) {
                    MessageService.dispatchEvent(new MessageEvent(this, _messageExtract));
                }
            } catch (FunctionalException e) {
                e.printStackTrace();
            }

		}

		public void initProgressBar(int initProgress) {
			_progressListener.initProgress(initProgress);
		}
	}

	/**
	 * Send the message to IMS server
	 * 
	 * @param message
	 */
	public void pushToImsServer(Message message) {

		Log.i(TAG, "push a message  : Type =  " + message.get_type().toString() + ", data = " + message.get_data());

		// Fire-and-forget with reconnect on; the result reaches listeners only through the
		// MessageEvent the handler dispatches.
		_executor.execute(new HttpRequestHandler(message, true));
	}

    /**
     * Blocks the calling thread until the handler finishes. The handler's _running starts true, so
     * the loop also waits while the task is still queued in a busy pool.
     */
    public Message sendToImsServer(Message message){
        Log.i(TAG, " SEND synchronus data to server");
        HttpRequestHandler hrh = new HttpRequestHandler(message, true,false);
        _executor.execute(hrh);
        //synchronise process..
        while(hrh._running){
            try {
                synchronized (this) {
                    // Nothing notifies this monitor, so each wait simply times out after 10 ms,
                    // and the flag is checked again.
                    wait(10);
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "lock() - Failed cause by : ", e);
            }
        }
        return hrh.getMessage();
    }

    /**
     * The activity is cast to ScanMapActivityImsMobile, so any other Activity type throws
     * ClassCastException. With initProgress the bar is initialised to 100 and the offset stays 0;
     * otherwise progress starts at progressBeginning.
     */
    public Message sendToImsServer(Message message,Activity activity, boolean initProgress, int progressBeginning){
        Log.i(TAG, " SEND synchronus data to server with ");
        HttpRequestHandler hrh = new HttpRequestHandler(message, true,false);
        hrh.setProgressPublisher((ScanMapActivityImsMobile)activity);
        if(!initProgress) {
            hrh.setBeginningProgress(progressBeginning);
        }else{
            hrh.initProgressBar(100);
        }
        _executor.execute(hrh);
        //synchronise process..
        while(hrh._running){
            try {
                synchronized (this) {
                    wait(10);
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "lock() - Failed cause by : ", e);
            }
        }
        return hrh.getMessage();
    }


	/**
	 * Check if has NetWork connection
	 */
	public boolean isDeviceOnline() {
		return isNetWorkReachable();
	}

	/**
	 * Clears only the service's own flag read by isStopped; running handlers keep their own
	 * _running flags.
	 */
	public void stopHandleHttpRequest() {

		if (_instance != null) {
			_running = false;
			Log.i(TAG, "Stop socket service listener");
		} else {
			Log.i(TAG, "Socket service listener already stop");
		}
	}

	/**
	 * Starts the service
	 */
	public void startRequestHandle() {
		_running = true;
	}

	public boolean isStopped() {
		return !_running && _requestQueue.isEmpty();
	}

	/**
	 * Uses the ConnectivityManager set in onCreate; true when an active network is connected or
	 * connecting.
	 */
	private boolean isNetWorkReachable() {

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {

		Log.i("HttpService", "Received bind: " + intent);

		// Bound clients get MyBinder, whose getService returns this instance, so they call the
		// send methods directly.
		return _binder;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		Log.i("HttpService", "Received create " + this);

		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// create the HttpService request threat pool
		_executor = Executors.newFixedThreadPool(_maxUrlConnection);
		_cookieManager = new CookieManager();
		// Process-wide: every HttpURLConnection in the app shares this cookie store from here on.
		CookieHandler.setDefault(_cookieManager);


        Log.i(TAG, "Restore cookie");
        String name_cook = ImsSession.get_instance(getApplicationContext()).getStringParameter(NAME_COOKIE);
        String val_cook = ImsSession.get_instance(getApplicationContext()).getStringParameter(VAL_COOKIE);

        // A restored cookie needs both saved strings present and neither equal to "none".
        if (name_cook != null && val_cook != null) {
            if (!"none".equals(name_cook) && !"none".equals(val_cook)) {
                Log.i(TAG, " cookie :" + name_cook);

                HttpCookie cookie = new HttpCookie(name_cook, val_cook);
                cookie.setDomain(SERVERIP);
                cookie.setPath("/" + WEBSERVICENAME);
                cookie.setVersion(0);
                if (_cookieManager == null) {
                    _cookieManager = new CookieManager();
                }
                _cookieManager.getCookieStore().add(null, cookie);
            }
        }
        // Each broadcast's EXTRA_KEY string is sent asynchronously as a TYPE_GET_NOTIFICATION
        // request.
        mReceiverGpsServiceMessage = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // get string data
                String msg = intent.getStringExtra(GpsLocationService.EXTRA_KEY);
                pushToImsServer(new Message(MessageType.TYPE_GET_NOTIFICATION, msg));

            }
        };

        // Registered here and unregistered in onDestroy, so GPS messages are forwarded only while
        // the service exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverGpsServiceMessage, new IntentFilter(GpsLocationService.BROADCAST_MESSAGING_GET_NOTIFICATION));


	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.i(TAG, "Received start id " + startId + ": " + intent);

		if (isNetWorkReachable()) {
			Log.i(TAG, "Device Network online : SUCCESS");
		} else {
			Log.i(TAG, "Device Network online : FAILED");
		}

		// Handlers read this static context when saving a received cookie, so it must be set
		// before such replies are handled.
		_context = getApplicationContext();

		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// unless new start intents arrive.
		return START_NOT_STICKY;

	}

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverGpsServiceMessage);
        super.onDestroy();
    }

    private class MyBinder extends ImsBinder {
		@Override
		public Service getService() {
			return HttpService.this;
		}
	}

	private MyBinder _binder = new MyBinder();

    private BroadcastReceiver mReceiverGpsServiceMessage;
}
