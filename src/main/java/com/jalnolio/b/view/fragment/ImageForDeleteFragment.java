/*
 * Shows one local image full-screen with a back button and a delete button. newInstance stores a
 * URL and a file path in the arguments. onCreateView inflates the layout and finds the views, then
 * onActivityCreated reads both strings and calls initData, which wires the clicks and loads the
 * image from the path. Delete passes both strings to the host activity through OnDeletePicListener
 * and then pops the back stack; back only pops.
 */
package com.jalnolio.b.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.jalnolio.b.R;
import com.jalnolio.common.view.BaseFragment;
import com.sunny.ImageLoader2;

/**
 * 图片预览删除
 */
public class ImageForDeleteFragment extends BaseFragment {

    private ImageView ivBig, btnBack;

    private Button btnDelete;

    private String imageUrl;

    private String path;

    /**
     * Cast from the host activity in onAttach; a host that does not implement the interface fails
     * there with a ClassCastException.
     */
    private OnDeletePicListener listener;

    public interface OnDeletePicListener {
        void onDelete(String imageUrl, String filePath);
    }

    public static ImageForDeleteFragment newInstance(String url, String path) {
        ImageForDeleteFragment fragment = new ImageForDeleteFragment();
        Bundle b = new Bundle();
        b.putString("imageUrl", url);
        b.putString("path", path);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnDeletePicListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_for_delete, null);
        initWidget(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments are read here, after onCreateView, so initData can use both the fields and
        // the views.
        imageUrl = getArguments().getString("imageUrl");
        path = getArguments().getString("path");
        initData();
    }

    public void initWidget(View view) {
        ivBig = (ImageView) view.findViewById(R.id.ivBig);
        btnBack = (ImageView) view.findViewById(R.id.btnBack);
        btnDelete = (Button) view.findViewById(R.id.btnDelete);
    }

    public void initData() {

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDelete(imageUrl, path);
                }
                // Popping after the callback lets the host handle the deletion before this
                // fragment leaves the back stack.
                popBackStack();
            }
        });

        // Setting a listener makes the image clickable, so taps on it are consumed here instead of
        // reaching views behind the fragment.
        ivBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Only path is used for display; imageUrl is only handed back through onDelete.
        ImageLoader2.loadLocal(path, ivBig);
    }
}
