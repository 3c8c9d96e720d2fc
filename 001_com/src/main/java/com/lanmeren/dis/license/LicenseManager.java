/*
 * Command-line tool with three modes, chosen by the first of -reg, -gen or -dmp found in the
 * arguments. -gen reads a key XML, builds and encrypts the per-module licenses with
 * LicenseGenerator and writes the license file. -reg stores a license file in the database through
 * LicenseRegister. -dmp reads the stored licenses through LicenseReader, decrypts them and prints
 * each one with its check result. Wrong argument counts print usage text instead of running.
 */
package com.lanmeren.dis.license;

import com.lanmeren.common.Cmdline;
import com.lanmeren.common.TextFileUtil;

import java.util.Map;

/**
 * @comment A tool to manage TrinityDIS server licenses
 */
public class LicenseManager {

	public static void main(String[] args) {
		System.out.println("Trinity DIS License Management Tool Beta\n");

		// -reg is tested first, so if several mode flags are given, registration wins, then
		// generation, then dump.
		if (Cmdline.hasOption(args, "-reg")) {
			doRegister(args);
		} else if (Cmdline.hasOption(args, "-gen")) {
			doGenerator(args);
		} else if (Cmdline.hasOption(args, "-dmp")) {
			doReader(args);
		} else {
			System.out.println("To generate license key:\n");
			System.out.println("\tLicenseManager -gen\n");
			System.out.println("To register license key:\n");
			System.out.println("\tLicenseManager -reg\n");
			System.out.println("To dump license key:\n");
			System.out.println("\tLicenseManager -dmp\n");
			return;
		}
	}

	private static void doGenerator(String[] args) {
		// Exactly eight arguments means four flags, each with its value; any other count only
		// prints usage.
		if (args.length != 8) {
			System.out.println("LicenseManager -gen [input_key_file] -o [output_key_file] -k [package_key] -l [license_jar_file]");
			System.out.println("    -gen      the location of input key source file.");
			System.out.println("    -o        the location of output key file.");
			System.out.println("    -k        the key string used in package.");
			System.out.println("    -l        the location of license.jar file.");
			System.out.println("e.g: ");
			System.out.println("LicenseManager -gen c:/key.xml -o c:/jcs/server/cfg/license.key -k trinitykey -l c:/jcs/server/lib/license.jar");
			return;
		}

		String file_input = Cmdline.getOption(args, "-gen");
		String file_output = Cmdline.getOption(args, "-o");
		String package_key = Cmdline.getOption(args, "-k");
		String file_license = Cmdline.getOption(args, "-l");

		try {
			// Building the generator loads the license jar and derives the encryption key, so a
			// bad jar path or protect key fails here, before the input file is read.
			LicenseGenerator gen = new LicenseGenerator(package_key, file_license);

			String content = TextFileUtil.read(file_input);
			Map<String, String> moduleConf = gen.genModuleConf(content);
			String license = gen.genModuleLicense(moduleConf);
			TextFileUtil.write(file_output, license);
			System.out.println("Create license key succeeded. ");
		} catch (Exception e) {
			System.out.println("Create license key failed. " + e.getMessage());
		}
	}

	private static void doRegister(String[] args) {
		if (args.length != 2) {
			System.out.println("LicenseManager -reg [license_file]");
			System.out.println("    -reg        the location of license key file.");
			System.out.println("e.g: ");
			System.out.println("LicenseManager -reg c:/license.xml");
			return;
		}

		String licenseFile = Cmdline.getOption(args, "-reg");
		// No failure message is printed here because regLicense prints its own message when it
		// returns false.
		if (LicenseRegister.regLicense(licenseFile)) {
			System.out.println("License registration succeeded!");
		}
	}

	private static void doReader(String[] args) {
		if (args.length != 2) {
			System.out.println("LicenseManager -dmp [license_jar_file]");
			System.out.println("    -dmp      the location of license.jar file.");
			System.out.println("e.g: ");
			System.out.println("LicenseManager -dmp c:/jcs/server/lib/license.jar");
			return;
		}

		String file_license = Cmdline.getOption(args, "-dmp");

		try {
			LicenseReader reader = new LicenseReader(file_license);

			// getLicenseMap also reads the server IP into the reader, which testLicense needs for
			// its IP check, so it must run before the loop.
			Map<String, String> licenseMap = reader.getLicenseMap(true);
			for (Map.Entry<String, String> license : licenseMap.entrySet()) {
				// Status is "OK" when the license passes; otherwise it is the first check message
				// testLicense returned. No startup object is passed, so no module startup runs.
				System.out.printf("Module\t%s\nLicense\t%s\t\nStatus\t%s\n\n", license.getKey(), license.getValue(), reader.testLicense(license.getKey(), license.getValue()));
			}
		} catch (Exception e) {
			System.out.println("License dump failed. " + e.getMessage());
		}
	}
}
