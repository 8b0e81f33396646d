/*
 * Turns JSON responses from the server into the app's model objects: projects, album posts, system
 * messages, buddies, accounts, quotation templates and quotations, homepage info, job posts, news
 * and foreman profiles. The list parsers loop over a JSON array and hand each element to a
 * per-item parser that copies keys into fields with org.json's opt getters. A missing key
 * therefore gives a default (empty string, 0, false, or NaN for optDouble without a fallback)
 * rather than throwing. Some methods take the whole response and read its "data" member; others
 * take the inner object directly, so callers must pass the right level.
 */
package com.jalnolio.b.parser;

import android.util.Log;

import com.jalnolio.b.model.Account;
import com.jalnolio.b.model.HomepageInfo;
import com.jalnolio.b.model2.BNew;
import com.jalnolio.b.model2.Buddy;
import com.jalnolio.b.model2.CommentResult;
import com.jalnolio.b.model2.Cooperation;
import com.jalnolio.b.model2.ForemanDetail;
import com.jalnolio.b.model2.Job;
import com.jalnolio.b.model2.NewDetail;
import com.jalnolio.b.model2.Post;
import com.jalnolio.b.model2.Project;
import com.jalnolio.b.model2.Recruit;
import com.jalnolio.b.model2.SystemMessage;
import com.jalnolio.b.quote.model.HouseType;
import com.jalnolio.b.quote.model.Quotation;
import com.jalnolio.b.quote.model.QuotationDetail;
import com.jalnolio.b.quote.model.Template;
import com.jalnolio.b.quote.model.TemplateDetail;
import com.jalnolio.common.im.IMEngine;
import com.jalnolio.common.im.SMessage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields and only static methods, so no state is shared between calls and they can be
 * used in any order.
 */
public class AllParser {


    /**
     * Reports whether a response's "result" code means success. Only the value 1 counts, so a
     * missing key (read as 0) or a code such as 2 both give false.
     */
    public static boolean success(JSONObject result) {
        int status = result.optInt("result", 0);
        return status == 1;
    }

    /**
     * Reads the top-level "data" array and maps each element through parserProject. When "data" is
     * absent the result is an empty list, never null, so callers can iterate without a null check.
     */
    public static ArrayList<Project> parserProjects(JSONObject result) throws JSONException {
        JSONArray orderListJA = result.optJSONArray("data");

        ArrayList<Project> projects = new ArrayList<Project>();
        if (orderListJA != null) {
            int l = orderListJA.length();
            for (int i = 0; i < l; i++) {
                JSONObject dataJO = orderListJA.optJSONObject(i);
                Project project = parserProject(dataJO);
                projects.add(project);
            }
        }
        return projects;
    }

    /**
     * Unlike parserProjects, returns null in two cases: when "data" is not an object, or when it
     * has no "album_list" array. An empty array still yields an empty, non-null list. Callers must
     * therefore tell "no album list" (null) apart from "no posts" (empty).
     */
    public static ArrayList<Post> parserConstruction(JSONObject result) throws JSONException {
        JSONObject dataJO = result.optJSONObject("data");
        if (dataJO == null) {
            return null;
        }

        JSONArray albumListJA = dataJO.optJSONArray("album_list");
        ArrayList<Post> posts = null;
        if (albumListJA != null) {
            posts = new ArrayList<Post>();
            int l = albumListJA.length();
            for (int i = 0; i < l; i++) {
                // Each album entry is parsed in array order, so the list keeps the server's
                // ordering.
                posts.add(parserPost(albumListJA.optJSONObject(i)));
            }
        }

        return posts;
    }

    /**
     * Same shape as parserProjects: reads "data" as an array and gives an empty list when it is
     * absent. Each element goes through parserSystemMessage.
     */
    public static ArrayList<SystemMessage> parserSystemMessages(JSONObject result) throws JSONException {
        JSONArray messagesJA = result.optJSONArray("data");

        ArrayList<SystemMessage> list = new ArrayList<SystemMessage>();
        if (messagesJA != null) {
            int l = messagesJA.length();
            for (int i = 0; i < l; i++) {
                JSONObject messageJO = messagesJA.optJSONObject(i);
                SystemMessage message = parserSystemMessage(messageJO);
                list.add(message);
            }
        }
        return list;
    }

