/*
 * Answers license questions by passing a connection descriptor to the optional LicenseUtils bean;
 * the descriptor is built from the configured database URL, user and password. It also reports
 * whether the server is the lite edition, judged from the DIS configuration. Every license method
 * throws a JCSRuntimeException when no LicenseUtils bean is present, since that bean is injected
 * with required = false.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.util.LicenseUtils;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.DisConfigDTO;
import com.lanmeren.trinity.web.model.JobDTO;

import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class JCSLiteLicenseCheckAPI extends AbstractAPI<Object> {

  @Value("${trinity.database.url}")
  private String dbUrl;

  @Value("${trinity.database.username}")
  private String dbUser;

  @Value("${trinity.database.password}")
  private String dbPass;

  @Autowired
  private JobAPI jobAPI;

  @Autowired
  private DISConfigAPI disConfigAPI;

  @Autowired(required = false)
  private LicenseUtils licenseUtils;

  /**
   * Returns true as soon as any config in the "server" module has the name "type"; the config's
   * value is not read.
   */
  public boolean checkIsJCSLite() throws SQLException {
    List<DisConfigDTO> configList = disConfigAPI.getDisConfigByModule("server");
    for (DisConfigDTO disConfig : configList) {
      if (disConfig.getConfigname().equals("type")) {
        return true;
      }
    }
    return false;
  }

  /**
   * LicenseUtils returns an int flag, and only 1 counts as capped.
   */
  public boolean checkJobCountIsCapped() {
    if (licenseUtils == null) {
      throw new JCSRuntimeException("Cannot load LicenseUtils");
    }
    return licenseUtils.CheckJobCountIsCapped(getDBInfo()) == 1;
  }

  public boolean checkJobCountIsCappedWithCount(int count) {
    if (licenseUtils == null) {
      throw new JCSRuntimeException("Cannot load LicenseUtils");
    }
    return licenseUtils.CheckJobCountIsCappedWithCount(count, getDBInfo()) == 1;
  }

  public boolean checkJobCountIsCappedByCategory(String categoryUid) throws SQLException {
    if (licenseUtils == null) {
      throw new JCSRuntimeException("Cannot load LicenseUtils");
    }
    // Uses the number of jobs in the category as the count to check.
    List<JobDTO> jobs = jobAPI.getJobsByCategory(categoryUid);
    return licenseUtils.CheckJobCountIsCappedWithCount(jobs.size(), getDBInfo()) == 1;
  }

  public int getJobLicenseCount() {
    if (licenseUtils == null) {
      throw new JCSRuntimeException("Cannot load LicenseUtils");
    }
    return licenseUtils.GetJobCount(getDBInfo());
  }

  public int getAgentLicenseCount() {
    if (licenseUtils == null) {
      throw new JCSRuntimeException("Cannot load LicenseUtils");
    }
    return licenseUtils.GetAgentCount(getDBInfo());
  }

  public String getLicenseInfos() {
    if (licenseUtils == null) {
      throw new JCSRuntimeException("Cannot load LicenseUtils");
    }
    return licenseUtils.GetLicenseInfos(getDBInfo());
  }

  private String getDBInfo() {
    String prefix = "jdbc:postgresql://";
    String[] db = dbUrl.substring(prefix.length()).split("/");
    String dbHost = db[0].split(":")[0];
    String dbPort = db[0].split(":")[1];
    String dbName = db[1];
    return dbHost + "::" + dbPort + "::" + dbUser + "::" + dbPass + "::" + dbName + "::disable";
  }

}
