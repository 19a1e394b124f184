// In-process stand-in for the project's cloud functions (the server side of FirebaseFunctions
// calls), written for this project. It does the real work on the database and auth stand-ins.
package com.google.firebase.functions;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers callable functions by name. Every reply is a HashMap with an Integer "code" (0 =
 * success). Paths are used as given (the app adds any demo prefix itself).
 *
 * The parents of each device are kept in the database, at
 * standin_backend/parents/&lt;serial&gt;/&lt;parentUid&gt; = {email, admin, order}, where order
 * counts up in linking order and admin is a ParentList ROL_* bitmask.
 */
public final class Backend {
    /** Where the parents of each device are recorded (stand-in private node). */
    public static final String PARENTS_ROOT = "standin_backend/parents";
    /**
     * Rights of the first parent of a device: ParentList.ROL_ADMIN, which canAllow takes for every
     * right. The app tells the admin by admin == 1 exactly (AdvancedChildActivity.loadOptions,
     * OtherParentActivity.loadOptions), as in its demo list.
     */
    public static final int ALL_RIGHTS = 1;

    /** A PIN recovery mail that would have been sent. */
    public static final class RecoveryMail {
        public final String email;
        public final String language;

        RecoveryMail(String email, String language) {
            this.email = email;
            this.language = language;
        }
    }

    private static final List<RecoveryMail> sentRecoveryMails = new ArrayList<>();

    private Backend() {
    }

    static HashMap<String, Object> handle(String name, Object data) throws FirebaseFunctionsException {
        Map<?, ?> args = data instanceof Map ? (Map<?, ?>) data : Collections.emptyMap();
        switch (name) {
            case "reg_user":
                return regUser(args);
            case "reg_device":
                return regDevice(args);
            case "list_parents":
                return listParents(args);
            case "recover_pin":
                return recoverPin(args);
            case "unlink_device_new":
                return unlinkDevice(args);
            case "change_admin":
                return changeAdmin(args);
            case "validate_device":
                return validateDevice(args);
            case "change_pin_par":
                return changePin(args);
            case "chat_group_add":
                return chatGroupAdd(args);
            case "chat_group_edit":
                return chatGroupEdit(args);
            case "chat_group_delete":
                return chatGroupDelete(args);
            default:
                throw new FirebaseFunctionsException("NOT_FOUND", "No callable function named " + name);
        }
    }

    /** {_e_ email, _p_ PIN, _s_ scanned serial}: makes the account. 1 = e-mail taken, 2 = bad input or unknown device. */
    private static HashMap<String, Object> regUser(Map<?, ?> args) {
        String email = arg(args, "_e_").trim();
        String pin = arg(args, "_p_");
        String serial = arg(args, "_s_");
        if (email.isEmpty() || pin.isEmpty()) return reply(2);
        if (FirebaseAuth.findUidByEmail(email) != null) return reply(1);
        if (!deviceExists(serial)) return reply(2);
        FirebaseAuth.createUser(email, passwordFor(email, pin));
        return reply(0);
    }

