/*
 * Presents an abort report. onCreate reads the extras named by the static keys, sets the title,
 * renders the HTML text in a WebView and wires two buttons: close just finishes, while mail builds
 * a send intent whose recipient and subject depend on the ISTELVETIXERROR flag and then finishes.
 * The text and subject are kept in fields so the mail listener, which runs later, sends the same
 * values onCreate displayed.
 */
package io.telvetix.rcs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import io.telvetix.rcs.misc.VLog;

/**
 * Shows an abort message as HTML with buttons to close it or mail it. Reads the extras ABORTTEXT,
 * ABORTTITLE, CLIENTNAME and ISTELVETIXERROR. Missing text shows an empty page, and a missing title
 * or client name shows "Unknown".
 */
public class AbortActivity extends CommonAppCompatActivity
{

    private static final String TAG = "AbortActivity";

    public static String ABORTTEXT = "abortText";
    public static String ABORTTITLE = "abortTitle";
    public static String CLIENTNAME = "clientName";
    public static String ISTELVETIXERROR = "isTelvetixError";
    public String htmlText;
    public String subjectText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abort);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle args = getIntent().getExtras();
        htmlText = args.getString(ABORTTEXT, "");

        String email;

        String clientName = args.getString(CLIENTNAME, "Unknown");
        boolean isTelvetixError = args.getBoolean(ISTELVETIXERROR, false);
        String title = args.getString(ABORTTITLE, "Unknown");

        setTitle(title);

        // An internal error is mailed to the support address from resources, any other error to
        // the application's username. Each subject resource is a format string whose placeholder
        // receives clientName, which is "Unknown" when the extra is missing.
        if (isTelvetixError) {
            subjectText = String.format(getString(R.string.abort_subject_internal), clientName);
            email = getString(R.string.abort_support_email);
        } else {
            subjectText = String.format(getString(R.string.abort_subject), clientName);
            email = TelvetixApplication.INSTANCE.getUsername();
        }

        VLog.e(TAG, subjectText);
        VLog.e(TAG, htmlText);


        // The HTML is loaded below with no base or history URL and UTF-8 as its encoding, so it
        // renders from the string alone.
        final WebView webView = (WebView) findViewById(R.id.abortWebView);

        // load the data
        webView.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);

        // install buttons
        Button okBtn = (Button) findViewById(R.id.okBtn);
        Button mailBtn = (Button) findViewById(R.id.mailBtn);
        okBtn.setOnClickListener
                (
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        }
                );

        // The listener is an anonymous class, which can capture only final locals, so the
        // recipient chosen above is copied into a final variable.
        final String developerEmail = email;
        mailBtn.setOnClickListener
                (
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Create an email intent: the subjectText as subject,
                                // the htmlText as body (plain and HTML form).
                                Intent email = new Intent(Intent.ACTION_SEND);
                                email.setType("text/html");

                                // EXTRA_EMAIL takes an array of addresses, so the single recipient
                                // is wrapped. The body goes out twice: as styled text converted by
                                // fromHtml for plain mail apps, and as raw HTML in
                                // EXTRA_HTML_TEXT.
                                email.putExtra(Intent.EXTRA_EMAIL, new String[]{ developerEmail });
                                email.putExtra(Intent.EXTRA_SUBJECT, subjectText);
                                email.putExtra(Intent.EXTRA_TEXT, fromHtml(htmlText));
                                email.putExtra(Intent.EXTRA_HTML_TEXT, htmlText );
                                try
                                {
                                    // The chooser lets the user pick any app that handles the
                                    // send. If none is installed the toast reports it, and the
                                    // activity finishes in either case.
                                    startActivity(Intent.createChooser(email, getString(R.string.abort_send)));
                                }
                                catch (ActivityNotFoundException ex)
                                {
                                    Toast.makeText(AbortActivity.this, getString(R.string.abort_noclients), Toast.LENGTH_SHORT).show();
                                }

                                finish();
                            }
                        }
                );
    }

    /**
     * From API 24 on, this calls the two-argument form with the legacy mode; below that it calls
     * the deprecated one-argument form, which the warning suppression covers.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    /**
     * Returns true without adding items; the only action handled is the up arrow, which closes the
     * screen like the close button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
