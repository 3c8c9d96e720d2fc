/*
 * Publishes the OpenAPI description: one API-key security scheme named "Authorization" applied to
 * every operation, a single server under the servlet context path, and the title and version.
 */
package com.lanmeren.trinity.web;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.Server;

import jakarta.servlet.ServletContext;

import java.util.Collections;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OpenApiConfig
{
	@Bean
	public OpenAPI customOpenAPI(ServletContext servletContext)
	{
		OpenAPI openapi = new OpenAPI();
		// The requirement refers to the scheme by the same key "Authorization"; the two strings
		// must stay equal or the requirement points at nothing.
		openapi.components(new Components().addSecuritySchemes("Authorization", this.keySecurity()))
			.security(Collections.singletonList(new SecurityRequirement().addList("Authorization")));
		
		// The server URL is the context path plus "/current", so a context path of "/app" gives
		// "/app/current", and an empty one gives "/current".
		openapi.setServers(Collections.singletonList(new Server().url(servletContext.getContextPath() + "/current")));
		
		openapi.info(this.apiInfo());
		
		return openapi;
	}
	
	private SecurityScheme keySecurity()
	{
		// The token is sent as a header called "Authorization", not as a bearer scheme.
		return new SecurityScheme().name("Authorization").description("Trinity access token.")
			.in(SecurityScheme.In.HEADER).type(SecurityScheme.Type.APIKEY);
	}
	
	private Info apiInfo()
	{
		return new Info().title("API Documentation").version("3.1.0");
	}
}
