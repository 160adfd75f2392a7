/*
 * Applies the app's fonts to text. FontSpan swaps the typeface inside a span, which is how
 * activity titles get the book font. applyFont and applyFontRecursive replace the typeface of
 * TextViews across a view tree and keep each view's current style. The fonts come from
 * AppResources.
 */
package fr.torralio.android.crosswords;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontUtils
{
    public static class FontSpan
        extends MetricAffectingSpan
    {
        private Context context;

        public FontSpan(Context ctx)
        {
            this.context = ctx;
        }

        /**
         * The same typeface is set for measuring and for drawing, so the measured text width
         * matches the drawn glyphs. The subpixel flag is added on top of the existing paint flags.
         */
        @Override
        public void updateMeasureState(TextPaint p)
        {
            p.setTypeface(AppResources.getBookFont(this.context));
            p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }

        @Override
        public void updateDrawState(TextPaint p)
        {
            p.setTypeface(AppResources.getBookFont(this.context));
            p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }

    public static SpannableString createFontSpan(Context ctx, CharSequence title)
    {
        SpannableString styledTitle = new SpannableString(title);
        // The span covers the whole text, with exclusive bounds.
        styledTitle.setSpan(new FontSpan(ctx), 0, styledTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return styledTitle;
    }

    public static void applyFont(TextView v)
    {
        // Passes the view's current style, such as bold, so only the font family changes.
        v.setTypeface(AppResources.getFont(v.getContext(), getTypefaceStyle(v)));
    }

    /**
     * Walks the tree depth-first and ignores leaves that are not text views. An exception is
     * printed and stops the rest of the walk.
     */
    public static void applyFontRecursive(final Context ctx, final View v)
    {
        try
        {
            if (v == null)
                { return; }
            else
            if (v instanceof ViewGroup)
            {
                ViewGroup vg = (ViewGroup) v;

                for (int i = 0; i < vg.getChildCount(); i++)
                    { applyFontRecursive(ctx, vg.getChildAt(i)); }
            }
            else
            if (v instanceof TextView )
                { applyFont((TextView) v); }

        }
        catch (Exception e)
            { e.printStackTrace(); }
    }

    public static int getTypefaceStyle(TextView v)
    {
        // Returns Typeface.NORMAL when the view or its typeface is null.
        if ((v != null) && (v.getTypeface() != null))
            { return v.getTypeface().getStyle(); }
        else
            { return Typeface.NORMAL; }
    }

}
