/*
 * When Spring Boot has prepared the application context, and before it is refreshed, scans two
 * fixed packages and registers each class found as a bean named by its fully qualified type name.
 * Classes from the db package are all registered. Classes from the service package are registered
 * only if they have at least one public constructor. Both scans go through loadClasses, which
 * takes every class the scanner reports and loads it with Class.forName.
 */
package com.lanmeren.trinity.lib.db.config;

import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.type.filter.RegexPatternTypeFilter;

public class StreamDBRegister implements ApplicationListener<ApplicationPreparedEvent> {
    private final String DB_PATH = "com.lanmeren.trinity.streamjob.db";
    private final String SERVICE_PATH = "com.lanmeren.trinity.streamjob.service";

    @Override
    public void onApplicationEvent(ApplicationPreparedEvent event) {
        // registerBean belongs to GenericApplicationContext, so any other context type fails here
        // with a ClassCastException.
        GenericApplicationContext context = (GenericApplicationContext) event.getApplicationContext();

        Set<Class<?>> dbClasses = loadClasses(DB_PATH);

        for (Class<?> dbClass : dbClasses) {
            // The bean name is the full class name, so a class Foo in the db package becomes the
            // bean "com.lanmeren.trinity.streamjob.db.Foo".
            context.registerBean(dbClass.getTypeName(), dbClass);
        }

        Set<Class<?>> beanInterfaces = loadClasses(SERVICE_PATH);

        for (Class<?> bean : beanInterfaces) {

            // Skip interfaces and classes without public constructors
            if(bean.getConstructors().length == 0){
                continue;
            }
            context.registerBean(bean.getTypeName(), bean);
        }

    }

    /**
     * Default filters are turned off and a match-all regex is added, so classes in the package and
     * its subpackages qualify whether or not they carry a Spring annotation.
     */
    private Set<Class<?>> loadClasses(String packagePath) {
        ClassPathScanningCandidateComponentProvider provider =
                new ClassPathScanningCandidateComponentProvider(false);

        // Match classes pattern
        provider.addIncludeFilter(new RegexPatternTypeFilter(Pattern.compile(".*")));

        // A class that cannot be loaded stops startup with a RuntimeException that wraps the
        // ClassNotFoundException. The result is a Set, so classes are registered in no fixed
        // order.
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
