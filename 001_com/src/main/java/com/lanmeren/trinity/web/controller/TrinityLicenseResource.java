/*
 * Runs admin-only license commands against an uploaded archive: an upload is saved, then unpacked
 * (zip) or copied (jar) into temp/license/<uuid>, and optionally a command runs at once. A later
 * PUT can run a command against the same directory by its uuid. Each command gathers every .jar
 * under the directory into a fresh URLClassLoader, writes a server config file and copies a local
 * license5.jar into the directory. It then reflectively calls static methods of a class loaded by
 * name from those jars. Results are returned as plain strings, with "error" as the shared failure
 * marker.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.FileStorageAPI;
import com.lanmeren.trinity.lib.api.TrinityConfigAPI;
import com.lanmeren.trinity.web.model.TrinityConfigDTO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The role check applies to every endpoint of the controller, so both upload and cmd need
 * ROLE_ADMIN.
 */
@Secured("ROLE_ADMIN")
@RestController
@RequestMapping(path = "/license-resource", produces = MediaType.APPLICATION_JSON_VALUE)
public class TrinityLicenseResource {
	
	/**
	 * DELETE is handled only by doCmd; NONE and DELETE sent through upload reach the switch
	 * default and yield "not support".
	 */
	static public enum LicenseCmds{IMPORT, CLEAN, TRUNCATE, STATUS, DELETE, NONE}
	
	static public class LicenseCmdDto{
		/**
		 * Defaults to NONE, so a body without cmd produces "not support" rather than a null
		 * switch.
		 */
		private LicenseCmds cmd = LicenseCmds.NONE;
		private boolean overwrite;
		private boolean deleteOnComplete;
		public boolean isOverwrite() {
			return overwrite;
		}
		public LicenseCmds getCmd() {
			return cmd;
		}

		public boolean isDeleteOnComplete() {
			return deleteOnComplete;
		}		
	}
	
	/**
	 * Walks a tree and hands each regular file that passes the predicate to the consumer;
	 * directories are never tested.
	 */
	class FileExtensionFilter extends SimpleFileVisitor<Path> {
		
		private final Predicate<Path> filter;
		private final Consumer<Path> consumer;
		
		public FileExtensionFilter(Predicate<Path> filter, Consumer<Path> consumer) {
			this.filter = filter;
			this.consumer = consumer;
		}

		/**
		 * Unreadable entries are skipped so one bad file does not abort the whole walk.
		 */
		@Override
        public FileVisitResult visitFileFailed(Path dir, IOException ex) {
            return FileVisitResult.CONTINUE;
        }  
		
