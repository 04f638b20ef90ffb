/*
 * Builds a Tomcat JDBC pool data source from a JNDI reference whose password is stored encrypted.
 * It copies the reference, decrypts the encryptedPassword entry into a plain password entry and
 * strips the encrypted entries. It then passes the copy to the parent factory.
 */
package com.syratec.scc.security;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.apache.tomcat.jdbc.pool.DataSourceFactory;

public class SecureDataSourceFactory extends DataSourceFactory {
	private static final String PROP_PASSWORD = "password";
	private static final String PROP_ENCRYPTED_PASSWORD = "encryptedPassword";

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
			throws Exception {
		Reference reference = (Reference) obj;
		// Working on a clone keeps the caller's reference unchanged by the added and removed
		// addresses.
		reference = (Reference) reference.clone();
		String encryptedPassword = getRequiredPropertyValue(reference, PROP_ENCRYPTED_PASSWORD);

		reference.add(new StringRefAddr(PROP_PASSWORD, DecryptionSupport.decrypt(encryptedPassword)));
		List<RefAddr> allRefs = Collections.list(reference.getAll());
		// Iterating backwards keeps the positions of unvisited entries valid after each removal,
		// since remove shifts later indexes down.
		for (int i = allRefs.size() -1; i >= 0; i--) {
			RefAddr ref = allRefs.get(i);
			String type = ref.getType();
			if (PROP_ENCRYPTED_PASSWORD.equals(type)) {
				reference.remove(i);
			}
		}
		return super.getObjectInstance(reference, name, nameCtx, environment);
	}

	private String getRequiredPropertyValue(Reference ref, String propertyName) {
		String value = null;
		RefAddr refAddr = ref.get(propertyName);
		if (refAddr != null) {
			value = (String) refAddr.getContent();
		}
		if (value == null) {
			throw new IllegalArgumentException(MessageFormat.format("Property {0} is not set", propertyName));
		}
		return value;
	}

}
