/*
 * Static helpers for the b module: a lookup from numeric category type to drawable id, and a fixed
 * list of room types. It also extracts numbers from text, encodes a bitmap as PNG, and does key,
 * value and reverse lookups over string maps. The icons map and rooms list are public mutable
 * statics filled once in the static block. Each RoomType's third argument is a type number that
 * also appears as a key in icons, so getIconByType resolves its icon.
 */
package com.jalnolio.b.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import com.jalnolio.b.R;
import com.jalnolio.b.quote.model.RoomType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	//房间类型
		public static HashMap<Integer, Integer> icons = new HashMap<Integer, Integer>();
		public static ArrayList<RoomType> rooms = new ArrayList<RoomType>();
		static{
			icons.put(1, R.drawable.b_icon_shuidian);
			icons.put(2, R.drawable.b_icon_wangong);
			icons.put(3, R.drawable.b_icon_mugong);
			icons.put(4, R.drawable.b_icon_yougong);
			icons.put(5, R.drawable.b_icon_chaichuzonghe);
			icons.put(6, R.drawable.b_icon_qita);
			icons.put(7, R.drawable.b_icon_keting);
			icons.put(8, R.drawable.b_icon_woshi);
			icons.put(9, R.drawable.b_icon_chufang);
			icons.put(10, R.drawable.b_icon_weishengjian);
			icons.put(11, R.drawable.b_icon_yangtai);
			icons.put(12, R.drawable.b_icon_shuidianzonghe);
			icons.put(13, R.drawable.b_icon_chaichuzonghe);
			icons.put(14, R.drawable.b_icon_yimaojian);
			icons.put(15, R.drawable.b_icon_shufang);
			icons.put(16, R.drawable.b_icon_chuwujian);
			icons.put(99, R.drawable.b_icon_qita);
			icons.put(101, R.drawable.b_icon_zidingyi);
			
			rooms.add(new RoomType("卧室","ws",8));
			rooms.add(new RoomType("客厅","kt",7));
			rooms.add(new RoomType("厨房","cf",9));
			rooms.add(new RoomType("阳台","yt",11));
			rooms.add(new RoomType("储物间","cwj",16));
			rooms.add(new RoomType("卫生间","wsj",10));
			rooms.add(new RoomType("书房","sf",15));
			rooms.add(new RoomType("衣帽间","ymj",14));
			rooms.add(new RoomType("水电综合","sdzh",12));
			rooms.add(new RoomType("拆除综合","cczh",13));
		}
		
	public static int getNumbers(String content) {
		// Finds the first run of digits and dots and parses it with Integer.valueOf; "room 12"
		// returns 12, and text with no digit or dot, such as "none", returns -1.
		Pattern pattern = Pattern.compile("[0-9\\.]+");
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            return Integer.valueOf(matcher.group());
        }
        return -1;
	}
	/**
	 * 根据分类获取图标资源id
	 */
	public static int getIconByType(int type) {
		// Types without an entry fall back to b_icon_qita, for example 50; types 5 and 13 share
		// one drawable, as do 6 and 99.
		Integer res = icons.get(type);
		return res != null ? res : R.drawable.b_icon_qita;
	}
	
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality value of 100. The bitmap is recycled only after
		// compress finishes, so callers passing true must not use bmp afterwards.
		bmp.compress(CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			// Closing a ByteArrayOutputStream has no effect, so the bytes taken above stay valid.
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	//得到所有的map的值
	public static ArrayList<String> hashMapGetValList(HashMap<String, String> hashMap){
		ArrayList<String> list = new ArrayList<String>();
		// Order follows HashMap iteration, not insertion; equal values appear once per entry
		// holding them.
		Iterator<Entry<String, String>> iter = hashMap.entrySet().iterator();
		while(iter.hasNext()){
			Entry<String, String> entry = iter.next();
			String val = entry.getValue();
			list.add(val);
		}
		return list;
	}
	//得到所有的map的键
	public static ArrayList<String> hashMapGetKeyList(HashMap<String, String> hashMap){
		ArrayList<String> list = new ArrayList<String>();
		Iterator<Entry<String, String>> iter = hashMap.entrySet().iterator();
		while(iter.hasNext()){
			Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			list.add(key);
		}
		return list;
	}
	//根据map的值(String)得到map的键
	public static String valueGetKey(HashMap<String, String> map,String value){
		// Scans every entry and keeps overwriting s, so when several keys hold the value, the last
		// one met in iteration order is returned; no match gives an empty string.
		Set set =  map.entrySet();
		Iterator i = set.iterator();
		String s = "";
		while(i.hasNext()){
			Map.Entry entry = (Map.Entry)i.next();
			if(entry.getValue().equals(value))
				s = (String) entry.getKey();
		}
		return s;
	}
}
