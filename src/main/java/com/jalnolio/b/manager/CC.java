/*
 * Static facade that the UI calls for business operations, forwarding them to ProjectInfoManager,
 * UniverseManager, IMEngine and MessageManager. It also owns two pieces of shared state.
 * lastQueryTimes rate-limits refreshes per class. sessionListeners maps each caller's IM listener
 * to the wrapper that is actually registered with IMEngine. reset has to run on logout or account
 * switch to clear the previous user's read marks, SQLite cache and refresh timestamps; login calls
 * it before starting IM for the new account.
 */
package com.jalnolio.b.manager;

import android.text.TextUtils;
import android.util.Base64;

import com.jalnolio.b.model.Account;
import com.jalnolio.b.model.City;
import com.jalnolio.b.model.HomepageInfo;
import com.jalnolio.b.model2.BNew;
import com.jalnolio.b.model2.Buddy;
import com.jalnolio.b.model2.NewDetail;
import com.jalnolio.b.model2.Post;
import com.jalnolio.b.model2.Project;
import com.jalnolio.b.model2.Session;
import com.jalnolio.b.model2.SystemMessage;
import com.jalnolio.b.view.fragment.HomeFragment;
import com.jalnolio.b.view.fragment.SignedCustomersFragment;
import com.jalnolio.b.view.fragment.UnSignedCustomersFragment;
import com.jalnolio.common.SimpleListListener;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.SimpleListenerV2;
import com.jalnolio.common.im.IMEngine;
import com.jalnolio.common.im.MessageManager;
import com.jalnolio.common.im.SMessage;
import com.jalnolio.hive.util.MD5Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 业务接口的统一入口
 */
public class CC {

	/**
	 * 对密码进行加密
	 *
	 * @param source
	 * @return
	 */
	public static String encodePassword(String source) {
		// Empty or null input gives "" rather than an encoded value.
		if (TextUtils.isEmpty(source)) {
			return "";
		}
		StringBuffer sBuffer = new StringBuffer();
		// Concatenates the first 8 characters of MD5Util.toMD5(source), the NO_WRAP Base64 of the
		// source's default-charset bytes, and characters 10 to 13 of the same digest. For "abc"
		// that is 8 + 4 ("YWJj") + 4 = 16 characters, which the final Base64 turns into 24.
		sBuffer.append(MD5Util.toMD5(source).substring(0, 8))
				.append(new String(Base64.encode(source.getBytes(), Base64.NO_WRAP)))
				.append(MD5Util.toMD5(source).substring(10, 14));

		return new String(Base64.encode(sBuffer.toString().getBytes(), Base64.NO_WRAP));
	}

	/**
	 * 设置对应会话已读.设置会话中最新消息的时间作为读取时间
	 * @param targetId
	 */
	public static void setMessageRead(String targetId) {
		// Uses the newest stored message's time for the read mark, not the current clock.
		long latestMessageTime = IMEngine.getLatestMessageTime(targetId);
		IMEngine.setRead(targetId, latestMessageTime);
	}

	/**
	 * 设置系统消息已读
	 * @param localTime
	 */
	public static void setSystemMessageRead(long localTime) {
		ProjectInfoManager.getInstance().setReadForSystemMessage(localTime);
	}

	/**
	 * 获取当前用户所有会话列表
	 * @param listener
	 */
	public static void getSessions(SimpleListListener<Session> listener) {
		ProjectInfoManager.getInstance().getSessions(listener);
	}

	/**
	 * 更新未读消息数
	 * @param l
	 */
	public static void syncUnread(SimpleListener<HashMap<String, Integer>> l) {
		ProjectInfoManager.getInstance().syncUnread(l);
	}

	/**
	 * 获取好友列表
	 * @param l
	 */
	public static void refreshBuddies(final SimpleListListener<Buddy> l) {
		ProjectInfoManager.getInstance().refreshBuddies(l);
	}

	/**
	 * 获取工程列表
	 * @param noCache
	 * @param signed
	 * @param listener
	 */
	public static void getProjects(boolean noCache, boolean signed, SimpleListListener<Project> listener) {
		ProjectInfoManager.getInstance().getProjects(noCache, signed, listener);
	}

	/**
	 * 获取指定工程的施工动态
	 * @param noCache
	 * @param projectId
	 * @param listener
	 */
	public static void getConstructions(boolean noCache, String projectId, SimpleListListener<Post> listener) {
		getConstructions(noCache, projectId, "", listener);
	}

