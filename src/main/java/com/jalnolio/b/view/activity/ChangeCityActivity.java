/*
 * Builds the city picker from UniverseManager's table, turning each code–name pair into a City.
 * The cities are sorted by City's own ordering and listed with a letter above the first city of
 * each letter. A header above the list holds the recent cities whose codes are still in the table.
 * A pick from either place goes through selectCity, which records it with UniverseManager under
 * changeFlag and returns it as "city" with RESULT_OK. Leaving without a pick goes through back.
 */
package com.jalnolio.b.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.UniverseManager;
import com.jalnolio.b.model.City;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.NiftyListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 选择城市：最近选择的城市在上，全部城市按拼音排序。
 * 选中的城市以 "city" 返回给 startActivityForResult(2000) 的页面。
 */
public class ChangeCityActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Package-private so other activities here can match the result in onActivityResult.
     */
    static final int REQUEST_CODE = 2000;
    private static final String CHANGE_FLAG = "changeFlag";

    private ImageView ivBack;
    private ListView mListView;
    private LinearLayout llLatestSection;
    private LinearLayout llLatest;
    private CityAdapter mAdapter;
    /**
     * true：浏览页的城市筛选，选中的城市存为当前城市；false：发布表单里只取一个城市，不改当前城市。
     */
    private boolean changeFlag;

    public static void start(Activity context, boolean changeFlag) {
        Intent starter = new Intent(context, ChangeCityActivity.class);
        starter.putExtra(CHANGE_FLAG, changeFlag);
        context.startActivityForResult(starter, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_city);
        // Defaults to false when the extra is missing, so a launch that bypasses start behaves
        // like the form case.
        changeFlag = getIntent().getBooleanExtra(CHANGE_FLAG, false);
        initWidget();
        initData();
        initListener();
    }

    @Override
    public void initWidget() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        mListView = (ListView) findViewById(R.id.lv_city);
        View header = getLayoutInflater().inflate(R.layout.view_change_city_header, mListView, false);
        llLatestSection = (LinearLayout) header.findViewById(R.id.ll_latest_section);
        llLatest = (LinearLayout) header.findViewById(R.id.ll_latest);
        // The header counts as list position 0, so indexing the adapter's list with a click
        // position would be off by one; the item listener uses getItemAtPosition, which accounts
        // for it.
        mListView.addHeaderView(header, null, false);
    }

    @Override
    public void initData() {
        HashMap<String, String> allCities = UniverseManager.getAllCities();
        ArrayList<City> cities = new ArrayList<City>();
        for (Map.Entry<String, String> entry : allCities.entrySet()) {
            cities.add(new City(entry.getKey(), entry.getValue()));
        }
        Collections.sort(cities);
        mAdapter = new CityAdapter(this);
        mAdapter.setList(cities);
        mListView.setAdapter(mAdapter);

        // 最近选择的城市，最新的在前；已不在城市表里的编号跳过
        llLatest.removeAllViews();
        for (String code : UniverseManager.getLatestCities()) {
            String name = allCities.get(code);
            if (TextUtils.isEmpty(name)) continue;
            final City city = new City(code, name);
            TextView tvCity = (TextView) getLayoutInflater().inflate(R.layout.item_latest_city, llLatest, false);
            tvCity.setText(name);
            tvCity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCity(city);
                }
            });
            llLatest.addView(tvCity);
        }
        // Hides the recent-cities section when no stored code still maps to a name, for example an
        // empty history or only codes missing from the table.
        llLatestSection.setVisibility(llLatest.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void initListener() {
        ivBack.setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // The header's data is null, so the instanceof check also filters out anything
                // that is not a real city row.
                if (item instanceof City) {
                    selectCity((City) item);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                back();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * UniverseManager receives changeFlag so it can decide whether the pick also becomes the
     * current city; the City travels as an Intent extra, so City has to be Parcelable or
     * Serializable.
     */
    private void selectCity(City city) {
        UniverseManager.setSelectCity(city, changeFlag);
        Intent data = new Intent();
        data.putExtra("city", city);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * 没选城市就返回：浏览页已有当前城市时把它原样带回，页面照旧；
     * 还没有城市（或是发布表单）时不带数据，浏览页会随之关闭，表单保留原来的城市。
     */
    private void back() {
        // In the form case the current city is never looked up, so cancelling always returns no
        // data.
        City current = changeFlag ? UniverseManager.getSelectCity() : null;
        if (current == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra("city", current);
            setResult(RESULT_CANCELED, data);
        }
        finish();
    }

    private static class CityAdapter extends NiftyListAdapter<City> {

        public CityAdapter(Activity context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.item_change_city, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            City city = getItem(position);
            String letter = getLetter(city);
            // 每个字母的第一个城市上方显示字母
            if (position == 0 || !letter.equals(getLetter(getItem(position - 1)))) {
                holder.tvLetter.setText(letter);
                holder.tvLetter.setVisibility(View.VISIBLE);
            } else {
                holder.tvLetter.setVisibility(View.GONE);
            }
            holder.tvCityName.setText(city.cityName);
            return convertView;
        }

        private String getLetter(City city) {
            // Cities with empty or null pinyin all fall under "#"; otherwise the first character
            // is upper-cased, so "shanghai" gives "S".
            if (TextUtils.isEmpty(city.cityPinyin)) return "#";
            return city.cityPinyin.substring(0, 1).toUpperCase();
        }

        class ViewHolder {
            TextView tvLetter;
            TextView tvCityName;

            public ViewHolder(View root) {
                tvLetter = (TextView) root.findViewById(R.id.tv_letter);
                tvCityName = (TextView) root.findViewById(R.id.tv_city_name);
            }
        }
    }
}
