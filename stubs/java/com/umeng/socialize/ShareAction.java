// Stand-in for Umeng share's ShareAction: no share client is rebuilt, so open() only says so.
package com.umeng.socialize;

import android.app.Activity;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareAction {

    private final Activity activity;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        return this;
    }

    public ShareAction setContentList(ShareContent... contents) {
        return this;
    }

    public void open() {
        Toast.makeText(activity, "未安装分享客户端", Toast.LENGTH_SHORT).show();
    }
}