	/**
	 * 获取指定工程的施工动态
	 * @param noCache
	 * @param projectId
	 * @param beforeId 加载此id之前的消息，可为空字串
	 * @param listener
	 */
	public static void getConstructions(boolean noCache, String projectId, String beforeId, SimpleListListener<Post> listener) {
		ProjectInfoManager.getInstance().getConstructions(noCache, projectId, beforeId, listener);
	}

	/**
	 * 获取系统消息
	 * @param noCache
	 * @param listener
	 */
	public static void getSystemMessages(boolean noCache, SimpleListListener<SystemMessage> listener) {
		getSystemMessages(noCache, "", listener);
	}

	/**
	 * 获取系统消息
	 * @param noCache
	 * @param beforeId 加载此id之前的消息，可为空字串
	 * @param listener
	 */
	public static void getSystemMessages(boolean noCache, String beforeId, SimpleListListener<SystemMessage> listener) {
		ProjectInfoManager.getInstance().getSystemMessages(noCache, beforeId, listener);
	}

	/**
	 * 意见反馈
	 * @param listener
	 * @param content
	 */
	public static void feedback(SimpleListener<String> listener, String content) {
		ProjectInfoManager.getInstance().feedback(listener, content);
	}

	/**
	 * 获取指定工程的合同列表
	 * @param projectId
	 * @param listener
	 */
	public static void getContract(String projectId, SimpleListListener<HashMap<String, String>> listener) {
		ProjectInfoManager.getInstance().getContract(projectId, listener);
	}

	/**
	 * 用户退出或切换账户需要调用此方法，重置所有数据
	 */
	public static void reset() {
		ProjectInfoManager.getInstance().resetFirstMark();
		IMEngine.cleanRead();
		CacheManager.getInstance().clean();
		// Clearing the records lets the new user's first allowQuery for every screen pass at once.
		clearRefreshDurationRecords();
	}

	/**
	 * 300,000 ms.
	 */
	private static final long MAX_REFRESH_DURATION = 5 * 60 * 1000;// 5分钟
	/**
	 * Keyed by class name; holds the time in ms of the last allowed query for that class.
	 */
	private static HashMap<String, Long> lastQueryTimes = new HashMap<>();

	/**
	 * 判断是否可以刷新，同一类对象5分钟内只允许一次
	 * @param obj
	 * @return
	 */
	public static boolean allowQuery(Object obj) {
		// The key is the runtime class, so every instance of the same class shares one window; a
		// null obj throws here.
		String key = obj.getClass().getName();
		long now = System.currentTimeMillis();
		if (lastQueryTimes.containsKey(key)) {
			long lastTime = lastQueryTimes.get(key);
			// A refused call does not update the timestamp, so the window runs from the last
			// allowed call. A call at 0 is allowed, one at 4 min is refused, and one at exactly 5
			// min is allowed, since 300000 < 300000 is false.
			if (now - lastTime < MAX_REFRESH_DURATION) {
				return false;
			}
		}
		lastQueryTimes.put(key, now);
		return true;
	}

	/**
	 * 重置首页刷新时间
	 */
	public static void resetHomepageRefreshTime() {
		// Storing 0 instead of removing the key makes now - 0 far exceed the window, so
		// HomeFragment's next allowQuery passes.
		lastQueryTimes.put(HomeFragment.class.getName(),0L);
	}

	public static void resetSignedRefreshTime() {
		lastQueryTimes.put(SignedCustomersFragment.class.getName(), 0L);
	}

	public static void resetUnsignedRefreshTime() {
		lastQueryTimes.put(UnSignedCustomersFragment.class.getName(), 0L);
	}

	/**
	 * 清理缓存的刷新记录数据
	 */
	public static void clearRefreshDurationRecords() {
		lastQueryTimes.clear();
	}

	/**
	 * 获取指定会话
	 * @param sessionId
	 * @return
	 */
	public static Session getSession(String sessionId) {
		return ProjectInfoManager.getInstance().getSession(sessionId);
	}

	/**
	 * 获取指定好友
	 * @param chatId
	 * @return
	 */
	public static Buddy getBuddy(String chatId) {
		return ProjectInfoManager.getInstance().getBuddy(chatId);
	}

