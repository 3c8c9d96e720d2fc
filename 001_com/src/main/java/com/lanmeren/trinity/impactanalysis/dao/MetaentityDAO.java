/*
 * Declares list lookups of Metaentity by table name or table uid, and of Metaattribute by a uid.
 */
package com.lanmeren.trinity.impactanalysis.dao;

import com.lanmeren.trinity.impactanalysis.vo.Metaattribute;
import com.lanmeren.trinity.impactanalysis.vo.Metaentity;

import java.util.List;

public abstract interface MetaentityDAO {

    public abstract List<Metaentity> queryMetaentityByTableName(String id);

    public abstract List<Metaattribute> queryMetaattribuateByUid(String id);

    public abstract List<Metaentity> queryMetaentityByTableUid(String id);
}
