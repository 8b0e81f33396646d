package standin;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

/**
 * Stand-in for the app's chat server: one socket.io 0.9 connection over WebSocket, speaking the
 * events IMEngine uses (login/checkOnLine, sendMsg/sendMsgCb/checkNewMsg, requestChatMsg/getNewChatMsg,
 * updateUserList). Frames are "type:id:endpoint:data"; events are 5:::{"name":N,"args":[obj]}.
 */
final class Chat extends NanoWSD.WebSocket {
    /** Handshake session id → the ucode it was asked with. */
    static final Map<String, String> sids = new ConcurrentHashMap<>();
    static final Set<Chat> open = ConcurrentHashMap.newKeySet();
    final Store store;
    final String ucode;
    volatile String user;

    Chat(NanoHTTPD.IHTTPSession handshake, Store store) {
        super(handshake);
        this.store = store;
        String uri = handshake.getUri(), sid = uri.substring(uri.lastIndexOf('/') + 1);
        String uc = handshake.getParms().get("ucode");
        ucode = uc != null ? uc : sids.getOrDefault(sid, "");
    }

    static void heartbeat() {
        for (Chat c : open) c.frame("2::");
    }

    void frame(String f) {
        try {
            send(f);
        } catch (IOException e) {
            open.remove(this);
        }
    }

    void emit(String name, JSONObject arg) {
        frame("5:::" + new JSONObject().put("name", name).put("args", new JSONArray().put(arg)));
    }

    @Override
    protected void onOpen() {
        open.add(this);
        frame("1::");
    }

    @Override
    protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean byRemote) {
        open.remove(this);
        Server.log(Server.time() + " WS close user=" + user);
    }

    @Override
    protected void onMessage(NanoWSD.WebSocketFrame message) {
        String[] f = message.getTextPayload().split(":", 4);
        if (f[0].equals("5") && f.length == 4) {
            try {
                JSONObject ev = new JSONObject(f[3]);
                JSONArray args = ev.optJSONArray("args");
                event(ev.optString("name"), args == null ? null : args.opt(0));
            } catch (Exception e) {
                Server.log(Server.time() + " WS bad frame " + message.getTextPayload());
            }
        }
        if (f.length > 1 && !f[1].isEmpty() && "345".contains(f[0])) frame("6:::" + f[1].replace("+", ""));
    }

    void event(String name, Object arg) {
        JSONObject a = arg instanceof JSONObject ? (JSONObject) arg : new JSONObject();
        Server.log(Server.time() + " WS " + name + " user=" + user + " " + (arg == null ? "" : arg.toString().length() > 120 ? arg.toString().substring(0, 120) + "…" : arg));
        switch (name) {
            case "login": {
                String id = a.optString("user_id"), owner = store.chatUser(ucode);
                boolean known = !id.isEmpty() && id.equals(owner);
                if (known) user = id;
                emit("checkOnLine", new JSONObject().put("flag", known ? "0" : "1"));
                break;
            }
            case "sendMsg": {
                if (user == null) return;
                JSONObject m = store.addMessage(user, a);
                emit("sendMsgCb", new JSONObject().put("msg_id", a.optString("msg_id")).put("chat_id", m.getString("chat_id")));
                for (Chat c : open) if (m.getString("target_id").equals(c.user)) c.emit("checkNewMsg", new JSONObject().put("flag", "1"));
                break;
            }
            case "requestChatMsg":
                if (user != null) emit("getNewChatMsg", store.history(user, a));
                break;
            default: // updateUserList and others are taken as they come
        }
    }

    @Override
    protected void onPong(NanoWSD.WebSocketFrame pong) {
    }

    @Override
    protected void onException(IOException e) {
        open.remove(this);
    }
}
