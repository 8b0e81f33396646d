/*
 * Static builders that each create one request Protocol by naming a server action with
 * Protocol.create and chaining add calls for its form fields, plus addFile for uploads. Some
 * builders take the user code as an argument, while others read it from the AccountManager
 * singleton at the moment the request is built. Optional fields are added only when
 * TextUtils.isEmpty reports a non-empty string. List and map arguments are flattened into
 * delimited strings. The resulting Protocol is what TaskUtil.newTask accepts; it posts the
 * Protocol's map and fileParams to protocol.toURL().
 */
package com.jalnolio.common;

import android.text.TextUtils;

import com.jalnolio.b.manager.AccountManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields, so each builder's output depends only on its arguments and, for some builders, on
 * the ucode AccountManager holds when the builder is called.
 */
public class Protocols {
    /**
     * 登陆
     * @param IMEI 手机的IMEI
     * @param userName 帐号
     * @param pwd 密码
     */
    public static Protocol login(String IMEI, String userName, String pwd) {
        // The device identifier goes under the key devicetoken here, whereas register sends it
        // under device_token, so the two keys are not interchangeable.
        return Protocol.create("app.worker.blogin")
                .add("devicetoken", IMEI)
                .add("username", userName)
                .add("password", pwd);
    }

    /**
     * 修改密码
     */
    public static Protocol modifyPassword(String uCode, String oldPwd, String newPwd) {
        // Authenticates the change with the old password, unlike setPassword, which sends a phone
        // number and verification code instead.
        return Protocol.create("app.worker.password")
                .add("ucode", uCode)
                .add("old_pw", oldPwd)
                .add("new_pw", newPwd);
    }

    /**
     * 获取聊天列表
     */
    public static Protocol chatList(String uCode, int cusStatus) {
        // cusStatus is sent as its decimal string, for example 2 becomes "2".
        return Protocol.create("app.worker.customers")
                .add("ucode", uCode)
                .add("cus_status", String.valueOf(cusStatus));
    }

    /**
     * 施工状态列表
     *
     * @param uCode 登陆后获得
     */
    public static Protocol constructionState(String uCode) {
        return Protocol.create("app.worker.projects").add("ucode", uCode);
    }

    /**
     * 施工详情
     */
    public static Protocol constructionDetail(String uCode, String projectID) {
        return Protocol.create("app.worker.project")
                .add("ucode", uCode)
                .add("project_id", projectID);
    }

    /**
     * 施工动态状态快捷列表
     *
     * @param type 状态值
     */
    public static Protocol constructionStatusList(String type) {
        return Protocol.create("app.worker.statuslist").add("type", type);
    }

    /**
     * 发布施工动态
     */
    public static Protocol publishConstructionStatus(String uCode, String picURLs, String projectID,
                                                      String workStatus, String workDescription,
                                                      String voiceURL, String voiceSeconds) {
        // All seven fields are added unconditionally, so callers must pass already-formatted
        // strings, such as the picture URLs joined into one value and the voice length as text.
        return Protocol.create("app.worker.publish")
                .add("ucode", uCode)
                .add("pic_urls", picURLs)
                .add("project_id", projectID)
                .add("work_status", workStatus)
                .add("work_des", workDescription)
                .add("voice_url", voiceURL)
                .add("voice_sec", voiceSeconds);
    }

    /**
     * 新通知
     */
    public static Protocol newCast(String uCode){
        return Protocol.create("app.worker.notifyv2").add("ucode", uCode);
    }

    /**
     * 获取系统信息
     * @param type 类型
     * @param clientType 客户端类型
     * @param clientVersion 版本号
     */
    public static Protocol requestSystemInfo(String type, String clientType, String clientVersion) {
        return Protocol.create("app.system.info")
                .add("type", type)
                .add("client_type", clientType)
                .add("client_ver", clientVersion);
    }

    /**
     * 上传语聊
     * @param isAudio : 语聊为true
     * @param length 声音长度
     */
    public static Protocol uploadForProject(boolean isAudio, File file, int length) {
        // type is "1" for audio and "2" otherwise, which is the reverse of the item_type codes in
        // addNoteResource. length is sent as decimal text, for example 15 becomes "15", and the
        // file goes under the file field data.
        return Protocol.create("app.upload.project")
                .add("type", isAudio ? "1" : "2")
                .add("sec", String.valueOf(length))
                .addFile("data", file);
    }