    /**
     * Copies one project's keys into a new Project. String fields become empty when their key is
     * missing, and numeric fields become 0.
     */
    private static Project parserProject(JSONObject dataJO) {
        Project project = new Project();

        project.remoteID = dataJO.optString("project_id");
        project.address = dataJO.optString("house_addr");
        // "house_step" falls back to 20 when absent before Project.Step.valueOf maps the number. A
        // response without the key therefore still yields a step. parserBuddy uses the same
        // fallback.
        project.step = Project.Step.valueOf(dataJO.optInt("house_step", 20));
        project.startAt = dataJO.optString("add_time");
        project.measureAt = dataJO.optString("work_time");
        project.measureID = dataJO.optString("work_id");

        project.clientID = dataJO.optString("userid");
        project.clientName = dataJO.optString("cus_name");
        project.clientAvatar = dataJO.optString("cus_avatar");
        project.clientTel = dataJO.optString("cus_tel");

        project.partnerType = dataJO.optInt("cop_type");
        project.partnerName = dataJO.optString("cop_name");
        project.partnerTel = dataJO.optString("cop_tel");
        // Stamps here are stored exactly as received, with no scaling. This differs from
        // parserSystemMessage, which multiplies its stamp by 1000.
        project.expireOn = dataJO.optLong("alert_stamp");

        project.publishCount = dataJO.optInt("album_count");
        project.lastPublishOn = dataJO.optLong("last_album_stamp");
        project.lastUpdateOn = dataJO.optLong("up_stamp");

        project.quotationID = dataJO.optString("quotation_id");
        // hasSent keeps the raw integer. parserQuotation turns the same "is_send" key into a
        // boolean instead.
        project.hasSent = dataJO.optInt("is_send");

        return project;
    }

    /**
     * Builds one album Post. The text fields are copied directly; the pictures come from the
     * nested "pic_list" array.
     */
    private static Post parserPost(JSONObject dataJO) {

        Post post = new Post();

        post.remoteID = dataJO.optString("album_id");
        post.dateB = dataJO.optString("album_date_b");
        post.dateS = dataJO.optString("album_date_s");
        post.progress = dataJO.optString("work_status");
        post.description = dataJO.optString("work_des");

        post.audioLength = dataJO.optString("voice_length");
        post.audioURL = dataJO.optString("voice_url");

        post.publishTime = dataJO.optString("add_time");
        post.publishTimestamp = dataJO.optLong("add_stamp");
        post.lastUpdateOn = dataJO.optLong("up_stamp");

        // pictures is always a non-null list, even when "pic_list" is absent. An empty album
        // therefore shows as an empty list rather than null.
        post.pictures = new ArrayList<String>();
        JSONArray picListJA = dataJO.optJSONArray("pic_list");
        if (picListJA != null) {
            int l = picListJA.length();
            for (int i = 0; i < l; i++) {
                JSONObject picJO = picListJA.optJSONObject(i);
                // Entries in "pic_list" that are not objects are skipped, so the number of
                // pictures can be smaller than the array length. For example, [{"pic_url":"a"}, 5]
                // gives one URL.
                if (picJO != null) {
                    post.pictures.add(picJO.optString("pic_url"));
                }
            }
        }

        return post;
    }

    /**
     * Maps one message object. The only derived values are the scaled timestamp and the read flag.
     */
    private static SystemMessage parserSystemMessage(JSONObject dataJO) {
        SystemMessage message = new SystemMessage();
        message.remoteID = dataJO.optString("msg_id");
        message.time = dataJO.optString("add_time");
        message.content = dataJO.optString("text");
        message.url = dataJO.optString("url");
        message.type = dataJO.optInt("type");
        // The stamp is multiplied by 1000 before storing. For example, an "add_stamp" of 1500 is
        // stored as 1500000; a missing stamp stays 0.
        message.lastUpdateOn = dataJO.optLong("add_stamp") * 1000;
        message.needFixUcode = dataJO.optBoolean("need_ucode", false);

        // 1 means read; anything else (default 2) means unread
        int isRead = dataJO.optInt("is_read", 2);
        // The flag is normalized to exactly 1 or 0. For example, "is_read" 1 gives 1, while 2, 3
        // or a missing key give 0.
        message.isRead = isRead == 1 ? 1 : 0;

        return message;
    }

