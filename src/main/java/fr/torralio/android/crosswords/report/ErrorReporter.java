/*
 * Builds a diagnostic report as key=value lines, prefilled with app, version, OS level and locale,
 * then sends it as one GET request on a background thread. Fields build up in a buffer through
 * chained addField and addException calls. send Base64-encodes the whole buffer and adds it to the
 * query string with the source tag and a random token.
 */
package fr.torralio.android.crosswords.report;

import android.content.Context;
import android.os.Build;

import fr.torralio.android.common.Base64Decoder;
import fr.torralio.android.common.MathUtils;
import fr.torralio.android.crosswords.Application;
import fr.torralio.android.crosswords.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class ErrorReporter {

    private StringBuffer fields = new StringBuffer();
    private String source;
    private int token;

    public ErrorReporter(String source){
        this.source = source;
        addField("app", Application.packageInfo.packageName);
        addField("appVer", Application.packageInfo.versionCode);
        addField("appFlv", 1);
        addField("osVer", Build.VERSION.SDK_INT);
        addField("lang", Locale.getDefault().toString());
        // Always a multiple of 17.
        token = MathUtils.nextRandomInRange(1000, 10000000) * 17;
    }

    public ErrorReporter addField(String k, Object v){
        // Values are appended unescaped, so a value containing newlines, such as a stack trace,
        // spans several lines.
        fields.append(k).append('=').append(v).append('\n');
        return this;
    }

    public ErrorReporter addException(String k, Throwable ex){
        if(ex == null)
            addField(k, "null");
        else {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            // Stored as class name, slash, message, then the full printed stack trace on the
            // following lines.
            addField(k, ex.getClass().getName() + '/' + ex.getMessage() + '\n' + sw.toString());
        }
        return this;
    }

    public void send(final Context context){
        // The network call runs on a new thread because Android rejects network access on the main
        // thread; the buffer is read when the thread runs, not when send is called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(context.getString(R.string.reportURL)+"?v="+token+"&n="+source+"&c="+Base64Decoder.encode(fields.toString().getBytes(), false)).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setUseCaches(false);
                    conn.connect();
                    // Reading the response code makes the request complete; the code itself and
                    // any failure are ignored.
                    conn.getResponseCode();
                } catch (Exception ignore) {

                }
            }
        }).start();
    }
}
