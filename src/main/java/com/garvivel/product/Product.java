package com.garvivel.product;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.util.MiscUtils;
import com.b.util.IoUtils;
import com.b.util.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * This class contains the product-specific settings, linked to the edition identifier.
 */
public class Product extends ProductBase {

	/** The product key */
	private final String productId;
	
	public Product() {
		String id = null;
		if (!MiscUtils.isRunningFromJar()) {
			id = System.getProperty("product.identifier");
			if (id == null)
				id = readIdentifierFromBranding();
		}
		if (id == null) {
			// We have to read the manifest to find the product
			id = readManifestAttribute("X-Product");
			if (id == null)	
				throw new FormattedException("No product ID found in manifest.");
		} else {
			log.info("====== Starting edition: {} ======", id);
		}
		this.productId = id;
	}
	
	
	/* ******************************************************************
	 * Public API
	 * ******************************************************************/
	
	@Override
	public final Version getEdition() {
		return Version.getCurrent();
	}

	@Override
	public final String getProductId() {
		return productId;
	}

	
	/* ******************************************************************
	 * JAR Manifest Reading
	 * ******************************************************************/
	
	/**
	 * Read a packaging value from the MANIFEST file of the current JAR file.
	 * @param attributeName the internal name of the attribute
	 * @return the attribute's trimmed value, or null if it is absent
	 */
	private static String readManifestAttribute(String attributeName) {
		URL location = ProductBase.class.getProtectionDomain().getCodeSource().getLocation();
		if (location == null) 
			throw new FormattedException("Code file not found, but required to work in this mode");

		try {
			File jar = IoUtils.toFile(location);
			Manifest manifest;
			if (jar.isDirectory()) {
				// Run from a classes folder: its manifest is META-INF/MANIFEST.MF in it
				InputStream in = new FileInputStream(new File(jar, JarFile.MANIFEST_NAME));
				try {
					manifest = new Manifest(in);
				} finally {
					in.close();
				}
			} else {
				JarFile artifact = new JarFile(jar);
				try {
					manifest = artifact.getManifest();
				} finally {
					artifact.close();
				}
			}
			Attributes attr = manifest.getMainAttributes();
			String value = attr.getValue(attributeName);			
			return (value != null) ? value.trim() : null;
		}  catch (IOException ioe) {
			throw new FormattedException("Manifest IO failure.",ioe);
		}
	}	

	private static String readIdentifierFromBranding()  {
		final File brandingDirPath = findBrandingDir();
		if (brandingDirPath != null)  {
			final Properties buildProps = new Properties();
			try  {
				InputStream propInputStream = new FileInputStream(new File(brandingDirPath , "build.properties"));
				try  {
					buildProps.load(propInputStream);
					return buildProps.getProperty("product.identifier");
				}  finally  {
					propInputStream.close();
				}
			}  catch (IOException __)  {
				//..intentional..
			}
		}
		return null;
	}

	/**
	 * Look for an entry below a folder named "branding" in the classpath of the JVM
	 * @return the entry directly below the "branding" folder, or null if none
	 */
	public static File findBrandingDir() {
		final String classpathValues = System.getProperty("java.class.path");
		for (String p : classpathValues.split(File.pathSeparator)) {
			if (p.contains("branding")) {
				File file = new File(p);
				// go up until you reach the branding dir or until there's no parent
				File parent = file.getParentFile();
				while (parent != null && !"branding".equals(parent.getName())) {
					file = parent;
					parent = file.getParentFile();
				}
				if (parent != null)  {
					return file;
				}
			}
		}
		return null;
	}

	
}
