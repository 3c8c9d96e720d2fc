package com.lanmeren.trinity.security;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.SpringContextUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * Trinity 애플리케이션의 인증 세부 정보를 처리하는 클래스
 */
public class TrinityAuthenticationDetails extends WebAuthenticationDetails {
    
    private static final long serialVersionUID = 5678469741443493457L;    

    private String clientUid = "";
    private String application = "";
    private String userAgent = "";    
    private String grantType = "";
    private String username = "";
    private String secret = "";
    private String acAccessToken = "";
    private String url = "";    
    
    private boolean isCredentailsExpired = false;
        
    private Logger log = LoggerFactory.getLogger(TrinityAuthenticationDetails.class);

    /**
     * TrinityAuthenticationDetails 생성자
     * HTTP 요청에서 인증 관련 파라미터를 추출하고 파싱
     * 
     * @param request HTTP 서블릿 요청
     */
    public TrinityAuthenticationDetails(HttpServletRequest request) {
        super(request);
        final String contentType = request.getContentType();
                
        if (contentType != null)
        {
            if (contentType.indexOf(MediaType.APPLICATION_JSON_VALUE) != -1)
            {
                parseMap(parseJSON(request));
            }
            else if (contentType.indexOf(MediaType.APPLICATION_XML_VALUE) != -1)
            {
                parseMap(parseXML(request));
            }
            else
            {
                parseParameters(request);
            }
        }
        else
        {
            parseParameters(request);
        }        
        
        userAgent = request.getHeader(HttpHeaders.USER_AGENT);
        if ( userAgent == null )
        {
            userAgent = "";
        }
        
        try
        {
            UUID.fromString(clientUid);
        }
        catch ( IllegalArgumentException e )
        {
            log.debug("Client_id parse failed : " + clientUid);
            clientUid = "";
        }
    }
    
    /**
     * 요청 본문에서 제네릭 타입 매개변수 추출 시 사용되는 TypeReference
     */
    private static final TypeReference<Map<String, String>> TYPE_REF = new TypeReference<Map<String, String>>() {};

    /**
     * JSON 형식의 요청 본문을 파싱하여 Map으로 변환
     * 
     * @param request HTTP 서블릿 요청
     * @return 파싱된 Map 객체
     */
    private Map<String, String> parseJSON(final HttpServletRequest request)
    {
        ObjectMapper objectMapper = SpringContextUtil.getContext().getBean(ObjectMapper.class);        
        try 
        {    
            return objectMapper.readValue(request.getReader(), TYPE_REF);
        }
        catch (JsonMappingException e1)
        {
            throw new BadCredentialsException(e1.getMessage());
        }
        catch (IOException e1)
        {
            log.error(e1.toString());
            throw new BadCredentialsException(e1.getMessage());
        }
    }

    /**
     * XML 형식의 요청 본문을 파싱하여 Map으로 변환
     * 
     * @param request HTTP 서블릿 요청
     * @return 파싱된 Map 객체
     */
    private Map<String, String> parseXML(final HttpServletRequest request)
    {
        ObjectMapper objectMapper = SpringContextUtil.getContext().getBean(MappingJackson2XmlHttpMessageConverter.class).getObjectMapper();        
        try 
        {    
            return objectMapper.readValue(request.getReader(), TYPE_REF);
        }
        catch (JsonMappingException e1)
        {
            throw new BadCredentialsException(e1.getMessage());
        }
        catch (IOException e1)
        {
            log.error(e1.toString());
            throw new BadCredentialsException(e1.getMessage());
        }
    }