    /**
     * Besides the mapped fields, keeps the whole source object serialized in buddy.json, so keys
     * this method does not copy are still available later.
     */
    public static Buddy parserBuddy(JSONObject dataJO) {
        Buddy buddy = new Buddy();

        buddy.remoteID = dataJO.optString("userid");
        buddy.iconURL = dataJO.optString("picurl");
        buddy.name = dataJO.optString("cus_name");
        buddy.tel = dataJO.optString("cus_tel");
        buddy.step = Buddy.Step.valueOf(dataJO.optInt("house_step", 20));
        buddy.houseAddress = dataJO.optString("house_addr");


        buddy.json = dataJO.toString();
        return buddy;
    }

    /**
     * Message parsing is delegated entirely to IMEngine.getModelForServer. The caller's own chat
     * ID is passed along with the JSON.
     */
    public static SMessage parserMessage(JSONObject dataJO, String myChatID) {
        return IMEngine.getModelForServer(dataJO, myChatID);
    }

    /**
     * Maps the logged-in account. "usertype" goes through Account.Face.valueOf and becomes 0 when
     * missing. The full object is kept as a string in account.json.
     */
    public static Account parserAccount(JSONObject data) {
        Account account = new Account();
        account.id = data.optString("userid");
        account.name = data.optString("name");
        account.ucode = data.optString("ucode");
        account.face = Account.Face.valueOf(data.optInt("usertype"));
        account.picurl = data.optString("picurl");
        account.phone = data.optString("tel");
        account.assortment = data.optString("assortment");
        account.json = data.toString();
        return account;
    }

    /**
     * Reads only the four header keys of a template. parserTemplateDetail repeats the same mapping
     * for its header rather than calling this method, so a key change must be made in both places.
     */
    public static Template parserTemplate(JSONObject data) {
        Template template = new Template();
        template.id = data.optString("tpl_id");
        template.name = data.optString("tpl_name");
        template.note = data.optString("tpl_note");
        template.modifyOn = data.optString("tpl_up_time");
        return template;
    }

    /**
     * Builds the template header plus its rooms. The rooms list is always non-null, even when
     * neither room array is present.
     */
    public static TemplateDetail parserTemplateDetail(JSONObject jsonObject) {
        TemplateDetail detail = new TemplateDetail();

        detail.template = new Template();
        detail.template.id = jsonObject.optString("tpl_id");
        detail.template.name = jsonObject.optString("tpl_name");
        detail.template.note = jsonObject.optString("tpl_note");
        detail.template.modifyOn = jsonObject.optString("tpl_up_time");

        JSONArray roomsJA = jsonObject.optJSONArray("tpl_house_list");
        // Rooms are read from "tpl_house_list" and, only if that key is absent or not an array,
        // from "room_list". When both are present, "room_list" is ignored.
        if (roomsJA == null) {
            roomsJA = jsonObject.optJSONArray("room_list");
        }
        detail.rooms = new ArrayList<TemplateDetail.Room>();
        if (roomsJA != null) {
            int l = roomsJA.length();
            for (int i = 0; i < l; i++) {
                JSONObject roomJO = roomsJA.optJSONObject(i);
                // Each room element goes through parserRoom4T in array order.
                detail.rooms.add(parserRoom4T(roomJO));
            }
        }
        return detail;
    }

    /**
     * Maps a quotation list entry. Note the key "proview_url" feeds previewURL.
     */
    public static Quotation parserQuotation(JSONObject data) {
        Quotation quotation = new Quotation();
        quotation.id = data.optString("quotation_id");
        quotation.name = data.optString("quotation_name");
        quotation.modifyOn = data.optString("up_time");
        quotation.clientName = data.optString("owner_name");
        quotation.clientID = data.optString("owner_id");
        quotation.houseType = data.optString("house_type");
        quotation.previewURL = data.optString("proview_url");
        // sent is true only when "is_send" is exactly 1. For example, 0, 2 or a missing key all
        // give false.
        quotation.sent = data.optInt("is_send", 0) == 1;

        return quotation;
    }

