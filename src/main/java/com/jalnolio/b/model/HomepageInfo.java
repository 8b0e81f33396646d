/*
 * Serializable data for a home page: banners, dynamics entries, three NewMsg flags with preview
 * text, several counts and a server time. The nested types implement Serializable too, because
 * Java serialization of the outer object would fail on any field value that is not serializable.
 */
package com.jalnolio.b.model;

import java.io.Serializable;
import java.util.ArrayList;

public class HomepageInfo implements Serializable {

    public static class BannerInfo implements Serializable{
        public String picUrl;
        public String link;
        public String title;

        public String type;
        public String scrambleId;
    }

    public static class Dynamic implements Serializable {
        public String title;
        public String date;
        public String city;
        public String address;
        public String owner;
        public String tips;
        public String chiefName;

        public String addTime;
        public int isContract;
    }

    public static class NewMsg implements Serializable{
        /**
         * Starts false, so an unset value reads as nothing new.
         */
        public boolean hasNew = false;
        public String previewContent;
    }

    public NewMsg cooperation;
    public NewMsg recreation;
    public NewMsg recruit;
    public int contractCount;
    public int orderCount;
    public ArrayList<BannerInfo> banners;
    public ArrayList<Dynamic> dynamics;
    public String serverTime;
    public int ownerCount;
    public String quoteTip;
}
