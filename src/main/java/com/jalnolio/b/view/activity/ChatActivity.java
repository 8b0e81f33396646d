/*
 * Runs a one-to-one chat screen for the partner whose id, avatar, name and phone number arrive as
 * intent extras. onCreate must call initWidget before initData, which fills tvTitle and lvChat;
 * initData before initListener, which uses handler and audioRecorder; and initListener before
 * getData, which hands over imListener. Incoming batches reach imListener, are posted to the
 * main-thread handler, merged into chatList by sortList and pushed to the adapter. Text, audio and
 * photo sends all go through sendMessage(SMessage), which shows a SENDING row first;
 * deliverListener later updates that row by finding the same SMessage instance.
 */
package com.jalnolio.b.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.manager.NotifyManager;
import com.jalnolio.b.model.Message;
import com.jalnolio.b.receiver.NetworkStatusChangeReceiver;
import com.jalnolio.b.view.adapter.ChatAdapter;
import com.jalnolio.common.im.IMEngine;
import com.jalnolio.common.im.SMessage;
import com.jalnolio.common.util.AudioRecorder;
import com.jalnolio.common.util.PlayerEngine;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.CapturingPhotoFragment;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.common.view.VoiceView;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.CameraUtil;
import com.jalnolio.hive.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Implementing OnCapturingPhotoListener lets the photo fragment opened from tvPhoto or tvCamera
 * return its file path to onCapturingPhoto.
 */
public class ChatActivity extends BaseActivity implements CapturingPhotoFragment.OnCapturingPhotoListener {
	private ImageView btnBack;
	private TextView tvSend, tvTitle, tvPhoto, tvCamera, tvCall;

	private PullToRefreshListView lvChat;
	private ListView mListView;
	private ImageView ivSwitch, ivMore;
	private LinearLayout llMore;
	private EditText etMessage;
	private Button btnRcd;

	private VoiceView voiceView;
	private NetworkStatusChangeReceiver networkStatusChangeReceiver;
	private IMEngine.IMListener imListener;

	private IMEngine.DeliverListener deliverListener;
	private ChatAdapter adapter;
	private ArrayList<Message> chatList;
	private NiftyProgressBar progressBar;
	private Handler handler;
	private String targetId;
	private String tel, header;
	private String name;
	private AudioRecorder audioRecorder;
	/**
	 * Holds the newest time already passed to IMEngine.setRead for each target, so setRead is
	 * called again only when a later message time appears; only the current targetId is stored.
	 */
	HashMap<String, Long> latestReadTime = new HashMap<String, Long>();
	private LinearLayout rlNetworkError;

	//ListView显示高度
	private int listViewShowKeyboardHeight;

