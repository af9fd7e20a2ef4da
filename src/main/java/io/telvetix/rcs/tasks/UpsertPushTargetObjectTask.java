/*
 * Inserts a new ArsPushTarget object or updates an existing one, depending on whether an id was
 * given, and reports the outcome to a listener. doRequest passes the handler to the client call.
 * prepareResult then copies the status code and either the returned object, the error list or the
 * exception from the handler into fields. onPostExecute forwards those fields.
 */
package io.telvetix.rcs.tasks;

import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.rcs.misc.VLog;

import java.util.List;
import java.util.Map;

public class UpsertPushTargetObjectTask extends TelvetixAsyncTask<Void, Void, List<Map<String, String>>> {

	private static final String TAG = "UpsertPushTargetObjectTask";

	private UpsertPushTargetObjectTaskListener listener;
	private JsonObject arsPushTargetObject;
	private String id;
	private JsonObject updatedArsPushTargetObject;
	private int statusCode;
	private String errorMessage;
	private List<TelvetixError> errors;
	private Throwable exception;

	public interface UpsertPushTargetObjectTaskListener {
		public void onUpsertPushTargetObjectComplete(JsonObject updatedArsPushTargetObject,
				int statusCode, String errorMessage, List<TelvetixError> errors,
				Throwable exception);
	}

	public UpsertPushTargetObjectTask(UpsertPushTargetObjectTaskListener listener, Telvetix telvetix,
			JsonObject arsPushTargetObject, String id) {
		super(telvetix);
		this.listener = listener;
		this.arsPushTargetObject = arsPushTargetObject;
		this.id = id;
	}

	@Override
	protected void doRequest(Telvetix telvetix, BaseResponseHandler handler) {
		// A null id means the object is new. Any other id names the record to update.
		if (id == null) {
			VLog.e(TAG, "Insert ArsPushTarget " + arsPushTargetObject.toString());
			telvetix.insert("ArsPushTarget", arsPushTargetObject, handler);
		} else {
			VLog.e(TAG, "Update ArsPushTarget " + arsPushTargetObject.toString());
			telvetix.update("ArsPushTarget", id, arsPushTargetObject, handler);
		}
	}

	@Override
	protected List<Map<String, String>> prepareResult(BaseResponseHandler handler) {
		List<Map<String, String>> result = Lists.newArrayList();

		// The status code is copied in every case. The other fields are left at null unless their
		// branch below runs.
		statusCode = handler.getStatusCode();

		// Only the first matching case is taken: a body wins over errors, and errors win over an
		// exception. With none of them, the listener gets only the status code.
		if (handler.getBody() != null) {
			updatedArsPushTargetObject = handler.getBodyAsJsonObject();
		} else if (handler.hasErrors()) {
			errors = handler.getErrors();
			errorMessage = errors.toString();
		} else if (handler.hasException()) {
			exception = handler.getException();
			errorMessage = exception.getMessage();
		}

		// The returned list is always empty; the outcome travels to the listener through the
		// fields.
		return result;
	}

	@Override
	protected void onPostExecute(List<Map<String, String>> result) {
		listener.onUpsertPushTargetObjectComplete(updatedArsPushTargetObject, statusCode, errorMessage, errors,
				exception);
	}
}
