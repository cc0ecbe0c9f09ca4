/*
 * Sends chat prompts to an OpenAI-style endpoint and lists its models. setting resolves each
 * option, and apiKey falls back to the key that promptForAPIKEY stored in user preferences.
 * complete builds a one-message request and send rejects any non-200 reply. chatGPT and
 * proxyChatGPT turn every failure into a readable string, while listModels throws instead.
 */
package brinetro;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat with OpenAI's API, or with a proxy that holds the key itself. Settings (a system property of
 * the name, else the environment variable): OPENAI_BASE_URL (default https://api.openai.com/v1),
 * OPENAI_API_KEY (else the key saved by promptForAPIKEY) and ADS_GPT_PROXY_URL.
 */
public class OpenAI {
	public static final String DEFAULT_MODEL = "gpt-4o-mini";
	static final String KEY_PREFERENCE = "openai_api_key";
	/**
	 * One client is shared by all requests. It only bounds connecting at 5 seconds; each request
	 * sets its own overall timeout.
	 */
	private static HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(5)).build();

	private static String setting(String name) {
		// A system property wins over the environment variable. Blank values count as unset, and
		// one trailing slash is dropped so appended paths like "/models" never hold a double
		// slash; "x//" becomes "x/".
		String value = System.getProperty(name, System.getenv(name));
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		value = value.trim();
		return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
	}

	private static String apiKey() {
		String key = setting("OPENAI_API_KEY");
		if (key == null) {
			// Reads the same preferences node and key name that promptForAPIKEY writes.
			key = Preferences.userNodeForPackage(OpenAI.class).get(KEY_PREFERENCE, null);
		}
		return key;
	}

	private static String baseUrl() {
		String url = setting("OPENAI_BASE_URL");
		return url == null ? "https://api.openai.com/v1" : url;
	}

	/** Asks for the API key and keeps it for later runs. */
	static void promptForAPIKEY() {
		String key = JOptionPane.showInputDialog(null, "OpenAI API key:", "OpenAI API KEY", JOptionPane.QUESTION_MESSAGE);
		// Cancelling gives null, and blank input leaves any stored key as it was.
		if (key != null && key.trim().length() > 0) {
			Preferences.userNodeForPackage(OpenAI.class).put(KEY_PREFERENCE, key.trim());
		}
	}

	/** Ids of the models the key may use. */
	static List<String> listModels() throws IOException, InterruptedException {
		String key = apiKey();
		if (key == null) {
			throw new IOException("No OpenAI API key.");
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl() + "/models")).timeout(Duration.ofSeconds(10))
				.header("Authorization", "Bearer " + key).GET().build();
		// A reply without a "data" array of objects with "id" throws an unchecked JSON exception
		// to the caller.
		JSONArray data = new JSONObject(send(request)).getJSONArray("data");
		List<String> ids = new Vector<String>();
		for (int i=0; i<data.length(); i++) {
			ids.add(data.getJSONObject(i).getString("id"));
		}
		return ids;
	}

	/** The model's reply to input, or a text telling why there is none. */
	static String chatGPT(String input) {
		String key = apiKey();
		if (key == null) {
			return "No OpenAI API key: set OPENAI_API_KEY or enter one with the \"OpenAI API KEY\" button.";
		}
		try {
			// Catching Exception also covers JSON exceptions from an unexpected reply shape, so
			// callers always get a string.
			return complete(baseUrl(), key, input);
		} catch (Exception e) {
			return "OpenAI request to " + baseUrl() + " failed: " + reason(e);
		}
	}

	/** The same request sent without a key to the proxy set in ADS_GPT_PROXY_URL. */
	static String proxyChatGPT(String input) {
		String proxy = setting("ADS_GPT_PROXY_URL");
		if (proxy == null) {
			return "No GPT proxy is set (ADS_GPT_PROXY_URL).";
		}
		try {
			return complete(proxy, null, input);
		} catch (Exception e) {
			return "GPT proxy request to " + proxy + " failed: " + reason(e);
		}
	}

	private static String complete(String url, String key, String input) throws IOException, InterruptedException {
		// Each call sends only this single user message, with no earlier turns, to the fixed
		// DEFAULT_MODEL.
		JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", input));
		String json = new JSONObject().put("model", DEFAULT_MODEL).put("messages", messages).toString();
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + "/chat/completions")).timeout(Duration.ofMinutes(2))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
		// The proxy path passes a null key, so its requests carry no Authorization header.
		if (key != null) {
			request.header("Authorization", "Bearer " + key);
		}
		JSONObject reply = new JSONObject(send(request.build()));
		// Only the first choice is read; a missing field throws, which the calling methods report
		// as text.
		return reply.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
	}

	private static String reason(Exception e) {
		// Some exceptions have no message, so the class name stands in, e.g.
		// "HttpTimeoutException".
		return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
	}

	private static String send(HttpRequest request) throws IOException, InterruptedException {
		HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
		// Any other status, even another 2xx, becomes an IOException carrying the body for the
		// error text.
		if (response.statusCode() != 200) {
			throw new IOException("HTTP " + response.statusCode() + ": " + response.body());
		}
		return response.body();
	}
}
