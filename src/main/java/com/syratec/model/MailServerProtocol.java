/*
 * Describes one protocol on a mail server: its protocol type, a client profile name held as a
 * plain string, and a list of messages about it.
 */
package com.syratec.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class MailServerProtocol {

    /**
     * The id is kept out of JSON, so it is set only through setId and stays null after
     * deserialization.
     */
    @JsonIgnore
    private Long id;
    private MailProtocolType protocol;
    private String oauthClientProfile;
    /**
     * Starts empty rather than null; addMessage appends to this list and getMessages exposes the
     * same list.
     */
    private List<MailServerProtocolMessage> messages = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public MailProtocolType getProtocol() {
        return protocol;
    }

    public void setProtocol(MailProtocolType protocol) {
        this.protocol = protocol;
    }

    public String getOauthClientProfile() {
        return oauthClientProfile;
    }

    public void setOauthClientProfile(String oauthClientProfile) {
        this.oauthClientProfile = oauthClientProfile;
    }

    public List<MailServerProtocolMessage> getMessages() {
        return messages;
    }

    public void addMessage(MailServerProtocolMessage message) {
        this.messages.add(message);
    }
}
