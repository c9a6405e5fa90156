/*
 * Shows a one-to-one chat with the user whose id and name arrive in the launching intent, and lets
 * the signed-in user send messages to that user. onCreate and the retry button both go through
 * initialChatView, which reads the intent; getDBChatData then shows the cached record and always
 * follows with getChatData, which fetches page 0, caches it and rebuilds the adapter. The static
 * getChatDataBatch appends later pages. The list, adapter, progress and retry views, target id and
 * page counter are static, so that method and the download callbacks share them with the current
 * instance. onDestroy sets targetUserId to -1, which getChatData's callback checks before it
 * touches any view.
 */
package com.lorrelin.social;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrelin.R;
import com.lorrelin.adapter.ChatAdapter;
import com.lorrelin.asynctask.DBCheckGetUserTokenAsynctask;
import com.lorrelin.asynctask.DBGetUserChatRecordAsynctask;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.network.NetworkUtils;
import com.lorrelin.object.ChatObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.parser.ContentValuesParser;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.thread.CheckStaticUserDataExistThread;
import com.lorrelin.thread.CommunityDownloadThread;
import com.lorrelin.thread.SendChatMessageThread;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.guide.HomePageActivity;
import com.lorrelin.v2.user.UserInfoActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends ImmersiveActivity {
    /**
     * Log tag shared by every log call in this class.
     */
    private static String TAG = ChatActivity.class.getSimpleName();

    View titleLayout;
    LinearLayout titleLorrelinIcon;
    Dialog registerDialog;
    TextView titleText;
    EditText editTextView;
    Button sendMessageButton;
    View chatLoginBlock;

    /**
     * Holds the last intent delivered through onNewIntent; onResume compares its user_id with
     * targetUserId to decide whether to reload. It stays null until a new intent arrives.
     */
    Intent currentIntent;

    /**
     * Static so the static getChatDataBatch can show and hide the spinner. Each call to
     * initialChatView reassigns it from the newest layout.
     */
    static View downloadProgress;
    static View retryHint;
    static View retryBtn;

    /**
     * The rows currently bound to mAdapter. The cached record, a server page or an appended batch
     * replaces or extends it, and onCreate resets it to null so a previous instance's rows are not
     * reused.
     */
    static ArrayList<ChatObject> chatList;
    public static ListView chatListView;
    public static ChatAdapter mAdapter;

    /**
     * Set to true by initialChat once the user-data check finishes. While it is false, onResume
     * runs the check again; once it is true, onResume may reload the chat for a new intent
     * instead.
     */
    boolean initial = false;
    NotificationManager mNotificationManager;

    /**
     * Reloads the whole chat view when an "update_chat_icon" broadcast names the user shown here.
     * The default of -2 means a broadcast without user_id never matches, even after onDestroy has
     * set targetUserId to -1.
     */
    BroadcastReceiver chatReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                long userId = intent.getLongExtra("user_id", -2);

                if (userId == targetUserId) {
                    initialChatView();
                }
            }
        }

    };

    /**
     * Created when the class is first initialised, so it posts to the looper of that thread.
     * getChatDataBatch uses it to reach the views because that method has no activity to call
     * runOnUiThread on.
     */
    static Handler handler = new Handler();

    /**
     * Name and id of the chat partner, read from the intent in initialChatView and passed to
     * SendChatMessageThread when a message is sent.
     */
    static String userName;
    static long userId;
    static String userImage;

    /**
     * Guard that allows only one paging request at a time. getChatDataBatch sets it before
     * downloading and clears it either 500 ms after a parsed page or at once on a JSON error.
     */
    static boolean isBatch = false;
    /**
     * Index of the next server page to request. getChatData resets it to 0 and each successful
     * rebind or append adds 1. For example, after page 0 is shown it is 1, so the next batch
     * request asks for batch=1.
     */
    public static int chatBatch = 0;
    /**
     * Id of the user being chatted with, or -1 once the newest instance is destroyed. It is used
     * in the message URL, in the cache table name and by the receiver filter.
     */
    public static long targetUserId;

    /**
     * The most recently created instance. onDestroy clears the shared target id only when it is
     * still this one, so an older instance that is torn down late does not wipe a newer chat's
     * state.
     */
    private static ChatActivity activeInstance;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        // Claim the shared static state for this instance before any loading starts.
        activeInstance = this;

        initial = false;

        // The static list and adapter would otherwise still point at a previous chat, which
        // sendMessage and getChatDataBatch would then use.
        chatList = null;
        mAdapter = null;

        initialBackground();
        initialChatView();

        // The user-data check runs only when the device has connectivity. Without it, initial
        // stays false until onResume runs the check.
        if (NetworkUtils.checkConnectivityStatus(this)) {
            CheckStaticUserDataExistThread.checkDataThread(
                    ChatActivity.this,
                    new CheckStaticUserDataExistThread.CheckStaticUserDataExistMethod() {

                        @Override
                        public void doAfterCheckStaticUserDataExistFinish(
                                String result) {
                            initialChat();
                        }

                    });
        }

        // Reset paging before any batch request can fire. The loads started above finish
        // asynchronously, so these resets happen before their callbacks run.
        chatBatch = 0;
        isBatch = false;

        LocalBroadcastManager.getInstance(this).registerReceiver(
                chatReceiver,
                new IntentFilter(
                        "update_chat_icon"
                )
        );
    }

    /**
     * Callback run by executeUserLogin once both token checks have finished.
     */
    public interface afterLogin {
        void action();
    }

    /**
     * Runs two token checks in a row and then the given action. The second check starts only from
     * inside the first one's callback. A null action is allowed and simply skipped.
     */
    public void executeUserLogin(final afterLogin action) {
        new DBCheckGetUserTokenAsynctask(
                this,
                new DBCheckGetUserTokenAsynctask.CheckGetUserTokenMethod() {
                    @Override
                    public void afterCheckGetUserToken(String result) {
                        // Any result other than "fail" is the token (20 digits, kept as text). The action
                        // runs only after the second token check returns, and it never runs when
                        // the first check fails.
                        if (!result.equals("fail")) {
                            // Wraps the token returned by the first check in a JSON object under
                            // "user_token". A JSONException here is only logged.
                            JSONObject jObj = new JSONObject();
                            try {
                                jObj.put("user_token", result);
                            } catch (JSONException e) {
                                Log.e(TAG, e.toString());
                            }

                            new DBCheckGetUserTokenAsynctask(
                                    ChatActivity.this,
                                    new DBCheckGetUserTokenAsynctask.CheckGetUserTokenMethod() {
                                        @Override
                                        public void afterCheckGetUserToken(String result) {

                                            if (action != null) {
                                                action.action();
                                            }
                                        }
                                    }
                            );
                        }
                    }
                }
        );
    }

    /**
     * Wires the title bar and the login block, then decides whether the login block is shown. The
     * block becomes visible only when the loaded user's getIsValid() returns 0.
     */
    public void initialBackground() {
        titleLayout = findViewById(R.id.title_view);

        titleLorrelinIcon = (LinearLayout) findViewById(R.id.title_lorrelin_icon);
        // Tapping the title icon behaves like the back button.
        titleLorrelinIcon.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        backAction();
                    }
                }
        );

        titleText = (TextView) titleLayout.findViewById(R.id.title_text);
        titleText.setText(R.string.chat_message);

        chatLoginBlock = findViewById(R.id.chatLoginBlock);
        chatLoginBlock.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel a dialog that is already showing before building a new one, so
                        // repeated taps never stack dialogs.
                        if (registerDialog != null && registerDialog.isShowing()) {
                            registerDialog.cancel();
                        }

                        // The first callback closes this chat screen and the second only dismisses
                        // the dialog. The dialog is shown only if registerCheckDialog returned
                        // one.
                        registerDialog =
                                SystemDialog.registerCheckDialog(
                                        ChatActivity.this,
                                        null,
                                        new SystemDialog.SystemDialogMethod() {

                                            @Override
                                            public void systemDialogOnClick() {
                                                ChatActivity.this.finish();
                                            }

                                        },
                                        new SystemDialog.SystemDialogMethod() {
                                            @Override
                                            public void systemDialogOnClick() {
                                                registerDialog.dismiss();
                                            }
                                        }
                                );

                        if (registerDialog != null) {
                            registerDialog.show();
                        }
                    }
                }
        );

        // With a user already loaded, decide now. Otherwise run the token checks first and test
        // the user again afterwards, because userO may still be null then and the block would stay
        // hidden.
        if (StaticVarRestore.userO != null) {
            if (StaticVarRestore.userO.getIsValid() == 0) {
                chatLoginBlock.setVisibility(View.VISIBLE);
            }
        }  else {
            this.executeUserLogin(
                    new afterLogin() {
                        @Override
                        public void action() {
                            if (StaticVarRestore.userO != null
                                    && StaticVarRestore.userO.getIsValid() == 0) {
                                chatLoginBlock.setVisibility(View.VISIBLE);
                            }
                        }
                    }
            );
        }
    }

    @Override
    protected void onDestroy() {
        // Any exception from unregistering is swallowed so that teardown continues to
        // super.onDestroy.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);
        } catch (Exception e) {

        }

        // Marks that no chat is open, which pending download callbacks check before they touch the
        // views. Skipped when a newer chat screen has already been created.
        if (activeInstance == this) {
            targetUserId = -1;
            activeInstance = null;
        }

        super.onDestroy();
    }

    /**
     * Marks the user-data check as done; onResume reads this flag.
     */
    public void initialChat() {
        initial = true;
    }

    /**
     * Looks up the views, wires retry and send, shows the spinner and starts loading. It runs from
     * onCreate, from the retry button and from the receiver, so listeners are set again on every
     * call.
     */
    public void initialChatView() {
        chatListView = (ListView) findViewById(R.id.chatListView);

        editTextView = (EditText) findViewById(R.id.editTextView);

        downloadProgress = findViewById(R.id.downloadProgressLinear);
        retryHint = findViewById(R.id.retryMsg);
        retryBtn = findViewById(R.id.retryBtn);

        // Retry reruns this whole method, which hides the retry views and reloads from the cache
        // and then the server.
        retryBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        initialChatView();
                    }
                }
        );

        sendMessageButton = (Button) findViewById(R.id.sendMessage);
        sendMessageButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If no user is loaded, send only after the token checks finish. The
                        // message text is read from the field at that point, not at the time of
                        // the tap.
                        if (StaticVarRestore.userO != null) {
                            sendMessage();
                        } else {
                            executeUserLogin(
                                    new afterLogin() {
                                        @Override
                                        public void action() {
                                            sendMessage();
                                        }
                                    }
                            );
                        }
                    }
                }
        );

        retryHint.setVisibility(View.GONE);
        retryBtn.setVisibility(View.GONE);

        chatListView.setVisibility(View.VISIBLE);
        downloadProgress.setVisibility(View.VISIBLE);

        // A missing user_id makes userId and targetUserId -1. That same value marks a destroyed
        // chat, so the download callback in getChatData would then skip its work.
        if (getIntent() != null) {
            userId = getIntent().getLongExtra("user_id", -1);
            userName = getIntent().getStringExtra("user_name");

            titleText = (TextView) titleLayout.findViewById(R.id.title_text);
            titleText.setText(userName);

            targetUserId = userId;

            // Try to load the user from the local database first. If userO is still null
            // afterwards, the screen closes, because every request needs the user's own id.
            if (StaticVarRestore.userO == null) {
                CallDBSQLMethod.getUserTokenData(ChatActivity.this);
            }

            if (StaticVarRestore.userO != null) {
                getDBChatData(StaticVarRestore.userO.getUserId());
            } else {
                ChatActivity.this.finish();
            }
        }
    }

    /**
     * Callback handed to ChatAdapter for opening a user's profile.
     */
    public interface UserInfoListener  {
        public void onUserClick(long userId);
    }
    /**
     * Only ids above -1 open UserInfoActivity. This chat closes right after the start, and
     * overridePendingTransition(0, 0) removes the switch animation.
     */
    final UserInfoListener userInfoListener = new UserInfoListener()
    {
        @Override
        public void onUserClick(long userId){
            if(userId > -1){
                Intent i = new Intent(ChatActivity.this,UserInfoActivity.class);
                i.putExtra("id", userId);
                ChatActivity.this.startActivity(i);
                finish();
                ChatActivity.this.overridePendingTransition(0, 0);
            }
        }
    };

    /**
     * Downloads page 0 of the conversation, rebuilds chatList and the adapter from it, and writes
     * it to the local record. The spinner is hidden on every path that passes the first check.
     */
    private void getChatData(final long selfUserId) {
        // Resets paging so this full reload starts from the first page whatever earlier loads
        // counted.
        chatBatch = 0;

        // For example, own id 7 and target 12 give the query user_id=7&target_user_id=12&batch=0.
        CommunityDownloadThread.getChatMsgThread(
                this,
                "https://chat.example/api/user/message"
                        + "?"
                        + "user_id"
                        +"="
                        + selfUserId
                        + "&"
                        + "target_user_id"
                        +"="
                        + targetUserId
                        + "&"
                        + "batch"
                        + "="
                        + chatBatch,
                new CommunityDownloadThread.commListDownloadMethod() {

                    @Override
                    public void afterDownload(String result) {
                        // Skip everything once the activity is finishing or a destroyed chat has
                        // set targetUserId to -1. In that case the spinner is left untouched as
                        // well.
                        if (!isFinishing() && targetUserId != -1) {
                            try {
                                JSONArray aArray = new JSONArray(result);
                                // chatList is replaced before parsing. If parsing fails partway,
                                // chatList keeps the rows parsed so far, and the catch block below
                                // checks that partial list.
                                chatList = new ArrayList<ChatObject>();

                                for (int i = 0; i < aArray.length(); i++) {
                                    JSONObject bObject = aArray.getJSONObject(i);

                                    // The sender id is read as an int and widened, so it must fit
                                    // in 32 bits or getInt throws.
                                    long userId = (long) bObject.getInt("chat_from_user_id");
                                    // Direction 0 marks the signed-in user's own messages and 1
                                    // the partner's. For example, with own id 7, a row from 7 gets
                                    // 0 and a row from 12 gets 1.
                                    int direction = 1;

                                    if (userId == selfUserId) {
                                        direction = 0;
                                    }

                                    String userName = bObject.getString("user_nickname");
                                    String userImage = bObject.getString("user_image");
                                    String chatMessage = bObject.getString("chat_message");
                                    String chatTime = bObject.getString("chat_time");

                                    ChatObject chatO = new ChatObject(
                                            direction,
                                            userId,
                                            userName,
                                            userImage,
                                            chatMessage,
                                            chatTime
                                    );

                                    chatList.add(chatO);
                                }

                                // Caching depends on ChatListActivity.chatListBatch being 0, not
                                // on this screen's own counter.
                                if (ChatListActivity.chatListBatch == 0 && chatList != null) {

                                    // Cache the first page in the per-user chat record table
                                    String tableName =
                                            "user"
                                                    + "_"
                                                    + targetUserId
                                                    + "_"
                                                    + "chat_record";

                                    // The table is created if needed and then cleared before the
                                    // inserts, so it holds only this latest page. For example,
                                    // target 12 gives "user_12_chat_record". The static userId
                                    // read from the intent is passed here.
                                    CallDBSQLMethod.CreateUserChatRecord(
                                            ChatActivity.this,
                                            tableName,
                                            userId
                                    );

                                    CallDBSQLMethod.clearTableData(
                                            ChatActivity.this,
                                            tableName
                                    );

                                    // Each row is converted to ContentValues and inserted one at a
                                    // time, in download order.
                                    for (ChatObject cO: chatList) {
                                        ContentValues value = ContentValuesParser.chatDataParser(
                                                ChatActivity.this,
                                                cO.getDirection(),
                                                cO.getId(),
                                                cO.getName(),
                                                cO.getUserImageUri(),
                                                cO.getText(),
                                                cO.getTime()
                                        );

                                        CallDBSQLMethod.InsertDataBaseData(
                                                ChatActivity.this,
                                                tableName,
                                                value
                                        );
                                    }
                                }

                                runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                boolean setData = true;

                                                if (chatList != null
                                                        && chatListView != null) {

                                                    // Page 0 is now bound, so the next batch request
                                                    // asks for page 1.
                                                    chatBatch++;

                                                    mAdapter = new ChatAdapter(
                                                            ChatActivity.this,
                                                            chatList,
                                                            userInfoListener
                                                    );

                                                    // Detach the list from the old adapter before
                                                    // attaching the new one that wraps the freshly
                                                    // parsed list.
                                                    chatListView.setAdapter(null);
                                                    chatListView.setAdapter(mAdapter);
                                                    chatListView.setDivider(null);

                                                    // A long press copies that row's message as plain
                                                    // text and shows a toast. Returning false leaves the
                                                    // event unconsumed.
                                                    chatListView.setOnItemLongClickListener(
                                                            new AdapterView.OnItemLongClickListener() {
                                                                @Override
                                                                public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long l) {
                                                                    if(mAdapter!=null){
                                                                        android.content.ClipboardManager clipboardManager =  (android.content.ClipboardManager) getSystemService(ChatActivity.this.CLIPBOARD_SERVICE);

                                                                        android.content.ClipData clipData = android.content.ClipData.newPlainText("simple text", mAdapter.getMsg(position));
                                                                        clipboardManager.setPrimaryClip(clipData);
                                                                        Toast.makeText(getApplicationContext(), R.string.copy_success, Toast.LENGTH_SHORT).show();
                                                                    }
                                                                    return false;
                                                                }
                                                            }
                                                    );
                                                } else {
                                                    setData = false;
                                                }

                                                // Reached only when chatList or chatListView is
                                                // null. In that case the list is hidden and the
                                                // retry controls are shown.
                                                if (!setData) {
                                                    retryHint.setVisibility(View.VISIBLE);
                                                    retryBtn.setVisibility(View.VISIBLE);
                                                    chatListView.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                );
                            } catch (JSONException e) {
                                // If the response cannot be parsed and no rows are held, show
                                // retry. If chatList still holds rows, for example from the cached
                                // record because the array itself failed to parse, those rows stay
                                // visible.
                                if (chatList == null
                                        || chatList.size() == 0) {
                                    runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (retryHint != null
                                                            && retryBtn != null) {
                                                        retryHint.setVisibility(View.VISIBLE);
                                                        retryBtn.setVisibility(View.VISIBLE);
                                                        chatListView.setVisibility(View.GONE);
                                                    }
                                                }
                                            }
                                    );

                                }
                            }

                            // Runs after both success and JSON failure, so the spinner never stays
                            // on once a reply has been handled.
                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            downloadProgress.setVisibility(View.GONE);
                                        }
                                    }
                            );
                        }
                    }
                }
        );
    }

    /**
     * Loads the locally cached conversation with targetUserId and shows it at once, then always
     * starts the server download, whether or not anything was cached.
     */
    private void getDBChatData(final long selfUserId) {
        new DBGetUserChatRecordAsynctask(
                this,
                new DBGetUserChatRecordAsynctask.DBGetUserChatRecordMethod() {
                    @Override
                    public void afterDBGetUserChatRecord(final ArrayList<ChatObject> chatList) {
                        if (chatList != null) {

                            // The static list now points at the cached rows, so getChatDataBatch
                            // and getChatData's error check both see them.
                            ChatActivity.chatList = chatList;

                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ChatActivity.chatList != null
                                                    && chatListView != null) {

                                                // Counts the cached page as bound. getChatData
                                                // resets the counter to 0 when it starts its own
                                                // request.
                                                chatBatch++;

                                                mAdapter = new ChatAdapter(
                                                        ChatActivity.this,
                                                        ChatActivity.chatList,
                                                        userInfoListener
                                                );

                                                chatListView.setAdapter(null);
                                                chatListView.setAdapter(mAdapter);
                                                chatListView.setDivider(null);

                                                // Same copy-on-long-press behaviour as for the
                                                // downloaded page, bound to this adapter.
                                                chatListView.setOnItemLongClickListener(
                                                        new AdapterView.OnItemLongClickListener() {
                                                            @Override
                                                            public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long l) {
                                                                if(mAdapter!=null){
                                                                    android.content.ClipboardManager clipboardManager =  (android.content.ClipboardManager) getSystemService(ChatActivity.this.CLIPBOARD_SERVICE);

                                                                    android.content.ClipData clipData =android.content.ClipData.newPlainText("simple text", mAdapter.getMsg(position));
                                                                    clipboardManager.setPrimaryClip(clipData);
                                                                    Toast.makeText(getApplicationContext(), R.string.copy_success, Toast.LENGTH_SHORT).show();
                                                                }
                                                                return false;
                                                            }
                                                        }
                                                );
                                            }
                                        }
                                    }
                            );
                        }

                        // Called outside the null check, so a missing cache still leads to the
                        // server download.
                        getChatData(selfUserId);
                    }
                },
                targetUserId,
                -1
        );
    }

    /**
     * Fetches the page numbered chatBatch and appends it to the shown list. It runs only when an
     * adapter exists, the adapter's isBatch accepts the current page number, and no other page
     * request is in flight.
     */
    public static void getChatDataBatch(final Context context) {
        if (mAdapter != null
                && mAdapter.isBatch(chatBatch)
                && !isBatch) {

            // Set before the download starts, so repeated calls during the request return without
            // doing anything.
            isBatch = true;

            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            downloadProgress.setVisibility(View.VISIBLE);
                        }
                    }
            );

            // Read from the loaded user; this method assumes userO is set once an adapter exists.
            final long selfUserId = StaticVarRestore.userO.getUserId();

            CommunityDownloadThread.getChatMsgThread(
                    context,
                    "https://chat.example/api/user/message"
                            + "?"
                            + "user_id"
                            +"="
                            + selfUserId
                            + "&"
                            + "target_user_id"
                            +"="
                            + targetUserId
                            + "&"
                            + "batch"
                            + "="
                            + chatBatch,
                    new CommunityDownloadThread.commListDownloadMethod() {

                        @Override
                        public void afterDownload(String result) {
                            try {
                                // Rows are collected in a separate list and added to chatList only
                                // on the handler thread, after the whole array has parsed.
                                final ArrayList<ChatObject> fList = new ArrayList<ChatObject>();
                                JSONArray aArray = new JSONArray(result);

                                for (int i = 0; i < aArray.length(); i++) {
                                    JSONObject bObject = aArray.getJSONObject(i);

                                    long userId = (long) bObject.getInt("chat_from_user_id");
                                    int direction = 1;

                                    if (userId == selfUserId) {
                                        direction = 0;
                                    }

                                    String userName = bObject.getString("user_nickname");
                                    String userImage = bObject.getString("user_image");
                                    String chatMessage = bObject.getString("chat_message");
                                    String chatTime = bObject.getString("chat_time");

                                    ChatObject chatO = new ChatObject(
                                            direction,
                                            userId,
                                            userName,
                                            userImage,
                                            chatMessage,
                                            chatTime
                                    );

                                    fList.add(chatO);
                                }

                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // chatBatch is raised whenever the list and view
                                                // exist. The rows are appended and shown only when
                                                // an adapter is also present.
                                                if (chatList != null
                                                        && chatListView != null) {

                                                    chatBatch++;

                                                    if (mAdapter != null) {
                                                        chatList.addAll(fList);
                                                        mAdapter.notifyDataSetChanged();

                                                        // Places row number fList.size() at the top of the
                                                        // view. For example, 20 fetched rows put row 20 at
                                                        // the top.
                                                        chatListView.setSelectionFromTop(fList.size(), 0);
                                                    }
                                                }
                                            }
                                        }
                                );

                                // isBatch is cleared 500 ms after a parsed page, which also spaces
                                // out consecutive page requests. The spinner is hidden at the same
                                // time.
                                Timer timer = new Timer();
                                timer.schedule(
                                        new TimerTask() {
                                            @Override
                                            public void run() {
                                                handler.post(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                downloadProgress.setVisibility(View.GONE);
                                                            }
                                                        }
                                                );

                                                isBatch = false;
                                            }
                                        },
                                        500
                                );
                            } catch (JSONException e) {
                                // On a parse failure the spinner is hidden and the guard is
                                // cleared at once, so the same page can be requested again.
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                downloadProgress.setVisibility(View.GONE);
                                            }
                                        }
                                );

                                isBatch = false;
                            }
                        }
                    }
            );
        }
    }

    /**
     * Sends the typed text to the chat partner and adds it to the list right away. Input that is
     * empty after trimming does nothing.
     */
    public void sendMessage() {
        if(editTextView.getText().toString().trim().length()>0) {
            // Local time formatted as year/month/day and 24-hour hours:minutes:seconds. The same
            // string goes to the server and to the row shown locally.
            SimpleDateFormat sd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String currentTime = sd.format(new Date());

            SendChatMessageThread.createSendMessageThread(
                    this,
                    new SendChatMessageThread.SendChatMessageMethod() {

                        @Override
                        public void doAfterSendChatMessageFinish(String result) {
                            // Any result containing "success" counts as sent. It triggers an
                            // "update_chat_list" broadcast with update_chat_list_self set to 1.
                            if (result.contains("success")) {
                                Log.d(TAG, "sendSuccess");

                                try {
                                    Intent intent = new Intent();
                                    intent.setAction("update_chat_list");
                                    intent.putExtra("update_chat_list_self", 1);
                                    LocalBroadcastManager.getInstance(ChatActivity.this).sendBroadcast(intent);
                                }  catch (Exception e) {
                                    Log.e(TAG, e.toString());
                                }
                            } else {
                                Log.d(TAG, "sendFail");

                                // On failure the adapter's dropFirstItem is called and a toast is
                                // shown.
                                if (mAdapter != null) {
                                    mAdapter.dropFirstItem();
                                }

                                Toast.makeText(ChatActivity.this, R.string.no_new_game, Toast.LENGTH_SHORT).show();
                            }
                        }

                    },
                    userId,
                    userName,
                    0,
                    editTextView.getText().toString(),
                    currentTime
            );

            // The row shown immediately has direction 0 (own message) and sender id -1. Its text
            // is read from the field before the field is cleared below.
            ChatObject currentChatO = new ChatObject(
                    0,
                    -1,
                    "yes",
                    "null_string",
                    editTextView.getText().toString(),
                    currentTime
            );

            // With no adapter yet, for example before any load has finished, a new one-row adapter
            // is built and bound with the same long-press copy listener.
            if (mAdapter != null) {
                mAdapter.addItem(currentChatO);
            } else {
                ArrayList<ChatObject> tChatList = new ArrayList<ChatObject>();
                tChatList.add(currentChatO);

                mAdapter = new ChatAdapter(
                        this,
                        tChatList,
                        userInfoListener
                );

                chatListView.setAdapter(null);
                chatListView.setAdapter(mAdapter);
                chatListView.setDivider(null);

                chatListView.setOnItemLongClickListener(
                        new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long l) {
                                if(mAdapter!=null){
                                    android.content.ClipboardManager clipboardManager =  (android.content.ClipboardManager) getSystemService(ChatActivity.this.CLIPBOARD_SERVICE);

                                    android.content.ClipData clipData =android.content.ClipData.newPlainText("simple text", mAdapter.getMsg(position));
                                    clipboardManager.setPrimaryClip(clipData);
                                    Toast.makeText(getApplicationContext(), R.string.copy_success, Toast.LENGTH_SHORT).show();

                                }
                                return false;
                            }
                        }
                );
            }

            // Scrolls to the end so the new row is visible, then hides the keyboard and clears the
            // field.
            chatListView.setSelection(mAdapter.getCount());

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            editTextView.setText(null);
        }
    }

    @Override
    protected void onResume() {
        // Cancel the message notification first, then either finish the user-data check or react
        // to an intent delivered while this screen was running.
        checkNotificationsExist();

        if (!initial) {
            CheckStaticUserDataExistThread.checkDataThread(
                    ChatActivity.this,
                    new CheckStaticUserDataExistThread.CheckStaticUserDataExistMethod() {

                        @Override
                        public void doAfterCheckStaticUserDataExistFinish(
                                String result) {
                            initialChat();
                        }

                    });
        } else {
            // A new intent for a different user restarts the screen. For example, while user 12 is
            // shown, an intent for 15 reloads, but an intent for 12 or one without user_id does
            // not.
            if (currentIntent != null
                    && currentIntent.getLongExtra("user_id", -1) != -1
                    && targetUserId != currentIntent.getLongExtra("user_id", -1)) {
                reloadChat(currentIntent);
            }
        }

        super.onResume();
    }

    public void checkNotificationsExist() {
        try {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the chat message notification whenever this screen resumes. A failure is only logged.
            mNotificationManager.cancel(Constant.NOTIFICATION_ID_MESSAGE_RECEIVE);
        } catch (Exception e) {
            Log.e(TAG, "Notification initial check error");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The intent is only stored here. onResume decides whether it leads to a reload.
        currentIntent = intent;

        super.onNewIntent(intent);
    }

    /**
     * Starts a fresh chat screen for the given intent and closes this one. The new instance's
     * onCreate then resets all shared state.
     */
    public void reloadChat(Intent intent) {
        startActivity(intent);
        finish();
    }

    // Open the home page first when this activity is the root of its task
    private void backAction() {
        // Only the topmost running task is inspected. Its base activity is compared with this
        // component by ComponentName equality.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
        ActivityManager.RunningTaskInfo task = taskList.get(0);
        ComponentName myActivityName = getComponentName();

        if (task.baseActivity.equals(myActivityName)) {
            startActivity(new Intent(ChatActivity.this, HomePageActivity.class));
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        // The system back key takes the same path as the title icon.
        backAction();
    }
}
