/*
 * Wraps each backend operation the app uses (registering users and devices, listing and unlinking
 * parents, chat group changes, admin rights, device validation, PIN recovery and PIN change) as a
 * static call to a named Firebase callable function. Each call runs ensureInitialized before its
 * work, which creates the shared FirebaseFunctions client once and re-reads the demo flag and demo
 * email from SettingsStore every time. In demo mode the backend is skipped and the method answers
 * locally, mostly with onFailure. Otherwise a request map is sent, a continueWith step parses the
 * reply's "code" field as an integer and dispatches it to the callback, and a completion listener
 * reports onFailure when that step's task did not succeed.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.SettingsStore;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CloudCalls {

    /**
     * Has the same simple name as the package-level ResultCallback it extends, so inside this
     * class every parameter typed ResultCallback refers to this nested type.
     */
    public interface ResultCallback extends com.pelrelio.sync.ResultCallback {
        void onSuccess();
        void onFailure();
    }

    public interface ListCallback {
        void onLoaded(ArrayList<ParentData> list);
        void onFailure();
    }

    /**
     * Outcomes of reg_user and reg_device replies: code 0 is onSuccess, 1 onAlreadyExists, 2
     * onInvalidInput, 3 onLimitReached, 4 onExpired, and any other code or an unreadable reply is
     * onFailure.
     */
    public interface RegisterCallback {
        void onSuccess();
        void onAlreadyExists();
        void onInvalidInput();
        void onLimitReached();
        void onExpired();
        void onFailure();
    }

    /**
     * linkDevice drives this listener by translating each RegisterCallback outcome into one of
     * these methods.
     */
    public interface LinkListener {
        void onLinked();
        void onLinkRequested();
        void onInvalid();
        void onWaitingForLink();
        void onTimeout();
        void onFailure();
    }

    /**
     * Assigned only while demo mode is on, so outside demo mode it keeps whatever an earlier demo
     * session loaded, starting from the empty string.
     */
    private static String demoEmail = "";

    /**
     * Guards listParents against overlapping requests: it is set before a request starts and
     * cleared when the reply, the delayed demo run or a setup exception arrives. A call made while
     * it is set returns at once without invoking its callback.
     */
    private static boolean listBusy = false;

    /**
     * Created on first use and reused for every callable in this class.
     */
    private static FirebaseFunctions functionsClient;

    /**
     * Overwritten on every ensureInitialized call, so a change to the demo setting applies from
     * the next call on.
     */
    private static boolean demoMode = false;

    /**
     * Must run before functionsClient or demoMode is read; the client is built only once, but
     * SettingsStore is consulted on every call.
     */
    private static void ensureInitialized(final Context context) {
        if (functionsClient == null) {
            functionsClient = FirebaseFunctions.getInstance("us-central1");
        }
        SettingsStore settings = SettingsStore.getInstance(context);
        demoMode = settings.isDemo();
        if (demoMode) {
            demoEmail = settings.getDemoEmail();
        }
    }

    /**
     * Sends the email, pin and device identifier to reg_user and maps the reply through
     * RegisterCallback. Demo mode refuses registration with onFailure and sends nothing.
     */
    public static void registerUser(final Context context, String email, String pin, String device, final RegisterCallback callback) {
        ensureInitialized(context);
        if (demoMode) {
            callback.onFailure();
            return;
        }
        Map<String, String> data = new HashMap<String, String>();
        data.put("_e_", email);
        data.put("_p_", pin);
        data.put("_s_", device);
        data.put("_k_", "<REGISTER_USER_KEY>");

        functionsClient.getHttpsCallable("reg_user")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(com.google.android.gms.tasks.Task<HttpsCallableResult> taskResult) throws Exception {
                        try {
                            HashMap<String, Object> result = (HashMap<String, Object>) taskResult.getResult().getData();
                            // A reply without a "code" field throws NullPointerException here, and
                            // a non-numeric code throws NumberFormatException in parseInt; both
                            // land in the catch below.
                            String code = result.get("code").toString();
                            int c = Integer.parseInt(code);
                            // Example: a reply {code: 3} calls onLimitReached and returns "3" as
                            // the continuation's result, which the completion listener ignores
                            // because the task succeeded.
                            switch (c) {
                                case 1:
                                    callback.onAlreadyExists();
                                    break;
                                case 2:
                                    callback.onInvalidInput();
                                    break;
                                case 0:
                                    callback.onSuccess();
                                    break;
                                case 3:
                                    callback.onLimitReached();
                                    break;
                                case 4:
                                    callback.onExpired();
                                    break;
                                default:
                                    callback.onFailure();
                                    break;
                            }
                            return code;
                        }
                        catch (Exception e) {
                            callback.onFailure();
                            return "5";
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                        try {
                            if (!task.isSuccessful()) {
                                callback.onFailure();
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Loads the parents linked to device and hands the callback the list built by ParentList, then
     * asks ChatSyncManager to refresh its state. The callback may be null, and a call arriving
     * while listBusy is set is dropped.
     */
    public static void listParents(final Context context, final String device, final ListCallback callback) {
        if (listBusy) {
            return;
        }
        listBusy = true;
        try {
            ensureInitialized(context);
            // Demo mode builds the list locally instead of calling the backend
            if (demoMode) {
                // With a manager present, the demo list is delivered after a 500 ms delay posted
                // through it. listBusy stays set until that runnable runs, so calls made in
                // between are dropped.
                final ChatSyncManager manager = ChatSyncManager.getInstance(context);
                if (manager != null) {
                    manager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listBusy = false;
                                ParentList parents = new ParentList(context, device);
                                parents.setListDemo(demoEmail);
                                if (callback != null) {
                                    callback.onLoaded(parents.getList());
                                }
                                // The manager is looked up again when the runnable runs, and the
                                // refresh happens after the callback has seen the list.
                                ChatSyncManager manager = ChatSyncManager.getInstance(context);
                                if (manager != null) {
                                    manager.refreshState();
                                }
                            }
                            catch (Exception e) {
                            }
                        }
                    }, 500);
                }
                else {
                    // Without a manager, the demo list is delivered on the caller's thread before
                    // listParents returns.
                    listBusy = false;
                    ParentList parents = new ParentList(context, device);
                    parents.setListDemo(demoEmail);
                    if (callback != null) {
                        callback.onLoaded(parents.getList());
                    }
                    try {
                        ChatSyncManager refreshManager = ChatSyncManager.getInstance(context);
                        if (refreshManager != null) {
                            refreshManager.refreshState();
                        }
                    }
                    catch (Exception e) {
                    }
                }
                // Keeps the demo path from falling through to the network request.
                return;
            }
            Map<String, String> data = new HashMap<String, String>();
            data.put("_s_", device);
            // The request carries only the device identifier and the fixed _k_ value.
            data.put("_k_", "<LIST_PARENTS_KEY>");

            functionsClient.getHttpsCallable("list_parents")
                    .call(data)
                    .continueWith(new Continuation<HttpsCallableResult, String>() {
                        @Override
                        public String then(com.google.android.gms.tasks.Task<HttpsCallableResult> taskResult) throws Exception {
                            try {
                                // Cleared as soon as the reply arrives, before any parsing, so a
                                // malformed reply still frees the guard for the next call.
                                listBusy = false;
                                HashMap<String, Object> result = (HashMap<String, Object>) taskResult.getResult().getData();
                                String code = result.get("code").toString();
                                int c = Integer.parseInt(code);
                                switch (c) {
                                    case 0:
                                        // A code-0 reply is expected to carry the parent records
                                        // as a list of maps under "list", which ParentList
                                        // converts.
                                        ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result.get("list");
                                        ParentList parents = new ParentList(context, device);
                                        parents.setListFromHashMap(list);
                                        if (callback != null) {
                                            callback.onLoaded(parents.getList());
                                        }
                                        break;
                                    // Code 4 counts as an empty result rather than a failure: the
                                    // callback gets what ParentList builds from an empty list, and
                                    // the state refresh still runs.
                                    case 4:
                                        ArrayList<HashMap<String, Object>> blank = new ArrayList<HashMap<String, Object>>();
                                        ParentList blankParents = new ParentList(context, device);
                                        blankParents.setListFromHashMap(blank);
                                        if (callback != null) {
                                            callback.onLoaded(blankParents.getList());
                                        }
                                        break;
                                    // Any other code returns early, so the state refresh below is
                                    // skipped.
                                    default:
                                        if (callback != null) {
                                            callback.onFailure();
                                        }
                                        return code;
                                }
                                // Reached only after code 0 or 4. Its own try keeps a refresh
                                // error away from the outer catch, which would otherwise report
                                // onFailure after onLoaded had already been delivered.
                                try {
                                    ChatSyncManager manager = ChatSyncManager.getInstance(context);
                                    if (manager != null) {
                                        manager.refreshState();
                                    }
                                } catch (Exception e) {
                                }
                                return code;
                            }
                            catch (Exception e) {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                                return "5";
                            }
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                            try {
                                // Completion clears the guard again, whatever the continuation
                                // did.
                                listBusy = false;
                                if (!task.isSuccessful()) {
                                    if (callback != null) {
                                        callback.onFailure();
                                    }
                                }
                            }
                            catch (Exception e) {
                            }
                        }
                    });
        }
        catch (Exception e) {
            // If setting up the request throws, the guard is released so later calls can proceed;
            // this caller's callback hears nothing.
            listBusy = false;
        }
    }

    /**
     * Detaches device through unlink_device_new. The boolean and string options become optional
     * request fields, and only reply code 0 counts as success.
     */
    public static void unlinkDevice(final Context context, String device, boolean resetRecords, String parent, boolean force, boolean deleteSource, final ResultCallback callback) {
        ensureInitialized(context);
        if (demoMode) {
            // In demo mode, only this one fixed device identifier is accepted, and the work goes
            // to FirebaseSync.clearDevices with the same callback. Every other identifier fails.
            if (device.equals("b00000000000000000000000000000000")) {
                FirebaseSync.clearDevices(context, callback);
                return;
            }
            callback.onFailure();
            return;
        }
        Map<String, String> data = new HashMap<String, String>();
        data.put("_s_", device);
        // Example: resetRecords=false, parent="", force=true, deleteSource=true gives {_s_:
        // device, _r_: "0", _f_: "force", _v_: "dp", _k_: …}. With resetRecords=true, _r_ becomes
        // "dr", and a non-empty parent adds _u_.
        String rr = "0";
        if (resetRecords) {rr = "dr";}
        data.put("_r_", rr);
        if (!parent.equals("")) {
            data.put("_u_", parent);
        }
        if (force) {
            data.put("_f_", "force");
        }
        if (deleteSource) {
            data.put("_v_", "dp");
        }
        data.put("_k_", "<UNLINK_DEVICE_KEY>");

        functionsClient.getHttpsCallable("unlink_device_new")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(com.google.android.gms.tasks.Task<HttpsCallableResult> taskResult) throws Exception {
                        try {
                            HashMap<String, Object> result = (HashMap<String, Object>) taskResult.getResult().getData();
                            String code = result.get("code").toString();
                            int c = Integer.parseInt(code);
                            switch (c) {
                                case 0:
                                    callback.onSuccess();
                                    break;
                                default:
                                    callback.onFailure();
                                    break;
                            }
                            return code;
                        }
                        catch (Exception e) {
                            callback.onFailure();
                            return "5";
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                        try {
                            if (!task.isSuccessful()) {
                                callback.onFailure();
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Sends chat_group_edit the title, description and members in an Object map, because the
     * members go as a list. Unlike createChatGroup, an empty title is left out of the request.
     * Code 0 is success.
     */
    public static void editChatGroup(Context context, String title, String description, ArrayList<String> members, final ResultCallback callback) {
        ensureInitialized(context);
        if (demoMode) {
            callback.onFailure();
            return;
        }
        Map<String, Object> data = new HashMap<String, Object>();
        if (!title.equals("")) {
            data.put("_n_", title);
        }
        data.put("_d_", description);
        data.put("_m_", members);
        data.put("_k_", "<CHAT_GROUP_KEY>");

        functionsClient.getHttpsCallable("chat_group_edit")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(com.google.android.gms.tasks.Task<HttpsCallableResult> taskResult) throws Exception {
                        try {
                            HashMap<String, Object> result = (HashMap<String, Object>) taskResult.getResult().getData();
                            String code = result.get("code").toString();
                            int c = Integer.parseInt(code);
                            switch (c) {
                                case 0:
                                    callback.onSuccess();
                                    break;
                                default:
                                    callback.onFailure();
                                    break;
                            }
                            return code;
                        }
                        catch (Exception e) {
                            callback.onFailure();
                            return "5";
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                        try {
                            if (!task.isSuccessful()) {
                                callback.onFailure();
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Fails in demo mode. rights is sent as its decimal string, so 1 becomes "1".
     */
    public static void changeAdmin(Context context, String device, String childUid, String parentUid, int rights, final ResultCallback callback) {
        ensureInitialized(context);
        if (demoMode) {
            callback.onFailure();
            return;
        }
        Map<String, String> data = new HashMap<String, String>();
        data.put("_s_", device);
        data.put("_k_", "<CHANGE_ADMIN_KEY>");
        // The parent uid goes under _u_ and the child uid under _c_; rights travels as _p_.
        data.put("_u_", parentUid);
        data.put("_p_", ""+rights);
        data.put("_c_", childUid);

        functionsClient.getHttpsCallable("change_admin")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(com.google.android.gms.tasks.Task<HttpsCallableResult> taskResult) throws Exception {
                        try {
                            HashMap<String, Object> result = (HashMap<String, Object>) taskResult.getResult().getData();
                            String code = result.get("code").toString();
                            int c = Integer.parseInt(code);
                            // Any non-zero code, including an unknown one, ends in onFailure; no
                            // reason is passed to the callback.
                            switch (c) {
                                case 0:
                                    callback.onSuccess();
                                    break;
                                default:
                                    callback.onFailure();
                                    break;
                            }
                            return code;
                        }
                        catch (Exception e) {
                            callback.onFailure();
                            return "5";
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                        try {
                            if (!task.isSuccessful()) {
                                callback.onFailure();
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Creates a group through chat_group_add. Title, description and member list are all sent,
     * even when the title is empty, and only code 0 is success.
     */
    public static void createChatGroup(Context context, String title, String description, ArrayList<String> members, final ResultCallback callback) {
        ensureInitialized(context);
        if (demoMode) {
            callback.onFailure();
            return;
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("_n_", title);
        data.put("_d_", description);
        data.put("_m_", members);
        data.put("_k_", "<CHAT_GROUP_KEY>");

        functionsClient.getHttpsCallable("chat_group_add")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(com.google.android.gms.tasks.Task<HttpsCallableResult> taskResult) throws Exception {
                        try {
                            HashMap<String, Object> result = (HashMap<String, Object>) taskResult.getResult().getData();
                            String code = result.get("code").toString();
                            int c = Integer.parseInt(code);
                            switch (c) {
                                case 0:
                                    callback.onSuccess();
                                    break;
                                default:
                                    callback.onFailure();
                                    break;
                            }
                            return code;
                        }
                        catch (Exception e) {
                            callback.onFailure();
                            return "5";
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                        try {
                            if (!task.isSuccessful()) {
                                callback.onFailure();
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Removes the group identified by key, which is sent under _d_, the field name the edit and
     * create calls use for the description.
     */
    public static void deleteChatGroup(Context context, String key, final ResultCallback callback) {
        ensureInitialized(context);
        if (demoMode) {
            callback.onFailure();
            return;
        }
        Map<String, String> data = new HashMap<String, String>();
        data.put("_d_", key);
        data.put("_k_", "<CHAT_GROUP_KEY>");

        functionsClient.getHttpsCallable("chat_group_delete")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(com.google.android.gms.tasks.Task<HttpsCallableResult> taskResult) throws Exception {
                        try {
                            HashMap<String, Object> result = (HashMap<String, Object>) taskResult.getResult().getData();
                            String code = result.get("code").toString();
                            int c = Integer.parseInt(code);
                            switch (c) {
                                case 0:
                                    callback.onSuccess();
                                    break;
                                default:
                                    callback.onFailure();
                                    break;
                            }
                            return code;
                        }
                        catch (Exception e) {
                            callback.onFailure();
                            return "5";
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                        try {
                            if (!task.isSuccessful()) {
                                callback.onFailure();
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Fails in demo mode. The child's key goes under "_s_", as the device does in the other calls,
     * and the child's uid under "_i_". rights is sent as a decimal string.
     */
    public static void validateDevice(Context context, String childUid, String childKey, String parentUid, int rights, final ResultCallback callback) {
        ensureInitialized(context);
        if (demoMode) {
            callback.onFailure();
            return;
        }
        Map<String, String> data = new HashMap<String, String>();
        data.put("_s_", childKey);
        data.put("_k_", "<VALIDATE_DEVICE_KEY>");
        data.put("_i_", childUid);
        // Here the parent uid goes under _n_ and rights under _v_, names that other calls in this
        // class use for different values.
        data.put("_n_", parentUid);
        data.put("_v_", ""+rights);

        functionsClient.getHttpsCallable("validate_device")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(com.google.android.gms.tasks.Task<HttpsCallableResult> taskResult) throws Exception {
                        try {
                            HashMap<String, Object> result = (HashMap<String, Object>) taskResult.getResult().getData();
                            String code = result.get("code").toString();
                            int c = Integer.parseInt(code);
                            switch (c) {
                                case 0:
                                    callback.onSuccess();
                                    break;
                                default:
                                    callback.onFailure();
                                    break;
                            }
                            return code;
                        }
                        catch (Exception e) {
                            callback.onFailure();
                            return "5";
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                        try {
                            if (!task.isSuccessful()) {
                                callback.onFailure();
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Registers a device serial through reg_device, using the same reply mapping as registerUser.
     * In demo mode, SyncUtils is initialized first, and only the fixed identifier that
     * unlinkDevice also checks is handed to FirebaseSync.registerDevice. Any other serial fails.
     */
    public static void registerDevice(final Context context, String serial, final RegisterCallback callback) {
        ensureInitialized(context);
        if (demoMode) {
            SyncUtils.init(context);
            if (serial.equals("b00000000000000000000000000000000")) {
                FirebaseSync.registerDevice(context.getApplicationContext(), callback);
            }
            else {
                callback.onFailure();
            }
            return;
        }

        Map<String, String> data = new HashMap<String, String>();
        data.put("_s_", serial);
        data.put("_k_", "<REGISTER_DEVICE_KEY>");

        functionsClient.getHttpsCallable("reg_device")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(com.google.android.gms.tasks.Task<HttpsCallableResult> taskResult) throws Exception {
                        try {
                            HashMap<String, Object> result = (HashMap<String, Object>) taskResult.getResult().getData();
                            String code = result.get("code").toString();
                            int c = Integer.parseInt(code);
                            switch (c) {
                                case 1:
                                    callback.onAlreadyExists();
                                    break;
                                case 2:
                                    callback.onInvalidInput();
                                    break;
                                case 0:
                                    callback.onSuccess();
                                    break;
                                case 3:
                                    callback.onLimitReached();
                                    break;
                                case 4:
                                    callback.onExpired();
                                    break;
                                default:
                                    callback.onFailure();
                                    break;
                            }
                            return code;
                        }
                        catch (Exception e) {
                            callback.onFailure();
                            return "5";
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                        try {
                            if (!task.isSuccessful()) {
                                callback.onFailure();
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Links one more child device to the signed-in parent through reg_device; its reply codes map
     * in the same order onto the link outcomes.
     */
    public static void linkDevice(Context context, String serial, final LinkListener listener) {
        // Because this delegates to registerDevice, demo handling and reply parsing are identical,
        // and each RegisterCallback outcome reaches exactly one listener method.
        registerDevice(context, serial, new RegisterCallback() {
            public void onSuccess() { listener.onLinked(); }
            public void onAlreadyExists() { listener.onLinkRequested(); }
            public void onInvalidInput() { listener.onInvalid(); }
            public void onLimitReached() { listener.onWaitingForLink(); }
            public void onExpired() { listener.onTimeout(); }
            public void onFailure() { listener.onFailure(); }
        });
    }

    /**
     * Sends the email and the device language to recover_pin. In demo mode, it reports success
     * without sending anything, unlike the other calls that refuse in demo mode.
     */
    public static void recoverPin(Context context, String email, final ResultCallback callback) {
        ensureInitialized(context);
        if (demoMode) {
            callback.onSuccess();
            return;
        }
        Map<String, String> data = new HashMap<String, String>();
        data.put("_p_", email);
        // getISO3Language gives the three-letter language code of the default locale, for example
        // "eng" for an English locale.
        data.put("_l_", Locale.getDefault().getISO3Language());
        data.put("_k_", "<RECOVER_PIN_KEY>");
        functionsClient.getHttpsCallable("recover_pin")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(com.google.android.gms.tasks.Task<HttpsCallableResult> taskResult) throws Exception {
                        try {
                            HashMap<String, Object> result = (HashMap<String, Object>) taskResult.getResult().getData();
                            String code = result.get("code").toString();
                            int c = Integer.parseInt(code);
                            switch (c) {
                                case 0:
                                    callback.onSuccess();
                                    break;
                                default:
                                    callback.onFailure();
                                    break;
                            }
                            return code;
                        }
                        catch (Exception e) {
                            callback.onFailure();
                            return "5";
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                        try {
                            if (!task.isSuccessful()) {
                                callback.onFailure();
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Fails in demo mode. The pin argument is sent under "_p_".
     */
    public static void changeParentPin(Context context, String pin, final ResultCallback callback) {
        ensureInitialized(context);
        if (demoMode) {
            callback.onFailure();
            return;
        }
        Map<String, String> data = new HashMap<String, String>();
        data.put("_p_", pin);
        data.put("_k_", "<CHANGE_PIN_KEY>");
        // Only reply code 0 from change_pin_par reaches onSuccess; any other code or an unreadable
        // reply ends in onFailure.
        functionsClient.getHttpsCallable("change_pin_par")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(com.google.android.gms.tasks.Task<HttpsCallableResult> taskResult) throws Exception {
                        try {
                            HashMap<String, Object> result = (HashMap<String, Object>) taskResult.getResult().getData();
                            String code = result.get("code").toString();
                            int c = Integer.parseInt(code);
                            switch (c) {
                                case 0:
                                    callback.onSuccess();
                                    break;
                                default:
                                    callback.onFailure();
                                    break;
                            }
                            return code;
                        }
                        catch (Exception e) {
                            callback.onFailure();
                            return "5";
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                        try {
                            if (!task.isSuccessful()) {
                                callback.onFailure();
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                });
    }
}
