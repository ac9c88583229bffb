/*
 * Loads a key store and a trust store from files, both of the platform's default keystore type. It
 * keeps the key manager and trust manager factories built from them, plus one key pair taken from
 * the key store. All the work happens in the constructor, key store first, so read or format
 * errors show up there as IllegalArgumentException, and the getters only return what was loaded.
 */
package at.mimetor.security.servicesecurity.identityprovider.ldap.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

public final class AccessCredentials {

	/**
	 * The type is only stored and handed back; loading works the same for every value.
	 */
	public enum AccessType {
		SERVICE_CONSUMER,
		SERVICE_PROVIDER,
		ITMAP
	}

	private TrustManagerFactory trustManagerFactory;

	private KeyManagerFactory keyManagerFactory;

	private PublicKey publicKey;
	private PrivateKey privateKey;
	private final AccessType accessType;

	/**
	 * Each password opens its store; the key store password also recovers the private key and the
	 * key manager's keys.
	 */
	public AccessCredentials(AccessType type, Path keyStorePath, String keyStorePassword, Path trustStorePath, String trustStorePassword) {
		accessType = type;
		initializeKeyStore(keyStorePath, keyStorePassword.toCharArray());
		initializeTrustStore(trustStorePath, trustStorePassword.toCharArray());
	}

	// The key alias is the key store's file name without its extension
	private static String aliasOf(Path keyStorePath) {
		Path fileName = keyStorePath.getFileName();
		if (fileName == null) {
			throw new IllegalArgumentException("Path does not contain a fileName " + keyStorePath);
		}
		String alias = fileName.toString();
		int extPos = alias.lastIndexOf('.');
		// Checking > 0 instead of >= 0 keeps a name that starts with a dot whole: "client.jks"
		// gives "client", "a.b.jks" gives "a.b", and ".jks" stays ".jks".
		if (extPos > 0) {
			return alias.substring(0, extPos);
		}
		return alias;
	}

	private void initializeKeyStore(Path keyStorePath, char[] keyStorePassword) {
		try (InputStream streamKeyStore = Files.newInputStream(keyStorePath)) {
			// aliasOf throws IllegalArgumentException directly, and the catches below do not wrap
			// it.
			String alias = aliasOf(keyStorePath);
			// Load key pair
			final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(streamKeyStore, keyStorePassword);
			keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(ks, keyStorePassword);
			publicKey = ks.getCertificate(alias).getPublicKey();
			privateKey = (PrivateKey) ks.getKey(alias, keyStorePassword);
		} catch (IOException exc) {
			throw new IllegalArgumentException("Cannot read Keystore File: " + keyStorePath, exc);
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableEntryException exc) {
			throw new IllegalArgumentException("Problems reading Keystore from File: " + keyStorePath, exc);
		}
	}

	private void initializeTrustStore(Path trustStorePath, char[] trustStorePassword) {
		try (InputStream streamTrustStore = Files.newInputStream(trustStorePath)) {
			// Load trusted certificates
			final KeyStore tks = KeyStore.getInstance(KeyStore.getDefaultType());
			tks.load(streamTrustStore, trustStorePassword);
			trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Only the certificates matter for trust, so no password is passed to init.
			trustManagerFactory.init(tks);
		} catch (IOException exc) {
			throw new IllegalArgumentException("Cannot read Truststore File: " + trustStorePath, exc);
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException exc) {
			throw new IllegalArgumentException("Problems reading Truststore from File: " + trustStorePath, exc);
		}
	}

	public TrustManagerFactory getTrustManagerFactory() {
		return trustManagerFactory;
	}

	public KeyManagerFactory getKeyManagerFactory() {
		return keyManagerFactory;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public AccessType getAccessType() {
		return accessType;
	}

}
