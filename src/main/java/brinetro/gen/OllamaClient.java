package brinetro.gen;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for an Ollama server's REST API. The base URL comes from the setting OLLAMA_HOST
 * (a system property of that name, else the environment variable), default http://localhost:11434.
 */
public class OllamaClient {
	private String baseUrl;
	private HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(3)).build();

	public static class ChatMessage {
		public String role;
		public String content;

		public ChatMessage(String role, String content) {
			this.role = role;
			this.content = content;
		}
	}

	public OllamaClient() {
		String host = System.getProperty("OLLAMA_HOST", System.getenv("OLLAMA_HOST"));
		if (host == null || host.isEmpty()) {
			host = "http://localhost:11434";
		}
		// Ollama itself accepts the setting as host:port without a scheme.
		if (!host.startsWith("http://") && !host.startsWith("https://")) {
			host = "http://" + host;
		}
		baseUrl = host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
	}

	/** True when GET /api/tags answers 200. */
	public boolean isAvailable() {
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/api/tags")).timeout(Duration.ofSeconds(5)).GET().build();
			return http.send(request, HttpResponse.BodyHandlers.ofString()).statusCode() == 200;
		} catch (Exception e) {
			return false;
		}
	}

	/** Names of the models the server has. */
	public List<String> listModels() throws IOException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/api/tags")).timeout(Duration.ofSeconds(5)).GET().build();
		JSONArray models = new JSONObject(body(http.send(request, HttpResponse.BodyHandlers.ofString()))).getJSONArray("models");
		List<String> names = new Vector<String>();
		for (int i=0; i<models.length(); i++) {
			names.add(models.getJSONObject(i).getString("name"));
		}
		return names;
	}

	/** Sends the conversation to the model and returns the content of its reply. */
	public String chat(String modelName, List<ChatMessage> messages) throws IOException, InterruptedException {
		JSONArray list = new JSONArray();
		for (int i=0; i<messages.size(); i++) {
			list.put(new JSONObject().put("role", messages.get(i).role).put("content", messages.get(i).content));
		}
		String json = new JSONObject().put("model", modelName).put("messages", list).put("stream", false).toString();
		HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/api/chat")).timeout(Duration.ofMinutes(5))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build();
		return new JSONObject(body(http.send(request, HttpResponse.BodyHandlers.ofString()))).getJSONObject("message").getString("content");
	}

	private static String body(HttpResponse<String> response) throws IOException {
		if (response.statusCode() != 200) {
			throw new IOException("Ollama answered " + response.statusCode() + ": " + response.body());
		}
		return response.body();
	}
}