    /**
     * Map에서 인증 관련 파라미터 추출
     * 
     * @param parameter 파라미터 맵
     */
    private void parseMap(final Map<String, String> parameter) 
    {
        final Set<Entry<String, String>> params = parameter.entrySet();                
        for (final Entry<String, String> param : params )
        {              
            if (param.getKey().equalsIgnoreCase("client_id")) 
            {
                clientUid = param.getValue();                    
            }
            else if (param.getKey().equalsIgnoreCase("application")) 
            {
                application = param.getValue();
            }            
            else if (param.getKey().equalsIgnoreCase("grant_type")) 
            {
                grantType = param.getValue();
            }
            else if (param.getKey().equalsIgnoreCase("username")) 
            {
                username = param.getValue();
            }
            else if (param.getKey().equalsIgnoreCase("password")) 
            {
                secret = param.getValue(); 
            }
            else if (param.getKey().equalsIgnoreCase("ac_access_token")) 
            {
                acAccessToken = param.getValue();
            }
            else if (param.getKey().equalsIgnoreCase("url"))
            {
                url = param.getValue();
            }                               
        }
    }

    /**
     * 요청 파라미터에서 인증 관련 파라미터 추출
     * 
     * @param request HTTP 서블릿 요청
     */
    private void parseParameters(final HttpServletRequest request) 
    {
        final Set<Entry<String, String[]>> params = request.getParameterMap().entrySet();                
        for (final Entry<String, String[]> param : params )
        {              
            if (param.getKey().equalsIgnoreCase("client_id")) 
            {
                clientUid = param.getValue()[0];                   
            }
            else if (param.getKey().equalsIgnoreCase("application")) 
            {
                application = param.getValue()[0];
            }            
            else if (param.getKey().equalsIgnoreCase("grant_type")) 
            {
                grantType = param.getValue()[0];
            }
            else if (param.getKey().equalsIgnoreCase("username")) 
            {
                username = param.getValue()[0];
            }
            else if (param.getKey().equalsIgnoreCase("password")) 
            {
                secret = param.getValue()[0];
            }
            else if (param.getKey().equalsIgnoreCase("ac_access_token")) 
            {
                acAccessToken = param.getValue()[0];
            }
            else if (param.getKey().equalsIgnoreCase("url"))
            {
                url = param.getValue()[0];
            }                               
        }
    }
    
    /**
     * 클라이언트 UID 반환
     * 
     * @return 클라이언트 UID
     */
    public String getClientUid()
    {
        return clientUid;
    }
    
    /**
     * 애플리케이션 이름 반환
     * 
     * @return 애플리케이션 이름
     */
    public String getAppliacation()
    {
        return application;
    }
    
    /**
     * 사용자 에이전트 반환
     * 
     * @return 사용자 에이전트 문자열
     */
    public String getUserAgent()
    {
        return userAgent;
    }                 
    
    /**
     * 요청 IP 주소 반환
     * 
     * @return 원격 IP 주소
     */
    public String getFromIp()
    {
        return getRemoteAddress();
    }

    /**
     * 인증 타입 반환
     * 
     * @return 인증 타입
     */
    public String getGrantType() {
        return grantType;
    }

    /**
     * 사용자 이름 반환
     * 
     * @return 사용자 이름
     */
    public String getUsername() {
        return username;
    }

    /**
     * 비밀번호 반환
     * 
     * @return 비밀번호
     */
    public String getPassword() {
        return secret;
    }

    /**
     * AC 액세스 토큰 반환
     * 
     * @return AC 액세스 토큰
     */
    public String getAcAccessToken() {
        return acAccessToken;
    }
    
    /**
     * AC 액세스 토큰 설정
     * 
     * @param acAccessToken 설정할 AC 액세스 토큰
     */
    public void setAcAccessToken(final String acAccessToken) {
        this.acAccessToken = acAccessToken;
    }
    
    /**
     * URL 반환
     * 
     * @return URL 문자열
     */
    public String getUrl() {
        return url;
    }

    /**
     * URL 설정
     * 
     * @param url 설정할 URL
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 인증 정보 만료 여부 확인
     * 
     * @return 인증 정보 만료 여부
     */
    public boolean isCredentailsExpired() {
        return isCredentailsExpired;
    }

    /**
     * 인증 정보 만료 설정
     * 
     * @param isCredentailsExpired 인증 정보 만료 여부
     */
    public void setCredentailsExpired(boolean isCredentailsExpired) {
        this.isCredentailsExpired = isCredentailsExpired;
    }
}
