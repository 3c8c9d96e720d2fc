/*
 * Turns the delimited text reported by agents into ResourceVO objects keyed by agent uid.
 * parseDataResource and parseDataProcess both split the payload into one segment per agent,
 * matched to agentUids by position. They hand each segment to the private disk, CPU, memory or
 * process parsers, which split entries on ':::' and fields on '!@=' or '///'. The only state
 * shared between calls is the DecimalFormat used for process memory.
 */
package com.lanmeren.trinity.lib.resourcemonitor;

import com.lanmeren.trinity.lib.resourcemonitor.vo.CpuVO;
import com.lanmeren.trinity.lib.resourcemonitor.vo.DiskVO;
import com.lanmeren.trinity.lib.resourcemonitor.vo.MemoryVO;
import com.lanmeren.trinity.lib.resourcemonitor.vo.ProcessVO;
import com.lanmeren.trinity.lib.resourcemonitor.vo.ResourceVO;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ResourceMonitorUtil {
	
	public static final String RESOURCEMONITOR = "ResourceMonitor";
	public static final String PROCESSMONITOR = "ProcessMonitor";
	public static final String LEFT_DIAGONAL = "///";
	
	private static final String DEVICE = "=Device=";
	private static final String AGENT_RESOURCE  = "=Agent_Resource=";
	private static final String DISK_SPLIT  = "!@=";
	private static final String POINT  = ":::";
	
	/**
	 * DecimalFormat is not thread-safe, and this one instance is shared by every call on the
	 * component, so processFunction locks it while formatting.
	 */
	private DecimalFormat df = new DecimalFormat("0.00");
	
	/**
	 * Segment i of data belongs to agentUids[i]; data must hold at least as many '=Device='
	 * segments as there are uids, or indexing throws ArrayIndexOutOfBoundsException. A segment
	 * that is literally "null" or "none" maps its uid to null. The LinkedHashMap keeps uid order,
	 * and a repeated uid overwrites its earlier value.
	 */
	public Map<String,ResourceVO> parseDataResource(String[] agentUids , String data) {
		Map<String,ResourceVO> ret = new LinkedHashMap<String,ResourceVO>();
		String[] targetDatas = data.split(DEVICE);
		for(int i = 0 ; i < agentUids.length ; i++) {
			if(!targetDatas[i].equals("null") && !targetDatas[i].equals("none")) {
				ResourceVO vo = new ResourceVO();
				// A device segment must split into at least three '=Agent_Resource=' parts, in the
				// order disks, CPU, memory.
				String[] resource = targetDatas[i].split(AGENT_RESOURCE);
				vo.setDisks(diskFunction(resource[0]));
				vo.setCpu(cpuFunction(resource[1]));
				vo.setMemory(memoryFunction(resource[2]));
				vo.setUid(agentUids[i]);
				ret.put(agentUids[i], vo);
			} else {
				ret.put(agentUids[i], null);
			}
		}
		return ret;
	}
	
	public Map<String,ResourceVO> parseDataProcess(String[] agentUids , String data) {
		Map<String,ResourceVO> ret = new LinkedHashMap<String,ResourceVO>();
		String[] targetDatas = data.split(DEVICE);
		for(int i = 0 ; i < agentUids.length ; i++) {
			if(!targetDatas[i].equals("null") && !targetDatas[i].equals("none")) {
				ResourceVO vo = new ResourceVO();
				vo.setProcessList(processFunction(targetDatas[i]));
				vo.setUid(agentUids[i]);
				ret.put(agentUids[i], vo);
			} else {
				ret.put(agentUids[i], null);
			}
		}
		return ret;
	}
	
	private List<DiskVO> diskFunction(String diskStr) {
		List<DiskVO> list = new LinkedList<DiskVO>();
		String[] eachAgentResource = diskStr.split(POINT);
		// The loop stops one short of the array, so the last ':::' piece is never parsed; for
		// "a:::b:::c" only a and b are read.
		for(int i = 0 ; i < eachAgentResource.length - 1 ; i++) {
			String[] diskDetail = eachAgentResource[i].split(DISK_SPLIT);
			// name, total, used, avail, percent, type
			if(diskDetail.length >= 6) {
				DiskVO vo = new DiskVO();
				Long used = Long.parseLong(diskDetail[2]);
				Long avail = Long.parseLong(diskDetail[3]);
				int usedP = Integer.parseInt(diskDetail[4]);
				vo.setFileSystemName(diskDetail[0]);
				// Sizes are divided by 1024 with long division and suffixed, e.g. 2097152 becomes
				// "2048 MB" and 1500 becomes "1 MB".
				vo.setTotalSize(Long.parseLong(diskDetail[1])/1024+" MB");
				vo.setUsageSize(used/1024+" MB");
				vo.setAvailSize(avail/1024+" MB");
				vo.setPercent(usedP + " %");
				vo.setType(diskDetail[5]);
				list.add(vo);
			}
		}
		return list;
	}
	
	private CpuVO cpuFunction(String cpuStr) {
		CpuVO vo = new CpuVO();
		String[] eachAgentResource = cpuStr.split(POINT);
		for(int i = 0 ; i < eachAgentResource.length - 1 ; i++) {
			String[] cpuDetail = eachAgentResource[i].split(LEFT_DIAGONAL);
			// Only an entry whose first field is exactly "Total" is kept. If several match, the
			// last one wins; if none match, the CpuVO is returned unfilled.
			if(cpuDetail[0].equals("Total")) {
				int usedP = Integer.parseInt(cpuDetail[1]);
				vo.setName(cpuDetail[0]);
				vo.setPercent(usedP);
			}
		}
		return vo;
	}
	
	private MemoryVO memoryFunction(String memStr) {
		MemoryVO vo = new MemoryVO();
		String[] eachAgentResource = memStr.split(POINT);
		// Every entry overwrites the same MemoryVO, so only the last parsed entry survives.
		for(int i = 0 ; i < eachAgentResource.length - 1 ; i++) {
			String[] memDetail = eachAgentResource[i].split(LEFT_DIAGONAL);
			Long used = Long.parseLong(memDetail[1]);
			Long avail = Long.parseLong(memDetail[2]);
			int usedP = Integer.parseInt(memDetail[3]);
			vo.setTotalSize(Long.parseLong(memDetail[0])/1024);
			vo.setUsageSize(used/1024);
			vo.setAvailsize(avail/1024);
			vo.setPercent(usedP);
		}
		return vo;
	}
	
	private List<ProcessVO> processFunction(String processStr) {
		List<ProcessVO> ret = new ArrayList<ProcessVO>();
		String[] eachAgentResource = processStr.split(POINT);
		
		for(int i = 0 ; i < eachAgentResource.length - 1 ; i++) {
			// Fields by position are uid, start time, memory in bytes, status, name, parent uid
			// and step uid; fewer than seven throws ArrayIndexOutOfBoundsException.
			String[] processDetail = eachAgentResource[i].split(LEFT_DIAGONAL);
			ProcessVO vo = new ProcessVO();
			Long startTime = Long.parseLong(processDetail[1]);
			Long usageMemory = Long.parseLong(processDetail[2]);
			vo.setProcessUid(processDetail[0]);
			vo.setStartTime(startTime);
			String usage;
			synchronized (df) {
				// Bytes become megabytes as a float with two decimals, e.g. 1572864 / 1024 / 1024
				// = 1.5, formatted as "1.50".
				usage = df.format(usageMemory/1024F/1024F);
			}
			vo.setUsageMemory(usage + " MB");
			vo.setProcessName(processDetail[4]);
			vo.setParentUid(processDetail[5]);
			vo.setStatus(processDetail[3]);
			vo.setStepUid(processDetail[6]);
			ret.add(vo);
		}
		
		return ret;
	}
	
	
}
