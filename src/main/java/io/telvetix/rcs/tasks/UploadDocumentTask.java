/*
 * Uploads one file for a document item and reports the outcome to a listener as a single JSON
 * object. doRequest runs the upload synchronously and fills the result and exception fields, and
 * on success it also upserts a system.documents record. Every path through doRequest stores its
 * outcome in fields rather than in the task result. onPostExecute then hands those fields to the
 * listener, so prepareResult has nothing to build.
 */
package io.telvetix.rcs.tasks;

import com.google.gson.JsonObject;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.client.TelvetixResponse;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.misc.DocumentItem;
import io.telvetix.rcs.misc.VLog;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class UploadDocumentTask extends TelvetixAsyncTask<Void, Void, List<Map<String, String>>> {
	
	private static final String TAG = "UploadDocumentTask";
	
	public interface UploadDocumentTaskListener {
		public void onUploadComplete(JsonObject response, DocumentItem di, Throwable exception);
	}
	
	private UploadDocumentTaskListener listener;
	private File file;
	private DocumentItem documentItem;
	/**
	 * Built in doRequest: on success it is the server's response body, and on failure it holds
	 * "code", "message" and/or "statusCode" properties.
	 */
	private JsonObject result;
	private String contentType;
	private String documentName;
	/**
	 * Set only on a failure caused by an IllegalStateException or by an exception carried in the
	 * response; it stays null for error-list failures and for success.
	 */
	private Throwable exception;
	
	public UploadDocumentTask(UploadDocumentTaskListener listener, Telvetix telvetix, DocumentItem documentItem, File file, String contentType, String documentName) {
		super(telvetix);
		this.listener = listener;
		this.file = file;
		this.documentItem = documentItem;
		this.result = null;
		this.contentType = contentType;
		this.documentName = documentName;
		this.exception = null;
	}

    /**
     * Perform the "doInBackground()" duties in an asynchronous task.
     * @param telvetix the client used for the upload
     * @param handler the handler to notify on completion
     */
	@Override
	protected void doRequest(Telvetix telvetix, BaseResponseHandler handler) {
		TelvetixResponse response;
		VLog.e(TAG, "Begin upload of " + file.length() + " bytes for file '" + documentItem.fileName + "' document '" + documentItem.documentName + "'");
		
		try { 
			// The upload blocks this background thread. Only IllegalStateException is caught here.
			response = telvetix.upload(file, contentType, documentName);
		}
		catch(IllegalStateException ise) {
			result = new JsonObject();
			exception = ise;
			// This code differs from "io.telvetix.rcs.exception", which is used when the response
			// carries an exception. The listener can tell the two failure paths apart.
			result.addProperty("code", "io.telvetix.rcs.exception.is");
			result.addProperty("message", exception.getMessage());
			VLog.e(TAG, "Upload of file '" + documentItem.fileName + "' document '" + documentItem.documentName + "' FAILED " + exception.getMessage());
			// A null response skips the block below, so the result built in this catch block is
			// what reaches the listener.
			response = null;
		}
				
		if (response != null) {
			if (response.isSuccess() == true) {
				// The body is taken to be a JsonObject, and the "statusCode" property is added to
				// that same object, so the listener sees the server's fields plus the value 200.
				result = (JsonObject) response.getBody();
				result.addProperty("statusCode", HttpURLConnection.HTTP_OK);
				VLog.e(TAG, "Upload of file '" + documentItem.fileName + "' document '" + documentItem.documentName + "' successful");
				VLog.e(TAG, "Result: " + result.toString());
				TelvetixApplication.INSTANCE.incrementDetail(1+2);
				
				// Insert/Update the system.documents record
				JsonObject doc = new JsonObject();
				doc.addProperty("name", documentItem.documentName);
				// The record gets an "ars_group" only when the item belongs to a chat, for example
				// chatId 42 gives "cr-42".
				if (documentItem.chatId != null)
					doc.addProperty("ars_group", "cr-" + documentItem.chatId);
				TelvetixResponse upsert = telvetix.upsert("system.documents", doc);
				// A failed upsert is only logged: the upload is still reported to the listener as
				// successful.
				if ( ! upsert.isSuccess())
					VLog.e(TAG, "Failed to upsert document " + documentItem.documentName);
			}
			else {
				result = new JsonObject();
				// An exception inside the response takes priority over the status code and error
				// list.
				exception = response.getException();
				if (exception != null) {
					result.addProperty("code", "io.telvetix.rcs.exception");
					result.addProperty("message", exception.getMessage());
					VLog.e(TAG, "Upload of file '" + documentItem.fileName + "' document '" + documentItem.documentName + "' FAILED " + exception.getMessage());
				}
				else {
					result.addProperty("statusCode", response.getStatusCode());
					List<TelvetixError> errors = response.getErrors();
					for (int i=0; i<errors.size(); i++) {
						TelvetixError ve = errors.get(i);
						
						// Each pass overwrites the same two properties, so with several errors
						// only the last one's code and message survive. An empty list leaves just
						// "statusCode".
						result.addProperty("code", ve.getCode());
						result.addProperty("message", ve.getMessage());
					}
					VLog.e(TAG, "Upload of file '" + documentItem.fileName + "' document '" + documentItem.documentName + "' FAILED " + response.getStatusCode());
				}
			}
		}
		
		// Indicate to the TelvetixAsyncTask that the request has been completed
		handler.completionHook(true);
	}

	@Override
	protected void onPostExecute(List<Map<String, String>> list) {
		// The list argument is ignored, because prepareResult returns null and everything the
		// listener needs is in the fields.
		listener.onUploadComplete(result, documentItem, exception);
	}

	/**
	 * Pre-process the result.  For this task, that means nothing.
	 */
	@Override
	protected List<Map<String, String>> prepareResult(BaseResponseHandler handler) {
		return null;
	}
}
