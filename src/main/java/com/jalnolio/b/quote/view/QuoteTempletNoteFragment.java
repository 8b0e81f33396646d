/*
 * Edits the note of a single quote template, found by the "id" argument. On creation it shows a
 * progress bar and loads the template's detail; it keeps the id, note, name and rooms so that
 * saving can send the whole template back with only the note changed. A text watcher keeps strNote
 * in step with the edit box and caps it at 200 characters. OK saves and closes the fragment,
 * Cancel just closes it.
 */
package com.jalnolio.b.quote.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalnolio.b.R;
import com.jalnolio.b.quote.manager.QuoteManager;
import com.jalnolio.b.quote.model.TemplateDetail;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseFragment;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.hive.util.ToastUtil;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * 功能：报价模板备注页面
 */

public class QuoteTempletNoteFragment extends BaseFragment {
    private Button btnOk, btnCancel;
    private EditText etNote;
    private LinearLayout layout;
    NiftyProgressBar bar;
    /**
     * Filled from the loaded detail in initData and sent back unchanged, except strNote, when
     * saving.
     */
    String strNote, mId, mName;
    ArrayList<TemplateDetail.Room> mRooms;


    /**
     * The template id is passed through the arguments bundle, so the fragment can be recreated
     * with the same id.
     */
    public static QuoteTempletNoteFragment newInstance(String id) {
        QuoteTempletNoteFragment fragment = new QuoteTempletNoteFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.b_fragment_quote_templet_noto, null);

        initWidget(view);
        initData();
        initListener();

        return view;
    }

    private void initWidget(View view) {
        etNote = (EditText) view.findViewById(R.id.et_note);

        btnOk = (Button) view.findViewById(R.id.btn_ok);
        btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        layout = (LinearLayout) view.findViewById(R.id.layout);

        bar = NiftyProgressBar.newInstance(getActivity()).withMessage("正在加载...");
        // Shown before the detail request starts; each of initData's callbacks dismisses it.
        bar.show();
    }

    private void initData() {

        // The edit box is filled only after the server answers. The returned detail supplies the
        // fields that saveTemplate needs.
        QuoteManager.getInstance().getTemplateDetail(getArguments().getString("id"), new SimpleListener<TemplateDetail>() {
            @Override
            public void onFinish(TemplateDetail templateDetail) {
                mId = templateDetail.template.id;
                strNote = templateDetail.template.note;
                mName = templateDetail.template.name;
                mRooms = templateDetail.rooms;

                etNote.setText(strNote);
                bar.dismiss();
            }

            @Override
            public void onError(String message) {
                if (!TextUtils.isEmpty(message)) {
                    ToastUtil.showLongToast(getActivity(), message);
                }
                bar.dismiss();
                // If the detail can't be loaded, the fragment closes, because there is nothing to
                // save against.
                popBackStack();
            }
        });

    }

    private void initListener() {

        // The empty listener makes the root layout clickable, so taps on it are consumed and don't
        // reach the views underneath this overlaid fragment.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bar.show();
                try {
                    // The name and rooms are sent back as they were loaded, so only the note
                    // changes.
                    QuoteManager.getInstance().saveTemplate(mId, strNote, mName, mRooms, new SimpleListener<TemplateDetail>() {
                        @Override
                        public void onFinish(TemplateDetail templateDetail) {
                            bar.dismiss();
                            popBackStack();
                        }

                        @Override
                        public void onError(String message) {
                            if (!TextUtils.isEmpty(message)) {
                                ToastUtil.showLongToast(getActivity(), message);
                            }
                            bar.dismiss();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });

        etNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, pasting text that makes the content 205 characters long keeps the
                // first 200. setText then triggers this method again with exactly 200 characters,
                // which takes the first branch. The cursor is moved to the end, because setText
                // would otherwise leave it at the start.
                if (s.length() <= 200) {
                    strNote = s.toString();
                } else {
                    ToastUtil.showLongToast(getActivity(), "此处最多输入200个字");
                    strNote = s.subSequence(0, 200).toString();
                    etNote.setText(strNote);
                    etNote.setSelection(strNote.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

}
