/*
 * Answers application and installer queries through native calls and command-line tools. A static
 * initialiser loads the native library and creates one preferences store that every instance
 * shares; installer values are read, written or deleted there. In user mode, proxy changes go
 * through `networksetup`, and applications are always launched through `open`. Application icons
 * arrive from native code as raw pixel bytes, which are wrapped as a 32 by 32 image.
 */
package jni.com.garvivel.os.macos;

import com.ralmelix.util.MiscUtils;
import com.b.proxy.ProxyConfiguration;
import com.garvivel.core.CoreResources;
import com.garvivel.home.AbstractPlatformHandler;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import jni.com.garvivel.os.NativeUtils;

import org.slf4j.Logger;

public class MacHomeUtils extends AbstractPlatformHandler {

	protected static final Logger log = CoreResources.logger;

	/**
	 * Its scope is fixed once, at class load, from the user-mode flag, so a later change of that
	 * flag does not affect it.
	 */
	private static CFPreferences install;

	static {
		NativeUtils.loadLibraryWithName("jhome", true);
		install = new CFPreferences("com.garvivel.control", !MiscUtils.isUserMode());
	}

	@Override
	public File getCPGarvivelInstallDir() {
		return new File("/usr/local/livemark");
	}

	@Override
	public native boolean isBrowserRunning(String appId, boolean highPriority);

	public native String getBundleIdentifier(String applicationPath);

	public native String getBundleDisplayName(String applicationPath);

	@Override
	public String getApplicationIdentifier(File applicationFile) {
		return getBundleIdentifier(applicationFile.getAbsolutePath());
	}

	@Override
	public String getApplicationDisplayName(File applicationFile) {
		return getBundleDisplayName(applicationFile.getAbsolutePath());
	}

	@Override
	protected native boolean setProxy(String host, int port, String altHost, int altPort);

	@Override
	public boolean setProxySettings(ProxyConfiguration configuration, boolean enable) {
		// In user mode the proxy is set through the networksetup tool on the Ethernet service,
		// otherwise by the superclass. In user mode with enable false both web proxies are switched
		// off.
		if (MiscUtils.isUserMode()) {
			if (enable) {
				// When the configuration or its host and port is missing, the web proxy is cleared
				// to an empty host with port 0 and then turned off.
				if (configuration != null && configuration.hasHostAndPort()) {
					networksetup("-setwebproxy", configuration.getHost(), String.valueOf(configuration.getPort()));
				} else {
					networksetup("-setwebproxy", "", "0");
					networksetup("-setwebproxystate", "off");
				}
				if (configuration != null && configuration.hasAltHostAndPort()) {
					configuration.getAltHost();
					networksetup("-setsecurewebproxy", configuration.getAltHost(), String.valueOf(configuration.getAltPort()));
				} else {
					networksetup("-setsecurewebproxy", "", "0");
					networksetup("-setsecurewebproxystate", "off");
				}
			} else {
				networksetup("-setwebproxystate", "off");
				networksetup("-setsecurewebproxystate", "off");
			}
			// True is returned whatever the commands did, because `networksetup` failures are only
			// logged.
			return true;
		} else {
			return super.setProxySettings(configuration, enable);
		}
	}

	private void networksetup(String option, String... args) {
		try {
			// Three fixed slots come before the arguments: the tool path, the option and the
			// service name. For example, `-setwebproxy` with a host and a port gives five entries.
			String[] cmd = new String[args.length + 3];
			cmd[0] = "/usr/sbin/networksetup";
			cmd[1] = option;
			cmd[2] = "Ethernet";
			int idx = 3;
			for (String arg : args) {
				cmd[idx++] = arg;
			}
			Process p = Runtime.getRuntime().exec(cmd);
			// Waits for the tool and logs its exit status; a non-zero status is not treated as an
			// error.
			log.debug("networksetup: {}", p.waitFor());
		} catch (Exception cause) {
			log.error("networksetup error", cause);
		}
	}

	@Override
	public String getInstallerValue(String key) {
		return install.getStringValue(key, null);
	}

	@Override
	public void setInstallerValue(String key, String value) {
		// A null value deletes the key instead of storing it. The store is synchronised in both
		// cases.
		if (value != null) {
			install.setStringValue(key, value);
		} else {
			install.deleteValue(key);
		}
		install.synchronize();
	}

	@Override
	public void launchApplication(File applicationFile, String... arguments) throws IOException {
		List<String> cmdlets = new ArrayList<String>();
		Collections.addAll(cmdlets, "/usr/bin/open", "-a", applicationFile.getAbsolutePath());
		// Arguments after `--args` are handed to the launched application, and the flag is left
		// out when there are none. The process is not waited for.
		if ((arguments != null) && (arguments.length > 0)) {
			cmdlets.add("--args");
			Collections.addAll(cmdlets, arguments);
		}
		String[] cmd = new String[cmdlets.size()];
		cmdlets.toArray(cmd);
		Runtime.getRuntime().exec(cmd);
	}

	public static Icon getApplicationIcon(String applicationPath) {
		Icon applicationIcon = null;
		byte[] imageData = getApplicationIconImage(applicationPath);
		if (imageData != null) {
			BufferedImage applicationImage = null;
			try {
				int[] bandOffsets;
				// The native bytes follow the host byte order, so the band offsets place red,
				// green, blue and alpha. On big-endian hosts alpha is byte 0 (ARGB); on
				// little-endian hosts it is byte 3 (BGRA).
				if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
					bandOffsets = new int[] { 1, 2, 3, 0 }; // ARGB
				} else {
					bandOffsets = new int[] { 2, 1, 0, 3 }; // BGRA
				}
				// This assumes exactly 32 by 32 pixels of 4 bytes each, a 128-byte scanline
				// stride, so the data must hold at least 4096 bytes.
				PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, 32, 32, 4, 4 * 32, bandOffsets);
				ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
				// Alpha is declared premultiplied, and the image below is built with the raster
				// marked premultiplied to match.
				ComponentColorModel colorModel = new ComponentColorModel(cs, true, true, ComponentColorModel.TRANSLUCENT, DataBuffer.TYPE_BYTE);
				WritableRaster raster = Raster.createWritableRaster(sampleModel, new DataBufferByte(imageData, imageData.length), null);
				applicationImage = new BufferedImage(colorModel, raster, true, null);
			} catch (Exception cause) {
				log.error("Failed to decode application icon.", cause);
			}
			if (applicationImage != null) {
				applicationIcon = new ImageIcon(applicationImage);
			}
		}
		// Null when native code returned no data or decoding failed.
		return applicationIcon;
	}

	private static native byte[] getApplicationIconImage(String applicationPath);
	
	public static native boolean isApplicationAvailable(String applicationPath);

}
