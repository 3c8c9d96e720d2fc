/*
 * Wraps NotificationListService for callers that hold no connection: each method opens one through
 * the inherited getConnection, hands it with its arguments to the service method of the same name,
 * and returns the result untouched. Entries are addressed by a notification uid, a destination
 * uid, or the pair of both, and try-with-resources closes the connection on every exit path.
 * Exceptions are converted to JCSRuntimeException, with runtime ones reduced to their message and
 * others kept whole as the wrapped object.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.NotificationListDTO;
import com.lanmeren.trinity.streamjob.service.NotificationListService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import jakarta.validation.Valid;

import java.sql.Connection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamNotificationListAPI extends AbstractAPI<NotificationListDTO> {

	/**
	 * Injected by Spring into a package-private field, so it is unset in any instance not created
	 * by the container.
	 */
	@Autowired
	NotificationListService notificationListService;
	
	/**
	 * Both uids are needed to pick one entry; they are passed in this order, notification first,
	 * matching the service's parameter order.
	 */
	public NotificationListDTO getNotificationListByUid(String notificationuid, String destinationuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return notificationListService.getNotificationListByUid(con, notificationuid, destinationuid);
		}  catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	public List<NotificationListDTO> getAllNotificationList() throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return notificationListService.getAllNotificationList(con);
		}  catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	public List<NotificationListDTO> getNotificationListByNotificationUid(String notificationuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return notificationListService.getNotificationListByNotificationUid(con, notificationuid);
		}  catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	public List<NotificationListDTO> getNotificationListByDestinationUid(String destinationuid) throws JCSRuntimeException{
		try (Connection con = getConnection()) {
			return notificationListService.getNotificationListByDestinationUid(con, destinationuid);
		}  catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	public List<NotificationListDTO> getNotificationListActivatedByNotificationUid(String notificationuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return notificationListService.getNotificationListActivatedByNotificationUid(con, notificationuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}

	}
	
	public List<NotificationListDTO> getNotificationListActivatedByDestinationUid(String destinationuid) throws JCSRuntimeException{
		try (Connection con = getConnection()) {
			return notificationListService.getNotificationListActivatedByDestinationUid(con, destinationuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * The DTO goes to the service as received; the returned string is whatever the service
	 * produces for the inserted entry.
	 */
	public String insertNotificationList(@Valid NotificationListDTO notificationList) throws JCSRuntimeException{
		try (Connection con = getConnection()) {
			return notificationListService.insertNotificationList(con, notificationList);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	public int updateNotificationList(@Valid NotificationListDTO notificationList) throws JCSRuntimeException{
		try (Connection con = getConnection()) {
			return notificationListService.updateNotificationList(con, notificationList);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * Removes by the uid pair, while removeNotificationListByNotificationUid below takes only the
	 * notification uid; the int from the service is returned without interpretation.
	 */
	public int removeNotificationList(String notificationuid, String destinationuid) throws JCSRuntimeException{
		try (Connection con = getConnection()) {
			return notificationListService.removeNotificationList(con, notificationuid, destinationuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	public int removeNotificationListByNotificationUid(String notificationuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return notificationListService.removeNotificationListByNotificationUid(con, notificationuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * Same two-key lookup as getNotificationListByUid, but the service answers with a flag instead
	 * of the entry.
	 */
	public boolean isNotificationListExisting(String notificationuid, String destinationuid) throws JCSRuntimeException{
		try (Connection con = getConnection()) {
			return notificationListService.isNotificationListExisting(con, notificationuid, destinationuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
}
