/*
 * Gets one image path from the system camera or the gallery, optionally crops it to a 100 by 100
 * square, hands the path to a host activity that implements OnCapturingPhotoListener, and pops the
 * back stack. The purpose argument decides how it starts: MODEL_HAVE_WINDOW inflates a chooser
 * with camera, gallery and cancel, while MODEL_NO_WINDOW_CAMERA and MODEL_NO_WINDOW_PHOTO launch
 * straight from onCreate. The model argument decides whether a picked image goes through cropImage
 * first. Results come back to onActivityResult by request code, and the capture and crop files are
 * kept in the saved state so the chain survives a recreation while another app is in front.
 */
package com.jalnolio.common.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.R;
import com.jalnolio.hive.util.CameraUtil;
import com.jalnolio.hive.util.ImageUtil;

import java.io.File;
import java.io.IOException;

/**
 * ClassName: CapturingPhotoFragment.java <br/>
 * Function: 获取图片的fragment <br/>
 */
public class CapturingPhotoFragment extends BaseFragment {

    /**
     * 获取图片后进行裁剪
     */
    public static final int MODEL_CUT = -1;
    /**
     * 使用获取原图
     */
    public static final int MODEL_GET = -2;
    /**
     * 不显示对话框，直接调用系统相机
     */
    public static final int MODEL_NO_WINDOW_CAMERA = -3;
    /**
     * 不显示对话框，直接调用系统图库
     */
    public static final int MODEL_NO_WINDOW_PHOTO = -4;
    /**
     * 使用框架内置对话框,可选择相机和图库
     */
    public static final int MODEL_HAVE_WINDOW = -5;
    /**
     * Request codes that onActivityResult switches on; camera and gallery results may lead to a
     * crop request, whose result ends the chain.
     */
    private static final int ACTION_CAMERA = 0;
    private static final int ACTION_PHOTO = 1;
    private static final int ACTION_CROP = 2;
    /**
     * These views exist only when purpose is MODEL_HAVE_WINDOW; otherwise they stay null and init
     * is never called.
     */
    private TextView tvCamera;
    private TextView tvPhoto;
    private TextView tvCancel;
    private LinearLayout layout;

    /**
     * Stays null when the host activity does not implement the interface; then no path is ever
     * delivered, though a cancelled step still pops the back stack.
     */
    private OnCapturingPhotoListener mListener;

    /**
     * 摄像头拍照您保存的文件
     */
    private File mPhotoFile;
    /**
     * 裁剪后的文件
     */
    private File mCropFile;
    /**
     * Compared in onCreate and onCreateView against MODEL_NO_WINDOW_CAMERA, MODEL_NO_WINDOW_PHOTO
     * and MODEL_HAVE_WINDOW; any other value shows an empty view and starts nothing.
     */
    private int purpose;
    /**
     * Only MODEL_CUT is tested; every other value delivers the uncropped image.
     */
    private int model;

    public interface OnCapturingPhotoListener {

        /**
         * 选取照片成功的回调
         *
         * @param photoPath 图片路径
         */
        public void onCapturingPhoto(String photoPath);
    }

