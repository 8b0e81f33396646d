/*
 * Builds one day row of a timeline: it inflates a fixed layout, shows the day's title styled by
 * its type, and fills a vertical list with one inflated view per event. setNote stores the note
 * and the listener that both the add button and the event views report to, so clicks do nothing
 * until it has been called. Each later setNote call clears and rebuilds the event list.
 */
package com.jalnolio.b.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.view.fragment.note.NoteDay;
import com.jalnolio.b.view.fragment.note.NoteEvent;

public class NoteItem extends LinearLayout {
    OnNoteClickListener listener;

    public interface OnNoteClickListener {
        void onClickNew(NoteDay note);

        void onClickNote(NoteDay note, NoteEvent event);
    }

    ImageView buttonAdd, lineTop, lineV2;
    LinearLayout lvEvents;
    TextView ivMark;
    NoteDay note;

    public NoteItem(Context context) {
        super(context);
        init(context);
    }

    public NoteItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    /**
     * Inflates layout_note_item into this view itself and caches its child views; the add button
     * reports whichever note setNote stored last, and is ignored while note or listener is null.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_note_item, this);

        buttonAdd = (ImageView) findViewById(R.id.button_new);
        lineTop = (ImageView) findViewById(R.id.line_new_top);
        lineV2 = (ImageView) findViewById(R.id.line_v2);
        lvEvents = (LinearLayout) findViewById(R.id.layout_note_events);
        ivMark = (TextView) findViewById(R.id.iv_mark);

        buttonAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && note != null) {
                    listener.onClickNew(note);
                }

            }
        });
    }

    public void setNote(final NoteDay note, LayoutInflater mInflater, OnNoteClickListener listener) {
        this.listener = listener;
        this.note = note;
        ivMark.setText(note.title);

        // Types 1, 2 and 3 each pick a background drawable and a text color; any other type keeps
        // whatever style the view already had.
        switch (note.type) {
            case 1:
                ivMark.setBackgroundResource(R.drawable.note_day_bg1);
                ivMark.setTextColor(getResources().getColor(R.color.white));
                break;
            case 2:
                ivMark.setBackgroundResource(R.drawable.note_day_bg2);
                ivMark.setTextColor(getResources().getColor(R.color.all_title_background));
                break;
            case 3:
                ivMark.setBackgroundResource(R.drawable.note_day_bg3);
                ivMark.setTextColor(getResources().getColor(R.color.light_grey));
                break;
        }

        // INVISIBLE rather than GONE keeps the line's space, so rows stay aligned whether or not
        // they are the last.
        lineV2.setVisibility(note.isEnd ? View.INVISIBLE : View.VISIBLE);


        // With no events both the list and lineTop are hidden but still take up space.
        if (note.events.size() < 1) {
            lineTop.setVisibility(View.INVISIBLE);
            lvEvents.removeAllViews();
            lvEvents.setVisibility(View.INVISIBLE);
        } else {
            lineTop.setVisibility(View.VISIBLE);
            lvEvents.setVisibility(View.VISIBLE);

            // Old event views are dropped without requesting a layout pass; the addView calls
            // below request one.
            lvEvents.removeAllViewsInLayout();

            // Only the first event view has line1 hidden, so the list shows no connector above its
            // first entry.
            boolean top = true;
            for (final NoteEvent ne : note.events) {
                // Events without a title use layout_note_event2, which is why the title view is
                // looked up only when a title exists; inflating with a null parent drops the
                // root's layout params, and addView supplies the list's defaults.
                View view = mInflater.inflate(
                        TextUtils.isEmpty(ne.title) ? R.layout.layout_note_event2 : R.layout.layout_note_event, null);
                if (top) {
                    top = false;
                    view.findViewById(R.id.line1).setVisibility(View.INVISIBLE);
                }
                if (!TextUtils.isEmpty(ne.title)) {
                    ((TextView) view.findViewById(R.id.title)).setText(ne.title);
                }

                ImageView i1 = (ImageView) view.findViewById(R.id.i1);
                ImageView i2 = (ImageView) view.findViewById(R.id.i2);
                TextView tvCountPic = (TextView) view.findViewById(R.id.tv_count_pic);
                TextView tvAudioLength = (TextView) view.findViewById(R.id.tv_audio_length);
                // Pictures and audio share two slots: with pictures, i1 shows the count, e.g. 3
                // pictures gives "3张", and i2 shows the audio length; without pictures, i1
                // switches to the voice icon and shows the length, e.g. 12 gives 12", while i2 is
                // hidden.
                if (ne.pics.size() > 0) {
                    i1.setVisibility(VISIBLE);
                    tvCountPic.setText(ne.pics.size() + "张");

                    if (ne.audioLength > 0) {
                        i2.setVisibility(VISIBLE);
                        tvAudioLength.setText(ne.audioLength + "\"");
                    } else {
                        i2.setVisibility(GONE);
                        tvAudioLength.setVisibility(GONE);
                    }
                } else {
                    i2.setVisibility(GONE);
                    tvAudioLength.setVisibility(GONE);

                    if (ne.audioLength > 0) {
                        i1.setVisibility(VISIBLE);
                        i1.setImageResource(R.drawable.project_voice_icon);
                        tvCountPic.setText(ne.audioLength + "\"");
                    } else {
                        i1.setVisibility(GONE);
                        tvCountPic.setVisibility(GONE);
                    }
                }

                // Each view captures its own event and reads the listener field at click time.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NoteItem.this.listener != null) {
                            NoteItem.this.listener.onClickNote(note, ne);
                        }
                    }
                });

                lvEvents.addView(view);
            }
        }
    }
}
