package com.brilabex.extensibility;

import com.brilabex.system.ApplicationContext;

import java.io.File;

/**
 * Folder names, file names and markers used when deploying packages. Absolute paths are resolved
 * through ApplicationContext.getResourcePath, except the extension package root.
 */
public class ExtensionPackageConstants
{
	//System Folders used by Extension Packages. Referenced
	//by Relative to Absolute Path operations
	public static final String DIR_PARENT = "..";
	
	//Deployment Location Constants
	public static final String DIR_EXTENSIONS = "extensions";
	/**
	 * Joined with File.separator in the path builders below, so the separator depends on the
	 * platform.
	 */
	public static final String DIR_WEBINF = "WEB-INF";
	/**
	 * A folder under WEB-INF, distinct from DIR_PACKAGE_LIB even though both are "lib".
	 */
	public static final String DIR_WEBINF_LIB = "lib";
	/**
	 * Resolving "/" through getResourcePath gives the web application root.
	 */
	public static final String DIR_WEBAPP_ROOT = "/";
	public static final String DIR_COMMON 	= "Common";
	public static final String DIR_COMPOSER = "Composer";
	public static final String DIR_RUNTIME 	= "Runtime";
	public static final String DIR_SQUEAL 	= "Squeal";
   	public static final String DIR_WIDGETS	= "widgets";
	public static final String DIR_CSS		= "css";
	
	//Uploaded Package Folder Locations
	public static final String DIR_PACKAGE_LIB 		= "lib";
	public static final String DIR_PACKAGE_UI 		= "ui";
	public static final String DIR_PACKAGE_WEBAPP 	= "webapp";
	public static final String DIR_PACKAGE_COMMON 	= "common";
		
	//UI registration and style file constants
	public static final String UI_REGISTRATION_FILE = "index.html";
	public static final String COMPOSER_MASTER_CSS	= "composer.importer.css";
	public static final String RUNTIME_MASTER_CSS	= "runtime.importer.css";
	public static final String BASE_COMPOSER_CSS	= "composer.styles.";
	public static final String BASE_RUNTIME_CSS 	= "runtime.styles.";
	public static final String COMBINED_FILE_PREFIX = "CombinedExtensions";
	
	/**
	 * The markers come in begin/end pairs. Changing one name without its partner breaks the
	 * matching of the marked region.
	 */
	public static final String BEGIN_EXTENSION_SCRIPT_MARKER	= "BEGIN_EXTENSION_SCRIPTS";
	public static final String END_EXTENSION_SCRIPT_MARKER		= "END_EXTENSION_SCRIPTS";
	public static final String BEGIN_EXTENSION_CSS_MARKER		= "BEGIN_EXTENSION_CSS";
	public static final String END_EXTENSION_CSS_MARKER			= "END_EXTENSION_CSS";

	public static final String BEGIN_OPTIMIZED_CSS_MARKER		= "BEGIN_OPTIMIZED_CSS";
	public static final String END_OPTIMIZED_CSS_MARKER			= "END_OPTIMIZED_CSS";
	public static final String BEGIN_OPTIMIZED_JS_MARKER		= "BEGIN_OPTIMIZED_JS";
	public static final String END_OPTIMIZED_JS_MARKER			= "END_OPTIMIZED_JS";
	
	public static final int MAX_CSS_ENTRIES = 30;
	
	//Extension constants
	public static final String EXT_DELIMITER = ".";
	/**
	 * These extensions include the leading dot, while JS_DIR and CSS_DIR are plain folder names.
	 */
	public static final String JAR_EXT = ".jar";
	public static final String ZIP_EXT = ".zip";
	public static final String JS_EXT = ".js";
	/**
	 * Built from EXT_DELIMITER, giving ".css".
	 */
	public static final String CSS_EXT = EXT_DELIMITER + "css";
	public static final String JS_DIR = "js";
	public static final String CSS_DIR = "css";	
	
	//Package Metadata
	public static final String PKG_METADATA = "metadata.xml";
	
	/**
	 * Location where jar resources are deployed, relative to the
	 * web application: the "extensions" directory under WEB-INF.
	 * 
	 * @return	String location of root war deployment location
	 */
	public static String getRelativeJarDeploymentLocation()
	{
		// Gives "WEB-INF/extensions" on Unix and "WEB-INF\extensions" on Windows.
		return DIR_WEBINF + File.separator + DIR_EXTENSIONS;
	}

