/*
 * Manages API gateway definitions over a database connection, with each public method opening its
 * own connection from getConnection and closing it when done. Most methods pass straight through
 * to ApiService. edit first scans publish records for endpoint and HTTP method clashes, while move
 * and copy validate their arguments before rewriting a stored api. Every failure leaves as
 * JCSRuntimeException: runtime errors, including the validation and conflict errors raised here,
 * keep only their message, and SQLExceptions are wrapped as the cause.
 */
package com.lanmeren.trinity.lib.api.streamjob.apigateway;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.ApiAuthRelationDTO;
import com.lanmeren.trinity.streamjob.db.model.ApiDTO;
import com.lanmeren.trinity.streamjob.db.model.PublishApiDTO;
import com.lanmeren.trinity.streamjob.service.ApiAuthRelationService;
import com.lanmeren.trinity.streamjob.service.ApiCategoryService;
import com.lanmeren.trinity.streamjob.service.ApiService;
import com.lanmeren.trinity.streamjob.service.PublishApiService;
import com.lanmeren.trinity.streamjob.service.StreamClusterService;
import com.lanmeren.trinity.streamjob.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApiGatewayAPI extends AbstractAPI<ApiDTO> {
	@Autowired
	private ApiService apiService;
	/**
	 * Used only to look up the cluster name for the edit conflict message.
	 */
	@Autowired
	private StreamClusterService clusterService;
	/**
	 * Used only in move and copy, to confirm that the target category exists.
	 */
	@Autowired
	private ApiCategoryService apiCategoryService;
	@Autowired
	private PublishApiService publishApiService;
	/**
	 * Supplies the auth relations that copy duplicates onto the new api.
	 */
	@Autowired
	private ApiAuthRelationService apiAuthRelationService;

	public ApiDTO get(String apiuid) {
		try (Connection con = getConnection()) {
			return apiService.get(con, apiuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	public ApiDTO getByName(String apiname) {
		try (Connection con = getConnection()) {
			return apiService.getByName(con, apiname);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	public List<ApiDTO> getAll() {
		try (Connection con = getConnection()) {
			return apiService.getAll(con);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	public List<ApiDTO> getByCategory(String categoryuid) {
		try (Connection con = getConnection()) {
			return apiService.getByCategory(con, categoryuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	public List<ApiDTO> get(Set<String> apiuids) {
		try (Connection con = getConnection()) {
			return apiService.get(con, apiuids);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	public List<ApiDTO> getByMethod(String method) {
		try (Connection con = getConnection()) {
			return apiService.getByMethod(con, method);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	public String add(ApiDTO api) {
		try (Connection con = getConnection()) {
			return apiService.add(con, api);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	public int batchAdd(List<ApiDTO> apis) {
		try (Connection con = getConnection()) {
			return apiService.batchAdd(con, apis);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	/**
	 * Rejects the edit if the incoming values would clash with another api published on a broker
	 * this api is published on. Otherwise it saves the api and returns the count from
	 * ApiService.edit. The incoming api is compared with the stored versions of the others, so a
	 * clash created by this edit is caught before it is written.
	 */
	public int edit(ApiDTO api) {
		try (Connection con = getConnection()) {
			List<PublishApiDTO> byApi = publishApiService.getByApi(con, api.getApiuid());
			// Publish records of type B are dropped, so only this api's remaining records decide
			// which brokers get scanned; if none remain, the whole check is skipped.
			byApi.removeIf((PublishApiDTO p) -> "B".equals(p.getType()));

			if (byApi.size() > 0) {
				boolean bConflict = false;
				String conflictApi = "";
				String conflictCluster = "";

				for (PublishApiDTO pFromApi : byApi) {
					List<PublishApiDTO> byCluster = publishApiService.getByBroker(con, pFromApi.getBrokeruid());
					// The api's own record on that broker is removed so it is never compared with
					// itself, while other apis' records are kept whatever their type.
					byCluster.removeIf((PublishApiDTO p) -> api.getApiuid().equals(p.getApiuid()));
					for (PublishApiDTO pFromCluster : byCluster) {
						// Example: if the edited api now has endpoint /orders with GET set to 1,
						// and another api on this broker also serves /orders with GET set to 1,
						// this returns true and the scan stops at that first clash.
						bConflict = checkPublishConflict(api, apiService.get(con, pFromCluster.getApiuid()));
						if (bConflict) {
							conflictApi = apiService.get(con, pFromCluster.getApiuid()).getApiname();
							conflictCluster = clusterService.getClusterByUid(con, pFromCluster.getBrokeruid())
									.getClustername();
							// Only the first conflict is reported; this break leaves the inner
							// loop, and the check just below leaves the outer one.
							break;
						}
					}

					if (bConflict) {
						break;
					}
				}

				if (bConflict) {
					// Thrown inside the try, so the catch below turns it into a
					// JCSRuntimeException with the same message, and nothing is saved.
					throw new RuntimeException("This api has a conflict with another api [" + conflictApi
							+ "], since they are both published on cluster [" + conflictCluster + "]");
				}
			}
			return apiService.edit(con, api);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	public int batchEdit(List<ApiDTO> apis) {
		try (Connection con = getConnection()) {
			return apiService.batchEdit(con, apis);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	/**
	 * Renames an api and moves it to another category while keeping its uid, which is returned.
	 * Checks run in order: name, then category UUID and existence, then the api. The first that
	 * fails aborts before the api is changed.
	 */
	public String move(String apiuid, String apiname, String description, String categoryuid) {
		try (Connection con = getConnection()) {
			if (StrUtil.isBlank(apiname))
				throw new RuntimeException("Invalid apiname: " + apiname);
			if (!StrUtil.checkUUID(categoryuid) || !apiCategoryService.isCategoryExisting(con, categoryuid))
				throw new RuntimeException("Invalid categoryuid or category doesn't exist.");

			if (!apiService.isApiExisting(con, apiuid)) {
				throw new RuntimeException("Api doesn't exist.");
			}

			ApiDTO api = apiService.get(con, apiuid);
			api.setCategoryuid(categoryuid);
			// The stored name is normalized, so for example "  orders api " becomes "ORDERS API".
			api.setApiname(apiname.trim().toUpperCase());
			api.setDescription(description);

			// The row count from edit is discarded, and this path runs no publish conflict check.
			apiService.edit(con, api);
			return apiuid;
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	/**
	 * Duplicates an api under a new name and category, gives the copy the source's auth relations,
	 * and returns the copy's uid. It applies the same checks, in the same order, as move.
	 */
	public String copy(String apiuid, String apiname, String description, String categoryuid) {
		try (Connection con = getConnection()) {
			if (StrUtil.isBlank(apiname))
				throw new RuntimeException("Invalid apiname: " + apiname);
			if (!StrUtil.checkUUID(categoryuid) || !apiCategoryService.isCategoryExisting(con, categoryuid))
				throw new RuntimeException("Invalid categoryuid or category doesn't exist.");

			if (!apiService.isApiExisting(con, apiuid)) {
				throw new RuntimeException("Api doesn't exist.");
			}

			ApiDTO api = apiService.get(con, apiuid);
			// The uid is blanked before add, and the uid that add returns is the one the copy and
			// its relations use from here on.
			api.setApiuid("");
			api.setApiname(apiname.trim().toUpperCase());
			api.setDescription(description);
			api.setCategoryuid(categoryuid);

			String newuid = apiService.add(con, api);

			// The source's relation objects are repointed to the new uid in memory and inserted as
			// a batch; this code does not modify the source's stored relations.
			List<ApiAuthRelationDTO> relations = apiAuthRelationService.getByApi(con, apiuid);
			relations.forEach((relation) -> {
				relation.setApiuid(newuid);
			});
			apiAuthRelationService.batchAdd(con, relations);

			return newuid;
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	public int remove(String apiuid) {
		try (Connection con = getConnection()) {
			return apiService.remove(con, apiuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	public int batchRemove(Set<String> apiuids) {
		try (Connection con = getConnection()) {
			return apiService.batchRemove(con, apiuids);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	public int removeByCategory(String categoryuid) {
		try (Connection con = getConnection()) {
			return apiService.removeByCategory(con, categoryuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	/**
	 * Two apis conflict when they share the same endpoint and both enable at
	 * least one common HTTP method.
	 */
	private boolean checkPublishConflict(ApiDTO target, ApiDTO compare) {
		// Returns early when the endpoints differ. Otherwise it compares the five method flags
		// pair by pair, and a pair counts only when both sides hold the string "1". Example: with
		// the same endpoint, target GET 1 and POST 0, and compare GET 0 and POST 1, the result is
		// false, because no single method is "1" on both sides.
		boolean bMethod = true, bEndPoint = true;

		// Check EndPoint
		bEndPoint = target.getEndpoint().equals(compare.getEndpoint());

		if (!bEndPoint)
			return false;

		// Check Method
		bMethod = (target.getMget().equals("1") && compare.getMget().equals("1"))
				|| (target.getMpost().equals("1") && compare.getMpost().equals("1"))
				|| (target.getMput().equals("1") && compare.getMput().equals("1"))
				|| (target.getMpatch().equals("1") && compare.getMpatch().equals("1"))
				|| (target.getMdelete().equals("1") && compare.getMdelete().equals("1"));

		// bEndPoint is always true by this point, so bMethod alone decides the result.
		return bMethod && bEndPoint;
	}
}
