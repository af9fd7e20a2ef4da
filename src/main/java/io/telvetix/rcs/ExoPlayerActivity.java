package io.telvetix.rcs;

import android.content.Intent;
import android.os.Bundle;

/**
 * Plays a chat media message. The intent data is {server}/docs/{docname}; the document is handed
 * to VideoPlaybackActivity, or to AudioPlaybackActivity when "audio_only" is set. Both stream
 * /docs/{docname} with the current access token, the same as the "auth_token" extra, so the
 * other extras are not needed.
 */
public class ExoPlayerActivity extends CommonActivity {
    private static final String DOCS = "/docs/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String url = intent.getData() != null ? intent.getData().toString() : "";
        int docs = url.indexOf(DOCS);
        if (docs >= 0) {
            boolean audioOnly = intent.getBooleanExtra("audio_only", false);
            Intent player = new Intent(this, audioOnly ? AudioPlaybackActivity.class : VideoPlaybackActivity.class);
            player.putExtra("docname", url.substring(docs + DOCS.length()));
            // The player answers the caller's request in place of this activity.
            player.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(player);
        }
        finish();
    }
}
