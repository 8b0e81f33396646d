/*
 * Client-side manager for the app's listings: it sends verification codes, registers, renames and
 * changes avatars, fetches the homepage, and publishes, lists and deletes cooperations, recruits
 * and jobs. It also fetches news, dynamics, foreman details and comments, and keeps the user's
 * city choices in shared preferences. Each network method builds a request with Protocols, runs it
 * through TaskUtil.newTask, and in the callback checks AllParser.success before parsing with
 * AllParser and reporting through the inherited handleSuccess or handleError. Network failures go
 * to the handleError overload that takes the timeout flag. The homepage path also reads and
 * rewrites a CacheManager record, which setHomeMsgRead edits too.
 */
package com.jalnolio.b.manager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.jalnolio.b.model.Account;
import com.jalnolio.b.model.City;
import com.jalnolio.b.model.HomepageInfo;
import com.jalnolio.b.model2.BNew;
import com.jalnolio.b.model2.CommentResult;
import com.jalnolio.b.model2.Cooperation;
import com.jalnolio.b.model2.ForemanDetail;
import com.jalnolio.b.model2.Job;
import com.jalnolio.b.model2.JobFilter;
import com.jalnolio.b.model2.NewDetail;
import com.jalnolio.b.model2.Recruit;
import com.jalnolio.b.parser.AllParser;
import com.jalnolio.common.AbstractManager;
import com.jalnolio.common.Protocols;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.SimpleListenerV2;
import com.jalnolio.common.TaskUtil;
import com.jalnolio.common.im.IMEngine;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.App;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 裝修宇宙管理器
 */
@SuppressWarnings("UnusedDeclaration")
public class UniverseManager extends AbstractManager {

	/**
	 * Category selectors for setHomeMsgRead; each picks which homepage section's has_new flag is
	 * cleared.
	 */
	public static final int RECRUIT = 0;
	public static final int COOPERATION = 1;
	public static final int PASTIME = 2;

	/**
	 * Created lazily by getInstance and then reused for the life of the process.
	 */
	private static UniverseManager INSTANCE;

