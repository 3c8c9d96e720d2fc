/*
 * JPA-backed factory that hands the EntityManagerFactory from its constructor to every DAO it
 * builds. The version is read with a criteria query on DisConfigPO, using the same module and
 * config-name filter as the JDBC path, and initializeDao applies the same split at version 2 with
 * JPA implementations. The constructor runs init, so the factory field must be set before that
 * call.
 */
package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.dao.trinity.ACAccessDetailsJpaDaoImpl;
import com.lanmeren.ac.dao.trinity.ACAccessSessionsJpaDaoImpl;
import com.lanmeren.ac.dao.trinity.ACAccountCredentialsJpaDaoImpl;
import com.lanmeren.ac.dao.trinity.ACCredentialsBlackListJpaDaoImpl;
import com.lanmeren.ac.dao.trinity.TrinityAuditingJpaDaoImpl;
import com.lanmeren.ac.dao.trinity.TrinityConfigJpaDaoImpl;
import com.lanmeren.ac.dao.trinity.TrinityConfigJpaDaoImplV2;
import com.lanmeren.ac.dao.trinity.TrinityUserJpaDaoImpl;
import com.lanmeren.ac.dao.trinity.TrinityUserPwdJpaDaoImpl;
import com.lanmeren.ac.po.trinity.DisConfigPO;
import com.lanmeren.ac.util.CommonUtils;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

/**
 * DAO factory for Jpa DAO.
 *
 */
public class JpaDaoFactoryImpl extends DaoFactory {
    protected EntityManagerFactory factory;

    public JpaDaoFactoryImpl(EntityManagerFactory factory) {
        this.factory = factory;
        this.init();
    }

    @Override
    protected int getSupportVersion() throws AuthenticationDataException {
        // Opens its own EntityManager and closes it in the finally block, on every return and on
        // any exception.
        final EntityManager em = this.factory.createEntityManager();
        try {
            final CriteriaBuilder builder = em.getCriteriaBuilder();
            final CriteriaQuery<DisConfigPO> query = builder.createQuery(DisConfigPO.class);
            final Root<DisConfigPO> root = query.from(DisConfigPO.class);
            query.select(root);
            // Filters on module "ac" and the AUTHC_VERSION config name, the same pair the JDBC
            // query binds.
            query.where(builder.and(
                    builder.equal(root.get("module"), "ac"),
                    builder.equal(root.get("configname"), ConfigSettings.AUTHC_VERSION.getName())));

            final TypedQuery<DisConfigPO> typed = em.createQuery(query);
            final List<DisConfigPO> list = typed.getResultList();
            // No matching row means version 0, which selects the older DAOs.
            if (list.isEmpty()) {
                return 0;
            }

            // Only the first row is used; it must carry the AUTHC_VERSION name and a non-null
            // numeric value, or 0 is returned, so a value "2" gives 2 and a null value gives 0.
            final DisConfigPO po = list.get(0);
            if (!ConfigSettings.AUTHC_VERSION.getName().equals(po.getConfigname())
                    || null == po.getValue()
                    || !CommonUtils.isNumeric(po.getValue())) {
                return 0;
            }

            return Integer.parseInt(po.getValue());
        } finally {
            em.close();
        }
    }

    @Override
    protected void initializeDao(int version) {
        // As in the JDBC factory, audit and user DAOs are version-independent; version 2 and up
        // also assigns access details, black list and sessions DAOs, while lower versions leave
        // those fields unset, so their getters fall back to the no-op implementations.
        this.auditLogDao = new TrinityAuditingJpaDaoImpl(this.factory);
        this.userDao = new TrinityUserJpaDaoImpl(this.factory);

        if (version >= 2) {
            this.configDao = new TrinityConfigJpaDaoImplV2(this.factory);
            this.credentialsDao = new ACAccountCredentialsJpaDaoImpl(this.factory);
            this.accessDetailsDao = new ACAccessDetailsJpaDaoImpl(this.factory);
            this.blackListDao = new ACCredentialsBlackListJpaDaoImpl(this.factory);
            this.accessSessionsDao = new ACAccessSessionsJpaDaoImpl(this.factory);
        } else {
            this.configDao = new TrinityConfigJpaDaoImpl(this.factory);
            this.credentialsDao = new TrinityUserPwdJpaDaoImpl(this.factory);
        }
    }
}
