/*
 * Declares a lookup of one Metadatabase record by its uid.
 */
package com.lanmeren.trinity.impactanalysis.dao;

import com.lanmeren.trinity.impactanalysis.vo.Metadatabase;

public abstract interface MetadatabaseDAO {

     public abstract Metadatabase queryMetadatabaseByDBUid(String id);
}
