/*
 * Wraps one lazily created OkHttp client and a cookie jar kept in the CookiesTable, where each row
 * holds one HttpCookie as Gson JSON under its name. newRequest() builds the client on first use,
 * loads the App-Key from the cached notice, and returns a Request whose constructor already adds
 * the User-Agent, App-Key and Cookie headers. Callers then chain url, method and params and finish
 * with execute() or newCall(). Successful responses write their Set-Cookie values back to the
 * table, the restore methods copy the table into the WebView CookieManager, and reset() drops the
 * client so the next newRequest() builds a new one.
 */
package torvito.core;

import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.database.CookiesTable;
import torvito.util.Utils;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Http {

	private static OkHttpClient client;
	private static String userAgent;
	private static String appKey;

	/**
	 * The App-Key is read from the cached notice only while it is still null, and reset() does not
	 * clear it.
	 */
	public static Request newRequest() {
		if (client == null) {
			client = new OkHttpClient();
			client.setConnectTimeout(120, TimeUnit.SECONDS);
			client.setReadTimeout(120, TimeUnit.SECONDS);

			// Stetho is looked up by reflection. When its class is absent the exception is
			// swallowed and the client works without the interceptor.
			try {
				Class<?> stethoInterceptor = Class.forName("com.facebook.stetho.okhttp.StethoInterceptor");
				Object instance = stethoInterceptor.newInstance();
				client.networkInterceptors().add((Interceptor) instance);
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {}
		}
		if (appKey == null) {
			NoticeResponse noticeResponse = NoticeBackend.getCachedNotice();
			if (noticeResponse != null && noticeResponse.app_key != null) {
				appKey = noticeResponse.app_key;
			}
		}
		return new Http.Request();
	}

	/**
	 * Every WebView cookie is removed first. A stored cookie without a domain gives no header and
	 * is skipped.
	 */
	public static void restoreCookies() {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeAllCookie();

		List<CookiesTable> cookies = CookiesTable.listAll(CookiesTable.class);
		for (CookiesTable cookie : cookies) {
			HttpCookie httpCookie = App.getGson().fromJson(cookie.getValue(), HttpCookie.class);
			String cookieString = Http.toCookieHeader(httpCookie);
			if (cookieString != null) {
				cookieManager.setCookie(httpCookie.getDomain(), cookieString);
			}
		}
	}

	/**
	 * Every stored cookie is moved to the given domain before it is set, so none is skipped for
	 * lacking a domain.
	 */
	public static void restoreCookiesForDomain(String domain) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeAllCookie();

		List<CookiesTable> cookies = CookiesTable.listAll(CookiesTable.class);
		for (CookiesTable cookie : cookies) {
			final HttpCookie httpCookie = App.getGson().fromJson(cookie.getValue(), HttpCookie.class);
			httpCookie.setDomain(domain);
			String cookieString = Http.toCookieHeader(httpCookie);
			if (cookieString != null) {
				cookieManager.setCookie(domain, cookieString);
			}
		}
	}

	/**
	 * Clears only the stored table; cookies already copied into the WebView CookieManager stay
	 * there.
	 */
	public static void clearCookies() {
		CookiesTable.deleteAll(CookiesTable.class);
	}

	/**
	 * Request headers use this string, not getUserAgent(). For example, model "Pixel", release
	 * "9", language "en" and app version "2.1" give "Appcelerator Titanium/0.0.0 (Pixel; Android
	 * 9; en; /2.1)". A model containing "Android SDK" is reported as "emulator".
	 */
	public static String buildUserAgent() {
		String template = "Appcelerator Titanium/%s (%s; Android %s; %s; %s/%s)";
		String model = Build.MODEL;
		return String.format(template, "0.0.0", model.contains("Android SDK") ? "emulator" : model, Build.VERSION.RELEASE, Utils.getLanguage(), "", Utils.getAppVersion());
	}

	/**
	 * Falls back to the system http.agent property while no value has been set through
	 * setUserAgent.
	 */
	public static String getUserAgent() {
		if (userAgent == null || userAgent.isEmpty()) {
			userAgent = System.getProperty("http.agent");
		}
		return userAgent;
	}

	public static void cancelRequests(String tag) {
		if (client != null) {
			client.cancel(tag);
		}
	}

	public static void reset() {
		client = null;
		userAgent = null;
	}

	/**
	 * Returns null when the cookie has no domain. For example, sid=abc with domain .example.com,
	 * path / and secure gives "sid=abc; domain=.example.com; path=/; secure".
	 */
	private static String toCookieHeader(HttpCookie cookie) {
		String result = null;
		String cookieString = cookie.getName() + "=" + cookie.getValue();
		String domain = cookie.getDomain();
		if (domain != null) {
			cookieString += "; domain=" + domain;
			String path = cookie.getPath();
			if (path != null) {
				cookieString += "; path=" + path;
			}
			if (cookie.getSecure()) {
				cookieString += "; secure";
			}
			result = cookieString;
		}
		return result;
	}

	/**
	 * Gives only name=value pairs joined by "; ", for example "lang=en; sid=abc", and an empty
	 * string when the table is empty.
	 */
	public static String getCookieString() {
		List<CookiesTable> cookies = CookiesTable.listAll(CookiesTable.class);
		StringBuilder cookieString = new StringBuilder();
		boolean isFirst = true;
		for (CookiesTable cookie : cookies) {
			HttpCookie httpCookie = App.getGson().fromJson(cookie.getValue(), HttpCookie.class);
			if (!isFirst) {
				cookieString.append("; ");
			}
			isFirst = false;
			String name = httpCookie.getName();
			String value = httpCookie.getValue();
			cookieString.append(name).append("=").append(value);
		}
		return cookieString.toString();
	}

	/**
	 * Build a new Request for each call: the headers and log lines collected in the constructor
	 * belong to that one request.
	 */
	public static class Request {

		private List<String> logLines;
		private com.squareup.okhttp.Request.Builder requestBuilder;
		/**
		 * When true, execute() stores Set-Cookie values from a successful response.
		 */
		private boolean saveCookies;
		private String url;
		private String method = "GET";
		private Map<String, String> parameters;
		/**
		 * When set, params are left out of the logged URL and the logged form body.
		 */
		private boolean secure;

		public Request() {
			logLines = new ArrayList<>();
			saveCookies = true;
			requestBuilder = new com.squareup.okhttp.Request.Builder();

			String userAgent = buildUserAgent();
			requestBuilder.addHeader("User-Agent", userAgent);

			if (appKey != null) {
				requestBuilder.addHeader("App-Key", appKey);
				logLines.add("App-Key: " + appKey);
			}

			logLines.add("User Agent: " + userAgent);

			attachCookies();
		}

		public Request enableCookies() {
			saveCookies = true;
			return this;
		}

		/**
		 * Unlike skipCookieSaving, this also removes the Cookie header the constructor added, so
		 * no stored cookies are sent.
		 */
		public Request disableCookies() {
			saveCookies = false;
			requestBuilder.removeHeader("Cookie");
			return this;
		}

		public Request skipCookieSaving() {
			saveCookies = false;
			return this;
		}

		public Request url(String url) {
			this.url = url;
			return this;
		}

		public Request get() {
			method = "GET";
			return this;
		}

		public Request head() {
			method = "HEAD";
			return this;
		}

		/**
		 * Sends the params as a form body (an empty one without params).
		 */
		public Request post() {
			method = "POST";
			return this;
		}

		/**
		 * Keeps the params (tokens and ids) out of the log.
		 */
		public Request secure() {
			secure = true;
			return this;
		}

		public Request noCache() {
			// Makes OkHttp skip its response cache and always go to the network.
			requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
			return this;
		}

		/**
		 * On a POST the form body; otherwise added to the link's query (links end in "?" or "&").
		 */
		public Request params(Map<String, String> parameters) {
			this.parameters = parameters;
			return this;
		}

		public Request tag(String tag) {
			// A request tagged here can be stopped with Http.cancelRequests using the same tag.
			requestBuilder.tag(tag);
			return this;
		}

		/**
		 * Null values are logged and sent as empty strings. A null map gives an empty body.
		 */
		private void setFormBody(Map<String, String> parameters) {
			FormEncodingBuilder builder = new FormEncodingBuilder();
			if (parameters != null) {
				for (Map.Entry<String, String> entry : parameters.entrySet()) {
					String value = entry.getValue();
					if (value == null) {
						Log.e(Utils.getPackageName(), "Http post(), value is null, key=" + entry.getKey());
						value = "";
					}
					builder.add(entry.getKey(), value);
				}
				if (!secure) {
					logLines.add("PARAM: " + parameters.toString());
				}
			}
			requestBuilder.post(builder.build());
		}

		/**
		 * GET and HEAD get no body, and their params are appended to the URL. The URL line is put
		 * at index 0 so it comes first in the log, and a secure request logs the link without its
		 * query.
		 */
		private void buildRequest() {
			String fullUrl = url;
			if (method.equals("POST")) {
				setFormBody(parameters);
			} else {
				if (parameters != null) {
					fullUrl += Utils.buildQuery(parameters);
				}
				requestBuilder.method(method, null);
			}
			requestBuilder.url(fullUrl);
			logLines.add(0, "URL: " + (secure ? url : fullUrl));
		}

		/**
		 * Returns OFFLINE when there is no network or when no client exists yet, for example if
		 * this Request was made without newRequest(). A non-2xx code or an IOException gives
		 * NETWORK, and cookies are saved only for a 2xx response. The call blocks until the
		 * response body has been read.
		 */
		public Result execute() {
			Result result;
			if (Utils.isNetworkConnected() && client != null) {
				String responseString = null;
				try {
					buildRequest();
					Response response = client.newCall(requestBuilder.build()).execute();
					logLines.add("Code: " + response.code() + " " + response.message());
					if (response.isSuccessful()) {
						if (saveCookies) {
							saveResponseCookies(response);
						}
						responseString = response.body().string();
					} else {
						response.body().close();
					}
				} catch (IOException e) {
					logLines.add("Error: " + e.getMessage());
				}
				if (responseString != null) {
					logLines.add("Response: " + responseString);
					result = new Result(null, responseString);
				} else {
					result = new Result(Error.NETWORK);
				}
			} else {
				result = new Result(Error.OFFLINE);
			}
			// Each line is prefixed with this request's hash code in hex, so log lines from
			// requests running at the same time can be told apart.
			if (Config.loggingEnabled) {
				for (String line : logLines) {
					Logger.debug("HTTP[" + Integer.toHexString(hashCode()) + "] " + line);
				}
			}
			return result;
		}

		public Call newCall() {
			// Needs the client built by newRequest(); the caller runs or enqueues the returned
			// call itself.
			buildRequest();
			return client.newCall(requestBuilder.build());
		}

		private void attachCookies() {
			// Saving the language cookie first means it is always part of the Cookie header below.
			saveLanguageCookie();
			String cookieValue;
			List<CookiesTable> cookies = CookiesTable.listAll(CookiesTable.class);
			boolean isFirst = true;
			StringBuilder cookieString = new StringBuilder();
			for (CookiesTable cookie : cookies) {
				HttpCookie httpCookie = App.getGson().fromJson(cookie.getValue(), HttpCookie.class);
				if (!isFirst) {
					cookieString.append("; ");
				}
				isFirst = false;
				String name = httpCookie.getName();
				String value = httpCookie.getValue();
				cookieString.append(name).append("=").append(value);
			}
			cookieValue = cookieString.toString();
			logLines.add("Cookie: " + cookieValue);
			requestBuilder.addHeader("Cookie", cookieValue);
		}

		/**
		 * A cookie with the value "0" and no max-age (getMaxAge() is -1) deletes the stored cookie
		 * of that name instead of saving it. Cookies are matched by name only, so a same-named
		 * cookie from another domain overwrites the stored one. A header that HttpCookie cannot
		 * parse is skipped.
		 */
		private void saveResponseCookies(Response response) {
			List<String> cookieHeaders = response.headers("Set-Cookie");
			StringBuilder cookieString = new StringBuilder();
			boolean isFirst = true;
			for (String header : cookieHeaders) {
				try {
					for (HttpCookie cookie : HttpCookie.parse(header)) {
						String name = cookie.getName();
						String value = cookie.getValue();
						CookiesTable matchedCookie = Select.from(CookiesTable.class)
								.where(Condition.prop("name")
								.eq(name))
								.first();

						if (value != null && value.equals("0") && cookie.getMaxAge() == -1) {
							if (matchedCookie != null) {
								matchedCookie.delete();
							}
							continue;
						}

						if (matchedCookie == null) {
							matchedCookie = new CookiesTable();
							matchedCookie.setName(name);
						}
						matchedCookie.setValue(App.getGson().toJson(cookie, HttpCookie.class));
						matchedCookie.save();
						if (!isFirst) {
							cookieString.append("; ");
						}
						isFirst = false;
						cookieString.append(name).append("=").append(cookie.getValue());
					}
				} catch (IllegalArgumentException e) {}
			}
			logLines.add("Update-Cookie: " + cookieString.toString());
		}

		private void saveLanguageCookie() {
			// Rewritten on every new Request, so the stored language always follows the current
			// setting.
			HttpCookie cookie = new HttpCookie("lang", Utils.getLanguageId());
			cookie.setDomain(".torvito.com");
			cookie.setPath("/");
			// 60 * 60 * 24 * 365 = 31,536,000 seconds, one year.
			cookie.setMaxAge(60 * 60 * 24 * 365);

			CookiesTable matchedCookie = Select.from(CookiesTable.class)
					.where(Condition.prop("name").eq("lang"))
					.first();
			if (matchedCookie == null) {
				matchedCookie = new CookiesTable();
				matchedCookie.setName("lang");
			}
			matchedCookie.setValue(App.getGson().toJson(cookie, HttpCookie.class));
			matchedCookie.save();
		}
	}

	/**
	 * Keeps the first non-empty value. Later calls change nothing until reset() clears it.
	 */
	public static void setUserAgent(String useragent) {
		if (Http.userAgent == null || Http.userAgent.isEmpty()) {
			if (useragent != null && !useragent.isEmpty()) {
				Http.userAgent = useragent;
			}
		}
	}
}