    /**
     * Fills only id, name and clientName on the nested Quotation. Its other fields, such as
     * modifyOn or houseType, keep their defaults here and must come from parserQuotation.
     */
    public static QuotationDetail parserQuotationDetail(JSONObject detailJO) {
        QuotationDetail detail = new QuotationDetail();
        detail.quotation = new Quotation();
        detail.quotation.id = detailJO.optString("quotation_id");
        // The overall total is read from "quote" with 0 as fallback. It is not computed from the
        // room quotes, so the two can differ if the server sends inconsistent values.
        detail.total = detailJO.optDouble("quote", 0);
        detail.quotation.name = detailJO.optString("quotation_name");
        detail.quotation.clientName = detailJO.optString("owner_name");

        // rooms is always non-null. Each element of "quotation_house_list" is parsed through
        // parserRoom4Q.
        detail.rooms = new ArrayList<QuotationDetail.Room>();
        JSONArray roomsJA = detailJO.optJSONArray("quotation_house_list");
        if (roomsJA != null) {
            int l = roomsJA.length();
            for (int i = 0; i < l; i++) {
                JSONObject roomJO = roomsJA.optJSONObject(i);
                detail.rooms.add(parserRoom4Q(roomJO));
            }
        }

        return detail;
    }

    /**
     * Maps one quotation room with its priced items. "room_type" defaults to 0 before
     * HouseType.valueOf.
     */
    public static QuotationDetail.Room parserRoom4Q(JSONObject roomJO) {
        QuotationDetail.Room room = new QuotationDetail.Room();
        room.name = roomJO.optString("room_name");
        room.type = HouseType.valueOf(roomJO.optInt("room_type"));
        // The room quote comes straight from the server and is not summed from its items.
        room.quote = roomJO.optDouble("room_quote", 0);

        room.items = new ArrayList<QuotationDetail.RoomItem>();
        JSONArray itemsJA = roomJO.optJSONArray("room_item_list");
        if (itemsJA != null) {
            int m = itemsJA.length();
            for (int x = 0; x < m; x++) {
                JSONObject itemJO = itemsJA.optJSONObject(x);
                // Each item carries the quoted price and count plus the allowed range in priceMin
                // and priceMax. All numeric values fall back to 0 when missing.
                QuotationDetail.RoomItem item = new QuotationDetail.RoomItem();
                item.id = itemJO.optString("item_id");
                item.code = itemJO.optString("item_code");
                item.count = itemJO.optDouble("item_num", 0);
                item.unit = itemJO.optString("item_unit");
                item.price = itemJO.optDouble("item_price", 0);
                item.priceMax = itemJO.optDouble("item_max_price", 0);
                item.priceMin = itemJO.optDouble("item_min_price", 0);
                item.note = itemJO.optString("item_note");
                item.name = itemJO.optString("item_name");
                item.goodsName = itemJO.optString("item_goods_name");
                room.items.add(item);
            }
        }
        return room;
    }

    /**
     * Template rooms have the same layout as quotation rooms but no room quote, and their items
     * have no count.
     */
    public static TemplateDetail.Room parserRoom4T(JSONObject roomJO) {
        TemplateDetail.Room room = new TemplateDetail.Room();
        room.name = roomJO.optString("room_name");
        room.type = HouseType.valueOf(roomJO.optInt("room_type"));

        room.items = new ArrayList<TemplateDetail.RoomItem>();
        JSONArray roomItemsJA = roomJO.optJSONArray("room_item_list");
        if (roomItemsJA != null) {
            int m = roomItemsJA.length();
            for (int x = 0; x < m; x++) {
                JSONObject roomItemJO = roomItemsJA.optJSONObject(x);
                // Entries that are not objects are skipped, so room.items can be shorter than
                // "room_item_list".
                if (roomItemJO != null) {
                    TemplateDetail.RoomItem item = new TemplateDetail.RoomItem();
                    item.id = roomItemJO.optString("item_id");
                    item.name = roomItemJO.optString("item_name");
                    item.code = roomItemJO.optString("item_code");
                    item.unit = roomItemJO.optString("item_unit");
                    item.price = roomItemJO.optDouble("item_price", 0);
                    item.note = roomItemJO.optString("item_note");
                    item.goodsName = roomItemJO.optString("item_goods_name");
                    item.priceMax = roomItemJO.optDouble("item_max_price", 0);
                    item.priceMin = roomItemJO.optDouble("item_min_price", 0);
                    room.items.add(item);
                }
            }
        }

        return room;
    }

