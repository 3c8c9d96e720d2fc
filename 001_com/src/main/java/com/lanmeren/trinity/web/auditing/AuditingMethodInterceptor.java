/*
 * A CGLIB interceptor that writes one audit row for each call to a method carrying @Auditing, and
 * passes every other call straight to the superclass. For an audited call it fills a map keyed by
 * audit column names with the current user, module and IP, the annotation's action and level, and
 * a target type. It then evaluates the parameter uid and description expressions, invokes the real
 * method, and inserts the map through IDBAuditing on a new connection. The row is written only
 * after the method returns normally, so a method that throws leaves no audit row.
 */
package com.lanmeren.trinity.web.auditing;

import com.lanmeren.trinity.lib.db.IDBAuditing;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;
import org.springframework.stereotype.Component;

@Component
public class AuditingMethodInterceptor implements MethodInterceptor {
	private static final Logger log = LoggerFactory.getLogger(AuditingMethodInterceptor.class);
	@Autowired
	private AuthenticationProvider authProvider;
	@Autowired
	private IDBAuditing dbAuditing;

	@Override
	public Object intercept(Object bean, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
		// Only the method's own annotation decides whether a call is audited. The class-level
		// AuditingType only supplies a fallback target type.
		if (method.isAnnotationPresent(Auditing.class)) {
			return processWithAuditing(bean, method, args, methodProxy);
		}
		return methodProxy.invokeSuper(bean, args);
	}

	private Object processWithAuditing(Object bean, Method method, Object[] args, MethodProxy methodProxy)
			throws Throwable {
		// When the method's targetType is blank, this class annotation must be present, or
		// dereferencing it throws NullPointerException before the audited method runs.
		AuditingType auditingType = bean.getClass().getAnnotation(AuditingType.class);
		Auditing auditing = method.getAnnotation(Auditing.class);

		Map<String, Object> record = new HashMap<>();
		// A new random UUID per call gives each audit row its own id.
		record.put("Auditingid", UUID.randomUUID().toString());
		record.put("Module", authProvider.getModule());
		record.put("UserId", authProvider.getUser().getUserid());
		record.put("Action", auditing.action().getAction());
		record.put("Level", auditing.level().getLevel());
		record.put("Ip", authProvider.getFromIp());
		String targetType;
		if (StringUtils.isNotBlank(auditing.targetType())) {
			targetType = auditing.targetType();
		} else {
			targetType = auditingType.targetType();
		}
		// The target type is stored in at most 30 characters
		if (targetType.length() > 30) {
			targetType = targetType.substring(0, 30);
		}
		record.put("TargetType", targetType);

		// With quickEvaluate, the expressions are evaluated against the arguments before the call,
		// so they see argument state the method may later change. The second pass then parses
		// those stored outputs again, this time with the result available.
		boolean quickEvaluate = auditing.quickEvaluate();
		if (quickEvaluate) {
			evaluateExpressions(auditing, args, record, quickEvaluate, null);
		}

		// Now invoke the method.
		Object result = methodProxy.invokeSuper(bean, args);

		// Without quick evaluation, the record has no ParameterUid or ParameterDescription yet.
		// This pass therefore evaluates the annotation's own expressions with both the arguments
		// and the result.
		evaluateExpressions(auditing, args, record, false, result);

		// A SQLException from the insert is only logged, so the caller still gets the result. Any
		// other exception is printed and rethrown, so the caller sees a failure even though the
		// method has already run.
		try (Connection cn = ConnectionUtil.getConnection()) {
			dbAuditing.insert(cn, record);
		} catch (SQLException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return result;
	}

	/**
	 * Each field is evaluated in its own try, so one failing expression does not stop the other.
	 * On failure the field holds an error message instead of a value, logged at warn level before
	 * the call and at error level after it.
	 */
	private void evaluateExpressions(Auditing auditing, Object[] args, Map<String, Object> record, boolean isQuickEvaluation, Object result) {
		try {
			if (isQuickEvaluation) {
				record.put("ParameterUid", new AuditingExpressionParser(auditing.parameterUid()).evaluate(args));
			} else {
				// In the second pass, a value stored by the quick pass takes the place of the
				// annotation's expression as the text to parse.
				String parameterUid = (String) record.get("ParameterUid");
				if (parameterUid == null) parameterUid = auditing.parameterUid();
				record.put("ParameterUid", new AuditingExpressionParser(parameterUid).evaluate(args, result));
			}
		} catch (Exception e) {
			if (isQuickEvaluation) {
				log.warn("Parsing ParameterUid failed with error : {}", e.getMessage());
			} else {
				log.error("Parsing ParameterUid failed with error : {}", e.getMessage());
			}
			record.put("ParameterUid", "Parsing ParameterUid failed with error : " + e.getMessage());
		}

		try {
			if (isQuickEvaluation) {
				record.put("ParameterDescription", new AuditingExpressionParser(auditing.parameterDescription()).evaluate(args));
			} else {
				String parameterDescription = (String) record.get("ParameterDescription");
				if (parameterDescription == null) parameterDescription = auditing.parameterDescription();
				record.put("ParameterDescription", new AuditingExpressionParser(parameterDescription).evaluate(args, result));
			}
		} catch (Exception e) {
			if (isQuickEvaluation) {
				log.warn("Parsing ParameterDescription failed with error : {}", e.getMessage());
			} else {
				log.error("Parsing ParameterDescription failed with error : {}", e.getMessage());
			}
			record.put("ParameterDescription", "Parsing ParameterDescription failed with error : " + e.getMessage());
		}
	}

}
