/*
 * Decrypts strings with an asymmetric private key named by a fixed property, turning a missing key
 * or a decryption failure into an IllegalArgumentException. The key lookup reads the static
 * properties field when it is set, and otherwise the environment and then system properties.
 */
package com.syratec.scc.security;

import com.syratec.crypto.DecryptionException;
import com.syratec.crypto.util.AsymmetricCryptor;

import java.text.MessageFormat;
import java.util.Properties;

public class DecryptionSupport {

	static final String PRIVATE_KEY = "app.security.encryption.private_key";

	static Properties properties;

	private DecryptionSupport() {
	}

	static String getProperty(String name) {
		// When set, these properties are the only source, so an absent name returns null with no
		// fallback.
		if (properties != null) {
			return properties.getProperty(name);
		}
		String value = System.getenv(name);
		// An unset or empty environment variable falls back to the system property of the same
		// name.
		if (value == null || value.length() <= 0) {
			value = System.getProperty(name);
		}
		return value;
	}

	static void setProperty(String name, String value) {
		System.setProperty(name, value);
	}

	public static String decrypt(String encrypted) {
		if (encrypted == null || encrypted.isEmpty()) {
			return encrypted;
		}

		String privateKey = getProperty(PRIVATE_KEY);

		if (privateKey != null && !privateKey.isEmpty()) {
			try {
				return AsymmetricCryptor.decryptString(encrypted, privateKey);
			} catch (DecryptionException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		} else {
			throw new IllegalArgumentException(MessageFormat.format("Property {0} not set, cannot decrypt", PRIVATE_KEY));
		}
	}

	public static String decryptProperty(Properties props, String name) {
		String encryptedPassword = props.getProperty(name);
		return decrypt(encryptedPassword);
	}
}
