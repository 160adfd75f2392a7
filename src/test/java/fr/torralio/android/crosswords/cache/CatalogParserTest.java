/*
 * Feeds hand-built catalogue XML to CatalogParser and checks the PriceTable it returns. The tests
 * cover which categories, products and messages survive the "req" and "flv" attributes, which
 * price a product shows, when an err element fails the parse, and whether the signature of the
 * local server's catalogue holds after edits. Meta elements end up in SettingsStore only when the
 * signature is valid.
 */
package fr.torralio.android.crosswords.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.torralio.android.crosswords.SettingsStore;
import fr.torralio.android.crosswords.TestSupport;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The catalogue's rules; the app's version code is 1 and its flavour bit 1. */
@RunWith(RobolectricTestRunner.class)
public class CatalogParserTest {

	private static PriceTable parse(String body) throws Exception {
		// Every body is wrapped in the answer root element that the parser reads.
		return new CatalogParser().parse(new StringReader("<answer>" + body + "</answer>"));
	}

	private static String pack(int id, String attributes, String children) {
		// Every pack is type 2, version 1, and named "p" followed by its id, so products can be
		// told apart by name.
		return "<gridfile id=\"" + id + "\" type=\"2\" version=\"1\"" + attributes + "><name>p" + id + "</name>" + children + "</gridfile>";
	}

	@Test
	public void requirementAndFlavourFilterCategoriesProductsAndMessages() throws Exception {
		// With app version 1 and flavour bit 1, category 1 (req 2) and category 2 (flv 2, no bit
		// 1) are dropped. Pack 3 (req 2) and pack 4 (flv 4) are dropped too, and packs 5 and 6 go
		// with their categories. Pack 2 (req 1, flv 3 has bit 1) stays. The req 2 message is
		// dropped as well, so getName is null.
		final PriceTable pt = parse("<cat id=\"0\" lang=\"en\">Shown</cat><cat id=\"1\" lang=\"en\" req=\"2\">Newer app</cat>"
				+ "<cat id=\"2\" lang=\"fr\" flv=\"2\">Other flavour</cat>"
				+ pack(1, "", "<cat>0</cat>") + pack(2, " req=\"1\" flv=\"3\"", "<cat>0</cat>")
				+ pack(3, " req=\"2\"", "<cat>0</cat>") + pack(4, " flv=\"4\"", "<cat>0</cat>")
				+ pack(5, "", "<cat>1</cat>") + pack(6, "", "<cat>2</cat>") + "<msg req=\"2\">For newer apps</msg>");
		assertEquals(1, pt.getListCount());
		assertEquals("Shown", pt.getList(0).getName());
		assertEquals(2, pt.getProductCount(0));
		assertEquals("p1", pt.getProduct(0, 0).getName());
		assertEquals("p2", pt.getProduct(0, 1).getName());
		assertNull(pt.getName());
		assertEquals("Hello", parse("<msg>Hello</msg>").getName());
	}

	@Test
	public void priceInDeviceCurrencyElseDefaultElseUnknown() throws Exception {
		final String other = "<price cur=\"XTS\" v=\"1.5\" def=\"1\">1.50 T</price>";
		final PriceTable pt = parse("<cat id=\"0\" lang=\"en\">C</cat>"
				+ pack(1, "", "<cat>0</cat>" + other + "<price cur=\"" + Product.currencyCode + "\" v=\"2.5\">2.50 L</price>")
				+ pack(2, "", "<cat>0</cat>" + other) + pack(3, "", "<cat>0</cat>" + other.replace(" def=\"1\"", "")));
		// Pack 1 has a price in the device currency, which wins. Pack 2 falls back to its def
		// price, and pack 3, with neither, reports an unknown price.
		assertEquals(2.5f, pt.getProduct(0, 0).getPrice(), 0);
		assertEquals("2.50 L", pt.getProduct(0, 0).getFormattedPrice());
		assertEquals(1.5f, pt.getProduct(0, 1).getPrice(), 0);
		assertEquals("1.50 T", pt.getProduct(0, 1).getFormattedPrice());
		assertTrue(pt.getProduct(0, 2).isPriceUnknown());
	}

	@Test
	public void errElementFailsTheListUnlessMeantForAnotherVersion() throws Exception {
		try {
			parse("<err>Closed for maintenance</err>");
			fail();
		} catch (GridDownloader.DownloadException e) {
			assertEquals("Closed for maintenance", e.getMessage());
		}
		// An err that asks for a newer version is skipped and the list still parses.
		assertEquals(1, parse("<err req=\"2\">Update the app</err><cat id=\"0\" lang=\"en\">C</cat>").getListCount());
	}

	@Test
	public void signatureCoversTheListedFieldsAndMetaSettingsWaitForIt() throws Exception {
		TestSupport.server();
		final String xml;
		try (InputStream in = new URL("http://127.0.0.1:8765/catalog.xml").openStream()) {
			// The "\A" delimiter makes a single next() read the whole stream.
			xml = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
		}
		CatalogParser parser = new CatalogParser();
		// A meta element added after signing does not break the signature, and its setting is
		// stored.
		parser.parse(new StringReader(xml.replace("<answer>", "<answer><meta name=\"signed\">1</meta>")));
		assertTrue(parser.isSignatureValid());
		assertEquals("1", SettingsStore.get("signed", null));
		// Each change edits one signed field (a price text, a version, a count), so the signature
		// fails and the added meta setting is not applied.
		for (String[] change : new String[][] { { "$2.49", "$0.01" }, { "version=\"1\"", "version=\"2\"" }, { "<count>2", "<count>3" } }) {
			parser = new CatalogParser();
			parser.parse(new StringReader(xml.replace(change[0], change[1]).replace("<answer>", "<answer><meta name=\"tampered\">1</meta>")));
			assertFalse(change[0], parser.isSignatureValid());
			assertNull(SettingsStore.get("tampered", null));
		}
	}
}
