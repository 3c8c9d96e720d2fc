/*
 * Spring Boot entry point for the web API and holder of its MVC and JSON settings. main sets
 * system properties for data and library paths and selects the JDK's built-in XML parser and
 * transformer implementations. It then starts the application with two database-registration
 * listeners. During startup the autowired methods tune the shared ObjectMapper and build the HTTP
 * and HTTPS base URLs and descriptor list that the static getters expose. The @PostConstruct
 * methods put UserArgumentResolver ahead of the built-in argument resolvers and make the task
 * executor wait for tasks on shutdown.
 */
package com.lanmeren.trinity;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.lib.db.config.StreamDBRegister;
import com.lanmeren.trinity.lib.db.config.UIDBRegister;
import com.lanmeren.trinity.web.controller.interceptor.VersionInterceptor;
import com.lanmeren.trinity.web.model.WSServiceDTO;
import com.lanmeren.trinity.web.resolver.UserArgumentResolver;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

@EnableAsync
@EnableScheduling
@PropertySource(value = {"file:./../cfg/webapi.conf", "file:./../cfg/webapi.properties", "file:./resources/cfg/webapi.conf"}, ignoreResourceNotFound = true)
@SpringBootApplication
public class WebServiceApiApplication implements WebMvcConfigurer {
    public static final String MODULE = "WebAPI";
    public static final String API_CURRENT_VERSION = "4100";
    public static final String[] API_SUPPORT_VERSIONS = new String[]{"4100"};

    // These static fields are filled by setUrl when the context injects this bean; until then the
    // URLs are null and the list is empty.
    private static String http_url;
    private static String https_url;
    // Each setUrl call appends two entries, and nothing clears the list.
    private static List<WSServiceDTO> serviceList = new ArrayList<>();

    @Autowired
    private RequestMappingHandlerAdapter adapter;

    @Autowired
    private VersionInterceptor versionInterceptor;

    @Autowired
    private ThreadPoolTaskExecutor executor;

    public static void main(String[] args) {
        // Relative paths resolve against the working directory, the same base the @PropertySource
        // locations use.
        System.setProperty("jdbc.dir","./../data/jdbc");
        System.setProperty("webapi.lib.path","./../lib");
        // These three properties make the standard JAXP factory lookups return the JDK's bundled
        // Xerces and Xalan implementations instead of another implementation found on the class
        // path.
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory","com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
        System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
        new SpringApplicationBuilder(WebServiceApiApplication.class)
                .listeners(new UIDBRegister(), new StreamDBRegister())
                .run(args);
    }

    @Override
    public void configurePathMatch(PathMatchConfigurer configurer) {
        WebMvcConfigurer.super.configurePathMatch(configurer);
        AntPathMatcher pathMatcher = new AntPathMatcher();
        // Case-insensitive matching lets /Users/List reach a mapping for /users/list, and
        // trailing-slash matching lets /users/ reach /users.
        pathMatcher.setCaseSensitive(false);
        configurer.setPathMatcher(pathMatcher);
        configurer.setUseTrailingSlashMatch(true);
    }

    @Autowired
    private void objectMapper(ObjectMapper objectMapper) {
        objectMapper.getDateFormat().setTimeZone(TimeZone.getDefault());
        // Property names in incoming JSON match bean properties regardless of case, e.g. userName
        // fills a property named username.
        objectMapper.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES);
    }

    @Autowired
    private void setUrl(Environment env){
        final String host = env.getProperty("trinity.webservice.host");
        if (host == null || host.trim().length() == 0){
            // A missing or blank host stops startup, because the exception propagates out of bean
            // injection.
            throw new NullPointerException("Property 'trinity.webservice.host' need to be spcified!");
        }
        final String httpsPort = env.getProperty("server.port","8082");
        final String httpPort = env.getProperty("server.http.port","8081");
        String contextPath = env.getProperty("server.servlet.context-path","/");
        contextPath = contextPath.startsWith("/") ? contextPath : "/" + contextPath;
        https_url = "https://" + host + ":" + httpsPort + contextPath;
        http_url = "http://" + host + ":" + httpPort + contextPath;
        serviceList.add(getWSServiceDTO("http", host, httpPort));
        serviceList.add(getWSServiceDTO("https", host, httpsPort));
    }

    private WSServiceDTO getWSServiceDTO(String s, String host, String port) {
        WSServiceDTO dto = new WSServiceDTO();
        dto.setServicename("WebServiceAPI");
        dto.setServiceprotocol(s);
        dto.setServicehost(host);
        // Integer.valueOf throws NumberFormatException for a non-numeric port value, which also
        // fails startup.
        dto.setServiceport(Integer.valueOf(port));
        // Only the https entry gets the " With SSL" suffix.
        dto.setDescription("WebServiceAPI".concat("https".equals(s) ? " With SSL" : ""));
        return dto;
    }

    public static String getHttpUrl() {
        return http_url;
    }
    public static String getHttpsUrl() {
        return https_url;
    }
    // Returns the shared static list itself, so every caller sees and can change the same list.
    public static List<WSServiceDTO> gerServiceList() {
        return serviceList;
    }

    @PostConstruct
    public void addCustomHandlerMethodArgumentResolver() {
        // The new list puts UserArgumentResolver first, giving it priority: Spring MVC tries
        // resolvers in list order and uses the first that supports a parameter.
        List<HandlerMethodArgumentResolver> resolvers = new ArrayList<>();
        resolvers.add(new UserArgumentResolver());
        resolvers.addAll(adapter.getArgumentResolvers());
        adapter.setArgumentResolvers(resolvers);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(versionInterceptor)
                .excludePathPatterns("/*", "/*/", "/webjars/**", "/swagger-ui/**", "/v3/**", "/swagger-resources/**");
    }

    @PostConstruct
    private void excutorInit() {
        // On context close the executor waits up to 30 seconds for queued and running tasks to
        // finish.
        executor.setWaitForTasksToCompleteOnShutdown(true);
        executor.setAwaitTerminationSeconds(30);
    }
}
