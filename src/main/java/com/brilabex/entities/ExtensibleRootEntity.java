/*
 * Adds three resource collections (jar, UI and web app) to a service-providing entity. Each starts
 * as an empty collection and can be replaced through its setter or from XML. hasFileResources
 * treats a null collection as having no files, and the XML reader replaces only the collections
 * whose elements are present.
 */
package com.brilabex.entities;

import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.extensibility.resources.JarResourceCollection;
import com.brilabex.extensibility.resources.UIResourceCollection;
import com.brilabex.extensibility.resources.WebAppResourceCollection;

import org.w3c.dom.Element;

public abstract class ExtensibleRootEntity extends ServiceProviderEntity {
	/**
	 * Subclasses can read and replace these directly, and setters accept null, so other code
	 * should not assume they are always set.
	 */
	protected JarResourceCollection _jarResources = new JarResourceCollection();
	protected UIResourceCollection _uiResources = new UIResourceCollection();
	protected WebAppResourceCollection _webappResources = new WebAppResourceCollection();

	/**
	 * @return the jarResources
	 */
	public JarResourceCollection getJarResources() {
		return _jarResources;
	}

	/**
	 * @param value the jarResources to set
	 */
	public void setJarResources(JarResourceCollection value) {
		_jarResources = value;
	}
	
	/**
	 * @return the UI Resources
	 */
	public UIResourceCollection getUIResources() {
		return _uiResources;
	}

	/**
	 * @param value the resources to set
	 */
	public void setUIResources(UIResourceCollection value) {
		_uiResources = value;
	}

	/**
	 * @return the WebApp Resources
	 */
	public WebAppResourceCollection getWebAppResources() {
		return _webappResources;
	}

	/**
	 * @param value
	 *            the resources to set
	 */
	public void setWebAppResources(WebAppResourceCollection value) {
		_webappResources = value;
	}

	public boolean hasFileResources() {
		boolean hasFileResources = false;
		// Each collection is null-checked before its file resources are counted. A single file in
		// any one of the three makes the result true.
		if ((getJarResources() != null && getJarResources().getFileResources().size() > 0) 
				|| (getUIResources() != null && getUIResources().getFileResources().size() > 0)
				|| (getWebAppResources() != null && getWebAppResources().getFileResources().size() > 0)) {
				hasFileResources = true;
		}
		return hasFileResources;
	}

	/**
	 * Each of the three child elements is looked up independently. A missing element leaves that
	 * collection as it was, so reading the same entity twice keeps earlier values for absent
	 * sections.
	 */
	public void readFileResourceCollectionsFromXML(Element element) throws Exception {
		Element eJarResources = XMLUtilities.getChildElementByTagName(element, "JarResources");
		if (eJarResources != null) {
			JarResourceCollection jarResources = JarResourceCollection.fromXML(eJarResources);
			setJarResources(jarResources);
		}
		Element eUIResources = XMLUtilities.getChildElementByTagName(element, "UIResources");
		if (eUIResources != null) {
			UIResourceCollection uiResources = UIResourceCollection.fromXML(eUIResources);
			setUIResources(uiResources);
		}
		Element eWebAppResources = XMLUtilities.getChildElementByTagName(element, "WebAppResources");
		if (eWebAppResources != null) {
			WebAppResourceCollection webAppResources = WebAppResourceCollection.fromXML(eWebAppResources);
			setWebAppResources(webAppResources);
		}
	}
}
