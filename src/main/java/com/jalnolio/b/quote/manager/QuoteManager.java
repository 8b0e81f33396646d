/*
 * Wraps the template and quotation server calls behind one shared instance. Each network method
 * builds a request through Protocols, hands it to TaskUtil.newTask, and turns the JSON reply into
 * a callback on the caller's listener. In the reply handlers, a "result" of 1 means success and
 * the "data" field goes through AllParser into model objects; other results and network failures
 * go to the inherited handleError. The save and commit methods first flatten rooms and their items
 * into a JSONArray of room objects, each holding a "room_item_list" array. getBase posts its
 * callbacks through the inherited handler itself, and getQuotationPreviewDetailForC parses a
 * bundled asset on its own thread instead of calling the server.
 */
package com.jalnolio.b.quote.manager;

import android.text.TextUtils;

import com.jalnolio.b.parser.AllParser;
import com.jalnolio.b.quote.model.Quotation;
import com.jalnolio.b.quote.model.QuotationDetail;
import com.jalnolio.b.quote.model.Template;
import com.jalnolio.b.quote.model.TemplateDetail;
import com.jalnolio.common.AbstractManager;
import com.jalnolio.common.Protocols;
import com.jalnolio.common.SimpleListListener;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.TaskUtil;
import com.jalnolio.hive.util.App;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuoteManager extends AbstractManager {

	/**
	 * The shared instance, which stays null until getInstance first runs.
	 */
	static QuoteManager self;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static QuoteManager getInstance() {
		if (self == null) {
			self = new QuoteManager();
		}
		return self;
	}

	/**
	 * 获取模板列表
	 * 
	 * @param listener
	 */
	public void getTemplates(final SimpleListListener<Template> listener) {
		// Requests the template list; the anonymous listener below receives either a network
		// failure or the parsed reply.
		TaskUtil.newTask(Protocols.getTemplates(), new TaskUtil.Listener() {

			@Override
			public void onNetworkError(boolean err) {
				// TaskUtil's failure flag is passed on unchanged, and the inherited handleError
				// decides what the listener sees.
				handleError(listener, err);
			}

			@Override
			public void onFinish(JSONObject json) {
				// Only a result of exactly 1 counts as success; optInt yields 0 when the key is
				// missing or not numeric, so such replies take the error branch.
				if (json.optInt("result") == 1) {
					JSONArray arr = json.optJSONArray("data");
					if (arr != null) {
						ArrayList<Template> list = new ArrayList<Template>();
						// Entries that are not JSON objects are skipped instead of failing the
						// whole list, so a data array of three entries with one null yields two
						// templates.
						for (int count = 0, len = arr.length(); count < len; count++) {
							JSONObject jo = arr.optJSONObject(count);
							if (jo != null) {
								list.add(AllParser.parserTemplate(jo));
							}
						}
						// The list is built fresh for each reply, so an empty data array still
						// reaches the listener as an empty list.
						handleSuccess(listener, list);
					}
				} else {
					handleError(listener, json);
				}
			}
		});
	}

	/**
	 * 删除模板
	 * 
	 * @param temp_id
	 * @param listener
	 */
	public void delTemplates(String temp_id,
			final SimpleListener<Object> listener) {
		// Deletion returns nothing useful, so on success the listener gets null as its result.
		TaskUtil.newTask(Protocols.delTemplate(temp_id), new TaskUtil.Listener() {

			@Override
			public void onNetworkError(boolean err) {
				handleError(listener, err);
			}

			@Override
			public void onFinish(JSONObject json) {
				if (json.optInt("result") == 1) {
					handleSuccess(listener, null);
				} else {
					handleError(listener, json);
				}
			}
		});
	}

	/**
	 * 获取模板详情
	 * 
	 * @param template_id
	 * @param listener
	 */
	public void getTemplateDetail(String template_id,
			final SimpleListener<TemplateDetail> listener) {
		// optJSONObject returns null when "data" is absent or not an object, and that value goes
		// straight to the parser.
		TaskUtil.newTask(Protocols.getTemplateDetail(template_id),
				new TaskUtil.Listener() {

					@Override
					public void onNetworkError(boolean err) {
						handleError(listener, err);
					}

					@Override
					public void onFinish(JSONObject json) {
						if (json.optInt("result") == 1) {
							JSONObject jo = json.optJSONObject("data");
							handleSuccess(listener,
									AllParser.parserTemplateDetail(jo));
						} else {
							handleError(listener, json);
						}
					}
				});
	}

	/**
	 * Sends the template id through Protocols.upTemplate and, like the delete call, reports only
	 * success or failure with a null result.
	 */
	public void upTemplate(String template_id,
			final SimpleListener<Object> listener) {
		TaskUtil.newTask(Protocols.upTemplate(template_id), new TaskUtil.Listener() {

			@Override
			public void onNetworkError(boolean err) {
				handleError(listener, err);
			}

			@Override
			public void onFinish(JSONObject json) {
				if (json.optInt("result") == 1) {
					handleSuccess(listener, null);
				} else {
					handleError(listener, json);
				}
			}
		});
	}

	/**
	 * 保存模板
	 * 
	 * @param listener
	 */
	public void saveTemplate(String temp_id, String note, String name,
			ArrayList<TemplateDetail.Room> rooms, final SimpleListener<TemplateDetail> listener)
			throws JSONException {
		// The request body is assembled before any network call, so a JSONException thrown while
		// putting values reaches the caller and no request is sent.
		JSONArray roomsJA = new JSONArray();
		for (TemplateDetail.Room room : rooms) {
			ArrayList<TemplateDetail.RoomItem> roomItems = room.items;
			JSONObject roomJO = new JSONObject();
			roomJO.put("room_name", room.name);
			// The room type is sent as the integer from toInt(), not as its name.
			roomJO.put("room_type", room.type.toInt());
			JSONArray itemsJA = new JSONArray();
			for (TemplateDetail.RoomItem item : roomItems) {
				JSONObject itemJO = new JSONObject();
				itemJO.put("item_id", item.id); // 材料id
				itemJO.put("item_code", item.code); // 材料编码
				itemJO.put("item_name", item.name); // 材料名称
				itemJO.put("item_unit", item.unit); // 材料单位
				// The template item price comes from getPrice(), while the quotation methods read
				// the price field directly.
				itemJO.put("item_price", item.getPrice()); // 材料单价
				// A null finished-goods name is sent as an empty string so the key is always
				// present, because JSONObject.put with a null value removes the key instead.
				itemJO.put("item_goods_name",
						item.goodsName == null ? "" : item.goodsName); // 材料的成品名
				itemJO.put("item_min_price", item.priceMin); // 材料单价下限
				itemJO.put("item_max_price", item.priceMax); // 材料单价上限
				itemJO.put("item_note", item.note == null ? "" : item.note); // 材料描述
				itemsJA.put(itemJO);
			}
			roomJO.put("room_item_list", itemsJA);
			roomsJA.put(roomJO);
		}
		// The id, note and name go as separate arguments and the rooms as the built array; the
		// reply's data is parsed back into a TemplateDetail.
		TaskUtil.newTask(
				Protocols.saveTemplate(temp_id, note, name, roomsJA),
				new TaskUtil.Listener() {

					@Override
					public void onNetworkError(boolean err) {
						handleError(listener, err);
					}

					@Override
					public void onFinish(JSONObject json) {
						if (json.optInt("result") == 1) {
							JSONObject jo = json.optJSONObject("data");
							handleSuccess(listener,
									AllParser.parserTemplateDetail(jo));
						} else {
							handleError(listener, json);
						}
					}
				});
	}

	public void getQuotations(final SimpleListListener<Quotation> listener) {
		// Same flow as getTemplates, with each object entry of "data" parsed by parserQuotation.
		TaskUtil.newTask(Protocols.getQuotations(), new TaskUtil.Listener() {

			@Override
			public void onNetworkError(boolean err) {
				handleError(listener, err);
			}

			@Override
			public void onFinish(JSONObject json) {
				if (json.optInt("result") == 1) {
					JSONArray arr = json.optJSONArray("data");
					if (arr != null) {
						ArrayList<Quotation> list = new ArrayList<Quotation>();
						for (int count = 0, len = arr.length(); count < len; count++) {
							JSONObject jo = arr.optJSONObject(count);
							if (jo != null) {
								list.add(AllParser.parserQuotation(jo));
							}
						}
						handleSuccess(listener, list);
					}
				} else {
					handleError(listener, json);
				}
			}
		});
	}

	public void delQuotation(String plan_id, final SimpleListener<Object> listener) {
		TaskUtil.newTask(Protocols.delQuotation(plan_id), new TaskUtil.Listener() {

			@Override
			public void onNetworkError(boolean err) {
				handleError(listener, err);
			}

			@Override
			public void onFinish(JSONObject json) {
				if (json.optInt("result") == 1) {
					handleSuccess(listener, null);
				} else {
					handleError(listener, json);
				}
			}
		});
	}

	public void upQuotation(String plan_id, final SimpleListener<Object> listener) {
		TaskUtil.newTask(Protocols.upQuotation(plan_id), new TaskUtil.Listener() {

			@Override
			public void onNetworkError(boolean err) {
				handleError(listener, err);
			}

			@Override
			public void onFinish(JSONObject json) {
				if (json.optInt("result") == 1) {
					handleSuccess(listener, null);
				} else {
					handleError(listener, json);
				}
			}
		});
	}

	/**
	 * The email goes to Protocols.sendQuotation along with the plan id; only the result code of
	 * the reply is checked.
	 */
	public void sendQuotation(String plan_id, String email,final SimpleListener<Object> listener) {
		TaskUtil.newTask(Protocols.sendQuotation(plan_id, email), new TaskUtil.Listener() {

			@Override
			public void onNetworkError(boolean err) {
				handleError(listener, err);
			}

			@Override
			public void onFinish(JSONObject json) {
				if (json.optInt("result") == 1) {
					handleSuccess(listener, null);
				} else {
					handleError(listener, json);
				}
			}
		});
	}


	/**
	 * 获取报价单详情
	 * 
	 * @param id
	 * @param listener
	 */
	public void getQuotationDetail(String id,
			final SimpleListener<QuotationDetail> listener) {
		TaskUtil.newTask(Protocols.getQuotationDetail(id),
				new TaskUtil.Listener() {

					@Override
					public void onNetworkError(boolean err) {
						handleError(listener, err);
					}

					@Override
					public void onFinish(JSONObject json) {
						if (json.optInt("result") == 1) {
							JSONObject jo = json.optJSONObject("data");
							handleSuccess(listener,
									AllParser.parserQuotationDetail(jo));
						} else {
							handleError(listener, json);
						}
					}
				});
	}

	/**
	 * 获取报价单预览详情
	 * 
	 * @param id
	 * @param listener
	 */
	public void getQuotationPreviewDetail(String id,
			final SimpleListener<QuotationDetail> listener) {
		// Handled the same way as getQuotationDetail; only the request built by Protocols differs,
		// and both parse with parserQuotationDetail.
		TaskUtil.newTask(Protocols.getQuotationPreviewDetail(id),
				new TaskUtil.Listener() {

					@Override
					public void onNetworkError(boolean err) {
						handleError(listener, err);
					}

					@Override
					public void onFinish(JSONObject json) {
						if (json.optInt("result") == 1) {
							JSONObject jo = json.optJSONObject("data");
							handleSuccess(listener,
									AllParser.parserQuotationDetail(jo));
						} else {
							handleError(listener, json);
						}
					}
				});
	}

	/**
	 * 提交报价单
	 * 
	 * @param quot_id
	 * @param order_id
	 *            为空或小于1时按"0"提交
	 * @param orderName
	 * @param rooms
	 * @param listener
	 */
	public void commitQuotation(String quot_id, String order_id, String orderName,
			ArrayList<QuotationDetail.Room> rooms,
			final SimpleListener<QuotationDetail> listener) throws JSONException {
		JSONArray roomsJA = new JSONArray();
		for (QuotationDetail.Room room : rooms) {
			ArrayList<QuotationDetail.RoomItem> roomItems = room.items;
			JSONObject roomJO = new JSONObject();
			roomJO.put("room_name", room.name);
			// Unlike the template body, each room here also carries room_quote from the room's
			// getTotalPrice(), and each item carries item_num from its count.
			roomJO.put("room_quote", room.getTotalPrice());
			roomJO.put("room_type", room.type.toInt());
			JSONArray itemsJA = new JSONArray();
			for (QuotationDetail.RoomItem item : roomItems) {
				JSONObject itemJO = new JSONObject();
				itemJO.put("item_id", item.id); // 材料id
				itemJO.put("item_code", item.code); // 编码
				itemJO.put("item_name", item.name); // 材料名称
				itemJO.put("item_num", item.count); // 数量
				itemJO.put("item_unit", item.unit); // 单位
				itemJO.put("item_price", item.price); // 材料单价
				itemJO.put("item_goods_name", item.goodsName); // 成品名
				itemJO.put("item_min_price", item.priceMin); // 参考范围下限
				itemJO.put("item_max_price", item.priceMax); // 参考范围上限
				itemJO.put("item_note", item.note == null ? "" : item.note); // 材料描述
				itemsJA.put(itemJO);
			}
			roomJO.put("room_item_list", itemsJA);
			roomsJA.put(roomJO);
		}
		// TextUtils.isEmpty treats both null and "" as empty, and either one is sent as "0".
		if(TextUtils.isEmpty(order_id)){
			order_id = "0";
		}else{
			// Numbers below 1 are normalized as well: "-3" and "0" both go out as "0", while "12"
			// is sent unchanged. Text that Integer.valueOf cannot parse, such as "abc", " 5" or a
			// value beyond int range, hits the empty catch and is sent exactly as given.
			try {
				int oi = Integer.valueOf(order_id);
				if (oi < 1) {
					order_id = "0";
				}
			} catch (NumberFormatException e) {
			}
		}
		// Protocols receives the normalized order id, and the reply's data is parsed back into a
		// full QuotationDetail.
		TaskUtil.newTask(
				Protocols.commitQuotation(quot_id, order_id, orderName, roomsJA),
				new TaskUtil.Listener() {

					@Override
					public void onNetworkError(boolean err) {
						handleError(listener, err);
					}

					@Override
					public void onFinish(JSONObject json) {
						if (json.optInt("result") == 1) {
							JSONObject jo = json.optJSONObject("data");
							handleSuccess(listener,
									AllParser.parserQuotationDetail(jo));
						} else {
							handleError(listener, json);
						}
					}
				});
	}

	/**
	 * 重命名报价单
	 * @param listener
	 */
	public void renameQuotation(String id,String orderName,final SimpleListener<QuotationDetail> listener) {
		// The listener is typed for QuotationDetail, but success always delivers null because only
		// the result code is checked.
		TaskUtil.newTask(Protocols.renameQuotation(id, orderName),
				new TaskUtil.Listener() {

					@Override
					public void onNetworkError(boolean err) {
						handleError(listener, err);
					}

					@Override
					public void onFinish(JSONObject json) {
						if (json.optInt("result") == 1) {
							handleSuccess(listener,null);
						} else {
							handleError(listener, json);
						}
					}
				});
	}
	
	/**
	 * 重命名模板
	 * @param listener
	 */
	public void renameTemplate(String temp_id,String name,final SimpleListener<QuotationDetail> listener) {
		// As with renameQuotation, success passes null to a listener typed for QuotationDetail.
		TaskUtil.newTask(Protocols.renameTemplate(temp_id, name),
				new TaskUtil.Listener() {

					@Override
					public void onNetworkError(boolean err) {
						handleError(listener, err);
					}

					@Override
					public void onFinish(JSONObject json) {
						if (json.optInt("result") == 1) {
							handleSuccess(listener,null);
						} else {
							handleError(listener, json);
						}
					}
				});
	}
	
	/**
	 * 
	 * 保存报价单
	 * 
	 * @param quot_id
	 * @param order_id
	 * @param orderName
	 * @param rooms
	 * @param listener
	 */
	public void saveQuotation(String quot_id, String order_id,String orderName,
			ArrayList<QuotationDetail.Room> rooms,
			final SimpleListener<QuotationDetail> listener) throws JSONException {
		// Builds the same room and item body as commitQuotation, field for field; the two differ
		// only in the Protocols request they send.
		JSONArray roomsJA = new JSONArray();
		for (QuotationDetail.Room room : rooms) {
			ArrayList<QuotationDetail.RoomItem> roomItems = room.items;
			JSONObject roomJO = new JSONObject();
			roomJO.put("room_name", room.name);
			roomJO.put("room_quote", room.getTotalPrice());
			roomJO.put("room_type", room.type.toInt());
			JSONArray itemsJA = new JSONArray();
			for (QuotationDetail.RoomItem item : roomItems) {
				JSONObject itemJO = new JSONObject();
				itemJO.put("item_id", item.id); // 材料id
				itemJO.put("item_code", item.code); // 编码
				itemJO.put("item_name", item.name); // 材料名称
				itemJO.put("item_num", item.count); // 数量
				itemJO.put("item_unit", item.unit); // 单位
				itemJO.put("item_price", item.price); // 材料单价
				itemJO.put("item_goods_name", item.goodsName); // 成品名
				itemJO.put("item_min_price", item.priceMin); // 参考范围下限
				itemJO.put("item_max_price", item.priceMax); // 参考范围上限
				itemJO.put("item_note", item.note == null ? "" : item.note); // 材料描述
				itemsJA.put(itemJO);
			}
			roomJO.put("room_item_list", itemsJA);
			roomsJA.put(roomJO);
		}
		// Same order id rule as commitQuotation: null, empty or a number below 1 becomes "0", and
		// unparsable text is kept as given.
		if(TextUtils.isEmpty(order_id)){
			order_id = "0";
		}else{
			try {
				int oi = Integer.valueOf(order_id);
				if (oi < 1) {
					order_id = "0";
				}
			} catch (NumberFormatException e) {
			}
		}
		TaskUtil.newTask(
				Protocols.saveQuotation(quot_id, order_id, orderName, roomsJA),
				new TaskUtil.Listener() {

					@Override
					public void onNetworkError(boolean err) {
						handleError(listener, err);
					}

					@Override
					public void onFinish(JSONObject json) {
						if (json.optInt("result") == 1) {
							JSONObject jo = json.optJSONObject("data");
							handleSuccess(listener,
									AllParser.parserQuotationDetail(jo));
						} else {
							handleError(listener, json);
						}
					}
				});
	}

	/**
	 * 
	 * 创建报价单，有模板id时类型为"1"，否则为"2"
	 * 
	 * @param id
	 * @param data
	 * @param listener
	 */
	public void createQuotation(String id, JSONObject data,
			final SimpleListener<QuotationDetail> listener) {
		// Because TextUtils.isEmpty also treats null as empty, a null id selects type "2"; the id
		// itself is still passed along with data.
		TaskUtil.newTask(Protocols.createQuotation(id,
				TextUtils.isEmpty(id) ? "2" : "1", data), new TaskUtil.Listener() {

			@Override
			public void onNetworkError(boolean err) {
				handleError(listener, err);
			}

			@Override
			public void onFinish(JSONObject json) {
				if (json.optInt("result") == 1) {
					JSONObject jo = json.optJSONObject("data");
					handleSuccess(listener, AllParser.parserQuotationDetail(jo));
				} else {
					handleError(listener, json);
				}
			}
		});
	}

	/**
	 * 为报价单添加房间
	 * 
	 * @param listener
	 */
	public void addQuotationRoom(String type,
			final SimpleListener<QuotationDetail.Room> listener) {
		TaskUtil.newTask(Protocols.addQuotationRomm(type), new TaskUtil.Listener() {

			@Override
			public void onNetworkError(boolean err) {
				handleError(listener, err);
			}

			@Override
			public void onFinish(JSONObject json) {
				if (json.optInt("result") == 1) {
					// Here "data" is an array, and only its first object is parsed into the room;
					// any further entries are ignored.
					JSONArray array = json.optJSONArray("data");
					handleSuccess(listener,
							AllParser.parserRoom4Q(array.optJSONObject(0)));
				} else {
					handleError(listener, json);
				}
			}
		});
	}

	/**
	 * 为模板添加房间
	 * 
	 * @param listener
	 */
	public void addTemplateRoom(String type,
			final SimpleListener<TemplateDetail.Room> listener) {
		// Templates reuse the quotation add-room request, so "data" is read as an array and its
		// first element parsed, as addQuotationRoom does.
		TaskUtil.newTask(Protocols.addQuotationRomm(String.valueOf(type)), new TaskUtil.Listener() {

			@Override
			public void onNetworkError(boolean err) {
				handleError(listener, err);
			}

			@Override
			public void onFinish(JSONObject json) {
				if (json.optInt("result") == 1) {
					JSONArray array = json.optJSONArray("data");
					// Parsed with parserRoom4T, so the listener receives a TemplateDetail.Room
					// instead of a quotation room.
					handleSuccess(listener, AllParser.parserRoom4T(array.optJSONObject(0)));
				} else {
					handleError(listener, json);
				}
			}
		});
	}
	
	/** 基础模板 */
	public void getBase(final BaseTemplateListener listener) {
		// Does not use handleSuccess or handleError; it posts its own Runnables to the inherited
		// handler, so the BaseTemplateListener callbacks run on that handler's thread.
		TaskUtil.newTask(Protocols.getBaseQuotation(), new TaskUtil.Listener() {

			@Override
			public void onNetworkError(final boolean err) {
				// The inherited errorMessage turns the network flag into text, and a null listener
				// is tolerated on this path.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if (listener != null) {
							listener.onError(errorMessage(err));
						}
					}
				});
			}

			@Override
			public void onFinish(final JSONObject json) {
				if (json.optInt("result") == 1) {
					// jo is final so the posted Runnable can capture it; the parsing then runs
					// inside run on the handler's thread, not in this callback.
					final JSONObject jo = json.optJSONObject("data");
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							// The second argument is the note string from data, and optString
							// yields "" when that key is missing.
							listener.onFinish(AllParser.parserTemplateDetail(jo),jo.optString("note"));
						}
					});
				} else {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							// On failure the listener receives the server's message text, or ""
							// when the reply has no message.
							if (json != null) {
								listener.onError(json.optString("message"));
							}
						}
					});
				}
			}
		});
	}

	/** 从assets中的quote.json读取C版报价单预览详情 */
	public void getQuotationPreviewDetailForC(
			final SimpleListener<QuotationDetail> listener) {
		// Reads the bundled quote.json on a new thread instead of making a request; the file uses
		// the same result and data layout as a server reply.
		new Thread() {
			public void run() {
				try {
					StringBuilder sb = new StringBuilder();
					 InputStreamReader isr = new InputStreamReader(App.getContext().getAssets().open("quote.json"),"UTF-8");
					    BufferedReader br = new BufferedReader(isr);
					    String line = null ;
					    
					    // readLine strips line breaks, so the lines are joined with nothing
					    // between them, which does not change how the JSON parses.
					    while ((line = br .readLine()) != null) {
					        sb.append(line);
					    }
					    br.close();
					    isr.close();
					// A result other than 1 in the file goes to handleError with the parsed
					// object, just as a server reply would.
					JSONObject json = new JSONObject(sb.toString());
					if (json.optInt("result") == 1) {
						JSONObject jo = json.optJSONObject("data");
						handleSuccess(listener,
								AllParser.parserQuotationDetail(jo));
					} else {
						handleError(listener, json);
					}
				} catch (Exception e) {
					// Any failure, from a missing asset to malformed JSON, reaches the listener as
					// the fixed message "解析错误" and not as the exception itself.
					e.printStackTrace();
					handleError(listener, "解析错误");
				}
			}
		}.start();
	}
}
