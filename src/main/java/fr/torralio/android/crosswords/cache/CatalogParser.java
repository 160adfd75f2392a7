/*
 * Parses an XML catalog answer into a PriceTable and checks an RSA signature over selected item
 * fields. parse builds a SHA1withRSA verifier from the embedded public key, then parseAnswer walks
 * the children of the root "answer" element and hands them to parseCategory, parseItem and
 * parseMeta, or handles msg, err and sig itself. Item fields are fed to the verifier in document
 * order, so the sig element is checked only against data that came before it. Meta pairs collect
 * in a map and reach SettingsStore only when that check passed. parser, verifier, signatureValid
 * and metas are instance state shared across one parse call.
 */
package fr.torralio.android.crosswords.cache;

import fr.torralio.android.common.Base64Decoder;
import fr.torralio.android.common.ObjectUtils;
import fr.torralio.android.common.StringUtils;
import fr.torralio.android.common.XmlUtils;
import fr.torralio.android.crosswords.SettingsStore;
import fr.torralio.android.crosswords.VersionFlags;

import java.io.IOException;
import java.io.Reader;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CatalogParser {

	private XmlPullParser parser;
	private SignatureVerifier verifier;
	private boolean signatureValid;
	/**
	 * Filled by parseMeta during a parse; a later meta with the same name overwrites an earlier
	 * one.
	 */
	private final Map<String, String> metas = new HashMap<String, String>();

	/**
	 * Passed as the namespace argument of every attribute lookup and require check, so tags and
	 * attributes are matched by plain name.
	 */
	private static final String NO_NAMESPACE = null;

	/**
	 * Builds a Product from one item-like element. A missing or non-numeric id, type or version
	 * attribute makes parsing throw. The product is added to a category as soon as its cat child
	 * is read, and later children still fill in that same object. Only name, author, url, count,
	 * ad and price feed the verifier, and details, size and cat do not, so the signer must hash
	 * exactly these fields in this order.
	 */
	private void parseItem(PriceTable pt) throws IOException, XmlPullParserException {
		final Product prod = new Product();

		prod.setProductNumber(Integer.parseInt(parser.getAttributeValue(NO_NAMESPACE, "id")));
		prod.setKind(Byte.parseByte(parser.getAttributeValue(NO_NAMESPACE, "type")));
		prod.setVersion(Integer.parseInt(parser.getAttributeValue(NO_NAMESPACE, "version")));

		// Must run while the parser is still on the item's start tag, because it reads that tag's
		// attributes.
		boolean meetsReq = meetsRequirements();
		// The verifier takes id, then version, then kind, which is not the order the attributes
		// were read in.
		verifier.updateInt(prod.getProductNumber());
		verifier.updateInt(prod.getVersion());
		verifier.updateByte(prod.getKind());

		String defaultPrice = null;
		String price = null;
		float defaultFloatPrice = Float.NaN;
		float floatPrice = Float.NaN;
		// Each child handler consumes its whole subtree, so the first END_TAG seen here is the
		// item's own.
		while( parser.next() != XmlPullParser.END_TAG ) {
			if( ! XmlUtils.isAtStartTag( parser ) )
				continue;

			String name = parser.getName();
			if( name.equals("name") ) {
				prod.setName( XmlUtils.readText(parser) );
				verifier.updateString(prod.getName());
			} else if( name.equals("author") ) {
				prod.setAuthor( XmlUtils.readText(parser) );
				verifier.updateString(prod.getAuthor());
			} else if( name.equals("details") ) {
				prod.setNote(XmlUtils.readText(parser));
			} else if( name.equals("url") ) {
				prod.setUrl(XmlUtils.readText(parser));
				verifier.updateString(prod.getUrl());
			} else if( name.equals("cat") ) {
				final int catId = Integer.parseInt( XmlUtils.readText(parser) );
				// Products whose requirements fail, or whose category id was never declared in the
				// table, are dropped but still parsed and hashed.
				if( meetsReq && pt.hasList( catId ) )
					pt.addProduct(catId, prod );
            } else if (name.equals("count")) {
                prod.setGridCount(Integer.parseInt(XmlUtils.readText(parser)));
                verifier.updateInt(prod.getGridCount());
            } else if (name.equals("size")) {
                prod.setSize(Integer.parseInt(XmlUtils.readText(parser)));
            } else if (name.equals("ad")) {
                prod.setAdType(Byte.parseByte(XmlUtils.readText(parser)));
                verifier.updateByte(prod.getAdType());
			} else if( name.equals("price") ) {
				final String cur = parser.getAttributeValue(NO_NAMESPACE, "cur");
				final float value = Float.parseFloat( parser.getAttributeValue(NO_NAMESPACE, "v") );
				boolean isDefault = "1".equals(parser.getAttributeValue(NO_NAMESPACE, "def"));
				final String text = XmlUtils.readText(parser);
				// One price tag can serve both as the default and as the match for the current
				// currency.
				if (isDefault) {
					defaultPrice = text;
					defaultFloatPrice = value;
				}
				if(ObjectUtils.equal( cur, Product.currencyCode ) ) {
					price = text;
					floatPrice = value;
				}
				verifier.updateFloat(value);
				verifier.updateString(text);
				continue;
			} else {
				// Unknown children are skipped whole, so their nested end tags cannot end this
				// loop early.
				XmlUtils.skipCurrentSubtree(parser);
			}
		}

		// The currency match wins and the def="1" price is the fallback. Example: prices for "EUR"
		// (def) and "USD" with currencyCode "USD" select the USD pair. If neither matches, the
		// price is NaN with null text.
		if ( price == null ) prod.setPrice( defaultFloatPrice, defaultPrice );
		else prod.setPrice( floatPrice, price );
	}

	/**
	 * Reads the req and flv attributes of the current start tag. A missing or empty req counts as
	 * 0 and a missing or empty flv as 15, and the result comes from VersionFlags.isVersionFlagSet.
	 * A non-numeric value throws NumberFormatException.
	 */
	private boolean meetsRequirements() {
		final String s = parser.getAttributeValue(NO_NAMESPACE, "req");
		final int req = StringUtils.safeLength(s)==0 ? 0 : Integer.parseInt(s);
		final String sVersion = parser.getAttributeValue(NO_NAMESPACE, "flv");

		return VersionFlags.isVersionFlagSet(req, StringUtils.safeLength(sVersion)==0 ? 15 : Integer.parseInt(sVersion) );
	}

	/**
	 * Fails with XmlPullParserException unless the parser sits on an "answer" start tag. It stops
	 * at the answer's END_TAG and returns whatever categories and products were gathered by then.
	 */
	private PriceTable parseAnswer() throws XmlPullParserException, IOException {
		final PriceTable pt = new PriceTable();
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "answer");
		while( parser.next() != XmlPullParser.END_TAG ) {
			if( ! XmlUtils.isAtStartTag( parser ) )
				continue;

			final String name = parser.getName();
			if( name.equals("cat") ) {
				parseCategory(pt);
			} else if( name.equals("gridfile") || name.equals("item") || name.equals("paidfile") || name.equals("promofile")) {
				parseItem(pt);
			} else if( name.equals("meta") ) {
				parseMeta();
			} else if( name.equals("msg") ) {
				// readElementText returns null when the element's requirements fail, so the table
				// name is only set for messages that apply.
				final String msg = readElementText("msg");
				if( msg != null )
					pt.setName(msg);
			} else if( name.equals("err") ) {
				// An err element aborts the whole parse only when its requirements are met.
				final String msg = readElementText("err");
                if (msg != null)
				    throw new GridDownloader.DownloadException(msg);
			} else if ("sig".equals(name)) {
                // Any failure while reading, decoding or verifying leaves the signature marked
                // invalid instead of failing the parse. If several sig elements appear, the last
                // one decides.
                try {
                    String sigText = XmlUtils.readTextElement(parser, "sig", null);
                    signatureValid = verifier.verify(Base64Decoder.decode(sigText));
                } catch (Exception e) {
                    signatureValid = false;
                }
			} else {
				XmlUtils.skipCurrentSubtree(parser);
			}
		}
		return pt;
	}

	/**
	 * Stores the text of a meta element under its name attribute. The closing require confirms
	 * that readText left the parser on the meta end tag.
	 */
	private void parseMeta() throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "meta");
		String name = parser.getAttributeValue(NO_NAMESPACE, "name");
		String value = XmlUtils.readText(parser);
		metas.put(name, value);
		parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "meta");
	}

	/**
	 * signatureValid is reset on every call. Setup failures reach the caller as an IOException
	 * that carries only the message.
	 */
	public PriceTable parse(Reader r) throws XmlPullParserException, IOException {
        try {
            final Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(loadPublicKey());
            verifier = new SignatureVerifier(sig);
            signatureValid = false;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
		try {
            parser = XmlUtils.createPullParser();
            parser.setInput(r);
            // Moves past the prolog to the root start tag that parseAnswer requires.
            parser.nextTag();
	        final PriceTable pt = parseAnswer();
	        // Settings from meta elements are stored only once the signature has been checked.
	        if (signatureValid)
	            for (Map.Entry<String, String> meta : metas.entrySet())
	                SettingsStore.put(meta.getKey(), meta.getValue());
	        return pt;
        } finally{
	        // The reader is closed in every case, including when the catalog reports an err.
	        r.close();
        }
    }

	/**
	 * Returns the element's text, "" if the element is empty, or null if its requirements fail.
	 * Requirements are read before advancing because attributes are only available on the start
	 * tag. A nested child element instead of text makes the final require throw.
	 */
	private String readElementText(String tagName) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tagName );
		String result = "";
		boolean required = meetsRequirements();
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tagName );
		return !required ? null : result;
	}

	private void parseCategory(PriceTable pt) throws IOException, XmlPullParserException {
		//<cat id=1 lang='fr'>Mots croisés</cat>
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "cat");
		final String sLang = parser.getAttributeValue(NO_NAMESPACE, "lang");
		final int id = Integer.parseInt( parser.getAttributeValue(NO_NAMESPACE, "id") );
		boolean meets = meetsRequirements();
		// The text is read even when requirements fail, so the parser still moves past the
		// element.
		final String text = XmlUtils.readText(parser);
		if( meets ) {
			pt.setList(id, text, sLang);
		}
		parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "cat");
	}

	/**
	 * Reflects only the most recent parse call, and stays false if no sig element was seen.
	 */
	public boolean isSignatureValid() {
		return signatureValid;
	}

	// X.509 (DER) encoded RSA public key that checks the catalog signature (the stand-in game
	// server's key pair, stubs/gameserver/catalog-key.txt)
	private static final byte[] PUBLIC_KEY_BYTES = {
		48, -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3, -126, 1, 15, 0,
		48, -126, 1, 10, 2, -126, 1, 1, 0, -91, -67, -11, -78, 69, 21, -105, 8, -18, -28, 119, -30, -86, 82, 12,
		31, -21, 39, -61, -81, 41, 29, 123, 74, -44, -109, 10, 1, 79, 34, -33, -34, -76, -126, 94, -115, -122, -83, -111,
		10, 67, -96, 120, -34, 98, -121, 93, 12, 19, -39, -24, 48, -96, -56, -88, 114, 73, -97, -38, -49, -67, 110, -70,
		125, 4, -7, -17, 19, -79, 81, 83, 118, -33, -128, 76, -8, 103, 123, -36, -120, 69, -108, -75, 46, -77, -82, -74,
		-128, -102, 109, 23, -35, -19, -16, 60, -15, -45, 87, 73, 20, 39, 17, 67, -93, 110, 28, 90, -90, -90, 116, 105,
		-26, 51, 100, -92, 0, 20, -81, 124, 81, 105, 24, 24, -39, 34, -117, 14, -103, 91, 18, 41, 111, -57, -125, -6,
		-27, -57, -44, -124, 99, 88, 119, -46, -83, -2, 70, -23, 27, 1, -5, -43, 51, 107, -18, 55, 30, -93, -41, 18,
		-126, -45, 116, 85, -21, 27, -84, -51, 107, 46, 52, -125, 123, 110, 16, 21, 8, 91, -124, 116, 107, 46, -127, 100,
		-83, -58, 41, -107, -77, 123, 11, 43, 65, 20, 78, -127, -102, 52, 60, -38, -59, -3, 14, 109, -75, 2, -48, 10,
		32, -67, 45, -114, -59, 5, 58, 98, 24, -94, -123, -48, -89, 122, 28, -11, 12, -53, 57, -112, -97, 2, -71, -99,
		-79, -15, -106, -98, 20, 47, -83, 85, 40, -101, -103, 58, 85, -77, 14, -111, -110, -82, -38, -46, -23, 93, 49, -101,
		-115, 2, 3, 1, 0, 1
	};

	/**
	 * Decodes the embedded DER key on each call. Any failure is rethrown as an unchecked
	 * RuntimeException that keeps only the message.
	 */
	public static PublicKey loadPublicKey() {
		try {
			X509EncodedKeySpec spec = new X509EncodedKeySpec(PUBLIC_KEY_BYTES);
			return KeyFactory.getInstance("RSA").generatePublic(spec);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}
}
