/*
 * Declares export and import of jobs, flows, job DAGs, stream jobs and stream APIs, plus import of
 * resources, with each result returned as a string-keyed map. Imports take an ImportFileDTO. Most
 * exports take a root name plus sets of related names, each paired with a flag for including them.
 */
package com.lanmeren.trinity.lib.uiap;

import com.lanmeren.trinity.web.model.ImportFileDTO;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The parent has the same simple name in another package, so it must be written fully qualified
 * here.
 */
public interface IExportAndImportUtil extends com.lanmeren.trinity.dao.IExportAndImportUtil {
    public Map<String, Object> exportJob(String schedulename, boolean includeJobTask, Set<String> dAGNames, boolean includeDAG, Set<String> workspaceNames, boolean includeWorkspace, boolean includeDcmp);
    
    public Map<String, Object> exportFlow(String flowId, boolean includeFlowTask, Set<String> streamJobNames, boolean includeStreamJob, Set<String> streamApiNames, boolean includeStreamApi);
    
    public Map<String, Object> exportJobDAG(String jobDAGName, boolean includeJobDAGTask, Set<String> flowIds, boolean includeFlow, Set<String> streamJobNames, boolean includeStreamJob);
    
    /**
     * replace is a boxed Boolean, so callers can pass null. Whatever null means is decided by the
     * implementation.
     */
    public Map<String, Object> importJob(ImportFileDTO importFile, Boolean replace);
    
    public Map<String, Object> importFlow(ImportFileDTO importFile, Boolean replace);
    
    public Map<String, Object> importJobDAG(ImportFileDTO importFile, Boolean replace);
    
    public Map<String, Object> importStreamJob(ImportFileDTO importFile, Boolean replace);
    
    public Map<String, Object> importStreamApi(ImportFileDTO importFile, Boolean replace);
    
    public Map<String, Object> importResource(ImportFileDTO importFile);
    
    public List<ImportFileDTO> sortJobByDependencyAndStream(List<ImportFileDTO> jobFiles);
    
    public Map<String, Object> exportStreamJob(String streamJobName, boolean includeDCMP);
    
    public Map<String, Object> exportStreamApi(String streamApiName);
}
