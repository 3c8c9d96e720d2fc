/*
 * Customizes the embedded Undertow server that Spring Boot builds. The customizer raises
 * Undertow's limit on request parameters and adds a plain HTTP listener on server.http.port and
 * server.address, next to the listener Spring Boot sets up from server.port. When
 * trinity.ssl-cipher-suite is set, it also restricts the enabled SSL cipher suites to the listed
 * ones. Creating the bean also passes dis.home.jdbc.dir to DriverFileUtil.
 */
package com.lanmeren.trinity;

import com.lanmeren.trinity.lib.util.DriverFileUtil;
import com.lanmeren.trinity.streamjob.util.JsonUtil;

import io.undertow.UndertowOptions;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.undertow.UndertowBuilderCustomizer;
import org.springframework.boot.web.embedded.undertow.UndertowServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.xnio.Options;
import org.xnio.Sequence;

@Configuration
public class UndertowConfig {
    @Value("${server.http.port}")
    private int httpPort;

    @Value("${server.address}")
    private String address;

    @Value("${dis.home.jdbc.dir}")
    private String jdbcdir;

    /**
     * The trailing colon defaults to an empty string, which skips the cipher restriction below.
     */
    @Value("${trinity.ssl-cipher-suite:}")
    private String sslCipherSuite;

    @Bean
    public WebServerFactoryCustomizer<UndertowServletWebServerFactory> undertowCustomizer() {
        // Runs when the bean is created; the lambdas below run later, when the server factory is
        // customized and the Undertow builder is configured.
        DriverFileUtil.setDriverPath(jdbcdir);
        return factory -> factory.addBuilderCustomizers(new UndertowBuilderCustomizer[]{
                builder ->
                {
                    // Allows up to 10000 query and form parameters per request, against Undertow's
                    // own default of 1000.
                    builder.setServerOption(UndertowOptions.MAX_PARAMETERS, 10000);
                    builder.addHttpListener(httpPort, address);
                    if (!sslCipherSuite.isEmpty()) {
                        try {
                            // Expects a JSON array of suite names, e.g.
                            // ["TLS_AES_128_GCM_SHA256"]. If parsing fails, startup is aborted.
                            List<String> suites = JsonUtil.toObjList(sslCipherSuite);
                            // Set as a server-wide socket option, so it applies to every SSL
                            // listener the builder creates.
                            builder.setSocketOption(Options.SSL_ENABLED_CIPHER_SUITES, Sequence.of(suites));
                        } catch (IOException e) {
                            throw new IllegalStateException("Invalid trinity.ssl-cipher-suite value", e);
                        }
                    }
                }
        });
    }
}
