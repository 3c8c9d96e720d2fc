/*
 * Answers license questions for the web layer, mostly by asking a license service that each method
 * fetches from its own UIAPSession, which try-with-resources closes before the method returns. The
 * full status report is the exception: it locates the server license through a fresh database
 * connection, using two paths derived from the working directory. The DM, big-data and
 * file-gateway checks first ask JCSLiteLicenseCheckAPI whether this is a JCSLite installation and
 * report false without opening a session if it is; the count and cap methods skip that step.
 * Failures in the license calls are printed and rethrown as JCSRuntimeException with a fixed
 * message.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.license.IJCSServerLicense;
import com.lanmeren.license.JCSServerLicenseLocate;
import com.lanmeren.tcprpc.InstanceType;
import com.lanmeren.trinity.dao.ILicenseUtil3;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.uiap.UIAPSession;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobDTO;
import com.lanmeren.trinity.web.model.LicenseStatusDTO;

import java.io.File;
import java.sql.Connection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LicenseCheckAPI extends AbstractAPI<LicenseStatusDTO> {

	/**
	 * Resolves to the lib directory beside the process working directory; for example, a working
	 * directory of /opt/app/bin gives /opt/app/lib. It is computed once, at class load.
	 */
	private static final String libPath = new File(System.getProperty("user.dir"), "../lib").getAbsolutePath();
	private static final String homeDir = System.getProperty("user.dir");
	
	@Autowired
	private JobAPI jobAPI;
	
	@Autowired
	private JCSLiteLicenseCheckAPI jcsLiteLicenseCheckAPI;

	@Autowired
	private AuthenticationProvider auth;

	/**
	 * Returns whatever status text the located license produces; only ROOT or ADMIN users may call
	 * it.
	 */
	public String getLicenseStatus() {
		Set<User.Role> roles = auth.getUser().getRoles();
		if (!roles.contains(User.Role.ROOT)
				&& !roles.contains(User.Role.ADMIN)) {
			// Thrown before the try block, so it keeps this specific message instead of the
			// generic failure message below.
			throw new JCSRuntimeException("User has no access right to get license status info.");
		}

		try {

			try (Connection con = ConnectionUtil.getConnection()){
				IJCSServerLicense license = JCSServerLicenseLocate.getInstance(con, libPath, homeDir, "");
				return license.getAllLicenseStatus();
			}
		} catch (Exception e) {
			// Any failure while connecting or reading the license, including a SQL error, ends up
			// here, and the original cause is not attached.
			throw new JCSRuntimeException("Get license status failed.");
		}


	}

	public boolean checkDmLicense() {
		try {
			// A JCSLite installation never has this feature, so the license service is not
			// consulted at all.
			if(jcsLiteLicenseCheckAPI.checkIsJCSLite()) {
				return false;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new JCSRuntimeException("Cannot check JCSLite!");
		}

		try (UIAPSession session = UIAPSession.createSession()) {
			// The service is requested as a thread-local instance from this session; it is used
			// only while the session is open.
			ILicenseUtil3 ilu3 = (ILicenseUtil3) session.getService(ILicenseUtil3.class, InstanceType.ThreadLocal);

			boolean valid = ilu3.validateDmLicense();

			return valid;
		} catch (Exception e) {
			e.printStackTrace();
			throw new JCSRuntimeException("License check failed!");
		}

	}

	public boolean checkBigDataLicense() {

		try {
			if (jcsLiteLicenseCheckAPI.checkIsJCSLite()) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new JCSRuntimeException("Cannot check is JCSLite!");
		}

		try (UIAPSession session = UIAPSession.createSession()) {
			ILicenseUtil3 ilu3 = (ILicenseUtil3) session.getService(ILicenseUtil3.class, InstanceType.ThreadLocal);

			boolean valid = ilu3.validateBigDataLicense();

			return valid;
		} catch (Exception e) {
			e.printStackTrace();
			throw new JCSRuntimeException("License check failed!");
		}

	}

	public boolean checkFileGatewayLicense() {

		try {
			if (jcsLiteLicenseCheckAPI.checkIsJCSLite()) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new JCSRuntimeException("Cannot check JCSLite!");
		}

		try (UIAPSession session = UIAPSession.createSession()) {
			ILicenseUtil3 ilu3 = (ILicenseUtil3) session.getService(ILicenseUtil3.class, InstanceType.ThreadLocal);

			boolean valid = ilu3.validateSdmFileGatewayLicense();

			return valid;
		} catch (Exception e) {
			e.printStackTrace();
			throw new JCSRuntimeException("License check failed!");
		}
	}

	/**
	 * Unlike the feature checks, this returns the licensed count even on a JCSLite installation.
	 */
	public int getJobLicenseCount() {
		try (UIAPSession session = UIAPSession.createSession()) {
			ILicenseUtil3 ilu3 = (ILicenseUtil3) session.getService(ILicenseUtil3.class, InstanceType.ThreadLocal);

			int count = ilu3.getJobLicenseCount();
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			throw new JCSRuntimeException("License check failed!");
		}
	}

	public int getAgentLicenseCount() {
		try (UIAPSession session = UIAPSession.createSession()) {
			ILicenseUtil3 ilu3 = (ILicenseUtil3) session.getService(ILicenseUtil3.class, InstanceType.ThreadLocal);

			int count = ilu3.getAgentLicenseCount();
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			throw new JCSRuntimeException("License check failed!");
		}
	}

	public int getFileGatewayLicenseCount() {
		try (UIAPSession session = UIAPSession.createSession()) {
			ILicenseUtil3 ilu3 = (ILicenseUtil3) session.getService(ILicenseUtil3.class, InstanceType.ThreadLocal);

			int count = ilu3.getFileGatewayLicenseCount();

			return count;
		} catch (Exception e) {
			e.printStackTrace();
			throw new JCSRuntimeException("License check failed!");
		}
	}

	public boolean checkJobCountIsCapped() {
		try (UIAPSession session = UIAPSession.createSession()) {
			ILicenseUtil3 ilu3 = (ILicenseUtil3) session.getService(ILicenseUtil3.class, InstanceType.ThreadLocal);

			boolean capped = ilu3.jobCountIsCapped();

			return capped;
		} catch (Exception e) {
			e.printStackTrace();
			throw new JCSRuntimeException("License check failed!");
		}
	}
	
	/**
	 * Lets the caller ask about a hypothetical job count instead of the current one; the
	 * interpretation of the number belongs to the license service.
	 */
	public boolean checkJobCountIsCappedWithCount(int count) {
		try (UIAPSession session = UIAPSession.createSession()) {
			ILicenseUtil3 ilu3 = (ILicenseUtil3) session.getService(ILicenseUtil3.class, InstanceType.ThreadLocal);
			boolean capped = ilu3.jobCountIsCappedWithCount(count);
			return capped;
		} catch (Exception e) {
			e.printStackTrace();
			throw new JCSRuntimeException("License check failed!");
		}
	}

	public boolean checkJobCountIsCappedByCategory(String categoryUid) {
		try (UIAPSession session = UIAPSession.createSession()) {
			// Jobs are fetched inside the session block, so a failure while loading them is also
			// reported as "License check failed!". With 5 jobs in the category, the service is
			// asked whether 5 is capped.
			List<JobDTO> jobs = jobAPI.getJobsByCategory(categoryUid);
			ILicenseUtil3 ilu3 = (ILicenseUtil3) session.getService(ILicenseUtil3.class, InstanceType.ThreadLocal);
			boolean capped = ilu3.jobCountIsCappedWithCount(jobs.size());

			return capped;
		} catch (Exception e) {
			e.printStackTrace();
			throw new JCSRuntimeException("License check failed!");
		}
	}
}