    // 工地列表
    public static Protocol getProjects(String uCode, boolean isInConstruction, long time) {
        // ptype is "1" when isInConstruction is true and "2" otherwise. The long time is sent as
        // its decimal digits, for example 0 becomes "0".
        return Protocol.create("app.worker.prolist")
                .add("ucode", uCode)
                .add("ptype", isInConstruction ? "1" : "2")
                .add("up_stamp", String.valueOf(time));
    }

    // 工地相册列表
    public static Protocol getConstructions(String uCode, String projectID, String startID, String endID) {
        // Album pages are requested with a fixed limit of "20".
        Protocol p =  Protocol.create("app.worker.albumlist")
                .add("ucode", uCode)
                .add("start_id", startID)
                .add("project_id", projectID)
                .add("limit", "20");
        if (!TextUtils.isEmpty(startID)) {
            p.add("start_id", startID);
        }
        // end_id is optional and is omitted when endID is null or empty.
        if (!TextUtils.isEmpty(endID)) {
            p.add("end_id", endID);
        }
        return p;
    }

    // 系统通知
    public static Protocol getSystemMessages(String uCode, String startID, String endID) {
        // System messages are requested with a fixed page size of "50", which differs from the
        // album list's 20.
        Protocol p = Protocol.create("app.worker.sysmsg")
                .add("ucode", uCode)
                .add("start_id", startID)
                .add("limit", "50");
        if (!TextUtils.isEmpty(startID)) {
            p.add("start_id", startID);
        }
        // end_id is sent only when endID is non-empty, as in getConstructions.
        if (!TextUtils.isEmpty(endID)) {
            p.add("end_id", endID);
        }
        return p;
    }

    // 获取会话列表
    public static Protocol getInitSessions(String uCode) {
        return Protocol.create("app.worker.chatlist")
                .add("ucode", uCode);
    }

    // 获取验证码
    public static Protocol sendVerification(String tel) {
        return Protocol.create("app.worker.smspw").add("tel",tel);
    }

    // 提交验证码
    public static Protocol submitVerification(String tel, String verificationCode) {
        return Protocol.create("app.worker.pwcheck").add("tel", tel).add("code" ,verificationCode);
    }

    // 修改密码新
    public static Protocol setPassword(String tel, String verificationCode, String newPW) {
        // Sends the same tel and code pair that submitVerification sends, together with the new
        // password under new_pw.
        return Protocol.create("app.worker.newpw")
                .add("tel", tel)
                .add("code", verificationCode)
                .add("new_pw", newPW);
    }

    // 获取联系人列表
    public static Protocol getBuddies(String uCode) {
        return Protocol.create("app.worker.cuslistv2")
                .add("ucode", uCode);
    }

    // 同步最后阅读时间
    public static Protocol syncReadTime(String uCode, HashMap<String, Long> infos, String systemStamp) {
        Protocol p = Protocol.create("app.worker.readtime")
                .add("ucode" ,uCode);
        // For a null or empty map the block is skipped, so time_info is then absent rather than
        // sent as an empty string.
        if (infos != null && infos.size() > 0) {
            // Each entry becomes key, comma, value, followed by a pipe, and the pipe after the
            // last entry is kept. For example, {"a"=5, "b"=7} yields "a,5|b,7|" or "b,7|a,5|",
            // because HashMap iteration order is unspecified.
            StringBuffer stringBuffer = new StringBuffer();
            Set<Map.Entry<String, Long>> set = infos.entrySet();
            for (Map.Entry<String, Long> entry : set) {
                stringBuffer.append(entry.getKey());
                stringBuffer.append(",");
                stringBuffer.append(entry.getValue());
                stringBuffer.append("|");
            }
            p.add("time_info", stringBuffer.toString());
        }
        // sys_read is added only when a stamp string is given, independent of whether time_info
        // was sent.
        if (!TextUtils.isEmpty(systemStamp)) {
            p.add("sys_read", systemStamp);
        }
        return p;
    }

    // 获取合同
    public static Protocol getContract(String uCode, String projectID) {
        return Protocol.create("app.worker.contract")
                .add("ucode", uCode)
                .add("project_id", projectID);
    }

