/*
 * Gives the rest of the program connection-scoped access to notifications: each method obtains a
 * connection from the inherited getConnection, calls the NotificationService method of the same
 * name with it and its arguments, and returns the service's value as is, whether a DTO, list,
 * string, int or flag. The connection is closed by try-with-resources before control returns.
 * Because each call opens its own connection, a check such as isNameExisting followed by
 * insertNotification is two separate service calls, with nothing here holding them together. Every
 * exception is turned into a JCSRuntimeException.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.NotificationDTO;
import com.lanmeren.trinity.streamjob.service.NotificationService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import jakarta.validation.Valid;

import java.sql.Connection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamNotificationAPI extends AbstractAPI<NotificationDTO>{

	/**
	 * Set by Spring field injection and left package-private; no method here tests it for null.
	 */
	@Autowired
	NotificationService notificationService;
	
	public NotificationDTO getNotificationByUid(String notificationuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return notificationService.getNotificationByUid(con, notificationuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	public List<NotificationDTO> getAllNotifications()  throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return notificationService.getAllNotifications(con);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * The set of uids goes to the service unchanged, so how an empty or null set is handled is
	 * decided there, not here.
	 */
	public List<NotificationDTO> getNotificationsByUids(Set<String> notificationuids)  throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return notificationService.getNotificationsByUids(con, notificationuids);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	public List<NotificationDTO> getNotificationsByTarget(String targetuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return notificationService.getNotificationsByTarget(con, targetuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	public List<NotificationDTO> getNotificationsActivatedByTarget(String targetuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return notificationService.getNotificationsActivatedByTarget(con, targetuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	public String insertNotification(@Valid NotificationDTO notification) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return notificationService.insertNotification(con, notification);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * The int is the service's result, passed back with no test for zero.
	 */
	public int updateNotification(@Valid NotificationDTO notification) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return notificationService.updateNotification(con, notification);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	public int removeNotification(String notificationuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return notificationService.removeNotification(con, notificationuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	public int removeNotificationByTarget(String targetuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return notificationService.removeNotificationByTarget(con, targetuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	public boolean isNotificationExisting(String notificationuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return notificationService.isNotificationExisting(con, notificationuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * Unlike the other methods this one declares no throws clause, which compiles only because
	 * JCSRuntimeException is an unchecked exception; callers get the same exceptions as from the
	 * rest of the class.
	 */
	public boolean isNameExisting(String targetuid, String notificationname) {
		try (Connection con = getConnection()) {
			return notificationService.isNameExisting(con, targetuid, notificationname);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}

}
