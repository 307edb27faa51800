package pauc.pain_au_choc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

final class TestSettings {
	private TestSettings() {
	}

	/** Loads a settings file that holds just these "key=value" lines. */
	static void load(String... lines) throws IOException {
		Path file = Files.createTempFile("pain_au_choc-client", ".properties");
		Files.write(file, List.of(lines));
		PauCClient.loadSettings(file);
		Files.delete(file);
	}
}
