// Stand-in for the official hosts' certificates: a self-signed certificate for every host name the
// served metadata names, a trust store holding it and a hosts file pointing those names here.
package pro.rentenix.stubs.services;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Certificates {
	private static final char[] PASSWORD = "rentenix".toCharArray();
	final Path keyStore, trustStore, certificate, hosts;

	private Certificates(Path state) {
		keyStore = state.resolve("server.p12");
		trustStore = state.resolve("truststore.p12");
		certificate = state.resolve("server.pem");
		hosts = state.resolve("hosts");
	}

	/**
	 * Files from an earlier start are kept while the hosts file names the same hosts, so a trust
	 * store handed to a runtime stays valid across restarts.
	 */
	static Certificates prepare(Path state, List<String> names) throws IOException, InterruptedException {
		Files.createDirectories(state);
		var files = new Certificates(state);
		var text = "127.0.0.1 localhost\n" + names.stream().map(name -> "127.0.0.1 " + name + "\n").collect(Collectors.joining());
		if (Files.isRegularFile(files.keyStore) && Files.isRegularFile(files.trustStore)
			&& Files.isRegularFile(files.hosts) && Files.readString(files.hosts).equals(text)) return files;
		for (var file : List.of(files.keyStore, files.trustStore, files.certificate, files.hosts)) Files.deleteIfExists(file);
		var password = new String(PASSWORD);
		var san = names.stream().map(name -> "dns:" + name).collect(Collectors.joining(","));
		keytool("-genkeypair", "-alias", "services", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
			"-dname", "CN=RenteNix stand-in hosts", "-ext", "SAN=" + san,
			"-keystore", files.keyStore.toString(), "-storetype", "PKCS12", "-storepass", password);
		keytool("-exportcert", "-rfc", "-alias", "services", "-keystore", files.keyStore.toString(),
			"-storepass", password, "-file", files.certificate.toString());
		// Unprotected certificates and no MAC let the JVM read the store without a password, so
		// -Djavax.net.ssl.trustStore alone is enough.
		keytool("-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-J-Dkeystore.pkcs12.macAlgorithm=NONE",
			"-importcert", "-noprompt", "-alias", "services", "-file", files.certificate.toString(),
			"-keystore", files.trustStore.toString(), "-storetype", "PKCS12", "-storepass", password);
		Files.writeString(files.hosts, text);
		return files;
	}

	SSLContext context() throws Exception {
		var store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			store.load(in, PASSWORD);
		}
		var keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, PASSWORD);
		var context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private static void keytool(String... arguments) throws IOException, InterruptedException {
		var command = new ArrayList<String>();
		command.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
		command.addAll(List.of(arguments));
		var process = new ProcessBuilder(command).redirectErrorStream(true).start();
		var output = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() != 0) throw new IOException("keytool failed: " + output.strip());
	}
}
