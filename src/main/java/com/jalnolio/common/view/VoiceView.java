/*
 * Recording-status view that inflates an icon and a tip text. setAmplitude picks one of five
 * volume icons from the level, and setMoveUpCancel switches to a cancel icon and tip; while cancel
 * is shown, amplitude updates are ignored.
 */
package com.jalnolio.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.R;

/**
 * ClassName: VoiceView.java <br/>
 * Function: 显示录音转台的view<br/>
 */
public class VoiceView extends LinearLayout {

    private ImageView ivVoice;
    private TextView tvTips;

    public VoiceView(Context context) {
        this(context, null);
    }

    public VoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private float density;
    /**
     * While true, setAmplitude changes nothing, so the cancel icon stays until
     * setMoveUpCancel(false).
     */
    private boolean isCancel = false;

    private void init() {
        density = getContext().getResources().getDisplayMetrics().density;
        // Inflated without a parent and then added, so it gets default LinearLayout parameters
        // rather than its root's layout_ attributes.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.lib_view_voice_progress, null);
        ivVoice = (ImageView) view.findViewById(R.id.ivVoice);
        tvTips = (TextView) view.findViewById(R.id.tvTips);
        addView(view);
    }

    public void setAmplitude(double voiceValue) {
        if (!isCancel) {
            tvTips.setText("手指上滑，取消发送");
            tvTips.setBackgroundResource(0);
            // The int cast applies to density before the multiply: density 2.75 gives 10 by 4
            // pixels.
            tvTips.setPadding((int) density * 5, (int) density * 2, (int) density * 5, (int) density * 2);
            // Bands: below 1600, below 3200, below 7000, below 14000, then the rest; 5000 falls in
            // the third band and shows volume_3.
            if (voiceValue < 1600) {
                ivVoice.setImageResource(R.drawable.volume_1);
            } else if (voiceValue >= 1600 && voiceValue < 3200) {
                ivVoice.setImageResource(R.drawable.volume_2);
            } else if (voiceValue >= 3200 && voiceValue < 7000) {
                ivVoice.setImageResource(R.drawable.volume_3);
            } else if (voiceValue >= 7000 && voiceValue < 14000) {
                ivVoice.setImageResource(R.drawable.volume_4);
            } else {
                ivVoice.setImageResource(R.drawable.volume_5);
            }
        }
    }

    public void setMoveUpCancel(boolean isShowCancel) {
        isCancel = isShowCancel;
        if (isCancel) {
            ivVoice.setImageResource(R.drawable.volume_cancel);
            tvTips.setText("松开手指，取消发送");
            tvTips.setBackgroundResource(R.drawable.voice_tips_bg);
            tvTips.setPadding((int) density * 5, (int) density * 2, (int) density * 5, (int) density * 2);
        } else {
            // Leaving cancel restores the tip but not the icon; the next setAmplitude call picks
            // the volume icon again.
            tvTips.setText("手指上滑，取消发送");
            tvTips.setBackgroundResource(0);
            tvTips.setPadding((int) density * 5, (int) density * 2, (int) density * 5, (int) density * 2);
        }
    }
}
