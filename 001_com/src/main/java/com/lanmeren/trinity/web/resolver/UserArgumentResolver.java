/*
 * Lets Spring MVC handler methods declare a User parameter and receive the user held as the
 * principal of the request's Authentication.
 */
package com.lanmeren.trinity.web.resolver;

import com.lanmeren.trinity.lib.model.User;

import org.springframework.core.MethodParameter;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class UserArgumentResolver implements HandlerMethodArgumentResolver {

    @Override
    public Object resolveArgument(MethodParameter methodParameter, ModelAndViewContainer modelAndViewContainer, NativeWebRequest webRequest,
            WebDataBinderFactory webBindFatory) throws Exception {
        // The request principal is cast to Authentication, and its own principal is cast to User.
        // With no principal on the request, the argument resolves to null.
        Authentication authentication = (Authentication)webRequest.getUserPrincipal();
		if (authentication == null) {	
			return null;
		}
		return (User)authentication.getPrincipal();
    }

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Exact class match: a parameter typed as a subclass or supertype of User is not handled
        // here.
        return parameter.getParameterType().equals(User.class);
    }
}
