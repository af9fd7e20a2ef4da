package io.telvetix.rcs.misc;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * The app's logger. Every line goes to android.util.Log and into a bounded in-memory buffer of
 * recent lines, which send() hands to a mail app ("Send logs" in DetailsActivity).
 * Safe to call from any thread.
 */
public final class VLog {
    public static final VLog INSTANCE = new VLog();

    // Oldest lines are dropped once the buffer holds more characters than this.
    private static final int MAX_CHARS = 200000;
    // Access tokens (JWTs) are replaced by this before the logs leave the device.
    private static final String TOKEN_PATTERN = "eyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*";

    private final ArrayDeque<String> lines = new ArrayDeque<String>();
    private int chars = 0;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    private VLog() {
    }

    public static void e(String tag, String msg) {
        String text = String.valueOf(msg);
        Log.e(tag, text);
        INSTANCE.add("E", tag, text);
    }

    public static void d(String tag, String msg) {
        String text = String.valueOf(msg);
        Log.d(tag, text);
        INSTANCE.add("D", tag, text);
    }

    private synchronized void add(String level, String tag, String msg) {
        String line = timeFormat.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n";
        lines.addLast(line);
        chars += line.length();
        while (chars > MAX_CHARS && lines.size() > 1) {
            chars -= lines.removeFirst().length();
        }
    }

    private synchronized String getText() {
        StringBuilder sb = new StringBuilder(chars);
        Iterator<String> it = lines.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
        }
        return sb.toString();
    }

    /**
     * Offers the buffered lines, tokens removed, to a mail app chosen by the user. The recipient
     * is the support address, as for platform errors in AbortActivity.
     */
    public void send() {
        Context ctx = TelvetixApplication.INSTANCE;
        String text = getText().replaceAll(TOKEN_PATTERN, "<token>");

        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{ ctx.getString(R.string.abort_support_email) });
        email.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.vlog_subject, ctx.getString(R.string.app_name)));
        email.putExtra(Intent.EXTRA_TEXT, text);

        // Started from the application context, so the chooser needs a task of its own.
        Intent chooser = Intent.createChooser(email, ctx.getString(R.string.vlog_send));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(chooser);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(ctx, ctx.getString(R.string.abort_noclients), Toast.LENGTH_SHORT).show();
        }
    }
}
