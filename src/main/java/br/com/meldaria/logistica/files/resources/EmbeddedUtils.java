/*
 * Loads XML files bundled beside this class, swaps each "@res:" key in the raw text for its
 * translated description fetched over one database session, then parses the text and returns the
 * detached root element. The gadget and dashboard lookups read an index file, pick the element
 * whose "id" attribute equals the given number, and append a second loaded file (config or layout)
 * beneath it. Every call re-reads and re-parses its files; only the compiled key pattern is
 * shared.
 */
package br.com.meldaria.logistica.files.resources;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;

public class EmbeddedUtils {

	private static final Pattern regexChaveI18n = Pattern.compile("@res:[\\w]+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public static Element loadEmbeddedInfo(InputStream is) throws Exception {
		return loadEmbeddedInfo(is, "UTF-8");
	}

	public static Element loadEmbeddedInfo(InputStream is, String encode) throws Exception {
		String source = getSourceAsString(is, encode);
		source = processI18n(source);

		Document doc = XMLUtils.buildDocumentFromString(source);
		// Detaching frees the root from its Document, which JDOM requires before addContent can
		// place it under another parent.
		return (Element) doc.getRootElement().detach();
	}

	private static String getSourceAsString(InputStream is, String encode) throws Exception {
		String source = IOUtils.toString(is, encode);
		return source;
	}

	private static String processI18n(String source) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			// One session serves every key in the text; the finally block closes it even when a
			// lookup throws.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			I18nManager i18n = I18nManager.getInstance();
			Matcher m = regexChaveI18n.matcher(source);
			// The matcher scans the original text, so replacing keys in source never shifts or
			// re-scans later matches.
			while (m.find()) {
				String chaveI18n = m.group();
				I18nManager.ResourceI18n resource = I18nManager.parseResString(chaveI18n);
				// A key that parseResString rejects is left in the text unchanged.
				if (resource != null) {
					String translated = i18n.getDescricao(jdbc, resource);
					source = StringUtils.replaceString(source, chaveI18n, translated);
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return source;
	}
	
	public static Element getEmbeddedGadget(BigDecimal id) throws Exception {
		return getEmbeddedGadget(id, "UTF-8");
	}

	public static Element getEmbeddedGadget(BigDecimal id, String encode) throws Exception {
		// lookupClass() yields EmbeddedUtils, so the file name resolves relative to this class's
		// package.
		Element embeddedGadgetsElement = loadEmbeddedInfo(
			MethodHandles.lookup().lookupClass().getResourceAsStream("embedded-gadgets.xml"), encode);

		// Ids are compared as text: BigDecimal 5 gives "5" and matches id="5", but 5.0 gives "5.0"
		// and does not.
		final String gadgetId = id.toString();
		Element embeddedGadgetElement = XMLUtils.SimpleXPath.selectSingleNode(embeddedGadgetsElement, "//gadget",
				new XMLUtils.SimpleXPath.Filter() {
					public boolean accept(Element elem) {
						String id = XMLUtils.getAttributeAsString(elem, "id");
						return id != null && id.equals(gadgetId);
					}
				});

		String configResource = XMLUtils.getAttributeAsString(embeddedGadgetElement, "config-resource");
		if (configResource != null) {
			String path = configResource;
			Element configElement = loadEmbeddedInfo(MethodHandles.lookup().lookupClass().getResourceAsStream(path), encode);
			embeddedGadgetElement.addContent(configElement);
		}

		return embeddedGadgetElement;
	}

	public static Element getEmdeddedDashboard(BigDecimal idDsb) throws Exception {
		Element embeddedDashboardsElement = loadEmbeddedInfo(
				MethodHandles.lookup().lookupClass().getResourceAsStream("embedded-dashboards.xml"));
		
		Element dashboardElement = XMLUtils.SimpleXPath.selectSingleNode(embeddedDashboardsElement, "//dashboard", new XMLUtils.SimpleXPath.Filter() {
			@Override
			public boolean accept(Element elem) {
				String id = XMLUtils.getAttributeAsString(elem, "id");
				return id != null && id.equals(idDsb.toString());
			}
		});
		
		// A missing dashboard is logged under an error code and raised as
		// IllegalArgumentException.
		if(StringUtils.isEmpty(dashboardElement)) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05737",
					new IllegalArgumentException("Dashboard embarcado não foi encontrado."));
		}

		String path = XMLUtils.getRequiredAttributeAsString(dashboardElement, "layout-resource");
		Element layoutElement = loadEmbeddedInfo(MethodHandles.lookup().lookupClass().getResourceAsStream(path));
		dashboardElement.addContent(layoutElement);
		
		return dashboardElement;
	}

}
