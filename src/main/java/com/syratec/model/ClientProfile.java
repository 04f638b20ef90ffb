/*
 * Immutable record of a named client: its client id and three URLs, each set once through the JSON
 * creator and exposed only by getters.
 */
package com.syratec.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ClientProfile {

    private final String name;
    private final String clientId;
    private final String tokenUrl;
    private final String authorizationUrl;
    private final String metadataUrl;

    /**
     * Each creator parameter is required, so Jackson rejects input that lacks any of the five
     * properties. A property that is present with a null value is not rejected here and leaves
     * that field null.
     */
    @JsonCreator
    public ClientProfile(@JsonProperty(required=true,value="name") String name,
        @JsonProperty(required=true,value="clientId") String clientId,
        @JsonProperty(required=true,value="tokenUrl") String tokenUrl,
        @JsonProperty(required=true,value="authorizationUrl") String authorizationUrl,
        @JsonProperty(required=true,value="metadataUrl") String metadataUrl) {
        this.name = name;
        this.clientId = clientId;
        this.tokenUrl = tokenUrl;
        this.authorizationUrl = authorizationUrl;
        this.metadataUrl = metadataUrl;
    }

    public String getName() {
        return name;
    }

    public String getClientId() {
        return clientId;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public String getMetadataUrl() {
        return metadataUrl;
    }
}
