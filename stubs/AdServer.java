// Stand-in for the ad server, which can't be had here. An HTTP proxy on 127.0.0.1 only: the
// library's JVM reaches it through -Dhttp.proxyHost/-Dhttp.proxyPort and
// -Dhttps.proxyHost/-Dhttps.proxyPort, so every host that the code names lands here and nothing
// leaves the machine. HTTPS arrives as CONNECT and is answered with TLS, on a certificate for the
// asked host that the JDK's keytool issues from a local CA; the client trusts that CA through
// -Djavax.net.ssl.trustStore=<work>/truststore.p12 (password changeit). No key is committed.
// Every request is answered from the file at its path under the folder (a path ending in / takes
// that folder's "index"): 200 and the file's bytes, or 204 No Content, the library's no-fill,
// when there is no file. Each request is printed as it comes: method, whole URL, POST body.
//
// Run: java stubs/AdServer.java <folder> <port> [<work folder, default target/stand-in>]
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class AdServer {
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static Path root;
	private static Path work;
	private static final Map<String, SSLContext> contexts = new HashMap<String, SSLContext>();

	public static void main(String[] args) throws Exception {
		root = Paths.get(args[0]).toAbsolutePath().normalize();
		int port = Integer.parseInt(args[1]);
		work = Paths.get(args.length > 2 ? args[2] : "target/stand-in").toAbsolutePath();
		makeCa();
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("stand-in ad server on 127.0.0.1:" + server.getLocalPort() + " serving " + root);
		while (true) {
			final Socket socket = server.accept();
			new Thread(new Runnable() {
				public void run() {
					try {
						handle(socket);
					} catch (Exception e) {
						System.out.println("stand-in error: " + e);
					} finally {
						try {
							socket.close();
						} catch (IOException e) {
						}
					}
				}
			}).start();
		}
	}

	private static void handle(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		String[] line = readLine(in).split(" ");
		if (line[0].equals("CONNECT")) {
			readHeaders(in);
			String host = line[1].substring(0, line[1].lastIndexOf(':'));
			OutputStream out = socket.getOutputStream();
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			SSLSocket tls = (SSLSocket) context(host).getSocketFactory().createSocket(socket, host,
					socket.getPort(), true);
			tls.setUseClientMode(false);
			InputStream tin = tls.getInputStream();
			String[] request = readLine(tin).split(" ");
			serve(request[0], "https://" + host + request[1], tin, tls.getOutputStream());
			tls.close();
		} else {
			serve(line[0], line[1], in, socket.getOutputStream());
		}
	}

	private static void serve(String method, String url, InputStream in, OutputStream out) throws Exception {
		Map<String, String> headers = readHeaders(in);
		String body = "";
		if (headers.containsKey("content-length")) {
			byte[] b = in.readNBytes(Integer.parseInt(headers.get("content-length")));
			body = " " + new String(b, StandardCharsets.UTF_8);
		}
		System.out.println(method + " " + url + body);
		String path = new URI(url).getPath();
		if (path == null || path.isEmpty()) {
			path = "/";
		}
		if (path.endsWith("/")) {
			path += "index";
		}
		Path file = root.resolve(path.substring(1)).normalize();
		String head;
		byte[] data = new byte[0];
		if (file.startsWith(root) && Files.isRegularFile(file)) {
			data = Files.readAllBytes(file);
			head = "HTTP/1.1 200 OK\r\nContent-Type: " + type(path) + "\r\n";
		} else {
			head = "HTTP/1.1 204 No Content\r\n";
		}
		head += "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		out.flush();
	}

	private static String type(String path) {
		if (path.endsWith(".mp4")) {
			return "video/mp4";
		}
		if (path.endsWith(".png")) {
			return "image/png";
		}
		return "text/plain; charset=utf-8";
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("ISO-8859-1");
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		String line;
		while (!(line = readLine(in)).isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		return headers;
	}

	/**
	 * The local CA, the trust store that holds it, and one key for every host, with its request,
	 * made once and kept in the work folder; the files are made under other names and moved in
	 * last, so a stand-in stopped halfway leaves none of them.
	 */
	private static void makeCa() throws Exception {
		Files.createDirectories(work);
		String[] files = {"ca.p12", "ca.pem", "truststore.p12", "host.p12", "host.csr"};
		boolean made = true;
		for (String f : files) {
			made &= Files.exists(work.resolve(f));
		}
		if (made) {
			return;
		}
		for (File f : work.toFile().listFiles()) {
			f.delete();
		}
		keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=stand-in ad server CA", "-ext", "bc:c", "-keystore", "ca.p12.part");
		keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", "ca.p12.part", "-file", "ca.pem.part");
		keytool("-importcert", "-noprompt", "-alias", "ca", "-file", "ca.pem.part", "-keystore", "truststore.p12.part");
		keytool("-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-dname",
				"CN=stand-in ad server", "-keystore", "host.p12.part");
		keytool("-certreq", "-alias", "host", "-keystore", "host.p12.part", "-file", "host.csr.part");
		for (String f : files) {
			Files.move(work.resolve(f + ".part"), work.resolve(f));
		}
	}

	/** A TLS context with a certificate for host, issued by the local CA on the hosts' key. */
	private static synchronized SSLContext context(String host) throws Exception {
		SSLContext context = contexts.get(host);
		if (context != null) {
			return context;
		}
		Path pem = work.resolve("host-" + host + ".pem");
		if (!Files.exists(pem)) {
			keytool("-gencert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-infile", "host.csr",
					"-outfile", pem + ".part", "-validity", "3650", "-ext", "SAN=dns:" + host);
			Files.move(Paths.get(pem + ".part"), pem, StandardCopyOption.REPLACE_EXISTING);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(work.resolve("host.p12").toFile())) {
			ks.load(in, PASSWORD);
		}
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		Certificate[] chain = new Certificate[2];
		try (InputStream in = Files.newInputStream(pem); InputStream ca = Files.newInputStream(work.resolve("ca.pem"))) {
			chain[0] = factory.generateCertificate(in);
			chain[1] = factory.generateCertificate(ca);
		}
		ks.setKeyEntry("host", ks.getKey("host", PASSWORD), PASSWORD, chain);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		contexts.put(host, context);
		return context;
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
		command.addAll(Arrays.asList(args));
		command.addAll(Arrays.asList("-storepass", "changeit", "-storetype", "PKCS12"));
		Process p = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IOException("keytool " + args[0] + " failed: " + output);
		}
	}
}
