// Stand-in for Umeng share's SHARE_MEDIA: the platforms the share board lists.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, SINA, QQ, QZONE
}
