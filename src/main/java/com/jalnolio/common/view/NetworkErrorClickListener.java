package com.jalnolio.common.view;

/**
 * ClassName: NetworkErrorClickListener.java <br/>
 * Function: 网络不好时点击后的刷新 <br/>
 */
public interface NetworkErrorClickListener {

    /**
     * 点击网络异常的布局时
     */
    public void onNetworkErrorClick();
}