    // 添加一条便签
    public static Protocol addNote(String uCode, String content, String voiceId, long stamp, Collection<String> localPics) {
        // stamp is sent as the decimal text of the long. The note text is always added, even when
        // it is empty.
        Protocol p = Protocol.create("app.worker.addnote")
                .add("ucode", uCode)
                .add("note_text", content)
                .add("note_time", String.valueOf(stamp));
        // The size check also guards the trailing-comma removal below, which on an empty buffer
        // would call delete(-1, 0) and throw StringIndexOutOfBoundsException.
        if (localPics != null && localPics.size() > 0) {
            StringBuffer stringBuffer = new StringBuffer();
            for (String picID : localPics) {
                stringBuffer.append(picID);
                stringBuffer.append(",");
            }
            // Drops the final comma. For example, ["p1","p2"] first builds "p1,p2," and then
            // becomes "p1,p2".
            stringBuffer.delete(stringBuffer.length() - 1, stringBuffer.length());
            p.add("note_items", stringBuffer.toString());
        }
        // voice_id is sent only for a non-empty voiceId, so a note without audio can pass null.
        if (!TextUtils.isEmpty(voiceId)) {
            p.add("voice_id", voiceId);
        }
        return p;
    }

    // 直接上传文件，返回一个fileID（图片 语聊）
    public static Protocol addNoteResource(String uCode, boolean isPic, String voiceLength, File file) {
        // item_type is "2" for pictures and "1" otherwise. voice_length is added only when
        // non-empty, so picture uploads can pass null for it.
        Protocol p = Protocol.create("app.worker.addnitem")
                .add("ucode", uCode)
                .add("item_type", isPic ? "2" : "1")
                .addFile("data", file);
        if (!TextUtils.isEmpty(voiceLength)) {
            p.add("voice_length", voiceLength);
        }
        return p;
    }

    // 修改一条便签
    public static Protocol modifyNote(String uCode, String remoteNoteID, String content, long stamp, String voiceID, ArrayList<String> pics) {
        // Uses the same field layout as addNote with note_id added. The pictures are joined the
        // same way, and the same non-empty check keeps the final delete from running on an empty
        // buffer.
        Protocol p = Protocol.create("app.worker.setnote")
                .add("ucode", uCode)
                .add("note_id", remoteNoteID)
                .add("note_text", content)
                .add("note_time", String.valueOf(stamp));
        if (pics != null && pics.size() > 0) {
            StringBuffer stringBuffer = new StringBuffer();
            for (String fileID : pics) {
                stringBuffer.append(fileID);
                stringBuffer.append(",");
            }
            stringBuffer.delete(stringBuffer.length() - 1, stringBuffer.length());
            p.add("note_items", stringBuffer.toString());
        }
        if (!TextUtils.isEmpty(voiceID)) {
            p.add("voice_id", voiceID);
        }
        return p;
    }

    // 删除一条便签
    public static Protocol deleteNote(String uCode, String remoteID) {
        return Protocol.create("app.worker.delnote")
                .add("ucode", uCode)
                .add("note_id", remoteID);
    }

    // 反馈问题（ucode 可为空）
    public static Protocol getSuggest(String uCode, String suggest) {
        // suggest_text is always sent, but ucode only when non-empty, so feedback can be built
        // without a user code.
        Protocol p = Protocol.create("app.worker.suggest").add("suggest_text", suggest);
        if (!TextUtils.isEmpty(uCode)) {
            p.add("ucode", uCode);
        }
        return p;
    }

