package io.telvetix.rcs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.auth0.android.jwt.JWT;

import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.rcs.misc.Account;
import io.telvetix.rcs.misc.VLog;
import io.telvetix.rcs.tasks.UpdateCurrentNamespaceTask;
import io.telvetix.rcs.tasks.UserLoginTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class defines an Android activity that displays a "log in" screen and allows the user to
 * log in using a basic Telvetix username / password.
 */
public class BasicLoginActivity extends CommonAppCompatActivity implements
		UpdateCurrentNamespaceTask.UpdateCurrentNamespaceListener,
		UserLoginTask.UserLoginTaskListener {
	private static final String TAG ="BasicLoginActivity";

    /**
     * Request code for SelectNamespaceActivity, matched in onActivityResult.
     */
    private static final int SELECT_NAMESPACE = 1;

    // Keys in intent
	public static String TELVETIX_URL = "telvetixURL";

	/**
	 * These keys are also used for the result intent built in onReadyToReturn and onServerError.
	 */
	public static String CURRENTNAMESPACE= "currentNamespace";
	public static String HOMENAMESPACE= "homeNamespace";
	public static String USERNAME = "username";
	public static String HRUSERNAME = "HRusername";
	public static String NAMESPACES = "namespaces";
	public static String SERVERURL = "serverURL";
	public static String ACCESSTOKEN = "accessToken";
	public static String AUTHTYPE = "authtype";
	public static String EXPIRESAT = "expiresAt";
	public static String ERRORMSG = "errorMessage";

    // Auth Types
    public static String AT_OLD = "old";        // The old Auth method
    public static String AT_OAUTH = "oauth";    // OAuth
    public static String AT_INTERNAL = "internal";  // Internal authentication; the ID token is a JWT

    // UI references.
	private EditText usernameView;
	private EditText passwordView;
	private TextView loginTextView;
	private TextView loginToTextView;
	private View loginFormView;
	private View progressFormView;
	private View progressView;

	// we'll create an instance of this if needed
	private UserLoginTask authTask = null;
    private UpdateCurrentNamespaceTask updateNStask = null;

    // util fields for the activity. The rest should be self-explanatory
    private String telvetixURL;
    private String actualNamespace;
    /**
     * Starts true in onCreate. It is cleared only after the server accepts a namespace change, so
     * the follow-up login returns immediately instead of prompting again.
     */
    private boolean offerNamespaceSelection;

    private String username;
    private String HRusername;
    private String accessToken;
    private String homeNamespace;
    private String currentNamespace;
    private String currentNamespaceOnServer;    // from the server, not the user
    private ArrayList<String> namespaces;
    private String server;
    private long expiresAt;
    private String authType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_basic_login);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

        offerNamespaceSelection = true;

		Bundle extras = getIntent().getExtras();
		// A missing URL becomes "" and a missing auth type falls back to AT_OLD.
		telvetixURL = extras.getString(TELVETIX_URL, "");
		authType = extras.getString(AUTHTYPE, AT_OLD);

		// Set up the login form.
		usernameView = (EditText) findViewById(R.id.username);
		passwordView = (EditText) findViewById(R.id.password);
		loginFormView = findViewById(R.id.login_form);
		progressFormView = findViewById(R.id.login_progress_form);
		progressView = findViewById(R.id.login_progress);
		loginTextView = (TextView) findViewById(R.id.loginText);
		loginToTextView = (TextView) findViewById(R.id.loginToText);

		// initialize the header that tells the user what server / target we're talking to
		loginToTextView.setText(String.format(getString(R.string.bl_login_to),telvetixURL));
		
		// initialize with whatever username we may have been given
		usernameView.setText(extras.getString(USERNAME,""));
		passwordView.setText("");
		
		passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Pressing the keyboard's action key in the password field submits, the same as
				// the sign-in button.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		Button mSignInButton = (Button) findViewById(R.id.sign_in_button);
		mSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items inflated shows an empty menu; only the home/up item is
		// handled.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Leaving via up reports RESULT_CANCELED with no extras.
				setResult(RESULT_CANCELED);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * This just starts the task that does the actual logging in. This is done on a separate
	 * thread so that we don't block the UI
	 */
	private void attemptLogin() {
		// Only one login runs at a time. authTask is cleared again in onLogin, onLoginFailure and
		// onLoginCanceled.
		if (authTask != null) {
			return;
		}

		// Reset errors.
		usernameView.setError(null);
		passwordView.setError(null);

		// Store values at the time of the login attempt.
		String username = usernameView.getText().toString();
		String password = passwordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Only the username is trimmed; the password is sent exactly as typed.
		username = username.trim();

		// Check for a valid password, if the user entered one.
		if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
			passwordView.setError(getString(R.string.error_invalid_password));
			focusView = passwordView;
			cancel = true;
		}

		// Check for a valid username address.
		if (TextUtils.isEmpty(username)) {
			usernameView.setError(getString(R.string.error_field_required));
			focusView = usernameView;
			cancel = true;
		} else if (!isUsernameValid(username)) {
			usernameView.setError(getString(R.string.error_invalid_username));
			focusView = usernameView;
			cancel = true;
		}

		// Every branch that sets cancel also sets focusView, so it is non-null here.
		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			loginTextView.setText(String.format(getString(R.string.bl_logging_in),username));

			showProgress(true);
			authTask = new UserLoginTask(this,telvetixURL,username, password);
			authTask.execute((Void) null);
		}
	}

	private boolean isUsernameValid(String username) {
		return username != null && username.length() > 0;
	}

	private boolean isPasswordValid(String password) {
		return password != null && password.length() > 0;
	}

	/**
	 * Shows the progress ui and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Visibility is set both before the fade and again when it ends, so the final state
			// matches show either way.
			loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			loginFormView.animate().setDuration(shortAnimTime).alpha(
					show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});

			progressFormView.setVisibility(show ? View.VISIBLE : View.GONE);
			progressView.animate().setDuration(shortAnimTime).alpha(
					show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					progressView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			progressFormView.setVisibility(show ? View.VISIBLE : View.GONE);
			loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

    /**
     * This method is triggered after the server has been told that the
     * user's current namespace has changed.
     */
    @Override
    public void onCurrentNamespaceUpdated(String namespace) {
        VLog.e(TAG, "User's current namespace has been set to  " + namespace);

        // Remember which one the user selected
        currentNamespace = namespace;
        // Cleared before re-running the login so the next onLogin takes the early return. The
        // re-login reuses the username and password still in the form fields.
        offerNamespaceSelection = false;

        // this get called because the login succeeded and the user selected the appropriate
        // namespace on the server.
        attemptLogin();
    }

    /**
     * This method is triggered when the LoginTask succeeds. The info we need has been stored
     * in the instance of that task that we owned so we copy it into our own local storage
     */
    @Override
	public void onLogin(String server,String username, String hrUsername,
                        String accessToken, String idToken,
                        String currentNamespace,
                        String homeNamespace,ArrayList<String> namespaces) {
		VLog.e(TAG,"onLogin: authenticated" + username +
                " currentNamespaceOnServer=" + currentNamespace);
		
		// Cleared first so that attemptLogin can run again from onCurrentNamespaceUpdated.
		authTask = null;
		showProgress(false);

		// Save the thing the server gave us
        this.username = username;
        HRusername = hrUsername;
        this.server = server;
        this.accessToken = accessToken;
        currentNamespaceOnServer = currentNamespace;
        this.homeNamespace = homeNamespace;
        this.namespaces = namespaces;
        // Stays 0 unless an internal-auth JWT carries an expiry.
        expiresAt = 0;

        TelvetixApplication app = (TelvetixApplication) getApplication();

        // So that other Activities can find what they might need
        app.setUsername(this.username);
        app.setServer(this.server);
        app.setAccessToken(this.accessToken);

		// Only internal authentication supplies an ID token that is parsed as a JWT.
		if(authType.equals(AT_INTERNAL) && (idToken != null) && (idToken.length() > 0)) {

            // just in case the token ends with a trailing '.', we append "BOGUS" and
            // that will allow the JWT constructor to parse it
            if(idToken.charAt(idToken.length()-1) == '.')
                idToken += "BOGUS";

            JWT jwtToken = new JWT(idToken);

            Date jwtExpires = jwtToken.getExpiresAt();
            if(jwtExpires != null) {
                // Milliseconds since the epoch. For example, an exp claim of 1000 seconds gives
                // 1000000.
                expiresAt = jwtExpires.getTime();
            }

            actualNamespace = jwtToken.getClaim("namespace").asString();

            String jwtUsername = jwtToken.getClaim("username").asString();
            if(jwtUsername != null)
                VLog.e(TAG, "onLogin: JWT username=" + jwtUsername);

            String jwtPreferredUsername = jwtToken.getClaim("preferred_username").asString();
            if(jwtPreferredUsername != null)
                VLog.e(TAG, "onLogin: JWT preferred_username=" + jwtPreferredUsername);
        }

        // OK. We basically have a successful login. But the user may have access to a number of
        // namespaces and the server may have the wrong current namespace for this user. So we have to
        // work it out. There are basically two cases
        // 1: We previously logged into the server and therefore the app knows the last namespace the user
        //    used. When the login succeeds, we can return at once if we're pointed at the same server and
        //    the namespace the user selected is the same as the one the server thinks the user is active in.
        //    The offerNamespaceSelection flag lets us skip all of this in case this login is part of the
        //    process to reset the server's notion of the user's current namespace to the one the user
        //    just selected.
        // 2. We don't know this user on this server. In this case, we start the activity to let the user
        //    pick a namespace if there is more than one.

        if(!offerNamespaceSelection) {
            VLog.e(TAG, "onLogin: Early return");
            onReadyToReturn();
            return;
        }

        // If we already know what namespace to use, there's nothing to do
		Account act = TelvetixApplication.INSTANCE.currentAccount;
		// No stored account, or one for another user or server, means there is no remembered
		// namespace to reuse.
		if((act == null) || !act.username.equals(username) || !act.server.equals(server)) {
            // With one namespace or none, the server's current namespace is accepted without
            // asking.
            if(namespaces.size() > 1) {
                // If the user has access to multiple namespaces, have them select one
                Intent nsintent = new Intent(BasicLoginActivity.this, SelectNamespaceActivity.class);
                nsintent.putExtra(SelectNamespaceActivity.CURRENTNAMESPACE, currentNamespaceOnServer);
                nsintent.putExtra(SelectNamespaceActivity.NAMESPACES, namespaces);
                nsintent.putExtra(SelectNamespaceActivity.USERNAME,username);

                startActivityForResult(nsintent, SELECT_NAMESPACE);
            } else {
                this.currentNamespace = currentNamespaceOnServer;
                onReadyToReturn();
            }
		} else if(act.currentNamespace.equals(currentNamespaceOnServer)) {
            // Here we can tell which namespace the user wants to be active in and it
            // matches what the server thinks the user's namespace is. So report success
            VLog.e(TAG, "onLogin: Current namespace " + act.currentNamespace + " matches current server settings");
            this.currentNamespace = act.currentNamespace;
            onReadyToReturn();
        } else {
            // If the namespace the user wants doesn't match what the server thinks, make the call to
            // setCurrentNamespace. Upon completion, this will set the member variable for the
            // current namespace and trigger another login operation.
            VLog.e(TAG, "onLogin: Set the current server namespace to  " + act.currentNamespace);

            // The shared SDK is pointed at this server and token before the update task uses it.
            Telvetix telvetix = app.getTelvetixSDK();
            telvetix.setServer(server);
            telvetix.setAccessToken(accessToken);

            progressFormView.setVisibility(View.VISIBLE);
            loginFormView.setVisibility(View.GONE);
            loginTextView.setText( R.string.ol_switch_ns);

            // When it completes, onCurrentNamespaceUpdated records the namespace and logs in
            // again.
            updateNStask = new UpdateCurrentNamespaceTask(telvetix, this, this.username, act.currentNamespace);
            updateNStask.execute((Void) null);
        }
	}

    @Override
	public void onLoginFailure(int statusCode, String reason, List<TelvetixError> errorResponse,Throwable error) {
		VLog.e(TAG,"onLoginFailure: code " + statusCode);
		
		authTask = null;
		showProgress(false);

		// On a 401 the credentials were rejected, so clear the password and say so;
		// otherwise show the reason we were given.
		if(statusCode == 401) {
			passwordView.setText("");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
				.setCancelable(false)
				.setMessage(R.string.bl_login_failed)
				.setTitle(R.string.title_login_alert)
				.setPositiveButton(R.string.button_ok,null)
				.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
				.setMessage(reason)
				.setCancelable(false)
				.setTitle(R.string.title_login_alert)
				.setPositiveButton(R.string.button_ok,null)
				.show();
		}
	}
	
	/**
	 * This method returns the login results to the caller and finishes the activity.
	 */
	protected void onReadyToReturn() {
		Intent intent = new Intent();
		
		// EXPIRESAT is a long in milliseconds, or 0 when unknown.
		intent.putExtra(SERVERURL, server);
		intent.putExtra(USERNAME, username);
		intent.putExtra(HRUSERNAME,HRusername);
		intent.putExtra(ACCESSTOKEN,accessToken);
		intent.putExtra(CURRENTNAMESPACE,currentNamespace);
		intent.putExtra(HOMENAMESPACE,homeNamespace);
		intent.putExtra(AUTHTYPE,authType);
		intent.putExtra(EXPIRESAT,expiresAt);


		intent.putStringArrayListExtra(NAMESPACES,namespaces);
			
		setResult(RESULT_OK,intent);

		finish();
	}
	
	/**
	 * This method is invoked when the namespace selection activity returns. If a namespace
	 * was selected, we either return at once or have the server switch to that namespace.
	 */
	@Override
	protected void onActivityResult(int request,int result,Intent intent) {
		// Any other result is ignored. The progress was already hidden in onLogin, so the login
		// form stays up for another try.
		if(request == SELECT_NAMESPACE && result == RESULT_OK) {
                VLog.e(TAG, "Login Successful");
                String namespace = intent.getStringExtra(SelectNamespaceActivity.NAMESPACE);
                VLog.e(TAG, "User selected namespace " + namespace);

                // if they selected the one the server said was good, don't bother to update it
                if(namespace.equals(currentNamespaceOnServer)) {
                    VLog.e(TAG, "User selected namespace " + namespace + " matches current server settings");
                    this.currentNamespace = namespace;
                    onReadyToReturn();
                } else {
                    // Have the server set the user's namespace for future reuse.
                    VLog.e(TAG, "Set the user's current server namespace to  " + namespace);

                    TelvetixApplication app = (TelvetixApplication)getApplication();
                    Telvetix telvetix = app.getTelvetixSDK();
                    telvetix.setServer(server);
                    telvetix.setAccessToken(accessToken);

                    progressFormView.setVisibility(View.VISIBLE);
                    loginFormView.setVisibility(View.GONE);
                    loginTextView.setText( R.string.ol_switch_ns);

                    // As in onLogin, completion re-runs the login with offerNamespaceSelection
                    // cleared.
                    updateNStask = new UpdateCurrentNamespaceTask(telvetix, this, this.username, namespace);
                    updateNStask.execute((Void) null);
                }
		}
	}
	
	/**
	 * Returns result code 101 to the caller together with the server, the error message
	 * and the access token, then finishes the activity.
	 */
	public void onServerError(String message) {
		TelvetixApplication app = (TelvetixApplication)getApplication();
		
		Intent intent = new Intent();
		
		intent.putExtra(SERVERURL, app.getServer());
		intent.putExtra(ERRORMSG, message);
		intent.putExtra(ACCESSTOKEN, app.getAccessToken());
		
		// 101 is a custom result code, distinct from RESULT_OK and RESULT_CANCELED. The caller
		// must check for it explicitly, and it carries only the server, the message and the token.
		setResult(SplashActivity.RESULT_SERVER_ERROR,intent);
		finish();
	}

	@Override
	public void onLoginCanceled() {
		VLog.e(TAG,"onLoginCancelled:");
		
		// Cleared so the user can start another attempt.
		authTask = null;
		
		showProgress(false);
	}
}
