/*
 * Spring configuration that builds the database beans for four DTO kinds: instance, session,
 * client and config. For each kind it builds a JDBC DAO, an ExternalDBService that wraps that DAO,
 * and an InMemoryDBService. The matching shared reference DTO from DBService tells each bean which
 * table and mapping to use. Inside a @Configuration class, a call such as instanceDAO() from
 * exInstanceService() goes through the Spring proxy, so each external service gets the container's
 * singleton DAO rather than a second copy.
 */
package com.lanmeren.trinity.web.management.db;

import com.lanmeren.trinity.web.management.db.impl.InMemoryDBServiceIgniteImpl;
import com.lanmeren.trinity.web.management.db.impl.InMemoryDBServiceNoopImpl;
import com.lanmeren.trinity.web.management.model.impl.WSClientDTO;
import com.lanmeren.trinity.web.management.model.impl.WSConfigDTO;
import com.lanmeren.trinity.web.management.model.impl.WSInstanceDTO;
import com.lanmeren.trinity.web.management.model.impl.WSSessionDTO;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DBConfig {
	/**
	 * SpEL sets useIgnite to true unless trinity.webservice.ignite.mode equals "none", ignoring
	 * case, so "NONE" gives false and any other value gives true.
	 */
	@Value("#{!'none'.equalsIgnoreCase('${trinity.webservice.ignite.mode}')}")
	private boolean useIgnite;

	@Bean
	public WebServiceDAO<WSInstanceDTO> instanceDAO(){
		return new WebServiceDAO<WSInstanceDTO>(DBService.INSTANCE_REF);
	}

	@Bean
	public WebServiceDAO<WSSessionDTO> sessionDAO(){
		return new WebServiceDAO<WSSessionDTO>(DBService.SESSION_REF);
	}

	@Bean
	public WebServiceDAO<WSClientDTO> clientDAO(){
		return new WebServiceDAO<WSClientDTO>(DBService.CLIENT_REF);
	}

	@Bean
	public WebServiceDAO<WSConfigDTO> configDAO(){
		return new WebServiceDAO<WSConfigDTO>(DBService.CONFIG_REF);
	}

	@Bean
	public ExternalDBService<WSInstanceDTO> exInstanceService(){
		return new ExternalDBService<WSInstanceDTO>(instanceDAO(), DBService.INSTANCE_REF);
	}

	@Bean
	public ExternalDBService<WSSessionDTO> exSessionService(){
		return new ExternalDBService<WSSessionDTO>(sessionDAO(), DBService.SESSION_REF);
	}

	@Bean
	public ExternalDBService<WSClientDTO> exClientService(){
		return new ExternalDBService<WSClientDTO>(clientDAO(), DBService.CLIENT_REF);
	}

	@Bean
	public ExternalDBService<WSConfigDTO> exConfigService(){
		return new ExternalDBService<WSConfigDTO>(configDAO(), DBService.CONFIG_REF);
	}

	@Bean
	public InMemoryDBService<WSInstanceDTO> inInstanceService(){
		// The mode flag picks the Ignite-backed service, which is given the table reference, or
		// the no-op one, which takes no arguments; the other three in-memory beans choose the same
		// way.
		return useIgnite ? new InMemoryDBServiceIgniteImpl<WSInstanceDTO>(DBService.INSTANCE_REF) : new InMemoryDBServiceNoopImpl<WSInstanceDTO>();
	}

	@Bean
	public InMemoryDBService<WSSessionDTO> inSessionService(){
		return useIgnite ? new InMemoryDBServiceIgniteImpl<WSSessionDTO>(DBService.SESSION_REF) : new InMemoryDBServiceNoopImpl<WSSessionDTO>();
	}

	@Bean
	public InMemoryDBService<WSClientDTO> inClientService(){
		return useIgnite ? new InMemoryDBServiceIgniteImpl<WSClientDTO>(DBService.CLIENT_REF) : new InMemoryDBServiceNoopImpl<WSClientDTO>();
	}

	@Bean
	public InMemoryDBService<WSConfigDTO> inConfigService(){
		return useIgnite ? new InMemoryDBServiceIgniteImpl<WSConfigDTO>(DBService.CONFIG_REF) : new InMemoryDBServiceNoopImpl<WSConfigDTO>();
	}
}
