// Helper for the sync server stand-in (the real server can't be had here): writes a hosts file that maps its two host names to 127.0.0.1, for -Djdk.net.hosts.file=.
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * With {@code -Djdk.net.hosts.file} the JVM resolves names from that file only, so it also maps
 * localhost. The property is read once, when name resolution starts: give it on the command line
 * (surefire's argLine, the launcher's JVM), not with System.setProperty later.
 */
public final class HostsFile {

	private HostsFile() {
	}

	public static Path write(Path file) throws IOException {
		Path abs = file.toAbsolutePath();
		Files.createDirectories(abs.getParent());
		String text = "127.0.0.1 localhost " + SyncServer.PROTO_HOST + " " + SyncServer.API_HOST + "\n"
				+ "::1 ip6-localhost\n";
		Files.writeString(abs, text, StandardCharsets.UTF_8);
		return abs;
	}

	/** {@code java stubs.server.HostsFile <file>}: writes the file and prints its path. */
	public static void main(String[] args) throws IOException {
		System.out.println(write(Paths.get(args.length > 0 ? args[0] : "target/sync-server/hosts")));
	}
}
