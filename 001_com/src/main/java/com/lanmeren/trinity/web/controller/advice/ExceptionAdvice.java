/*
 * Turns exceptions thrown by handlers in the web and security controller packages into HTTP error
 * responses that share one body layout. Each specific handler picks a status and delegates to
 * generateResponse. That method builds an ordered map of timestamp, status, error, message and
 * path. It logs under the failing controller's logger and adds exception details only when asked.
 */
package com.lanmeren.trinity.web.controller.advice;

import com.lanmeren.ac.ACException;

import jakarta.validation.ConstraintViolationException;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.validator.internal.engine.path.PathImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConversionException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.HandlerMethod;

@ControllerAdvice(basePackages = {"com.lanmeren.trinity.web.controller",
		                          "com.lanmeren.trinity.security.controller"})
public class ExceptionAdvice {

	@ExceptionHandler({ConstraintViolationException.class})
	public ResponseEntity<?> constraintViolationExceptionHandler(ConstraintViolationException e,
			HandlerMethod method, ServletWebRequest request) {
		// Builds one line per violation, joined by newlines. For example, a violation on leaf
		// property jobUid with value x gives "Invalid value of jobuid : x ; " followed by the
		// validator's message. The cast relies on Hibernate Validator's path implementation.
		String msg = e.getConstraintViolations().stream()
				.map(v -> "Invalid value of " + 
						((PathImpl) v.getPropertyPath()).getLeafNode().getName().toLowerCase() + " : " + v.getInvalidValue() +
						" ; " + v.getMessage())
				.collect(Collectors.joining("\n"));
		ResponseEntity<Map<String, Object>> resp = generateResponse(HttpStatus.BAD_REQUEST, 
				                                                  e, method, request, false);
		// Replaces the message that generateResponse stored. Because the body is a LinkedHashMap,
		// replacing an existing key keeps message in its original position.
		resp.getBody().put("message", msg);
		return resp;
	}
	
	@ExceptionHandler(SQLException.class)
	public ResponseEntity<?> sqlExceptionHandler(Exception e,
			HandlerMethod method, ServletWebRequest request) {
		// Database errors become 500 without a stack trace. generateResponse logs only the
		// message, at warn level.
		return generateResponse(HttpStatus.INTERNAL_SERVER_ERROR, e, method, request, false);
	}
	
	@ExceptionHandler(JCSRuntimeException.class)
	public ResponseEntity<?> jcsRuntimeExceptionHandler(Exception e,
			HandlerMethod method, ServletWebRequest request) {
		// Also thrown when the connection controllers fail to convert form fields, which gives a
		// 500.
		return generateResponse(HttpStatus.INTERNAL_SERVER_ERROR, e, method, request, false);
	}
	
	@ExceptionHandler({AccessDeniedException.class, ACException.class})
	public ResponseEntity<?> accessDeniedExceptionHandler(Exception e,
			HandlerMethod method, ServletWebRequest request) {
		// Both exception types give 403. For ACException, generateResponse takes the message from
		// its error code.
		return generateResponse(HttpStatus.FORBIDDEN, e, method, request, false);
	}
	
	// The only handler here that passes true. It adds the exception class and method to the body
	// and prints the stack trace. Spring's own request errors are rethrown, so they keep the
	// status that Spring gives them (400, 404, 405, ...).
	@ExceptionHandler(Exception.class)
	public ResponseEntity<?> defaultExceptionHandler(Exception e,
			HandlerMethod method, ServletWebRequest request) throws Exception {
		if ( e instanceof ErrorResponse || e instanceof TypeMismatchException || e instanceof HttpMessageConversionException )
			throw e;
		return generateResponse(HttpStatus.INTERNAL_SERVER_ERROR, e, method, request, true);
	}
	
	// The handler method's declaring class supplies both the method string and the logger name, so
	// log lines appear under the controller that failed. When printStackTrace is true, the message
	// is logged at error level and the stack trace printed. When it is false, only 500 responses
	// are logged, at warn, so 400 and 403 responses leave no log line here.
	public ResponseEntity<Map<String, Object>> generateResponse(HttpStatus httpStatus, Exception e,
			 HandlerMethod method, ServletWebRequest request,
			 boolean printStackTrace) {

		Class<?> declaringClass = method.getMethod().getDeclaringClass();
		String methodString = declaringClass.getName() + "." + method.getMethod().getName();
		Logger log = LoggerFactory.getLogger(declaringClass);
		
		// Insertion order fixes the serialized key order: timestamp, status, error, then
		// optionally exception and method, then message and path.
		Map<String, Object> errMap = new LinkedHashMap<>();
		errMap.put("timestamp", new Date());
		errMap.put("status", httpStatus.value());
		// status holds the numeric code and error the enum constant, for example 403 and
		// FORBIDDEN.
		errMap.put("error", httpStatus);
		
		if ( printStackTrace ) {
			errMap.put("exception", e.getClass());
			errMap.put("method", methodString);
			log.error(e.getMessage());
			e.printStackTrace();
		} else {
			if ( httpStatus.equals(HttpStatus.INTERNAL_SERVER_ERROR) )
				log.warn(e.getMessage());
		}
		
		if ( e instanceof ACException ) {
			ACException acex = (ACException) e;
			// ACException bodies carry the localized message of the exception's error code rather
			// than getMessage.
			errMap.put("message", acex.getErrorCode().getLocalizedMessage());
		} else {
			errMap.put("message", e.getMessage());
		}
		
		// getRequestURI returns the path without the query string.
		errMap.put("path", request.getRequest().getRequestURI());
		return ResponseEntity.status(httpStatus).body(errMap);
	}
	
}
