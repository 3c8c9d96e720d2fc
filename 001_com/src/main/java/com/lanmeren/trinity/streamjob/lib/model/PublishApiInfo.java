package com.lanmeren.trinity.streamjob.lib.model;

import com.lanmeren.trinity.streamjob.db.model.ApiDTO;

/**
 * What is published to a broker for one API: its definition and its active authentications.
 */
public class PublishApiInfo {

    private ApiDTO api;
    private ApiAuthInfo[] auths;

    public PublishApiInfo() {
    }

    public PublishApiInfo(ApiDTO api, ApiAuthInfo[] auths) {
        this.api = api;
        this.auths = auths;
    }

    public ApiDTO getApi() {
        return api;
    }

    public void setApi(ApiDTO api) {
        this.api = api;
    }

    public ApiAuthInfo[] getAuths() {
        return auths;
    }

    public void setAuths(ApiAuthInfo[] auths) {
        this.auths = auths;
    }
}
