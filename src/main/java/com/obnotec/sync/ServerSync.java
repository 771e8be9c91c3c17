/*
 * Sends HTTPS POST requests to remote endpoints and reports each outcome as a loosely typed
 * Object: a parsed protobuf response, JSON text, a server error string, null, or a boxed
 * string-resource id. Each network method builds a body, either protobuf bytes or Gson-serialised
 * maps, and posts it with fixed-length streaming. It then reads the normal or the error stream
 * depending on the status code, and closes the streams before disconnecting in nested finally
 * blocks. Timeouts map to one resource id and other I/O failures to a generic communication id.
 * The login and event calls read the shared MeconApplication.fcmToken field, and the connectivity
 * helpers query Android's ConnectivityManager for the active network.
 */
package com.obnotec.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obnotec.R;
import com.obnotec.controller.activities.MeconApplication;
import com.obnotec.sync.SyncProto.ProtoResponse;
import com.obnotec.sync.SyncProto.SyncRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

public abstract class ServerSync {

	/**
	 * Returns the ProtoResponse only when its success flag is set. Otherwise it returns the
	 * server's error message, or a resource id when that message is empty or the call failed, so
	 * callers must tell results apart by their runtime type.
	 */
	static Object postProtoRequest(SyncRequest.Builder r) {
		HttpsURLConnection urlConnection = null;

		// Conectando com o endere√ßo
		try {
			InputStream inputStream = null;
			OutputStream out = null;
			try {
				byte[] bytes = r.build().toByteArray();

				URL url = new URL("https://wwws.budget-sync.example/mobile");
				urlConnection = (HttpsURLConnection) url.openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setReadTimeout(60000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setConnectTimeout(80000);
				int contentLenght = bytes.length;
				// Must be set before getOutputStream; it sends a Content-Length header equal to
				// the byte count, and writing a different number of bytes makes the connection
				// raise an IOException.
				urlConnection.setFixedLengthStreamingMode(contentLenght);
				urlConnection.setRequestProperty("Connection", "Keep-Alive");
				urlConnection.setRequestProperty("Content-Type", "application/x-protobuf");
				out = urlConnection.getOutputStream();
				out.write(bytes);

				// For any status other than 200, the body comes from the error stream, so a
				// protobuf error payload the server sends with an error status is still parsed.
				if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					inputStream = urlConnection.getErrorStream();
				} else {
					inputStream = urlConnection.getInputStream();
				}

				// A malformed body raises InvalidProtocolBufferException, which is an IOException
				// and so ends up as the generic communication error below.
				ProtoResponse response = ProtoResponse.parseFrom(inputStream);

				if (response.getSuccess()) {
					return response;
				}
				// For example, success=false with errorMessage "" yields
				// R.string.error_comunicacao, while a non-empty message is returned as a String.
				return !response.getErrorMessage().isEmpty() ? response.getErrorMessage() : R.string.error_comunicacao;
			} finally {
				// Stream close failures are handled like any other I/O error below
				if (out != null) {
					out.close();
				}

				if (inputStream != null) {
					inputStream.close();
				}
			}

		} catch (SocketTimeoutException e1) {
			// Caught before the IOException handler because it is a subclass of it; reached when
			// connecting exceeds 80 s or reading exceeds 60 s.
			Timber.e(e1, "SocketTimeoutException");
			return R.string.error_sync_timeout;

		} catch (IOException e) {
			Timber.e(e, "IOException");
			e.printStackTrace();
			return R.string.error_comunicacao;
		} finally {
			// Runs after the inner finally has closed the streams; urlConnection is still null if
			// URL creation or openConnection threw.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Posts username and password as JSON and returns the whole response object as JSON text
	 * whatever the HTTP status, so a rejected login also comes back as a String and the caller
	 * must inspect its content.
	 */
	static Object loginWithPassword(String email, String senha) {
		HttpsURLConnection urlConnection = null;

		// Conectando com o endere√ßo
		try {
			HashMap<String, String> map = new HashMap<>();
			map.put("username", email);
			map.put("password", senha);
			map.put("notificationId", MeconApplication.fcmToken);
			map.put("provider", "GRANAMAP");
			byte[] bytes = new Gson().toJson(map).getBytes(
					StandardCharsets.UTF_8);

			InputStream inputStream = null;
			OutputStream out = null;
			try {
				URL url = new URL("https://api.budget-sync.example/v1/authentication/authentications/login");
				urlConnection = (HttpsURLConnection) url.openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setReadTimeout(60000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setConnectTimeout(80000);
				int contentLenght = bytes.length;
				urlConnection.setFixedLengthStreamingMode(contentLenght);
				urlConnection.setRequestProperty("Connection", "Keep-Alive");
				urlConnection.setRequestProperty("Content-Type", "application/json");
				out = urlConnection.getOutputStream();
				out.write(bytes);

				if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					inputStream = urlConnection.getErrorStream();
				} else {
					inputStream = urlConnection.getInputStream();
				}

				// getErrorStream gives null when an error response has no body, so that case is
				// reported as a communication error.
				if (inputStream == null) {
					return R.string.error_comunicacao;
				}

				// Gson returns null when the stream is empty, which the next line maps to the
				// resource id.
				JsonObject response = new Gson().fromJson(new InputStreamReader(inputStream, StandardCharsets.UTF_8), JsonObject.class);

				return response != null ? response.toString() : R.string.error_comunicacao;
			} finally {
				if (out != null) {
					out.close();
				}

				if (inputStream != null) {
					inputStream.close();
				}
			}

		} catch (SocketTimeoutException e1) {
			Timber.e(e1, "SocketTimeoutException");
			return R.string.error_sync_timeout;

		} catch (IOException e) {
			Timber.e(e, "IOException");
			e.printStackTrace();
			return R.string.error_comunicacao;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Same request and result handling as the password login, but sends an access token. Provider
	 * must be non-null: "google" in any case becomes GOOGLE and every other value becomes
	 * FACEBOOK.
	 */
	static Object loginWithAccessToken(String email, String token, String provider) {
		HttpsURLConnection urlConnection = null;

		// Conectando com o endereÁo
		try {
			Map<String, String> map = new HashMap<>();
			map.put("username", email);
			map.put("accessToken", token);
			map.put("notificationId", MeconApplication.fcmToken);
			map.put("provider", provider.equalsIgnoreCase("google") ? "GOOGLE" : "FACEBOOK");

			byte[] bytes = new Gson().toJson(map).getBytes(StandardCharsets.UTF_8);

			InputStream inputStream = null;
			OutputStream out = null;
			try {
				URL url = new URL("https://api.budget-sync.example/v1/authentication/authentications/login");
				urlConnection = (HttpsURLConnection) url.openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setReadTimeout(60000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setConnectTimeout(80000);
				int contentLenght = bytes.length;
				urlConnection.setFixedLengthStreamingMode(contentLenght);
				urlConnection.setRequestProperty("Connection", "Keep-Alive");
				urlConnection.setRequestProperty("Content-Type", "application/json");
				out = urlConnection.getOutputStream();
				out.write(bytes);

				if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					inputStream = urlConnection.getErrorStream();
				} else {
					inputStream = urlConnection.getInputStream();
				}

				if (inputStream == null) {
					return R.string.error_comunicacao;
				}

				JsonObject response = new Gson().fromJson(new InputStreamReader(inputStream, StandardCharsets.UTF_8), JsonObject.class);

				return response != null ? response.toString() : R.string.error_comunicacao;
			} finally {
				if (out != null) {
					out.close();
				}

				if (inputStream != null) {
					inputStream.close();
				}
			}

		} catch (SocketTimeoutException e1) {
			Timber.e(e1, "SocketTimeoutException");
			return R.string.error_sync_timeout;

		} catch (IOException e) {
			Timber.e(e, "IOException");
			e.printStackTrace();
			return R.string.error_comunicacao;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Posts one BUTTON_CLICK analytics event. Unlike the other calls, null here means success,
	 * while a String or resource id describes a failure.
	 */
	static Object sendButtonClickEvent(String id, String name, String destinationScreenName) {
		HttpsURLConnection urlConnection = null;

		try {
			Map<String, String> metadata = new HashMap<>();
			Map<String, Object> event = new HashMap<>();
			Map<String, Object> root = new HashMap<>();
			Map<String, String> button = new HashMap<>();

			// Every metadata field is sent as an empty string except notificationId.
			metadata.put("appVersion", "");
			metadata.put("build", "");
			metadata.put("deviceBrand", "");
			metadata.put("ipMobile", "");
			metadata.put("jti", "");
			metadata.put("latitude", "");
			metadata.put("longitude", "");
			metadata.put("mobileDate", "");
			metadata.put("mobileUid", "");
			metadata.put("os", "");
			metadata.put("osVersion", "");
			metadata.put("userId", "");
			metadata.put("sessionId", "");
			metadata.put("mobileLanguage", "");
			metadata.put("notificationId", MeconApplication.fcmToken);

			button.put("id", id);
			button.put("name", name);
			button.put("screenName", "primeira_tela_mecon");
			button.put("destinationScreenName", destinationScreenName);
			button.put("screenId", "id_primeira_tela_mecon");

			event.put("type", "BUTTON_CLICK");
			event.put("button", button);

			root.put("metadata", metadata);
			root.put("event", event);

			// Serialises to {"metadata":{...},"event":{"type":"BUTTON_CLICK","button":{...}}};
			// HashMap gives no fixed key order.
			byte[] bytes = new Gson().toJson(root).getBytes(StandardCharsets.UTF_8);

			OutputStream out = null;
			try {
				URL url = new URL("https://api.budget-sync.example/v1/event/events");
				urlConnection = (HttpsURLConnection) url.openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setReadTimeout(60000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setConnectTimeout(80000);
				int contentLenght = bytes.length;
				urlConnection.setFixedLengthStreamingMode(contentLenght);
				urlConnection.setRequestProperty("Connection", "Keep-Alive");
				urlConnection.setRequestProperty("Content-Type", "application/json");
				out = urlConnection.getOutputStream();
				out.write(bytes);

				// Status 200 or 202 returns null without reading any body. For example, 400 with
				// no body returns R.string.error_comunicacao, and 400 with a JSON body returns
				// that body as text.
				return (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
					|| (urlConnection.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED)
				? null : urlConnection.getErrorStream() == null ? R.string.error_comunicacao :
					new Gson().fromJson(new InputStreamReader(urlConnection.getErrorStream(), StandardCharsets.UTF_8), JsonObject.class).toString();
			} finally {
				if (out != null) {
					out.close();
				}
			}

		} catch (SocketTimeoutException e1) {
			Timber.e(e1, "SocketTimeoutException");
			return R.string.error_sync_timeout;

		} catch (IOException e) {
			Timber.e(e, "IOException");
			e.printStackTrace();
			return R.string.error_comunicacao;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Android returns null here when there is no default network.
	 */
	private static NetworkInfo getActiveNetworkInfo(Context context) {
		return ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	/**
	 * Checks for a network connection
	 */
	public static boolean isOnline(Context context) {
		return isNetworkUsable(getActiveNetworkInfo(context));
	}

	/**
	 * Null from a missing active network short-circuits to false.
	 */
	private static boolean isNetworkUsable(NetworkInfo networkInfo) {
		return networkInfo != null && networkInfo.isAvailable()
				&& networkInfo.isConnected();
	}

	/**
	 * Checks if WiFi network is available and connected
	 */
	static boolean isWifiConnected(Context context) {
		// The usability check runs first, so getType is never called on null; a connected
		// mobile-data network returns false.
		NetworkInfo networkInfo = getActiveNetworkInfo(context);
		return isNetworkUsable(networkInfo)
				&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