	/**
	 * 获取系统消息会话
	 * @param listener
	 */
	public static void getSystemSession(final SimpleListener<Session> listener) {
		ProjectInfoManager.getInstance().getSystemSession(listener);
	}

	/**
	 * Lets unregisterIMListener find the wrapper made for a given listener; a listener registered
	 * twice reuses its wrapper.
	 */
	private static HashMap<IMEngine.IMListener, IMEngine.IMListener> sessionListeners = new HashMap<>();

	/**
	 * 监听IM消息事件，如果对应的id不存在好友数据，则先刷新好友列表，再通知listener
	 * @param listener
	 */
	public static void registerIMListener(final IMEngine.IMListener listener) {
		IMEngine.IMListener sessionListener = sessionListeners.get(listener);
		if (sessionListener == null) {
			sessionListener = new IMEngine.IMListener() {
				@Override
				public void onReceiveMessage(final ArrayList<SMessage> messages, final boolean fromCache, final boolean isLoadmore) {
					boolean existNewSession = false;//是否有新的好友会话
					// Snapshot of known buddy IDs, taken once per batch.
					ArrayList<String> currentIds = ProjectInfoManager.getInstance().getBuddyIDs();
					for (SMessage message : messages) {
						// At the first message from an unknown target, buddies are refreshed and
						// the whole batch is forwarded only when the refresh finishes; if the
						// refresh fails, the batch is not forwarded. The break limits it to one
						// refresh per batch, even with several unknown targets.
						if (!currentIds.contains(message.targetID)) {//不存在该好友，执行同步
							refreshBuddies(new SimpleListListener<Buddy>() {
								@Override
								public void onFinish(ArrayList<Buddy> result) {
									listener.onReceiveMessage(messages, fromCache, isLoadmore);
								}

								@Override
								public void onError(String msg) {
								}
							});
							existNewSession = true;
							break;
						}
					}
					if (!existNewSession) {
						listener.onReceiveMessage(messages, fromCache, isLoadmore);
					}
				}
			};
			sessionListeners.put(listener, sessionListener);
		}
		// IMEngine gets the wrapper, not the caller's listener, so unregistering has to go through
		// unregisterIMListener here.
		IMEngine.registerIMListener(sessionListener);
	}

	public static void unregisterIMListener(final IMEngine.IMListener listener) {
		// Removing the mapping means a later register builds a fresh wrapper.
		IMEngine.IMListener sessionListener = sessionListeners.remove(listener);
		if (sessionListener != null) {
			IMEngine.unregisterIMListener(sessionListener);
		}
	}

	/**
	 * 提供给发送消息的监听
	 * @param listener
	 */
	public static void registerDeliverListener(final IMEngine.DeliverListener listener) {
		IMEngine.registerDeliverListener(listener);
	}

	public static void unregisterDeliverListener(final IMEngine.DeliverListener listener) {
		IMEngine.unregisterDeliverListener(listener);
	}

	/**
	 * 取消注册完整消息监听
	 * @param listener
	 */
	public static void unregisterMessageListener(IMEngine.IMListener listener) {
		// Unlike unregisterIMListener, this passes the listener straight to IMEngine without
		// looking up a wrapper.
		IMEngine.unregisterFullListener(listener);
	}

	/**
	 * 获取一页消息
	 * @param listener
	 * @param targetId
	 * @param limit
	 */
	public static void getMessages(IMEngine.IMListener listener, String targetId, int limit) {
		IMEngine.getMessages(listener, targetId, limit);
	}

	/**
	 * 按最后的时间戳获取消息
	 * @param endTimestamp
	 * @param endLocalId
	 * @param targetId
	 * @param limit
	 */
	public static void getMessages(String endTimestamp, String endLocalId, String targetId, int limit) {
		IMEngine.getMessages(endTimestamp, targetId, limit);
	}

