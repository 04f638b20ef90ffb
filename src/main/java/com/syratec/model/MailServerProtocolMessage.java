/*
 * A plain bean for one message of a mail server protocol: its text, severity, the authentication
 * type it concerns and the Instant window in which it is active. Jackson maps it to and from JSON,
 * except for the id.
 */
package com.syratec.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Instant;

public class MailServerProtocolMessage {

    /**
     * Excluded from JSON in both directions.
     */
    @JsonIgnore
    private Long id;
    private String message;
    private MessageSeverityType messageSeverity;
    private AuthenticationType authenticationType;
    /**
     * Both bounds are Instants, so they carry no zone of their own; either may be null, and
     * nothing in this class relates one to the other.
     */
    private Instant activeFrom;
    private Instant activeTo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public MessageSeverityType getMessageSeverity() {
        return messageSeverity;
    }

    public void setMessageSeverity(MessageSeverityType messageSeverity) {
        this.messageSeverity = messageSeverity;
    }

    public AuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(AuthenticationType authenticationType) {
        this.authenticationType = authenticationType;
    }

    public Instant getActiveFrom() {
        return activeFrom;
    }

    public void setActiveFrom(Instant activeFrom) {
        this.activeFrom = activeFrom;
    }

    public Instant getActiveTo() {
        return activeTo;
    }

    public void setActiveTo(Instant activeTo) {
        this.activeTo = activeTo;
    }
}
