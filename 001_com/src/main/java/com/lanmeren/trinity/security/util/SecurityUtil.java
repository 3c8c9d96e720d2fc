/*
 * Issues and verifies HS512-signed JWTs, and writes map bodies as JSON or XML. generateJwt and
 * parseJws build the same HMAC key from JwtConstants' secret, so a token verifies only while that
 * secret is unchanged. Parse failures of the caught kinds become BadCredentialsException.
 * writeResponse relies on getAccept, which reads the Accept header and falls back to Content-Type,
 * to choose between the JSON mapper and the XML converter's mapper.
 */
package com.lanmeren.trinity.security.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.lib.util.FortifyUtil;
import com.lanmeren.trinity.security.jwt.JwtConstants;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.UnsupportedJwtException;
import io.jsonwebtoken.security.Keys;
import io.jsonwebtoken.security.SignatureException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;

@Component
public class SecurityUtil {
	
	private Logger log = LoggerFactory.getLogger(SecurityUtil.class);
	
	@Autowired
	private ObjectMapper objectMapper;
	
	@Autowired
	private MappingJackson2XmlHttpMessageConverter xmlConverter;
	
	public String generateJwt(String subject, Map<String,Object> claims) {
		// The key is made from the secret's bytes in the platform default charset. jjwt rejects
		// keys too short for HS512, so the secret must give at least 64 bytes.
		SecretKey key = Keys.hmacShaKeyFor(JwtConstants.getJwtSecret().getBytes());
		// The expiry is the current time plus getTokenExpire milliseconds, so a value of 3600000
		// makes the token valid for one hour. The audience is fixed to "Trinity".
		JwtBuilder builder = Jwts.builder()
				.signWith(key, Jwts.SIG.HS512)
				.header().add("typ","JWT").and()
				.audience().add("Trinity").and()
				.subject(subject)
				.expiration(new Date(System.currentTimeMillis() + JwtConstants.getTokenExpire()));
		// Each caller entry is added as a custom claim after the standard fields, in the map's
		// iteration order.
		Iterator<Map.Entry<String, Object>> claimsIte = claims.entrySet().iterator();
		while(claimsIte.hasNext()) {
			Map.Entry<String, Object> entry = claimsIte.next();
			builder.claim(entry.getKey(), entry.getValue());
		}
		String token = builder.compact();
		log.info("Generate jwt for subject : " + subject);
		return token;
	}
	
	public Jws<Claims> parseJws(String token) {
		Jws<Claims> parsedToken = null;
		try {
			SecretKey key = Keys.hmacShaKeyFor(JwtConstants.getJwtSecret().getBytes());
			// Verification checks both the signature and the expiry. Each caught jjwt failure is
			// logged in detail but rethrown with only a short message. Other JwtException subtypes
			// not listed here propagate unchanged.
			parsedToken = Jwts.parser()
					.verifyWith(key)
					.build()
					.parseSignedClaims(token);
		} catch (ExpiredJwtException exception) {
			log.warn("Request to parse expired JWT failed : {}", exception.getMessage());
			throw new BadCredentialsException("Expired jwt.");
		} catch (UnsupportedJwtException exception) {
			log.warn("Request to parse unsupported JWT failed : {}", exception.getMessage());
			throw new BadCredentialsException("Unsupported jwt.");
		}  catch (MalformedJwtException exception) {
			log.warn("Request to parse invalid JWT failed : {}", exception.getMessage());
			throw new BadCredentialsException("Invalid jwt.");
		} catch (SignatureException exception) { 
			log.warn("Request to parse JWT with invalid signature failed : {}", exception.getMessage());
			throw new BadCredentialsException("Invalid signature."); 
		} catch (IllegalArgumentException exception) { 
			log.warn("Request to parse empty or null JWT failed : {}", exception.getMessage());
			throw new BadCredentialsException("Failed to parse jwt."); 
		}
		return parsedToken;
	}
	
	/**
	 * Chooses whichever type appears first in Accept. For example, "application/xml,
	 * application/json" gives XML because xml is at index 0 and json at 17. If neither type
	 * appears, a Content-Type containing application/xml gives XML and anything else JSON. A
	 * missing Accept header gives JSON.
	 */
	public MediaType getAccept(HttpServletRequest request) throws JsonProcessingException {
		String accept = request.getHeader("Accept");
		if (accept != null) {
			int json = accept.indexOf("application/json");
			int xml = accept.indexOf("application/xml");
			if (json < 0 && xml < 0) {
				String contentType = request.getContentType();
				if (contentType != null && contentType.contains("application/xml")) {
					return MediaType.APPLICATION_XML;
				} else {
					return MediaType.APPLICATION_JSON;
				}
			} else if (xml < 0 && json >= 0) {
				return MediaType.APPLICATION_JSON;
			} else if (json < 0 && xml >= 0){
				return MediaType.APPLICATION_XML;
			} else if (json <= xml) {
				return MediaType.APPLICATION_JSON;
			} else {
				return MediaType.APPLICATION_XML;
			}
		} else {
			return MediaType.APPLICATION_JSON;
		}
	}

	public void writeResponse(HttpServletRequest request, HttpServletResponse response, Map<String,Object> body) throws IOException {
		String reply = null;
		// getAccept returns only these two constants, so the reference comparisons always select
		// one branch. UTF-8 is set before getWriter, so the writer uses that encoding.
		MediaType accept = getAccept(request);
		if (accept == MediaType.APPLICATION_JSON) {
			reply = objectMapper.writeValueAsString(body);
			response.setContentType("application/json");
		} else if (accept == MediaType.APPLICATION_XML) {
			reply = xmlConverter.getObjectMapper().writer().writeValueAsString(body);
			response.setContentType("application/xml");
		}
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(FortifyUtil.getOriginArg(reply));
	}
}
