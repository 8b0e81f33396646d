/*
 * Empty subclass that takes all its callback behavior from WXCallbackActivity.
 */
package com.jalnolio.b.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
	
    
}
