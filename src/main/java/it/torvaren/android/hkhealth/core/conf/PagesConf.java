package it.torvaren.android.hkhealth.core.conf;

import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.model.Page;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of pages keyed by EPageName, in registration order.
 */
public class PagesConf {

	private Map<EPageName, Page> pages;

	public PagesConf() {
		pages = new LinkedHashMap<EPageName, Page>();
	}

	public void add(Page page) {
		pages.put(page.getName(), page);
	}

	/**
	 * Returns null for a name that was never registered.
	 */
	public Page getPage(EPageName name) {
		return pages.get(name);
	}

	public Collection<Page> getPages() {
		return pages.values();
	}

	public boolean isVisible(EPageName name) {
		Page p = pages.get(name);
		return p != null && p.isVisible();
	}

	public void setVisible(EPageName name, boolean visible) {
		Page p = pages.get(name);
		if (p != null)
			p.setVisible(visible);
	}
}
