/*
 * Renders chat messages as speech-bubble rows, each with a timestamp line and one body: text, a
 * tap-to-play prompt for video or audio, or an image. Messages whose from matches the current
 * account's username sit on the right; all others sit on the left. An image is fetched only when
 * needed: getView starts a DownloadImageTask for an image message without a bitmap, and the task's
 * onPostExecute stores the result on the message. If the row still shows that message,
 * onPostExecute displays the image and calls reduceBitmapMemory to free one other bitmap when the
 * total is too large. Rows and messages point at each other: a ViewHolder records the position it
 * was last bound to, and a message keeps the holder it was last drawn into. Comparing those
 * positions tells whether a row has since been recycled for another message.
 */
package io.telvetix.rcs.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.misc.ChatMessage;
import io.telvetix.rcs.misc.VLog;
import io.telvetix.rcs.tasks.TelvetixAsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class ChatroomAdapter extends ArrayAdapter<ChatMessage> {
    private static final String TAG = "ChatroomAdapter";
    private List<ChatMessage> chatMessages;
    /**
     * Prints two-digit month/day and 24-hour hours:minutes with no year. It is created only by the
     * list-taking constructor.
     */
    private DateTimeFormatter dtf;

    public ChatroomAdapter(Context context, int resource) {
        super(context, resource);
    }

    public ChatroomAdapter(Context context, int resource, List<ChatMessage> items) {
        super(context, resource, items);
        this.chatMessages = items;
        dtf = DateTimeFormat.forPattern("MM/dd HH:mm");
    }

    @Override
    public int getCount() {
        return this.chatMessages.size();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View rowView = convertView;
        final ChatroomAdapter.ViewHolder holder;

        // A new row gets a fresh holder filled with its five views; a reused row gets its holder
        // back from the tag.
        if (rowView == null) {
            VLog.e(TAG, "Create new ViewHolder for position "+position);
            LayoutInflater vi = LayoutInflater.from(getContext());
            rowView = vi.inflate(R.layout.list_item_chat_message, null);
            holder = new ChatroomAdapter.ViewHolder();
            holder.txtMessage = (TextView) rowView.findViewById(R.id.txtMessage);
            holder.imgMessage = (ImageView) rowView.findViewById(R.id.imgMessage);
            holder.content = (LinearLayout) rowView.findViewById(R.id.content);
            holder.contentWithBG = (LinearLayout) rowView.findViewById(R.id.contentWithBackground);
            holder.txtInfo = (TextView) rowView.findViewById(R.id.txtInfo);
            rowView.setTag(holder);
        } else {
            holder = (ChatroomAdapter.ViewHolder) rowView.getTag();
            VLog.e(TAG, "Reuse existing ViewHolder for position "+position);
        }
        // Set on every bind, so the holder always names the position it was last bound to. The
        // download task and reduceBitmapMemory both compare against this value to tell whether the
        // row still shows their message.
        holder.position = position;

        final ChatMessage chatMessage = getItem(position);
        // Back-reference that reduceBitmapMemory uses to blank the row when it frees this
        // message's bitmap. The holder may since have been rebound to another position, which is
        // why that code also compares positions.
        chatMessage.vh = holder;
        // The timestamp must be in an ISO 8601 form the Joda parser accepts; otherwise
        // parseDateTime throws and the row is not built.
        DateTime dt = ISODateTimeFormat.dateTimeParser().parseDateTime(chatMessage.timestamp);

        boolean isMe;
        // A message from the current account's username omits the sender prefix and is drawn on
        // the right; any other sender is shown as "name: time" on the left.
        if (TelvetixApplication.INSTANCE.currentAccount.username.equals(chatMessage.from)) {
            holder.txtInfo.setText(dtf.print(dt));
            isMe = true;
        } else {
            holder.txtInfo.setText(chatMessage.from + ": " + dtf.print(dt));
            isMe = false;
        }

        // Alignment is reapplied on every bind, because a recycled row may have been laid out for
        // the opposite side.
        setAlignment(holder, chatMessage, isMe);
        if (chatMessage.type == ChatMessage.MsgType.VIMAGE) {
            // A bitmap already held on the message is shown without a new request. Otherwise the
            // placeholder text shows until the download finishes.
            if (chatMessage.bitmap != null) {
                VLog.e(TAG, "Load existing image into position "+position);
                holder.imgMessage.setImageBitmap(chatMessage.bitmap);
                holder.txtMessage.setVisibility(View.GONE);
                holder.imgMessage.setVisibility(View.VISIBLE);
            } else {
                VLog.e(TAG, "Begin loading image into position "+position);
                holder.txtMessage.setText(parent.getResources().getString(R.string.image_loading));
                holder.txtMessage.setVisibility(View.VISIBLE);
                holder.imgMessage.setVisibility(View.GONE);
                // The message text is used as the document name to fetch. The task keeps this
                // holder and position so it can later check whether the row still shows this
                // message.
                DownloadImageTask dit = new DownloadImageTask(TelvetixApplication.INSTANCE.getTelvetixSDK(), chatMessage, holder,
                        position, chatMessage.message);
                dit.execute();
            }
        } else {
            // Clears any image left in a recycled row before showing text.
            holder.imgMessage.setImageBitmap(null);
            String textToDisplay;
            if (chatMessage.type == ChatMessage.MsgType.VVIDEO) {
                // The duration is rounded to whole seconds. For example, 0.4 rounds to 0 and
                // selects the prompt without a duration, while 12.6 rounds to 13 and fills in the
                // string that shows it.
                long durationSeconds = Math.round(chatMessage.durationInSeconds);
                if (durationSeconds > 0) {
                    textToDisplay = String.format(parent.getResources().getString(R.string.tap_to_play_video_dis),
                            durationSeconds);
                } else {
                    textToDisplay = String.format(parent.getResources().getString(R.string.tap_to_play_video));
                }
                holder.txtMessage.setText(textToDisplay);
            } else if (chatMessage.type == ChatMessage.MsgType.VAUDIO) {
                long durationSeconds = Math.round(chatMessage.durationInSeconds);
                if (durationSeconds > 0) {
                    textToDisplay = String.format(parent.getResources().getString(R.string.tap_to_play_audio_dis),
                            durationSeconds);
                } else {
                    textToDisplay = String.format(parent.getResources().getString(R.string.tap_to_play_audio));
                }
                holder.txtMessage.setText(textToDisplay);
            } else {
                // Turns literal backslash-n pairs in the message into real line breaks.
                textToDisplay = chatMessage.message.replace("\\n", "\n");
                holder.txtMessage.setText(textToDisplay);
            }
            holder.txtMessage.setVisibility(View.VISIBLE);
            holder.imgMessage.setVisibility(View.GONE);
        }

        return rowView;
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so an item's id changes when messages are inserted or
        // removed before it.
        return position;
    }

    /**
     * Estimates the memory held by decoded image bitmaps at 4 bytes per pixel. If the images other
     * than keepItem together exceed 40,000,000 bytes, it frees exactly one: whichever of the first
     * and last such messages lies farther from keepItem. Only one bitmap is freed per call, so the
     * total can still exceed the ceiling afterwards. The loop also rewrites each message's
     * position field to its current index, which the distance check and the holder comparison
     * depend on.
     */
    public void reduceBitmapMemory(int keepItem) {
        List<ChatMessage> bitmapList = new ArrayList<ChatMessage>();
        long bitmapTotalSize = 0;
        long newTotalSize = 0;

        for (int anIndex = 0; anIndex < chatMessages.size(); anIndex++) {
            ChatMessage aMessage = chatMessages.get(anIndex);
            aMessage.position = anIndex;
            if (aMessage.type == ChatMessage.MsgType.VIMAGE) {
                if (aMessage.bitmap != null) {
                    // For example, a 1000x1000 bitmap counts as 4,000,000 bytes, so about ten such
                    // images besides the kept one reach the ceiling.
                    long newSize = aMessage.bitmap.getWidth() * aMessage.bitmap.getHeight() * 4;
                    if (anIndex != keepItem) {
                        // Not the item we are showing; keep track of this one in case we have to
                        // evict it.
                        bitmapList.add(aMessage);
                        bitmapTotalSize += newSize;
                    } else {
                        // This is the bitmap that is onscreen; don't free it, but keep track of
                        // its size.
                        newTotalSize += newSize;
                    }
                }
            }
        }

        // The logged figure includes the kept bitmap, but only bitmapTotalSize is checked against
        // the ceiling.
        VLog.e(TAG, "reduceBitmapMemory: newTotalSize="+(bitmapTotalSize+newTotalSize));

        // When the other bitmaps exceed the ceiling, free the first or last one,
        // whichever is farther from the item being kept.
        final long maxTotalSize = 40000000;
        if (bitmapTotalSize<= maxTotalSize) {
            return;
        } else {
            VLog.e(TAG, "Total bitmap size "+bitmapTotalSize+" exceeds ceiling "+maxTotalSize);
            ChatMessage messageToFree = null;
            // Always true when this branch runs, because only bitmaps added to bitmapList count
            // toward bitmapTotalSize.
            if (bitmapList.size() > 0) {
                ChatMessage firstMessage = bitmapList.get(0);
                ChatMessage lastMessage = null;
                if (bitmapList.size()>1) {
                    lastMessage= bitmapList.get(bitmapList.size()-1);
                }
                if (lastMessage != null) {
                    // Example: keepItem 10 with candidates at positions 2 and 15 gives distances 8
                    // and 5, so position 2 is freed. On a tie the last candidate is freed.
                    if (Math.abs(keepItem- firstMessage.position) > Math.abs(keepItem- lastMessage.position)) {
                        messageToFree = firstMessage;
                    } else {
                        messageToFree = lastMessage;
                    }
                } else {
                    messageToFree = firstMessage;
                }
            }
            if (messageToFree != null) {
                VLog.e(TAG, "Free bitmap for position "+messageToFree.position);
                // With the reference dropped, the next getView for this message starts a fresh
                // download.
                messageToFree.bitmap = null;
                // Also need to redraw the viewholder for this item, too
                if (messageToFree.vh != null && messageToFree.vh.position == messageToFree.position) {
                    // The holder is touched only if it still shows this message; if it was rebound
                    // to another position, that row belongs to a different message and keeps its
                    // content.
                    VLog.e(TAG, "Free Viewholder bitmap for position "+messageToFree.position);
                    messageToFree.vh.imgMessage.setImageBitmap(null);
                    // Shows the same placeholder text that getView uses while an image loads.
                    messageToFree.vh.txtMessage.setText(TelvetixApplication.INSTANCE.getResources().getString(R.string.image_loading));
                    messageToFree.vh.txtMessage.setVisibility(View.VISIBLE);
                    messageToFree.vh.imgMessage.setVisibility(View.GONE);
                }
            }
        }
    }

    // Places own messages on the right and other users' messages on the left.
    private void setAlignment(ChatroomAdapter.ViewHolder holder, ChatMessage message, boolean isMe) {
        // We need the total screen width because we will set the maximum width of our
        // message to 70% of that width.
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        // The adapter's context must be an Activity, since the cast above needs its window
        // manager.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int iScreenWidth = displayMetrics.widthPixels;
        // For example, a screen 1080 pixels wide caps the text or image width at 756 pixels.
        int imageMaxWidth = (int)(7.0 * iScreenWidth / 10.0);
        if (isMe) {
            holder.contentWithBG.setBackgroundResource(R.drawable.right_message_bg);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.contentWithBG.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            // addRule with 0 removes the opposite rule left by an earlier bind, since rules
            // persist on reused LayoutParams.
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.content.setLayoutParams(lp);
            if (message.type == ChatMessage.MsgType.VIMAGE) {
                layoutParams = (LinearLayout.LayoutParams) holder.imgMessage.getLayoutParams();
                layoutParams.gravity = Gravity.RIGHT;
                // Only the body view in use gets the width cap here; the other body view keeps
                // whatever cap it already had.
                holder.imgMessage.setMaxWidth(imageMaxWidth);
                holder.imgMessage.setLayoutParams(layoutParams);
            } else {
                layoutParams = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
                layoutParams.gravity = Gravity.RIGHT;
                holder.txtMessage.setMaxWidth(imageMaxWidth);
                holder.txtMessage.setLayoutParams(layoutParams);
            }
            layoutParams = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            // Both margins are set on every bind, so a margin left from the other alignment is
            // cleared.
            layoutParams.rightMargin = 15;
            layoutParams.leftMargin = 0;
            holder.txtInfo.setLayoutParams(layoutParams);
        }
        else
        {
            holder.contentWithBG.setBackgroundResource(R.drawable.left_message_bg);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.contentWithBG.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            // Mirror of the own-message branch: ALIGN_PARENT_RIGHT is cleared before
            // ALIGN_PARENT_LEFT is set.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.content.setLayoutParams(lp);
            if (message.type == ChatMessage.MsgType.VIMAGE) {
                layoutParams = (LinearLayout.LayoutParams) holder.imgMessage.getLayoutParams();
                layoutParams.gravity = Gravity.LEFT;
                holder.imgMessage.setMaxWidth(imageMaxWidth);
                holder.imgMessage.setLayoutParams(layoutParams);
            } else {
                layoutParams = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
                layoutParams.gravity = Gravity.LEFT;
                holder.txtMessage.setMaxWidth(imageMaxWidth);
                holder.txtMessage.setLayoutParams(layoutParams);
            }
            layoutParams = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            layoutParams.rightMargin = 0;
            layoutParams.leftMargin = 15;
            holder.txtInfo.setLayoutParams(layoutParams);
        }
    }

    /**
     * Fetches one image over HTTP with a bearer token, decodes it, and hands the bitmap to the UI
     * in onPostExecute. The list result is always empty and serves only the task's result type.
     */
    private class DownloadImageTask extends TelvetixAsyncTask<Void, Void, List<Map<String, String>>> {

        ChatMessage chatMessage;
        /**
         * Set only by a decode after a 200 response. It stays null after an HTTP error, after an
         * exception, or when BitmapFactory cannot decode the stream.
         */
        Bitmap resultBitmap;
        private List<TelvetixError> errors;
        private ViewHolder viewHolder;
        private Throwable exception;
        /**
         * HTTP status of the request; -1 if any exception was thrown.
         */
        private int statusCode;
        private String errorMessage;
        private int position;
        String docName;

        public DownloadImageTask(Telvetix telvetixSDK, ChatMessage chatMessage, ViewHolder holder,
                                 int position, String docName)
        {
            super(telvetixSDK);
            this.chatMessage = chatMessage;
            this.viewHolder = holder;
            this.position = position;
            this.docName = docName;
        }

        @Override
        protected void doRequest(Telvetix telvetix, BaseResponseHandler handler) {
            statusCode = 0;
            errorMessage = null;
            // The URL is the server root, then /docs/, then the document name, joined as is
            // without encoding.
            String imageURL = TelvetixApplication.INSTANCE.getServer() +
                              "/docs/" + docName;

            try {
                String authHeaderValue = "Bearer " +
                        telvetix.getAccessToken();

                URL url = new URL(imageURL);
                HttpURLConnection httpCon = (HttpURLConnection)
                        url.openConnection();
                httpCon.setDoInput(true);
                httpCon.setDoOutput(false);
                httpCon.setUseCaches(false);
                httpCon.setRequestMethod("GET");
                httpCon.setRequestProperty("Authorization", authHeaderValue);

                // getResponseCode sends the request. Any status other than 200 is reported to the
                // handler as a failure, with the server's reason phrase kept as the message.
                statusCode = httpCon.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = httpCon.getInputStream();
                    // decodeStream returns null for data it cannot decode, yet the handler is
                    // still told the request succeeded.
                    resultBitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    handler.completionHook(true);
                } else {
                    errorMessage = httpCon.getResponseMessage();
                    handler.completionHook(false);
                }
                httpCon.disconnect();
            } catch(Exception e){
                // Any failure, such as a malformed URL or an I/O error, sets -1, so prepareResult
                // looks for a handler error or exception.
                statusCode = -1;
                handler.onFailure(e);
            }
        }

        @Override
        protected List<Map<String, String>> prepareResult(BaseResponseHandler handler) {
            ArrayList<Map<String, String>> searchdata = Lists.newArrayList();
            VLog.e(TAG, "prepareResult: "+statusCode);

            // On failure, errorMessage becomes the text of the handler's error list or the
            // exception's message. This replaces the HTTP reason phrase only when the handler
            // reports one of them.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                if (handler.hasErrors()) {
                    errors = handler.getErrors();
                    errorMessage = errors.toString();
                } else if (handler.hasException()) {
                    exception = handler.getException();
                    errorMessage = exception.getMessage();
                }
            }
            return searchdata;
        }

        @Override
        protected void onPostExecute(List<Map<String, String>> results) {
            if (resultBitmap != null) {
                // The bitmap is stored on the message even if the row was recycled, so the next
                // bind shows it without downloading again.
                chatMessage.bitmap = resultBitmap;
                if (viewHolder.position == position) {
                    viewHolder.txtMessage.setVisibility(View.GONE);
                    viewHolder.imgMessage.setVisibility(View.VISIBLE);
                    viewHolder.imgMessage.setImageBitmap(chatMessage.bitmap);
                }
            }
            // Compares the position the holder shows now with the one this task started for; a
            // mismatch means the row now displays another message.
            if (viewHolder.position == position) {
                // The UI should be based on the ViewHolder for this position, still
                if (chatMessage.bitmap != null) {
                    // See if we have to reapportion our bitmap memory.
                    reduceBitmapMemory(position);
                    // Now show the image again
                    VLog.e(TAG, "Updating bitmap in ViewHolder "+position+" h="+chatMessage.bitmap.getHeight()+" w="+chatMessage.bitmap.getWidth());
                    viewHolder.txtMessage.setVisibility(View.GONE);
                    viewHolder.imgMessage.setVisibility(View.VISIBLE);
                    viewHolder.imgMessage.setImageBitmap(chatMessage.bitmap);
                } else if (errorMessage != null) {
                    // Only the text changes, because the placeholder set in getView already left
                    // the text view visible.
                    viewHolder.txtMessage.setText(errorMessage);
                }
            } else {
                VLog.e(TAG, "ViewHolder is now position "+viewHolder.position +" instead of "+position+"; ignore the image");
            }
        }
    }

    /**
     * ChatMessage.vh points at these holders. position is the list index the row was last bound
     * to.
     */
    public static class ViewHolder {
        public TextView txtMessage;
        public TextView txtInfo;
        public ImageView imgMessage;
        public LinearLayout content;
        public LinearLayout contentWithBG;
        public int position;
    }

}
