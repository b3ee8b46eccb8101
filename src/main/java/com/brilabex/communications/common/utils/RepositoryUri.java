package com.brilabex.communications.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An object to assist with building repository uri objects
 * <p>This class facilitates the manipulation of a Repository URI object, which has a scheme value of 'repo'.
 * The caller can use this class to retrieve relevant repository specific information, such as the repo name, path, etc.</p>
 *
 */
public class RepositoryUri {

    private static Logger LOG = LoggerFactory.getLogger(RepositoryUri.class);

    private static String REPOSITORY_SCHEME_PREFIX = "repo";

    /**
     * A character sequence that denotes that URI fragment portion
     */
    public static final String URI_FRAGMENT_CHAR = "#";
    /**
     * An encoded version of the #  character
     */
    public static final String ENCODED_URI_FRAGMENT_CHAR = "%23";

    /**
     * The repository URI
     */
    private URI uri;

    /**
     * RepositoryUri
     * <p>Creates a new {@link RepositoryUri} instance based only on the supplied uri data</p>
     * <p>It is expected that the uri param starts with "repo://"</p>
     * @param uri   A {@link String} that defines the uri reference to the file
     */
    public RepositoryUri(String uri) throws Exception {
        // The 'repo' check below is needed because buildUri's "///" branch builds the URI directly
        // and skips scrubUriString's own scheme check.
        this.uri = buildUri(uri);
        if(!isRepoScheme(this.uri)) {
            throw new IllegalArgumentException("Repository URI scheme was not 'repo'");
        }
    }

    /**
     * RepositoryUri
     * <p>Create a new Repository URI instance using relevant data</p>
     * @param repository    The name of the repository
     * @param path          The relative path in the repository
     * @param filename      The filename in the indicated path
     * @throws Exception
     */
    public RepositoryUri(String repository, String path, String filename) throws Exception {
        StringBuilder buf = new StringBuilder("repo:");
        buf.append("//");
        buf.append(repository).append("/");
        buf.append(path).append("/");
        buf.append(filename);
        this.uri = this.buildUri(buf.toString());
    }

    /**
     * getRepoName
     * <p>Returns the name of the Repository via a {@link String}</p>
     * @return The name of the repository referenced in this {@link RepositoryUri} object
     */
    public String getRepoName() {
        return this.uri.getHost();
    }

    /**
     * getFilePath
     * <p>Returns the relative path that the file is in, relative to the repo root</p>
     * @return      The relative path to the file when rooted at the repo baseFileSystemPath location. An empty string denotes
     * the repo root
     */
    public String getFilePath() {
        String filePath = "";
        String relativePath = uri.getPath();  // this is already decoded
        // The path "/a/b/x.txt" gives "/a/b". A file at the root, "/x.txt", gives "". A path with
        // no slash is rejected.
        int pos = relativePath.lastIndexOf("/");
        if(pos != -1) {
            filePath = relativePath.substring(0, pos);
        } else {
            String errorMsg = "invalid FileTransfer URI path [uri: "+ relativePath +"]";
            throw new IllegalArgumentException(errorMsg);
        }
        return filePath;
    }

    /**
     * getFileName
     * <p>Returns the name of the file as a string</p>
     * @return  The relative name of the file as a string, this is not inclusive of any path data
     */
    public String getFileName() {
        String fileName = "";
        String relativePath = this.uri.getPath();
        int pos = relativePath.lastIndexOf("/");  // this is already decoded
        if(pos != -1) {
            fileName = relativePath.substring(pos + 1);
            // the fragment will be null if not set
            if(uri.getFragment() != null && !uri.getFragment().isEmpty()) {
                fileName += URI_FRAGMENT_CHAR + uri.getFragment();
            }
        } else {
            String errorMsg = "invalid FileTransfer URI path [uri: "+ relativePath +"]";
            throw new IllegalArgumentException(errorMsg);
        }
        return fileName;
    }

