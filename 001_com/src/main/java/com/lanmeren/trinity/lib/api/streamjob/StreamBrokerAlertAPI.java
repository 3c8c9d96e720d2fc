/*
 * Manages broker alerts: it reads them by id, broker, type or a set of filters, pages filtered
 * results, dismisses alerts one at a time or in bulk, and deletes them. Each method opens its own
 * connection, calls StreamBrokerAlertService with it, and closes it through try-with-resources.
 * Paging first counts the matching rows, then derives the page count and offset before fetching
 * that slice. Dismissal reads the stored alert, refuses or skips any already marked dismissed, and
 * stamps the caller's IP and user id from AuthenticationProvider before writing it back.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.StreamBrokerAlertDTO;
import com.lanmeren.trinity.streamjob.service.StreamBrokerAlertService;
import com.lanmeren.trinity.streamjob.service.model.OrderInfo;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.pageable.PageDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamBrokerAlertAPI extends AbstractAPI<StreamBrokerAlertDTO> {

    @Autowired
    private StreamBrokerAlertService brokerAlertService;

    /**
     * Supplies the requesting IP and current user that are recorded when an alert is dismissed.
     */
    @Autowired
    private AuthenticationProvider authenticationProvider;
    
    /**
     * The service result is assigned inside the try and returned after the connection has closed;
     * SQLException is the only checked type these methods need to catch.
     */
    public StreamBrokerAlertDTO get(Integer logid){
        StreamBrokerAlertDTO alertDTO = null;
        try (Connection con = getConnection()) {
            alertDTO = brokerAlertService.getAlert(con, logid);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
        	throw new JCSRuntimeException(e);
        }
        return alertDTO;
    }

    public List<StreamBrokerAlertDTO> getAll(){
        List<StreamBrokerAlertDTO> alertDTOS = null;
        try (Connection con = getConnection()) {
            alertDTOS = brokerAlertService.getAllAlerts(con);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
        return alertDTOS;
    }

    public List<StreamBrokerAlertDTO> getByBroker(String brokeruid){
        List<StreamBrokerAlertDTO> alertDTOS = null;
        try (Connection con = getConnection()) {
            alertDTOS = brokerAlertService.getAlertsByBroker(con, brokeruid);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
        return alertDTOS;
    }

    public List<StreamBrokerAlertDTO> getByType(String alerttype){
        List<StreamBrokerAlertDTO> alertDTOS = null;
        try (Connection con = getConnection()) {
            alertDTOS = brokerAlertService.getAlertsByType(con, alerttype);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
        return alertDTOS;
    }

    /**
     * All five filters go to the service as strings, including the start and end times and the
     * dismiss flag; the service decides how null or empty filters are treated.
     */
    public List<StreamBrokerAlertDTO> getByConditions(String brokeruid, String alerttype, String dismiss, String start, String end){
        List<StreamBrokerAlertDTO> alertDTOS = null;
        try (Connection con = getConnection()) {
            alertDTOS = brokerAlertService.getAlertsByConditions(con, brokeruid, alerttype, dismiss, start, end);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
        return alertDTOS;
    }


    public PageDTO<StreamBrokerAlertDTO> getByConditionsPaging(String brokeruid, String alerttype, String dismiss, String start, String end, List<OrderInfo> orderList, Integer pages, Integer rows){
        // Non-positive page sizes and page numbers are treated as absent, so rows 0 or pages -1
        // behave like null.
        if (rows != null && rows <= 0) {
            rows = null;
        }

        if (pages != null && pages <= 0) {
            pages = null;
        }

        Integer offset = null;
        try (Connection con = getConnection()) {
            PageDTO<StreamBrokerAlertDTO> page = new PageDTO<StreamBrokerAlertDTO>();
            page.setTotalRows(brokerAlertService.getCountByConditions(con, brokeruid, alerttype, dismiss, start, end));
            // With no matching rows, the page is returned at once without a total page count and
            // without a second query.
            if (page.getTotalRows()==0){
                return page;
            }else if(rows!=null){
                // Ceiling division: 25 rows at 10 per page gives (25 + 10 - 1) / 10 = 3 pages.
                page.setTotalPages((page.getTotalRows() + rows - 1) / rows);
            }else{
                // Without a page size, everything fits on one page.
                page.setTotalPages(1);
            }
            // The offset is set only for a page number within range; a page past the last one
            // leaves offset null for the service call.
            if(rows!=null && pages!=null && pages <= page.getTotalPages()){
                // Page 3 with 10 rows gives 3*10-10 = 20, skipping the first two pages.
                offset=pages*rows-rows;
            }
            // Rows and offset may each be null here; the service receives them as they are, along
            // with the sort order.
            page.getList().addAll(brokerAlertService.getAlertsByConditionsPaging(con, brokeruid, alerttype, dismiss, start, end, orderList, rows, offset));
            return page;
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Loads the stored row and copies only comment and dismiss from dto; all other fields of dto
     * are ignored.
     */
    public int update(StreamBrokerAlertDTO dto){
        int rows = 0;
        try (Connection con = getConnection()) {

            // The logid must name an existing alert, because the stored row is used directly.
            StreamBrokerAlertDTO origin = brokerAlertService.getAlert(con, dto.getLogid());
            // "1" marks an alert that is already dismissed
            if("1".equals(origin.getDismiss())){
                // This exception is itself a RuntimeException, so the catch below rewraps it with
                // the same message.
                throw new JCSRuntimeException("This broker alert has already been dismissed.");
            }
            origin.setComment(dto.getComment());
            origin.setDismiss(dto.getDismiss());
            // The audit fields come from the current request, not from dto, so callers cannot set
            // who dismissed the alert.
            origin.setDismissip(authenticationProvider.getFromIp());
            origin.setDismissuser(authenticationProvider.getUser().getUserid());
            origin.setDismisstime(new Date());
            rows = brokerAlertService.updateAlert(con, origin);
            return rows;
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    public int batchUpdate(List<StreamBrokerAlertDTO> dtoList){
        int rows = 0;
        try (Connection con = getConnection()) {
            // One timestamp is taken before the loop, so every alert in the batch records the same
            // dismiss time.
            Date current = new Date();
            List<StreamBrokerAlertDTO> newList = new ArrayList<StreamBrokerAlertDTO>();
            for (StreamBrokerAlertDTO dto : dtoList) {
                StreamBrokerAlertDTO origin = brokerAlertService.getAlert(con, dto.getLogid());
                // Already dismissed alerts are skipped silently here, whereas update rejects them;
                // if every alert is skipped, an empty list still goes to the service.
                if ("1".equals(origin.getDismiss())) {
                    continue;
                }
                origin.setComment(dto.getComment());
                origin.setDismiss(dto.getDismiss());
                origin.setDismissip(authenticationProvider.getFromIp());
                origin.setDismissuser(authenticationProvider.getUser().getUserid());
                origin.setDismisstime(current);
                newList.add(origin);
            }
            // All collected alerts are written in one service call on the same connection used for
            // the reads.
            rows = brokerAlertService.batchUpdate(con, newList);
            return rows;
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Delete methods assign the service's int result inside the try and return it after the
     * connection closes; an exception skips the return.
     */
    public int remove(Integer logid){
        int rows = 0;
        try (Connection con = getConnection()) {
            rows = brokerAlertService.removeAlert(con, logid);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
        return rows;
    }

    public int removeByBroker(String brokeruid){
        int rows = 0;
        try (Connection con = getConnection()) {
            rows = brokerAlertService.removeAlertByBroker(con, brokeruid);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
        return rows;
    }

    /**
     * The start and end times are passed to the service as unparsed strings.
     */
    public int removeByTime(String start, String end){
        int rows = 0;
        try (Connection con = getConnection()) {
            rows = brokerAlertService.removeAlertByTime(con, start, end);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
        return rows;
    }

    /**
     * Takes the same five filters as getByConditions and passes them unchanged to the service's
     * delete.
     */
    public int removeByConditions(String brokeruid, String alerttype, String dismiss, String start, String end){
        int rows = 0;
        try (Connection con = getConnection()) {
            rows = brokerAlertService.removeAlertByConditions(con, brokeruid, alerttype, dismiss, start, end);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
        return rows;
    }

}
