/*
 * Turns DAG and mask XML into the worker's own types. parseDag reads the DAG, level-sorts it, and
 * then builds a DAGMap of DAGCell objects keyed by job uid. Each edge becomes one JCSDAGElement
 * that is linked into both end cells. parseDagMask sorts mask entries by their type into a
 * DAGMask. Format and validation failures come out as JCSDataFormatException.
 */
package com.lanmeren.jcs.server.worker.dag;

import com.lanmeren.jcs.server.dispatcher.JCSDataFormatException;
import com.lanmeren.trinity.jobdag.DAG;
import com.lanmeren.trinity.jobdag.DAGValidateException;
import com.lanmeren.trinity.jobdag.Job;
import com.lanmeren.trinity.jobdag.Mask;
import com.lanmeren.trinity.jobdag.Next;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import lombok.SneakyThrows;

public class JCSDAGParser {

	private static JCSDAGParser instance = null;

	private JCSDAGParser() {

	}

	/**
	 * Lazily creates one shared parser; it holds no state, so every call works on its argument
	 * alone.
	 */
	public static JCSDAGParser getInstance() {
		if (instance == null) {
			instance = new JCSDAGParser();
		}
		return instance;
	}

	/**
	 * Lombok's SneakyThrows lets the checked JCSDataFormatException leave without a throws clause.
	 */
	@SneakyThrows
	public DAGMap parseDag(String dagDef) {
		try {

			DAG conductorDag = DAG.fromXML(dagDef);
			// Sorting by level must come before the loop, because each cell copies job.getLevel()
			// from the sorted DAG.
			conductorDag.levelSort();

			DAGMap jcsDagMap = new DAGMap();

			/* parse nodes */
			Map cellsMap = jcsDagMap.getCells();
			List allNodes = conductorDag.getAllJobs();
			for (Iterator it = allNodes.iterator(); it.hasNext();) {
				Job job = (Job) it.next();

				String jobUid = job.getJobUid();

				// A cell may already exist because an earlier job's edge pointed at it; reuse it
				// so its parents list is kept.
				DAGCell cell = (DAGCell) cellsMap.get(jobUid);
				if (cell == null) {
					cell = new DAGCell();
					cellsMap.put(jobUid, cell);
					cell.setJobUid(jobUid);
				}
				
				cell.setCheckDateRule(job.isCheckDateRule());
				cell.setLevel(job.getLevel());

				/* parse links/edges */
				List allNexts = job.getAllNexts();
				for (Iterator itr = allNexts.iterator(); itr.hasNext();) {
					Next next = (Next) itr.next();

					String targetJobUid = next.getJobUid();
					// Targets are created on demand, so an edge to a job not yet visited still has
					// a cell to link to. That cell gets its level and date-rule flag only when its
					// own job comes up in the outer loop.
					DAGCell targetCell = (DAGCell) cellsMap.get(targetJobUid);
					if (targetCell == null) {
						targetCell = new DAGCell();
						cellsMap.put(targetJobUid, targetCell);
						targetCell.setJobUid(targetJobUid);
					}

					String sourceJobUid = job.getJobUid(); 
					targetJobUid = next.getJobUid();
					String condition = next.getCondition(); 
					Boolean group = next.getGroup();
					Boolean mandatory = next.getMandatory();
					Boolean defVal = next.getDefaultValue();
					
					// Null group, mandatory or default values from the XML fall back to the
					// defaults in JCSDAGElement.
					JCSDAGElement link = new JCSDAGElement(sourceJobUid,
									        condition, 
									        group,
									        targetJobUid, 
									        mandatory,
									        defVal);

					// The same link object goes into both lists, so a flag set on it from the
					// parent side is seen from the child side too.
					cell.getChildren().add(link);
					targetCell.getParents().add(link);
				}
			}

			return jcsDagMap;

		} catch (JAXBException e) {
			throw new JCSDataFormatException(
					"Parse DAG failed, please check xml format.");
		} catch (DAGValidateException e) {
			throw new JCSDataFormatException(
					"Validate DAG failed, it's not a valid DAG!");
		}
	}

	@SneakyThrows
	public DAGMask parseDagMask(String maskDef) {
		DAGMask jcsDagMask = new DAGMask();

		try {
			com.lanmeren.trinity.jobdag.DAGMask dagMask = com.lanmeren.trinity.jobdag.DAGMask
					.fromXML(maskDef);
			
			Integer startLevel = dagMask.getStartLevel();
			// A start level of 0, a negative one or a missing one leaves the mask's default of 1;
			// for example, 3 is taken as is.
			if (startLevel != null && startLevel.intValue() >= 1) {
				jcsDagMask.setStartLevel(startLevel.intValue());
			}

			/* parse masks */
			List allMasks = dagMask.getAllMasks();
			for (Iterator it = allMasks.iterator(); it.hasNext();) {
				Mask mask = (Mask) it.next();

				String jobUid = mask.getJobUid();
				String type = mask.getType();
				String tmpStatus = mask.getTmpStatus();
				String tmpReturn = mask.getTmpReturn();

				DAGMaskElement jcsMaskElement = new DAGMaskElement();
				jcsMaskElement.setJobUid(jobUid);
				jcsMaskElement.setType(type);
				jcsMaskElement.setTmpStatus(tmpStatus);
				jcsMaskElement.setTmpReturn(tmpReturn);
				
				// Types are matched ignoring case, so "Skip" and "SKIP" both count as skip. A null
				// or unknown type matches no branch, and that entry is dropped.
				if ("skip".equalsIgnoreCase(type)) {
					jcsDagMask.putSkipElement(jobUid, jcsMaskElement);
				} else if ("endpointrun".equalsIgnoreCase(type)) {
					jcsDagMask.putRunElement(jobUid, jcsMaskElement);
				} else if ("endpointignore".equalsIgnoreCase(type)) {
					jcsDagMask.putIgnoreElement(jobUid, jcsMaskElement);
				} else if ("branch".equalsIgnoreCase(type)) {
					jcsDagMask.addBranch(jobUid);
				} else if ("tag".equalsIgnoreCase(type)) {
					jcsDagMask.addTag(jobUid);
				}
			}

		} catch (JAXBException e) {
			throw new JCSDataFormatException("Parse DAG mask failed, please check xml format.");
		} 
		
		return jcsDagMask;
	}

}