	/**
	 * 发送消息
	 * @param message
	 */
	public static void sendMessage(final SMessage message) {
		//先执行文件上传，上传结果作为消息内容发送到服务器
		if (message.type == SMessage.Type.AUDIO) {
			// audioLength must hold a decimal integer, or parseInt throws before any upload
			// starts.
			MessageManager.getInstance().uploadAudio(Integer.parseInt(message.audioLength), new File(message.localPath),
					new SimpleListener<String>() {
						@Override
						public void onFinish(String fileUrl) {
							// The returned URL replaces content before sending; if the upload
							// fails, onError does nothing and the message is never sent.
							message.content = fileUrl;
							//上传完成之后发送消息
							IMEngine.sendMessage(message);
						}

						@Override
						public void onError(String msg) {
						}
					});
		} else if (message.type == SMessage.Type.PICTURE) {
			MessageManager.getInstance().uploadImage(new File(message.localPath), new SimpleListener<String>() {
				@Override
				public void onFinish(String fileKey) {
					// Same flow as audio, except the upload returns a file key that becomes the
					// content.
					message.content = fileKey;
					//上传完成之后发送消息
					IMEngine.sendMessage(message);
				}

				@Override
				public void onError(String msg) {
				}
			});
		} else {
			//文字消息直接发送
			IMEngine.sendMessage(message);
		}
	}

	/*注册现有用户系统相对应的接口*/
	//获取注册手机验证码
	public static void sendVerifyCode(String mobileNum, SimpleListener<String> l) {
		UniverseManager.getInstance().sendRegisterVerification(mobileNum, l);
	}

	/**
	 * 更换头像
	 * @param avatar
	 * @param listener
	 */
	public static void changeAvatar(File avatar, SimpleListener<String> listener) {
		UniverseManager.getInstance().changeAvatar(avatar, listener);
	}

	/**
	 * 修改用户名
	 * @param username
	 * @param listener
	 */
	public static void changeUsername(String username, SimpleListener<String> listener) {
		UniverseManager.getInstance().changeUserName(username, listener);
	}


	/**
	 * 用验证码注册用户
	 *
	 * @param mobile
	 * @param password
	 * @param vcode
	 * @param listener
	 */
	public static void register(String mobile, String password, String vcode, SimpleListener<Account> listener) {
		UniverseManager.getInstance().register(mobile, password, vcode, listener);
	}


	/*关于我们*/
	public static void getAboutUs() {
	}

	/*获取新闻*/
	public static void getNews() {
	}


	/*合作招聘*/
	public static void publishCooperation(String cooperationId, boolean isNew, String cityCode, String cityName, int area, int houseType, int budget, int progress, String mobile, SimpleListener<Object> listener) {
		UniverseManager.getInstance().publishCooperation(cooperationId, isNew, cityCode, cityName, area, houseType, budget, progress, mobile, listener);
	}

	public static void getMyCooperation() {
	}

	public static void getCooperationFilter() {
	}

	public static void getCooperations() {
	}

	public static void delCooperation() {
	}


	//-----项目发包-------
	public static void getJobFilter() {
	}

	public static void getRecruits() {
	}

	public static void getJobs() {
	}

	//项目发包发布
	public static void publishRecruit() {
	}

	public static void delRecruit() {
	}

	//-------项目招包 -------
	//项目招包发布
	public static void publishJob() {
	}

	public static void delJob() {
	}

	public static void getMyJobs() {
	}

	public static void getMyRecruits() {
	}

	public static void grabOrder() {
	}

	/**
	 * 首页信息
	 * @param listener
	 */
	public static void getHomepage(SimpleListenerV2<HomepageInfo> listener) {
		UniverseManager.getInstance().getHomepage(listener);
	}

	public static void setHomeMsgRead(int id) {
		UniverseManager.getInstance().setHomeMsgRead(id);
	}

	/**
	 * 抢单
	 * @param cooperateId
	 * @param listener
	 */
	public static void doScramble(String cooperateId, SimpleListener<String> listener) {
		UniverseManager.getInstance().doScramble(cooperateId, listener);
	}

	public static City getCity() {
		return UniverseManager.getCity();
	}

	public static void setCityCode(String cityCode) {
		UniverseManager.setCityCode(cityCode);
	}

	public static String getRegisterUpgradeUrl() {
		return UniverseManager.getRegisterUpgradeUrl();
	}

	public static void getDynamic(String addTime, SimpleListener<ArrayList<HomepageInfo.Dynamic>> listener) {
		UniverseManager.getInstance().getDynamic(addTime, listener);
	}

	public static void getNews(String addtime, int type, SimpleListener<ArrayList<BNew>> listener) {
		// Passes a fixed 50 as UniverseManager.getNews's first argument.
		UniverseManager.getInstance().getNews(50, addtime, type, listener);
	}

	public static void getNewInfo(String id, int type, SimpleListener<NewDetail> listener) {
		UniverseManager.getInstance().getNewInfo(id, type, listener);
	}
}