	/**
	 * Absolute location where jar resources are deployed. This is the 
	 * "extensions" subdirectory under the WEB-INF folder of the 
	 * web application.
	 * 
	 * @return	String location of root war deployment location
	 */
	public static String getJarResourceDeploymentLocation()
	{
		String location = ExtensionPackageConstants.getRelativeJarDeploymentLocation();	
		// The relative location is turned into an absolute path by the application context.
		String absolutePath = ApplicationContext.getInstance().getResourcePath(location);
		return absolutePath;
	}
	
	/**
	 * Get the Root Deployment Location for ExtensionPackages, as configured
	 * by the application context.
	 * 
	 * @return					String location of the Extension Package root.
	 */
	public static String getExtensionPackageRootLocation()
	{
		// Unlike the other locations, this one comes from the configured extensions directory and
		// is not resolved under the web application.
		String location = ApplicationContext.getInstance().getExtensionsDirectory();
		return location;
	}	
	
	/**
	 * Get the deployment location for java packages in the BrilaBex
	 * Platform Web App. This is the "WEB-INF\lib" directory. Returned as an absolute Path
	 * 
	 * @return			Get the deploy location for jar files extracted from the package
	 */
	public static String getWebInfLibLocation()
	{
		// Gives "WEB-INF/lib" on Unix before it is resolved to an absolute path.
		String location = DIR_WEBINF + File.separator + DIR_WEBINF_LIB;
		String absolutePath = ApplicationContext.getInstance().getResourcePath(location);
		return absolutePath;
	}
	
	/**
	 * Get the root of the webapp directory for the BrilaBex Platform. 
	 * Returned as an absolute Path
	 * 
	 * @return					String location of the webapp root
	 */
	public static String getWebRootLocation()
	{
		// Resolves DIR_WEBAPP_ROOT, so this is the web application root itself.
		return ApplicationContext.getInstance().getResourcePath(DIR_WEBAPP_ROOT);
	}	

	/** 
	 * Get the deployment location for resources common to both Composer and Runtime in 
	 * BrilaBex Platform Web App. This is the "Common" directory. Common Packages 
	 * are stored here for reference by the WebApp. Returned as an absolute Path
	 * 
	 * @return				String location of Common packages
	 */
	public static String getCommonWebLocation()
	{
		// The Composer, Runtime and Squeal lookups below follow the same pattern, each resolving
		// one top-level folder name.
		return ApplicationContext.getInstance().getResourcePath(DIR_COMMON);
	}

    /** 
     * Get the deployment location for resources used by Composer in the BrilaBex Platform 
     * Web App. This is the "Composer" directory. Returned as an absolute Path
     * 
     * @return			String location of Composer packages
     */
    public static String getComposerWebLocation()
    {
    	return ApplicationContext.getInstance().getResourcePath(DIR_COMPOSER);
    }
    
	/** 
     * Get the deployment location for resources used by Runtime in the BrilaBex Platform 
     * Web App. This is the "Runtime" directory. Runtime Packages 
     * are stored here for reference by the WebApp. Returned as an absolute Path
     * 
     * @return			String location of Runtime packages
     */
    public static String getRuntimeWebLocation()
    {
    	return ApplicationContext.getInstance().getResourcePath(DIR_RUNTIME);
    }
   
	/** 
    * Get the deployment location for resources used by Squeal in the BrilaBex Platform 
    * Web App. This is the "Squeal" directory. Squeal Packages 
    * are stored here for reference by the WebApp. Returned as an absolute Path
    * 
    * @return			String location of Squeal packages
    */
	public static String getSquealWebLocation()
	{
    	return ApplicationContext.getInstance().getResourcePath(DIR_SQUEAL);
    }
    
	/** 
     * Get the Registration File name used as part of registering script files of Composer.
     * Located in the "Composer" directory.
     * 
     * @return			String location of the composer index file
     */
    public static String getComposerRegistrationFileName()
    {
    	// Gives the resolved Composer folder followed by "/index.html" on Unix. The Runtime and
    	// Squeal variants differ only in the folder.
    	String location = ExtensionPackageConstants.getComposerWebLocation() + File.separator + ExtensionPackageConstants.UI_REGISTRATION_FILE;
    	return location;
    }
    
    /** 
     * Get the JS Resources directory used as part of registering script files of Composer.
     * Located in the "Composer\js" directory.
     * 
     * @return			Absolute directory of Composer js location
     */
    public static String getComposerJSDir()
    {
    	// The js and css folder builders all append JS_DIR or CSS_DIR to an already absolute
    	// folder.
    	String location = ExtensionPackageConstants.getComposerWebLocation() + File.separator + ExtensionPackageConstants.JS_DIR;
    	return location;
    }   
    
