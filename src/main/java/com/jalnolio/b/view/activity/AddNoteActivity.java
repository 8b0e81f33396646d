/*
 * Lets the user write or edit the note for one day: a text of up to 100 characters, photos from a
 * capture fragment and one voice clip recorded by holding a button. onCreate finds the widgets,
 * then loads the day and event from the intent into them, then attaches listeners. The working
 * state lives in fields (audioPath, audioLen, isCanTouch, event.pics), and back() writes it into
 * the event and has NoteManager insert, update or delete it. The shared AudioRecorder and
 * PlayerEngine report through callbacks set in initListener, and the play callback is removed
 * again in onDestroy.
 */
package com.jalnolio.b.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.NoteManager;
import com.jalnolio.b.view.adapter.NotePhotoAdapter;
import com.jalnolio.b.view.fragment.note.NoteDay;
import com.jalnolio.b.view.fragment.note.NoteEvent;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.util.AudioRecorder;
import com.jalnolio.common.util.PlayerEngine;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.CapturingPhotoFragment;
import com.jalnolio.common.view.NiftyDialog;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.common.view.VoiceView;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class AddNoteActivity extends BaseActivity implements
		CapturingPhotoFragment.OnCapturingPhotoListener {
	private Button btnBack,  btnDelVoice;

	private TextView tvTime, tvVoiceLen, tvPlayVoice;

	private GridView gvPics;

	private NotePhotoAdapter photoAdapter;

	private EditText etDescription;

	private LinearLayout llShowVoice, llPlay;

	private Button btnRecorder;

	/**
	 * False while a voice clip is attached; the recorder button's touch listener then ignores
	 * every event, so a second clip can only be recorded after the first is deleted.
	 */
	private boolean isCanTouch = true;

	private AudioRecorder audioRecorder;

	private VoiceView voiceView;

	private PlayerEngine.PlayCallback callback;

	/**
	 * llPlay plays audioPath when it is set and falls back to audioURL only when audioPath is
	 * empty.
	 */
	private String audioPath, audioURL = "";

	/**
	 * -1 means no clip; initData shows the clip row only when this is above 0, and deleting a clip
	 * resets it to -1.
	 */
	private int audioLen = -1;

	private NoteDay day;

	private NoteEvent event;

	/**
	 * Decides in back() between updating or deleting an existing note and inserting a new one.
	 */
	private boolean isEdit;

	private ProgressBar pbDownloadVoice;

	private ImageView ivPlayStatus;

	private NiftyProgressBar progressBar;

	public static void showActivity(Activity aty) {
		Intent it = new Intent(aty, AddNoteActivity.class);
		aty.startActivity(it);
	}

	public static void showActivity(Activity aty, NoteDay day, NoteEvent event,
			boolean isEdit) {
		// The extras are Serializable and are read back in initData under the same keys "day",
		// "event" and "edit".
		Intent it = new Intent(aty, AddNoteActivity.class);
		it.putExtra("day", day);
		it.putExtra("event", event);
		it.putExtra("edit", isEdit);
		aty.startActivity(it);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_note);
		initWidget();
		initData();
		initListener();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Playback on the shared player stops whenever the screen is hidden, and the icon returns
		// to the static voice_3 frame instead of staying on the animated drawable.
		PlayerEngine.getInstance().stop();
		ivPlayStatus.setImageResource(R.drawable.voice_3);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressBar != null) {
			progressBar.dismiss();
			progressBar = null;
		}
		// Removing the callback keeps the singleton player from calling into views of a destroyed
		// activity.
		PlayerEngine.getInstance().removeCallback(callback);
	}

	/**
	 * back() saves before the default handling finishes the activity, so the note is stored on
	 * both the back key and the save button; a back that only closes the photo chooser saves nothing.
	 */
	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			back();
		}
		super.onBackPressed();
	}

	@Override
	public void initWidget() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setText("保存");
		tvTime = (TextView) findViewById(R.id.tvTime);
		gvPics = (GridView) findViewById(R.id.gvPics);
		etDescription = (EditText) findViewById(R.id.etDescription);
		llShowVoice = (LinearLayout) findViewById(R.id.llShowVoice);
		pbDownloadVoice = (ProgressBar) findViewById(R.id.pbDownloadVoice);
		ivPlayStatus = (ImageView) findViewById(R.id.ivPlayStatus);
		tvVoiceLen = (TextView) findViewById(R.id.tvVoiceLen);
		tvPlayVoice = (TextView) findViewById(R.id.tvPlayVoice);
		btnDelVoice = (Button) findViewById(R.id.btnDelVoice);
		btnRecorder = (Button) findViewById(R.id.btnRecorder);
		llPlay = (LinearLayout) findViewById(R.id.llPlay);
		voiceView = (VoiceView) findViewById(R.id.voiceImageView);
	}

	@Override
	public void initData() {
		progressBar = NiftyProgressBar.newInstance(this);
		audioRecorder = AudioRecorder.getInstance();
		// The list ends with a single null entry: saved paths are inserted at index 0 and captured
		// ones at event.pics.size(), so both go in ahead of it.
		ArrayList<String> picsInfo = new ArrayList<String>();
		picsInfo.add(null);
		photoAdapter = new NotePhotoAdapter(this);
		gvPics.setAdapter(photoAdapter);
		photoAdapter.setList(picsInfo);
		Intent intent = getIntent();
		day = (NoteDay) intent.getSerializableExtra("day");
		event = (NoteEvent) intent.getSerializableExtra("event");
		isEdit = intent.getBooleanExtra("edit", false);
		// The extra-less showActivity(Activity) leaves "day" and "event" absent: a new note for today.
		if (event == null) {
			event = new NoteEvent();
		}
		if (day == null) {
			// Calendar.MONTH is zero-based, so March gives 2 and the note gets month 3; back()
			// subtracts 1 again before building the timestamp.
			Calendar today = Calendar.getInstance();
			day = new NoteDay(1, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
					today.get(Calendar.DAY_OF_MONTH), "今天");
		}
		if (!TextUtils.isEmpty(event.audioPath)) {
			audioLen = event.audioLength;
			audioPath = event.audioPath;
		}
		tvTime.setText(String.format("%s年%s月%s日", day.year, day.month, day.date));
		if (!TextUtils.isEmpty(event.title)) {
			etDescription.setText(event.title);
		}
		// A saved clip puts the button in the same disabled state a successful recording does in
		// onStop.
		if (audioLen > 0) {
			btnRecorder.setText("删除语音后可以重新添加");
			btnRecorder.setBackgroundResource(R.drawable.chat_send_normal);
			btnRecorder.setTextColor(Color.parseColor("#666666"));
			isCanTouch = false;
			llShowVoice.setVisibility(View.VISIBLE);
			tvVoiceLen.setText(String.valueOf(audioLen) + "\"");
		}
		if (event.pics != null && event.pics.size() > 0) {
			picsInfo.addAll(0, event.pics);
			photoAdapter.setList(picsInfo);
		}
	}

	@Override
	public void initListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The save button hides the keyboard, stores the note through back() and then
				// closes the screen itself.
				AndroidUtil.hideSoftInput(AddNoteActivity.this);
				back();
				finish();
			}
		});
		audioRecorder.setCallback(new AudioRecorder.Callback() {

			@Override
			public void onStart() {
				btnRecorder.setText("正在录音");
				voiceView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAmplitude(int amplitude) {
				voiceView.setAmplitude(amplitude);
			}

			@Override
			public void onStop(String path, int length) {
				// Recording can end while the activity is closing; the views are left alone then.
				if (!isFinishing()) {
					voiceView.setVisibility(View.GONE);
					btnRecorder.setText("按住说话");
					// A length of 0 only shows a toast: audioPath is not replaced, so no clip is
					// kept and recording stays enabled.
					if (length < 1) {
						ToastUtil.showLongToast(AddNoteActivity.this, "录音时间过短");
					} else {
						btnRecorder.setText("删除语音后可以重新添加");
						btnRecorder
								.setBackgroundResource(R.drawable.chat_send_normal);
						btnRecorder.setTextColor(Color.parseColor("#666666"));
						isCanTouch = false;
						audioLen = length;
						llShowVoice.setVisibility(View.VISIBLE);
						tvVoiceLen.setText(String.valueOf(length) + "\"");
						audioPath = path;
					}
				}
			}

			@Override
			public void onCancel() {
				if (!isFinishing()) {
					voiceView.setVisibility(View.GONE);
					btnRecorder.setText("按住说话");
				}
			}
		});
		btnRecorder.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isCanTouch) {
					// Sliding more than 300px above the button cancels the recording
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						audioRecorder.start();
						// Any playing clip is stopped so recording and playback never run
						// together.
						PlayerEngine.getInstance().stop();
						break;
					case MotionEvent.ACTION_MOVE:
						// getY() is relative to the button's top, so negative values are above it:
						// a finger at -350 shows the cancel hint, and releasing there calls
						// stop(true) while releasing at -200 calls stop(false).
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
						break;
					default:
						break;
					}
				}
				// Returning false lets the button's own touch handling still run after this
				// listener.
				return false;
			}
		});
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
				// The play_voice resource must be an animation-list, since the drawable is cast to
				// AnimationDrawable to start it.
				AnimationDrawable animationDrawable = (AnimationDrawable) ivPlayStatus
						.getDrawable();
				animationDrawable.start();

			}

			@Override
			public void onCompletion() {
				tvPlayVoice.setText("播放");
				ivPlayStatus.setImageResource(R.drawable.voice_3);
			}

			@Override
			public void onError() {
				ivPlayStatus.setVisibility(View.VISIBLE);
				pbDownloadVoice.setVisibility(View.GONE);
				tvPlayVoice.setText("播放");
				ivPlayStatus.setImageResource(R.drawable.voice_3);
			}
		};
		PlayerEngine.getInstance().setPlayCallback(callback);
		llPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(audioPath)) {
					PlayerEngine.getInstance().play(audioPath);
				} else if (!TextUtils.isEmpty(audioURL)) {
					PlayerEngine.getInstance().play(audioURL);
				}
			}
		});
		btnDelVoice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NiftyDialog.newInstance(AddNoteActivity.this)
						.withMessage(getString(R.string.confirm_delete_text))
						.withBtnOKText(getString(R.string.btn_delete_text))
						.withBtnCancleText(getString(R.string.cancle_btn))
						.withBtnOkClick(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Clearing path and length means back() saves the note without
								// audio; the player is stopped in case this clip is playing.
								audioPath = "";
								audioLen = -1;
								llShowVoice.setVisibility(View.GONE);
								btnRecorder.setText("按住说话");
								btnRecorder.setTextColor(Color
										.parseColor("#ffffff"));
								btnRecorder
										.setBackgroundResource(R.drawable.btn_base_selector);
								isCanTouch = true;
								PlayerEngine.getInstance().stop();
							}
						}).show();

			}
		});

		etDescription.addTextChangedListener(new TextWatcher() {
			CharSequence temp;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text longer than 100 characters, e.g. a paste reaching 105, is cut to the first
				// 100 with the cursor at the end; setText fires this watcher again, but the new
				// length is 100, so it does not repeat.
				if (s.length() > 100) {
					ToastUtil.showLongToast(AddNoteActivity.this, "字数不能超过100字");
					etDescription.setText(s.subSequence(0, 100));
					etDescription.setSelection(100);
				}
			}
		});
	}

	/**
	 * The path leaves both event.pics and the adapter, so back() saves only the remaining photos;
	 * List.remove(Object) drops the first equal entry.
	 */
	public void onDelete(String info) {
		event.pics.remove(info);
		photoAdapter.remove(info);
	}


	@Override
	public void onCapturingPhoto(String path) {
		// An empty path is ignored; otherwise NoteManager copies the file and reports the copy,
		// and the empty onError leaves the note unchanged when copying fails.
		if(!TextUtils.isEmpty(path)){
			NoteManager.getInstance().copy(path, new SimpleListener<File>(){
				@Override
				public void onFinish(final File file) {
					// The list and adapter are changed on the main thread, whatever thread calls
					// onFinish.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The index is taken before adding, so the new photo lands right after
							// the existing ones and ahead of the trailing null.
							int index = event.pics.size();
							event.pics.add(file.getAbsolutePath());
							photoAdapter.add(index, file.getAbsolutePath());
						}
					});
				}

				@Override
				public void onError(String message) {
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume reports the "tjjs" event to Umeng analytics.
		MobclickAgent.onEvent(this, "tjjs");
	}

	/**
	 * Copies text, audio path and length into the event. When editing, a note left with no text,
	 * photo or audio is deleted by localID and any other is updated; a new note is inserted only
	 * if it has at least one of the three.
	 */
	private void back() {
		String content = etDescription.getText().toString();
		event.title = content;
		event.audioPath = audioPath;
		event.audioLength = audioLen;
		if (isEdit) {
			if (TextUtils.isEmpty(event.title) && event.pics.size() < 1
					&& TextUtils.isEmpty(event.audioPath)) {
				NoteManager.delete(event.localID);
			} else {
				NoteManager.update(event);
			}
		} else {
			if (!TextUtils.isEmpty(audioPath) || event.pics.size() > 0
					|| !TextUtils.isEmpty(content)) {
				// The timestamp keeps the current time of day but takes the note's date: saving at
				// 14:30 on the 5th for day 2 of the same month stores 14:30 on the 2nd.
				long current = System.currentTimeMillis();
				Calendar calendar = Calendar.getInstance();
				calendar.clear();
				calendar.setTimeInMillis(current);
				calendar.set(Calendar.YEAR, day.year);
				calendar.set(Calendar.MONTH, day.month - 1);
				calendar.set(Calendar.DAY_OF_MONTH, day.date);
				NoteManager.insert(event, calendar.getTimeInMillis());
			}

		}
	}
}
