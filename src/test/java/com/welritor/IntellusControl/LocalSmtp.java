/*
 * Starts the SMTP stub process for the e-mail tests, points the JVM's default TLS trust at the
 * stub's certificate, and reads delivered mails back from the maildir. The constructor must run
 * first, because it reads the port from the process's first output line and swaps the default
 * SSLContext. received and count then read the maildir's new folder. stop must be called last: it
 * puts back the saved context, ends the process and deletes the whole temporary directory.
 */
package com.welritor.IntellusControl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The e-mail tests' SMTP server: stubs/smtp/local_smtp.py (Debian's aiosmtpd) on a free port of
 * 127.0.0.1, taking the account USER / PASSWORD. Its certificate becomes the one this JVM trusts, as
 * a tablet trusts its mail provider's; the mails it received are read from its maildir.
 */
final class LocalSmtp {
	static final String USER = "chamber@127.0.0.1";
	static final String PASSWORD = "local-test";

	final int port;
	private final Path maildir;
	private final Process process;
	private final SSLContext previous;

	LocalSmtp() throws Exception {
		// Only the "mail" child of the fresh temporary directory is handed to the script, so stop
		// can delete the parent and everything under it.
		maildir = Files.createTempDirectory("smtp").resolve("mail");
		process = new ProcessBuilder("stubs/smtp/local_smtp.py", maildir.toString(), USER, PASSWORD).redirectErrorStream(true).start();
		// Only the first output line is read, and stderr is merged into it, so a start-up error
		// shows up in the exception message.
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (line == null || !line.startsWith("port ")) {
			process.destroy();
			throw new IllegalStateException("local SMTP server did not start: " + line);
		}
		// For a line "port 2525", substring(5) drops the "port " prefix and leaves "2525".
		port = Integer.parseInt(line.substring(5).trim());
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null makes an empty store, so the trust manager built from it accepts only
		// the stub's certificate.
		store.load(null, null);
		try (InputStream in = Files.newInputStream(maildir.resolve("cert.pem"))) {
			store.setCertificateEntry("local", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		// Saved so that stop can restore the JVM-wide default, which every later TLS connection in
		// the test run would otherwise keep using.
		previous = SSLContext.getDefault();
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		SSLContext.setDefault(tls);
	}

	/** The mails received so far, oldest first. */
	List<MimeMessage> received() throws Exception {
		File[] files = maildir.resolve("new").toFile().listFiles();
		// Sorting by modification time alone could tie for mails delivered close together, so the
		// file name breaks the tie and keeps the order stable.
		Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
		List<MimeMessage> mails = new ArrayList<>();
		for (File f : files) {
			try (InputStream in = Files.newInputStream(f.toPath())) {
				mails.add(new MimeMessage(Session.getInstance(new Properties()), in));
			}
		}
		return mails;
	}

	int count() {
		return maildir.resolve("new").toFile().list().length;
	}

	void stop() throws Exception {
		// The default is restored first, so the swapped trust does not outlive the server even if
		// a later step throws.
		SSLContext.setDefault(previous);
		process.destroy();
		// Waiting for the process to exit means it has stopped writing into the maildir before the
		// files are deleted.
		process.waitFor();
		try (Stream<Path> files = Files.walk(maildir.getParent())) {
			// Reverse order lists children before their directories, so each directory is already
			// empty when its own delete runs.
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