    /**
     * Returns null when the response has no "data" object. Otherwise the counts, the three
     * optional news sections, the banners and the feed of dynamics are filled from it.
     */
    public static HomepageInfo parserHomepage(JSONObject result) {
        JSONObject detailJO = result.optJSONObject("data");
        if (detailJO == null) {
            return null;
        }

        HomepageInfo Info = new HomepageInfo();

        Info.ownerCount = detailJO.optInt("owner_count");
        Info.orderCount = detailJO.optInt("workorder_count");
        Info.contractCount = detailJO.optInt("contract_count");
        Info.serverTime = detailJO.optString("server_time");

        Info.quoteTip = detailJO.optString("quotation_preview");

        // Each of the three NewMsg sections is created only when its object is present and
        // otherwise stays null. Code that reads Info.recruit, cooperation or recreation must check
        // for null.
        JSONObject recruitObject = detailJO.optJSONObject("job_recruit_type");
        if (null != recruitObject) {
            Info.recruit = new HomepageInfo.NewMsg();
            // hasNew is true for any non-zero value. For example, 2 gives true, while 0 or a
            // missing key give false.
            Info.recruit.hasNew = recruitObject.optInt("has_new", 0) == 0 ? false : true;
            Info.recruit.previewContent = recruitObject.optString("preview_content");
        }

        JSONObject cooperationObject = detailJO.optJSONObject("project_cooperation_type");
        if (null != cooperationObject) {
            Info.cooperation = new HomepageInfo.NewMsg();
            Info.cooperation.hasNew = cooperationObject.optInt("has_new", 0) == 0 ? false : true;
            Info.cooperation.previewContent = cooperationObject.optString("preview_content");
        }

        JSONObject recreationObject = detailJO.optJSONObject("recreation_type");
        if (null != recreationObject) {
            Info.recreation = new HomepageInfo.NewMsg();
            Info.recreation.hasNew = recreationObject.optInt("has_new", 0) == 0 ? false : true;
            Info.recreation.previewContent = recreationObject.optString("preview_content");
        }

        // banners and dynamics, unlike the NewMsg sections, are always non-null lists, empty when
        // their arrays are absent.
        Info.banners = new ArrayList<HomepageInfo.BannerInfo>();
        JSONArray bannersJA = detailJO.optJSONArray("focus_list");
        if (bannersJA != null) {
            int l = bannersJA.length();
            for (int i = 0; i < l; i++) {
                JSONObject bannerJO = bannersJA.optJSONObject(i);
                Info.banners.add(parserBanner(bannerJO));
            }
        }

        Info.dynamics = new ArrayList<HomepageInfo.Dynamic>();
        JSONArray dynamicsJA = detailJO.optJSONArray("dynamic");
        if (dynamicsJA != null) {
            int l = dynamicsJA.length();
            for (int i = 0; i < l; i++) {
                JSONObject dynamicJO = dynamicsJA.optJSONObject(i);
                Info.dynamics.add(parserDynamic(dynamicJO));
            }
        }

        return Info;
    }

    /**
     * Maps one "focus_list" entry. "type" is kept as a string, not a number.
     */
    public static HomepageInfo.BannerInfo parserBanner(JSONObject data) {
        HomepageInfo.BannerInfo Info = new HomepageInfo.BannerInfo();
        Info.picUrl = data.optString("pic_url");
        Info.title = data.optString("title");
        Info.link = data.optString("link_url");
        Info.type = data.optString("type");
        Info.scrambleId = data.optString("scramble_id");
        return Info;
    }

    /**
     * Copies one homepage feed entry. Only is_contract is numeric; all other fields are strings.
     */
    public static HomepageInfo.Dynamic parserDynamic(JSONObject data) {
        HomepageInfo.Dynamic dynamic = new HomepageInfo.Dynamic();
        dynamic.title = data.optString("title");
        dynamic.isContract = data.optInt("is_contract");
        dynamic.city = data.optString("city_name");
        dynamic.tips = data.optString("tips");
        dynamic.address = data.optString("address");
        dynamic.owner = data.optString("owner");
        dynamic.addTime = data.optString("add_time");
        dynamic.date = data.optString("date");
        dynamic.chiefName = data.optString("chief_name");
        return dynamic;
    }

