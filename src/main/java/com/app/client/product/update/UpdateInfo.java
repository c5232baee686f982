/*
 * Holds what one update feed says: the newest minor and critical versions, the archive location,
 * its signature and the time of the fetch. SoftwareUpdater builds it from the parsed property list
 * and reads it through the getters to pick a status and to download and verify the archive.
 */
package com.app.client.product.update;

import com.b.util.Version;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Map;

class UpdateInfo {

    /**
     * The only algorithm; the constructor selects it when a non-empty signature is present.
     */
    enum SignatureAlgorithm{
        SHA1WithRSA
    }
    
    //===========================================================================
    // FIELDS
    //===========================================================================
    
    private Version lastMinorVersion;
    
    private Version lastCriticalVersion;
    
    private URL archiveUrl;
    
    /**
     * Taken from the fetch response's Date header, not from the feed contents.
     */
    private Date releaseDate;
    
    private byte[] signature;
    
    /**
     * Stays null when the feed has no signature or an empty one.
     */
    private SignatureAlgorithm algorithm;

    //===========================================================================
    // CONSTRUCTORS
    //===========================================================================
    
    private UpdateInfo(long clientTime) {
        this.releaseDate = new Date(clientTime);
    }

    /**
     * A null map, or a missing key, leaves the matching field null; only releaseDate is always
     * set.
     */
    UpdateInfo(Map<String, Object> map, URL clientSideUrl, long clientTime) throws IOException {
        this(clientTime);
        if (map != null) {
            try {
                Number minor = (Number) map.get("lastMinor");
                if (minor != null) {
                    // Versions are built from the integer value of the number, so a fractional
                    // value is truncated.
                    this.lastMinorVersion = new Version(minor.intValue());
                }
                Number critical = (Number) map.get("lastCritical");
                if (critical != null) {
                    this.lastCriticalVersion = new Version(critical.intValue());
                }
                String relUrl = (String) map.get("archiveURL");
                if (relUrl != null) {
                    // Resolved against the feed's own URL, so a relative name points next to the
                    // feed file.
                    this.archiveUrl = new URL(clientSideUrl, relUrl);
                }

                // The raw signature bytes are kept as stored in the property list.
                this.signature = (byte[]) map.get("signature.rsa");
                if (signature != null && signature.length > 0) {
                    this.algorithm = SignatureAlgorithm.SHA1WithRSA;
                }
            } catch (Exception e) {
                // A value of the wrong type or a malformed archive URL becomes an IOException with
                // the original exception as its cause.
                IOException ios = new IOException("Invalid propertylist data.");
                ios.initCause(e);
                throw ios;
            }
        }
    }

    /**
     * @return the releaseDate
     */
    public Date getReleaseDate() {
        return releaseDate;
    }

    /**
     * @return the lastMinorVersion
     */
    public Version getLastMinorVersion() {
        return lastMinorVersion;
    }

    /**
     * @return the lastCriticalVersion
     */
    public Version getLastCriticalVersion() {
        return lastCriticalVersion;
    }

    /**
     * @return the archiveUrl
     */
    public URL getArchiveUrl() {
        return archiveUrl;
    }
    
    /**
     * @return the signature
     */
    public byte[] getSignature() {
        return signature;
    }
    
    /**
     * @return the algorithm
     */
    public SignatureAlgorithm getAlgorithm() {
        return algorithm;
    }

}