    /**
     * getFullPath
     * <p>Returns the full path to the file based on the relative repo root path</p>
     * @return  The full path to the file, as a {@link String} object based on the location of the baseFileSystemPath
     * repo location.
     */
    public String getFullPath() {
        // Joins the two parts above, e.g. "/a/b" + "/" + "x.txt" gives "/a/b/x.txt". A root file
        // gives "/x.txt".
        StringBuilder buf = new StringBuilder(this.getFilePath());
        buf.append("/");
        buf.append(this.getFileName());
        return buf.toString();
    }

    /**
     * toString
     * <p>Returns a {@link String} representation of the instance that is URI decoded for presentation</p>
     * <p>Using the toString method will return a URI decoded path for presentation</p>
     * @return  A {@link String} representation of instance without any encoded characters
     */
    @Override
    public String toString() {
        String raw = this.uri.toString();
        try {
            // URLDecoder also turns '+' into a space, so this text is for display only and should
            // not be fed back into a constructor. UTF-8 is always supported, so the catch is never
            // reached.
            raw = URLDecoder.decode(raw, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // do nothing, use raw string
        }
        return raw;
    }

    /**
     * isRepoScheme
     * <p>Determine quickly if the prefix being used is the 'repo' prefix</p>
     * @param uri   A {@link URI} object
     * @return  A true or false based if the URI scheme value supplied is recognized as a 'repo' scheme value
     */
    private boolean isRepoScheme(URI uri) {
        boolean isRepo = false;
        String scheme = uri.getScheme();
        if(scheme.equalsIgnoreCase(REPOSITORY_SCHEME_PREFIX)) {
            isRepo = true;
        }
        return isRepo;
    }

    /**
     * buildUri
     * <p>Builds a repository {@link URI} object from the supplied string value</p>
     * <p>This fixes common URI syntax problems and builds a valid URI object</p>
     * @param value     A {@link String} that defines the value to be utilized for the URI definition
     * @throws Exception
     */
    private URI buildUri(String value) throws Exception {
        URI uri = null;
        try {
            // Every "///" is replaced, and the result goes to the plain URI constructor without
            // encoding. A space or other illegal character there raises URISyntaxException, which
            // is rethrown below as IllegalArgumentException.
            if(value.contains("///")) {
                LOG.warn("URI syntax problem, [///] found, replacing with [//] [uri: {}]", value);
                uri = new URI(value.replace("///", "//"));
            } else {
                uri = this.scrubUriString(value);
            }
        } catch(URISyntaxException use) {
            throw new IllegalArgumentException("Execption buidling URI from: " + value,use);
        }
        return uri;
    }



    /**
     * <p>Builds a repository {@link URI} object from the supplied string value</p>
     * <p>This fixes common URI syntax problems and builds a valid URI object</p>
     * @param uri     A {@link String} that defines the value to be utilized for the URI definition
     * @throws Exception    May throw a MalformedURLException or URISyntaxException exception
     */
    private URI scrubUriString(String uri) throws Exception {
        URI encodedUri = null;
        String[] uriParts = uri.split(":/");
        if (uriParts.length == 2) {
            String scheme = uriParts[0];
            if(!scheme.equals(REPOSITORY_SCHEME_PREFIX)){
                throw new IllegalArgumentException(String.format("URI scheme of '%s' is invalid. Must use 'repo'", scheme));
            }
            // First remove the scheme and then create a URL with valid scheme
            String temp = "http:/" + uriParts[1];    // temp removes the repo portion
            // Construct a URL
            URL url = new URL(temp);

            // The multi-argument URI constructor quotes illegal characters. "my file.txt" is
            // stored as "my%20file.txt", while getPath() still returns the decoded form.
            encodedUri = new URI(
                    scheme,
                    url.getAuthority(),       // repo name
                    url.getPath(),            // path
                    url.getQuery(),
                    url.getRef()              // fragment
            );
        } else {
            throw new IllegalArgumentException("Invalid URI format, no scheme found: " + uri);
        }
        return encodedUri;
    }
}
