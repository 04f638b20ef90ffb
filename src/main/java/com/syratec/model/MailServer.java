/*
 * Plain bean for one mail server: its name, host, tenant and a growing list of protocols, plus a
 * database id that Jackson leaves out of JSON.
 */
package com.syratec.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class MailServer {

    /**
     * Jackson skips this field both when writing and when reading JSON, so a server built from
     * JSON has a null id until setId is called.
     */
    @JsonIgnore
    private Long id;
    private String name;
    private String host;
    private Long tenantId;
    /**
     * Starts empty and is never null. addProtocol appends to it, and getProtocols returns this
     * same live list.
     */
    private List<MailServerProtocol> protocols = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public List<MailServerProtocol> getProtocols() {
        return protocols;
    }

    public void addProtocol(MailServerProtocol protocol) {
        this.protocols.add(protocol);
    }
}
