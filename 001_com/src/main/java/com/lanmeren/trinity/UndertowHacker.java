/*
 * Adds the Strict-Transport-Security header to responses by rewriting Undertow's PathHandler
 * bytecode with Javassist and defining the changed class. The rewrite wraps each handleRequest
 * call inside PathHandler so that checkHSTSHeader runs on the same exchange first. checkHSTSHeader
 * adds the header only when isHttpsEnable reports true. That answer comes from the Spring context
 * through SpringContextUtil and is cached in a volatile field, with double-checked locking.
 */
package com.lanmeren.trinity;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import org.springframework.context.ApplicationContext;

public class UndertowHacker {
    /** Rewrites PathHandler so each handleRequest call first adds the HSTS header. */
    public static void hackPathHandler() {
        final String className = "io.undertow.server.handlers.PathHandler";
        // In Javassist's expression syntax, $1 is the first argument of the intercepted call (the
        // exchange), $proceed($$) makes the original call with all its arguments, and $_ receives
        // its result.
        final String methodBody = "{" +
                "com.lanmeren.trinity.UndertowHacker.checkHSTSHeader($1);" +
                "$_ = $proceed($$);" +
                "}";
        try {
            ClassPool pool = ClassPool.getDefault();
            // Adds the class path that loaded this class, so the pool can find the Undertow
            // classes visible to it.
            pool.insertClassPath(new ClassClassPath(UndertowHacker.class));
            CtClass cc = pool.get(className);
            cc.instrument(new ExprEditor() {
                @Override
                public void edit(MethodCall m) throws CannotCompileException {
                    // Only the method name is matched, so every handleRequest call site inside
                    // PathHandler is rewritten, whatever its receiver.
                    if (m.getMethodName().equals("handleRequest")) {
                        m.replace(methodBody);
                    }
                }
            });
            // toClass has to define PathHandler before the normal class loader loads it; if the
            // class is already loaded, the call fails and the RuntimeException below aborts the
            // caller.
            pool.makeClass(cc.getClassFile()).toClass();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void checkHSTSHeader(HttpServerExchange exchange) {
        if (isHttpsEnable()) {
            // A max-age of 31536000 seconds is 365 days.
            exchange.getResponseHeaders().put(Headers.STRICT_TRANSPORT_SECURITY, "max-age=31536000 ; includeSubDomains");
        }
    }

    /**
     * Null means not yet decided; once set it is never reset, so a later change of the property
     * has no effect.
     */
    private static volatile Boolean isHttpsEnable = null;

    private static boolean isHttpsEnable() {
        if (isHttpsEnable == null) {
            synchronized (Boolean.class) {
                if (isHttpsEnable == null) {
                    ApplicationContext context = SpringContextUtil.getContext();
                    if (context == null) {
                        // While there is no Spring context the answer is true and nothing is
                        // cached, so early requests get the header and the property is checked
                        // again on the next call.
                        return true;
                    }
                    // Boolean.valueOf gives false for a missing property and for any value other
                    // than a case-insensitive "true".
                    isHttpsEnable = Boolean.valueOf(context.getEnvironment().getProperty("server.ssl.enabled"));
                }
            }
        }
        return isHttpsEnable;
    }
}