    /**
     * Both values go into the arguments bundle so they come back after the system recreates the
     * fragment; onCreate reads them from there.
     */
    public static CapturingPhotoFragment newInstance(int model, int purpose) {
        CapturingPhotoFragment fragment = new CapturingPhotoFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("model", model);
        bundle.putInt("purpose", purpose);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host of another type makes the cast fail; the stack trace is printed and mListener
            // is left unset.
            mListener = (OnCapturingPhotoListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null, which newInstance ensures; a missing key reads as 0,
        // which matches none of the mode constants.
        model = getArguments().getInt("model");
        purpose = getArguments().getInt("purpose");

        // In the no-window modes the camera or gallery starts straight from onCreate, before any
        // view exists; a recreated fragment takes back its files instead and starts neither.
        if (savedInstanceState != null) {
            mPhotoFile = (File) savedInstanceState.getSerializable("photoFile");
            mCropFile = (File) savedInstanceState.getSerializable("cropFile");
        } else if (purpose == MODEL_NO_WINDOW_CAMERA) {
            // 调用相机

            if (CameraUtil.isIntentAvailable(getActivity(), MediaStore.ACTION_IMAGE_CAPTURE)) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Cleared first so a failed createImageFile leaves it null; the camera then starts
                // without EXTRA_OUTPUT, and its result is not delivered because no capture file
                // exists.
                mPhotoFile = null;
                try {
                    mPhotoFile = CameraUtil.createImageFile();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
                } catch (IOException e) {
                    e.printStackTrace();
                    mPhotoFile = null;
                }
                startActivityForResult(takePictureIntent, ACTION_CAMERA);
            }
        } else if (purpose == MODEL_NO_WINDOW_PHOTO) {
            // 调用图库获取图片

            if (CameraUtil.isIntentAvailable(getActivity(), Intent.ACTION_PICK)) {
                Intent mRequestFileIntent = new Intent(Intent.ACTION_PICK);
                mRequestFileIntent.setType("image/*");
                startActivityForResult(mRequestFileIntent, ACTION_PHOTO);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // File is Serializable, so both paths survive when the host is destroyed while the camera,
        // gallery or crop activity is in front.
        outState.putSerializable("photoFile", mPhotoFile);
        outState.putSerializable("cropFile", mCropFile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // Modes without the chooser still need a view, so an empty LinearLayout is returned.
        if (purpose != MODEL_HAVE_WINDOW) {
            view = new LinearLayout(getActivity());
        } else {
            view = inflater.inflate(R.layout.lib_view_get_photo, container, false);
            tvCamera = (TextView) view.findViewById(R.id.tvCamera);
            tvPhoto = (TextView) view.findViewById(R.id.tvPhoto);
            tvCancel = (TextView) view.findViewById(R.id.tvCancel);
            layout = (LinearLayout) view.findViewById(R.id.layout);
            // Runs after all four views are found, since init attaches click listeners to each of
            // them.
            init();
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Wires the chooser: camera and gallery start the same intents as the no-window modes, and
     * both cancel and a tap on the surrounding layout pop the activity's back stack.
     */
    private void init() {
        tvCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (CameraUtil.isIntentAvailable(getActivity(), MediaStore.ACTION_IMAGE_CAPTURE)) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    mPhotoFile = null;
                    try {
                        mPhotoFile = CameraUtil.createImageFile();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
                    } catch (IOException e) {
                        e.printStackTrace();
                        mPhotoFile = null;
                    }

                    startActivityForResult(takePictureIntent, ACTION_CAMERA);
                }
            }
        });

        tvPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (CameraUtil.isIntentAvailable(getActivity(), Intent.ACTION_PICK)) {
                    Intent mRequestFileIntent = new Intent(Intent.ACTION_PICK);
                    mRequestFileIntent.setType("image/*");
                    startActivityForResult(mRequestFileIntent, ACTION_PHOTO);
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pops the top back-stack entry, which removes this fragment only when it was
                // added with a back-stack entry, for example through addFragment with
                // isAddToBackStack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Asks a crop activity for a square cut of uri: aspect 1 to 1, output outputX by outputY
     * pixels, scaled, JPEG, face detection off. The image is written to out through EXTRA_OUTPUT
     * instead of being returned in the intent, and the result comes back as ACTION_CROP.
     */
    private void cropImage(Uri uri, File out, int outputX, int outputY) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, ACTION_CROP);
    }

    /**
     * Activity Result分发
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch either moves to the next step or ends the chain. For example, with model
        // MODEL_CUT a camera OK creates mCropFile and calls cropImage; the crop OK then delivers
        // mCropFile's path and pops the back stack. A cancelled step deletes its file where there
        // is one and pops the back stack.
        switch (requestCode) {
            case ACTION_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    // Without a capture file there is nothing to crop, and the branch below
                    // delivers nothing either.
                    if (model == MODEL_CUT && mPhotoFile != null) {
                        try {
                            // A fresh file receives the crop output; if it cannot be created,
                            // mCropFile is null, no crop starts and the fragment stays open.
                            mCropFile = CameraUtil.createImageFile();
                            cropImage(Uri.fromFile(mPhotoFile), mCropFile, 100, 100);
                        } catch (IOException e) {
                            mCropFile = null;
                            e.printStackTrace();
                        }
                    } else {
                        if (mListener != null && mPhotoFile != null && mPhotoFile.exists()) {
                            // The listener gets what ImageUtil.getRotatedBitmap returns for the
                            // capture path, and the back stack is popped only after delivery; a
                            // capture file missing on disk delivers nothing.
                            mListener.onCapturingPhoto(ImageUtil.getRotatedBitmap(mPhotoFile.getAbsolutePath()));
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }
                } else {
                    // On cancel or failure the file made for the camera is removed so the unused
                    // capture file does not stay on disk.
                    try {
                        if (mPhotoFile != null && mPhotoFile.exists()) {
                            mPhotoFile.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            case ACTION_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    // The gallery returns the chosen image as the intent's data Uri; a null Uri
                    // ends this branch without delivering or popping.
                    Uri uri = data.getData();

                    if (uri != null) {
                        // The content Uri is turned into a file path, which is then used both for
                        // cropping through a file Uri and for direct delivery.
                        String path = CameraUtil.getPathFromUri(getActivity(), uri);

                        if (model == MODEL_CUT) {
                            try {
                                mCropFile = CameraUtil.createImageFile();
                                cropImage(Uri.fromFile(new File(path)), mCropFile, 100, 100);
                            } catch (IOException e) {
                                mCropFile = null;
                                e.printStackTrace();
                            }
                        } else {
                            if (mListener != null) {
                                mListener.onCapturingPhoto(ImageUtil.getRotatedBitmap(path));
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        }
                    }
                } else {
                    // No file was made for the gallery, so a cancel only pops the back stack.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            case ACTION_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    if (mListener != null) {
                        // mCropFile is the file set up before cropImage was called, kept across a
                        // recreation by the saved state.
                        mListener.onCapturingPhoto(ImageUtil.getRotatedBitmap(mCropFile.getAbsolutePath()));
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                } else {
                    try {
                        if (mCropFile != null && mCropFile.exists()) {
                            mCropFile.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
        }
    }

}
