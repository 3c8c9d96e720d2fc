/*
 * Service-layer facade for stream system alerts. Each method opens a connection from
 * getConnection, delegates to StreamSystemAlertService, and rethrows runtime failures as
 * JCSRuntimeException with their message and SQLException as its cause. Paged results are built
 * from a count query followed by a page query. Dismissing updates the stored record: only the
 * comment and dismiss flag come from the submitted DTO, while user, IP and time come from
 * AuthenticationProvider and the clock.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.StreamSystemAlertDTO;
import com.lanmeren.trinity.streamjob.service.StreamSystemAlertService;
import com.lanmeren.trinity.streamjob.service.model.OrderInfo;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.pageable.PageDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamSystemAlertAPI extends AbstractAPI<StreamSystemAlertDTO>{

	@Autowired
	private StreamSystemAlertService sysAlertService;
	@Autowired
	private AuthenticationProvider authenticationProvider;
	
	public StreamSystemAlertDTO get(Integer logid) {
		try (Connection con = getConnection()) {
			return sysAlertService.get(con, logid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public List<StreamSystemAlertDTO> getAll() {
		try (Connection con = getConnection()) {
			return sysAlertService.getAll(con);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public List<StreamSystemAlertDTO> getByConditions(String module, String ip, String alerttype, String dismiss, 
			String start, String end) {
		try (Connection con = getConnection()) {
			return sysAlertService.getByConditions(con, module, ip, alerttype, dismiss, start, end);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * Returns one page of alerts plus totals; non-positive rows or pages are treated as absent
	 * (null).
	 */
	public PageDTO<StreamSystemAlertDTO> getByConditionsPaging(String module, String ip, String alerttype, String dismiss, 
			String start, String end, List<OrderInfo> orderList, Integer pages, Integer rows){
		
		rows = rows != null && rows <= 0 ? null:rows;
		pages = pages != null && pages <= 0 ? null:pages;
		try (Connection con = getConnection()) {
			PageDTO<StreamSystemAlertDTO> page = new PageDTO<>();
			// The count runs first; with zero matches the page is returned empty with zero pages,
			// and the list query is skipped.
			page.setTotalRows(sysAlertService.getCountByConditions(con, module, ip, alerttype, dismiss, start, end));
			if(page.getTotalRows() == 0) {
				page.setTotalPages(0);
				return page;
			}
			
			if (rows != null) {
				// Ceiling division: 45 matches at 20 rows gives (45 + 19) / 20 = 3 pages; without
				// a page size, everything counts as one page.
				page.setTotalPages((page.getTotalRows() + rows - 1) / rows);
			}else {
				page.setTotalPages(1);
			}
			Integer offset = null;
			// An offset is computed only for a page within range: page 3 of 20 rows gives 3 * 20 -
			// 20 = 40. A missing page, or one past the last page, leaves offset null, and rows and
			// the null offset are passed on as they are.
			if (rows != null && pages != null && pages <= page.getTotalPages()) {
				offset = pages * rows - rows;
			}
			page.getList().addAll(sysAlertService.getByConditionsPaging(con, module, ip, alerttype, dismiss, start, end, orderList, rows, offset));
			return page;
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public List<String> getExistingModules() {
		try (Connection con = getConnection()) {
			return sysAlertService.getExistingModules(con);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public int create(StreamSystemAlertDTO dto) {
		try (Connection con = getConnection()) {
			return sysAlertService.create(con, dto);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public int batchCreate(Set<StreamSystemAlertDTO> dtos) {
		try (Connection con = getConnection()) {
			return sysAlertService.batchCreate(con, dtos);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public int update(StreamSystemAlertDTO dto) {
		try (Connection con = getConnection()) {
			// A missing alert, or one already dismissed ("1"), is refused before anything is
			// changed.
			StreamSystemAlertDTO origin = sysAlertService.get(con, dto.getLogid());
			if(null == origin) {
				throw new JCSRuntimeException("System alert is not existed.");
			}
			if("1".equals(origin.getDismiss())) {
				throw new JCSRuntimeException("This system alert has already been dismissed.");
			}
			origin.setComment(dto.getComment());
			origin.setDismiss(dto.getDismiss());
			origin.setDismissip(authenticationProvider.getFromIp());
			origin.setDismissuser(authenticationProvider.getUser().getUserid());
			origin.setDismisstime(new Date());
			return sysAlertService.update(con,origin);
		} catch (RuntimeException re) {
			// The JCSRuntimeException thrown above also lands here and is rethrown with the same
			// message.
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * Batch form of update that skips missing or already dismissed alerts instead of failing, and
	 * stamps every changed alert with one shared time. If nothing qualifies, the empty set is
	 * still passed to batchUpdate.
	 */
	public int batchUpdate(Set<StreamSystemAlertDTO> dtoSet) {
		try (Connection con = getConnection()) {
			Date current = new Date();
			StreamSystemAlertDTO origin = null;
			
			Set<StreamSystemAlertDTO> newSet = new HashSet<>();
			for(StreamSystemAlertDTO dto : dtoSet) {
				origin = sysAlertService.get(con, dto.getLogid());
				if(null == origin || "1".equals(origin.getDismiss())) {
					continue;
				}
				origin.setComment(dto.getComment());
				origin.setDismiss(dto.getDismiss());
				origin.setDismissip(authenticationProvider.getFromIp());
				origin.setDismissuser(authenticationProvider.getUser().getUserid());
				origin.setDismisstime(current);
				newSet.add(origin);
			}
			return sysAlertService.batchUpdate(con, newSet);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public int remove(Integer logid) {
		try (Connection con = getConnection()) {
			return sysAlertService.delete(con, logid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public int batchRemove(Set<Integer> logids) {
		try (Connection con = getConnection()) {
			return sysAlertService.batchDelete(con, logids);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public int removeByCondition(String module, String ip, String alerttype, String dismiss, String start, String end) {
		try(Connection con = getConnection()){
			return sysAlertService.deleteByConditions(con, module, ip, alerttype, dismiss, start, end);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
}
