/*
 * Declares list lookups of Metatable by table name or table uid, and of Metatablelayout by a uid.
 */
package com.lanmeren.trinity.impactanalysis.dao;

import com.lanmeren.trinity.impactanalysis.vo.Metatable;
import com.lanmeren.trinity.impactanalysis.vo.Metatablelayout;

import java.util.List;

public abstract interface MetatableDAO {

    public abstract List<Metatable> queryMetatableByTableName(String id);

    public abstract List<Metatablelayout> queryMetatablelayoutByUid(String id);

    public abstract List<Metatable> queryMetatableByTableUid(String id);
}
