/*
 * Manages gateway actions queued against an api and a broker, and keeps the matching publish
 * records in step with them. Each method opens its own connection from getConnection and closes it
 * on return. add and batchAdd turn off auto-commit, so the action rows and their publish records
 * are committed or rolled back together, and they restore auto-commit before the connection
 * closes. remove works the other way, rebuilding a publish record from action history once no
 * publish action remains for that api and broker; the other methods pass straight through to
 * ApiActionService.
 */
package com.lanmeren.trinity.lib.api.streamjob.apigateway;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.ApiActionDTO;
import com.lanmeren.trinity.streamjob.db.model.ApiActionHistoryDTO;
import com.lanmeren.trinity.streamjob.db.model.PublishApiDTO;
import com.lanmeren.trinity.streamjob.service.ApiActionHistoryService;
import com.lanmeren.trinity.streamjob.service.ApiActionService;
import com.lanmeren.trinity.streamjob.service.PublishApiService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApiGatewayActionAPI extends AbstractAPI<ApiActionDTO> {
	@Autowired
	private ApiActionService apiActionService;
	/**
	 * Read only in remove, to find the latest recorded outcome for an api and broker.
	 */
	@Autowired
	private ApiActionHistoryService apiActionHistoryService;
	/**
	 * Receives publish records from add and batchAdd, and remove updates or clears them.
	 */
	@Autowired
	private PublishApiService publishApiService;

	public ApiActionDTO get(String actionuid) {
		try (Connection con = getConnection()) {
			return apiActionService.get(con, actionuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	public List<ApiActionDTO> getAll() {
		try (Connection con = getConnection()) {
			return apiActionService.getAll(con);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	public List<ApiActionDTO> getByApi(String apiuid) {
		try (Connection con = getConnection()) {
			return apiActionService.getByApi(con, apiuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	public List<ApiActionDTO> getByBroker(String brokeruid) {
		try (Connection con = getConnection()) {
			return apiActionService.getByBroker(con, brokeruid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	public List<ApiActionDTO> getByApiAndBroker(String apiuid, String brokeruid) {
		try (Connection con = getConnection()) {
			return apiActionService.getByApiAndBroker(con, apiuid, brokeruid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	/**
	 * Inserts one action and returns its new uid. For a publish action it also hands addOrEdit a
	 * publish record with status P and type B for the same api and broker, in the same
	 * transaction.
	 */
	public String add(ApiActionDTO apiAction) {
		try (Connection con = getConnection()) {
			// Both writes below must land together: the commit comes only after both have run, and
			// either catch rolls back.
			con.setAutoCommit(false);
                try {
                    String actionuid = apiActionService.add(con, apiAction);
                    // The match is case-insensitive here, while batchAdd only accepts exactly
                    // "PUBLISH".
                    if ("PUBLISH".equalsIgnoreCase(apiAction.getAction())) {
                        PublishApiDTO publishApi = new PublishApiDTO();
                        publishApi.setApiuid(apiAction.getApiuid());
                        publishApi.setBrokeruid(apiAction.getBrokeruid());
                        publishApi.setPublishstatus("P");
                        publishApi.setApiinfo("");
                        publishApi.setType("B");
                        publishApiService.addOrEdit(con, publishApi);
                    }
                    con.commit();
                    return actionuid;
                    
                } catch (RuntimeException re) {
                    if (con != null) {
                        con.rollback();
                    }
                    
                    throw new JCSRuntimeException(re.getMessage());
                } catch (SQLException e) {
                    if (con != null) {
                        con.rollback();
                    }
                    
                    throw new JCSRuntimeException(e);
                } finally {
                    // Runs on success and failure alike, so the connection never closes with
                    // auto-commit still off.
                    con.setAutoCommit(true);
                }
        } catch (SQLException esql) {
            // Catches SQLExceptions from opening the connection, turning off auto-commit, a
            // failing rollback, the reset in finally, or closing the connection.
            throw new JCSRuntimeException(esql);
        }
	}

	/**
	 * Inserts all actions, then updates and inserts publish records built from those whose action
	 * is exactly PUBLISH, all in one transaction. It returns the count from
	 * ApiActionService.batchAdd.
	 */
	public int batchAdd(List<ApiActionDTO> apiActions) {
		try (Connection con = getConnection()) {
			con.setAutoCommit(false);
                try {
                    int resultCount = apiActionService.batchAdd(con, apiActions);
                    // Unlike add, each built record here also gets the current time as its publish
                    // time. An input with no publish actions yields an empty list, which is still
                    // passed to both calls below.
                    List<PublishApiDTO> publishList = apiActions.stream().filter(apiAction -> "PUBLISH".equals(apiAction.getAction())).map(apiAction -> {
                        PublishApiDTO publishApi = new PublishApiDTO();
                        publishApi.setApiuid(apiAction.getApiuid());
                        publishApi.setBrokeruid(apiAction.getBrokeruid());
                        publishApi.setPublishstatus("P");
                        publishApi.setType("B");
                        publishApi.setApiinfo("");
                        publishApi.setPublishtime(new Date());
                        return publishApi;
                    }).collect(Collectors.toList());
                    // Each call gets its own list copy, so neither sees changes the other makes to
                    // the list itself, though the record objects are shared.
                    publishApiService.batchEdit(con, new ArrayList<>(publishList));
                    publishApiService.batchAdd(con, new ArrayList<>(publishList));
                    con.commit();
                    return resultCount;
                    
                } catch (RuntimeException re) {
                    if (con != null) {
                        con.rollback();
                    }
                    
                    throw new JCSRuntimeException(re.getMessage());
                } catch (SQLException e) {
                    if (con != null) {
                        con.rollback();
                    }
                    
                    throw new JCSRuntimeException(e);
                } finally {
                    con.setAutoCommit(true);
                }
        } catch (SQLException esql) {
            throw new JCSRuntimeException(esql);
        }
	}

	public int edit(ApiActionDTO apiAction) {
		try (Connection con = getConnection()) {
			return apiActionService.edit(con, apiAction);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	public int editRetryCount(String actionuid, int retryCount) {
		try (Connection con = getConnection()) {
			return apiActionService.editRetryCount(con, actionuid, retryCount);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	/**
	 * Deletes an action and returns the count from ApiActionService.remove. When the deleted
	 * action was a publish action, it then reconciles the publish record for that api and broker.
	 * These steps run without the explicit transaction that add uses.
	 */
	public int remove(String actionuid) {
		try (Connection con = getConnection()) {
			ApiActionDTO target = apiActionService.get(con, actionuid);
			// The action is read before deletion so its api and broker are known. It is deleted
			// before the lookup below so it is not counted among the remaining publish actions.
			int result = apiActionService.remove(con, actionuid);

			// A null target, such as an unknown uid, skips reconciliation and just returns the
			// delete count.
			if (target != null && "PUBLISH".equalsIgnoreCase(target.getAction())) {
				String apiuid = target.getApiuid();
				String brokeruid = target.getBrokeruid();

				List<ApiActionDTO> actions = apiActionService.getByApiAndBroker(con, apiuid, brokeruid);
				actions.removeIf((ApiActionDTO action) -> !"PUBLISH".equalsIgnoreCase(action.getAction()));
				// Another pending publish action still exists, keep the publish record as is
				if (actions.size() > 0)
					return result;

				List<ApiActionHistoryDTO> historys = apiActionHistoryService.getByApiAndBroker(con, apiuid, brokeruid);
				// Sorting newest first makes the loop act on the latest deciding entry: a
				// successful UNPUBLISH removes the publish record, and any PUBLISH sets the status
				// from its result. Failed UNPUBLISH entries and other actions are skipped, and if
				// nothing matches, the record is left as it was. Example: with a failed PUBLISH at
				// t2 and a successful UNPUBLISH at an earlier t1, the PUBLISH is reached first, so
				// the record gets status F and publish time t2.
				historys.sort(Comparator.comparing(ApiActionDTO::getLastupdatetime).reversed());
				for (ApiActionHistoryDTO history : historys) {
					if ("UNPUBLISH".equals(history.getAction()) && "S".equals(history.getResult())) {
						publishApiService.reomve(con, apiuid, brokeruid);
						break;
					} else if ("PUBLISH".equals(history.getAction())) {
						PublishApiDTO publishApi = publishApiService.get(con, apiuid, brokeruid);
						if ("S".equals(history.getResult())) {
							publishApi.setPublishstatus("S");
						} else {
							publishApi.setPublishstatus("F");
						}
						// The publish time comes from that history entry, not from the current
						// time.
						publishApi.setPublishtime(history.getLastupdatetime());
						publishApiService.edit(con, publishApi);
						break;
					}
				}
			}
			return result;
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	public int removeByApi(String apiuid) {
		try (Connection con = getConnection()) {
			return apiActionService.removeByApi(con, apiuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	public int removeByBroker(String brokeruid) {
		try (Connection con = getConnection()) {
			return apiActionService.removeByBroker(con, brokeruid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	public int removeByApiAndBroker(String apiuid, String brokeruid) {
		try (Connection con = getConnection()) {
			return apiActionService.removeByApiAndBroker(con, apiuid, brokeruid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
}
