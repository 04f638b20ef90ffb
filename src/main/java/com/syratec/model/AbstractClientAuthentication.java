package com.syratec.model;

import java.io.File;

/**
 * A client credential of one profile (by clientId) and tenant. Its secret data is loaded from, or
 * saved to, files beside the manifest by the concrete class.
 */
public abstract class AbstractClientAuthentication {

    private String name;
    private String clientId;
    /**
     * The strategy's text as the manifest and the strategy column hold it.
     */
    private String strategy;
    private Long tenantId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public abstract void load() throws Exception;

    public abstract void save(File targetDirectory, String fileNamePrefix) throws Exception;
}