	/**
	 * The four extra keys must match the ones initData reads back from getIntent().
	 */
	public static void showActivity(Context aty, String targetId, String header, String name, String tel) {
		Intent it = new Intent(aty, ChatActivity.class);
		it.putExtra("targetId", targetId);
		it.putExtra("header", header);
		it.putExtra("name", name);
		it.putExtra("tel", tel);
		aty.startActivity(it);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		initWidget();
		initData();
		initListener();
		getData();
		registerReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onEvent(this, "fxx");
		// Marks this conversation as the current target while visible (onStop resets it to an
		// empty string) and cancels notifications kept under this target id.
		NotifyManager.INSTANCE.setTargetId(targetId);
		NotifyManager.INSTANCE.cancelById(targetId);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// initData reads getIntent(), so the new intent must be stored first or the previous
		// extras would be loaded again.
		setIntent(intent);
		// initData replaces chatList and the adapter, so rows from the previous conversation are
		// dropped before getData requests the new one.
		initData();
		getData();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Jumps the list toward its end on every window focus change, using the same position
		// value as smoothToBottom and the ivMore click.
		mListView.setSelection(lvChat.getBottom());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with onResume: the current-target marker is cleared and any voice playback stops
		// once the screen is hidden.
		NotifyManager.INSTANCE.setTargetId("");
		PlayerEngine.getInstance().stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listeners are registered against CC, AudioRecorder and PlayerEngine, which outlive this
		// activity, so they are detached here. Otherwise callbacks would keep reaching a destroyed
		// activity.
		CC.unregisterMessageListener(imListener);
		CC.unregisterDeliverListener(deliverListener);
		if (audioRecorder != null) audioRecorder.setCallback(null);
		if (adapter != null && adapter.callback != null) {
			PlayerEngine.getInstance().removeCallback(adapter.callback);
		}
		if (networkStatusChangeReceiver != null) unregisterReceiver(networkStatusChangeReceiver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, TabActivity index 0 is opened when App.isAppRun reports
		// false.
		if (!App.isAppRun()) {
			TabActivity.showActivity(this, 0);
		}
	}

	@Override
	public void initWidget() {
		btnBack = (ImageView) findViewById(R.id.btnBack);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		lvChat = (PullToRefreshListView) findViewById(R.id.lvChat);
		// The inner ListView is used for selection and positioning; the pull-to-refresh wrapper
		// keeps the adapter, scroll and refresh listeners.
		mListView = lvChat.getRefreshableView();
		ivSwitch = (ImageView) findViewById(R.id.ivSwitch);

		btnRcd = (Button) findViewById(R.id.btnRcd);
		etMessage = (EditText) findViewById(R.id.etMessage);
		ivMore = (ImageView) findViewById(R.id.ivMore);
		llMore = (LinearLayout) findViewById(R.id.llMore);
		tvPhoto = (TextView) findViewById(R.id.tvPhoto);
		tvCamera = (TextView) findViewById(R.id.tvCamera);
		tvSend = (TextView) findViewById(R.id.tvSend);
		tvCall = (TextView) findViewById(R.id.tvCall);
		voiceView = (VoiceView) findViewById(R.id.voiceImageView);
		progressBar = NiftyProgressBar.newInstance(this);
		rlNetworkError = (LinearLayout) findViewById(R.id.rlNetworkError);
	}

	public void getData() {
		// Requests the latest 20 messages; results arrive through imListener, so it must already
		// be built by initListener.
		CC.getMessages(imListener, targetId, 20);
	}

	@Override
	public void initData() {
		targetId = getIntent().getStringExtra("targetId");
		header = getIntent().getStringExtra("header");
		name = getIntent().getStringExtra("name");
		tel = getIntent().getStringExtra("tel");
		tvTitle.setText(name);
		// Opening the chat marks everything up to the newest stored message as read and seeds
		// latestReadTime for later comparisons.
		long time = IMEngine.getLatestMessageTime(targetId);
		latestReadTime.put(targetId, time);
		IMEngine.setRead(targetId, time);
		// A fresh list, handler and adapter are created on every call, which onNewIntent relies on
		// to reset the screen.
		chatList = new ArrayList<>();
		handler = new Handler();
		audioRecorder = AudioRecorder.getInstance();
		adapter = new ChatAdapter(this);
		lvChat.setAdapter(adapter);
		// Only this first setList passes the avatar URLs (own account picture, then the partner
		// header); later calls pass just the list.
		adapter.setList(chatList, AccountManager.getInstance().getAccount().picurl, header);

		int screenHeight = getResources().getDisplayMetrics().heightPixels; //获取屏幕高度
		float d = getResources().getDisplayMetrics().density; //获取屏幕密度
		// Screen height minus 400 dp in pixels; for example 1920 px at density 3 gives 1920 - 1200
		// = 720.
		listViewShowKeyboardHeight = (int) (screenHeight - 400 * d);
	}

	/**
	 * Shows rlNetworkError while connectivity is lost and hides it again when it returns; the
	 * receiver is unregistered in onDestroy.
	 */
	private void registerReceiver() {
		IntentFilter mIntentFilterNetworkStatus = new IntentFilter();
		mIntentFilterNetworkStatus.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		networkStatusChangeReceiver = new NetworkStatusChangeReceiver(new NetworkStatusChangeReceiver.NetworkStatusListener() {

			@Override
			public void onNetworkUnavailable() {
				rlNetworkError.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNetworkAvailable() {
				rlNetworkError.setVisibility(View.GONE);
			}
		});
		registerReceiver(networkStatusChangeReceiver, mIntentFilterNetworkStatus);
	}

	/**
	 * Merges a batch into chatList and reports whether to scroll. lastMessageTime is read from the
	 * newest row before appending, so with a last row at 1000 a batch at 900 and 1100 counts as
	 * new, while a load-more batch of only older times does not.
	 */
	private boolean sortList(ArrayList<SMessage> messages) {
		boolean isNew = false;
		long lastMessageTime = 0;
		if (chatList.size() > 0)
			lastMessageTime = chatList.get(chatList.size() - 1).sentTime;
		boolean hasMyMessage = false;
		for (SMessage message : messages) {
			// Messages for other conversations are skipped, but their times still feed isNew; the
			// result also needs hasMyMessage, so a batch with no message for this target never
			// triggers a scroll.
			if (message.targetID.equals(targetId)) {
				Message info = new Message(message);
				chatList.add(info);
				hasMyMessage = true;
			}
		}
		ArrayList<Message> cleanRepeat = new ArrayList<>();
		for (Message message : chatList) {
			boolean isRepeat = false;
			for (Message repeat : cleanRepeat) {
				// The first occurrence of a remoteID wins, and existing rows precede newly
				// appended ones, so a server copy of a known message is dropped; rows with an
				// empty remoteID are never treated as duplicates.
				if (!TextUtils.isEmpty(message.remoteID) && message.remoteID.equals(repeat.remoteID)) {
					isRepeat = true;
					break;
				}
			}
			if (!isRepeat) cleanRepeat.add(message);
		}
		for (SMessage message : messages) {
			if (message.time > lastMessageTime) {
				isNew = true;
			}
		}
		// chatList now points to a new list, so the adapter must be handed it through setList
		// again, as the callers do.
		chatList = cleanRepeat;
		Collections.sort(chatList, new Comparator<Message>() {
			@Override
			public int compare(Message lhs, Message rhs) {
				// Sorts ascending by sentTime; Collections.sort is stable, so rows with equal
				// times keep their insertion order.
				if (rhs.sentTime == lhs.sentTime) return 0;
				return rhs.sentTime > lhs.sentTime ? -1 : 1;
			}
		});
		return isNew && hasMyMessage;
	}

	@Override
	public void initListener() {
		lvChat.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A fling hides the soft keyboard so the list can be read at full height.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					AndroidUtil.hideSoftInput(ChatActivity.this);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		lvChat.setOnResizeListener(new PullToRefreshBase.OnResizeListener() {
			@Override
			public void onResize(int height) {
				// Any height change of the list, such as the keyboard opening, scrolls back to the
				// newest message.
				smoothToBottom();
			}
		});

		rlNetworkError.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AndroidUtil.startActivitySettingWireless(ChatActivity.this);
			}
		});

