package io.telvetix.rcs.tasks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.client.TelvetixResponse;
import io.telvetix.rcs.misc.Account;
import io.telvetix.rcs.misc.VLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Logs in with a fresh client for the given server. It then reads the user's system.users record
 * and reports the tokens and namespace list.
 */
public class UserLoginTask extends TelvetixAsyncTask<Void, Void, Boolean> {
	
	private static final String TAG = "UserLoginTask";
	
	/**
	 * The implementation of this interface should take appropriate action upon
	 * successful/unsuccessful completion of the background work that was spawned
	 * by AsyncTask to attempt the user login.
	 */
	public interface UserLoginTaskListener {
    public void onLogin(String telvetixServer, String username, String HRUsername, String accessToken, String idToken, String currentNamespaceOnServer, String homeNamespace, ArrayList<String> namespaces);
    public void onLoginFailure(int statusCode, String errorMessage, List<TelvetixError> errors, Throwable exception);
		public void onLoginCanceled();
	}
	
	private UserLoginTaskListener listener;
	private boolean done = false;
	private boolean result = false;
	
	// Authentication info
	private String accessToken;
	private String idToken;

	// Account info
	private String server;
	private String username;
	private String password;
    private String HRusername;
	private String currentNamespaceOnServer;
	private String homeNamespace;
	private ArrayList<String> namespaces;

	// Details of an error (if sign-in failed)
	private int statusCode;
	private String errorMessage;
	private List<TelvetixError> errors;
	private Throwable exception;
	
	public UserLoginTask(UserLoginTaskListener listener, String server, String username, String password) {
		// No shared client is passed, because doRequest builds its own for the chosen server.
		super(null);
		this.listener = listener;
		this.server = server;
		this.username = username;
		this.password = password;
		
		this.accessToken = null;
	}

	/**
	 * Perform the "doInBackground()" duties in an asynchronous task.
	 *
     * @param telvetix unused; a new client is created for the given server
	 * @param handler the handler to notify on completion
	 */
	@Override
	protected void doRequest(Telvetix telvetix, BaseResponseHandler handler) {
		// First of all, allocate a Telvetix instance and call its authenticate() method.
		Telvetix vClient = new Telvetix(server);

		VLog.e(TAG, "Authenticate: server="+server+" username="+username);

		TelvetixResponse vResponse;
		try {
			vResponse = vClient.authenticate (username, password);
			statusCode = vResponse.getStatusCode();
			VLog.e(TAG, "Status="+statusCode);
			// Any status other than 200 counts as a failed login. prepareResult then looks for
			// errors or an exception on the handler.
			if (statusCode != 200) {
				// Invalid login
				handler.completionHook(false);
				return;
			}
			else {
				this.accessToken = vClient.getAccessToken();
				this.idToken = vClient.getIdToken();
			}
			// Fetch the system.users item
			JsonObject qObject = new JsonObject();
			// The query uses the lowercased name. On success, this.username is replaced by the
			// name stored in the record.
			qObject.addProperty("username", username.toLowerCase());
			vResponse = vClient.select("system.users", null, qObject, null);
			statusCode = vResponse.getStatusCode();
			if (vResponse.isSuccess() == true) {
				List<JsonObject> users = (List<JsonObject>) vResponse.getBody();

				if (users != null && users.size() > 0) {
					// If several records match, only the first is used.
					JsonObject acctInfo = users.get(0);
					Account account = extractInfo(acctInfo);
					this.username = account.username;
					this.HRusername = account.HRusername;
					this.currentNamespaceOnServer = account.currentNamespace;
					this.homeNamespace = account.homeNamespace;
					// The cast holds because extractInfo always stores an ArrayList.
					this.namespaces = (ArrayList)account.namespaces;
					VLog.e(TAG, "Login succeeded for user " + account.HRusername + " currentNsOnServer=" + this.currentNamespaceOnServer);
					// Indicate success to the TelvetixAsyncTask
					handler.completionHook(true);
					return;
				}
			}
			else if (vResponse.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				VLog.e(TAG, "Access Token invalid");
			}
			else {
				VLog.e(TAG, "Query failed with status=" + vResponse.getStatusCode());
				List<TelvetixError> errors = vResponse.getErrors();
				for (int i=0; i<errors.size(); i++) {
					TelvetixError ve = errors.get(i);
					
					VLog.e(TAG, ve.getCode() + " - " + ve.getMessage());
				}
			}
		
			// Indicate an error to Android.AsyncTask
			handler.completionHook(false);
		}
		catch (Exception e) {
			// -1 marks a thrown exception. prepareResult replaces it with the handler's status
			// code once it reads the exception.
			statusCode = -1;
			handler.onFailure(e);
		}
	}
	
