/*
 * Keeps one process-wide list of API hosts and a host-to-IP mapping, built by merging stored
 * preferences with a JSON remote-config value. Both sources go through applyHostsApi, which merges
 * hosts and addresses and then calls save. A loading flag held across loadConfig stops save from
 * writing while the startup merge runs. Addresses are kept twice: as the raw HostAddress list that
 * gets saved, and as a per-host map of parsed InetAddress sets.
 */
package ru.quavinia.android.repository;

import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.android.vo.HostAddress;
import ru.quavinia.android.vo.HostsApi;

/**
 * Класс для хранения информации о доступных хостах и адресах.
 * Адреса из настроек хранятся в памяти.
 * Сохранение адресов из настроек осуществляется вызовом метода save().
 *
 * Источники адресов, в порядке загрузки:
 *   1. Значение, сохраненное в AppPreferences;
 *   2. Значение, указанное в настройках FirebaseRemoteConfig;
 *   3. Хост по умолчанию.
 */
public class NetworkRepository {

    /**
     * Created lazily by getInstance; later calls ignore their arguments and return this first
     * instance.
     */
    private static NetworkRepository instance;

    /**
     * Host name to parsed IP addresses; LinkedHashSet keeps insertion order and ignores repeats.
     */
    private Map<String, Set<InetAddress>> resolvedAddresses = new HashMap<>();
    private List<String> hosts = new ArrayList<>();
    private List<HostAddress> addresses = new ArrayList<>();

    private FirebaseRemoteConfig remoteConfig;
    private AppPreferences preferences;

    private boolean loading = false;


    /**
     * Creates the host's set on first use, then adds the parsed address. getByName may do a DNS
     * lookup for a non-literal string. A string it cannot resolve is silently skipped, which can
     * leave the host with an empty set.
     */
    private void addAddress(String host, String address) {

        Set<InetAddress> addresses = resolvedAddresses.get(host);
        if (addresses == null) {
            addresses = new LinkedHashSet<>();
            resolvedAddresses.put(host, addresses);
        }

        try {

            addresses.add(InetAddress.getByName(address));

        } catch (UnknownHostException ignore) {

        }
    }

    /**
     * With replace set, the resolved map and the addresses list are cleared first.
     */
    private void applyAddresses(List<HostAddress> addresses, boolean replace) {

        if (replace) this.resolvedAddresses.clear();
        if (replace) this.addresses.clear();

        // Entries with an empty host or address are dropped. A pair already in the list (by
        // contains) is not added again, but its address still goes to the map, where the set
        // ignores the repeat.
        for (HostAddress addr : addresses) {
            if (!TextUtils.isEmpty(addr.getHost()) && !TextUtils.isEmpty(addr.getAddress())) {
                if (!this.addresses.contains(addr)) {
                    this.addresses.add(addr);
                }
                addAddress(addr.getHost(), addr.getAddress());
            }
        }
    }

    /**
     * Without replace, new hosts are appended after existing ones in their given order, and
     * duplicates are skipped; with replace, the list is rebuilt from the argument.
     */
    private void applyHosts(List<String> hosts, boolean replace) {

        if (replace) this.hosts.clear();

        for (String host : hosts) {
            if (!this.hosts.contains(host)) {
                this.hosts.add(host);
            }
        }
    }

    private NetworkRepository(FirebaseRemoteConfig remoteConfig, AppPreferences preferences) {

        this.remoteConfig = remoteConfig;
        this.preferences = preferences;

        // Stored and remote values load before the default host is appended, so the default comes
        // last unless a source already listed it.
        loadConfig();

        if (!hosts.contains("api.portal.example")) {
            hosts.add("api.portal.example");
        }
    }

    /**
     * Not synchronized; the remote config and preferences of the first caller are kept for the
     * whole process.
     */
    public static NetworkRepository getInstance(FirebaseRemoteConfig remoteConfig, AppPreferences preferences) {
        if (instance == null) {
            instance = new NetworkRepository(remoteConfig, preferences);
        }
        return instance;
    }

    /**
     * Применение настроек к данным репозитория.
     *
     * @param api - модель, хранящая новые настройки
     */
    public void applyHostsApi(HostsApi api) {

        // Null input leaves state unchanged and nothing is saved.
        if (api == null) return;

        // Each part is optional: a null list leaves that part untouched, whatever its replace flag
        // says.
        if (api.getHosts() != null) {
            applyHosts(api.getHosts(), api.isReplaceHosts());
        }
        if (api.getAddresses() != null) {
            applyAddresses(api.getAddresses(), api.isReplaceAddresses());
        }

        save();
    }

    /**
     * Получение информации о хостах и адресах.
     */
    @SuppressWarnings("ConstantConditions")
    public void loadConfig() {

        // Suppresses save for both merges below, so the constructor does not write back what it
        // just read.
        loading = true;

        // Preferences go first and remote config second, so a remote replace flag can wipe stored
        // values, and remote entries land after stored ones.
        applyHostsApi(preferences.getHostsApi());

        String config = remoteConfig.getString("addresses");
        if (!TextUtils.isEmpty(config)) {

            // Malformed JSON, or any other failure during the merge, is swallowed and the state
            // merged so far is kept.
            try {

                Gson gson = new Gson();
                HostsApi api = gson.fromJson(config, HostsApi.class);

                applyHostsApi(api);

            } catch (Exception ignore) {

            }
        }

        loading = false;
    }

    /**
     * Сохранение данных репозитория.
     */
    public void save() {

        // While loading, nothing is written; the merged state stays in memory until a later
        // applyHostsApi or save call.
        if (loading) {
            return;
        }

        // Only hosts and the raw pairs are saved; the parsed map is rebuilt from them on the next
        // load.
        HostsApi api = new HostsApi(hosts, addresses);

        preferences.saveHostsApi(api);
    }
}
