/*
 * Collects client profiles in insertion order; getProfiles returns the live list rather than a
 * copy.
 */
package com.syratec.model;

import java.util.ArrayList;
import java.util.List;

public class ClientProfiles {

    private List<ClientProfile> profiles = new ArrayList<>();

    public void addClientProfile(ClientProfile profile) {
        this.profiles.add(profile);
    }

    public List<ClientProfile> getProfiles() {
        return profiles;
    }
}