    /**
     * Maps a cooperation post. Both flags are true only for the value 1. For example, "new_old" 0
     * or 2 gives isNew false.
     */
    public static Cooperation parserCooperation(JSONObject dataJO) {
        Cooperation cooperation = new Cooperation();
        cooperation.id = dataJO.optString("project_cooperation_id");
        cooperation.budget = dataJO.optInt("budget");
        cooperation.area = dataJO.optInt("area");
        cooperation.cityCode = dataJO.optString("city_code");
        cooperation.cityName = dataJO.optString("city_name");
        cooperation.mobile = dataJO.optString("mobile");
        cooperation.houseType = dataJO.optInt("house_type_val");
        cooperation.houseName = dataJO.optString("house_type_name");
        cooperation.progress = dataJO.optInt("decorate_progress_val");
        cooperation.progressName = dataJO.optString("decorate_progress_name");
        cooperation.isNew = dataJO.optInt("new_old") == 1 ? true : false;
        cooperation.time = dataJO.optString("add_time");
        // The timestamp is kept as a string, unlike the long stamps in parserProject.
        cooperation.timestamp = dataJO.optString("add_timestamp");
        cooperation.auth = dataJO.optInt("show_auth") == 1 ? true : false;
        return cooperation;
    }

    /**
     * Uses exactly the same keys as parserJob, but fills a Recruit. verify is true only when
     * "verify" is 1.
     */
    public static Recruit parserRecruit(JSONObject dataJO) {
        Recruit recruit = new Recruit();
        recruit.id = dataJO.optString("id");
        recruit.workType = dataJO.optString("workcate");
        recruit.pay = dataJO.optString("pay");
        recruit.publishOn = dataJO.optString("add_time");
        recruit.cityName = dataJO.optString("city_name");
        recruit.cityCode = dataJO.optString("city_code");
        recruit.verify = dataJO.optInt("verify") == 1 ? true : false;
        recruit.mobile = dataJO.optString("mobile");
        recruit.date = dataJO.optString("date");
        return recruit;
    }

    /**
     * Mirrors parserRecruit key for key. A change to one usually needs the same change in the
     * other.
     */
    public static Job parserJob(JSONObject dataJO) {
        Job job = new Job();
        job.id = dataJO.optString("id");
        job.workType = dataJO.optString("workcate");
        job.pay = dataJO.optString("pay");
        job.publishOn = dataJO.optString("add_time");
        job.cityName = dataJO.optString("city_name");
        job.cityCode = dataJO.optString("city_code");
        job.verify = dataJO.optInt("verify") == 1 ? true : false;
        job.mobile = dataJO.optString("mobile");
        job.date = dataJO.optString("date");
        return job;
    }

    /**
     * Maps a news list item. The timestamp stays a string and "list_news_type" is kept as a raw
     * integer.
     */
    public static BNew parserBNew(JSONObject dataJO) {
        BNew bn = new BNew();
        bn.id = dataJO.optString("news_id");
        bn.clicks = dataJO.optInt("clicks");
        bn.title = dataJO.optString("short_title");
        bn.pic = dataJO.optString("pic_url");
        bn.time = dataJO.optString("add_time");
        bn.timestamp = dataJO.optString("add_timestamp");
        bn.type = dataJO.optInt("list_news_type");
        bn.duration = dataJO.optString("video_duration");
        bn.url = dataJO.optString("newsdetail_h5_url");
        return bn;
    }

    /**
     * Builds a news detail. The type here comes from "news_show_type", not the "list_news_type"
     * key used by parserBNew.
     */
    public static NewDetail parserBNewInfo(JSONObject dataJO) {
        NewDetail bn = new NewDetail();
        bn.title = dataJO.optString("short_title");
        bn.type = dataJO.optInt("news_show_type");
        bn.time = dataJO.optString("show_time");
        bn.summary = dataJO.optString("video_summary");
        bn.clicks = dataJO.optInt("clicks");
        bn.pics = new ArrayList<String>();
        JSONArray ja = dataJO.optJSONArray("img_list");
        if (ja != null) {
            int l = ja.length();
            for (int i = 0; i < l; i++) {
                // Each image is read as a string. For example, ["a.jpg","b.jpg"] gives two URLs in
                // that order.
                bn.pics.add(ja.optString(i));
            }
        }
        // picCount is read from "img_count" independently, so it is not guaranteed to equal
        // pics.size().
        bn.picCount = dataJO.optInt("img_count");
        bn.url = dataJO.optString("newsdetail_h5_url");
        return bn;
    }

