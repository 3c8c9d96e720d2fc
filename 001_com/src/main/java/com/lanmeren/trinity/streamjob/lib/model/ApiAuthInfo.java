/*
 * Pairs an authentication record with the relation record that binds it to an API so both travel
 * together; the no-argument constructor leaves both null for setter-based filling, and the
 * two-argument one stores the given references as they are.
 */
package com.lanmeren.trinity.streamjob.lib.model;

import com.lanmeren.trinity.streamjob.db.model.ApiAuthDTO;
import com.lanmeren.trinity.streamjob.db.model.ApiAuthRelationDTO;

/**
 * An authentication of a published API, with the relation that binds it to the API.
 */
public class ApiAuthInfo {

    private ApiAuthDTO auth;
    private ApiAuthRelationDTO relation;

    public ApiAuthInfo() {
    }

    public ApiAuthInfo(ApiAuthDTO auth, ApiAuthRelationDTO relation) {
        this.auth = auth;
        this.relation = relation;
    }

    public ApiAuthDTO getAuth() {
        return auth;
    }

    public void setAuth(ApiAuthDTO auth) {
        this.auth = auth;
    }

    public ApiAuthRelationDTO getRelation() {
        return relation;
    }

    public void setRelation(ApiAuthRelationDTO relation) {
        this.relation = relation;
    }
}
