/*
 * Hosts a NoteFragment in the flNote container and has no views or listeners of its own.
 */
package com.jalnolio.b.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnolio.b.R;
import com.jalnolio.b.view.fragment.NoteFragment;
import com.jalnolio.common.view.BaseActivity;

/**
 * 记事本：NoteFragment 自带返回和“今天”按钮
 */
public class NoteActivity extends BaseActivity {

	private NoteFragment mNoteFragment;

	public static void start(Activity context) {
		Intent starter = new Intent(context, NoteActivity.class);
		context.startActivity(starter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);
		initWidget();
		initData();
		initListener();
	}

	@Override
	public void initWidget() {
		// A fragment restored by the system after a recreation is reused rather than stacked.
		mNoteFragment = (NoteFragment) getSupportFragmentManager().findFragmentById(R.id.flNote);
	}

	@Override
	public void initData() {
		// A fragment is created and committed only when none was restored; replace, not add,
		// leaves just this fragment in the container. initWidget must run first so mNoteFragment
		// is filled.
		if (mNoteFragment == null) {
			mNoteFragment = new NoteFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.flNote, mNoteFragment).commit();
		}
	}

	@Override
	public void initListener() {
	}
}
