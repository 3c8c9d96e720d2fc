/*
 * Declares a lookup of one Metainstance by a uid.
 */
package com.lanmeren.trinity.impactanalysis.dao;

import com.lanmeren.trinity.impactanalysis.vo.Metainstance;

public abstract interface MetainstanceDAO {

    public abstract Metainstance queryMetainstanceByDBUid(String id);
}
