package com.lanmeren.trinity.web.model;

/**
 * The type of LicenseCheckAPI's resource; the licence status itself is answered as text.
 */
public class LicenseStatusDTO {
}