    /**
     * 模板列表
     */
    public static Protocol getTemplates() {
        // This builder and the template and quotation builders after it read the ucode from
        // AccountManager when called. The request therefore carries whichever account was current
        // at build time, not at send time.
        return Protocol.create("app.worker.quotationTplList")
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    // 删除模板
    public static Protocol delTemplate(String id) {
        return Protocol.create("app.worker.quotationTplDel")
                .add("id", id)
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    /**
     * 模板明细
     */
    public static Protocol getTemplateDetail(String id) {
        return Protocol.create("app.worker.quotationTplDetail")
                .add("id", id)
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    /**
     * 置顶
     */
    public static Protocol upTemplate(String id) {
        return Protocol.create("app.worker.quotationTplStick")
                .add("id", id)
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    /**
     * 模板保存
     */
    public static Protocol saveTemplate(String id, String note, String name, JSONArray data) {
        // data.toString() runs while the Protocol is being built, so a null data throws
        // NullPointerException here. house_list carries the array's JSON text.
        return Protocol.create("app.worker.quotationTplSave")
                .add("id", id)
                .add("name", name)
                .add("note", note)
                .add("house_list", data.toString())
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    /**
     * 报价列表
     */
    public static Protocol getQuotations() {
        return Protocol.create("app.worker.quotationList")
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    /**
     * 删除报价
     */
    public static Protocol delQuotation(String id) {
        return Protocol.create("app.worker.quotationDel")
                .add("id", id)
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    /**
     * 置顶
     */
    public static Protocol upQuotation(String id) {
        return Protocol.create("app.worker.quotationStick")
                .add("id", id)
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    /**
     * 发送email
     */
    public static Protocol sendQuotation(String id, String email) {
        return Protocol.create("app.worker.quotationSend")
                .add("id", id)
                .add("email", email)
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    /**
     * 报价明细
     */
    public static Protocol getQuotationDetail(String id) {
        return Protocol.create("app.worker.quotationDetail")
                .add("id", id)
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    /**
     * 报价预览
     */
    public static Protocol getQuotationPreviewDetail(String id) {
        return Protocol.create("app.worker.quotationSendPreview")
                .add("id", id)
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    /**
     * 提交给业主
     */
    public static Protocol commitQuotation(String id, String projectID, String name, JSONArray data) {
        // Has the same fields as saveQuotation but uses a different action. projectID is sent
        // under the key work_order_id.
        return Protocol.create("app.worker.quotationToOwner")
                .add("id", id)
                .add("work_order_id", projectID)
                .add("name", name)
                .add("house_list", data.toString())
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    /**
     * 保存
     */
    public static Protocol saveQuotation(String id, String projectID, String name, JSONArray data) {
        return Protocol.create("app.worker.quotationSave")
                .add("id", id)
                .add("work_order_id", projectID)
                .add("name", name)
                .add("house_list", data.toString())
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    /**
     * 新建报价/模板
     */
    public static Protocol createQuotation(String id, String isTemplate, JSONObject rooms) {
        // isTemplate is a string passed through verbatim as type, not converted from a boolean.
        // rooms is serialized to JSON text under house_type and must be non-null.
        return Protocol.create("app.worker.quotationCreate")
                .add("id", id)
                .add("type", isTemplate)
                .add("house_type", rooms.toString())
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    /**
     * 增加房间
     */
    public static Protocol addQuotationRomm(String type) {
        return Protocol.create("app.worker.quotationRoom")
                .add("type", type)
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    /**
     * 获取基础配置
     */
    public static Protocol getBaseQuotation() {
        return Protocol.create("app.worker.quotationBase")
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    /**
     * 修改名称
     */
    public static Protocol renameQuotation(String id, String name) {
        return Protocol.create("app.worker.quotationChangeName")
                .add("id", id)
                .add("name", name)
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    public static Protocol renameTemplate(String id, String name) {
        // Differs from renameQuotation only in the action name.
        return Protocol.create("app.worker.quotationTplChangeName")
                .add("id", id)
                .add("name", name)
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    /**
     * 获取验证码
     */
    public static Protocol sendVerifyCode(String mobile){
        // The registration code request uses the key mobile, while the password-reset builders
        // send the number as tel.
        return Protocol.create("app.worker.sendRegisterSMS").add("mobile", mobile);
    }

    /**
     * 更换头像
     */
    public static Protocol changeAvatar(File file){
        return Protocol.create("app.worker.changeAvatar").addFile("data",file).add("ucode",AccountManager.getInstance().getUCode());
    }

    /**
     * 更改用户姓名
     */
    public static Protocol changeUsername(String username){
        return Protocol.create("app.worker.changeUserName").add("username",username).add("ucode",AccountManager.getInstance().getUCode());
    }

    /**
     * 注册
     */
    public static Protocol register(String imei, String mobile, String smsCode, String pwd) {
        return Protocol.create("app.worker.register")
                .add("device_token", imei)
                .add("mobile", mobile)
                .add("sms_code", smsCode)
                .add("password", pwd);
    }

    /**
     * 关于我们
     */
    public static Protocol getAboutUs(){
        return Protocol.create("app.system.aboutUs");
    }

    /**
     * 新闻列表
     * @param lastTime 最后阅读时间
     * @param limit 每次获取数量
     * @param type 新闻来源
     */
    public static Protocol getNews(String lastTime,int limit,int type){
        // limit and news_type go through the int form of add. last_access_time is omitted when
        // lastTime is null or empty.
        Protocol p = Protocol.create("app.worker.newsList")
                .add("limit", limit)
                .add("news_type", type);
        if(!TextUtils.isEmpty(lastTime)){
            p.add("last_access_time",lastTime);
        }
        return p;
    }

    /**
     * 获取新闻详情
     */
    public static Protocol getNewsInfo(String id,int type){
        return Protocol.create("app.worker.newsDetail")
                .add("news_id",id)
                .add("news_type",type);
    }

    // 保存合作
    public static Protocol publishCooperation(String cooperationID, boolean newHouse, String cityCode, String cityName, int acreage, int houseType, int budget, int fitmentType, String phone) {
        // new_old is 1 for a new house and 2 otherwise, sent as an int. acreage, houseType, budget
        // and fitmentType are passed through as given.
        Protocol p = Protocol.create("app.worker.releaseProjectCooperation")
                .add("ucode", AccountManager.getInstance().getUCode())
                .add("new_old", newHouse ? 1 : 2)
                .add("city_code", cityCode)
                .add("city_name", cityName)
                .add("area", acreage)
                .add("house_type", houseType)
                .add("budget", budget)
                .add("decorate_progress", fitmentType)
                .add("mobile", phone);
        // project_cooperation_id is sent only when a non-empty ID is given, and left out
        // otherwise.
        if (!TextUtils.isEmpty(cooperationID)) {
            p.add("project_cooperation_id", cooperationID);
        }
        return p;
    }

    // 我的合作列表
    public static Protocol getMyCooperation(String lastTime, String limit) {
        // limit is a String here, whereas getCooperations and getNews take it as an int.
        Protocol p = Protocol.create("app.worker.myProjectCooperationList")
                .add("limit", limit)
                .add("ucode", AccountManager.getInstance().getUCode());
        if (!TextUtils.isEmpty(lastTime)) {
            p.add("last_access_time", lastTime);
        }
        return p;
    }

    // 合作筛选条件
    public static Protocol getCooperationFilter() {
        return Protocol.create("app.worker.projectCooperationFilterOption");
    }

    // 筛选合作
    public static Protocol getCooperations(int limit, String time, String cityCode, int newHouse, int houseType) {
        // new_old here is the caller's raw int rather than being mapped from a boolean as in
        // publishCooperation, and no ucode is sent.
        Protocol p = Protocol.create("app.worker.filterProjectCooperationList")
                .add("limit", limit)
                .add("city_code", cityCode)
                .add("new_old", newHouse)
                .add("house_type", houseType);
        if (!TextUtils.isEmpty(time)) {
            p.add("last_access_time", time);
        }
        return p;
    }

    // 删除合作
    public static Protocol delCooperation(String cooperationID) {
        return Protocol.create("app.worker.delProjectCooperation")
                .add("project_cooperation_id", cooperationID)
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    // 招工、工作筛选条件
    public static Protocol getJobFilter() {
        return Protocol.create("app.worker.getjobsinfo");
    }

    // 发布招工
    public static Protocol publishRecruit(String workercate, String pay, String cityCode, String phone, String recruitID) {
        // The parameter workercate is sent under the key workcate. id is appended only when
        // recruitID is non-empty.
        Protocol p = Protocol.create("app.worker.saverecruit")
                .add("workcate", workercate)
                .add("pay", pay)
                .add("city_code", cityCode)
                .add("mobile", phone)
                .add("ucode", AccountManager.getInstance().getUCode());
        if (!TextUtils.isEmpty(recruitID)) {
            p.add("id", recruitID);
        }
        return p;
    }

    // 删除招工
    public static Protocol delRecruit(String recruitID) {
        return Protocol.create("app.worker.delrecruit")
                .add("id", recruitID)
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    // 发布求工
    public static Protocol publishJob(String workercate, String pay, String cityCode, String phone, String jobID) {
        // Mirrors publishRecruit field for field and differs only in the action name.
        Protocol p = Protocol.create("app.worker.savejob")
                .add("workcate", workercate)
                .add("pay", pay)
                .add("city_code", cityCode)
                .add("mobile", phone)
                .add("ucode", AccountManager.getInstance().getUCode());
        if (!TextUtils.isEmpty(jobID)) {
            p.add("id", jobID);
        }
        return p;
    }

    // 删除求工
    public static Protocol delJob(String jobID) {
        return Protocol.create("app.worker.deljob")
                .add("id", jobID)
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    // 我的求工
    public static Protocol getMyJobs(String lastTime) {
        // last_access_time is added even when lastTime is null or empty, unlike getNews, which
        // omits it in that case.
        return Protocol.create("app.worker.userjob")
                .add("last_access_time", lastTime)
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    // 我的招工
    public static Protocol getMyRecruits(String lastTime) {
        return Protocol.create("app.worker.userrecruit")
                .add("last_access_time", lastTime)
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    // 抢单
    public static Protocol grabOrder(String id) {
        // Uses the same action as doScramble but sends only scramble_id with the AccountManager
        // ucode. doScramble also sends city_name and city_code, and takes the ucode as an
        // argument.
        return Protocol.create("app.worker.doscramble")
                .add("scramble_id", id)
                .add("ucode", AccountManager.getInstance().getUCode());
    }

    // 首页
    public static Protocol homepage(String lastTime) {
        // Sends only the time, with no ucode.
        return Protocol.create("app.worker.chiefIndex")
                .add("last_access_time", lastTime);
    }


    /**
     * 抢单
     *
     * @param scramble_id 抢单ID
     * @param city_name   城市名
     * @param city_code   城市码
     * @param ucode       用户ID
     */
    public static Protocol doScramble(String scramble_id, String city_name, String city_code, String ucode) {
        return Protocol.create("app.worker.doscramble")
                .add("scramble_id", scramble_id)
                .add("city_name", city_name)
                .add("city_code", city_code)
                .add("ucode", ucode);
    }

    public static Protocol getRecruits(String lastTime, String cityCode, int jobCode, int salary) {
        // The time is added first and only when non-empty. city_code, workcate and pay are always
        // added, the last two through the int form of add.
        Protocol p = Protocol.create("app.worker.getrecruitlist");
        if (!TextUtils.isEmpty(lastTime)) {
            p.add("last_access_time", lastTime);
        }
        p.add("city_code", cityCode)
                .add("workcate", jobCode)
                .add("pay", salary);
        return p;
    }

    public static Protocol getJobs(String lastTime, String cityCode, int jobCode, int salary) {
        // Has the same shape as getRecruits but uses the job-list action.
        Protocol p = Protocol.create("app.worker.getjoblist");
        if (!TextUtils.isEmpty(lastTime)) {
            p.add("last_access_time", lastTime);
        }
        p.add("city_code", cityCode)
                .add("workcate", jobCode)
                .add("pay", salary);
        return p;
    }

    public static Protocol getDynamic(String lastTime) {
        return Protocol.create("app.worker.getdynamic")
                .add("last_access_time", lastTime);
    }

    public static Protocol getForemanDetailV2(String simpleForemanId, String uCode) {
        // Both branches build the same chiefInfo request, and ucode is attached only when uCode is
        // non-empty. For example, a null uCode yields just chief_id.
        return TextUtils.isEmpty(uCode) ?
                Protocol.create("app.worker.chiefInfo")
                        .add("chief_id", simpleForemanId) :
                Protocol.create("app.worker.chiefInfo")
                        .add("chief_id", simpleForemanId)
                        .add("ucode", uCode);
    }

    public static Protocol getComments(String simpleForemanId, String uCode) {
        // Uses the same pattern as getForemanDetailV2, applied to the chief comment list.
        return TextUtils.isEmpty(uCode) ?
                Protocol.create("app.worker.chiefCommentList")
                        .add("chief_id", simpleForemanId) :
                Protocol.create("app.worker.chiefCommentList")
                        .add("chief_id", simpleForemanId)
                        .add("ucode", uCode);
    }

}