    /**
     * {_s_ serial}, signed in: links the device to the caller. 1 = already linked, 2 = no child
     * device wrote de/&lt;serial&gt;, 3 = the device has parents: the caller's link request
     * (kind -10000 {em, ds}) is put in the child's room mn/&lt;child uid&gt;/ms/&lt;caller uid&gt;,
     * once, for an admin to accept with validate_device.
     */
    private static HashMap<String, Object> regDevice(Map<?, ?> args) throws FirebaseFunctionsException {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) throw new FirebaseFunctionsException("UNAUTHENTICATED", "The request is not signed in");
        String serial = arg(args, "_s_");
        if (!deviceExists(serial)) return reply(2);
        String uid = user.getUid();
        DataSnapshot parents = read(PARENTS_ROOT + "/" + serial);
        if (parents.hasChild(uid) || read("dp/" + uid + "/de/" + serial).exists()) return reply(1);
        Object childUid = read("de/" + serial + "/uid").getValue();
        if (parents.exists()) {
            String pending = "mn/" + childUid + "/ms/" + uid;
            if (childUid instanceof String && isKey((String) childUid) && !read(pending).exists()) {
                HashMap<String, Object> request = new HashMap<>();
                request.put("ki", -10000);
                request.put("em", user.getEmail());
                request.put("ds", new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ROOT).format(new Date()));
                request.put("ts", System.currentTimeMillis());
                request.put("tm", ServerValue.TIMESTAMP);
                FirebaseDatabase.getInstance().getReference(pending).setValue(request);
            }
            return reply(3);
        }

        HashMap<String, Object> record = new HashMap<>();
        record.put("email", user.getEmail());
        record.put("admin", ALL_RIGHTS);
        record.put("order", 0);

        Map<String, Object> updates = new HashMap<>();
        updates.put("dp/" + uid + "/de/" + serial, 1);
        updates.put(PARENTS_ROOT + "/" + serial + "/" + uid, record);
        String chat = "mn/" + uid + "/da/";
        if (!read(chat + "na").exists()) updates.put(chat + "na", parentName(uid, user.getEmail()));
        updates.put(chat + "uids/" + uid, 1);
        if (childUid instanceof String && isKey((String) childUid)) {
            updates.put("my/" + uid + "/cr/" + childUid, 1);
        }
        FirebaseDatabase.getInstance().getReference().updateChildren(updates);
        return reply(0);
    }

    /** {_s_ serial}: 0 with "list" of {uid, email, name?, admin}, or 4 with an empty list. */
    private static HashMap<String, Object> listParents(Map<?, ?> args) {
        String serial = arg(args, "_s_");
        List<DataSnapshot> parents = new ArrayList<>();
        if (isKey(serial)) {
            for (DataSnapshot parent : read(PARENTS_ROOT + "/" + serial).getChildren()) parents.add(parent);
        }
        Collections.sort(parents, (a, b) -> Long.compare(number(a.child("order").getValue()),
                number(b.child("order").getValue())));
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        for (DataSnapshot parent : parents) {
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("uid", parent.getKey());
            entry.put("email", String.valueOf(parent.child("email").getValue()));
            Object name = read("dp/" + parent.getKey() + "/na").getValue();
            if (name != null) entry.put("name", name.toString());
            entry.put("admin", (int) number(parent.child("admin").getValue()));
            list.add(entry);
        }
        HashMap<String, Object> reply = reply(list.isEmpty() ? 4 : 0);
        reply.put("list", list);
        return reply;
    }

    /** {_p_ e-mail, _l_ language}: 0 when the e-mail has an account (the mail is recorded), else 2. */
    private static HashMap<String, Object> recoverPin(Map<?, ?> args) {
        String email = arg(args, "_p_").trim();
        if (email.isEmpty() || FirebaseAuth.findUidByEmail(email) == null) return reply(2);
        synchronized (sentRecoveryMails) {
            sentRecoveryMails.add(new RecoveryMail(email, arg(args, "_l_")));
        }
        return reply(0);
    }

    /** Per-device roots cleared by unlink_device_new with _r_ = "dr" (DatabasePaths). */
    private static final String[] DEVICE_ROOTS = {"mo", "ap", "li", "ss", "nt", "po", "fo", "ih", "sc", "fi", "in", "ou", "cm", "ch", "co", "de", "ll"};

    /**
     * {_s_ serial, _r_ "dr" = also clear the device's records, _u_ parent uid (another parent,
     * admin only; none = the caller), _v_ "dp" = also drop the caller's whole device list}:
     * unlinks the parent from the device. 2 = bad input, not linked, or not allowed.
     */
    private static HashMap<String, Object> unlinkDevice(Map<?, ?> args) throws FirebaseFunctionsException {
        String uid = signedInUid();
        String serial = arg(args, "_s_");
        String target = arg(args, "_u_");
        if (target.isEmpty()) target = uid;
        if (!isKey(serial) || !isKey(target)) return reply(2);
        if (!target.equals(uid) && !isAdmin(serial, uid)) return reply(2);
        if (!read(PARENTS_ROOT + "/" + serial + "/" + target).exists()
                && !read("dp/" + target + "/de/" + serial).exists()) return reply(2);

        Map<String, Object> updates = new HashMap<>();
        updates.put("dp/" + target + "/de/" + serial, null);
        updates.put(PARENTS_ROOT + "/" + serial + "/" + target, null);
        Object childUid = read("de/" + serial + "/uid").getValue();
        if (childUid instanceof String && isKey((String) childUid)) {
            updates.put("my/" + target + "/cr/" + childUid, null);
        }
        if ("dr".equals(arg(args, "_r_"))) {
            for (String root : DEVICE_ROOTS) updates.put(root + "/" + serial, null);
        }
        if ("dp".equals(arg(args, "_v_")) && target.equals(uid)) {
            for (DataSnapshot device : read("dp/" + uid + "/de").getChildren()) {
                updates.put(PARENTS_ROOT + "/" + device.getKey() + "/" + uid, null);
            }
            updates.remove("dp/" + target + "/de/" + serial);
            updates.put("dp/" + uid, null);
        }
        FirebaseDatabase.getInstance().getReference().updateChildren(updates);
        return reply(0);
    }

    /**
     * {_s_ serial, _c_ child uid, _u_ parent uid, _p_ rights}: the caller, an admin of the device,
     * sets another linked parent's rights. 2 = bad input, not linked, or not allowed.
     */
    private static HashMap<String, Object> changeAdmin(Map<?, ?> args) throws FirebaseFunctionsException {
        String uid = signedInUid();
        String serial = arg(args, "_s_");
        String target = arg(args, "_u_");
        if (!isKey(serial) || !isKey(target) || !isAdmin(serial, uid)) return reply(2);
        if (!read(PARENTS_ROOT + "/" + serial + "/" + target).exists()) return reply(2);
        int rights;
        try {
            rights = Integer.parseInt(arg(args, "_p_").trim());
        } catch (NumberFormatException e) {
            return reply(2);
        }
        FirebaseDatabase.getInstance().getReference().child(PARENTS_ROOT + "/" + serial + "/" + target + "/admin").setValue(rights);
        return reply(0);
    }

    /**
     * {_s_ serial (child key), _i_ child uid, _n_ parent uid, _v_ rights}: the caller, an admin of
     * the device, accepts parent _n_'s link request: links the device to it with those rights and
     * removes the request message from the child's room. 2 = bad input or not allowed.
     */
    private static HashMap<String, Object> validateDevice(Map<?, ?> args) throws FirebaseFunctionsException {
        String uid = signedInUid();
        String serial = arg(args, "_s_");
        String parent = arg(args, "_n_");
        String childUid = arg(args, "_i_");
        if (!deviceExists(serial) || !isKey(parent) || !isAdmin(serial, uid)) return reply(2);
        int rights;
        try {
            rights = Integer.parseInt(arg(args, "_v_").trim());
        } catch (NumberFormatException e) {
            return reply(2);
        }
        DataSnapshot parents = read(PARENTS_ROOT + "/" + serial);
        Map<String, Object> updates = new HashMap<>();
        String record = PARENTS_ROOT + "/" + serial + "/" + parent;
        if (parents.hasChild(parent)) {
            updates.put(record + "/admin", rights);
        } else {
            long order = 0;
            for (DataSnapshot other : parents.getChildren()) {
                order = Math.max(order, number(other.child("order").getValue()) + 1);
            }
            HashMap<String, Object> entry = new HashMap<>();
            Object email = isKey(childUid) ? read("mn/" + childUid + "/ms/" + parent + "/em").getValue() : null;
            entry.put("email", email != null ? email.toString() : "");
            entry.put("admin", rights);
            entry.put("order", order);
            updates.put(record, entry);
        }
        updates.put("dp/" + parent + "/de/" + serial, 1);
        if (isKey(childUid)) {
            updates.put("my/" + parent + "/cr/" + childUid, 1);
            updates.put("mn/" + childUid + "/ms/" + parent, null);
        }
        FirebaseDatabase.getInstance().getReference().updateChildren(updates);
        return reply(0);
    }

    /** {_p_ new PIN}: the caller's password becomes the one derived from the new PIN. 2 = empty PIN. */
    private static HashMap<String, Object> changePin(Map<?, ?> args) throws FirebaseFunctionsException {
        signedInUid();
        String pin = arg(args, "_p_").trim();
        if (pin.isEmpty()) return reply(2);
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        FirebaseAuth.setPassword(email, passwordFor(email, pin));
        return reply(0);
    }

    /**
     * {_n_ name, _d_ child serial, _m_ member uids}: a new group mn/&lt;group&gt;/da {na, de, uids} of
     * the caller, the child of the serial and the members; each gets my/&lt;uid&gt;/gr/&lt;group&gt;
     * (1 for the caller, who administers it, 0 for the others). 2 = bad input, 3 = not the
     * caller's device, 4 = the child has a group of the caller already (one group per child).
     */
    private static HashMap<String, Object> chatGroupAdd(Map<?, ?> args) throws FirebaseFunctionsException {
        String uid = signedInUid();
        String name = arg(args, "_n_").trim();
        String serial = arg(args, "_d_");
        if (name.isEmpty() || !isKey(serial)) return reply(2);
        if (!read("dp/" + uid + "/de/" + serial).exists()) return reply(3);
        if (chatGroupOf(uid, serial) != null) return reply(4);
        String group = FirebaseDatabase.getInstance().getReference().push().getKey();
        List<String> members = chatMembers(args);
        if (!members.contains(uid)) members.add(uid);
        Object child = read("de/" + serial + "/uid").getValue();
        if (child instanceof String && isKey((String) child) && !members.contains(child)) members.add((String) child);
        Map<String, Object> updates = new HashMap<>();
        updates.put("mn/" + group + "/da/na", name);
        updates.put("mn/" + group + "/da/de", serial);
        for (String member : members) {
            updates.put("mn/" + group + "/da/uids/" + member, 1);
            updates.put("my/" + member + "/gr/" + group, member.equals(uid) ? 1 : 0);
        }
        FirebaseDatabase.getInstance().getReference().updateChildren(updates);
        return reply(0);
    }

    /** {_n_ name (optional), _d_ child serial, _m_ member uids}: sets the members (and name) of the caller's group of that child. 2 = no such group. */
    private static HashMap<String, Object> chatGroupEdit(Map<?, ?> args) throws FirebaseFunctionsException {
        String uid = signedInUid();
        String group = chatGroupOf(uid, arg(args, "_d_"));
        if (group == null) return reply(2);
        List<String> members = chatMembers(args);
        Map<String, Object> updates = new HashMap<>();
        for (DataSnapshot old : read("mn/" + group + "/da/uids").getChildren()) {
            if (!members.contains(old.getKey())) {
                updates.put("mn/" + group + "/da/uids/" + old.getKey(), null);
                updates.put("my/" + old.getKey() + "/gr/" + group, null);
            }
        }
        for (String member : members) {
            if (!read("mn/" + group + "/da/uids/" + member).exists()) {
                updates.put("mn/" + group + "/da/uids/" + member, 1);
                updates.put("my/" + member + "/gr/" + group, member.equals(uid) ? 1 : 0);
            }
        }
        if (!arg(args, "_n_").trim().isEmpty()) updates.put("mn/" + group + "/da/na", arg(args, "_n_").trim());
        FirebaseDatabase.getInstance().getReference().updateChildren(updates);
        return reply(0);
    }

    /** {_d_ child serial}: removes the caller's group of that child from the rooms and from every member. 2 = no such group. */
    private static HashMap<String, Object> chatGroupDelete(Map<?, ?> args) throws FirebaseFunctionsException {
        String uid = signedInUid();
        String group = chatGroupOf(uid, arg(args, "_d_"));
        if (group == null) return reply(2);
        Map<String, Object> updates = new HashMap<>();
        for (DataSnapshot member : read("mn/" + group + "/da/uids").getChildren()) {
            updates.put("my/" + member.getKey() + "/gr/" + group, null);
        }
        updates.put("my/" + uid + "/gr/" + group, null);
        updates.put("mn/" + group, null);
        FirebaseDatabase.getInstance().getReference().updateChildren(updates);
        return reply(0);
    }

    /** The group that the caller runs (my/&lt;uid&gt;/gr/&lt;group&gt; = 1) whose "de" is the serial, or null. */
    private static String chatGroupOf(String uid, String serial) {
        if (!isKey(serial)) return null;
        for (DataSnapshot group : read("my/" + uid + "/gr").getChildren()) {
            if (number(group.getValue()) == 1 && serial.equals(read("mn/" + group.getKey() + "/da/de").getValue())) return group.getKey();
        }
        return null;
    }

    private static List<String> chatMembers(Map<?, ?> args) {
        List<String> members = new ArrayList<>();
        Object list = args.get("_m_");
        if (list instanceof List) {
            for (Object member : (List<?>) list) {
                if (member != null && isKey(member.toString()) && !members.contains(member.toString())) members.add(member.toString());
            }
        }
        return members;
    }

    // ----- helpers -----

    private static String signedInUid() throws FirebaseFunctionsException {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) throw new FirebaseFunctionsException("UNAUTHENTICATED", "The request is not signed in");
        return user.getUid();
    }

    /** True when uid is linked to the device with the ParentList.ROL_ADMIN bit. */
    private static boolean isAdmin(String serial, String uid) {
        DataSnapshot record = read(PARENTS_ROOT + "/" + serial + "/" + uid);
        return record.exists() && (number(record.child("admin").getValue()) & 1) != 0;
    }

    private static HashMap<String, Object> reply(int code) {
        HashMap<String, Object> reply = new HashMap<>();
        reply.put("code", code);
        return reply;
    }

    private static String arg(Map<?, ?> args, String key) {
        Object value = args.get(key);
        return value == null ? "" : value.toString();
    }

    private static DataSnapshot read(String path) {
        return FirebaseDatabase.getSnapshotNow(path);
    }

    /** A single database key: not empty, no slash and none of the characters Firebase refuses. */
    private static boolean isKey(String key) {
        if (key == null || key.isEmpty()) return false;
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '/' || c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c < 0x20 || c == 0x7F) {
                return false;
            }
        }
        return true;
    }

    /** True when a child phone has put its node de/&lt;serial&gt; in the database. */
    private static boolean deviceExists(String serial) {
        return isKey(serial) && read("de/" + serial).exists();
    }

    private static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private static String parentName(String uid, String email) {
        Object name = read("dp/" + uid + "/na").getValue();
        return name != null ? name.toString() : email;
    }

    /**
     * The account password for an e-mail and PIN, the same derivation as the app's
     * SecurityUtil.encodePassword: lower-case hex MD5 of (pin + email.toLowerCase()).
     */
    public static String passwordFor(String email, String pin) {
        return md5Hex(pin + email.toLowerCase()).toLowerCase();
    }

    /** 32 upper-case hex digits of the MD5 of the text's bytes, zero-padded. */
    private static String md5Hex(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes(), 0, text.length());
            StringBuilder hex = new StringBuilder(new BigInteger(1, md.digest()).toString(16).toUpperCase());
            while (hex.length() < 32) hex.insert(0, '0');
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    // ----- stand-in hooks for tests -----

    /** The PIN recovery mails recover_pin would have sent, oldest first. */
    public static List<RecoveryMail> getSentRecoveryMails() {
        synchronized (sentRecoveryMails) {
            return new ArrayList<>(sentRecoveryMails);
        }
    }

    /**
     * Forgets the recorded recovery mails. The parents records live in the database, so
     * FirebaseDatabase.resetForTests() clears them.
     */
    public static void resetForTests() {
        synchronized (sentRecoveryMails) {
            sentRecoveryMails.clear();
        }
    }
}
