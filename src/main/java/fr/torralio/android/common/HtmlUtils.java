/*
 * Turns HTML, or bracket markup rewritten as HTML, into styled text for TextViews. Html.fromHtml
 * does the parsing, with a tag handler that adds strikethrough for s and strike tags. When a
 * context is given, an image getter also decodes data URI images and can reuse them by numeric id.
 * Failures while parsing or setting text fall back to plain strings.
 */
package fr.torralio.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.Html.TagHandler;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.SparseArray;
import android.widget.TextView;

import org.xml.sax.XMLReader;

public final class HtmlUtils {

	public static class DataUriImageGetter implements ImageGetter {

		private final Context context;

		/**
		 * Filled lazily by data:id= sources and read by id: sources; it lives only as long as this
		 * getter, which fromHtmlSafe creates anew on each call.
		 */
		private SparseArray<Drawable> drawableCache;

		public DataUriImageGetter(final Context myContext) {
			context = myContext;
			drawableCache = null;
		}

		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			if (source.startsWith("data:")) {
				int separatorIndex = source.indexOf(',');
				if (separatorIndex > -1) {
					try {
						// Only the text after the first comma is decoded, so anything between
						// data: and the comma is ignored.
						final byte[] decoded = Base64Decoder.decode(source.substring(separatorIndex + 1));
						Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
						drawable = new BitmapDrawable(context.getResources(), bitmap);
						if (source.startsWith("data:id=")) {
							// the digits after "data:id=" give the id under which the image is cached
							int limit = source.length();
							// Digits are scanned from index 8, just past the prefix: for
							// data:id=12,... the scan stops at the comma with i at 11, so
							// substring(8, 10) gives 12. With no digits the parse throws and is
							// logged, and the drawable is still returned, uncached.
							int i = 8;
							char c = source.charAt(i++);
							while ((i < limit) && Character.isDigit(c)) {
								c = source.charAt(i++);
							}
							int imageId = Integer.parseInt(source.substring(8, i - 1));
							if (drawableCache == null) {
								drawableCache = new SparseArray<Drawable>();
							}
							drawableCache.put(imageId, drawable);
						}
					}
					catch (Exception e) {
						Log.w("APP_FMK", "d", e);
					}
				}
			}
			else if (source.startsWith("id:")) {
				// An id: source resolves only if an earlier data:id= image in the same conversion
				// stored it; otherwise null is returned.
				final SparseArray<Drawable> cache = drawableCache;
				if (cache != null) {
					try {
						drawable = cache.get(Integer.parseInt(source.substring(3)));
					}
					catch (Exception e) {
						Log.w("APP_FMK", "i", e);
					}
				}
			}
			else {
				Log.w("APP_FMK", "Unmanaged img " + source);
			}
			if (drawable != null) {
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			}
			return drawable;
		}
	}

	public static class StrikethroughTagHandler implements TagHandler {

		/**
		 * An opening tag leaves a zero-length mark at the current end; the closing tag replaces
		 * the latest mark with a span over the text added since, or drops it if that text is
		 * empty.
		 */
		protected void applyStrikethrough(boolean opening, Editable output) {
			int len = output.length();
			if (opening) {
				output.setSpan(new StrikethroughSpan(), len, len, Spanned.SPAN_MARK_MARK);
			}
			else {
				Object obj = findSpanWithFlag(output, StrikethroughSpan.class);
				int where = output.getSpanStart(obj);
				output.removeSpan(obj);
				if (where != len) {
					output.setSpan(new StrikethroughSpan(), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}

		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			if (tag.equalsIgnoreCase("s") || tag.equalsIgnoreCase("strike")) {
				applyStrikethrough(opening, output);
			}
		}

		protected <T> Object findSpanWithFlag(Editable text, Class<T> kind) {
			Object[] spans = text.getSpans(0, text.length(), kind);
			if (spans.length == 0) {
				return null;
			}
			// Walks back from the last span, so nested strike tags close innermost first.
			for (int i = spans.length; i > 0; --i) {
				int flag = text.getSpanFlags(spans[i - 1]);
				if (flag == Spanned.SPAN_MARK_MARK) {
					return spans[i - 1];
				}
			}
			return null;
		}
	}

	public static CharSequence fromHtml(final String htmlSource, final Context context) {
		return fromHtmlSafe(htmlSource, context, new StrikethroughTagHandler());
	}

	public static CharSequence fromHtmlNoContext(final String htmlSource) {
		return fromHtml(htmlSource, null);
	}

	@SuppressWarnings("deprecation")
	public static CharSequence fromHtmlSafe(final String htmlSource, final Context context, final Html.TagHandler tagHandler) {
		// If parsing throws, <br> becomes a newline and every tag is stripped, so a<br><b>b</b>
		// yields a, a newline, then b.
		try {
			return Html.fromHtml(htmlSource, context == null ? null : new DataUriImageGetter(context), tagHandler);
		}
		catch (Throwable ignore) {
			// avoiding HTML tag and linebreak
			return htmlSource.replace("<br>", "\n").replaceAll("\\<.*?>", "");
		}
	}

	public static CharSequence fromBracketMarkupNoContext(final String source) {
		return fromBracketMarkup(source, null);
	}

	/**
	 * Compile the source markup by replacing '[' and ']' by HTML tags
	 * 
	 * @param source The String to be compiled.
	 * @return CharSequence The compiled source
	 */
	public static CharSequence fromBracketMarkup(final String source, final Context context) {
		return fromHtml(toHtmlMarkup(source), context);
	}

	/**
	 * Replace '[' and ']' in the source by '<' and '>'
	 * 
	 * @param source The String to be converted.
	 * @return String the source with markup replaced
	 */
	public static String toHtmlMarkup(final String source) {
		// Every bracket is converted, so [b]x[/b] becomes <b>x</b> and a literal bracket cannot
		// survive as text.
		return StringUtils.nullToEmpty(source).replace('[', '<').replace(']', '>');
	}

	public static void setHtmlText(final TextView textView, final String source) {
		setTextSafe(textView, HtmlUtils.fromHtml(source, textView.getContext()));
	}

	public static void setTextSafe(final TextView textView, final CharSequence source) {
		// If the styled text throws, the plain string is set instead, losing all spans.
		try {
			textView.setText(source);
		}
		catch (Throwable ignore) {
			textView.setText(source.toString());
		}
	}
}