		@Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs){
            if(filter.test(file))
                consumer.accept(file);
            return FileVisitResult.CONTINUE;
        }
	}
	
	private static final Logger log = LoggerFactory.getLogger(TrinityLicenseResource.class);
	/**
	 * 1600 × 1024 × 1024 bytes, compared with the running total of bytes written across all
	 * extracted entries.
	 */
	protected static final long UNZIP_MAXIMUM_SIZE = 1677721600;//1.6 GB
	/**
	 * Counts only file entries, not directory entries.
	 */
	protected static final int UNZIP_MAXIMUM_FILES = 100;
	
	/**
	 * octet-stream is accepted here, so the .jar file name check in upload is what separates jars
	 * from arbitrary binaries.
	 */
	private static final List<String> SUPPORT_JAR_MIME_TYPES = Arrays.asList(
		  "application/java-archive",
		  "application/octet-stream",
		  "application/x-java-archive");
	
	@Autowired
	private FileStorageAPI fileStorageService;
	
	@Autowired
	private TrinityConfigAPI trinityConfig;
	
	/**
	 * These three values are written in plain text into each command directory's
	 * cfg/jcsserver.conf.
	 */
	@Value( "${trinity.database.url}" )
	private String dbUrl;
	
	@Value( "${trinity.database.username}" )
	private String dbUser;
	
	@Value( "${trinity.database.password}" )
	private String dbPass;
	
	/**
	 * Returns the uuid when no cmd part is sent, so the caller can run commands later through
	 * doCmd; otherwise it returns the command result string.
	 */
	@PostMapping(path = "/upload", consumes = { MediaType.MULTIPART_FORM_DATA_VALUE })
	public String upload(@RequestPart(name = "file") MultipartFile file, @RequestPart(name = "cmd", required = false) LicenseCmdDto cmd
			) throws IOException {
		
		log.info("license content-type: {}", file.getContentType());
		final String uuid = fileStorageService.saveMultipartFile(file);		
		// The uuid from storage names the working directory that doCmd later looks up under the
		// same temp/license base.
		final Path tempDirPath = Paths.get("temp/license/" + uuid); 			
		Files.createDirectories(tempDirPath);
		final File uploadFile = fileStorageService.getFileByUID(uuid);		
		
		// The type comes from the request's declared content type, not from the file bytes.
		if("application/zip".equals(file.getContentType()) || "application/x-zip-compressed".equals(file.getContentType())) {
			unzip(uploadFile.toPath(), tempDirPath);
		}else if(SUPPORT_JAR_MIME_TYPES.contains(file.getContentType()) && file.getOriginalFilename().endsWith(".jar")) {
			// A jar is stored under a fixed name, so one upload directory holds at most this one
			// copied jar besides any later lib copy.
			Files.copy(uploadFile.toPath(), tempDirPath.resolve("LicenseCMD.jar"));
		}else {
			return "error"; 
		}
		
		// An unsupported type returns "error" above, yet the stored file and the created directory
		// stay in place.
		if(null == cmd) {
			return uuid;
		}else {			
			return doLicenseCmd(tempDirPath, cmd);
		}
		
	}
	
	/**
	 * Maps "error" to 400 and any other string, including "not support", to 200.
	 */
	@PutMapping(path = "/cmd/{uuid}", consumes = { MediaType.APPLICATION_JSON_VALUE })
	public ResponseEntity<String> doCmd(@PathVariable("uuid") String uuid, @RequestBody LicenseCmdDto cmd) throws IOException {		
		final Path licenseBaseDir = Paths.get("temp/license");
		final Path tempDirPath = licenseBaseDir.resolve(uuid).normalize();
		// Accepts only a direct child of temp/license: "../x" normalizes to temp/x with parent
		// temp, and "a/b" has parent temp/license/a, so both get 404.
		if(!licenseBaseDir.equals(tempDirPath.getParent())) {
			return ResponseEntity.notFound().build();
		}
		if(Files.notExists(tempDirPath)) {
			return ResponseEntity.notFound().build();
		}
		// Deletion needs no jars or config, so it bypasses doLicenseCmd entirely.
		if(cmd.getCmd() == LicenseCmds.DELETE) {
			delete(tempDirPath, false);
			return ResponseEntity.ok("deleted");
		}
		final String out = doLicenseCmd(tempDirPath, cmd);
		// Only the exact "error" marker is treated as failure.
		if("error".equals(out)) {
			return ResponseEntity.badRequest().build();
		}
		return ResponseEntity.ok(out);
	}	
	
	/**
	 * Prepares the directory, then delegates to the overload; IO and SQL failures from the
	 * preparation become "error".
	 */
	private String doLicenseCmd(final Path tempDirPath, LicenseCmdDto cmd) {
		try {						
			
			log.debug("license cmd: {}",cmd);
			
			final List<Path> jars = new ArrayList<>();
			// Jars are collected before copyLicenseJar runs, so on the first call for a directory
			// the freshly copied lib/license5.jar is not on the loader; a later call for the same
			// uuid finds it in the walk.
			Files.walkFileTree(tempDirPath, new FileExtensionFilter(
					predicate -> null != predicate && predicate.getFileName().toString().toLowerCase().endsWith(".jar"),
					jar -> jars.add(jar)));				
			if(jars.isEmpty()){
				log.warn("import license: missing files");
				return "error";
			}
			/*
			 * copy missing files
			 */
			createJcsServerConfig(tempDirPath);			
			copyLicenseJar(tempDirPath);
			
			return doLicenseCmd(cmd, tempDirPath, jars);
			
		}catch(IOException | SQLException ex) {
			log.error("import license: error '{}'", tempDirPath, ex);
			return "error";
		}finally {
			// Runs after success and after any failure, so with deleteOnComplete the uuid cannot
			// be reused by doCmd.
			if(cmd.isDeleteOnComplete()) {
				try {
					delete(tempDirPath, false);
				}catch(IOException ex) {
					log.error("import license: delete unzipped license file error '{}'", tempDirPath, ex);
				}						
			}
		}
	}
	
	/**
	 * The loader's parent is this controller's loader, so classes present there are resolved from
	 * it before the uploaded jars.
	 */
	private String doLicenseCmd(LicenseCmdDto cmd, final Path tempDirPath, final List<Path> jars) throws IOException {
		final URL[] urls = jars.stream().map(jar -> {
			try {
				return jar.toFile().toURI().toURL();
			} catch (MalformedURLException e) {				
				return "error";
			}
		}).filter(Objects::nonNull).toArray(length -> new URL[length]);
		// Closing the loader at the end of the try releases the jar files before a later delete.
		try(URLClassLoader loader = URLClassLoader.newInstance(urls, getClass().getClassLoader())) {
			final String className = "com.lanmeren.trinity.license.cmd.LicenseCmd";			
			final Class<?> licenseClass = loader.loadClass(className);
			// Reflection failures from any branch fall to the catch below and end as "error".
			switch(cmd.getCmd()){
			case IMPORT:{
				final AtomicReference<Path> key = new AtomicReference<>();
				// If several .key files exist, the last one visited wins, and visit order depends
				// on the file system.
				Files.walkFileTree(tempDirPath, new FileExtensionFilter(
						predicate -> null != predicate && predicate.getFileName().toString().toLowerCase().endsWith(".key"),
						path -> key.set(path)));
				if(null == key.get()){
					log.warn("license cmd import: missing key file");
					return "error";
				}
				return processImport(loader, licenseClass, key.get(), tempDirPath, cmd.isOverwrite());
			}
			case CLEAN:{
				if(clean(loader, licenseClass, tempDirPath)){
					return "success";
				}
				return "error";					
			}
			case TRUNCATE:{
				if(truncate(loader, licenseClass, tempDirPath)){
					return "success";
				}
				return "error";					
			}
			case STATUS:{
				return status(loader, licenseClass, tempDirPath);
			}					
			default:{
				return "not support";}
		}			
			
		}catch(ClassNotFoundException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException | InvocationTargetException ex) {
			log.error("license cmd '{}': error '{}'", cmd, tempDirPath, ex);
		}
		return "error";
	}
	
	private String status(final ClassLoader loader, final Class<?> licenseClass, final Path tempDirPath) throws IOException, NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// Each helper calls a static method, hence the null receiver, passing the directory's
		// absolute path and the loader.
		final Method method = licenseClass.getMethod("getLicenseStatus", String.class, ClassLoader.class);
		final Object value = method.invoke(null, tempDirPath.toAbsolutePath().toString(), loader);
		if(null != value){
			log.debug("show status");
			return value.toString();
		}else{
			log.warn("cannot show status");
			return "error";
		}
	}
	
	private boolean clean(final ClassLoader loader, final Class<?> licenseClass, final Path tempDirPath ) throws IOException, NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {	
		final Method method = licenseClass.getMethod("cleanLicense", String.class, ClassLoader.class);
		final Object value = method.invoke(null, tempDirPath.toAbsolutePath().toString(), loader);
		// Only a result whose text parses as "true", ignoring case, counts as success; null or any
		// other text is a failure.
		if(null != value && Boolean.parseBoolean(value.toString())){
			log.debug("clean license");
			return true;
		}else{
			log.warn("cannot clean license");
			return false;
		}			
	}
	
	private boolean truncate(final ClassLoader loader, final Class<?> licenseClass, final Path tempDirPath ) throws IOException, NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {	
		final Method method = licenseClass.getMethod("truncateLicense", String.class, ClassLoader.class);
		final Object value = method.invoke(null, tempDirPath.toAbsolutePath().toString(), loader);
		if(null != value && Boolean.parseBoolean(value.toString())){
			log.debug("truncate license");
			return true;
		}else{
			log.warn("cannot truncate license");
			return false;
		}			
	}	
	
	private String processImport(final ClassLoader loader, final Class<?> licenseClass, final Path key, final Path tempDirPath, boolean overwrite) throws IOException, NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		
		// The flag is written only when overwrite is true; a missing doOverWrite field throws
		// NoSuchFieldException, which the caller turns into "error".
		if(overwrite) {
			Field field = licenseClass.getDeclaredField("doOverWrite");
			field.setAccessible(true);
			field.setBoolean(null, overwrite);
		}
		
		// Any non-null result is passed back to the client as its toString text.
		final Method method = licenseClass.getMethod("processImport", String.class, String.class, ClassLoader.class);
		final Object value = method.invoke(null, key.toAbsolutePath().toString(), tempDirPath.toAbsolutePath().toString(), loader);
		if(null != value){
			log.info("import license: {}", value);
			return value.toString();
		}else{
			return "error";
		}
	}
	
	/**
	 * Reads the stored configuration through trinityConfig, which can throw SQLException; that is
	 * caught by the caller.
	 */
	private Path createJcsServerConfig(final Path path) throws IOException, SQLException {
		final TrinityConfigDTO dto = trinityConfig.getTrinityConfig();
		final Path cfgDir = path.resolve("cfg");
		Files.createDirectories(cfgDir);
		final Path conf = cfgDir.resolve("jcsserver.conf");
		final List<String> lines = new ArrayList<>();
		lines.add("JCS_SERVER_IP=" + dto.primaryhost);
		lines.add("JCS_SERVER_PORT_TCP=" + dto.primaryport);
		lines.add("POSTGRESQL_DBURL=" + dbUrl);
		lines.add("POSTGRESQL_USERNAME=" + dbUser);
		lines.add("POSTGRESQL_PASSWORD=" + dbPass);
		// Files.write creates or truncates the file, so earlier contents are replaced; each line
		// is KEY=value.
		Files.write(conf, lines);
		return conf;
	}
	
	private void copyLicenseJar(final Path tempDirPath) {
		try {
			// Looks first for lib relative to the working directory, then for lib beside the
			// working directory, e.g. /opt/app/bin falls back to /opt/app/lib.
			Path libDir = Paths.get("lib");
			if (Files.notExists(libDir)) {
				libDir = Paths.get("").toAbsolutePath().getParent()
						.resolve("lib");
			}
			if (Files.notExists(libDir)) {
				log.warn("missing lib directory {}", libDir);
				return;
			}

			final Path libJar = libDir.resolve("license5.jar");
			if (Files.notExists(libJar)) {
				log.warn("missing lib license jar {}", libJar);
				return;
			}

			final Path targetLibDir = tempDirPath.resolve("lib");
			final Path targetLibFile = targetLibDir.resolve("license5.jar");
			// An existing copy is kept, and any IO failure is only logged, so the command still
			// runs without it.
			if (Files.notExists(targetLibFile)) {
				Files.createDirectories(targetLibDir);
				Files.copy(libJar, targetLibFile);
			}
		} catch (IOException e) {
			log.warn("cannot copy license jar to {}", tempDirPath, e);
		}
	}
	
	/**
	 * Both limits are checked after each entry is written, so the 101st file is extracted before
	 * the IOException stops the loop, and one large entry is fully written before the size check
	 * sees it.
	 */
	private void unzip(final Path source, final Path target) throws IOException {
		int entries = 0;
        long total = 0;
		try(InputStream fis = Files.newInputStream(source, StandardOpenOption.READ);
            ZipInputStream zis = new ZipInputStream(fis)) {
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                boolean isDirectory = false;
                // Entries ending in "/" are directory entries and create no file and add nothing
                // to the counts.
                if (zipEntry.getName().endsWith("/")) {
                    isDirectory = true;
                }
                // Every entry path, including directory entries, is checked before anything is
                // written.
                Path newPath = zipSlipProtect(zipEntry, target);
                if (isDirectory) {
                    if (Files.notExists(newPath)) {
                        Files.createDirectories(newPath);
                    }
                } else {
                    // some zip stored files without proper directory structure
                    createParentDirectory(newPath);
                    // copy files, nio
                    total += Files.copy(zis, newPath, StandardCopyOption.REPLACE_EXISTING);
                    entries++;
                }
                zis.closeEntry();
                // An IOException here escapes upload unhandled, leaving already-extracted files in
                // the directory.
                validateUnzipMaxFiles(entries);
                validateUnzipMaxSize(total);
                zipEntry = zis.getNextEntry();
            }
        }
		
	}
	
	/**
	 * Without FOLLOW_LINKS a symbolic link is deleted as a link, not followed into its target.
	 */
	private void delete(final Path rootPath, boolean includeLinkedFile) throws IOException {
		final FileVisitOption[] options = includeLinkedFile ? new FileVisitOption[]{FileVisitOption.FOLLOW_LINKS} : new FileVisitOption[0];
		if(Files.notExists(rootPath)) return;
		try(Stream<Path> walk = Files.walk(rootPath, options)) {
		    // Reverse order puts each child before its parent, so directories are already empty
		    // when deleted; File.delete returns false instead of throwing, so failures pass
		    // silently.
		    walk.sorted(Comparator.reverseOrder())
		        .map(Path::toFile)
		        .forEach(File::delete);
		}
	}
	
	private void validateUnzipMaxFiles(int entries) throws IOException {
        if (entries > UNZIP_MAXIMUM_FILES) {
            throw new IOException("Too many files to unzip.");
        }
    }
	
	private void validateUnzipMaxSize(long total) throws IOException {
        if (total > UNZIP_MAXIMUM_SIZE) {
            throw new IOException("File being unzipped is too big.");
        }
    }
	
	private void createParentDirectory(Path target) throws IOException {
        // some zip stored files without proper directory structure
        if (target.getParent() != null) {
            if (Files.notExists(target.getParent())) {
                Files.createDirectories(target.getParent());
            }
        }
    }
    
    /**
     * Normalizes the resolved entry path and requires it to stay under the target: "../x" under
     * temp/license/u becomes temp/license/x and is rejected.
     */
    private Path zipSlipProtect(ZipEntry zipEntry, Path targetDir) throws IOException {
    	Path targetDirResolved = targetDir.resolve(zipEntry.getName());
    	Path normalizePath = targetDirResolved.normalize();
        // Path.startsWith compares whole name elements, so temp/license/u2 does not count as
        // inside temp/license/u.
        if (!normalizePath.startsWith(targetDir)) {
            throw new IOException("Bad zip entry: " + zipEntry.getName());
        }
        return normalizePath;
    }
}