	/**
	 * Pre-process the result.  For this task, that means preparing the success status or an
	 * error message.
	 */
	@Override
	protected Boolean prepareResult(BaseResponseHandler handler) {
		// Success is decided by the status of the last request made in doRequest, not by the
		// handler, and needs the user's record to have been read: a query that matches no
		// record also ends with 200.
		if (statusCode == 200 && namespaces != null)
			return true;
		else if (handler.hasErrors()) {
			statusCode = handler.getStatusCode();
			errors = handler.getErrors();
			errorMessage = errors.toString();
			return false;
		}
		else if (handler.hasException()) {
			statusCode = handler.getStatusCode();
			exception = handler.getException();
			errorMessage = exception.getMessage();
			return false;
		}
		else
			return false;
	}

	/**
	 * When the task is done, pass the login result or the error details to the listener.
	 */
	@Override
	protected void onPostExecute(final Boolean success) {
		if (success) {
			listener.onLogin(this.server, this.username, this.HRusername, this.accessToken, this.idToken, this.currentNamespaceOnServer, this.homeNamespace, this.namespaces);
		} else {
			listener.onLoginFailure(this.statusCode, this.errorMessage, this.errors, this.exception);
		}
	}

	@Override
	protected void onCancelled() {
		listener.onLoginCanceled();
	}

	/**
	 * Extract info from a user record.
	 *
	 * @param user the system.users record
	 * @return the account info
	 */
	static public Account extractInfo(JsonObject user) {
		// username and ars_namespace must be present. getAsJsonPrimitive returns null for a
		// missing member, so getAsString would throw NullPointerException.
		Account     account;
		account = new Account();
		account.username = user.getAsJsonPrimitive("username").getAsString();
		account.HRusername = null;
		// The display name comes from preferredUsername, then originalUsername, then username.
		if (user.has("preferredUsername"))
			account.HRusername = user.getAsJsonPrimitive("preferredUsername").getAsString();
		else if (user.has("originalUsername"))
			account.HRusername = user.getAsJsonPrimitive("originalUsername").getAsString();
		if (account.HRusername == null)
			account.HRusername = account.username;
		account.homeNamespace = user.getAsJsonPrimitive("ars_namespace").getAsString();
		// Only a string value is taken. A missing, non-string or empty currentNamespace falls back
		// to the home namespace.
		if (user.has("currentNamespace")) {
			JsonElement ce = user.get("currentNamespace");
			if (ce.isJsonPrimitive() == true) {
				JsonPrimitive cprim = ce.getAsJsonPrimitive();
				if (cprim.isString())
					account.currentNamespace = cprim.getAsString();
			}
		}
		if (account.currentNamespace == null || account.currentNamespace.length() == 0)
			account.currentNamespace = account.homeNamespace;
		// Extract the namespace prefixes out of the "profiles" property
		Map<String,String> namespaces = new Hashtable<String,String>();
		account.namespaces = new ArrayList<String>();
		namespaces.put(account.homeNamespace, account.homeNamespace);
		namespaces.put(account.currentNamespace, account.currentNamespace);
		if (user.has("profiles") && user.get("profiles").isJsonArray()) {
			JsonArray profiles = user.getAsJsonArray("profiles");
			if (profiles != null && profiles.size() > 0) {
				for (int x=0; x < profiles.size(); x++) {
					JsonElement pelem = profiles.get(x);
					// A non-primitive entry makes getAsJsonPrimitive throw IllegalStateException,
					// which ends the login with an exception.
					JsonPrimitive prim = pelem.getAsJsonPrimitive();
					if (prim.isString()) {
						String profile = prim.getAsString();
						if (profile.length() > 0) {
							int dotIndex = profile.indexOf(".");
							// At least two characters must come before the first dot. For example,
							// "ns1.admin" adds "ns1", while "a.x" and ".x" add nothing.
							if (dotIndex > 1) {
								String pns = profile.substring(0, dotIndex);
								namespaces.put(pns, pns);
							}
						}
					}
				}
			}
		}
		ArrayList<String> nslist = new ArrayList<String>(namespaces.keySet());
		// The list is returned in alphabetical order.
		Collections.sort(nslist);
		account.namespaces = nslist;
		return account;
	}
}
