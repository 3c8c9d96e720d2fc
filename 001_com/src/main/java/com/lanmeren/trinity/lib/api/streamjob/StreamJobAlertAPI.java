/*
 * Exposes stream job alert records as a Spring service by pairing a short-lived database
 * connection with StreamJobAlertService. Each public method takes a connection from the inherited
 * getConnection, passes it to the service, and lets try-with-resources close it whether the call
 * returns or throws. Runtime failures are rethrown as JCSRuntimeException carrying only their
 * message, and SQLException is wrapped whole. Paged search counts matches first and then derives
 * the page total and row offset before fetching the slice. Dismissal updates reload the stored
 * alert, refuse or skip alerts whose dismiss flag is already "1", and stamp the caller's IP, user
 * id and time before writing.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.StreamJobAlertDTO;
import com.lanmeren.trinity.streamjob.service.StreamJobAlertService;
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
public class StreamJobAlertAPI extends AbstractAPI<StreamJobAlertDTO> {
    /**
     * Performs every query and write; this class supplies only the connection and the exception
     * translation.
     */
    @Autowired
    private StreamJobAlertService jobAlertService;

    /**
     * Source of the requesting IP and user id that update and batchUpdate record on a dismissed
     * alert.
     */
    @Autowired
    private AuthenticationProvider authenticationProvider;

    /**
     * Returns the alert for this logid as the service builds it; the connection is already closed
     * when the caller receives it.
     */
    public StreamJobAlertDTO get(Integer logid) {
        try (Connection con = getConnection()) {
            return jobAlertService.getAlert(con, logid);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Returns every alert in one service call with no paging, so the result size depends on the
     * table size.
     */
    public List<StreamJobAlertDTO> getAll() {
        try (Connection con = getConnection()) {
            return jobAlertService.getAllAlerts(con);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Filters by job uid only; see getByJobAndBroker for the combined filter.
     */
    public List<StreamJobAlertDTO> getByjob(String jobuid) {
        try (Connection con = getConnection()) {
            return jobAlertService.getAlertsByJob(con, jobuid);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    public List<StreamJobAlertDTO> getByBroker(String brokeruid) {
        try (Connection con = getConnection()) {
            return jobAlertService.getAlertsByBroker(con, brokeruid);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Both uids go to a single service query rather than intersecting the results of the two
     * single-key lookups.
     */
    public List<StreamJobAlertDTO> getByJobAndBroker(String jobuid, String brokeruid) {
        try (Connection con = getConnection()) {
            return jobAlertService.getAlertsByJobAndBroker(con, jobuid, brokeruid);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    public List<StreamJobAlertDTO> getByType(String alerttype) {
        try (Connection con = getConnection()) {
            return jobAlertService.getAlertsByType(con, alerttype);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * All six filters are passed through as raw strings; this method does not parse dismiss or the
     * start and end bounds.
     */
    public List<StreamJobAlertDTO> getByConditions(String jobuid, String brokeruid,
                                                   String alerttype, String dismiss, String start, String end) {
        try (Connection con = getConnection()) {
            return jobAlertService.getAlertsByConditions(con,
                    jobuid, brokeruid, alerttype, dismiss, start, end);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Builds one page of filtered alerts: pages is a 1-based page number and rows is the page
     * size, and both may be null.
     */
    public PageDTO<StreamJobAlertDTO> getByConditionsPaging(String jobuid, String brokeruid,
                                                            String alerttype, String dismiss,
                                                            String start, String end,
                                                            List<OrderInfo> orderList, Integer pages, Integer rows) {
        // A size or page number of zero or less counts as not given; for example rows = 0 becomes
        // null, which later yields a single page.
        rows = (rows != null && rows <= 0) ? null : rows;
        pages = (pages != null && pages <= 0) ? null : pages;
        try (Connection con = getConnection()) {
            PageDTO<StreamJobAlertDTO> page = new PageDTO<>();
            // The count uses the same six filters as the slice query, so totalRows matches the
            // list that is paged.
            page.setTotalRows(
                    jobAlertService.getCountByConditions(con,
                            jobuid, brokeruid, alerttype, dismiss, start, end));

            // With no matches the second query is skipped and the page returns holding only the
            // zero total.
            if (page.getTotalRows() == 0) {
                return page;
            }

            if (rows != null) {
                // Ceiling division: 45 matches with rows = 20 gives (45 + 19) / 20 = 3 pages.
                page.setTotalPages((page.getTotalRows() + rows - 1) / rows);
            } else {
                page.setTotalPages(1);
            }

            // The offset stays null when no page is given or the requested page is past the last
            // one, and the service receives that null.
            Integer offset = null;
            if (rows != null && pages != null && pages <= page.getTotalPages()) {
                // Equal to (pages - 1) * rows; page 3 with rows = 20 skips 40 rows.
                offset = pages * rows - rows;
            }

            // rows is passed as the limit, even when the offset is null because the page number is
            // out of range.
            page.getList().addAll(
                    jobAlertService.getAlertsByConditionsPaging(con,
                            jobuid, brokeruid, alerttype, dismiss, start, end,
                            orderList, rows, offset));
            return page;
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Returns whatever int the service's createAlert produces.
     */
    public int create(StreamJobAlertDTO dto) {
        try (Connection con = getConnection()) {
            return jobAlertService.createAlert(con, dto);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * The whole list is written through one connection in one service call.
     */
    public int batchCreate(List<StreamJobAlertDTO> dtoList) {
        try (Connection con = getConnection()) {
            return jobAlertService.batchCreate(con, dtoList);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Only the comment and the dismiss flag come from the incoming dto; every other field keeps
     * its stored value.
     */
    public int update(StreamJobAlertDTO dto) {
        try (Connection con = getConnection()) {
            StreamJobAlertDTO origin = jobAlertService.getAlert(con, dto.getLogid());
            // "1" marks an alert as already dismissed, so it cannot be dismissed or edited again;
            // the constant-first equals tolerates a null flag.
            if ("1".equals(origin.getDismiss())) {
                throw new JCSRuntimeException("This job alert has already been dismissed.");
            }
            origin.setComment(dto.getComment());
            origin.setDismiss(dto.getDismiss());
            // Audit fields come from the authenticated request, never from the dto, so a client
            // cannot set who dismissed the alert.
            origin.setDismissip(authenticationProvider.getFromIp());
            origin.setDismissuser(authenticationProvider.getUser().getUserid());
            origin.setDismisstime(new Date());
            return jobAlertService.updateAlert(con, origin);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Unlike update, alerts that are already dismissed are skipped rather than failing the batch;
     * each entry costs one lookup before the single batch write.
     */
    public int batchUpdate(List<StreamJobAlertDTO> dtoList) {
        try (Connection con = getConnection()) {
            List<StreamJobAlertDTO> newList = new ArrayList<>();
            // One timestamp is shared by every alert dismissed in this batch.
            Date current = new Date();
            for (StreamJobAlertDTO dto : dtoList) {
                StreamJobAlertDTO origin = jobAlertService.getAlert(con, dto.getLogid());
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
            // Only the alerts that were not skipped are written; if all are skipped, the service
            // gets an empty list.
            return jobAlertService.batchUpdate(con, newList);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Returns the service's result for deleting this single alert.
     */
    public int remove(Integer logid) {
        try (Connection con = getConnection()) {
            return jobAlertService.removeAlert(con, logid);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Deletes every alert of one job in one service call.
     */
    public int removeByJob(String jobuid) {
        try (Connection con = getConnection()) {
            return jobAlertService.removeAlertByJob(con, jobuid);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    public int removeByBroker(String brokeruid) {
        try (Connection con = getConnection()) {
            return jobAlertService.removeAlertByBroker(con, brokeruid);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    public int removeByjobAndBroker(String jobuid, String brokeruid) {
        try (Connection con = getConnection()) {
            return jobAlertService.removeAlertByJobAndBroker(con, jobuid, brokeruid);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * The start and end bounds are handed to the service as unparsed strings.
     */
    public int removeByTime(String start, String end) {
        try (Connection con = getConnection()) {
            return jobAlertService.removeAlertByTime(con, start, end);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Uses the same six filters as getByConditions, so a search can be previewed before the
     * matching alerts are deleted.
     */
    public int removeByConditions(String jobuid, String brokeruid, String alerttype,
                                  String dismiss, String start, String end) {
        try (Connection con = getConnection()) {
            return jobAlertService.removeAlertByConditions(con,
                    jobuid, brokeruid, alerttype, dismiss, start, end);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }
}
