/*
 * Supplies the current user, client module name and caller IP from Spring Security's context and,
 * where it is available, the current servlet request. The authentication's principal is cast to
 * User and its details to WSSessionDTO, whose client UID is looked up through ClientManager. Every
 * method reads the calling thread's security context, so each expects an authentication to be set
 * there.
 */
package com.lanmeren.trinity.web.auditing.provider.impl;

import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.RequestUtil;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.management.ClientManager;
import com.lanmeren.trinity.web.management.model.impl.WSClientDTO;
import com.lanmeren.trinity.web.management.model.impl.WSSessionDTO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class AuthenticationProviderImpl implements AuthenticationProvider {

    @Autowired
    private ClientManager clientManager;
    
    @Override
    public User getUser() {
        return (User) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
    }
    
    @Override
    public String getModule() {
        WSClientDTO client = clientManager.getClientByUid(getSession().getClientUid());
        String module=client.getClientName();
        // Adds the prefix when the name lacks it, so "Console" becomes "WebAPI Console"; the
        // result is then cut to 20 characters.
        if(!module.startsWith("WebAPI")) {
            module="WebAPI".concat(" "+module);
        }
        if (module.length() > 20) {
            module = module.substring(0, 20);
        }
        return module;
    }
    
    @Override
    public String getFromIp() {
        String ip = null;
        // Prefers the IP of the request bound to this thread. Any exception, including the one
        // raised when no request is bound, falls back to the IP held in the session details.
        try {
            ServletRequestAttributes requestAttributes = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
            ip = RequestUtil.getIP(requestAttributes.getRequest());
        } catch(Exception e) {
            ip = getSession().getFromIp();
        }
        return ip;
    }

    private WSSessionDTO getSession() {
        return (WSSessionDTO)SecurityContextHolder.getContext().getAuthentication().getDetails();
    }
}
