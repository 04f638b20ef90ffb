package com.syratec.model;

import java.io.File;

/**
 * The password stays in the manifest, so there is no file to load or save.
 */
public class BasicClientAuthentication extends AbstractClientAuthentication {

    private String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void load() {
    }

    @Override
    public void save(File targetDirectory, String fileNamePrefix) {
    }
}