	/**
	 * Initialised when the class loads, so App.getContext() must already return a context by then;
	 * the city helpers that use it share this one preferences object.
	 */
	private static SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());

	/**
	 * Set only by register, and only after AccountManager reports the parsed account as saved.
	 */
	private Account account;
	/**
	 * Guards the save-then-assign in register, so that account changes only when the store
	 * accepted the new value.
	 */
	private ReentrantLock accountLock = new ReentrantLock();

	/**
	 * Private so that callers go through getInstance.
	 */
	private UniverseManager() {
	}

	/**
	 * Synchronized so that two threads calling at once cannot each create an instance.
	 */
	public static synchronized UniverseManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new UniverseManager();
		}
		return INSTANCE;
	}

	/*
	 * 说明：发送手机验证码
	 * 参数：Tel
	 */
	public void sendVerification(String tel, final SimpleListener<String> listener) {
		// Success reports the reply's message text; a server-side failure passes the whole reply
		// to handleError, and a network failure passes only the timeout flag.
		TaskUtil.newTask(Protocols.sendVerification(tel), new TaskUtil.Listener() {
			@Override
			public void onFinish(final JSONObject jsonObject) {
				if (AllParser.success(jsonObject)) {
					handleSuccess(listener, jsonObject.optString("message"));
				} else {
					handleError(listener, jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

	/*
	 * Describe: 将首页缓存中对应类型的消息标记为已读
	 */
	public void setHomeMsgRead(int what){
		// Changes only the cached copy; nothing is sent to the server. The next getHomepage reads
		// this edited record and shows it first.
		CacheManager.Key key = CacheManager.Key.forHomepage();
		CacheManager.Record localRecord = CacheManager.getInstance().getContent(key);
		// With no cached record or no content there is nothing to mark, so the method returns
		// without writing.
		if(localRecord!=null&&localRecord.content!=null){
			try {
				JSONObject localJO = new JSONObject(localRecord.content);
				JSONObject info = localJO.optJSONObject("data");
				// The record is written back only when a data object exists. An unknown value of
				// what changes no flag, but the record is still re-saved with a fresh timestamp.
				if(info != null){
					switch (what){
						case RECRUIT:
							if (info.optJSONObject("job_recruit_type") != null) {
								// has_new is set to 0 only when the section object is present; a
								// missing section is left absent rather than created.
								info.optJSONObject("job_recruit_type").put("has_new",0);
							}
							break;
						case COOPERATION:
							if (info.optJSONObject("project_cooperation_type") != null) {
								info.optJSONObject("project_cooperation_type").put("has_new",0);
							}
							break;
						case PASTIME:
							if (info.optJSONObject("recreation_type") != null) {
								info.optJSONObject("recreation_type").put("has_new",0);
							}
							break;
					}
					CacheManager.getInstance().saveContent(key, System.currentTimeMillis(), localJO.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Describe: 获取首页缓存接口
	 */
	public void getHomepage(final SimpleListenerV2<HomepageInfo> listener) {
		// Can call the listener twice: first with the cached copy and the flag true, then with the
		// fresh reply and the flag false, or with an error.
		final CacheManager.Key key = CacheManager.Key.forHomepage();
		CacheManager.Record localRecord = CacheManager.getInstance().getContent(key);
		HomepageInfo localCache = null;
		if (localRecord != null && localRecord.content != null) {
			try {
				JSONObject localJO = new JSONObject(localRecord.content);
				// If the cached text fails to parse, localCache stays null and the request runs as
				// if nothing were cached.
				localCache = AllParser.parserHomepage(localJO);
				handleSuccess(listener, localCache, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The cached serverTime goes to the server; with no cache an empty string is sent. For
		// example, a cache holding serverTime "1500" sends "1500".
		String time = localCache == null ? "" : localCache.serverTime;
		final HomepageInfo finalCache = localCache;
		// finalCache exists because the anonymous listener can only capture effectively final
		// locals.
		TaskUtil.newTask(Protocols.homepage(time), new TaskUtil.Listener() {
            @Override
            public void onFinish(final JSONObject jsonObject) {
                if (AllParser.success(jsonObject)) {
                    JSONObject info = jsonObject.optJSONObject("data");
                    // This merge runs only when a cached copy exists. For each category the server
                    // marks with has_new 0 and the cache holds, the cached preview_content replaces
                    // the server's, so the preview already shown stays until the server reports
                    // something new.
                    if (info != null && finalCache != null) {
                        try {
                            JSONObject data = info.optJSONObject("job_recruit_type");
                            if (data != null && data.optInt("has_new") == 0) {
                                if (finalCache.recruit != null) {
                                    data.put("preview_content", finalCache.recruit.previewContent);
                                }
                            }

                            data = info.optJSONObject("project_cooperation_type");
                            if (data != null && data.optInt("has_new") == 0) {
                                if (finalCache.cooperation != null) {
                                    data.put("preview_content", finalCache.cooperation.previewContent);
                                }
                            }

                            data = info.optJSONObject("recreation_type");
                            if (data != null && data.optInt("has_new") == 0) {
                                if (finalCache.recreation != null) {
                                    data.put("preview_content", finalCache.recreation.previewContent);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The whole reply is cached, including any preview_content just merged in, so
                    // the next call's first callback matches what is delivered here.
                    CacheManager.getInstance().saveContent(key, System.currentTimeMillis(), jsonObject.toString());
                    handleSuccess(listener, AllParser.parserHomepage(jsonObject), false);
                } else {
                    // With nothing shown yet, the no-detail error overload is used; when cached
                    // data was already delivered, the server's reply goes to handleError instead.
                    if (finalCache == null) {
                        handleError(listener);
                    } else {
                        handleError(listener, jsonObject);
                    }
                }
            }

            @Override
            public void onNetworkError(boolean isTimeout) {
                // Same split as the server error path: no cache gives the plain error, an existing
                // cache gives the timeout flag.
                if (finalCache == null) {
                    handleError(listener);
                } else {
                    handleError(listener, isTimeout);
                }
            }
        });
	}

	/*
	 * Describe: 发送验证码接口
	 */
	public void sendRegisterVerification(String mobile, final SimpleListener<String> listener) {
		// Reports the reply's message on success, like sendVerification, but builds its request
		// with Protocols.sendVerifyCode.
		TaskUtil.newTask(Protocols.sendVerifyCode(mobile), new TaskUtil.Listener() {
			@Override
			public void onFinish(final JSONObject jsonObject) {
				if (AllParser.success(jsonObject)) {
					handleSuccess(listener, jsonObject.optString("message"));
				} else {
					handleError(listener, jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

	/*
	 * Describe: 修改用户名
	 */
	public void changeUserName(String userName, final SimpleListener<String> listener) {
		// On success the listener gets the reply's data field read as a string, not a message
		// field.
		TaskUtil.newTask(Protocols.changeUsername(userName), new TaskUtil.Listener() {
			@Override
			public void onFinish(final JSONObject jsonObject) {
				if (AllParser.success(jsonObject)) {
					handleSuccess(listener, jsonObject.optString("data"));
				} else {
					handleError(listener, jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

	/*
	 * Describe: 抢单
	 */
	public void doScramble(String id, final SimpleListener<String> listener) {
		// When no account is stored, no request is made and the listener gets no callback at all.
		Account account = AccountManager.getInstance().getAccount();
		if (null != account) {
			// getCity never returns null; it falls back to a fixed code and name, so the request
			// always carries a city.
			City city = getCity();
			TaskUtil.newTask(Protocols.doScramble(id, city.cityName, city.cityCode, account.ucode), new TaskUtil.Listener() {
				@Override
				public void onFinish(final JSONObject jsonObject) {
					if (AllParser.success(jsonObject)) {
						JSONObject info = jsonObject.optJSONObject("data");
						// A successful reply without a data object still reports success, with an
						// empty url.
						String url = "";
						if (info != null) {
							url = info.optString("url");
						}
						handleSuccess(listener, url);
					} else {
						handleError(listener, jsonObject);
					}
				}

                @Override
                public void onNetworkError(boolean isTimeout) {
                    handleError(listener, isTimeout);
                }
            });
		}
	}

	/*
	 * Describe: 注册
	 */
	public void register(String userName, String password, String captcha, final SimpleListener<Account> listener) {
		// The device IMEI from AndroidUtil is sent along with the user name, captcha and password.
		TaskUtil.newTask(Protocols.register(AndroidUtil.getIMEI(App.getContext()), userName, captcha, password), new TaskUtil.Listener() {
			@Override
			public void onFinish(final JSONObject jsonObject) {
				if (AllParser.success(jsonObject)) {
					JSONObject dataJo = jsonObject.optJSONObject("data");
					// saved turns true only when the reply has data and AccountManager accepts the
					// parsed account; otherwise the call counts as a failure.
					boolean saved = false;
					if (dataJo != null) {
						Account tmpAccount = AllParser.parserAccount(dataJo);
						// The save and the assignment to account happen together under the lock,
						// so account never holds a value the store rejected.
						accountLock.lock();
						try{
							if(AccountManager.getInstance().saveAccount(tmpAccount)){
								account = tmpAccount;
								saved = true;
							}
						}finally{
							accountLock.unlock();
						}
					}
					// A reply whose account was not stored registers nobody.
					if (!saved) {
						handleError(listener, jsonObject);
						return;
					}
					// Order matters here: CC.reset() runs first, then the IM engine gets its last
					// offset from the reply's server_time before it starts with the new account's
					// id, ucode, picture and name. NotifyManager registers on IM only after that,
					// and the listener hears of success last.
					CC.reset();
					IMEngine.setLastOffset(dataJo == null ? 0 : dataJo.optLong("server_time"));
					IMEngine.start(false, account.id, account.ucode, account.picurl,account.name);

					NotifyManager.INSTANCE.registerOnIM();

					handleSuccess(listener, account);
				} else {
					handleError(listener, jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

	/*
	 * Describe: 修改头像
	 */
	public void changeAvatar(File pic, final SimpleListener<String> listener) {
		// Unlike most methods here, success is not checked with AllParser.success; it is judged by
		// a non-empty data.avatar string.
		TaskUtil.newTask(Protocols.changeAvatar(pic), new TaskUtil.Listener() {
			@Override
			public void onFinish(final JSONObject jsonObject) {
				String propertyValue = null;
				try {
					// A null reply falls through with no callback to the listener.
					if (null != jsonObject) {
						JSONObject dataJO = jsonObject.getJSONObject("data");
						propertyValue = dataJO.getString("avatar");
						if (!TextUtils.isEmpty(propertyValue)) {
							handleSuccess(listener, propertyValue);
						} else {
							handleError(listener, jsonObject);
						}
					}
				} catch (JSONException e) {
					// A missing data object or avatar field throws from getJSONObject or getString
					// and is reported as an error with the reply.
					handleError(listener, jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

	/***************************** /约工队•找活干(项目合作)*****************************/

	/**
	 *
	 * @param cooperationID 	工地ID
	 * @param isNew 	是否新房
	 * @param cityCode 		城市CODE
	 * @param cityName 		城市名称
	 * @param area 			房屋面积
	 * @param houseType 	户型
	 * @param budget 		预算
	 * @param progress 		装修进度
	 * @param mobile 		电话
	 * @param listener 		响应结果 SimpleListener
	 */
	public void publishCooperation(String cooperationID,boolean isNew,String cityCode,String cityName,int area,int houseType,int budget,int progress,String mobile,final SimpleListener<Object> listener){
		// Success carries no payload; the listener receives null.
		TaskUtil.newTask(Protocols.publishCooperation(cooperationID, isNew, cityCode, cityName, area, houseType, budget, progress, mobile), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject jsonObject) {
				if(AllParser.success(jsonObject)){
					handleSuccess(listener,null);
				}else{
					handleError(listener, jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

	/**
	 *
	 * @param time 上拉或下拉的时间
	 * @param limit 拉取的条数
	 * @param listener listener值
	 */
	public void getMyCooperation(String time,String limit,final SimpleListener<ArrayList<Cooperation>> listener){
		// The reply's data.project_cooperation_list is read directly; each element is parsed in
		// order, and an empty array gives an empty list.
		TaskUtil.newTask(Protocols.getMyCooperation(time,limit), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject jsonObject) {
				if(AllParser.success(jsonObject)){
					ArrayList<Cooperation> list = new ArrayList<Cooperation>();
					JSONArray ja = jsonObject.optJSONObject("data").optJSONArray("project_cooperation_list");
					int lenth = ja.length();
					for (int i=0;i<lenth;i++){
						list.add(AllParser.parserCooperation(ja.optJSONObject(i)));
					}
					handleSuccess(listener,list);
				}else{
					handleError(listener, jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

    /**
	 * 户型信息
	 * @param listener
	 */
	public void getCooperationFilter(final SimpleListener<SparseArray<String>> listener){
		// Builds a map from each entry's house_type_val to its house_type_name; a value that
		// repeats keeps the later name.
		TaskUtil.newTask(Protocols.getCooperationFilter(), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject jsonObject) {
				if (AllParser.success(jsonObject)) {
					SparseArray<String> result = new SparseArray<String>();
					JSONArray ja = jsonObject.optJSONObject("data").optJSONArray("house_type_list");
					for (int i = 0, l = ja.length(); i < l; i++) {
						JSONObject typeJO = ja.optJSONObject(i);
						int id = typeJO.optInt("house_type_val");
						String v = typeJO.optString("house_type_name");
						result.put(id, v);
					}
					handleSuccess(listener, result);
				} else {
					handleError(listener, jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

	/**
	 *
	 * @param limit 拉取的条数
	 * @param time 上拉或下拉的时间
	 * @param city_code 城市编码
	 * @param is_new 是否是新房
	 * @param house_type 户型
	 * @param listener listener值
	 */
	public void getCooperations(int limit,String time,String city_code,int is_new,int house_type,final SimpleListener<ArrayList<Cooperation>> listener){
		// Sends the filter values as given and parses the same project_cooperation_list shape as
		// getMyCooperation.
		TaskUtil.newTask(Protocols.getCooperations(limit,time,city_code,is_new,house_type), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject jsonObject) {
				if(AllParser.success(jsonObject)){
					ArrayList<Cooperation> list = new ArrayList<Cooperation>();
					JSONArray ja = jsonObject.optJSONObject("data").optJSONArray("project_cooperation_list");
					int lenth = ja.length();
					for (int i=0;i<lenth;i++){
						list.add(AllParser.parserCooperation(ja.optJSONObject(i)));
					}
					handleSuccess(listener,list);
				}else{
					handleError(listener, jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

	/**
	 * 删除工地
	 * @param cooperationID 工地ID
	 * @param listener SimpleListener<Object>
	 */
	public void delCooperation(String cooperationID,final SimpleListener<Object> listener){
		// Success carries no payload; the listener receives null.
		TaskUtil.newTask(Protocols.delCooperation(cooperationID), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject jsonObject) {
				if(AllParser.success(jsonObject)){
					handleSuccess(listener,null);
				}else{
					handleError(listener, jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

	/**
	 * 获取招聘,找活干的分类和工价
	 */
	public void getJobFilter(final SimpleListener<JobFilter> listener){
		// Fills two maps on one JobFilter: workTypes from the workcate array and pay from the pay
		// array. Each item supplies key and value; a repeated key keeps its later value.
		TaskUtil.newTask(Protocols.getJobFilter(), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject jsonObject) {
				if(AllParser.success(jsonObject)){
					JobFilter jobFilter = new JobFilter();
					JSONObject data = jsonObject.optJSONObject("data");
					JSONArray workcate = data.optJSONArray("workcate");
					int length = workcate.length();
					for(int i=0;i<length;i++){
						JSONObject item = workcate.optJSONObject(i);
						String key = item.optString("key");
						String value = item.optString("value");
						jobFilter.workTypes.put(key,value);
					}
					JSONArray pay = data.optJSONArray("pay");
					length = pay.length();
					for(int i=0;i<length;i++){
						JSONObject item = pay.optJSONObject(i);
						String key = item.optString("key");
						String value = item.optString("value");
						jobFilter.pay.put(key,value);
					}
					handleSuccess(listener,jobFilter);
				}else{
					handleError(listener, jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

	/**************************************
	 * 工头,项目经理，约工队,找包工头
	 */

	/**
	 * 获取招工
	 */
	public void getRecruits(String time,String city_code,int work_type,int pay,final SimpleListener<ArrayList<Recruit>> listener){
		// Each element of data.list is parsed with AllParser.parserRecruit and kept in reply
		// order.
		TaskUtil.newTask(Protocols.getRecruits(time, city_code, work_type, pay), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject jsonObject) {
				if(AllParser.success(jsonObject)){
					ArrayList<Recruit> list = new ArrayList<Recruit>();
					JSONArray ja = jsonObject.optJSONObject("data").optJSONArray("list");
					int lenth = ja.length();
					for (int i=0;i<lenth;i++){
						list.add(AllParser.parserRecruit(ja.optJSONObject(i)));
					}
					handleSuccess(listener,list);
				}else{
					handleError(listener,jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

	/**
	 * 约工队,包工头
	 * 获取找活干
	 */
	public void getJobs(String time,String city_code,int work_type,int pay,final SimpleListener<ArrayList<Job>> listener){
		// Same request shape as getRecruits, but goes through Protocols.getJobs and parses each
		// element with parserJob.
		TaskUtil.newTask(Protocols.getJobs(time, city_code, work_type, pay), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject jsonObject) {
				if(AllParser.success(jsonObject)){
					ArrayList<Job> list = new ArrayList<Job>();
					JSONArray ja = jsonObject.optJSONObject("data").optJSONArray("list");
					int lenth = ja.length();
					for (int i=0;i<lenth;i++){
						list.add(AllParser.parserJob(ja.optJSONObject(i)));
					}
					handleSuccess(listener, list);
				}else{
					handleError(listener,jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

	/**
	 * 发布新招工
	 * @param workType 工种
	 * @param pay 工价
	 * @param cityCode 城市编码
	 * @param mobile
	 * @param listener
	 */
	public void publishRecruit(String workType,String pay,String cityCode,String mobile,String id,final SimpleListener<Object> listener){
		// The id is passed through to Protocols.publishRecruit unchanged; success reports null.
		TaskUtil.newTask(Protocols.publishRecruit(workType, pay, cityCode, mobile, id), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject jsonObject) {
				if(AllParser.success(jsonObject)){
					handleSuccess(listener,null);
				}else{
					handleError(listener, jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

	/**
	 * 删除招工
	 * @param recruitID 招工id
	 * @param listener
	 */
	public void delRecruit(String recruitID,final SimpleListener<Object> listener){
		// Success carries no payload; the listener receives null.
		TaskUtil.newTask(Protocols.delRecruit(recruitID), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject jsonObject) {
				if(AllParser.success(jsonObject)){
					handleSuccess(listener,null);
				}else{
					handleError(listener,jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

	/**
	 * 发布新找活
	 * @param workType 工种
	 * @param pay 工价
	 * @param cityCode 城市编码
	 * @param mobile
	 * @param listener
	 */
	public void publishJob(String workType,String pay,String cityCode,String mobile,String id,final SimpleListener<Object> listener){
		// Mirrors publishRecruit through Protocols.publishJob; success reports null.
		TaskUtil.newTask(Protocols.publishJob(workType, pay, cityCode, mobile, id), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject jsonObject) {
				if(AllParser.success(jsonObject)){
					handleSuccess(listener, null);
				}else{
					handleError(listener, jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

	/**
	 * 删除找活
	 * @param jobID 找活id
	 * @param listener
	 */
	public void delJob(String jobID,final SimpleListener<Object> listener){
		// Success carries no payload; the listener receives null.
		TaskUtil.newTask(Protocols.delJob(jobID), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject jsonObject) {
				if(AllParser.success(jsonObject)){
					handleSuccess(listener, null);
				}else{
					handleError(listener, jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

	/**
	 * 我的找活列表
	 * @param time 时间
	 * @param listener 简单监听
	 */
	public void getMyJobs(String time,final SimpleListener<ArrayList<Job>> listener){
		// Only a time is sent; parsing matches getJobs, one Job per element of data.list.
		TaskUtil.newTask(Protocols.getMyJobs(time), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject jsonObject) {
				if(AllParser.success(jsonObject)){
					ArrayList<Job> list = new ArrayList<Job>();
					JSONArray ja = jsonObject.optJSONObject("data").optJSONArray("list");
					int lenth = ja.length();
					for (int i=0;i<lenth;i++){
						list.add(AllParser.parserJob(ja.optJSONObject(i)));
					}
					handleSuccess(listener,list);
				}else{
					handleError(listener,jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

	/**
	 * 我的招工列表
	 * @param time 时间
	 * @param listener 简单监听
	 */
	public void getMyRecruits(String time, final SimpleListener<ArrayList<Recruit>> listener){
		// Only a time is sent; parsing matches getRecruits, one Recruit per element of data.list.
		TaskUtil.newTask(Protocols.getMyRecruits(time), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject jsonObject) {
				if(AllParser.success(jsonObject)){
					ArrayList<Recruit> list = new ArrayList<Recruit>();
					JSONArray ja = jsonObject.optJSONObject("data").optJSONArray("list");
					int lenth = ja.length();
					for (int i=0;i<lenth;i++){
						list.add(AllParser.parserRecruit(ja.optJSONObject(i)));
					}
					handleSuccess(listener,list);
				}else{
					handleError(listener,jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}


	/**
	 * Rebuilds the code-to-name map from the embedded JSON on every call; getLocalCity,
	 * getSelectCity and getCity all pay that cost each time.
	 */
	public static HashMap<String,String> getAllCities(){
		HashMap<String,String> map = new HashMap<String,String>();
		JSONArray list = null;
		try {
			list = new JSONArray("[{\"010\":\"北京\"},{\"021\":\"上海\"},{\"022\":\"天津\"},{\"023\":\"重庆\"},{\"0551\":\"合肥\"},{\"0553\":\"芜湖\"},{\"0556\":\"安庆\"},{\"0552\":\"蚌埠\"},{\"0558\":\"亳州\"},{\"0565\":\"巢湖\"},{\"0566\":\"池州\"},{\"0550\":\"滁州\"},{\"1558\":\"阜阳\"},{\"0559\":\"黄山\"},{\"0561\":\"淮北\"},{\"0554\":\"淮南\"},{\"0564\":\"六安\"},{\"0555\":\"马鞍山\"},{\"0557\":\"宿州\"},{\"0562\":\"铜陵\"},{\"0563\":\"宣城\"},{\"0591\":\"福州\"},{\"0592\":\"厦门\"},{\"0595\":\"泉州\"},{\"0597\":\"龙岩\"},{\"0593\":\"宁德\"},{\"0599\":\"南平\"},{\"0594\":\"莆田\"},{\"0598\":\"三明\"},{\"0596\":\"漳州\"},{\"0931\":\"兰州\"},{\"0943\":\"白银\"},{\"0932\":\"定西\"},{\"0935\":\"金昌\"},{\"0937\":\"酒泉\"},{\"0933\":\"平凉\"},{\"0934\":\"庆阳\"},{\"1935\":\"武威\"},{\"0938\":\"天水\"},{\"0936\":\"张掖\"},{\"0941\":\"甘南\"},{\"1937\":\"嘉峪关\"},{\"0930\":\"临夏\"},{\"2935\":\"陇南\"},{\"020\":\"广州\"},{\"0755\":\"深圳\"},{\"0756\":\"珠海\"},{\"0769\":\"东莞\"},{\"0757\":\"佛山\"},{\"0752\":\"惠州\"},{\"0750\":\"江门\"},{\"0760\":\"中山\"},{\"0754\":\"汕头\"},{\"0759\":\"湛江\"},{\"0768\":\"潮州\"},{\"0762\":\"河源\"},{\"0663\":\"揭阳\"},{\"0668\":\"茂名\"},{\"0753\":\"梅州\"},{\"0763\":\"清远\"},{\"0751\":\"韶关\"},{\"0660\":\"汕尾\"},{\"0662\":\"阳江\"},{\"0766\":\"云浮\"},{\"0758\":\"肇庆\"},{\"0771\":\"南宁\"},{\"0779\":\"北海\"},{\"0770\":\"防城港\"},{\"0773\":\"桂林\"},{\"0772\":\"柳州\"},{\"1771\":\"崇左\"},{\"1772\":\"来宾\"},{\"0774\":\"梧州\"},{\"0778\":\"河池\"},{\"0775\":\"玉林\"},{\"1755\":\"贵港\"},{\"1774\":\"贺州\"},{\"0777\":\"钦州\"},{\"0776\":\"百色\"},{\"0851\":\"贵阳\"},{\"0853\":\"安顺\"},{\"0852\":\"遵义\"},{\"0858\":\"六盘水\"},{\"0857\":\"毕节\"},{\"0855\":\"黔东南\"},{\"0859\":\"黔西南\"},{\"0854\":\"黔南\"},{\"0856\":\"铜仁\"},{\"0898\":\"海口\"},{\"0899\":\"三亚\"},{\"0802\":\"白沙县\"},{\"0801\":\"保亭县\"},{\"0803\":\"昌江县\"},{\"0804\":\"澄迈县\"},{\"0806\":\"定安县\"},{\"0807\":\"东方\"},{\"2802\":\"乐东县\"},{\"1896\":\"临高县\"},{\"0809\":\"陵水县\"},{\"1894\":\"琼海\"},{\"1899\":\"琼中县\"},{\"1892\":\"屯昌县\"},{\"1898\":\"万宁\"},{\"1893\":\"文昌\"},{\"1897\":\"五指山\"},{\"0805\":\"儋州\"},{\"0311\":\"石家庄\"},{\"0312\":\"保定\"},{\"0314\":\"承德\"},{\"0310\":\"邯郸\"},{\"0315\":\"唐山\"},{\"0335\":\"秦皇岛\"},{\"0317\":\"沧州\"},{\"0318\":\"衡水\"},{\"0316\":\"廊坊\"},{\"0319\":\"邢台\"},{\"0313\":\"张家口\"},{\"0371\":\"郑州\"},{\"0379\":\"洛阳\"},{\"0378\":\"开封\"},{\"0374\":\"许昌\"},{\"0372\":\"安阳\"},{\"0375\":\"平顶山\"},{\"0392\":\"鹤壁\"},{\"0391\":\"焦作\"},{\"1391\":\"济源\"},{\"0395\":\"漯河\"},{\"0377\":\"南阳\"},{\"0393\":\"濮阳\"},{\"0398\":\"三门峡\"},{\"0370\":\"商丘\"},{\"0373\":\"新乡\"},{\"0376\":\"信阳\"},{\"0396\":\"驻马店\"},{\"0394\":\"周口\"},{\"0451\":\"哈尔滨\"},{\"0459\":\"大庆\"},{\"0452\":\"齐齐哈尔\"},{\"0454\":\"佳木斯\"},{\"0457\":\"大兴安岭\"},{\"0456\":\"黑河\"},{\"0468\":\"鹤岗\"},{\"0467\":\"鸡西\"},{\"0453\":\"牡丹江\"},{\"0464\":\"七台河\"},{\"0455\":\"绥化\"},{\"0469\":\"双鸭山\"},{\"0458\":\"伊春\"},{\"027\":\"武汉\"},{\"0710\":\"襄阳\"},{\"0719\":\"十堰\"},{\"0714\":\"黄石\"},{\"0711\":\"鄂州\"},{\"0718\":\"恩施\"},{\"0713\":\"黄冈\"},{\"0716\":\"荆州\"},{\"0724\":\"荆门\"},{\"0722\":\"随州\"},{\"0717\":\"宜昌\"},{\"1728\":\"天门\"},{\"2728\":\"潜江\"},{\"0728\":\"仙桃\"},{\"0712\":\"孝感\"},{\"0715\":\"咸宁\"},{\"1719\":\"神农架\"},{\"0731\":\"长沙\"},{\"0730\":\"岳阳\"},{\"0732\":\"湘潭\"},{\"0736\":\"常德\"},{\"0735\":\"郴州\"},{\"0734\":\"衡阳\"},{\"0745\":\"怀化\"},{\"0738\":\"娄底\"},{\"0739\":\"邵阳\"},{\"0737\":\"益阳\"},{\"0746\":\"永州\"},{\"0733\":\"株洲\"},{\"0744\":\"张家界\"},{\"0743\":\"湘西\"},{\"0431\":\"长春\"},{\"0432\":\"吉林\"},{\"1433\":\"延边\"},{\"0436\":\"白城\"},{\"0439\":\"白山\"},{\"0437\":\"辽源\"},{\"0434\":\"四平\"},{\"0438\":\"松原\"},{\"0435\":\"通化\"},{\"025\":\"南京\"},{\"0512\":\"苏州\"},{\"0519\":\"常州\"},{\"0518\":\"连云港\"},{\"0523\":\"泰州\"},{\"0510\":\"无锡\"},{\"0516\":\"徐州\"},{\"0514\":\"扬州\"},{\"0511\":\"镇江\"},{\"0517\":\"淮安\"},{\"0513\":\"南通\"},{\"0527\":\"宿迁\"},{\"0515\":\"盐城\"},{\"0791\":\"南昌\"},{\"0797\":\"赣州\"},{\"0792\":\"九江\"},{\"0798\":\"景德镇\"},{\"0796\":\"吉安\"},{\"0799\":\"萍乡\"},{\"0793\":\"上饶\"},{\"0790\":\"新余\"},{\"0795\":\"宜春\"},{\"0701\":\"鹰潭\"},{\"0794\":\"抚州\"},{\"024\":\"沈阳\"},{\"0411\":\"大连\"},{\"0412\":\"鞍山\"},{\"0415\":\"丹东\"},{\"0413\":\"抚顺\"},{\"0416\":\"锦州\"},{\"0417\":\"营口\"},{\"0414\":\"本溪\"},{\"0421\":\"朝阳\"},{\"0418\":\"阜新\"},{\"0429\":\"葫芦岛\"},{\"0419\":\"辽阳\"},{\"0427\":\"盘锦\"},{\"0410\":\"铁岭\"},{\"0471\":\"呼和浩特\"},{\"0472\":\"包头\"},{\"0476\":\"赤峰\"},{\"0477\":\"鄂尔多斯\"},{\"0474\":\"乌兰察布\"},{\"0473\":\"乌海\"},{\"0482\":\"兴安盟\"},{\"0470\":\"呼伦贝尔\"},{\"0475\":\"通辽\"},{\"0483\":\"阿拉善盟\"},{\"0478\":\"巴彦淖尔\"},{\"0479\":\"锡林郭勒\"},{\"0951\":\"银川\"},{\"0952\":\"石嘴山\"},{\"0954\":\"固原\"},{\"0953\":\"吴忠\"},{\"1953\":\"中卫\"},{\"0971\":\"西宁\"},{\"0973\":\"黄南\"},{\"0976\":\"玉树\"},{\"0975\":\"果洛\"},{\"0972\":\"海东\"},{\"0977\":\"海西\"},{\"0974\":\"海南\"},{\"0970\":\"海北\"},{\"0531\":\"济南\"},{\"0532\":\"青岛\"},{\"0631\":\"威海\"},{\"0535\":\"烟台\"},{\"0536\":\"潍坊\"},{\"0538\":\"泰安\"},{\"0543\":\"滨州\"},{\"0534\":\"德州\"},{\"0546\":\"东营\"},{\"0530\":\"菏泽\"},{\"0537\":\"济宁\"},{\"0635\":\"聊城\"},{\"0539\":\"临沂\"},{\"0634\":\"莱芜\"},{\"0633\":\"日照\"},{\"0533\":\"淄博\"},{\"0632\":\"枣庄\"},{\"0351\":\"太原\"},{\"0355\":\"长治\"},{\"0352\":\"大同\"},{\"0356\":\"晋城\"},{\"0354\":\"晋中\"},{\"0357\":\"临汾\"},{\"0358\":\"吕梁\"},{\"0349\":\"朔州\"},{\"0350\":\"忻州\"},{\"0359\":\"运城\"},{\"0353\":\"阳泉\"},{\"029\":\"西安\"},{\"0915\":\"安康\"},{\"0917\":\"宝鸡\"},{\"0916\":\"汉中\"},{\"0914\":\"商洛\"},{\"0919\":\"铜川\"},{\"0913\":\"渭南\"},{\"0910\":\"咸阳\"},{\"0911\":\"延安\"},{\"0912\":\"榆林\"},{\"028\":\"成都\"},{\"0816\":\"绵阳\"},{\"0832\":\"资阳\"},{\"0827\":\"巴中\"},{\"0838\":\"德阳\"},{\"0818\":\"达州\"},{\"0826\":\"广安\"},{\"0839\":\"广元\"},{\"0833\":\"乐山\"},{\"0830\":\"泸州\"},{\"1833\":\"眉山\"},{\"1832\":\"内江\"},{\"0817\":\"南充\"},{\"0812\":\"攀枝花\"},{\"0825\":\"遂宁\"},{\"0831\":\"宜宾\"},{\"0835\":\"雅安\"},{\"0813\":\"自贡\"},{\"0837\":\"阿坝\"},{\"0836\":\"甘孜\"},{\"0834\":\"凉山\"},{\"0891\":\"拉萨\"},{\"0892\":\"日喀则\"},{\"0897\":\"阿里\"},{\"0895\":\"昌都\"},{\"0894\":\"林芝\"},{\"0896\":\"那曲\"},{\"0893\":\"山南\"},{\"0991\":\"乌鲁木齐\"},{\"0993\":\"石河子\"},{\"0995\":\"吐鲁番\"},{\"0999\":\"伊犁\"},{\"0997\":\"阿克苏\"},{\"0906\":\"阿勒泰\"},{\"0996\":\"巴音\"},{\"0909\":\"博尔塔拉\"},{\"0994\":\"昌吉\"},{\"0902\":\"哈密\"},{\"0903\":\"和田\"},{\"0998\":\"喀什\"},{\"0990\":\"克拉玛依\"},{\"0908\":\"克孜勒\"},{\"0901\":\"塔城\"},{\"0871\":\"昆明\"},{\"0877\":\"玉溪\"},{\"0878\":\"楚雄\"},{\"0872\":\"大理\"},{\"0873\":\"红河\"},{\"0874\":\"曲靖\"},{\"0691\":\"西双版纳\"},{\"0870\":\"昭通\"},{\"0875\":\"保山\"},{\"0692\":\"德宏\"},{\"0887\":\"迪庆\"},{\"0888\":\"丽江\"},{\"0883\":\"临沧\"},{\"0886\":\"怒江\"},{\"0879\":\"普洱\"},{\"0876\":\"文山\"},{\"0571\":\"杭州\"},{\"0574\":\"宁波\"},{\"0573\":\"嘉兴\"},{\"0575\":\"绍兴\"},{\"0577\":\"温州\"},{\"0580\":\"舟山\"},{\"0572\":\"湖州\"},{\"0579\":\"金华\"},{\"0578\":\"丽水\"},{\"0576\":\"台州\"},{\"0570\":\"衢州\"},{\"1852\":\"香港\"},{\"1852\":\"澳门\"}]");
			// Every element is a one-key object, and its only key is taken as the code. A code
			// that appears twice ends up with the name of its later entry, because put overwrites.
			for(int i=0;i<list.length();i++){
				JSONObject c = list.optJSONObject(i);
				String code = c.keys().next();
				String name = c.optString(code);
				map.put(code, name);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	public void getDynamic(String _time,final SimpleListener<ArrayList<HomepageInfo.Dynamic>> listener){
		// A reply marked successful but without data still reports success with an empty list.
		TaskUtil.newTask(Protocols.getDynamic(_time), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject jsonObject) {
				Log.e("x","jsonObject   ==  "+jsonObject);
				if(AllParser.success(jsonObject)){
					ArrayList<HomepageInfo.Dynamic> list = new ArrayList<HomepageInfo.Dynamic>();
					JSONObject jo = jsonObject.optJSONObject("data");
					if(jo!=null){
						JSONArray ja = jo.optJSONArray("list");
						int lenth = ja.length();
						for (int i=0;i<lenth;i++){
							list.add(AllParser.parserDynamic(ja.optJSONObject(i)));
						}
					}
					handleSuccess(listener,list);
				}else{
					handleError(listener,jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

	public void getNews(int limit , String result_time ,int news_type ,final SimpleListener<ArrayList<BNew>> listener){
		// Note the argument order: result_time comes before limit when the request is built. Items
		// come from data.news_list, and missing data gives an empty list.
		TaskUtil.newTask(Protocols.getNews(result_time, limit, news_type), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject jsonObject) {
				if(AllParser.success(jsonObject)){
					ArrayList<BNew> list = new ArrayList<BNew>();
					JSONObject jo = jsonObject.optJSONObject("data");
					if(jo!=null){
						JSONArray ja = jo.optJSONArray("news_list");
						int lenth = ja.length();
						for (int i=0;i<lenth;i++){
							list.add(AllParser.parserBNew(ja.optJSONObject(i)));
						}
					}
					handleSuccess(listener,list);
				}else{
					handleError(listener,jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

	public void getNewInfo(String id,int type,final SimpleListener<NewDetail> listener){
		// When the reply succeeds but has no data object, the listener gets no callback.
		TaskUtil.newTask(Protocols.getNewsInfo(id, type), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject jsonObject) {
				if(AllParser.success(jsonObject)){
					JSONObject jo = jsonObject.optJSONObject("data");
					if(jo!=null){
						handleSuccess(listener,AllParser.parserBNewInfo(jo));
					}
				}else{
					handleError(listener,jsonObject);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}


	/**
	 * Returns null when no code is stored or when the stored code is not in the city table; unlike
	 * getCity, it applies no default.
	 */
	public static City getLocalCity(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		String code = sp.getString(CACHE_CITY_CODE,"");
		City city = null;
		if(!TextUtils.isEmpty(code)){
			String name = getAllCities().get(code);
			if(!TextUtils.isEmpty(name))city = new City(code,name);
		}
		return city;
	}

	/**
	 * changeFlag only decides whether SELECTED_CITY is saved. The recent-city list and the session
	 * city are updated in every case.
	 */
	public static void setSelectCity(City city,boolean changeFlag){
		if(changeFlag)sp.edit().putString("SELECTED_CITY",city.cityCode).apply();
		addRecentCity(city);
		App.setSessionCity(city.cityName,city.cityCode);
	}

	/**
	 * Reads the key that setSelectCity writes. The result is null when nothing was chosen or the
	 * code is not in the table.
	 */
	public static City getSelectCity(){
		String code = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("SELECTED_CITY","");
		City city = null;
		if(!TextUtils.isEmpty(code)){
			String name = getAllCities().get(code);
			if(!TextUtils.isEmpty(name))city = new City(code,name);
		}
		return city;
	}


	/**
	 * Preferences key written by setCityCode and read by getLocalCity and getCity; SELECTED_CITY
	 * and RECENT_CITY are separate keys.
	 */
	private static final String CACHE_CITY_CODE = "cityCode";


	/**
	 * Keeps the recent list free of duplicates, newest first and at most three long. For example,
	 * [A,B,C] plus B becomes [B,A,C], and [A,B,C] plus D becomes [D,A,B,C], which is cut to
	 * [D,A,B].
	 */
	private static void addRecentCity(City city) {
		ArrayList<String> rc = getLatestCities();
		String code = city.cityCode;
		rc.remove(code);
		rc.add(0,code);
		JSONArray ja = new JSONArray();
		int l = rc.size();
		if(l>3)l = 3;
		for(int i = 0 ; i < l ; i++){
			ja.put(rc.get(i));
		}
		// apply writes in the background, so a later read on this same shared preferences object
		// already sees the new list.
		sp.edit().putString("RECENT_CITY", ja.toString()).apply();
	}

	/**
	 * Before anything is stored the saved string is empty, which fails to parse as a JSON array,
	 * so the list comes back empty.
	 */
	public static ArrayList<String> getLatestCities() {
		ArrayList<String> cities = new ArrayList<String>();
		String json = sp.getString("RECENT_CITY", "");
		try {
			JSONArray ja = new JSONArray(json);
			int l = ja.length();
			for(int i = 0 ; i < l ; i++){
				String cityCode = ja.optString(i);
				cities.add(cityCode);
			}
		} catch (JSONException ignore) {
		}
		return cities;
	}

	/**
	 * Never returns null: a missing code falls back to "010", and a code with no name in the table
	 * keeps its code but takes the fixed fallback name.
	 */
	public static City getCity(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		String code = sp.getString(CACHE_CITY_CODE,"");
		if("".equals(code)||code==null)code = "010";
		String name = getAllCities().get(code);
		if("".equals(name)||name==null)name = "北京";
		return new City(code,name);
	}

	public static void setCityCode(String code){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		// Uses commit, which writes synchronously, unlike the apply calls used for the selected
		// and recent city keys.
		sp.edit().putString(CACHE_CITY_CODE, code).commit();
	}

	/**
	 * Gives an empty string when no account is stored. Otherwise it appends ucode, city_name and
	 * city_code, each URL-encoded, taking the city from getCity.
	 */
	public static String getRegisterUpgradeUrl(){
		String url = "http://mobile.example/RegisterUpgrade/index";
		Account account = AccountManager.getInstance().getAccount();
		if(account == null){
			url = "";
		}else{
			City city = getCity();
			try {
				url += "?ucode="+ URLEncoder.encode(account.ucode,"UTF-8")
						+"&city_name="+URLEncoder.encode(city.cityName,"UTF-8")
						+"&city_code="+URLEncoder.encode(city.cityCode,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return url;
	}



	public void getForemanDetailV2(String foremanID, final SimpleListener<ForemanDetail> listener) {
		// Sends the current user's ucode from AccountManager with the foreman id. The whole reply,
		// not just its data object, goes to parserForemanDetail.
		TaskUtil.newTask(Protocols.getForemanDetailV2(foremanID, AccountManager.getInstance().getUCode()), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject result) {
				if (AllParser.success(result)) {
					handleSuccess(listener,AllParser.parserForemanDetail(result));
				} else {
					handleError(listener, result);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

	public void getComments(String foremanID,final SimpleListener<CommentResult> listener){
		// The foreman whose comments are fetched, then the current user's ucode.
		TaskUtil.newTask(Protocols.getComments(foremanID, AccountManager.getInstance().getUCode()), new TaskUtil.Listener() {
			@Override
			public void onFinish(JSONObject result) {
				if (AllParser.success(result)) {
					// Only the data object is handed to the parser, unlike getForemanDetailV2,
					// which parses the whole reply.
					handleSuccess(listener,AllParser.parserCommentResult(result.optJSONObject("data")));
				} else {
					handleError(listener, result);
				}
			}

            @Override
            public void onNetworkError(boolean isTimeout) {
                handleError(listener, isTimeout);
            }
        });
	}

}
