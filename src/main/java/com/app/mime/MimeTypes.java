/*
 * Fixed extension tables for download filtering and MIME lookup. extensionGroups maps each group
 * key to a colon-separated extension list, with the executable, script and installer lists chosen
 * by the host operating system family. The other maps key MIME type strings to colon-separated
 * extensions, one map per top-level type. Every map is built once during class initialization and
 * wrapped unmodifiable.
 */
package com.app.mime;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import jni.com.garvivel.os.NativeUtils;

public class MimeTypes {

    /**
     * These are the keys of extensionGroups. ExtensionFilter looks up a group by a block entry's
     * file type, so a stored file type must equal one of these strings exactly to match anything.
     */
    public static final String executableGroup = "ExtensionGroup.0";
    public static final String scriptGroup = "ExtensionGroup.1";
    /**
     * buildExtensionGroups never puts a value for reservedGroup, so looking it up returns null.
     */
    public static final String reservedGroup = "ExtensionGroup.2";
    public static final String scriptFiles = "ExtensionGroup.3";
    public static final String compressedFiles = "ExtensionGroup.4";
    public static final String archiveFiles = "ExtensionGroup.5";
    public static final String tarballGroup = "ExtensionGroup.6";
    public static final String installerGroup = "ExtensionGroup.7";
    public static final String diskImageGroup = "ExtensionGroup.8";
    public static final String floppyImageGroup = "ExtensionGroup.9";
    
    /**
     * Static fields initialize in textual order, but no builder reads another table, so the order
     * of these declarations does not change their contents.
     */
    public static final Map<String,String> extensionGroups = buildExtensionGroups();
    
    public static final Map<String,String> applicationTypes = buildApplicationTypes();
    public static final Map<String,String> audioTypes = buildAudioTypes();
    public static final Map<String,String> imageTypes = buildImageTypes();
    public static final Map<String,String> modelTypes = buildModelTypes();
    public static final Map<String,String> textTypes = buildTextTypes();
    public static final Map<String,String> videoTypes = buildVideoTypes();
    public static final Map<String,String> otherTypes = buildOtherTypes();
    
    private MimeTypes() {};

    
    /**
     * Unlike the other builders this one is public. Each call queries the system family again and
     * returns a new unmodifiable map, separate from the extensionGroups field built at class load.
     */
    public static Map<String,String> buildExtensionGroups() {
        // TreeMap orders groups by key string; with single-digit suffixes this runs from
        // ExtensionGroup.0 through ExtensionGroup.9 in numeric order.
        Map<String,String> groups = new TreeMap<>();
        
        // Any system family other than Windows and MacOS takes the default branch and gets
        // Unix-style lists such as "deb:rpm".
        switch(NativeUtils.getSystemFamily()) {
            case Windows:
                groups.put(MimeTypes.executableGroup, "exe");
                groups.put(MimeTypes.scriptGroup, "bat:cmd");
                groups.put(MimeTypes.installerGroup, "msi:msp");
                break;
            case MacOS:
                groups.put(MimeTypes.executableGroup, "app:appl:init:exe");
                groups.put(MimeTypes.scriptGroup, "command:applescript:scpt:sh");
                groups.put(MimeTypes.installerGroup, "mpkg:pkg:dmg");
                break;
            default:
                groups.put(MimeTypes.executableGroup, "bin");
                groups.put(MimeTypes.scriptGroup, "bash:csh:ksh:sh:tcsh:zsh");
                groups.put(MimeTypes.installerGroup, "deb:rpm");
                break;
        }
        
        // The groups from here on are the same on every platform.
        groups.put(MimeTypes.scriptFiles, "js:jse:pl:vbe:vbs");
        groups.put(MimeTypes.compressedFiles, "7z:bz:bz2:gz:zip");
        groups.put(MimeTypes.archiveFiles, "ace:arj:cab:jar:lha:rar");
        groups.put(MimeTypes.tarballGroup, "gtar:tar:tar.bz2:tar.gz:taz:tbz:tbz2:tgz:ustar");
        // Groups overlap: "img" is in both the disk and floppy image groups, and on the default
        // branch "bin" is both an executable and a disk image. Blocking either group of a pair
        // therefore blocks the shared extension.
        groups.put(MimeTypes.diskImageGroup, "bin:ccd:cdi:cue:cso:daa:dvd:img:iso:isz:mdf:mds:ngr:sub");
        groups.put(MimeTypes.floppyImageGroup, "adf:dcf:dmf:dms:ima:imz:img:vfd");
        
        // Write calls on the returned map throw UnsupportedOperationException.
        return Collections.unmodifiableMap(groups);
    }
    
