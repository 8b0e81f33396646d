package com.jalnolio.b.view.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.model2.Session;
import com.jalnolio.b.view.activity.ChatActivity;
import com.jalnolio.b.view.activity.SystemMessageActivity;
import com.jalnolio.b.view.adapter.MessageAdapter;
import com.jalnolio.common.SimpleListListener;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseFragment;
import com.jalnolio.hive.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 消息：系统消息在最前，其后是与业主的会话，最新的在上
 */
public class MessageFragment extends BaseFragment {

    private View rootView;
    private PullToRefreshListView mListView;
    private View mEmptyView;
    private MessageAdapter mAdapter;
    /**
     * The system row: whichever of CC.getSystemSession and the cached one in CC.getSessions is
     * newer; getSystemSession does not answer at all when there is no system message.
     */
    private Session mSystemSession;
    private ArrayList<Session> mUserSessions = new ArrayList<Session>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_message, container, false);
            initWidget(rootView);
            initData();
            initListener();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    private void initWidget(View view) {
        mListView = (PullToRefreshListView) view.findViewById(R.id.lvMessage);
        mListView.setLastUpdateTimeTag("MessageFragment");
        mEmptyView = LayoutInflater.from(getActivity()).inflate(R.layout.view_message_empty, null);
    }

    private void initData() {
        mAdapter = new MessageAdapter(getActivity());
        mListView.setAdapter(mAdapter);
    }

    private void initListener() {
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                populateData();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // getItemAtPosition skips the list's header row, which is no session.
                Object item = adapterView.getItemAtPosition(position);
                if (!(item instanceof Session)) return;
                Session session = (Session) item;
                if (session.systemMessage != null) {
                    SystemMessageActivity.showActivity(getActivity());
                } else if (session.buddy != null) {
                    ChatActivity.showActivity(getActivity(), session.buddy.remoteID, session.buddy.iconURL,
                            session.buddy.name, session.buddy.tel);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unread marks change in the chat and system message screens, so the list reloads on
        // every return.
        mListView.setRefreshing();
    }

    private void populateData() {
        CC.getSystemSession(new SimpleListener<Session>() {
            @Override
            public void onFinish(Session session) {
                if (!isAdded()) return;
                keepSystemSession(session);
                showSessions();
            }

            @Override
            public void onError(String error) {
            }
        });
        CC.getSessions(new SimpleListListener<Session>() {
            @Override
            public void onFinish(ArrayList<Session> list) {
                if (!isAdded()) return;
                mListView.onRefreshComplete();
                mUserSessions.clear();
                if (list != null) {
                    for (Session session : list) {
                        if (session.systemMessage != null) {
                            keepSystemSession(session);
                        } else if (session.buddy != null && session.latestMessage != null) {
                            mUserSessions.add(session);
                        }
                    }
                }
                Collections.sort(mUserSessions, new Comparator<Session>() {
                    @Override
                    public int compare(Session lhs, Session rhs) {
                        if (lhs.latestMessage.time == rhs.latestMessage.time) return 0;
                        return lhs.latestMessage.time > rhs.latestMessage.time ? -1 : 1;
                    }
                });
                showSessions();
            }

            @Override
            public void onError(String error) {
                if (!isAdded()) return;
                mListView.onRefreshComplete();
                showSessions();
                if (!TextUtils.isEmpty(error)) {
                    ToastUtil.showLongToast(getActivity(), error);
                }
            }
        });
    }

    /**
     * On equal times the later answer wins, since it carries the latest unread count.
     */
    private void keepSystemSession(Session session) {
        if (session == null || session.systemMessage == null) return;
        if (mSystemSession == null || mSystemSession.systemMessage.lastUpdateOn <= session.systemMessage.lastUpdateOn) {
            mSystemSession = session;
        }
    }

    private void showSessions() {
        ArrayList<Session> sessions = new ArrayList<Session>();
        if (mSystemSession != null) {
            sessions.add(mSystemSession);
        }
        sessions.addAll(mUserSessions);
        if (sessions.size() > 0) {
            mListView.hideEmptyView();
        } else {
            mListView.showEmptyView(mEmptyView);
        }
        mAdapter.setList(sessions);
    }
}
