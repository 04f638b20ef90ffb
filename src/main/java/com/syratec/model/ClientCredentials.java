/*
 * Carries a batch of credentials read from JSON, with each element built through
 * ClientAuthenticationDeserializer, plus a replaceAll flag that is set only at construction.
 */
package com.syratec.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

public class ClientCredentials {

    @JsonDeserialize(contentUsing = ClientAuthenticationDeserializer.class)
    private List<AbstractClientAuthentication> credentials = new ArrayList<>();
    private boolean replaceAll = false;

    public ClientCredentials() {
        this(false);
    }

    /**
     * A null or absent replaceAll becomes false; only an explicit true sets the flag.
     */
    @JsonCreator
    public ClientCredentials(@JsonProperty("replaceAll") Boolean replaceAll) {
        this.replaceAll = Boolean.TRUE.equals(replaceAll);
    }

    public void addCredentials(AbstractClientAuthentication credentials) {
        this.credentials.add(credentials);
    }

    /**
     * Returns the live list, so changes made through it alter this object.
     */
    public List<AbstractClientAuthentication> getCredentials() {
        return credentials;
    }

    @JsonIgnore
    public boolean isReplaceAll() {
        return replaceAll;
    }
}
