package at.mimetor.security.servicesecurity.identityprovider.ldap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.crypto.Cipher;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.InMemorySASLBindHandler;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustStoreTrustManager;
import com.unboundid.util.ssl.cert.ManageCertificates;

/**
 * The directory the LDAP identity provider reads: UnboundID's in-memory directory over LDAPS on localhost, requiring the
 * client certificate, with a SASL EXTERNAL bind handler and without schema checking. The first entry of the LDIF is the
 * base entry. Key and trust stores (PKCS12, RSA 2048, password {@value #PASSWORD}) are made in the store folder unless
 * they are there from an earlier run: server.p12, consumer.p12 (the login module's key store, alias "consumer") and
 * truststore.p12 (trusts both certificates). The *EncodedPassword attributes of added entries hold plain passwords;
 * they are stored as the directory holds them: Base64 of the password RSA-encrypted with the consumer's public key.
 * <p>
 * On its own: {@code main(port (0: a free one), LDIF file, store folder)} prints the LDAP_* login module options; then
 * each line read from the input names an LDIF file whose entries are added; Ctrl-C (or the end of the input) stops it.
 */
public final class LdapsTestDirectory implements AutoCloseable {

	public static final String PASSWORD = "changeit";

	private final Path stores;
	private final InMemoryDirectoryServer server;
	private final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");

	public LdapsTestDirectory(final int port, final Path ldif, final Path stores) throws Exception {
		this(port, ldif, stores, config -> { });
	}

	/**
	 * As above, the directory's configuration further set by {@code settings} (e.g. a size limit).
	 */
	public LdapsTestDirectory(final int port, final Path ldif, final Path stores, final Consumer<InMemoryDirectoryServerConfig> settings)
			throws Exception {
		this.stores = stores;
		if (Files.notExists(store("truststore"))) {
			final KeyStore trusted = KeyStore.getInstance("PKCS12");
			trusted.load(null, null);
			for (final String name : new String[] {"server", "consumer"}) {
				final ResultCode made = ManageCertificates.main(InputStream.nullInputStream(), OutputStream.nullOutputStream(), System.err,
						"generate-self-signed-certificate", "--keystore", store(name).toString(), "--keystore-password", PASSWORD,
						"--keystore-type", "PKCS12", "--alias", name, "--subject-dn", "CN=" + name, "--key-algorithm", "RSA",
						"--key-size-bits", "2048", "--subject-alternative-name-dns", "localhost",
						"--subject-alternative-name-ip-address", "127.0.0.1");
				if (made != ResultCode.SUCCESS) {
					throw new IllegalStateException("Could not make " + store(name) + ": " + made);
				}
				trusted.setCertificateEntry(name, certificate(name));
			}
			try (OutputStream out = Files.newOutputStream(store("truststore"))) {
				trusted.store(out, PASSWORD.toCharArray());
			}
		}
		rsa.init(Cipher.ENCRYPT_MODE, certificate("consumer").getPublicKey());

		final List<Entry> entries = LDIFReader.readEntries(ldif.toFile());
		final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(entries.get(0).getParsedDN());
		config.setSchema(null);
		config.addSASLBindHandler(new InMemorySASLBindHandler() {
			@Override
			public String getSASLMechanismName() {
				return "EXTERNAL";
			}

			@Override
			public BindResult processSASLBind(final InMemoryRequestHandler handler, final int messageID, final DN bindDN,
					final ASN1OctetString credentials, final List<Control> controls) {
				// the listener lets only clients with a trusted certificate in
				return new BindResult(messageID, ResultCode.SUCCESS, null, null, null, null);
			}
		});
		final SSLUtil ssl = new SSLUtil(
				new KeyStoreKeyManager(store("server").toFile(), PASSWORD.toCharArray(), "PKCS12", "server"),
				new TrustStoreTrustManager(store("truststore").toFile(), PASSWORD.toCharArray(), "PKCS12", true));
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("LDAPS", InetAddress.getLoopbackAddress(), port,
				ssl.createSSLServerSocketFactory(), null, true, true));
		settings.accept(config);
		server = new InMemoryDirectoryServer(config);
		server.startListening();
		add(entries);
	}

	/**
	 * Adds the entries, their *EncodedPassword values encrypted.
	 */
	public void add(final Collection<Entry> entries) throws Exception {
		for (final Entry entry : entries) {
			for (final Attribute attribute : new ArrayList<>(entry.getAttributes())) {
				if (attribute.getName().endsWith("EncodedPassword")) {
					entry.setAttribute(attribute.getName(), Base64.getEncoder().encodeToString(rsa.doFinal(attribute.getValueByteArray())));
				}
			}
			server.add(entry);
		}
	}

	/**
	 * The login module options of the directory and its stores, but LDAP_BackupPath and LDAP_ObserverPath.
	 */
	public Map<String, String> ldapOptions() throws Exception {
		final Map<String, String> options = new LinkedHashMap<>();
		options.put("LDAP_ServerUrl", "ldaps://localhost:" + server.getListenPort() + "/" + server.getBaseDNs().get(0));
		options.put("LDAP_KeystorePath", store("consumer").toAbsolutePath().toString());
		options.put("LDAP_KeystorePassword", PASSWORD);
		options.put("LDAP_TruststorePath", store("truststore").toAbsolutePath().toString());
		options.put("LDAP_TruststorePassword", PASSWORD);
		options.put("LDAP_CredentialsReceiver", "SERVICE_CONSUMER");
		return options;
	}

	@Override
	public void close() {
		server.shutDown(true);
	}

	private Path store(final String name) {
		return stores.resolve(name + ".p12");
	}

	private Certificate certificate(final String name) throws Exception {
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store(name))) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		return keyStore.getCertificate(name);
	}

	public static void main(final String[] args) throws Exception {
		final Path stores = Files.createDirectories(Paths.get(args[2]));
		try (LdapsTestDirectory directory = new LdapsTestDirectory(Integer.parseInt(args[0]), Paths.get(args[1]), stores)) {
			System.out.println("Directory running. Login module options:");
			final Map<String, String> options = directory.ldapOptions();
			options.put("LDAP_BackupPath", stores.toAbsolutePath().resolve("credentials.backup").toString());
			options.put("LDAP_ObserverPath", stores.toAbsolutePath().resolve("reload").toString());
			options.forEach((key, value) -> System.out.println(key + "=\"" + value + "\""));
			System.out.println("Type the path of an LDIF file to add its entries; Ctrl-C stops the directory.");
			final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (!line.isBlank()) {
					directory.add(LDIFReader.readEntries(line.trim()));
					System.out.println("Added " + line.trim());
				}
			}
		}
	}
}
