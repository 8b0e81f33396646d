/*
 * Keeps pending read-sync times per conversation id in the "NEED_UPLOAD" preferences and flushes
 * them through IMEngine.syncRead. waitSync only ever raises an id's stored time, and cleanWaitSync
 * resets it to 0 instead of removing the key.
 */
package com.jalnolio.common.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalnolio.hive.util.App;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ReadManager {
    public static void tryUpload() {
        SharedPreferences sp = App.getContext().getSharedPreferences("NEED_UPLOAD", Context.MODE_PRIVATE);
        Map<String, ?> all = sp.getAll();
        HashMap<String, Long> timeMSGs = new HashMap<>();
        long timeSYS = 0L;
        Set<String> keys = all.keySet();
        for (String key : keys) {
            long v = sp.getLong(key, 0L);
            // The key "SYS", in any letter case, is sent as the separate system time instead of as
            // a per-id entry.
            if (key.equalsIgnoreCase("SYS")) {
                timeSYS = v;
            } else {
                timeMSGs.put(key, v);
            }
        }
        // Keys reset to 0 by cleanWaitSync still count, so one zeroed entry is enough to trigger
        // syncRead.
        if (timeMSGs.size() > 0 || timeSYS > 0L) {
            IMEngine.syncRead(timeMSGs, timeSYS);
        }
    }

    public static void waitSync(String id, long time) {
        if (TextUtils.isEmpty(id)) return;
        SharedPreferences sp = App.getContext().getSharedPreferences("NEED_UPLOAD", Context.MODE_PRIVATE);
        // Example: with 500 stored, waitSync(id, 300) writes nothing and waitSync(id, 800) stores
        // 800.
        if (time > sp.getLong(id, 0L)) {
            sp.edit().putLong(id, time).apply();
        }
    }

    public static void cleanWaitSync(String id) {
        App.getContext().getSharedPreferences("NEED_UPLOAD", Context.MODE_PRIVATE).edit().putLong(id, 0L).commit();
    }
}
