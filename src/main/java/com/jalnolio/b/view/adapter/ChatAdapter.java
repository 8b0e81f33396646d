/*
 * Shows a chat conversation as a list with three kinds of row: time separators, incoming messages
 * and outgoing messages. setList rebuilds the backing list and inserts a synthetic SHOWTIME
 * message wherever two neighbouring messages are more than TIME apart. getView reuses or inflates
 * a holder for the row type, then passes the shared text, image and voice binding to
 * loadBothInAndOutData. Voice playback state is shared across rows: a tap stores playPath and
 * calls the player engine, whose callback updates playState and redraws the list, so only the row
 * whose resolved path equals playPath shows a spinner or the animation. Image rows are resized
 * through setImage once the bitmap arrives.
 */
package com.jalnolio.b.view.adapter;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.model.Message;
import com.jalnolio.b.view.fragment.BigImageFragment;
import com.jalnolio.common.util.PlayerEngine;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.NiftyListAdapter;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.FileUtil;
import com.jalnolio.hive.util.ImageUtil;
import com.jalnolio.hive.util.TimeUtil;
import com.sunny.ImageLoader2;
import com.sunny.cache.BaseLoadListener;
import com.sunny.cache.CacheWorker;

import java.util.List;

public class ChatAdapter extends NiftyListAdapter<Message> {
    /**
     * 每隔5分钟显示一个时间
     */
    public static final long TIME = 5 * 60 * 1000;
    /**
     * Play-state codes are negative, so the initial playState of 0 matches no case in the switch
     * inside loadBothInAndOutData. A matching row then keeps whatever icon and spinner state its
     * recycled views already had.
     */
    public static final int AUDIO_DOWNLOADING = -1;
    public static final int AUDIO_PLAYING = -2;
    public static final int AUDIO_FINISH = -3;
    
    /**
     * View type codes must stay in the range 0 to getViewTypeCount() - 1, because ListView uses
     * them to index its recycle pools.
     */
    public static final int TYPE_TIME = 0;
    public static final int TYPE_IN = 1;
    public static final int TYPE_OUT = 2;
    
    /**
     * A single play state and path are shared by the whole adapter. Only the row whose resolved
     * voice path equals playPath reflects playState.
     */
    private int playState;
    private String playPath;
    
    /**
     * One LayoutParams instance gives every newly inflated image row the same square size.
     * setImage later replaces it per view with the bitmap's aspect ratio.
     */
    private FrameLayout.LayoutParams ivParams;
    /**
     * The Handler binds to the thread that constructs the adapter. setImage posts its work here,
     * so image sizing runs on that thread.
     */
    private Handler handler = new Handler();
    private int maxImageSize;
    private int messageMaxWidth;
    private int voiceMinWidth;
    private int voiceMaxWidth;
    private float density;
    
    private PlayerEngine playerEngine;
    public PlayerEngine.PlayCallback callback;
    
    private String myHeader;
    private String targetHeader;
    
    public ChatAdapter(Activity context) {
        super(context);
        // Example on a 1080 px wide screen with density 3: maxImageSize = 360, messageMaxWidth =
        // 1080 - 360 = 720, voiceMaxWidth = 1080 - 540 = 540, voiceMinWidth = 180.
        int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        density = context.getResources().getDisplayMetrics().density;
        maxImageSize = widthPixels / 3;
        ivParams = new FrameLayout.LayoutParams(maxImageSize, maxImageSize);
        
        messageMaxWidth = (int) (widthPixels - 120 * density);
        voiceMaxWidth = (int) (widthPixels - 180 * density);
        voiceMinWidth = (int) (60 * density);
        
        // The callback is registered on the shared PlayerEngine instance. Each playback event sets
        // playState and calls notifyDataSetChanged, so every visible row is rebound and the
        // playing row picks up its new icon.
        playerEngine = PlayerEngine.getInstance();
        callback = new PlayerEngine.PlayCallback() {

            @Override
            public void onDownload() {
                playState = AUDIO_DOWNLOADING;
                notifyDataSetChanged();
            }

            @Override
            public void onPlay() {
                playState = AUDIO_PLAYING;
                notifyDataSetChanged();
            }

            @Override
            public void onCompletion() {
                playState = AUDIO_FINISH;
                notifyDataSetChanged();
            }

            @Override
            public void onError() {
                // An error is treated like completion, so the row returns to its default voice
                // icon instead of staying on the spinner or the animation.
                playState = AUDIO_FINISH;
                notifyDataSetChanged();
            }
        };
        playerEngine.setPlayCallback(callback);
    }

