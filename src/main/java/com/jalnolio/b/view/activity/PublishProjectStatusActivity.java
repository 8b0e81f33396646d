/*
 * Lets a user publish a construction-status update for a project: photos, a required construction
 * stage, an optional description of up to 100 characters and an optional voice note. Each photo is
 * uploaded as soon as it is captured. uploadMap keeps each returned URL as a key and the local
 * path as its value, with an empty entry kept last to draw the add tile. A recording starts and
 * stops through touches on btnRecorder, and once AudioRecorder reports a length of at least one
 * second the file is uploaded into audioURL. Publishing sends the photo URLs, the stage id, the
 * description and the audio fields, then finishes with result 9001.
 */
package com.jalnolio.b.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.manager.ConstructionManager;
import com.jalnolio.b.manager.ProjectInfoManager;
import com.jalnolio.b.model.ConstructionStatus;
import com.jalnolio.b.receiver.NetworkStatusChangeReceiver;
import com.jalnolio.b.view.adapter.PublishStateAdapter;
import com.jalnolio.b.view.fragment.ImageForDeleteFragment;
import com.jalnolio.common.SimpleListListener;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.util.AudioRecorder;
import com.jalnolio.common.util.PlayerEngine;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.CapturingPhotoFragment;
import com.jalnolio.common.view.NiftyDialog;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.common.view.NinePicLayoutV2;
import com.jalnolio.common.view.VoiceView;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.ToastUtil;
import com.sunny.HttpUtil;
import com.sunny.ImageLoader2;
import com.sunny.cache.BaseLoadListener;
import com.sunny.cache.CacheWorker;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