		imListener = new IMEngine.IMListener() {
			@Override
			public void onReceiveMessage(final ArrayList<SMessage> messages, final boolean fromCache,
					final boolean isLoadmore) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// An empty batch only produces the fully-loaded toast when it is a
						// non-cache load-more response; empty cache or initial results are ignored
						// silently.
						if (messages == null || messages.size() == 0) {
							if (!fromCache) {
								if (isLoadmore) ToastUtil.showLongToast(ChatActivity.this, "已加载完");
							}
							return;
						}
						long time = IMEngine.getLatestMessageTime(targetId);
						Long temp = latestReadTime.get(targetId);
						if (temp == null) {
							latestReadTime.put(targetId, time);
							IMEngine.setRead(targetId, time);
						} else {
							// setRead is repeated only for a strictly newer time; an equal or
							// older latest time leaves the read marker unchanged.
							if (time > temp) {
								latestReadTime.put(targetId, time);
								IMEngine.setRead(targetId, time);
							}
						}
						boolean isNew = sortList(messages);
						adapter.setList(chatList);
						if (isNew) smoothToBottom();
					}
				});
			}
		};

		// Both callbacks locate the row by SMessage identity; if the row is gone, for example
		// after onNewIntent rebuilt chatList, the update is skipped.
		deliverListener = new IMEngine.DeliverListener() {

			@Override
			public void onFinish(final SMessage message) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Message info = findMessageBySMessage(message);
						if (info != null) {
							// A finished send returns the row to SEND_DEFAULT, clearing the
							// SENDING state set in sendMessage(SMessage).
							info.sendState = Message.SendState.SEND_DEFAULT;
							adapter.notifyDataSetChanged();
						}
					}
				});

			}

			@Override
			public void onError(final SMessage message) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Message info = findMessageBySMessage(message);
						if (info != null) {
							info.sendState = Message.SendState.SEND_ERROR;
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		};
		CC.registerDeliverListener(deliverListener);

		audioRecorder.setCallback(new AudioRecorder.Callback() {
			@Override
			public void onStart() {
				btnRcd.setText("正在录音");
				voiceView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAmplitude(int amplitude) {
				voiceView.setAmplitude(amplitude);
			}

			@Override
			public void onStop(String path, int length) {
				// Recorder callbacks can still arrive while the screen is finishing, so views are
				// left alone then.
				if (isFinishing()) return;
				voiceView.setVisibility(View.GONE);
				btnRcd.setText("按住说话");
				// An empty path means nothing to send; a length under 1 is rejected, otherwise the
				// length goes as text in the last SMessage field.
				if (!TextUtils.isEmpty(path)) {
					if (length < 1) {
						ToastUtil.showLongToast(ChatActivity.this, "录音时间过短");
					} else {
						SMessage message = new SMessage(targetId, path, "", SMessage.Type.AUDIO,
								String.valueOf(length));
						sendMessage(message);
					}
				}
			}

			@Override
			public void onCancel() {
				if (isFinishing()) return;
				voiceView.setVisibility(View.GONE);
				btnRcd.setText("按住说话");
			}
		});

		ivSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between voice mode (record button and more button) and text mode (input
				// field and send), switching the icon and keyboard to match.
				if (btnRcd.getVisibility() == View.VISIBLE) {
					ivMore.setVisibility(View.GONE);
					tvSend.setVisibility(View.VISIBLE);
					btnRcd.setVisibility(View.GONE);
					etMessage.setVisibility(View.VISIBLE);
					ivSwitch.setImageResource(R.drawable.chat_voice_selector);
					AndroidUtil.showSoftInput(ChatActivity.this, etMessage);
				} else {
					btnRcd.setVisibility(View.VISIBLE);
					tvSend.setVisibility(View.GONE);
					ivMore.setVisibility(View.VISIBLE);
					etMessage.setVisibility(View.GONE);
					ivSwitch.setImageResource(R.drawable.chat_pen_selector);
					AndroidUtil.hideSoftInput(ChatActivity.this);
				}
				if (llMore.getVisibility() == View.VISIBLE) llMore.setVisibility(View.GONE);
			}
		});

		btnRcd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						audioRecorder.start();
						PlayerEngine.getInstance().stop();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Y is relative to the button, so releasing more than 300 px above its top
						// calls stop(true), matching the cancel hint that ACTION_MOVE shows once
						// the finger passes that line.
						if (event.getY() < -300) {
							audioRecorder.stop(true);
						} else {
							audioRecorder.stop(false);
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if (event.getY() < -300) {
							voiceView.setMoveUpCancel(true);
						} else {
							voiceView.setMoveUpCancel(false);
						}
						break;
				}
				// Returning false leaves the button's own touch handling, such as its pressed
				// state, in effect.
				return false;
			}
		});

		tvSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		etMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
					case EditorInfo.IME_ACTION_SEND:
						sendMessage();
						break;
				}
				// The send action is handled but false is still returned, so the editor's default
				// handling also runs.
				return false;
			}
		});

		ivMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mListView.setSelection(lvChat.getBottom());
				// Opening the extra panel hides the keyboard; a second click closes the panel
				// again.
				if (llMore.getVisibility() == View.VISIBLE) {
					llMore.setVisibility(View.GONE);
				} else {
					llMore.setVisibility(View.VISIBLE);
					AndroidUtil.hideSoftInput(ChatActivity.this);
				}
			}
		});

		tvPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Gallery and camera use the same fragment in MODEL_GET mode, and each result path
				// arrives in onCapturingPhoto.
				CapturingPhotoFragment capturingPhotoFragment = CapturingPhotoFragment.newInstance(CapturingPhotoFragment.MODEL_GET, CapturingPhotoFragment.MODEL_NO_WINDOW_PHOTO);
				addFragment(android.R.id.content, capturingPhotoFragment, true);
			}
		});

		tvCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CapturingPhotoFragment capturingPhotoFragment = CapturingPhotoFragment.newInstance(CapturingPhotoFragment.MODEL_GET, CapturingPhotoFragment.MODEL_NO_WINDOW_CAMERA);
				addFragment(android.R.id.content, capturingPhotoFragment, true);
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AndroidUtil.hideSoftInput(ChatActivity.this);
				finish();
			}
		});

		tvCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in; if no app handles
				// it, a not-supported toast is shown.
				if (CameraUtil.isIntentAvailable(ChatActivity.this, Intent.ACTION_DIAL)) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					ToastUtil.showLongToast(ChatActivity.this, "此设备不支持");
				}
			}
		});

		lvChat.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// An empty list reloads the latest 20; otherwise the oldest row, index 0 after
				// sorting, supplies sentTime and localID as the starting point for the next 20.
				if (chatList == null || chatList.size() == 0) {
					CC.getMessages(imListener, targetId, 20);
				} else {
					Message message = chatList.get(0);
					CC.getMessages(String.valueOf(message.sentTime), String.valueOf(message.localID), targetId,
							20);
				}
				// The refresh indicator is closed after 100 ms whether or not the requested page
				// has arrived; rows that arrive later go through imListener.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						lvChat.onRefreshComplete();
						adapter.setList(chatList);
					}
				}, 100);
			}
		});

		etMessage.addTextChangedListener(new TextWatcher() {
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
				// Input is capped at 100 characters: a 120-character paste is cut to its first 100
				// and the cursor moved to the end; the resulting setText calls this method again
				// but stops there because the length is now 100.
				if (s.length() > 100) {
					ToastUtil.showLongToast(ChatActivity.this, "字数不能超过100字");
					etMessage.setText(s.subSequence(0, 100));
					etMessage.setSelection(100);
				}
			}
		});
	}

	private void sendMessage() {
		// Whitespace-only input is treated as empty, and the field is cleared only after the
		// message is queued.
		String text = etMessage.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			ToastUtil.showLongToast(this, "请输入消息内容");
		} else {
			SMessage message = new SMessage(targetId, "", text, SMessage.Type.TEXT, "");
			sendMessage(message);
			etMessage.setText("");
		}
	}

	@Override
	public void onCapturingPhoto(String path) {
		if (!TextUtils.isEmpty(path)) {
			SMessage message = new SMessage(targetId, path, "", SMessage.Type.PICTURE, "");
			sendMessage(message);
		}
	}

	public Message findMessageBySMessage(SMessage sMessage) {
		Message message = null;
		for (Message m : chatList) {
			// Matches by reference, not equals. Copying localID and remoteID onto the row gives
			// sortList's remoteID check something to match when the server copy of this message
			// arrives later.
			if (sMessage == m.sMessage) {
				m.localID = sMessage.localID;
				m.remoteID = sMessage.remoteID;
				message = m;
				break;
			}
		}
		return message;
	}

	/**
	 * Adds the row before sending, stamped SENDING, OUTGOING and the local clock, so it shows at
	 * once; deliverListener later finds it through the SMessage instance kept in its sMessage
	 * field.
	 */
	private void sendMessage(SMessage message) {
		Message info = new Message(message);
		info.sendState = Message.SendState.SENDING;
		info.face = Message.Face.OUTGOING;
		info.sentTime = System.currentTimeMillis();
		chatList.add(info);
		adapter.setList(chatList);
		smoothToBottom();
		CC.sendMessage(message);
	}

	private void smoothToBottom() {
		// The 200 ms delay lets the adapter update and any resize take effect before the jump to
		// the end.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setSelection(lvChat.getBottom());
			}
		}, 200);
	}
}
