package com.lanteza.wms.pushpublish.protocol.video;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * Provide convenience methods to make HTTP requests
 */
public class HttpRequestHandler {
	private static final Class<HttpRequestHandler> CLASS = HttpRequestHandler.class;
	private static final String CLASS_NAME = CLASS.getSimpleName();

	// Wait no more than 32s between requests
	private static final long MAX_RETRY_WAIT_TIME = 32000;
	/**
	 * The first send has count 1 and a retry happens only while count is below this, so a request
	 * is sent at most 10 times, with 9 waits between sends.
	 */
	private static final int MAX_RETRIES = 10;

	private final IApplicationInstance appInstance;
	private final String entryName;
	private final boolean debugLog;
	
	private final WMSLogger logger;

	/**
	 * Instantiates a HttpRequestHandler
	 * @param appInstance			the app instance from the main push-publish producer
	 * @param entryName				the name of the entry passed to init
	 * @param httpDebugLog			if true, write debug messages for the requests
	 */
	public HttpRequestHandler(IApplicationInstance appInstance, String entryName, boolean httpDebugLog) {
		this.appInstance = appInstance;
		this.entryName = entryName;
		this.debugLog = httpDebugLog;
		logger = WMSLoggerFactory.getLoggerObj(CLASS, appInstance);
	}

	/**
	 * Make a GET request with a default {@code Accept: application/json} header
	 * @param requestUri			the request address
	 * @return the future for the response
	 */
	public CompletableFuture<HttpResponse<String>> getWithRetry(final URI requestUri) {
		return getWithRetry(requestUri, Collections.emptyMap());
	}

	/**
	 * Make a GET request
	 * @param requestUri			the request address
	 * @param headers				headers to set, probably {@code Accept: application/json}
	 * @return the future for the response
	 */
	public CompletableFuture<HttpResponse<String>> getWithRetry(final URI requestUri, final Map<String, String> headers) {
		if (debugLog) {
			logger.info(CLASS_NAME+".get ["+appInstance.getContextStr()+"/"+entryName+"] uri: "+requestUri);
		}
		HttpRequest.Builder builder = HttpRequest.newBuilder().GET();
		return requestWithBuilder(builder, requestUri, headers);
	}

	/**
	 * Make a POST request with a default {@code Content-Type: application/json} header
	 * @param postUri				the request address
	 * @param payload				the POST payload
	 * @param headers				the headers to set
	 * @return the future for the response
	 */
	public CompletableFuture<HttpResponse<String>> postWithRetry(final URI postUri, final String payload, final Map<String, String> headers) {
		if (debugLog) {
			logger.info(CLASS_NAME+".post ["+appInstance.getContextStr()+"/"+entryName+"] uri: "+postUri+", payload: "+payload);
		}
		HttpRequest.BodyPublisher bodyPublisher = payload == null
				? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofString(payload);
		HttpRequest.Builder builder = HttpRequest.newBuilder().POST(bodyPublisher);
		if (!StringUtils.isEmpty(payload)) {
			builder.header("Content-Type", "application/json");
		}
		return requestWithBuilder(builder, postUri, headers);
	}

	/**
	 * Make a PUT request
	 * @param putUri				the request address
	 * @param data					the PUT payload
	 * @param headers				the headers to set
	 * @return the future for the response
	 */
	public CompletableFuture<HttpResponse<String>> putWithRetry(final URI putUri, byte[] data, final Map<String, String> headers) {
		if (debugLog) {
			logger.info(CLASS_NAME+".put ["+appInstance.getContextStr()+"/"+entryName+"] uri: "+putUri);
		}
		HttpRequest.BodyPublisher bodyPublisher =  data == null
				? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofByteArray(data);
		HttpRequest.Builder builder = HttpRequest.newBuilder().PUT(bodyPublisher);
		return requestWithBuilder(builder, putUri, headers);
	}

	/**
	 * Make a DELETE request with a default {@code Accept: application/json} header
	 * @param deleteUri				the request address
	 * @return the future for the response
	 */
	public CompletableFuture<HttpResponse<String>> deleteWithRetry(final URI deleteUri) {
		return deleteWithRetry(deleteUri, Collections.emptyMap());
	}

	/**
	 * Make a DELETE request
	 * @param uri					the request address
	 * @param httpHeaders			the headers to set, probably {@code Accept: application/json}
	 * @return the future for the response
	 */
	public CompletableFuture<HttpResponse<String>> deleteWithRetry(final URI uri, final Map<String, String> httpHeaders) {
		if (debugLog) {
			logger.info(CLASS_NAME+".delete ["+appInstance.getContextStr()+"/"+entryName+"] uri: "+uri);
		}
		HttpRequest.Builder builder = HttpRequest.newBuilder().DELETE();
		return requestWithBuilder(builder, uri, httpHeaders);
	}

