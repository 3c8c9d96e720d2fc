/*
 * Implements the access-session operations over JPA, using the EntityManagerFactory given to the
 * constructor and the inherited helpers for user lookup, create, update, delete and readAll.
 * Single-session operations go through readAccessSessionsPO. It resolves the user, finds the row
 * by useruid and jti in a short-lived EntityManager, and throws when nothing matches. The two bulk
 * operations each open their own EntityManager, load the matching rows, change them in one
 * transaction and report how many rows they touched. The list of active sessions is filtered in
 * memory after readAll loads every row.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.ACV;
import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.JpaDaoImpl;
import com.lanmeren.ac.dto.AccessSessionsDto;
import com.lanmeren.ac.po.trinity.AccessSessionsPO;
import com.lanmeren.ac.po.trinity.TrinityUserPO;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

/**
 * Access token session JPA DAO class.
 *
 */
@ACV(version = 4)
public class ACAccessSessionsJpaDaoImpl extends JpaDaoImpl implements ACAccessSessionsDao{
    public ACAccessSessionsJpaDaoImpl(EntityManagerFactory factory) {
        super(factory);
    }

    /**
     * The EntityManager is closed before returning, so the returned entity is detached; changes to
     * it reach the table only through helpers such as update or delete. If several rows share the
     * pair, only the first is used. No match throws AuthenticationDataException wrapping an
     * SQLException.
     */
    private AccessSessionsPO readAccessSessionsPO(String userid, String jti) throws AuthenticationDataException {
        // Sessions are keyed by the useruid of this user record, not by the userid passed in.
        TrinityUserPO user = selectUserRecord(userid);
        
        EntityManager em = factory.createEntityManager();
        
        try {
            CriteriaBuilder builder = em.getCriteriaBuilder();

            CriteriaQuery<AccessSessionsPO> query = builder.createQuery(AccessSessionsPO.class);
            Root<AccessSessionsPO> root = query.from(AccessSessionsPO.class); 
            query.select(root);

            query.where(builder.and(
                    builder.equal(root.get("useruid"), user.getUseruid()), 
                    builder.equal(root.get("jti"), jti)
            ));
            
            TypedQuery<AccessSessionsPO> typedQuery = em.createQuery(query);
            List<AccessSessionsPO> resultList = typedQuery.getResultList();
            
            if (!resultList.isEmpty()) {
                return resultList.get(0);
            }
        }finally {
            em.close();
        }

        throw new AuthenticationDataException(new SQLException("access session is not exist."));
    }
    
    @Override
    public AccessSessionsDto getAccessSessions(String userid, String jti) throws AuthenticationDataException {
        // build() converts the entity to a DTO; the not-found case propagates as the exception
        // from readAccessSessionsPO.
        return readAccessSessionsPO(userid, jti).build();
    }
    
    @Override
    public int insertAccessSessions(String userid, String jti, String accessToken) throws AuthenticationDataException {
        // Reports 1 once create returns. The new row starts unrevoked, with the current time as
        // its update time.
        TrinityUserPO user = selectUserRecord(userid);
        
        AccessSessionsPO po = new AccessSessionsPO();
        po.setUseruid(user.getUseruid());
        po.setJti(jti);
        po.setRevoked((short)0);
        po.setAccesstoken(accessToken);
        po.setUpdatets(new Timestamp(System.currentTimeMillis()));
        create(po);
        
        return 1;
    }
    
    @Override
    public int revokeAccessSessions(String userid, String jti) throws AuthenticationDataException {
        // Any AuthenticationDataException from the lookup, including the not-found case, is turned
        // into a count of 0 instead of being rethrown.
        try {
            AccessSessionsPO po = readAccessSessionsPO(userid, jti);
            po.setRevoked((short)1);
            po.setUpdatets(new Timestamp(System.currentTimeMillis()));
            update(po);
            return 1;
        }catch (AuthenticationDataException ex) {
            return 0;
        }
    }

    @Override
    public int deleteAccessSessions(String userid, String jti) throws AuthenticationDataException {
        // A missing session reaches the caller as the exception thrown by readAccessSessionsPO.
        AccessSessionsPO po = readAccessSessionsPO(userid, jti);
        
        if (null == po) {
            return 0;
        }

        delete(po);
        return 1;
    }
    
    @Override
    public int deleteAllRevokedAccessSessions() throws AuthenticationDataException {
        EntityManager em = null;
        try {
            em = factory.createEntityManager();

            CriteriaBuilder builder = em.getCriteriaBuilder();

            CriteriaQuery<AccessSessionsPO> query = builder.createQuery(AccessSessionsPO.class);
            Root<AccessSessionsPO> root = query.from(AccessSessionsPO.class); 
            query.select(root);

            query.where(builder.equal(root.get("revoked"), (short)1));

            TypedQuery<AccessSessionsPO> typedQuery = em.createQuery(query);
            List<AccessSessionsPO> resultList = typedQuery.getResultList();
            
            AtomicInteger result = new AtomicInteger();
            // The rows were loaded by this same EntityManager, so merge returns the managed
            // instance that remove needs. The count rises once per removed row and is returned
            // only after commit succeeds.
            EntityTransaction entityTransaction = em.getTransaction();
            entityTransaction.begin();
            for (AccessSessionsPO po : resultList) {
                em.remove(em.merge(po));
                result.incrementAndGet();
            }
            entityTransaction.commit();
            
            return result.get();
        } finally {
            // If commit was not reached, the still-active transaction is rolled back before the
            // EntityManager is closed, so a failure part-way removes nothing.
            if (null != em && em.isOpen()) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                em.close();
            }
        }
    }
    
    @Override
    public int revokeAllAccessSessions(long updatets) throws AuthenticationDataException {
        EntityManager em = null;
        try {
            em = factory.createEntityManager();

            CriteriaBuilder builder = em.getCriteriaBuilder();

            CriteriaQuery<AccessSessionsPO> query = builder.createQuery(AccessSessionsPO.class);
            Root<AccessSessionsPO> root = query.from(AccessSessionsPO.class); 
            query.select(root);

            // The only condition is the cutoff, so rows already revoked but updated at or before
            // it are also selected and counted. updatets itself is not changed.
            query.where(builder.lessThanOrEqualTo(root.get("updatets"), new Timestamp(updatets)));

            TypedQuery<AccessSessionsPO> typedQuery = em.createQuery(query);
            List<AccessSessionsPO> resultList = typedQuery.getResultList();
            
            AtomicInteger result = new AtomicInteger();
            EntityTransaction entityTransaction = em.getTransaction();
            entityTransaction.begin();
            for (AccessSessionsPO po : resultList) {
                po.setRevoked((short)1);
                // merge writes the changed flag inside the open transaction, and the count
                // returned is the number of matched rows.
                em.merge(po);
                result.incrementAndGet();
            }
            entityTransaction.commit();
            
            return result.get();
        } finally {
            if (null != em && em.isOpen()) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                em.close();
            }
        }
    }

    @Override
    public List<AccessSessionsDto> getAccessSessions() {
        // readAll loads every session and the revoked == 0 filter runs in memory, so the cost
        // grows with all rows, revoked ones included.
        return readAll(AccessSessionsPO.class).stream().filter(po -> po.getRevoked() == 0).map(AccessSessionsPO::build).collect(Collectors.toList());
    }
}