    @Override
    public void setList(List<Message> list) {
        // This rebuilds the list from scratch. A separator copies the sentTime of the message that
        // follows it, and the first message never gets one because pre is still null. Example:
        // messages at 0, 200000 and 600000 give a separator only before the third message (a gap
        // of 400000 > 300000). A gap of exactly TIME adds no separator.
        getList().clear();
        Message pre = null;
        for (Message msg : list) {
            if (pre != null && msg.sentTime - pre.sentTime > TIME) {
                Message tMsg = new Message();
                tMsg.sentTime = msg.sentTime;
                tMsg.face = Message.Face.SHOWTIME;
                getList().add(tMsg);
            }

            getList().add(msg);
            pre = msg;
        }

        notifyDataSetChanged();
    }
    
    /**
     * This does the same rebuild, but it also stores the avatar URLs used by getView. Math.abs
     * makes a list in descending time order get separators too.
     */
    public void setList(List<Message> list, String myHeader, String targetHeader) {
        this.myHeader = myHeader;
        this.targetHeader = targetHeader;

        getList().clear();
        Message pre = null;
        for (Message msg : list) {
            if (pre != null && Math.abs(msg.sentTime - pre.sentTime) > TIME) {
                Message tMsg = new Message();
                tMsg.sentTime = msg.sentTime;
                tMsg.face = Message.Face.SHOWTIME;
                getList().add(tMsg);
            }

            getList().add(msg);
            pre = msg;
        }

        notifyDataSetChanged();
    }
    
