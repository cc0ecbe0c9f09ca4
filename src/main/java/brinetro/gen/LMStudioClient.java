package brinetro.gen;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for LM Studio's OpenAI-style REST server. The base URL comes from the setting
 * LMSTUDIO_HOST (a system property of that name, else the environment variable), default
 * http://localhost:1234.
 */
public class LMStudioClient {
	private static HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(3)).build();

	private static String baseUrl() {
		String host = System.getProperty("LMSTUDIO_HOST", System.getenv("LMSTUDIO_HOST"));
		if (host == null || host.isEmpty()) {
			host = "http://localhost:1234";
		}
		return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
	}

	/** True when an LM Studio program runs on this machine. */
	public boolean isLMStudioRunning() {
		return ProcessHandle.allProcesses().anyMatch(p -> {
			Optional<String> command = p.info().command();
			if (command.isEmpty()) {
				return false;
			}
			String name = command.get().toLowerCase().replace(" ", "").replace("-", "");
			return name.contains("lmstudio");
		});
	}

	/** True when GET /v1/models answers 200. */
	public boolean isLMStudioRestAvailable() {
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl() + "/v1/models")).timeout(Duration.ofSeconds(5)).GET().build();
			return http.send(request, HttpResponse.BodyHandlers.ofString()).statusCode() == 200;
		} catch (Exception e) {
			return false;
		}
	}

	/** Runs "lms server start" (the lms command on the PATH, or ~/.lmstudio/bin/lms); null when there is no lms command. */
	public Process startLocalServerIfLMStudioRunning() throws IOException {
		File lms = null;
		String path = System.getenv("PATH");
		if (path != null) {
			String[] dirs = path.split(File.pathSeparator);
			for (int i=0; i<dirs.length && lms == null; i++) {
				File f = new File(dirs[i], "lms");
				File exe = new File(dirs[i], "lms.exe");
				lms = f.canExecute() ? f : (exe.canExecute() ? exe : null);
			}
		}
		if (lms == null) {
			File home = new File(System.getProperty("user.home"), ".lmstudio" + File.separator + "bin");
			File f = new File(home, "lms");
			File exe = new File(home, "lms.exe");
			lms = f.canExecute() ? f : (exe.canExecute() ? exe : null);
		}
		if (lms == null) {
			return null;
		}
		return new ProcessBuilder(lms.getPath(), "server", "start").inheritIO().start();
	}

	/** Ids of the models the server offers. */
	public static List<String> listModels() throws IOException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl() + "/v1/models")).timeout(Duration.ofSeconds(5)).GET().build();
		JSONArray data = new JSONObject(body(http.send(request, HttpResponse.BodyHandlers.ofString()))).getJSONArray("data");
		List<String> ids = new Vector<String>();
		for (int i=0; i<data.length(); i++) {
			ids.add(data.getJSONObject(i).getString("id"));
		}
		return ids;
	}

	/** Sends the prompt as one user message and returns the reply's content. */
	public String chat(String modelName, String prompt) throws IOException, InterruptedException {
		JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", prompt));
		String json = new JSONObject().put("model", modelName).put("messages", messages).toString();
		HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl() + "/v1/chat/completions")).timeout(Duration.ofMinutes(5))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build();
		JSONObject reply = new JSONObject(body(http.send(request, HttpResponse.BodyHandlers.ofString())));
		return reply.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
	}

	private static String body(HttpResponse<String> response) throws IOException {
		if (response.statusCode() != 200) {
			throw new IOException("LM Studio answered " + response.statusCode() + ": " + response.body());
		}
		return response.body();
	}
}
