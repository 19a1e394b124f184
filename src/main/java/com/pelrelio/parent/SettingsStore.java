/*
 * Keeps the parent app's settings in one private SharedPreferences file named "interface", behind
 * a single shared instance. Most values are stored under a fixed key prefix joined directly to a
 * per-child number string, so each child keeps its own copy; the rest use bare global keys.
 * getInstance must run before any accessor, because it calls init, which loads the preferences
 * handle and replaces the static context on every call. Writes use apply(), so a value can be read
 * back at once in this process while the disk write finishes in the background. List settings pass
 * through ObjectStringCodec as strings, clearAll wipes the file and other local caches, and
 * updateAdapter forwards call lists to a static listener.
 */
package com.pelrelio.parent;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrelio.familychat.ChatDatabase;
import com.pelrelio.familychat.service.ImageCache;
import com.pelrelio.parent.adapters.CallsListener;
import com.pelrelio.parent.calls.DataCall;
import com.pelrelio.parent.dialogs.ObjectStringCodec;
import com.pelrelio.sync.SyncItem;

import java.util.ArrayList;

/**
 * Thin typed accessors over SharedPreferences: each getter supplies its own default, so an unset
 * key is never an error, and each setter writes one key.
 */
public class SettingsStore {

    /**
     * Created lazily by the first getInstance call and reused after that; every later call rebinds
     * it to the caller's context.
     */
    private static SettingsStore instance;
    /**
     * Null until init runs, so calling any accessor on an instance that was never initialised
     * throws NullPointerException.
     */
    private SharedPreferences preferences;
    /**
     * Static and replaced by each init, so it always holds the context from the most recent
     * getInstance or init call; clearAll uses it to reach the chat database.
     */
    private static Context context;
    /**
     * Static listener read by updateAdapter; while it is null, call updates are dropped without
     * error.
     */
    private static CallsListener adapter;

    /**
     * Private so the only way to get an instance is getInstance, which also guarantees init has
     * run.
     */
    private SettingsStore() {

    }