    @Override
    public int getViewTypeCount() {
        // There are three layouts: time, incoming and outgoing. This count must match the number
        // of values getItemViewType can return.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Message message = getList().get(position);
        int type;
        // Any face other than INCOMING or OUTGOING, including the SHOWTIME separators inserted by
        // setList, is drawn as a time row.
        if (message.face == Message.Face.INCOMING) {
            type = TYPE_IN;
        } else if (message.face == Message.Face.OUTGOING) {
            type = TYPE_OUT;
        } else {
            type = TYPE_TIME;
        }
        
        return type;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderTime holderTime = null;
        ViewHolderIn holderIn = null;
        ViewHolderOut holderOut = null;
        int viewType = getItemViewType(position);
        if (convertView == null) {
            switch (viewType) {
            case TYPE_TIME: 
                holderTime = new ViewHolderTime();
                convertView = getInflater().inflate(R.layout.item_chat_time, null);
                holderTime.tvChatTime = (TextView) convertView.findViewById(R.id.tvChatTime);
                convertView.setTag(holderTime);
                break;
            case TYPE_IN:
                holderIn = new ViewHolderIn();
                convertView = getInflater().inflate(R.layout.item_chat_in, null);
                holderIn.ivHeader = (ImageView) convertView.findViewById(R.id.ivHeader);
                holderIn.ivVoiceIcon = (ImageView) convertView.findViewById(R.id.ivVoiceIcon);
                holderIn.ivPicture = (ImageView) convertView.findViewById(R.id.ivPicture);
                holderIn.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
                holderIn.tvVoiceLength = (TextView) convertView.findViewById(R.id.tvVoiceLength);
                holderIn.flPlayVoice = (FrameLayout) convertView.findViewById(R.id.flPlayVoice);
                holderIn.pbDownloadVoice = (ProgressBar) convertView.findViewById(R.id.pbDownloadVoice);
                // The shared square params give the picture a fixed size until setImage replaces
                // them.
                holderIn.ivPicture.setLayoutParams(ivParams);
                holderIn.tvMessage.setMaxWidth(messageMaxWidth);
                convertView.setTag(holderIn);
                break;
            case TYPE_OUT:
                holderOut = new ViewHolderOut();
                convertView = getInflater().inflate(R.layout.item_chat_out, null);
                holderOut.ivHeader = (ImageView) convertView.findViewById(R.id.ivHeader);
                holderOut.ivVoiceIcon = (ImageView) convertView.findViewById(R.id.ivVoiceIcon);
                holderOut.ivPicture = (ImageView) convertView.findViewById(R.id.ivPicture);
                holderOut.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
                holderOut.tvVoiceLength = (TextView) convertView.findViewById(R.id.tvVoiceLength);
                holderOut.flPlayVoice = (FrameLayout) convertView.findViewById(R.id.flPlayVoice);
                holderOut.ivSendError = (ImageView) convertView.findViewById(R.id.ivSendError);
                holderOut.pbSending = (ProgressBar) convertView.findViewById(R.id.pbSending);
                holderOut.pbDownloadVoice = (ProgressBar) convertView.findViewById(R.id.pbDownloadVoice);
                holderOut.ivPicture.setLayoutParams(ivParams);
                holderOut.tvMessage.setMaxWidth(messageMaxWidth);
                convertView.setTag(holderOut);
                break;
            }
        } else {
            // ListView only hands back a recycled view from the pool of the same view type, so the
            // tag cast matches the holder class that created it.
            switch (viewType) {
            case TYPE_TIME: 
                holderTime = (ViewHolderTime) convertView.getTag();
                break;
            case TYPE_IN:
                holderIn = (ViewHolderIn) convertView.getTag();
                break;
            case TYPE_OUT:
                holderOut = (ViewHolderOut) convertView.getTag();
                break;
            }
        }
        final Message message = getList().get(position);
        switch (viewType) {
        case TYPE_TIME: 
            holderTime.tvChatTime.setText(TimeUtil.getChatTime(message.sentTime));
            break;
        case TYPE_IN:
            // The incoming avatar always uses targetHeader and the outgoing avatar uses myHeader,
            // both stored by the three-argument setList. A view that has not yet been laid out
            // reports a width and height of 0 here.
            ImageLoader2.loadRemote(targetHeader, holderIn.ivHeader, new CacheWorker.Builder(
                  holderIn.ivHeader.getWidth(), holderIn.ivHeader.getHeight())
                  .setLoadingImage(R.drawable.icon_default));
            // 接收和发送公共部分
            loadBothInAndOutData(viewType, message, holderIn.ivPicture, holderIn.ivVoiceIcon, holderIn.tvMessage, holderIn.tvVoiceLength, holderIn.flPlayVoice, holderIn.pbDownloadVoice);
            // A recycled row may still carry an audio row's computed width on its voice frame, so
            // non-audio rows reset that frame to wrap_content.
            if (message.contentType != Message.ContentType.AUDIO) {
                autoMeasure(holderIn.flPlayVoice);
            }
            break;
        case TYPE_OUT:
            ImageLoader2.loadRemote(myHeader, holderOut.ivHeader, new CacheWorker.Builder(
                    holderOut.ivHeader.getWidth(), holderOut.ivHeader.getHeight())
                    .setLoadingImage(R.drawable.icon_default));
            // 接收和发送公共部分
            loadBothInAndOutData(viewType, message, holderOut.ivPicture, holderOut.ivVoiceIcon, holderOut.tvMessage, holderOut.tvVoiceLength, holderOut.flPlayVoice, holderOut.pbDownloadVoice);
            // 发送时的
            if (message.sendState == Message.SendState.SENDING) {
                // Only SENDING shows the progress bar and only SEND_ERROR shows the error icon;
                // every other state hides both.
                holderOut.ivSendError.setVisibility(View.GONE);
                holderOut.pbSending.setVisibility(View.VISIBLE);
            } else if (message.sendState == Message.SendState.SEND_ERROR) {
                holderOut.ivSendError.setVisibility(View.VISIBLE);
                holderOut.pbSending.setVisibility(View.GONE);
            } else {
                holderOut.ivSendError.setVisibility(View.GONE);
                holderOut.pbSending.setVisibility(View.GONE);
            }
            
            if (message.contentType != Message.ContentType.AUDIO) {
                autoMeasure(holderOut.flPlayVoice);
            }
            break;
        }
        
        return convertView;
    }

