/*
 * Checks OllamaClient, LMStudioClient and the OpenAI class against a local server process started
 * once for the class. The server's first output line gives two ports: one for OllamaClient, one
 * shared by the others. Before each test, system properties point every client at those ports and
 * set a key; after all tests the process is stopped and the properties cleared. The last test
 * points the clients at a closed port and removes the saved key, checking that failures come back
 * as text, except listModels, which throws.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.gen.LMStudioClient;
import brinetro.gen.OllamaClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The chat clients against the stand-in server of stubs/llm, started on free ports. */
class ChatClientsTest {
	static Process standIn;
	static String ollama;
	static String openAI;

	@BeforeAll
	static void startStandIn() throws IOException {
		// Runs the server source directly with this JVM; stderr is merged into stdout so the first
		// line read is whatever it prints first.
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/llm/LLMStandIn.java", "0", "0")
				.redirectErrorStream(true).start();
		// Blocks until that line arrives; if the process ends first it is null, and String.valueOf
		// turns it into "null" so the match fails with a message instead of a
		// NullPointerException.
		String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		Matcher m = Pattern.compile("127\\.0\\.0\\.1:(\\d+), .*127\\.0\\.0\\.1:(\\d+)").matcher(String.valueOf(line));
		assertTrue(m.find(), line);
		ollama = "http://127.0.0.1:" + m.group(1);
		openAI = "http://127.0.0.1:" + m.group(2);
	}

	@BeforeEach
	void pointAtStandIn() {
		// Reset before every test because failuresAreReportedNotThrown overwrites them; the
		// OpenAI-style URLs carry /v1, the LMStudio host does not.
		System.setProperty("OLLAMA_HOST", ollama);
		System.setProperty("LMSTUDIO_HOST", openAI);
		System.setProperty("OPENAI_BASE_URL", openAI + "/v1");
		System.setProperty("ADS_GPT_PROXY_URL", openAI + "/v1");
		System.setProperty("OPENAI_API_KEY", "test-key");
	}

	@AfterAll
	static void stopStandIn() {
		standIn.destroy();
		for (String name : new String[] {"OLLAMA_HOST", "LMSTUDIO_HOST", "OPENAI_BASE_URL", "ADS_GPT_PROXY_URL", "OPENAI_API_KEY"}) {
			// Cleared so the addresses do not reach later test classes in the same JVM.
			System.clearProperty(name);
		}
	}

	@Test
	void ollamaListsModelsAndChats() throws Exception {
		OllamaClient client = new OllamaClient();
		assertTrue(client.isAvailable());
		assertEquals(List.of("stand-in-model"), client.listModels());
		List<OllamaClient.ChatMessage> messages = List.of(new OllamaClient.ChatMessage("system", "Be brief."),
				new OllamaClient.ChatMessage("user", "say \"hi\"\n"));
		// The reply echoes the user message behind the model name, so the quotes and trailing
		// newline show they survive encoding both ways.
		assertEquals("[stand-in-model] you said: say \"hi\"\n", client.chat("stand-in-model", messages));
	}

	@Test
	void lmStudioListsModelsAndChats() throws Exception {
		LMStudioClient client = new LMStudioClient();
		assertTrue(client.isLMStudioRestAvailable());
		assertEquals(List.of("stand-in-model"), LMStudioClient.listModels());
		assertEquals("[stand-in-model] you said: add a cube", client.chat("stand-in-model", "add a cube"));
	}

	@Test
	void openAIChatsDirectlyAndThroughTheProxy() throws Exception {
		assertEquals(List.of("stand-in-model"), OpenAI.listModels());
		assertEquals("[" + OpenAI.DEFAULT_MODEL + "] you said: hello", OpenAI.chatGPT("hello"));
		// Both calls use DEFAULT_MODEL; the proxy call reaches the same server through
		// ADS_GPT_PROXY_URL.
		assertEquals("[" + OpenAI.DEFAULT_MODEL + "] you said: hello", OpenAI.proxyChatGPT("hello"));
	}

	/** The address of a free port where nothing listens. */
	static String closedPort() throws IOException {
		// Port 0 lets the system pick a free port; closing the socket on return leaves nothing
		// listening there, though another process could bind it in between.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}
	}

	@Test
	void failuresAreReportedNotThrown() throws Exception {
		String down = closedPort();
		System.setProperty("OLLAMA_HOST", down);
		System.setProperty("LMSTUDIO_HOST", down);
		System.setProperty("OPENAI_BASE_URL", down + "/v1");
		assertFalse(new OllamaClient().isAvailable());
		assertFalse(new LMStudioClient().isLMStudioRestAvailable());
		// Failure is returned as text beginning with the base URL tried.
		assertTrue(OpenAI.chatGPT("hello").startsWith("OpenAI request to " + down + "/v1 failed"));

		System.setProperty("ADS_GPT_PROXY_URL", "");
		// An empty proxy URL counts as none set.
		assertEquals("No GPT proxy is set (ADS_GPT_PROXY_URL).", OpenAI.proxyChatGPT("hello"));

		// No key in the settings nor saved: the saved one, if any, is put back afterwards.
		System.setProperty("OPENAI_API_KEY", "");
		// User preferences outlive the JVM, so the saved key is removed only for the try block.
		Preferences prefs = Preferences.userNodeForPackage(OpenAI.class);
		String saved = prefs.get(OpenAI.KEY_PREFERENCE, null);
		prefs.remove(OpenAI.KEY_PREFERENCE);
		try {
			assertTrue(OpenAI.chatGPT("hello").startsWith("No OpenAI API key"));
			// Without a key listModels throws IOException, while chatGPT above returns a message.
			assertThrows(IOException.class, OpenAI::listModels);
		} finally {
			if (saved != null) {
				prefs.put(OpenAI.KEY_PREFERENCE, saved);
			}
		}
	}
}