    /**
     * Takes the whole response and reads "data". Unlike parserHomepage, it returns an empty
     * ForemanDetail rather than null when "data" is missing, so every field then keeps its
     * default.
     */
    public static ForemanDetail parserForemanDetail(JSONObject result) {
        ForemanDetail foremanDetail = new ForemanDetail();
        JSONObject data = result.optJSONObject("data");
        if (data != null) {
            // Prints the raw profile JSON to the debug log on every successful read.
            Log.d("DDAI", "ForemanDetail = " + data.toString());
            foremanDetail.id = data.optInt("id");
            foremanDetail.ranks = data.optString("ranks");
            foremanDetail.applyNum = data.optInt("apply_num");
            foremanDetail.name = data.optString("name");
            foremanDetail.avatar = data.optString("avatar");
            foremanDetail.auth = data.optInt("auth");
            foremanDetail.tel = data.optString("tel");
            foremanDetail.level = data.optInt("level");
            foremanDetail.workNum = data.optInt("work_num");
            foremanDetail.works = data.optString("works");
            foremanDetail.nativePlace = data.optString("native_place");
            foremanDetail.profession = data.optString("profession");
            foremanDetail.experienceYears = data.optInt("experience_years");
            foremanDetail.style = data.optString("style");
            foremanDetail.team = data.optInt("team");
            foremanDetail.ability = data.optInt("ability");
            foremanDetail.content = data.optString("content");

            foremanDetail.commentCount = data.optInt("comment_count");
            foremanDetail.caseCount = data.optInt("case_count");
            foremanDetail.decoratingCount = data.optInt("decorating_count");
            foremanDetail.applyMode = data.optInt("apply_mode");
            foremanDetail.cartNum = data.optInt("cart_num");
            foremanDetail.fullReserved = data.optInt("full_reserved");
            foremanDetail.chiefApplyStatus = data.optInt("chief_apply_status");
            foremanDetail.monthContractNum = data.optInt("month_contract_num");
            foremanDetail.shareURL = data.optString("share_url");

            // The scores are read with optDouble without a fallback, so a missing score becomes
            // NaN, not 0. When the "service" or "price" object is absent, the fields are not
            // assigned at all.
            JSONObject serviceObject = data.optJSONObject("service");
            if (null != serviceObject) {
                foremanDetail.chiefServiceScore = serviceObject.optDouble("chief_service_score");
                foremanDetail.platServiceScore = serviceObject.optDouble("plat_service_score");
            }

            JSONObject priceObject = data.optJSONObject("price");
            if (null != priceObject) {
                foremanDetail.chiefPriceScore = priceObject.optDouble("chief_price_score");
                foremanDetail.platPriceScore = priceObject.optDouble("plat_price_score");
            }

            // experience, label, caselist, decoratinglist and zxxcList are created only when their
            // arrays exist. Otherwise they stay null, which differs from the always-present lists
            // in other parsers.
            JSONArray experienceArray = data.optJSONArray("experience");
            if (null != experienceArray) {
                foremanDetail.experience = new ArrayList<String>();
                int size = experienceArray.length();
                for (int i = 0; i < size; i++) {
                    foremanDetail.experience.add(experienceArray.optString(i));
                }
            }

            JSONArray labelArray = data.optJSONArray("label");
            if (null != labelArray) {
                foremanDetail.label = new ArrayList<String>();
                int size = labelArray.length();
                for (int i = 0; i < size; i++) {
                    foremanDetail.label.add(labelArray.optString(i));
                }
            }

            JSONArray caselistArray = data.optJSONArray("caselist");
            if (null != caselistArray) {
                foremanDetail.caselist = new ArrayList<ForemanDetail.CaselistEntity>();
                int size = caselistArray.length();
                for (int i = 0; i < size; i++) {
                    // A null element still yields a default entity, because the helper checks for
                    // null. The list length therefore always equals the array length.
                    foremanDetail.caselist.add(parserCaseListInfo(caselistArray.optJSONObject(i)));
                }
            }

            JSONArray decoratinglistArray = data.optJSONArray("decoratinglist");
            if (null != decoratinglistArray) {
                foremanDetail.decoratinglist = new ArrayList<ForemanDetail.DecoratinglistEntity>();
                int size = decoratinglistArray.length();
                for (int i = 0; i < size; i++) {
                    foremanDetail.decoratinglist.add(parserDecoratinglistInfo(decoratinglistArray.optJSONObject(i)));
                }
            }

            JSONArray zxxcArray = data.optJSONArray("zxxc_list");
            if (null != zxxcArray) {
                foremanDetail.zxxcList = new ArrayList<ForemanDetail.ZxxclistEntity>();
                int size = zxxcArray.length();
                for (int i = 0; i < size; i++) {
                    foremanDetail.zxxcList.add(parserZxxcListInfo(zxxcArray.optJSONObject(i)));
                }
            }

        }
        return foremanDetail;
    }