    private void autoMeasure(FrameLayout layout) {
        // The cast requires the voice frame's parent to be a LinearLayout. Any other parent would
        // throw ClassCastException here.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        layout.setLayoutParams(params);
    }

    /**
     * 加载收发公共数据
     */
    private void loadBothInAndOutData(int viewType, final Message message, ImageView ivPicture, ImageView ivVoiceIcon, TextView tvText, TextView tvLen,
            FrameLayout flPlayVoice, final ProgressBar pbDownloadVoice) {
        // Each content branch sets the visibility of every shared view, because a recycled row may
        // come from a different content type. A content type other than TEXT, IMAGE or AUDIO
        // leaves the views as they were recycled.
        switch (message.contentType) {
        case TEXT:
            ivPicture.setVisibility(View.GONE);
            ivVoiceIcon.setVisibility(View.GONE);
            tvText.setVisibility(View.VISIBLE);
            tvLen.setVisibility(View.GONE);
            tvText.setText(message.content);
            pbDownloadVoice.setVisibility(View.GONE);
            break;
        case IMAGE:
            ivPicture.setVisibility(View.VISIBLE);
            ivVoiceIcon.setVisibility(View.GONE);
            tvText.setVisibility(View.GONE);
            tvLen.setVisibility(View.GONE);
            pbDownloadVoice.setVisibility(View.GONE);
            ivPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AndroidUtil.hideSoftInput(getContext());
                    ((BaseActivity) getContext()).addFragment(android.R.id.content, BigImageFragment.newInstance(message.content, message.localPath), true);
                }
            });
            
            // Outgoing images use the local file when it decodes. Incoming images, or outgoing
            // ones whose local file fails to decode, are loaded from the URL in content.
            if (viewType == TYPE_OUT && ImageUtil.tryDecodeBitmap(message.localPath)) {
                ImageLoader2.loadLocal(message.localPath, ivPicture, new BaseLoadListener() {
                    @Override
                    public void onFinish(ImageView imageView, BitmapDrawable drawable, CacheWorker.Builder cacheParams, int isCached) {
                        ChatAdapter.this.setImage(imageView, drawable);
                    }
                });
            } else {
                // 下载图片
                ImageLoader2.loadRemote(message.content, ivPicture, new BaseLoadListener() {
                    @Override
                    public void onFinish(ImageView imageView, BitmapDrawable drawable, CacheWorker.Builder cacheParams, int isCached) {
                        ChatAdapter.this.setImage(imageView, drawable);
                    }
                });
            }
            break;
        case AUDIO:
            ivPicture.setVisibility(View.GONE);
            ivVoiceIcon.setVisibility(View.VISIBLE);
            tvText.setVisibility(View.GONE);
            tvLen.setVisibility(View.VISIBLE);
            // voiceLength is parsed from text, so a null or non-numeric value throws here.
            float voiceLength = Float.valueOf(message.voiceLength);
            // The label truncates to whole seconds, so 12.7 is shown as 12".
            tvLen.setText((int)voiceLength + "\"");
            LinearLayout.LayoutParams lenParams = (LinearLayout.LayoutParams) flPlayVoice.getLayoutParams();
            // The width grows linearly with the clip length. Example with voiceMaxWidth 540 and
            // voiceMinWidth 180: a 30 s clip gives 30 / 60 * 540 + 180 = 450 px. Clips longer than
            // 60 s exceed voiceMaxWidth + voiceMinWidth.
            lenParams.width = (int) (voiceLength / 60 * voiceMaxWidth) + voiceMinWidth;  
            flPlayVoice.setLayoutParams(lenParams);
            
            // 播放语音
            flPlayVoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 判断本地有没有这个文件
                    if (!TextUtils.isEmpty(message.localPath) && FileUtil.isFileExists(message.localPath)) {
                        playPath = message.localPath;
                    } else {
                        playPath = message.content;
                    }
                    playerEngine.play(playPath);
                }
            });
            
            // 动画
            String voicePath;
            // The path is resolved with the same rule as the click handler, so the equality test
            // below matches the row that was tapped.
            if (!TextUtils.isEmpty(message.localPath) && FileUtil.isFileExists(message.localPath)) {
                voicePath = message.localPath;
            } else {
                voicePath = message.content;
            }
            // Only the row currently tracked by playPath shows download or playback state. All
            // other audio rows fall to the default icon in the else branch.
            if (!TextUtils.isEmpty(playPath) && !TextUtils.isEmpty(voicePath) && playPath.equals(voicePath)) {
                switch (playState) {
                case AUDIO_DOWNLOADING:
                    ivVoiceIcon.setVisibility(View.GONE);
                    pbDownloadVoice.setVisibility(View.VISIBLE);
                    break;
                case AUDIO_PLAYING:
                    ivVoiceIcon.setVisibility(View.VISIBLE);
                    pbDownloadVoice.setVisibility(View.GONE);
                    if (message.face == Message.Face.OUTGOING) {
                        ivVoiceIcon.setImageResource(R.drawable.play_voice_right);
                    } else {
                        ivVoiceIcon.setImageResource(R.drawable.play_voice_left);
                    }
                    // The cast requires the play_voice drawables to be animation lists. The
                    // animation starts on every rebind while playState stays AUDIO_PLAYING.
                    AnimationDrawable animationDrawable = (AnimationDrawable) ivVoiceIcon.getDrawable();
                    animationDrawable.start();
                    break;
                    
                case AUDIO_FINISH:
                    if (message.face == Message.Face.OUTGOING) {
                        ivVoiceIcon.setImageResource(R.drawable.voice_right_default);
                    } else {
                        ivVoiceIcon.setImageResource(R.drawable.voice_left_default);
                    }
                    ivVoiceIcon.setVisibility(View.VISIBLE);
                    pbDownloadVoice.setVisibility(View.GONE);
                    break;
                }
            } else {
                ivVoiceIcon.setVisibility(View.VISIBLE);
                pbDownloadVoice.setVisibility(View.GONE);
                
                if (message.face == Message.Face.OUTGOING) {
                    ivVoiceIcon.setImageResource(R.drawable.voice_right_default);
                } else {
                    ivVoiceIcon.setImageResource(R.drawable.voice_left_default);
                }
            }
            break;
        }
    }
    
    private void setImage(final ImageView imageView, final BitmapDrawable drawable) {
        // Sizing is posted to the handler rather than run inside the loader's callback, so the
        // layout change happens on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int bWidth = drawable.getMinimumWidth();
                int bHeight = drawable.getMinimumHeight();
                int imageWidth;
                int imageHeight;
                // The longer side of the bitmap is scaled to maxImageSize and the other side keeps
                // the aspect ratio. Example with maxImageSize 360: an 800x600 bitmap becomes
                // 360x270. A square bitmap takes the else branch and becomes 360x360.
                if (bWidth > bHeight ) {
                    imageWidth = maxImageSize;
                    imageHeight = imageWidth * bHeight / bWidth;
                } else {
                    imageHeight = maxImageSize;
                    imageWidth = imageHeight * bWidth / bHeight;
                }
                imageView.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageHeight));
                imageView.setImageDrawable(drawable);
            }
        });
    }

    /**
     * These holders cache the looked-up child views in the row's tag, so recycled rows skip
     * findViewById.
     */
    static class ViewHolderTime {
        TextView tvChatTime;
    }
    
    static class ViewHolderIn {
        ImageView ivHeader;
        ImageView ivVoiceIcon;
        ImageView ivPicture;
        TextView tvMessage;
        TextView tvVoiceLength;
        FrameLayout flPlayVoice;
        ProgressBar pbDownloadVoice;
    }
    
    static class ViewHolderOut {
        ImageView ivSendError;
        ProgressBar pbSending;
        ProgressBar pbDownloadVoice;
        ImageView ivHeader;
        ImageView ivVoiceIcon;
        ImageView ivPicture;
        TextView tvMessage;
        TextView tvVoiceLength;
        FrameLayout flPlayVoice;
    }
}
