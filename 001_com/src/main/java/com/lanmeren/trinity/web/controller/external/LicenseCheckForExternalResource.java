/*
 * Exposes two GET endpoints under /license-check-for-external-resource. Each calls the injected
 * LicenseCheckAPI and returns its result unchanged as the body of a 200 response, rendered as JSON
 * or XML per the class-level produces list.
 */
package com.lanmeren.trinity.web.controller.external;

import com.lanmeren.trinity.lib.api.LicenseCheckAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/license-check-for-external-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class LicenseCheckForExternalResource {
	
	@Autowired
	private LicenseCheckAPI licenseCheckAPI;
	
	 @GetMapping(path = "/check-file-gateway-license")
	 public ResponseEntity<?> checkFileGatewayLicense(){
		 // Nothing is checked or caught here, so whatever the API returns or throws reaches the
		 // caller as is.
		 return ResponseEntity.ok(licenseCheckAPI.checkFileGatewayLicense());
	 }
	 
	 @GetMapping(path = "/check-file-gateway-license-count")
	 public ResponseEntity<?> checkFileGatewayLicenseCount(){
		 return ResponseEntity.ok(licenseCheckAPI.getFileGatewayLicenseCount());
	 }
}