    /**
     * Returns the shared instance after re-running init with the given context, so the context
     * passed by the latest caller replaces any earlier one.
     */
    public static SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore();
        }
        instance.init(context);
        return instance;
    }


    /**
     * Stores the context before reading it through getContext, so the preferences handle always
     * comes from the context just passed in; MODE_PRIVATE keeps the file private to this app.
     */
    public void init(Context context) {
        SettingsStore.context = context;
        preferences = getContext().getSharedPreferences("interface", Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns a fixed literal default until setPin has stored a value.
     */
    public String getPin() {
        return preferences.getString("pin", "0000");
    }

    /**
     * Stores the value exactly as given, while isPinValid trims only the candidate, so a stored
     * value with surrounding spaces can never match.
     */
    public void setPin(String pin) {
        preferences.edit().putString("pin", pin).apply();
    }

    /**
     * Trims the candidate and then compares it exactly; for example " 1234 " matches a stored
     * "1234". In demo mode only the demo pin is checked and the regular pin is ignored. The
     * argument must not be null, because trim is called on it.
     */
    public boolean isPinValid(String s) {
        s = s.trim();
        if (isDemo()) {
            return getDemoPin().equals(s);
        }
        return getPin().equals(s);
    }

    /**
     * Per-child keys are the prefix followed by the number with no separator; for example number
     * "7" reads "hijouid7". Returns an empty string for a child with no stored uid.
     */
    public String getChildUid(String number) {
        return preferences.getString("hijouid" + number, "");
    }

    /**
     * Overwrites any earlier uid for the same number.
     */
    public void setChildUid(String number, String childUid) {
        preferences.edit().putString("hijouid" + number, childUid).apply();
    }

    public String getChildName(String number) {
        return preferences.getString("hijonombre" + number, "");
    }

    public void setChildName(String number, String name) {
        preferences.edit().putString("hijonombre" + number, name).apply();
    }

    public String getPhone(String number) {
        return preferences.getString("tlfno" + number, "");
    }

    public void setPhone(String number, String phone) {
        preferences.edit().putString("tlfno" + number, phone).apply();
    }

    /**
     * Returns 1 when nothing has been stored for this number.
     */
    public int getSettings(String number) {
        return preferences.getInt("ajustes" + number, 1);
    }

    public void setSettings(String number, int settings) {
        preferences.edit().putInt("ajustes" + number, settings).apply();
    }

    /**
     * Volume uses two independent keys: this value defaults to -1 when never set, while
     * getVolumeSave defaults to 50.
     */
    public void setVolume(String number, int v) {
        preferences.edit().putInt("volumen" + number, v).apply();
    }

    public int getVolume(String number) {
        return preferences.getInt("volumen" + number, -1);
    }

    public void setVolumeSave(String number, int v) {
        preferences.edit().putInt("volumensave" + number, v).apply();
    }

    public int getVolumeSave(String number) {
        return preferences.getInt("volumensave" + number, 50);
    }

    /**
     * The integer flags from here through getNoInternet each default to 1 when unset;
     * getAirplaneMode below defaults to 0 instead.
     */
    public void setBluetooth(String number, int v) {
        preferences.edit().putInt("bt" + number, v).apply();
    }

    public int getBluetooth(String number) {
        return preferences.getInt("bt" + number, 1);
    }

    public void setWebcam(String number, int v) {
        preferences.edit().putInt("webcam" + number, v).apply();
    }

    public int getWebcam(String number) {
        return preferences.getInt("webcam" + number, 1);
    }

    public void setUsbPc(String number, int v) {
        preferences.edit().putInt("usbpc" + number, v).apply();
    }

    public int getUsbPc(String number) {
        return preferences.getInt("usbpc" + number, 1);
    }

    public void setAlarmExt(String number, int v) {
        preferences.edit().putInt("almaext" + number, v).apply();
    }

    public int getAlarmExt(String number) {
        return preferences.getInt("almaext" + number, 1);
    }

    public void setNoInternet(String number, int v) {
        preferences.edit().putInt("sininternet" + number, v).apply();
    }

    public int getNoInternet(String number) {
        return preferences.getInt("sininternet" + number, 1);
    }

    public void setAirplaneMode(String number, int v) {
        preferences.edit().putInt("actimodoavion" + number, v).apply();
    }

    /**
     * Returns 0 when unset, unlike the neighbouring flags that default to 1.
     */
    public int getAirplaneMode(String number) {
        return preferences.getInt("actimodoavion" + number, 0);
    }

    /**
     * Three separate email slots, each with its own per-child key; setting one leaves the others
     * unchanged.
     */
    public void setEmail1(String number, String e) {
        preferences.edit().putString("correo1" + number, e).apply();
    }

    public void setEmail2(String number, String e) {
        preferences.edit().putString("correo2" + number, e).apply();
    }

    public void setEmail3(String number, String e) {
        preferences.edit().putString("correo3" + number, e).apply();
    }

    public String getEmail1(String number) {
        return preferences.getString("correo1" + number, "");
    }

    public String getEmail2(String number) {
        return preferences.getString("correo2" + number, "");
    }

    public String getEmail3(String number) {
        return preferences.getString("correo3" + number, "");
    }

    public void setEmergencyPhone(String number, String e) {
        preferences.edit().putString("tlfnoemergencias" + number, e).apply();
    }

    public String getEmergencyPhone(String number) {
        return preferences.getString("tlfnoemergencias" + number, "");
    }

    /**
     * Kept as an opaque string; this class neither parses nor validates its format.
     */
    public void setGeoArray(String number, String g) {
        preferences.edit().putString("geoarray" + number, g).apply();
    }

    public String getGeoArray(String number) {
        return preferences.getString("geoarray" + number, "");
    }

    /**
     * The boolean flags from here through isNavExists all default to false when unset.
     */
    public void setCompassActive(String number, boolean v) {
        preferences.edit().putBoolean("compassactivado" + number, v).apply();
    }

    public boolean isCompassActive(String number) {
        return preferences.getBoolean("compassactivado" + number, false);
    }

    public void setCompassExists(String number, boolean v) {
        preferences.edit().putBoolean("existecompass" + number, v).apply();
    }

    public boolean isCompassExists(String number) {
        return preferences.getBoolean("existecompass" + number, false);
    }

    public void setZsExists(String number, boolean v) {
        preferences.edit().putBoolean("existezs" + number, v).apply();
    }

    public boolean isZsExists(String number) {
        return preferences.getBoolean("existezs" + number, false);
    }

    public void setChatExists(String number, boolean v) {
        preferences.edit().putBoolean("existechat" + number, v).apply();
    }

    public boolean isChatExists(String number) {
        return preferences.getBoolean("existechat" + number, false);
    }

    public void setNavExists(String number, boolean v) {
        preferences.edit().putBoolean("existenav" + number, v).apply();
    }

    public boolean isNavExists(String number) {
        return preferences.getBoolean("existenav" + number, false);
    }

    public void setGeoCheck(String number, int v) {
        preferences.edit().putInt("geocheck" + number, v).apply();
    }

    /**
     * Returns 0 when nothing has been stored for this number.
     */
    public int getGeoCheck(String number) {
        return preferences.getInt("geocheck" + number, 0);
    }

    public void setMp(String number, int v) {
        preferences.edit().putInt("mp" + number, v).apply();
    }

    public int getMp(String number) {
        return preferences.getInt("mp" + number, 1);
    }

    /**
     * Defaults to false, so a number never written reads as not connected.
     */
    public void setConnected(String number, boolean v) {
        preferences.edit().putBoolean("conectado" + number, v).apply();
    }

    public boolean isConnected(String number) {
        return preferences.getBoolean("conectado" + number, false);
    }

    public void setModeAll(String number, int v) {
        preferences.edit().putInt("modotodo" + number, v).apply();
    }

    public int getModeAll(String number) {
        return preferences.getInt("modotodo" + number, 1);
    }

    public void setPorHorario(String number, int v) {
        preferences.edit().putInt("porhorario" + number, v).apply();
    }

    public void setDiffHour(String number, String h) {
        preferences.edit().putString("diffhorano" + number, h).apply();
    }

    public String getDiffHour(String number) {
        // Returns the literal "@@" rather than an empty string when nothing has been stored.
        return preferences.getString("diffhorano" + number, "@@");
    }

    /**
     * Brightness uses three separate keys with different defaults: -1 here, 0 for the state and
     * 127 for the value.
     */
    public void setBrightness(String number, int v) {
        preferences.edit().putInt("brillo" + number, v).apply();
    }

    public int getBrightness(String number) {
        return preferences.getInt("brillo" + number, -1);
    }

    public void setBrightnessState(String number, int state) {
        preferences.edit().putInt("brilloestado" + number, state).apply();
    }

    public int getBrightnessState(String number) {
        return preferences.getInt("brilloestado" + number, 0);
    }

    public void setBrightnessValue(String number, int v) {
        preferences.edit().putInt("brillovalor" + number, v).apply();
    }

    public int getBrightnessValue(String number) {
        return preferences.getInt("brillovalor" + number, 127);
    }

    /**
     * The listen settings keep a value, a start and an end under three per-child keys; the start
     * and end strings default to empty.
     */
    public void setListenVal(String number, int val) {
        preferences.edit().putInt("escuchaval" + number, val).apply();
    }

    public int getListenVal(String number) {
        return preferences.getInt("escuchaval" + number, 0);
    }

    public void setListenStart(String number, String start) {
        preferences.edit().putString("escuchainicio" + number, start).apply();
    }

    public String getListenStart(String number) {
        return preferences.getString("escuchainicio" + number, "");
    }

    public void setListenEnd(String number, String end) {
        preferences.edit().putString("escuchafin" + number, end).apply();
    }

    public String getListenEnd(String number) {
        return preferences.getString("escuchafin" + number, "");
    }

    /**
     * The setter and getSiteArray share the key "arraygestsitios" + number, even though their
     * names differ.
     */
    public void setSiteManagementArray(String number, String sites) {
        preferences.edit().putString("arraygestsitios" + number, sites).apply();
    }

    public String getSiteArray(String number) {
        return preferences.getString("arraygestsitios" + number, "");
    }

    /**
     * Each list setter from here through getUrlListArray stores one opaque string per child, and
     * each getter returns an empty string when unset.
     */
    public void setCategoriesArray(String number, String categories) {
        preferences.edit().putString("arraycategories" + number, categories).apply();
    }

    public String getCategoriesArray(String number) {
        return preferences.getString("arraycategories" + number, "");
    }

    public void setAllAppsArray(String number, String apps) {
        preferences.edit().putString("arraytodasapps" + number, apps).apply();
    }

    public String getAllAppsArray(String number) {
        return preferences.getString("arraytodasapps" + number, "");
    }

    public void setWhitelistArray(String number, String p) {
        preferences.edit().putString("arraywhitelist" + number, p).apply();
    }

    public String getWhitelistArray(String number) {
        return preferences.getString("arraywhitelist" + number, "");
    }

    public void setBlacklistArray(String number, String p) {
        preferences.edit().putString("arrayblacklist" + number, p).apply();
    }

    public String getBlacklistArray(String number) {
        return preferences.getString("arrayblacklist" + number, "");
    }

    public void setWordListArray(String number, String words) {
        preferences.edit().putString("arraywordlist" + number, words).apply();
    }

    public String getWordListArray(String number) {
        return preferences.getString("arraywordlist" + number, "");
    }

    public void setUrlListArray(String number, String urls) {
        preferences.edit().putString("arrayurllist" + number, urls).apply();
    }

    public String getUrlListArray(String number) {
        return preferences.getString("arrayurllist" + number, "");
    }

    /**
     * Four per-child string lists follow; each setter and getter pair shares one key even where
     * their names differ, as with setNegativeCallsSalArray and getNegativeCallsSal.
     */
    public String getNegativeCallsEnt(String number) {
        return preferences.getString("arrayllamadasnegrasent" + number, "");
    }

    public void setNegativeCallsEnt(String number, String p) {
        preferences.edit().putString("arrayllamadasnegrasent" + number, p).apply();
    }

    public String getNegativeCallsSal(String number) {
        return preferences.getString("arrayllamadasnegrassal" + number, "");
    }

    public void setNegativeCallsSalArray(String number, String p) {
        preferences.edit().putString("arrayllamadasnegrassal" + number, p).apply();
    }

    public String getWhiteCallsEntArray(String number) {
        return preferences.getString("arrayllamadasblancasent" + number, "");
    }

    public void setWhiteCallsEntArray(String number, String p) {
        preferences.edit().putString("arrayllamadasblancasent" + number, p).apply();
    }

    public String getWhiteCallsSalArray(String number) {
        return preferences.getString("arrayllamadasblancassal" + number, "");
    }

    public void setWhiteCallsSalArray(String number, String p) {
        preferences.edit().putString("arrayllamadasblancassal" + number, p).apply();
    }

    /**
     * Defaults to an empty string, like the other stored lists.
     */
    public String getCallsArray(String number) {
        return preferences.getString("arrayllamadas" + number, "");
    }

    public void setCallsArray(String number, String p) {
        preferences.edit().putString("arrayllamadas" + number, p).apply();
    }

    /**
     * The zone and device lists are global: their keys take no number suffix, so all children
     * share one value.
     */
    public String getZonesArray() {
        return preferences.getString("arraygestzonas", "");
    }

    public void setZonesArray(String p) {
        preferences.edit().putString("arraygestzonas", p).apply();
    }

    public String getZonesListArray() {
        return preferences.getString("arraygestzonaslist", "");
    }

    public void setZonesListArray(String p) {
        preferences.edit().putString("arraygestzonaslist", p).apply();
    }

    public String getDeviceArray() {
        return preferences.getString("arraydispositivos", "");
    }

    public void setDeviceArray(String p) {
        preferences.edit().putString("arraydispositivos", p).apply();
    }

    /**
     * Stores a string per child and returns an empty string when unset.
     */
    public void setChildNotif(String number, String n) {
        preferences.edit().putString("hijonotif" + number, n).apply();
    }

    public String getChildNotif(String number) {
        return preferences.getString("hijonotif" + number, "");
    }

    /**
     * Writes the same key that getChildNotifLast reads, as a long that defaults to 0.
     */
    public void setNotifLast(String number, long n) {
        preferences.edit().putLong("hijonotifultima" + number, n).apply();
    }

    public long getChildNotifLast(String number) {
        return preferences.getLong("hijonotifultima" + number, 0);
    }

    /**
     * Global key, so a single avatar value is shared rather than stored per child.
     */
    public void setChildAvatar(String a) {
        preferences.edit().putString("avatarhijo", a).apply();
    }

    public String getAvatarChild() {
        return preferences.getString("avatarhijo", "");
    }

    /**
     * Returns 0 for a number whose version was never stored.
     */
    public void setLauncherVersion(String number, int v) {
        preferences.edit().putInt("launcherversionvv" + number, v).apply();
    }

    public int getLauncherVersion(String number) {
        return preferences.getInt("launcherversionvv" + number, 0);
    }

    /**
     * Returns a fixed literal when no child number has been stored.
     */
    public String getChildNumber() {
        return preferences.getString("snumberhijo", "x00000000000000000000000000000001");
    }

    public void setChildNumber(String n) {
        preferences.edit().putString("snumberhijo", n).apply();
    }

    /**
     * The selected zone and zone end date are global strings that default to empty.
     */
    public void setSelectedZone(String selectedZone) {
        preferences.edit().putString("zonaselec", selectedZone).apply();
    }

    public String getSelectedZone() {
        return preferences.getString("zonaselec", "");
    }

    public void setZoneEndDate(String dateZone) {
        preferences.edit().putString("fechafinalzona", dateZone).apply();
    }

    public String getZoneEndDate() {
        return preferences.getString("fechafinalzona", "");
    }

    /**
     * Kept as an opaque string per child; returns an empty string when unset.
     */
    public String getParentsChildList(String number) {
        return preferences.getString("listapadreshijo" + number, "");
    }

    public void setParentsChildList(String number, String parents) {
        preferences.edit().putString("listapadreshijo" + number, parents).apply();
    }

    /**
     * Reads the same key, "padrenombre", that setPadreNombre writes.
     */
    public String getParentName() {
        return preferences.getString("padrenombre", "");
    }

    public void setPadreNombre(String parentName) {
        preferences.edit().putString("padrenombre", parentName).apply();
    }

    /**
     * The integer setters from here through setTalk write global keys with no number suffix.
     */
    public void setContestame(int i) {
        preferences.edit().putInt("contestame", i).apply();
    }

    public void setSleep(int i) {
        preferences.edit().putInt("adormir", i).apply();
    }

    public void setStudy(int i) {
        preferences.edit().putInt("aestudiar", i).apply();
    }

    public void setTalk(int i) {
        preferences.edit().putInt("ahablar", i).apply();
    }

    /**
     * Like the other global *Check getters in this class, it returns 7 when unset.
     */
    public int getGestSitesCheck() {
        return preferences.getInt("gestsitioscheck", 7);
    }

    /**
     * Read back by getCallsCheckServer, which defaults to 7.
     */
    public void setCallsCheckServer(int i) {
        preferences.edit().putInt("llamadascheckserver", i).apply();
    }

    public int getCallsCheckServer() {
        return preferences.getInt("llamadascheckserver", 7);
    }

    /**
     * Base URL of the calls configuration service used by ConfLlamadas. The default reaches a
     * server on this machine (on a device through adb reverse).
     */
    public String getCallsServer() {
        return preferences.getString("llamadasservidor", "http://127.0.0.1:8080");
    }

    /**
     * Stores the URL verbatim; getCallsServer returns exactly this string, with no validation or
     * normalisation.
     */
    public void setCallsServer(String url) {
        preferences.edit().putString("llamadasservidor", url).apply();
    }

    /**
     * Global integer setters; like setContestame, none takes a number, so one value is shared by
     * all children.
     */
    public void setPause(int i) {
        preferences.edit().putInt("pausar", i).apply();
    }

    public void setPlay(int i) {
        preferences.edit().putInt("ajugar", i).apply();
    }

    public void setRestart(int i) {
        preferences.edit().putInt("reiniciar", i).apply();
    }

    public void setTurnOff(int i) {
        preferences.edit().putInt("apagar", i).apply();
    }

    public void setTeeth(int i) {
        preferences.edit().putInt("alavardientes", i).apply();
    }

    public void setBath(int i) {
        preferences.edit().putInt("abanarse", i).apply();
    }

    /**
     * The block settings from here through getParentsKey are per-child integers that default to 0.
     */
    public void setWhitelistBlockEnt(String number, int val) {
        preferences.edit().putInt("bloquewhitelistent" + number, val).apply();
    }

    public int getWhitelistBlockEnt(String number) {
        return preferences.getInt("bloquewhitelistent" + number, 0);
    }

    public void setWhitelistBlockSal(String number, int val) {
        preferences.edit().putInt("bloquewhitelistsal" + number, val).apply();
    }

    public int getWhitelistBlockSal(String number) {
        return preferences.getInt("bloquewhitelistsal" + number, 0);
    }

    public void setBlacklistEntKey(String number, int val) {
        preferences.edit().putInt("bloqueoblacklistent" + number, val).apply();
    }

    public int getBlacklistEntKey(String number) {
        return preferences.getInt("bloqueoblacklistent" + number, 0);
    }

    public void setBlacklistSalKey(String number, int val) {
        preferences.edit().putInt("bloqueoblacklistsal" + number, val).apply();
    }

    public int getBlacklistSalKey(String number) {
        return preferences.getInt("bloqueoblacklistsal" + number, 0);
    }

    public void setActivateKey(String number, int val) {
        preferences.edit().putInt("kayactivarcientodoce" + number, val).apply();
    }

    public int getActivateKey(String number) {
        return preferences.getInt("kayactivarcientodoce" + number, 0);
    }

    public void setParentsKey(String number, int val) {
        preferences.edit().putInt("keyactivarpadres" + number, val).apply();
    }

    public int getParentsKey(String number) {
        return preferences.getInt("keyactivarpadres" + number, 0);
    }

    /**
     * Defaults to 1, while the two allow-all variants below default to 0.
     */
    public void setPermitirTodoInt(String number, int val) {
        preferences.edit().putInt("permitirtodoint" + number, val).apply();
    }

    public int getPermitirTodoInt(String number) {
        return preferences.getInt("permitirtodoint" + number, 1);
    }

    public void setAllowAllEnt(String number, int val) {
        preferences.edit().putInt("permitirtodoent" + number, val).apply();
    }

    public int getAllowAllEnt(String number) {
        return preferences.getInt("permitirtodoent" + number, 0);
    }

    public void setAllowAllSal(String number, int val) {
        preferences.edit().putInt("permitirtodosal" + number, val).apply();
    }

    public int getAllowAllSal(String number) {
        return preferences.getInt("permitirtodosal" + number, 0);
    }

    /**
     * Incoming and outgoing call permissions are stored separately; each defaults to 1.
     */
    public void setAllowCallsEnt(String number, int val) {
        preferences.edit().putInt("permitirllamadasent" + number, val).apply();
    }

    public int getAllowCallsEnt(String number) {
        return preferences.getInt("permitirllamadasent" + number, 1);
    }

    public void setAllowCallsSal(String number, int val) {
        preferences.edit().putInt("permitirllamadassal" + number, val).apply();
    }

    public int getAllowCallsSal(String number) {
        return preferences.getInt("permitirllamadassal" + number, 1);
    }

    /**
     * Keyed by package name instead of a child number, so the same package shares one value for
     * every child.
     */
    public void setAlwaysAllowed(String packageName, int val) {
        preferences.edit().putInt("siemprepermitido" + packageName, val).apply();
    }

    public void setNeverAllowed(String packageName, int val) {
        preferences.edit().putInt("nuncapermitido" + packageName, val).apply();
    }

    /**
     * Builds a composite key from number, underscore and index; for number "3" and index 2 the key
     * is "modorecentylyinstalled3_2". The underscore keeps "1"+"12" (giving "1_12") apart from
     * "11"+"2" (giving "11_2").
     */
    public void setRecentInstalled(String number, int idx, int val) {
        preferences.edit().putInt("modorecentylyinstalled" + number + "_" + idx, val).apply();
    }

    /**
     * Returns 1 for any number and index pair that has never been stored.
     */
    public int getRecentInstalled(String number, int idx) {
        return preferences.getInt("modorecentylyinstalled" + number + "_" + idx, 1);
    }

    /**
     * Global value that returns 30 when unset.
     */
    public int getListenTime() {
        return preferences.getInt("tiempoescuch", 30);
    }

    /**
     * Defaults to true, so a child with no stored value reads as linked.
     */
    public void setLinkEnabled(String number, boolean enabled) {
        preferences.edit().putBoolean("linkenabled" + number, enabled).apply();
    }

    public boolean isLinkEnabled(String number) {
        return preferences.getBoolean("linkenabled" + number, true);
    }

    public void setChatEnabled(String number, boolean enabled) {
        preferences.edit().putBoolean("chatenabled" + number, enabled).apply();
    }

    /**
     * Defaults to true, like isLinkEnabled.
     */
    public boolean isPhoneAccess(String number) {
        return preferences.getBoolean("accesotlfnoperm" + number, true);
    }

    public void setPhoneAccess(String number, boolean p) {
        preferences.edit().putBoolean("accesotlfnoperm" + number, p).apply();
    }

    /**
     * Stores one opaque history string per child.
     */
    public void setTodoHist(String number, String p) {
        preferences.edit().putString("arraytodohist" + number, p).apply();
    }

    public String getTodoHist(String number) {
        return preferences.getString("arraytodohist" + number, "");
    }

    /**
     * The pending values are strings that default to empty; the change-admin value is per child,
     * while the unlink and link values below are global.
     */
    public void setChangeAdminPending(String number, String p) {
        preferences.edit().putString("changeadminpending" + number, p).apply();
    }

    public String getChangeAdminPending(String number) {
        return preferences.getString("changeadminpending" + number, "");
    }

    public String getPunlinkPending() {
        return preferences.getString("punlinkpending", "");
    }

    public void setPunlinkPending(String p) {
        preferences.edit().putString("punlinkpending", p).apply();
    }

    public String getPlinkPending() {
        return preferences.getString("plinkpending", "");
    }

    public void setPlinkPending(String p) {
        preferences.edit().putString("plinkpending", p).apply();
    }

    /**
     * Checked by isPinValid to decide which pin is compared.
     */
    public boolean isDemo() {
        return preferences.getBoolean("isdemo", false);
    }

    public void setDemo(boolean t) {
        preferences.edit().putBoolean("isdemo", t).apply();
    }

    public String getDemoEmail() {
        return preferences.getString("demoemail", "");
    }

    public void setDemoEmail(String e) {
        preferences.edit().putString("demoemail", e).apply();
    }

    public String getDemoPin() {
        return preferences.getString("demopin", "");
    }

    /**
     * Stored as given; isPinValid compares a trimmed candidate against this exact value.
     */
    public void setDemoPin(String pa) {
        preferences.edit().putString("demopin", pa).apply();
    }

    public String getDemoNumber() {
        return preferences.getString("demosnumber", "");
    }

    public void setDemoNumber(String dn) {
        preferences.edit().putString("demosnumber", dn).apply();
    }

    /**
     * Global integer that defaults to 0.
     */
    public void setManageZones(int i) {
        preferences.edit().putInt("gestionarzonas", i).apply();
    }

    public int getManageZones() {
        return preferences.getInt("gestionarzonas", 0);
    }

    public void setAcenar(int i) {
        preferences.edit().putInt("acenar", i).apply();
    }

    /**
     * The *Check getters from here through getCompassCheck all return 7 when unset.
     */
    public int getSettingsAdvCheck() {
        return preferences.getInt("ajustesavancheck", 7);
    }

    public int getInternetFilterCheck() {
        return preferences.getInt("internetfiltercheck", 7);
    }

    public int getConfigCheckServer() {
        return preferences.getInt("configcheckserver", 7);
    }

    public void setSafeZonesCheck(int i) {
        preferences.edit().putInt("zonassegurascheck", i).apply();
    }

    public int getSafeZonesCheck() {
        return preferences.getInt("zonassegurascheck", 7);
    }

    /**
     * Writes "metrosradio", the key getMetersRadius reads; setMetersRatio writes a separate key,
     * so it does not change the radius.
     */
    public void setMetersRadio(int i) {
        preferences.edit().putInt("metrosradio", i).apply();
    }

    /**
     * Returns 50 when no radius has been stored.
     */
    public int getMetersRadius() {
        return preferences.getInt("metrosradio", 50);
    }

    public void setMetersRatio(int i) {
        preferences.edit().putInt("ratiometros", i).apply();
    }

    public int getUsageCheck() {
        return preferences.getInt("modosusocheck", 7);
    }

    public int getSosCheck() {
        return preferences.getInt("soscheck", 7);
    }

    public int getCompassCheck() {
        return preferences.getInt("brujulacheck", 7);
    }

    /**
     * Per-child string that defaults to empty.
     */
    public void setSaveAppsConf(String number, String apps) {
        preferences.edit().putString("confsaveapps" + number, apps).apply();
    }

    public String getSaveAppsConf(String number) {
        return preferences.getString("confsaveapps" + number, "");
    }

    /**
     * The disquete flags default to false; some are per child (with a number suffix), and others
     * are global.
     */
    public void setDisqueteInternetConf(String number, boolean b) {
        preferences.edit().putBoolean("disqueteconfinternet" + number, b).apply();
    }

    public void setDisqueteUsage(boolean b) {
        preferences.edit().putBoolean("disquetemodosuso", b).apply();
    }

    public boolean isDisqueteUsage() {
        return preferences.getBoolean("disquetemodosuso", false);
    }

    public void setDisqueteCallsEnt(boolean b) {
        preferences.edit().putBoolean("disquetellamadasent", b).apply();
    }

    public boolean isDisqueteCallsEnt() {
        return preferences.getBoolean("disquetellamadasent", false);
    }

    public void setDisqueteConf(String number, boolean b) {
        preferences.edit().putBoolean("disqueteconf" + number, b).apply();
    }

    public boolean isDisqueteConf(String number) {
        return preferences.getBoolean("disqueteconf" + number, false);
    }

    public void setDisqueteFilterInt(String number, boolean b) {
        preferences.edit().putBoolean("disquetefiltroint" + number, b).apply();
    }

    public void setDisqueteZones(boolean b) {
        preferences.edit().putBoolean("disquetegestzonas", b).apply();
    }

    public boolean isDisqueteZones() {
        return preferences.getBoolean("disquetegestzonas", false);
    }

    public void setDisqueteCalls(boolean b) {
        preferences.edit().putBoolean("disqueteconfllamadas", b).apply();
    }

    public boolean isDisqueteCalls() {
        return preferences.getBoolean("disqueteconfllamadas", false);
    }

    public void setDisqueteSafeZones(boolean b) {
        preferences.edit().putBoolean("disquetezonasseguras", b).apply();
    }

    public boolean isDisqueteSafeZones() {
        return preferences.getBoolean("disquetezonasseguras", false);
    }

    public void setDisqueteSchedule(String number, boolean b) {
        preferences.edit().putBoolean("disquetehorario" + number, b).apply();
    }

    public boolean isDisqueteSchedule(String number) {
        return preferences.getBoolean("disquetehorario" + number, false);
    }

    public void setDisqueteAdjustBlock(boolean b) {
        preferences.edit().putBoolean("disqueteajustavanbloq", b).apply();
    }

    public boolean isDisqueteAdjust() {
        return preferences.getBoolean("disqueteajustavanbloq", false);
    }

    public void setDisqueteSos(boolean b) {
        preferences.edit().putBoolean("disquetesos", b).apply();
    }

    public void setDisqueteCase(String number, boolean b) {
        preferences.edit().putBoolean("disquetehazmecaso" + number, b).apply();
    }

    public boolean isDisqueteCase(String number) {
        return preferences.getBoolean("disquetehazmecaso" + number, false);
    }

    /**
     * Global boolean that defaults to false.
     */
    public void setPhoneKidStart(boolean b) {
        preferences.edit().putBoolean("iniciophonekid", b).apply();
    }

    public boolean isPhoneKid() {
        return preferences.getBoolean("iniciophonekid", false);
    }

    /**
     * The start values from here through getStartGamesApps default to 8 when unset.
     */
    public void setStartStudyApps(int i) {
        preferences.edit().putInt("inicioestudioapps", i).apply();
    }

    public int getStartStudyApps() {
        return preferences.getInt("inicioestudioapps", 8);
    }

    public void setStartZonesGest(int i) {
        preferences.edit().putInt("iniciogestzonas", i).apply();
    }

    public int getStartZonesGest() {
        return preferences.getInt("iniciogestzonas", 8);
    }

    public void setStartZonesList(int i) {
        preferences.edit().putInt("iniciogestzonaslist", i).apply();
    }

    public int getStartZonesList() {
        return preferences.getInt("iniciogestzonaslist", 8);
    }

    public void setStartGamesApps(int i) {
        preferences.edit().putInt("iniciojuegosapps", i).apply();
    }

    public int getStartGamesApps() {
        return preferences.getInt("iniciojuegosapps", 8);
    }

    public void setStartReproducer(int i) {
        preferences.edit().putInt("inicioreproductorapps", i).apply();
    }

    public void setStartAllApps(int i) {
        preferences.edit().putInt("iniciotodasapps", i).apply();
    }

    /**
     * Global boolean written with apply like every other setter.
     */
    public void setNeedRefresh(boolean b) {
        preferences.edit().putBoolean("needrefreshmain", b).apply();
    }

    /**
     * Global integer under "llamadasblancasent", which is a different key from the per-child
     * string read by getWhiteCallsEntArray.
     */
    public int getWhiteCallsEnt() {
        return preferences.getInt("llamadasblancasent", 8);
    }

    /**
     * Global boolean that defaults to false.
     */
    public void setUnlinkStarted(boolean b) {
        preferences.edit().putBoolean("unlinklaststarted", b).apply();
    }

    public boolean isUnlinkStarted() {
        return preferences.getBoolean("unlinklaststarted", false);
    }

    /**
     * Only ever writes true; within this class, clearAll is the only call that removes the mark.
     */
    public void setChildRegistered(String number) {
        preferences.edit().putBoolean("hijoregistereddone" + number, true).apply();
    }

    public boolean isChildRegistered(String number) {
        return preferences.getBoolean("hijoregistereddone" + number, false);
    }

    /**
     * Per-child string kept separately from the value under "hijouid" + number.
     */
    public void setChildUidReverse(String number, String id) {
        preferences.edit().putString("hijouidreverse" + number, id).apply();
    }

    public String getChildUidReverse(String number) {
        return preferences.getString("hijouidreverse" + number, "");
    }

    /**
     * Per-child string that defaults to empty.
     */
    public void setParentNewPhone(String number, String phone) {
        preferences.edit().putString("tlfnoparentnew" + number, phone).apply();
    }

    public String getParentNewPhone(String number) {
        return preferences.getString("tlfnoparentnew" + number, "");
    }

    /**
     * Account name and parent avatar are global strings that default to empty.
     */
    public void setAccountName(String accountName) {
        preferences.edit().putString("accountname", accountName).apply();
    }

    public String getAccountName() {
        return preferences.getString("accountname", "");
    }

    public void setAvatarParent(String avatarName) {
        preferences.edit().putString("avatarpadre", avatarName).apply();
    }

    public String getAvatarParent() {
        return preferences.getString("avatarpadre", "");
    }

    /**
     * Stores a string and an integer per child under their own keys.
     */
    public void setScheduleHoursArray(String number, String hours) {
        preferences.edit().putString("arrayhorashorario" + number, hours).apply();
    }

    public void setStartScheduleHours(String number, int i) {
        preferences.edit().putInt("iniciohorashorario" + number, i).apply();
    }

    /**
     * Returns true when no value is stored. SharedPreferences throws ClassCastException if the key
     * holds a non-boolean value; the catch turns that, or any other failure, into false.
     */
    public boolean isShowHelp(int screen) {
        try {
            return preferences.getBoolean("showhelp" + screen, true);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns a fresh list on every call. It serves as the empty default and as the second
     * argument to deserialize, so no instance is shared between calls.
     */
    public ArrayList<String> newPlannerList() {
        return new ArrayList<>();
    }

    // Stores the planner only when it differs from the saved one; returns whether it changed.
    public boolean setPlanner(String number, ArrayList<String> planner) {
        // Compares the serialized planner with the stored string, using the serialized empty list
        // as the default; saving an empty list when nothing is stored therefore writes nothing and
        // returns false. If serialization throws, nothing is written and the method returns false.
        try {
            String serialized = ObjectStringCodec.serialize(planner);
            String empty = ObjectStringCodec.serialize(newPlannerList());
            // Skipping the write when the strings are equal is what lets the return value report a
            // real change.
            if (!serialized.equals(preferences.getString("plannerforgeniora" + number, empty))) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("plannerforgeniora" + number, serialized);
                editor.apply();
                return true;
            }
        } catch (Exception e) {
        }
        // Reached both when the planner is unchanged and when serialization failed.
        return false;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<String> getPlanner(String number) {
        // When nothing is stored, it deserializes the serialized empty list and passes a fresh
        // list as the second argument. Any failure, including a stored object that is not an
        // ArrayList, yields a new empty list. The cast does not check element types.
        try {
            String empty = ObjectStringCodec.serialize(newPlannerList());
            return (ArrayList<String>) ObjectStringCodec.deserialize(preferences.getString("plannerforgeniora" + number, empty), newPlannerList());
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public void setPlannerDelimiter(String number, String delimiter) {
        preferences.edit().putString("plannerforgenioradelimiter" + number, delimiter).apply();
    }

    public String getPlannerDelimiter(String number) {
        // Returns "_" when no delimiter has been stored.
        return preferences.getString("plannerforgenioradelimiter" + number, "_");
    }

    public void setPlannerEnd(String number, String end) {
        preferences.edit().putString("plannerforgenioraend" + number, end).apply();
    }

    public String getPlannerEnd(String number) {
        return preferences.getString("plannerforgenioraend" + number, "");
    }

    /**
     * The planner start string and state integer are per child; the state defaults to 0.
     */
    public void setPlannerStart(String number, String start) {
        preferences.edit().putString("plannerforgeniorastart" + number, start).apply();
    }

    public void setPlannerState(String number, int state) {
        preferences.edit().putInt("plannerforgeniorastate" + number, state).apply();
    }

    public int getPlannerState(String number) {
        return preferences.getInt("plannerforgeniorastate" + number, 0);
    }

    /**
     * Returns a new list on each call, so the empty default and the deserialize argument never
     * share an instance.
     */
    public ArrayList<SyncItem> newSettingsCategories() {
        return new ArrayList<>();
    }

    // Stores the categories only when they differ from the saved ones; returns whether they changed.
    public boolean setSettingsCategories(ArrayList<SyncItem> categories) {
        // Uses the same compare-then-write logic as setPlanner, but with one global key rather
        // than a per-child key.
        try {
            String serialized = ObjectStringCodec.serialize(categories);
            String empty = ObjectStringCodec.serialize(newSettingsCategories());
            if (!serialized.equals(preferences.getString("arraysettingscategories", empty))) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("arraysettingscategories", serialized);
                editor.apply();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<SyncItem> getSettingsCategories() {
        try {
            String empty = ObjectStringCodec.serialize(newSettingsCategories());
            // A null result from deserialize is replaced by a new empty list below; getPlanner has
            // no such check.
            ArrayList<SyncItem> list = (ArrayList<SyncItem>) ObjectStringCodec.deserialize(preferences.getString("arraysettingscategories", empty), newSettingsCategories());
            if (list != null) {
                return list;
            }
        } catch (Exception e) {
        }
        return new ArrayList<>();
    }

    /**
     * Clears every key in the file, including pins and demo settings, then resets the chat
     * database and the image disk cache. Each of those is wrapped in its own try, so a failure in
     * the first still lets the second run.
     */
    public void clearAll() {
        preferences.edit().clear().apply();
        try {
            // Uses the static context set by the most recent init.
            ChatDatabase.getInstance(context).reset();
        } catch (Exception e) {
        }
        try {
            ImageCache.clearDiskCache();
        } catch (Exception e) {
        }
    }

    /**
     * Copies the static listener into a local first, so the null check and the call use the same
     * reference even if the field changes between them; when no listener is set, the calls are
     * dropped.
     */
    public void updateAdapter(ArrayList<DataCall> calls) {
        CallsListener current = adapter;
        if (current != null) {
            current.onCallsUpdated(calls);
        }
    }

}