    /**
     * Values use the same colon-separated format as extensionGroups. HashMap gives no defined
     * iteration order, and each put replaces any earlier value for the same type key.
     */
    private static Map<String,String> buildApplicationTypes() {
        Map<String,String> map = new HashMap<String,String>();
        map.put("application/SLA","stl");
        map.put("application/STEP","step");
        map.put("application/acad","dwg");
        map.put("application/andrew-inset", "ez");
        map.put("application/clariscad", "ccad");
        map.put("application/drafting", "drw");
        map.put("application/dsptype", "tsp");
        map.put("application/dxf", "dxf");
        map.put("application/excel", "xls");
        map.put("application/i-deas", "unv");
        map.put("application/java-archive", "jar");
        map.put("application/mac-binhex40", "hqx");
        map.put("application/mac-compactpro", "cpt");
        map.put("application/vnd.ms-powerpoint", "pot:pps:ppt:ppz");
        map.put("application/msword", "doc");
        // One type may list many extensions, including the dotted "exe.ashx", which a split on ':'
        // keeps whole.
        map.put("application/octet-stream","bin:class:dms:exe:lha:lzh:exe.ashx");
        map.put("application/oda", "oda");
        map.put("application/ogg", "ogg:ogm");
        map.put("application/pdf", "pdf");
        map.put("application/pgp", "pgp");
        map.put("application/postscript", "ai:eps:ps");
        map.put("application/pro_eng", "prt");
        map.put("application/rtf", "rtf");
        map.put("application/set", "set");
        map.put("application/smil", "smi:smil");
        map.put("application/solids", "sol");
        map.put("application/vda", "vda");
        map.put("application/vnd.mif", "mif");
        map.put("application/vnd.ms-excel", "xlc:xll:xlm:xls:xlw");
        map.put("application/vnd.rim.cod", "cod");
        map.put("application/x-arj-compressed", "arj");
        map.put("application/x-bcpio", "bcpio");
        map.put("application/x-cdlink", "vcd");
        map.put("application/x-chess-pgn", "pgn");
        map.put("application/x-cpio", "cpio");
        map.put("application/x-csh", "csh");
        map.put("application/x-debian-package", "deb");
        map.put("application/x-director", "dcr:dir:dxr");
        map.put("application/x-dvi", "dvi");
        map.put("application/x-freelance", "pre");
        map.put("application/x-futuresplash", "spl");
        map.put("application/x-gtar", "gtar");
        // Several types share one extension: "gz" here and in the next entry, and "zip" under
        // three types. A lookup from extension back to type therefore has no single answer.
        map.put("application/x-gunzip", "gz");
        map.put("application/x-gzip", "gz");
        map.put("application/x-hdf", "hdf");
        map.put("application/x-ipix", "ipx");
        map.put("application/x-ipscript", "ips");
        map.put("application/x-javascript", "js");
        map.put("application/x-koan", "skd:skm:skp:skt");
        map.put("application/x-latex", "latex");
        map.put("application/x-lisp", "lsp");
        map.put("application/x-lotusscreencam", "scm");
        map.put("application/x-mif", "mif");
        map.put("application/x-msdos-program", "bat:com:exe");
        map.put("application/x-netcdf", "cdf:nc");
        map.put("application/x-perl", "pl:pm");
        map.put("application/x-rar-compressed", "rar");
        map.put("application/x-sh", "sh");
        map.put("application/x-shar", "shar");
        map.put("application/x-shockwave-flash", "swf");
        map.put("application/x-stuffit", "sit");
        map.put("application/x-sv4cpio", "sv4cpio");
        map.put("application/x-sv4crc", "sv4crc");
        map.put("application/x-tar-gz", "tar.gz:tgz");
        map.put("application/x-tar", "tar");
        map.put("application/x-tcl", "tcl");
        map.put("application/x-tex", "tex");
        map.put("application/x-texinfo", "texi:texinfo");
        map.put("application/x-troff-man", "man");
        map.put("application/x-troff-me", "me");
        map.put("application/x-troff-ms", "ms");
        map.put("application/x-troff", "roff:t:tr");
        map.put("application/x-ustar", "ustar");
        map.put("application/x-wais-source", "src");
        map.put("application/x-zip-compressed", "zip");
        map.put("application/zip", "zip");
        
        return Collections.unmodifiableMap(map);
    }
    