public class PublishProjectStatusActivity extends BaseActivity implements
										CapturingPhotoFragment.OnCapturingPhotoListener, ImageForDeleteFragment.OnDeletePicListener {

	private Button btnPublish;
	private ImageView btnBack;
	private TextView tvWorkerTitle;
	private EditText etDescription;
	
	private Button btnRecorder;
	private LinearLayout llShowVoice;
	private TextView tvVoiceLen;
	private TextView tvPlayVoice;
	private Button btnDelVoice;
	
	private VoiceView voiceView;
	private AudioRecorder audioRecorder;
	private String audioPath;
	/**
	 * Becomes false once a recording of at least one second is attached, so the touch listener
	 * ignores the button until the voice is deleted; this keeps the update to a single voice note.
	 */
	private boolean isCanTouch = true;
	
	private PlayerEngine.PlayCallback callback;
	
	/**
	 * Keys are the remote URLs returned by uploadImage and values are the local paths. The entry
	 * "" -> "" marks the add tile and is re-inserted after every photo so it stays last. Insertion
	 * order gives the tile order.
	 */
	private LinkedHashMap<String, String> uploadMap;
	private NinePicLayoutV2 gvPics;
	private GridView gvState;

	private PublishStateAdapter stateAdapter;

	private String projectID;
	private String text;
	private NiftyProgressBar progressBar;
	/**
	 * An empty string means no uploaded voice; these two values go to the publish call unchanged.
	 */
	private String audioURL = "";
	private String audioLen = "";

	private LinearLayout rlNetworkError;
	private NetworkStatusChangeReceiver networkStatusChangeReceiver;
	private ScrollView svLayout;
	/**
	 * Blocks repeated publish taps until the request's callback clears it.
	 */
	private boolean isUploading = false;

	/**
	 * Uses request code 9000. A successful publish sets result code 9001 before finishing.
	 */
	public static void showActivity(Activity context, String projectID, String text) {
		Intent it = new Intent(context, PublishProjectStatusActivity.class);
		it.putExtra("PROJECT_ID", projectID);
		it.putExtra("text", text);
		context.startActivityForResult(it, 9000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_construction);
		projectID = getIntent().getStringExtra("PROJECT_ID");
		text = getIntent().getStringExtra("text");
		initWidget();
		initData();
		initListener();
		registerReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();
		PlayerEngine.getInstance().stop();
		tvPlayVoice.setCompoundDrawablesWithIntrinsicBounds(R.drawable.voice_3, 0, 0, 0);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressBar != null) {
			progressBar.dismiss();
			progressBar = null;
		}
		if (networkStatusChangeReceiver != null) {
			unregisterReceiver(networkStatusChangeReceiver);
		}
		PlayerEngine.getInstance().removeCallback(callback);
	}

	@Override
	public void initWidget() {
		btnBack = (ImageView) findViewById(R.id.btnBack);
		btnPublish = (Button) findViewById(R.id.btnPublish);
		tvWorkerTitle = (TextView) findViewById(R.id.tvWorkerTitle);
		gvPics = (NinePicLayoutV2) findViewById(R.id.gvPics);
		gvState = (GridView) findViewById(R.id.gvState);
		etDescription = (EditText) findViewById(R.id.etDescription);
		llShowVoice = (LinearLayout) findViewById(R.id.llShowVoice);
		tvVoiceLen = (TextView) findViewById(R.id.tvVoiceLen);
		tvPlayVoice = (TextView) findViewById(R.id.tvPlayVoice);
		btnDelVoice = (Button) findViewById(R.id.btnDelVoice);
		btnRecorder = (Button) findViewById(R.id.btnRecorder);
		voiceView = (VoiceView) findViewById(R.id.voiceImageView);
		rlNetworkError = (LinearLayout) findViewById(R.id.rlNetworkError);
		svLayout = (ScrollView) findViewById(R.id.svLayout);
	}

	@Override
	public void initData() {
		uploadMap = new LinkedHashMap<String, String>();
		progressBar = NiftyProgressBar.newInstance(this);
		tvWorkerTitle.setText(text);
		audioRecorder = AudioRecorder.getInstance();
		/** 设置AddPic*/
		uploadMap.put("", "");
		setPicList();
		
		stateAdapter = new PublishStateAdapter(this);
		gvState.setAdapter(stateAdapter);
		/** 展示施工阶段 */
		progressBar.show();
		ConstructionManager.getInstance().getConstructionStatusList(new SimpleListListener<ConstructionStatus>() {
			@Override
			public void onFinish(ArrayList<ConstructionStatus> list) {
				stateAdapter.setList(list);
				if (progressBar != null) {
					progressBar.dismiss();
				}
			}

			@Override
			public void onError(String message) {
				ToastUtil.showLongToast(PublishProjectStatusActivity.this, message);
				if (progressBar != null) {
					progressBar.dismiss();
				}
			}
		});
	}
	
	
	/**
	 * The receiver registered here is unregistered in onDestroy. The error banner stays visible
	 * while connectivity is lost.
	 */
	private void registerReceiver() {
		// 注册网络状态更改监听
		IntentFilter mIntentFilterNetworkStatus = new IntentFilter();
		mIntentFilterNetworkStatus
				.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		networkStatusChangeReceiver = new NetworkStatusChangeReceiver(
				new NetworkStatusChangeReceiver.NetworkStatusListener() {

					@Override
					public void onNetworkUnavailable() {
						// 设置无网络是显示提示刷新主view
						rlNetworkError.setVisibility(View.VISIBLE);
					}

					@Override
					public void onNetworkAvailable() {
						rlNetworkError.setVisibility(View.GONE);
					}
				});
		registerReceiver(networkStatusChangeReceiver,
				mIntentFilterNetworkStatus);
	}
	
	@Override
	public void initListener() {
		
		// Tapping the no-network banner opens the system wireless settings.
		rlNetworkError.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AndroidUtil
						.startActivitySettingWireless(PublishProjectStatusActivity.this);
			}
		});
		
		btnPublish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The network check runs before the isUploading guard, so an offline tap never
				// sets the flag.
				if(!HttpUtil.isNetworkConnected(getApplicationContext())){
					ToastUtil.showLongToast(PublishProjectStatusActivity.this,
							R.string.check_network_error);
					return;
				}
				if (isUploading) {
					return;
				}
				// The flag is set before validation, so each early return below must reset it or
				// publishing would stay blocked.
				isUploading = true;
				// The add-tile entry is always present, so a map of one entry holds no photo.
				if (uploadMap.size() == 1) {
					NiftyDialog.newInstance(PublishProjectStatusActivity.this)
					.withMessage("请选择图片")
					.withBtnOKText("确定")
					.withCancleGone()
					.show();
					isUploading = false;
					return;
				}
				// An empty id means no stage is selected in the adapter.
				String workStatus = stateAdapter.getStateId();
				if (TextUtils.isEmpty(workStatus)) {
					NiftyDialog.newInstance(PublishProjectStatusActivity.this)
					.withMessage("施工阶段为必选项，请您填写。")
					.withBtnOKText("确定")
					.withCancleGone()
					.show();
					isUploading = false;
					return;
				}
				String workDes = etDescription.getText().toString().trim();
				ArrayList<String> pics = new ArrayList<String>();
				// Collects only the keys, which are the remote URLs, and skips the "" sentinel.
				// For example, {u1:p1, u2:p2, "":""} gives [u1, u2]. Local paths are never sent.
				Set<String> set = uploadMap.keySet();
				for (String key : set) {
					if (!TextUtils.isEmpty(key)) {
						pics.add(key);
					}
				}
				progressBar.show();
				// audioURL and audioLen are still "" when no voice is attached.
				ConstructionManager.getInstance().publishConstructionStatus(pics, projectID,
																			workStatus, workDes, audioURL, audioLen,
																			new SimpleListener<String>() {
					@Override
					public void onFinish(String t) {
						isUploading = false;
						// The result is set before finish so the caller receives 9001. finish only
						// schedules closing, so the statements after it still run.
						setResult(9001);
						finish();
						CC.resetSignedRefreshTime();
						if (progressBar != null && progressBar.isShowing()) {
							progressBar.dismiss();
						}
					}

					@Override
					public void onError(String message) {
						isUploading = false;
						if (progressBar != null && progressBar.isShowing()) {
							progressBar.dismiss();
						}
						if (!TextUtils.isEmpty(message)) {
							ToastUtil.showLongToast(PublishProjectStatusActivity.this, message);
						}
					}
				});
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AndroidUtil.hideSoftInput(PublishProjectStatusActivity.this);
				finish();
			}
		});
		
		audioRecorder.setCallback(new AudioRecorder.Callback() {
			
			@Override
			public void onStop(String path, int length) {
				// Recorder callbacks can arrive while the activity is closing; they are dropped
				// then.
				if (isFinishing()) {
					return;
				}
				audioPath = path;
				voiceView.setVisibility(View.GONE);
				btnRecorder.setText("按住说话");
				// A length below 1 is rejected as too short. The voice row stays hidden and
				// isCanTouch stays true, so the user can record again.
				if (length < 1) {
					ToastUtil.showLongToast(PublishProjectStatusActivity.this,
							"录音时间过短");
				} else {
					btnRecorder.setText("删除语音后可以重新添加");
					isCanTouch = false;
					// The length is kept as text, for example 5 gives "5" and the label shows 5".
					audioLen = length + "";
					llShowVoice.setVisibility(View.VISIBLE);
					tvVoiceLen.setText(length + "\"");
					progressBar.show();
					// The upload starts right away and fills audioURL when it finishes. On error
					// audioURL is reset to "", so publish sends no audio URL.
					ProjectInfoManager.getInstance().uploadAudio(length, new File(path),
																new SimpleListener<String>() {
						
						@Override
						public void onFinish(String url) {
							audioURL = url;
							if (progressBar != null && progressBar.isShowing()) {
								progressBar.dismiss();
							}
						}
						
						@Override
						public void onError(String message) {
							ToastUtil.showLongToast(PublishProjectStatusActivity.this, message);
							audioURL = "";
							if (progressBar != null && progressBar.isShowing()) {
								progressBar.dismiss();
							}
						}
					});
					
				}
			}

			@Override
			public void onStart() {
				btnRecorder.setText("正在录音");
				voiceView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onCancel() {
				if (isFinishing()) {
					return;
				}
				voiceView.setVisibility(View.GONE);
				btnRecorder.setText("按住说话");
			}

			@Override
			public void onAmplitude(int amplitude) {
				voiceView.setAmplitude(amplitude);
			}
		});
		// ACTION_DOWN starts recording, stops any playback and stops the ScrollView from taking
		// over the gesture. ACTION_UP or ACTION_CANCEL stops recording, and passes true when the
		// finger ends above the threshold. Returning false leaves the event to the button's own
		// handling.
		btnRecorder.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(isCanTouch) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							svLayout.requestDisallowInterceptTouchEvent(true);
							audioRecorder.start();
							PlayerEngine.getInstance().stop();
							break;
	
						case MotionEvent.ACTION_MOVE:
							// getY is relative to the button, so -300 means 300 pixels above its
							// top edge. A finger at y = -350 shows the cancel state.
							if (event.getY() < -300) {
								voiceView.setMoveUpCancel(true);
	                        } else {
	                        	voiceView.setMoveUpCancel(false);
	                        }
							break;
							
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							if (event.getY() < -300) {
	                            audioRecorder.stop(true);
	                        } else {
	                            audioRecorder.stop(false);
	                        }
							svLayout.requestDisallowInterceptTouchEvent(false);
							break;
					}
				}
				return false;
			}
		});
		callback = new PlayerEngine.PlayCallback() {
			
			@Override
			public void onPlay() {
				tvPlayVoice.setText("        ");
				tvPlayVoice.setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_voice, 0, 0, 0);
				// The left drawable that was just set is cast to AnimationDrawable, which relies
				// on play_voice being an animation resource.
				AnimationDrawable animationDrawable = (AnimationDrawable) tvPlayVoice.getCompoundDrawables()[0];
				animationDrawable.start();
			}
			
			@Override
			public void onError() {
				tvPlayVoice.setText("播放");
				tvPlayVoice.setCompoundDrawablesWithIntrinsicBounds(R.drawable.voice_3, 0, 0, 0);
			}
			
			@Override
			public void onDownload() {
			}
			
			@Override
			public void onCompletion() {
				tvPlayVoice.setText("播放");
				tvPlayVoice.setCompoundDrawablesWithIntrinsicBounds(R.drawable.voice_3, 0, 0, 0);
			}
		};
		// This callback is removed in onDestroy.
		PlayerEngine.getInstance().setPlayCallback(callback);
		tvPlayVoice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// audioPath stays null until the first recording stops.
				if (!TextUtils.isEmpty(audioPath)) {
					PlayerEngine.getInstance().play(audioPath);
				}
			}
		});
		btnDelVoice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the uploaded voice data and re-enables the record button. audioPath is
				// left as it is.
				audioURL = "";
				audioLen = "";
				llShowVoice.setVisibility(View.GONE);
				btnRecorder.setText("按住说话");
				isCanTouch = true;
				PlayerEngine.getInstance().stop();
			}
		});
		etDescription.addTextChangedListener(new TextWatcher() {
			CharSequence temp;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp = s;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Cuts the text back to its first 100 characters and puts the cursor at the end.
				// setText fires this watcher again, but a length of 100 passes the check, so there
				// is no loop. Pasting text that brings the total to 105 characters keeps the first
				// 100.
				if (s.length() > 100) {
					ToastUtil.showLongToast(PublishProjectStatusActivity.this, "字数不能超过100字");
					etDescription.setText(s.subSequence(0, 100));
					etDescription.setSelection(100);
				}
			}
		});
	}

	@Override
	public void onDelete(String url, String path) {
		if (!TextUtils.isEmpty(url)) {
			uploadMap.remove(url);
			setPicList();
		}
	}
	
	@Override
	public void onCapturingPhoto(final String path) {
		if (TextUtils.isEmpty(path))return;
		progressBar.show();
		ProjectInfoManager.getInstance().uploadImage(new File(path), new SimpleListener<String>() {

			@Override
			public void onFinish(String url) {
				if(!isFinishing() && progressBar != null && progressBar.isShowing()){
					progressBar.dismiss();
					
					uploadMap.remove("");
					uploadMap.put(url, path);
					uploadMap.put("", "");
					setPicList();
				}
			}

			@Override
			public void onError(String message) {
				if(!isFinishing() && progressBar != null && progressBar.isShowing()){
					ToastUtil.showLongToast(PublishProjectStatusActivity.this, message);
					progressBar.dismiss();
				}
			}
		});
	}
	
	/**
	 * Rebuilds the whole grid from uploadMap on every change. count includes the sentinel, and the
	 * sentinel is always last, so count == 10 means nine photos are present. The add tile is then
	 * hidden, which caps the photos at nine.
	 */
	private void setPicList(){
		int count = 0;
		gvPics.removeAllViews();
		Set<String> set = uploadMap.keySet();
		for(final String key : set){
			count ++;
			final String path = uploadMap.get(key);
			ImageView view = new ImageView(this);
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if(TextUtils.isEmpty(path)){
				view.setImageResource(R.drawable.publish_add_selector);
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						addFragment(android.R.id.content, CapturingPhotoFragment.newInstance(CapturingPhotoFragment.MODEL_GET, CapturingPhotoFragment.MODEL_HAVE_WINDOW), true);
					}
				});
				if (count == 10) {
					view.setVisibility(View.GONE);
				}
			}else{
				// Loads from the local path kept as the map value. The listener only calls the
				// default behaviour.
				ImageLoader2.loadLocal(path, view, new BaseLoadListener(){
					@Override
					public void onFinish(ImageView v, BitmapDrawable d,
							CacheWorker.Builder b, int c) {
						super.onFinish(v, d, b, c);
					}
					
				});
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Passes the URL key and the local path. The fragment hands the URL back
						// to onDelete.
						addFragment(android.R.id.content, ImageForDeleteFragment.newInstance(key, path), true);
					}
				});
			}
			gvPics.addView(view);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Logs an analytics event on every resume.
		MobclickAgent.onEvent(this, "fbsgxc");
	}

}
