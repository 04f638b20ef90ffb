/*
 * Chooses the concrete credential class for a JSON object from its "strategy" text field. The
 * whole object is read as a tree, the strategy name is resolved, and that same tree is bound again
 * as either a certificate or a basic credential.
 */
package com.syratec.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.node.TextNode;
import com.syratec.AuthenticationStrategy;

import java.io.IOException;

public class ClientAuthenticationDeserializer extends JsonDeserializer<AbstractClientAuthentication> {

    @Override
    public AbstractClientAuthentication deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        TreeNode node = jp.readValueAsTree();
        // An absent "strategy" field makes node.get return null and fails with a
        // NullPointerException; a non-text value fails the cast.
        String strategyName = ((TextNode) node.get("strategy")).asText();
        AuthenticationStrategy strategy = AuthenticationStrategy.fromString(strategyName);
        if (strategy == AuthenticationStrategy.MS_AZURE_CERTIFICATE) {
            return jp.getCodec().treeToValue(node, CertificateClientAuthentication.class);
        } else if (strategy == AuthenticationStrategy.BASIC) {
            return jp.getCodec().treeToValue(node, BasicClientAuthentication.class);
        } else {
            throw new IllegalArgumentException("Unuspported strategy: " + strategyName);
        }
    }
}
