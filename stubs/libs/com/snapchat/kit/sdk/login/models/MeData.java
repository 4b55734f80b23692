// Stand-in for com.snapchat.kit.sdk.login.models.MeData (Snap Kit, not served by any registry): the signed-in user's external id.
package com.snapchat.kit.sdk.login.models;

public class MeData {
    private final String externalId;

    public MeData(String externalId) {
        this.externalId = externalId;
    }

    public String getExternalId() {
        return externalId;
    }
}