    /**
     * Returns an empty CaselistEntity for a null input instead of failing. The two sibling helpers
     * below behave the same way.
     */
    private static ForemanDetail.CaselistEntity parserCaseListInfo(JSONObject jsonObject) {
        ForemanDetail.CaselistEntity info = new ForemanDetail.CaselistEntity();
        if (jsonObject != null) {
            info.caseId = jsonObject.optInt("case_id");
            info.startDate = jsonObject.optString("start_date");
            info.endDate = jsonObject.optString("end_date");
            info.picUrl = jsonObject.optString("pic_url");
            info.cost = jsonObject.optInt("cost");
            info.area = jsonObject.optInt("area");
            info.style = jsonObject.optString("style");
            info.houseType = jsonObject.optString("house_type");
            info.description = jsonObject.optString("description");
        }
        return info;
    }

    private static ForemanDetail.ZxxclistEntity parserZxxcListInfo(JSONObject jsonObject) {
        ForemanDetail.ZxxclistEntity info = new ForemanDetail.ZxxclistEntity();
        if (jsonObject != null) {
            info.addTime = jsonObject.optString("add_time");
            info.picUrl = jsonObject.optString("pic_url");
            info.summary = jsonObject.optString("summary");
            info.title = jsonObject.optString("title");
        }
        return info;
    }

    /**
     * Reads the room, hall and toilet counts separately. "total_amount" and "area" are kept as
     * integers.
     */
    private static ForemanDetail.DecoratinglistEntity parserDecoratinglistInfo(JSONObject jsonObject) {
        ForemanDetail.DecoratinglistEntity info = new ForemanDetail.DecoratinglistEntity();
        if (jsonObject != null) {
            info.address = jsonObject.optString("address");
            info.room = jsonObject.optInt("room");
            info.hall = jsonObject.optInt("hall");
            info.toilet = jsonObject.optInt("toilet");
            info.totalAmount = jsonObject.optInt("total_amount");
            info.area = jsonObject.optInt("area");
            info.startDate = jsonObject.optString("start_date");
        }
        return info;
    }

    /**
     * Takes the comment object itself and returns null only when it is null. A missing
     * "comment_list" gives an empty list.
     */
    public static CommentResult parserCommentResult(JSONObject obj) {
        if (null == obj) {
            return null;
        }
        CommentResult result = new CommentResult();

        result.ranks = obj.optString("ranks");
        result.foremanID = obj.optString("id");
        // optDouble without a fallback gives NaN for a missing "level", and the cast to float
        // keeps it NaN.
        result.level = (float) obj.optDouble("level");
        result.satisfaction = obj.optString("satisfaction");
        result.quality = obj.optString("quality");
        result.service = obj.optString("service");
        result.progress = obj.optString("progress");
        result.management = obj.optString("management");
        result.price = obj.optString("price");
        // commentCount comes from the server's "comment_count" and is not derived from the
        // comments parsed below, so the two may differ.
        result.commentCount = obj.optInt("comment_count");
        result.chiefApplyStatus = obj.optInt("chief_apply_status");

        result.comments = new ArrayList<CommentResult.Comment>();
        JSONArray commentsJA = obj.optJSONArray("comment_list");
        if (null != commentsJA) {
            int l = commentsJA.length();
            for (int i = 0; i < l; i++) {
                JSONObject commentJO = commentsJA.optJSONObject(i);
                // Elements that are not objects are skipped, so comments can be shorter than
                // "comment_list". For example, [{"content":"ok"}, null] gives one comment.
                if (null == commentJO) {
                    continue;
                }
                CommentResult.Comment comment = new CommentResult.Comment();
                comment.nickname = commentJO.optString("nickname");
                comment.content = commentJO.optString("content");
                comment.time = commentJO.optString("add_time");
                result.comments.add(comment);
            }
        }
        return result;
    }
}
