/*
 * Displays one saved note from the NoteDay and NoteEvent passed as intent extras: its date, text,
 * attached pictures and an optional voice recording. initData fills the views and adds one
 * ImageView per picture path, resizing each once its bitmap has loaded. initListener wires edit
 * (hands off to AddNoteActivity and closes), delete (confirmation dialog, then NoteManager.delete
 * by local id) and voice playback. Playback goes through the shared PlayerEngine singleton: this
 * screen registers its PlayCallback in initListener, stops playback in onStop and removes the
 * callback in onDestroy.
 */
package com.jalnolio.b.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.NoteManager;
import com.jalnolio.b.view.fragment.note.NoteDay;
import com.jalnolio.b.view.fragment.note.NoteEvent;
import com.jalnolio.common.util.PlayerEngine;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.NiftyDialog;
import com.sunny.ImageLoader2;
import com.sunny.cache.BaseLoadListener;
import com.sunny.cache.CacheWorker;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class ViewNoteActivity extends BaseActivity {
  private TextView mContent;
  private TextView mDate;
  private LinearLayout mEditLLLayout;
  private LinearLayout mDeleteLLLayout;
  private LinearLayout mImageLLayout;
  private ImageView mGoBack;
  /**
   * Both are read from the launch intent in initData and passed on unchanged by the edit and
   * delete handlers.
   */
  private NoteEvent event;
  private NoteDay day;


  // voice playback
  private TextView tvVoiceLen, tvPlayVoice;
  private ImageView ivPlayStatus;
  private LinearLayout llShowVoice, llPlay;
  private ProgressBar pbDownloadVoice;
 
  /**
   * The callback is kept in a field so that onDestroy can remove this exact instance from
   * PlayerEngine.
   */
  private PlayerEngine.PlayCallback callback;
  /**
   * density and screenWidth feed the image height formula in showImages and are captured once in
   * initData.
   */
  private float density;
  private int screenWidth;
  /**
   * audioURL is the fallback source when audioPath is empty. An empty string counts as absent in
   * the play click handler.
   */
  private String audioURL = "";
  private String audioPath = "";
  
  /**
   * The keys "day" and "event" must match the ones initData reads with getSerializableExtra.
   */
  public static void showActivity(Activity aty, NoteDay day, NoteEvent event) {
    Intent it = new Intent(aty, ViewNoteActivity.class);
    it.putExtra("day", day);
    it.putExtra("event", event);
    aty.startActivity(it);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_view_note);
    initWidget();
    // initWidget must run first because initData writes into the views it looks up. initData must
    // come before initListener because the handlers use day and event.
    initData();
    initListener();
  }

  @Override
  public void initWidget() {
    mImageLLayout = (LinearLayout) findViewById(R.id.ll_images);
    mEditLLLayout = (LinearLayout) findViewById(R.id.ll_edit);
    mDeleteLLLayout = (LinearLayout) findViewById(R.id.ll_delete);
    mDate = (TextView) findViewById(R.id.tv_data);
    mContent = (TextView) findViewById(R.id.tv_content);
    mGoBack = (ImageView) findViewById(R.id.tv_go_back);

    // voice playback
    llShowVoice = (LinearLayout) findViewById(R.id.llShowVoice);
    pbDownloadVoice = (ProgressBar) findViewById(R.id.pbDownloadVoice);
    ivPlayStatus = (ImageView) findViewById(R.id.ivPlayStatus);
    tvVoiceLen = (TextView) findViewById(R.id.tvVoiceLen);
    tvPlayVoice = (TextView) findViewById(R.id.tvPlayVoice);
    llPlay = (LinearLayout) findViewById(R.id.llPlay);
  }

  @Override
  public void initData() {
    density = getResources().getDisplayMetrics().density;
    screenWidth = getResources().getDisplayMetrics().widthPixels;
    day = (NoteDay) getIntent().getSerializableExtra("day");
    event = (NoteEvent) getIntent().getSerializableExtra("event");
    // The date is built from the NoteDay's year, month and date fields, with the 年/月/日 markers
    // after each part.
    mDate.setText(String.format("%s年%s月%s日", day.year, day.month, day.date));
    mContent.setText(event.title);
    showImages(event.pics);
    
    // The voice row is shown only for a positive recording length. The length label is set either
    // way, as the number followed by a double-quote mark; for example, 12 shows as 12".
    if (event.audioLength>0) {
      llShowVoice.setVisibility(View.VISIBLE);
    } else {
      llShowVoice.setVisibility(View.GONE);
    }
    tvVoiceLen.setText(event.audioLength+"\"");

    
    if (event!=null) {
      audioPath = event.audioPath;
    }

    // An empty title hides the text view entirely, so no blank text block is left above the
    // pictures.
    if (TextUtils.isEmpty(event.title)) {
      mContent.setVisibility(View.GONE);
    } else {
      mContent.setVisibility(View.VISIBLE);
    }

  }

  @Override
  public void initListener() {
    mEditLLLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // The editor gets the same day and event with the flag set to true. This screen then
        // finishes, so going back from the editor does not return here.
        AddNoteActivity.showActivity(ViewNoteActivity.this, day, event, true);
        finish();
      }
    });
    mDeleteLLLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // Deletion happens only in the OK button handler, which deletes by the event's localID and
        // then closes this screen.
        NiftyDialog.newInstance(ViewNoteActivity.this)
            .withMessage(getString(R.string.confirm_delete_text))
            .withBtnOKText(getString(R.string.btn_delete_text))
            .withBtnCancleText(getString(R.string.cancle_btn))
            .withBtnOkClick(new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                NoteManager.delete(event.localID);
                finish();
              }
            }).show();
      }
    });
    mGoBack.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        finish();
      }
    });
    
    
    // PlayerEngine drives these as playback changes state. onDownload swaps the status icon for
    // the spinner, onPlay restores the icon and starts its frame animation, and onCompletion and
    // onError return to the idle voice_3 icon and the play label.
    callback = new PlayerEngine.PlayCallback() {
      @Override
      public void onDownload() {
        ivPlayStatus.setVisibility(View.GONE);
        pbDownloadVoice.setVisibility(View.VISIBLE);
      }
      
      @Override
      public void onPlay() {
        ivPlayStatus.setVisibility(View.VISIBLE);
        pbDownloadVoice.setVisibility(View.GONE);
        tvPlayVoice.setText("        ");
        ivPlayStatus.setImageResource(R.drawable.play_voice);
        // The cast depends on play_voice being an animation drawable. The animation can start only
        // after that resource has been set on the view.
        AnimationDrawable animationDrawable = (AnimationDrawable) ivPlayStatus.getDrawable();
        animationDrawable.start();
      }
      
      @Override
      public void onCompletion() {
        tvPlayVoice.setText(getString(R.string.tv_play_text));
        ivPlayStatus.setImageResource(R.drawable.voice_3);
      }

      @Override
      public void onError() {
        ivPlayStatus.setVisibility(View.VISIBLE);
        pbDownloadVoice.setVisibility(View.GONE);
        tvPlayVoice.setText(getString(R.string.tv_play_text));
        ivPlayStatus.setImageResource(R.drawable.voice_3);
      }
    };
    
    // The callback is registered on the process-wide singleton, which is why onDestroy removes it
    // again.
    PlayerEngine.getInstance().setPlayCallback(callback);
    
    llPlay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A local audioPath takes priority over audioURL. When both are empty, a tap does nothing.
        if (!TextUtils.isEmpty(audioPath)) {
          PlayerEngine.getInstance().play(audioPath);
        } else if (!TextUtils.isEmpty(audioURL)) {
          PlayerEngine.getInstance().play(audioURL);
        }
      }
    });
    
    
  }

  private void showImages(List<String> urls) {
    // Each path gets its own ImageView and LayoutParams, and the default picture shows until the
    // loader finishes. An empty list adds no views.
    for (String imgeUrl : urls) {
      final ImageView imageView = new ImageView(this);
      final LinearLayout.LayoutParams params = 
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.CENTER_HORIZONTAL;
      // The top margin is 7dp converted to pixels; for example, 21px at density 3.
      params.topMargin = (int) (7 * getResources().getDisplayMetrics().density);
      imageView.setLayoutParams(params);
      imageView.setImageResource(R.drawable.ic_note_defalut);
      imageView.setScaleType(ImageView.ScaleType.FIT_XY);
      mImageLLayout.addView(imageView);
      ImageLoader2.loadLocal(imgeUrl, imageView, new BaseLoadListener() {
        @Override
        public void onFinish(final ImageView imageView, final BitmapDrawable drawable,
            CacheWorker.Builder cacheParams, int isCached) {
          super.onFinish(imageView, drawable, cacheParams, isCached);
          // The resize is posted to the UI thread, because views may only be changed there,
          // whichever thread the loader calls back on.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // The height keeps the bitmap's aspect ratio across the screen width minus 32dp. For
              // example, a 400x300 drawable on a 1080px screen at density 3 gets 300/400 × (1080 −
              // 96) = 738px. The width stays MATCH_PARENT, and FIT_XY stretches the image to fill
              // the box.
              params.height = (int) (((float)drawable.getMinimumHeight()/drawable.getMinimumWidth()) * (screenWidth - 32 * density));
              imageView.setLayoutParams(params);
            }
          });
        }
      });
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    MobclickAgent.onEvent(this, "ckjs");
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Playback stops whenever the screen leaves view, and the icon is reset to idle so the
    // animation does not show when the user returns.
    PlayerEngine.getInstance().stop();
    ivPlayStatus.setImageResource(R.drawable.voice_3);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Without this removal, PlayerEngine would keep the callback and its references to this
    // screen's views.
    PlayerEngine.getInstance().removeCallback(callback);
  }
  
}
