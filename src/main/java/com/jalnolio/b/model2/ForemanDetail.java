/*
 * A foreman's full profile, held as plain fields: identity and contact, scores, counts, label and
 * experience strings, and three lists of nested entries. CaselistEntity holds a case with its
 * dates, style, house type, cost, area and picture. DecoratinglistEntity holds room, hall and
 * toilet counts with an address, area, total amount and start date. ZxxclistEntity holds a title,
 * summary, picture and add time.
 */
package com.jalnolio.b.model2;

import java.util.List;

public class ForemanDetail {

    /**
     * auth, isWork, fullReserved and similar flags are stored as int codes, not booleans.
     */
    public int auth;

    public List<DecoratinglistEntity> decoratinglist;

    public List<CaselistEntity> caselist;
    public int caseCount;
    public int cartNum;
    public int chiefApplyStatus;
    public int applyNum;
    public int applyMode;
    public double chiefServiceScore;
    public double chiefPriceScore;
    public double platServiceScore;
    public double platPriceScore;
    public String content;
    public String shareURL;
    public int ability;
    public int decoratingCount;
    public List<ZxxclistEntity> zxxcList;
    public List<String> experience;
    public int fullReserved;
    public int id;
    public int isWork;
    public List<String> label;
    public int level;
    public String name;
    public String avatar;
    public int team;
    public String tel;
    public int commentCount;

    public String profession;
    public String works;
    public String ranks;
    public String nativePlace;
    public int experienceYears;
    public String style;
    public int monthContractNum;
    public int workNum;

    public static class CaselistEntity {
        public int area;
        public String startDate;
        public String description;
        public int caseId;
        public String style;
        public String houseType;
        public int cost;
        public String endDate;
        public String picUrl;
    }

    public static class DecoratinglistEntity {
        public int hall;
        public int room;
        public int toilet;
        public String address;
        public int totalAmount;
        public int area;
        public String startDate;
    }

    public static class ZxxclistEntity {
        public String addTime;
        public String picUrl;
        public String summary;
        public String title;
    }
}
