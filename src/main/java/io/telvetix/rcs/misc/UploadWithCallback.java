package io.telvetix.rcs.misc;

/**
 * A RunnableItem tagged UPLOAD_WITH_CALLBACK. Queued by a client web view; once its documents are
 * uploaded and its response published, the queue calls back wvh.onUploadComplete(this).
 */
public class UploadWithCallback extends RunnableItem {
    public UploadWithCallback() {
        this.itemType = UPLOAD_WITH_CALLBACK;
    }
}
