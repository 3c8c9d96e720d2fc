/*
 * During the prepared phase of Spring Boot startup, registers concrete classes from the trinity db
 * package as beans named by their full class name. Some of those classes are already covered by a
 * lib repository and are skipped. To find them, the listener first collects every interface,
 * inherited ones included, of the @Repository classes in the lib db package. It then drops any
 * db-package class that directly declares one of those interfaces. Classes without a public
 * constructor are dropped as well.
 */
package com.lanmeren.trinity.lib.db.config;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.type.filter.RegexPatternTypeFilter;
import org.springframework.stereotype.Repository;
import org.springframework.util.ClassUtils;

public class UIDBRegister implements ApplicationListener<ApplicationPreparedEvent> {
    private final String UIDB_PATH = "com.lanmeren.trinity.db";
    private final String LIBDB_PATH = "com.lanmeren.trinity.lib.db";

    @Override
    public void onApplicationEvent(ApplicationPreparedEvent event) {
        GenericApplicationContext context = (GenericApplicationContext) event.getApplicationContext();

        // Keeps only classes that registerBean can instantiate: interfaces and abstract classes
        // are removed.
        Set<Class<?>> uidbClasses = loadClasses(UIDB_PATH).stream()
        .filter(c -> {
            int modifiers = c.getModifiers();
            return !Modifier.isInterface(modifiers) && !Modifier.isAbstract(modifiers);
        })
        .collect(Collectors.toSet());

        // The lib repositories only feed this interface set and are not registered here.
        // getAllInterfacesForClass also walks superclasses, so the lib DBAccessRight contributes
        // IDBAccessRight plus any interfaces its db-package parent declares.
        Set<Class<?>> beanInterfaces = loadClasses(LIBDB_PATH).stream()
                .filter(c -> c.isAnnotationPresent(Repository.class))
                .flatMap(c -> Arrays.stream(ClassUtils.getAllInterfacesForClass(c)))
                .collect(Collectors.toSet());

        for (Class<?> uidbClass : uidbClasses) {

            // Skip classes without public constructors and those already implemented by a lib repository
            if(uidbClass.getConstructors().length == 0 
            	|| Arrays.stream(uidbClass.getInterfaces()).anyMatch(c -> beanInterfaces.contains(c))){
                continue;
            }
            context.registerBean(uidbClass.getTypeName(), uidbClass);
        }

    }

    /**
     * Same match-all scan as in StreamDBRegister; an unloadable class aborts startup.
     */
    private Set<Class<?>> loadClasses(String packagePath) {
        ClassPathScanningCandidateComponentProvider provider =
                new ClassPathScanningCandidateComponentProvider(false);
        provider.addIncludeFilter(new RegexPatternTypeFilter(Pattern.compile(".*")));

        return provider.findCandidateComponents(packagePath).stream()
                .map(e -> {
                    try {
                        return Class.forName(e.getBeanClassName());
                    } catch (ClassNotFoundException ex) {
                        throw new RuntimeException(ex);
                    }
                })
                .collect(Collectors.toSet());
    }
}