    /**
     * "au" appears under both audio/basic and audio/ulaw.
     */
    private static Map<String,String> buildAudioTypes() {
        Map<String,String> map = new HashMap<String,String>();
        map.put("audio/TSP-audio", "tsi"); 
        map.put("audio/basic", "au:snd"); 
        map.put("audio/midi", "kar:mid:midi");
        map.put("audio/mpeg", "mp2:mp3:mpga"); 
        map.put("audio/ulaw", "au"); 
        map.put("audio/x-aiff", "aif:aifc:aiff"); 
        map.put("audio/x-mpegurl", "m3u"); 
        map.put("audio/x-ms-wax", "wax");
        map.put("audio/x-ms-wma", "wma");
        // "rpm" here is an audio extension, while the default-platform installer group also lists
        // "rpm". The tables are independent and nothing reconciles them.
        map.put("audio/x-pn-realaudio-plugin", "rpm"); 
        map.put("audio/x-pn-realaudio", "ram:rm"); 
        map.put("audio/x-realaudio", "ra");
        map.put("audio/x-wav", "wav"); 
        return Collections.unmodifiableMap(map);
    }

    /**
     * "ras" is listed under both raster types.
     */
    private static Map<String,String> buildImageTypes() {
        Map<String,String> map = new HashMap<String,String>();
        map.put("image/cmu-raster", "ras"); 
        map.put("image/gif", "gif"); 
        map.put("image/ief", "ief"); 
        map.put("image/jp2", "jp2");
        map.put("image/jpeg", "jpe:jpeg:jpg"); 
        map.put("image/jpm", "jpm");
        map.put("image/png", "png");
        map.put("image/tiff", "tif:tiff"); 
        map.put("image/x-cmu-raster", "ras");
        map.put("image/x-portable-anymap", "pnm"); 
        map.put("image/x-portable-bitmap", "pbm");
        map.put("image/x-portable-graymap", "pgm"); 
        map.put("image/x-portable-pixmap", "ppm"); 
        map.put("image/x-rgb", "rgb"); 
        map.put("image/x-xbitmap", "xbm"); 
        map.put("image/x-xpixmap", "xpm"); 
        map.put("image/x-xwindowdump", "xwd"); 
        return Collections.unmodifiableMap(map);
    }

    private static Map<String,String> buildModelTypes() {
        Map<String,String> map = new HashMap<String,String>();
        map.put("model/iges", "iges:igs");
        map.put("model/mesh", "mesh:msh:silo");
        map.put("model/vrml", "vrml:wrl");
        return Collections.unmodifiableMap(map);
    }

    private static Map<String,String> buildTextTypes() {
        Map<String,String> map = new HashMap<String,String>();
        map.put("text/css", "css");
        map.put("text/html", "htm:html");
        // Single-letter extensions such as "c", "f" and "h" are included.
        map.put("text/plain", "asc:c:cc:f90:f:h:hh:mv:txt");
        map.put("text/richtext", "rtx");
        // "rtf" is also mapped from application/rtf.
        map.put("text/rtf", "rtf");
        map.put("text/sgml", "sgm:sgml");
        map.put("text/tab-separated-values", "tsv");
        map.put("text/vnd.sun.j2me.app-descriptor", "jad"); 
        map.put("text/x-setext", "etx");
        map.put("text/xml", "xml");
        return Collections.unmodifiableMap(map);
    }
    
    private static Map<String,String> buildVideoTypes() {
        Map<String,String> map = new HashMap<String,String>();
        map.put("video/dl", "dl");
        map.put("video/fli", "fli");
        map.put("video/flv", "flv");
        map.put("video/gl", "gl");
        map.put("video/mp4", "mp4");
        // "mp2" is also under audio/mpeg, and "fli" appears below under two types.
        map.put("video/mpeg", "mp2:mpe:mpeg:mpg");
        map.put("video/quicktime", "mov:qt");
        map.put("video/vnd.vivo", "viv:vivo"); 
        map.put("video/x-fli", "fli"); 
        map.put("video/x-ms-asf", "asf");
        map.put("video/x-ms-asx", "asx");
        map.put("video/x-ms-wmv", "wmv");
        map.put("video/x-ms-wmx", "wmx");
        map.put("video/x-ms-wvx", "wvx");
        map.put("video/x-msvideo", "avi");
        map.put("video/x-sgi-movie", "movie"); 
        return Collections.unmodifiableMap(map);
    }
    
    /**
     * Holds types whose top-level name is none of application, audio, image, model, text or video.
     */
    private static Map<String,String> buildOtherTypes() {
        Map<String,String> map = new HashMap<String,String>();
        map.put("chemical/x-pdb", "pdb:xyz");
        map.put("www/mime", "mime");
        map.put("x-conference/x-cooltalk", "ice");
        map.put("x-world/x-vrml", "vrm:vrml");
        return Collections.unmodifiableMap(map);
    }
}
