/*
 * Builds two ordered Spring Security filter chains and the beans they use. The Order 1 chain
 * claims only the Swagger and API-doc paths, exists only when both springdoc properties equal
 * "true", and lets every request through. The Order 2 chain takes all remaining requests: it opens
 * a few paths, requires authentication elsewhere, and adds the JWT filters, which share the
 * AuthenticationManager bean defined here. CORS in both chains resolves through the
 * corsConfigurationSource bean.
 */
package com.lanmeren.trinity.security;

import com.lanmeren.trinity.security.jwt.JwtAuthenticationFilter;
import com.lanmeren.trinity.security.jwt.JwtAuthorizationFilter;

import java.util.Collections;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperties;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

/**
 * 스프링 시큐리티 웹 보안 설정을 담당하는 클래스
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity(prePostEnabled = true, securedEnabled = true)
public class SecurityConfig {
    /**
     * Swagger 관련 URL들에 대한 보안 설정
     * springdoc api-docs 및 swagger-ui 속성이 모두 활성화된 경우에만 등록됨
     * 
     * @param http HttpSecurity 객체
     * @return SecurityFilterChain Swagger UI 보안 필터 체인
     */
    @Bean
    @Order(1)
    @ConditionalOnProperties(value = {@ConditionalOnProperty(name = "springdoc.api-docs.enabled", havingValue = "true"),
                                      @ConditionalOnProperty(name = "springdoc.swagger-ui.enabled", havingValue = "true")})
    public SecurityFilterChain swaggerFilterChain(HttpSecurity http) throws Exception {
    	// The matcher limits this chain to these paths, and since it is ordered first, matching
    	// requests never reach the JWT filters of the general chain; the CSP restricts loaded
    	// content to the same origin, plus data: images.
    	return http.securityMatcher("/swagger-ui/**"
                        , "/swagger-resources/**"
                        , "/v3/**"
                )
                .headers(headers -> headers
                        .contentSecurityPolicy(
                        		csp -> csp.policyDirectives("default-src 'self'; script-src 'self'; style-src 'self'; img-src 'self' data:; connect-src 'self'; fount-src 'self'; manifest-src 'self';"))                	
                        .frameOptions(frame -> frame.deny()))
                .cors(cors -> Customizer.withDefaults())
                .csrf(csrf -> csrf.disable())
                .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))                                
                .authorizeHttpRequests(authorizeHttpRequests -> authorizeHttpRequests.anyRequest().permitAll())
                .build();
    }

    /**
     * 애플리케이션의 기본 보안 설정
     * JWT 기반 인증, CORS, CSRF 등의 설정을 포함
     * 
     * @param http HttpSecurity 객체
     * @param authenticationManager 인증 매니저
     * @return SecurityFilterChain 보안 필터 체인
     */
    @Bean
    @Order(2)
    public SecurityFilterChain filterChain(
            HttpSecurity http,
            AuthenticationManager authenticationManager
    ) throws Exception {
        // With no securityMatcher, this chain handles every request that the Swagger chain did not
        // claim. Request rules are checked in order and the first match wins, so anyRequest must
        // stay last. The filter placement means JwtAuthenticationFilter runs before
        // UsernamePasswordAuthenticationFilter and JwtAuthorizationFilter runs before
        // BasicAuthenticationFilter, with a single shared manager instance.
        http
                .cors(cors -> Customizer.withDefaults())
                .csrf(csrf -> csrf.disable())
                .authorizeHttpRequests(authorizeHttpRequests -> authorizeHttpRequests
                		.requestMatchers("/login").permitAll()
                		.requestMatchers(HttpMethod.GET, "/", "/csrf", "/webjars/**").permitAll()
                		.requestMatchers("/**/instance-resource/visit-all-instances",
                				"/**/instance-resource/is-alive",
                				"/**/license-check-for-external-resource/*").permitAll()
                        .anyRequest().authenticated()
                )
                .addFilterBefore(new JwtAuthenticationFilter(authenticationManager), UsernamePasswordAuthenticationFilter.class)
                .addFilterBefore(new JwtAuthorizationFilter(authenticationManager), BasicAuthenticationFilter.class)
                .logout(logout -> logout.disable())
                .securityContext(securityContext -> securityContext.requireExplicitSave(false))
                .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))                
                .headers(headers -> headers
                		.contentSecurityPolicy(csp -> csp.policyDirectives("default-src 'none'"))
                		.addHeaderWriter((request, response) -> {    
                			// Runs for every response from this chain, alongside the default-src
                			// 'none' CSP set just above.
                			response.setHeader("X-Permitted-Cross-Domain-Policies", "none");
                		}));       
        return http.build();
    }

    /**
     * CORS 설정을 정의하는 빈
     * 
     * @return CorsConfigurationSource CORS 설정 소스
     */
    @Bean
    public CorsConfigurationSource corsConfigurationSource() {
        // Registered CORS rules are looked up by request path; the one configuration below covers
        // all paths.
        final UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        final CorsConfiguration config = new CorsConfiguration();
        // applyPermitDefaultValues fills in unset fields with permissive defaults (all headers,
        // GET/HEAD/POST, a max age), and credentials such as cookies are then allowed.
        config.applyPermitDefaultValues().setAllowCredentials(true);
        // The "*" pattern matches any requesting origin.
        config.setAllowedOriginPatterns(Collections.singletonList("*"));
        // Adds OPTIONS, PATCH, PUT and DELETE on top of the default methods, so preflight and
        // write requests pass CORS.
        config.addAllowedMethod(HttpMethod.OPTIONS);
        config.addAllowedMethod(HttpMethod.PATCH);
        config.addAllowedMethod(HttpMethod.PUT);
        config.addAllowedMethod(HttpMethod.DELETE);
        config.addAllowedMethod(HttpMethod.GET);
        config.addAllowedMethod(HttpMethod.HEAD);
        config.addAllowedMethod(HttpMethod.POST);
        source.registerCorsConfiguration("/**", config);
        return source;
    }

    /**
     * 인증 매니저를 생성하는 빈
     * 
     * @param authConfig 인증 설정 구성
     * @return AuthenticationManager 인증 매니저
     */
    @Bean
    public AuthenticationManager authenticationManager(AuthenticationConfiguration authConfig) throws Exception {
        // Returns the manager Spring builds from the registered authentication providers; exposing
        // it as a bean lets filterChain inject it into both JWT filters.
        return authConfig.getAuthenticationManager();
    }
}
