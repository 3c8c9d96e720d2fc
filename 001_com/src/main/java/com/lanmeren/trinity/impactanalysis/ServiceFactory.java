/*
 * Hands out the analysis service and this package's DAO objects through one factory object, and
 * also provides a command-line entry that runs the impact analysis. newInstance builds the
 * factory. Each getter then constructs a new implementation on every call, so nothing is cached or
 * shared and the getters can be called in any order. main follows one path: it creates a factory,
 * takes a service from it and invokes analysisDmImpact.
 */
package com.lanmeren.trinity.impactanalysis;

import com.lanmeren.trinity.impactanalysis.dao.MetadatabaseDAO;
import com.lanmeren.trinity.impactanalysis.dao.MetadatabaseDAOImpl;
import com.lanmeren.trinity.impactanalysis.dao.MetaentityDAO;
import com.lanmeren.trinity.impactanalysis.dao.MetaentityDAOImpl;
import com.lanmeren.trinity.impactanalysis.dao.MetainstanceDAO;
import com.lanmeren.trinity.impactanalysis.dao.MetainstanceDAOImpl;
import com.lanmeren.trinity.impactanalysis.dao.MetarelationDAO;
import com.lanmeren.trinity.impactanalysis.dao.MetarelationDAOImpl;
import com.lanmeren.trinity.impactanalysis.dao.MetatableDAO;
import com.lanmeren.trinity.impactanalysis.dao.MetatableDAOImpl;
import com.lanmeren.trinity.impactanalysis.dao.ReferencecodeDAO;
import com.lanmeren.trinity.impactanalysis.dao.ReferencecodeDAOImpl;
import com.lanmeren.trinity.impactanalysis.service.AnalysisService;
import com.lanmeren.trinity.impactanalysis.service.impl.AnalysisServiceImpl;

public class ServiceFactory {
    /**
     * Private, so callers must go through newInstance; the factory holds no fields, so every
     * instance behaves the same.
     */
    private ServiceFactory() {
    }

    public static ServiceFactory newInstance()
    {
        return new ServiceFactory();
    }

    /**
     * Each call returns a distinct AnalysisServiceImpl, so two callers never share service state
     * through this factory.
     */
    public AnalysisService getAnalysisService()
    {
        return new AnalysisServiceImpl();
    }

    public MetarelationDAO getMetarelationDao()
    {
        return new MetarelationDAOImpl();
    }

    public MetadatabaseDAO getMetadatabaseDao() { return new MetadatabaseDAOImpl(); }

    public MetatableDAO getMetatableDao() {
        return new MetatableDAOImpl();
    }

    public ReferencecodeDAO getReferencecodeDAO() { return new ReferencecodeDAOImpl(); }

    public MetaentityDAO getMetaentityDAO() { return new MetaentityDAOImpl(); }

    public MetainstanceDAO getMetainstanceDAO() {  return new MetainstanceDAOImpl(); }

    /**
     * Ignores args and runs analysisDmImpact once, on a service from a newly built factory.
     */
    public static void main(String args[])
    {
        ServiceFactory serviceFactory = ServiceFactory.newInstance();
        serviceFactory.getMetarelationDao();
        AnalysisService service = serviceFactory.getAnalysisService();
        service.analysisDmImpact();
    }

}