    /** 
     * Get the JS Resources directory used as part of registering script files of Runtime.
     * Located in the "Runtime\js" directory.
     * 
     * @return			Absolute directory of Runtime js location
     */
    public static String getRuntimeJSDir()
    {
    	String location = ExtensionPackageConstants.getRuntimeWebLocation() + File.separator + ExtensionPackageConstants.JS_DIR;
    	return location;
    }
    
    /**
     * Get the deployment location for resources used by Squeal Runtime in 
     * BrilaBex Platform Web App, in the "Squeal/js" directory.
     * 
     * @return		Get the JS Resources directory
     */
    public static String getSquealJSDir()
    {
    	String location = ExtensionPackageConstants.getSquealWebLocation() + File.separator + ExtensionPackageConstants.JS_DIR;
    	return location;
    }    
    
    /**
     * Get the deployment location for resources used by Composer in 
     * BrilaBex Platform Web App, in the "Composer/css" directory.
     * 
     * @return		Get the CSS Resources directory
     */
    public static String getComposerCSSDir()
    {
    	String location = ExtensionPackageConstants.getComposerWebLocation() + File.separator + ExtensionPackageConstants.CSS_DIR;
    	return location;
    }    

	/**
 	 * Get the deployment location for resources used by BrilaBex Runtime in 
     * BrilaBex Platform Web App, in the Runtime/css directory.
     * 
     * @return		Get the CSS Resources directory
     */
    public static String getRuntimeCSSDir()
    {
    	String location = ExtensionPackageConstants.getRuntimeWebLocation() + File.separator + ExtensionPackageConstants.CSS_DIR;
    	return location;
    }
    
    /**
     * Get the deployment location for resources used by Squeal in 
     * BrilaBex Platform Web App, in the Squeal/css directory.
     * 
     * @return		Get the CSS Resources directory
     */
    public static String getSquealCSSDir()
    {
    	String location = ExtensionPackageConstants.getSquealWebLocation() + File.separator + ExtensionPackageConstants.CSS_DIR;
    	return location;
    }    	
    
    /** 
     * Get the Registration File name used as part of registering resources of Runtime.
     * Located in the "Runtime" directory.
     * 
     * @return			String location of the Runtime index file
     */
    public static String getRuntimeRegistrationFileName()
    {
    	String location = ExtensionPackageConstants.getRuntimeWebLocation() + File.separator + ExtensionPackageConstants.UI_REGISTRATION_FILE;
    	return location;
    }
    
    /** 
     * Get the Registration File name used as part of registering resources of Squeal.
     * Located in the "Squeal" directory.
     * 
     * @return			String location of the Squeal index file
     */
    public static String getSquealRegistrationFileName()
    {
    	String location = ExtensionPackageConstants.getSquealWebLocation() + File.separator + ExtensionPackageConstants.UI_REGISTRATION_FILE;
    	return location;
    }
    
    /** 
     * Get the Root WebApp location of the Common\extensions folder
     * as the root location for UI Resources.
     * 
     * @return				Get the Root deploy location for UI Resources
     */
    public static String getUIResourceDeploymentRootLocation()
    {
    	// Gives the resolved Common folder plus "extensions", which is the root for all UI
    	// resources.
    	String location = ExtensionPackageConstants.getCommonWebLocation() + File.separator + ExtensionPackageConstants.DIR_EXTENSIONS;
    	return location;
    }
    
    /** 
     * Get the Root WebApp location of the Common\extensions\css folder
     * as the root location for UI Combined Style Resources.
     * 
     * @return				Get the Root deploy location for UI Style Resources
     */
    public static String getUIStylesRootLocation()
    {
    	// Nested one level below the UI resource root, as ".../Common/extensions/css".
    	String location = ExtensionPackageConstants.getUIResourceDeploymentRootLocation() + File.separator + ExtensionPackageConstants.DIR_CSS;
    	return location;
    }

	/**
	 * Identical to resolving any other location through getResourcePath. The input is treated as
	 * relative to the web application.
	 */
	public static String makeLocationAbsolute(String relativeLocation)
	{
		//return combined path to absolute location
		String absoluteLocation = ApplicationContext.getInstance().getResourcePath(relativeLocation);
		return absoluteLocation;
	}
}
