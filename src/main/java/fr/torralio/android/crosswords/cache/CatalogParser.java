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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CatalogParser {

	private XmlPullParser parser;
	private SignatureVerifier verifier;
	private boolean signatureValid;

	private static final String NO_NAMESPACE = null;

	private void parseItem(PriceTable pt) throws IOException, XmlPullParserException {
		final Product prod = new Product();

		prod.setProductNumber(Integer.parseInt(parser.getAttributeValue(NO_NAMESPACE, "id")));
		prod.setKind(Byte.parseByte(parser.getAttributeValue(NO_NAMESPACE, "type")));
		prod.setCount(Integer.parseInt(parser.getAttributeValue(NO_NAMESPACE, "version")));

		boolean meetsReq = meetsRequirements();
		verifier.updateInt(prod.getProductNumber());
		verifier.updateInt(prod.getCount());
		verifier.updateByte(prod.getKind());

		String defaultPrice = null;
		String price = null;
		float defaultFloatPrice = Float.NaN;
		float floatPrice = Float.NaN;
		while( parser.next() != XmlPullParser.END_TAG ) {
			if( ! XmlUtils.isAtStartTag( parser ) )
				continue;

			String name = parser.getName();
			if( name.equals("name") ) {
				prod.setSku( XmlUtils.readText(parser) );
				verifier.updateString(prod.getSku());
			} else if( name.equals("author") ) {
				prod.setTitle( XmlUtils.readText(parser) );
				verifier.updateString(prod.getTitle());
			} else if( name.equals("details") ) {
				prod.setNote(XmlUtils.readText(parser));
			} else if( name.equals("url") ) {
				prod.setDescription(XmlUtils.readText(parser));
				verifier.updateString(prod.getDescription());
			} else if( name.equals("cat") ) {
				final int catId = Integer.parseInt( XmlUtils.readText(parser) );
				if( meetsReq && pt.hasList( catId ) )
					pt.addProduct(catId, prod );
            } else if (name.equals("count")) {
                prod.setSortOrder(Integer.parseInt(XmlUtils.readText(parser)));
                verifier.updateInt(prod.getSortOrder());
            } else if (name.equals("size")) {
                prod.setIndex(Integer.parseInt(XmlUtils.readText(parser)));
            } else if (name.equals("ad")) {
                prod.setLevel(Byte.parseByte(XmlUtils.readText(parser)));
                verifier.updateByte(prod.getLevel());
			} else if( name.equals("price") ) {
				final String cur = parser.getAttributeValue(NO_NAMESPACE, "cur");
				final float v = Float.parseFloat( parser.getAttributeValue(NO_NAMESPACE, "v") );
				final String s = parser.getAttributeValue(NO_NAMESPACE, "def");
				boolean b = "1".equals(s);
				final String ss = XmlUtils.readText(parser);
				if (b) {
					defaultPrice = ss;
					defaultFloatPrice = v;
				}
				if(ObjectUtils.equal( cur, Product.currencyCode ) ) {
					price = ss;
					floatPrice = v;
				}
				verifier.updateFloat(v);
				verifier.updateString(ss);
				continue;
			} else {
				XmlUtils.readCurrentSubtree(parser);
			}
		}

		if ( price == null ) prod.setPrice( defaultFloatPrice, defaultPrice );
		else prod.setPrice( floatPrice, price );
	}

	private boolean meetsRequirements() {
		final String s;
		s = parser.getAttributeValue(NO_NAMESPACE, "req");
		final int req = StringUtils.safeLength(s)==0 ? 0 : Integer.parseInt(s);
		final String sVersion = parser.getAttributeValue(NO_NAMESPACE, "flv");

		return VersionFlags.isVersionFlagSet(req, StringUtils.safeLength(sVersion)==0 ? 15 : Integer.parseInt(sVersion) );
	}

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
				final String msg = readElementText("msg");
				if( msg != null )
					pt.setName(msg);
			} else if( name.equals("err") ) {
				final String msg = readElementText("err");
                if (msg != null)
				    throw new GridDownloader.DownloadException(msg);
			} else if ("sig".equals(name)) {
                try {
                    String sigText = XmlUtils.readTextElement(parser, "sig", null);
                    signatureValid = verifier.verify(Base64Decoder.decode(sigText));
                } catch (Exception e) {
                    signatureValid = false;
                }
			} else {
				XmlUtils.readCurrentSubtree(parser);
			}
		}
		return pt;
	}

	private void parseMeta() throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "meta");
		String name = parser.getAttributeValue(NO_NAMESPACE, "name");
		String value = XmlUtils.readText(parser);
		SettingsStore.put(name, value);
		parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "meta");
	}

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
            parser.nextTag();
	        return parseAnswer();
        } finally{
	        r.close();
        }
    }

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
		final String text = XmlUtils.readText(parser);
		if( meets ) {
			pt.setList(id, text, sLang);
		}
		parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "cat");
	}

	public boolean isSignatureValid() {
		return signatureValid;
	}

	// X.509 (DER) encoded RSA public key that checks the catalog signature
	private static final byte[] PUBLIC_KEY_BYTES = { /* public key bytes */ };

	public static PublicKey loadPublicKey() {
		try {
			X509EncodedKeySpec spec = new X509EncodedKeySpec(PUBLIC_KEY_BYTES);
			return KeyFactory.getInstance("RSA").generatePublic(spec);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}
}