	private CompletableFuture<HttpResponse<String>> requestWithBuilder(HttpRequest.Builder builder, final URI uri, final Map<String, String> headers) {
		builder.uri(uri)
				.header("Accept", "application/json")
				.timeout(Duration.ofSeconds(30));
		// Caller headers are added after the default Accept header and do not replace it. The map
		// must not be null; the one-argument overloads pass an empty map.
		headers.forEach(builder::header);
		final HttpRequest request = builder.build();
		// A new client is built for every request. NORMAL follows redirects except from HTTPS to
		// HTTP.
		final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
		final HttpResponse.BodyHandler<String> handler = HttpResponse.BodyHandlers.ofString();
		// Sending starts at attempt 1 with a 125 ms first wait, which doubles on each retry: 125,
		// 250, 500 ... 32000 ms.
		return getResponse(client, handler, request, 1, 125);
	}

	private CompletableFuture<HttpResponse<String>> getResponse(final HttpClient client, final HttpResponse.BodyHandler<String> handler, final HttpRequest request, final int count, final long retryWaitTime) {
		if (debugLog) {
			final String requestCtx = request != null ? request.method() + " " + request.uri() : null;
			logger.info(CLASS_NAME+".getResponse ["+appInstance.getContextStr()+"/"+entryName+"] request: "+requestCtx+", retryCount: "+count+", waitTime: "+retryWaitTime);
		}
		// handleAsync sees both the response and any exception. tryResend returns a future, and
		// thenCompose flattens it so callers get one future for the whole retry chain.
		return client.sendAsync(request, handler)
				.handleAsync((response, throwable) -> tryResend(client, request, handler, count, response, retryWaitTime, throwable))
				.thenCompose(Function.identity());
	}

	private CompletableFuture<HttpResponse<String>> tryResend(final HttpClient client, final HttpRequest request, final HttpResponse.BodyHandler<String> handler, final int count, final HttpResponse<String> response, long retryWaitTime, final Throwable throwable) {
		if (shouldRetry(request, response, throwable, count)) {
			// A negative wait retries with no sleep. Every caller here passes a positive wait.
			if (retryWaitTime > -1) {
				try {
					if (retryWaitTime > MAX_RETRY_WAIT_TIME) {
						retryWaitTime = MAX_RETRY_WAIT_TIME;
					}
					// The sleep blocks the thread running handleAsync, not the caller's thread.
					Thread.sleep(retryWaitTime);
				} catch (InterruptedException e) {
					// An interrupt ends the retries, and the returned future fails with the
					// InterruptedException.
					return CompletableFuture.failedFuture(e);
				}
			}
			return getResponse(client, handler, request, count + 1, retryWaitTime * 2);
		}
		// After the last attempt, an unacceptable status is still returned as a completed future
		// and not as a failure. Callers must check the status code.
		if (throwable != null) {
			return CompletableFuture.failedFuture(throwable);
		}
		return CompletableFuture.completedFuture(response);
	}

	private boolean shouldRetry(final HttpRequest request, final HttpResponse<String> response, final Throwable throwable, final int count) {
		if (debugLog) {
			String requestCtx = request != null ? request.method() + " " + request.uri() : null;
			String responseCtx = response != null ? response.statusCode() + " " + response.body() : null;
			logger.info(CLASS_NAME+".shouldRetry ["+appInstance.getContextStr()+"/"+entryName+"] request: "+requestCtx+", response: "+responseCtx);
			if (throwable != null) {
				logger.info(CLASS_NAME+".shouldRetry ["+appInstance.getContextStr()+"/"+entryName+"] request: "+requestCtx+", exception: "+throwable);
			}
		}
		// Only a received response outside the accepted ranges is retried. An exception such as a
		// timeout or connection failure comes with a null response, so throwable is non-null and
		// it is never retried.
		if (!isAcceptableResponse(response) && count < MAX_RETRIES) {
			return throwable == null;
		}
		return false;
	}

	private boolean isAcceptableResponse(final HttpResponse<String> response) {
		// 4xx counts as acceptable, so client errors return at once without retrying. Retries
		// cover 5xx and any other status left after redirects.
		return response != null && ((response.statusCode() >= 200 && response.statusCode() < 300) || (response.statusCode() >= 400 && response.statusCode() < 500));
	}
}
