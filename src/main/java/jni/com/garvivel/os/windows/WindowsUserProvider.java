package jni.com.garvivel.os.windows;

import app.annotation.meta.Exposed;
import app.annotation.NonNull;

import com.ralmelix.livemark.home.admin.UserProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

public class WindowsUserProvider extends UserProvider {
	
	@Override
	public native Map<String, String> getUserNames();		

	@Override
	public boolean isLocal(String name) {
		// on windows all users are local to the computer
		return true;
	}
	
	private static File getAllUsersProfileDirectory() {		
		return new File(System.getenv("ALLUSERSPROFILE"));		  
	}	
	
	private static File getLocalAppDataDirectory(File profileDir) {
		// java.io.File accepts the forward slash as a separator on Windows.
		return new File(profileDir, "AppData/Local");
	}
	
	/**
	 * Will return the parent directory for user profiles, null if unavailable.
	 */
	private static native String getProfilesDirectory();	
	
	@Override
    @Exposed
	public byte[] getUserPicture(@NonNull String account) {
		       
		// Falls back to the account name when the native user map has no display name for it.
		String name = getWindowsDisplayName(account);
		if (name == null) {
			name = account;
		}
		  
		File img = null;
		
		// first, try to load the image from the user's temp directory
		String profDir = getProfilesDirectory();
		if (profDir != null) {
			File profile = new File(profDir, name);
			File appData = getLocalAppDataDirectory(profile);
			File temp = new File(appData, "Temp");
			img = new File(temp, name+".bmp");
			if (!img.exists()) {
				if (log.isWarnEnabled())
					log.debug("Did not found " + img.getAbsolutePath() + ". Fallback to default account picture location");
				img = null;
			}
		}
		
		// second, try to load the picture from the default profiles location
		if (img == null) {
			File dir = new File(getAllUsersProfileDirectory(), "\\Application Data\\Microsoft\\User Account Pictures");
			// Unlike the first location, this one uses the account name, not the display name.
			img = new File(dir, account+".bmp");
			if (!img.exists()) {
			   img = null;
		    } 
		}	

		// convert the found picture to PNG
	    byte[] bytes = null;
				 
	    // Null is returned when no picture is found or conversion fails.
	    if (img!=null) {
	       try {
	           // ImageIO.read returns null for unsupported formats; the write then throws and is
	           // caught below.
	           BufferedImage image = ImageIO.read(img);		   	       
	           ByteArrayOutputStream baos = new ByteArrayOutputStream();
	           ImageIO.write(image, "png", baos);
	           bytes = baos.toByteArray();	          
		   } catch (Exception err) {
			   log.error("Error while loading profile picture " + img.getAbsolutePath(), err);
		   }
		}
		
		return bytes;			
	}
	
	private String getWindowsDisplayName(String account) {
		return getUserNames().get(account);
	}

}
