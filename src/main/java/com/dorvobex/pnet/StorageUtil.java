/*
 * Static helpers for network work: naming the platform and the current transport, building host
 * strings, resolving a hostname to IPv4 addresses, listing DNS servers, and small JSON and
 * calendar helpers. Every literal text is produced at run time by StringDecoder or
 * StringDecoderHelper calls, including patterns, property names, labels, JSON keys and log
 * formats. resolveIpv4Hosts feeds pickRandomIpv4Address, and resolveRandomIpv4 calls that with no
 * allow list. getDnsServers picks a multi-network query on API 21 and above, and a reflective
 * property lookup below that. The only shared state is the compiled address pattern and the
 * logger, each set once when the class loads.
 */
package com.dorvobex.pnet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageUtil {

    /**
     * Compiled once at class load. isIpAddress matches whole hostnames against it to decide
     * between a single literal lookup and a full name lookup in resolveIpv4Hosts.
     */
    private static Pattern addressPattern;

    /**
     * One logger shared by every method below. Its name is decoded in the second static block, so
     * it is ready before any static method can run.
     */
    private static zerr.comp logger;

    static {
        int key = StringDecoder.nextKey();
        addressPattern = Pattern.compile(StringDecoder.toString(7, key * 3 % key == 0 ? "" : StringDecoder.toString(8, "")));
    }

    static {
        int key = StringDecoder.nextKey();
        logger = util.getLogger(StringDecoder.toString(5, key * 4 % key == 0 ? "" : StringDecoder.toString(7, "")));
    }

    //根据系统属性取平台名称
    public static String getPlatformName() {
        int key = StringDecoderHelper.copyValueOf();
        // Reads one system property whose name is decoded here. The three checks below test it for
        // decoded substrings in a fixed order, and the first hit picks the label, so reordering
        // them changes results when a value contains more than one substring.
        String info = System.getProperty(StringDecoderHelper.copyValueOf(key * 2 % key != 0 ? StringDecoderHelper.copyValueOf("", 15) : "", 21));
        if (info != null) {
            key = StringDecoderHelper.copyValueOf();
            if (info.contains(StringDecoderHelper.copyValueOf(key * 3 % key != 0 ? StringDecoder.toString(84, "") : "", 2115))) {
                key = StringDecoderHelper.copyValueOf();
                return StringDecoderHelper.copyValueOf(key * 3 % key == 0 ? "" : StringDecoder.toString(106, ""), 3);
            }
            key = StringDecoderHelper.copyValueOf();
            if (info.contains(StringDecoderHelper.copyValueOf(key * 3 % key == 0 ? "" : StringDecoder.toString(14, ""), 100))) {
                key = StringDecoderHelper.copyValueOf();
                return StringDecoderHelper.copyValueOf(key * 2 % key != 0 ? StringDecoderHelper.copyValueOf("", 34) : "", 259);
            }
            key = StringDecoderHelper.copyValueOf();
            if (info.contains(StringDecoderHelper.copyValueOf(key * 4 % key != 0 ? StringDecoder.toString(1, "") : "", 14))) {
                key = StringDecoderHelper.copyValueOf();
                return StringDecoderHelper.copyValueOf(key * 3 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 44), 3);
            }
        }
        // Reached when the property is absent or matches none of the three substrings, so callers
        // get an empty string, never null.
        return "";
    }

    //取传输通道类型
    @SuppressLint("NewApi")
    public static String getTransportName(NetworkCapabilities caps, Context context) {
        // A null capabilities object gives null rather than a label, unlike the empty string from
        // getPlatformName.
        if (caps == null) return null;
        String str;
        int code;
        // The conf override is checked before any transport, so when it is enabled every network
        // gets the override label, whatever its real transport.
        if (new conf(context).isEnabled(conf.NETWORK_OVERRIDE)) {
            int key = StringDecoderHelper.copyValueOf();
            str = key * 4 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 105);
            code = 76;
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) { //使用WiFi
            int key = StringDecoderHelper.copyValueOf();
            str = key * 4 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 118);
            code = 1419;
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) { //使用移动网络
            int key = StringDecoderHelper.copyValueOf();
            str = key * 5 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 42);
            code = 185;
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) { //使用以太网
            int key = StringDecoderHelper.copyValueOf();
            str = key * 2 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 59);
            code = -10;
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) { //使用VPN
            int key = StringDecoderHelper.copyValueOf();
            str = key * 3 % key == 0 ? "" : StringDecoder.toString(63, "");
            code = 6;
        } else {
            int key = StringDecoderHelper.copyValueOf();
            str = key * 4 % key == 0 ? "" : StringDecoder.toString(35, "");
            code = 16;
        }
        // Each branch only chooses the decoder inputs, and the one decode runs here. To add a
        // transport, add a branch that sets both str and code.
        return StringDecoderHelper.copyValueOf(str, code);
    }

    //取网络类型名称
    public static String getNetworkTypeName(NetworkInfo ni, Context context) {
        // Null input returns null, the same result as the exception path below, so callers cannot
        // tell the two cases apart.
        if (ni == null) return null;
        try {
            if (new conf(context).isEnabled(conf.NETWORK_OVERRIDE)) {
                // Integer.parseInt("0") is 0, so this early return is skipped and control goes on
                // to the decode on the next lines.
                if (Integer.parseInt("0") != 0) return StringDecoder.toString(1, "");
                int key = StringDecoder.nextKey();
                return StringDecoder.toString(2183, key * 4 % key == 0 ? "" : StringDecoder.toString(38, ""));
            }
            // Uses the legacy getType constants. Any type other than the four in the switch, for
            // example Bluetooth, falls to the default label.
            int type = ni.getType();
            if (Integer.parseInt("0") != 0) return StringDecoder.toString(1, "");
            int key = StringDecoder.nextKey();
            switch (type) {
                case ConnectivityManager.TYPE_WIFI:
                    return StringDecoder.toString(35, key * 4 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 36)); //无线局域网
                case ConnectivityManager.TYPE_MOBILE:
                    return StringDecoder.toString(169, key * 3 % key == 0 ? "" : StringDecoder.toString(82, "")); //移动网络
                case ConnectivityManager.TYPE_ETHERNET:
                    return StringDecoder.toString(329, key * 4 % key == 0 ? "" : StringDecoder.toString(16, "")); //本地局域网
                case ConnectivityManager.TYPE_VPN:
                    return StringDecoder.toString(6, key * 5 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 1)); //VPN
                default:
                    return StringDecoder.toString(1705, key * 5 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 12)); //其他类型网络
            }
        }catch (dev_util.Exception e){
            return null;
        }
    }

    //在字符串前加上固定前缀
    public static String addPrefix(String host) {
        // Result is a decoded prefix followed by host. A null host is appended by StringBuilder as
        // the text "null".
        StringBuilder builder = new StringBuilder();
        int code = Integer.parseInt("0") != 0 ? 1 : -70;
        int key = StringDecoder.nextKey();
        builder.append(StringDecoder.toString(code, key * 2 % key == 0 ? "" : StringDecoder.toString(90, "")));
        builder.append(host);
        return builder.toString();
    }

    //两段之间插入固定的分隔字符串
    public static String joinWithSeparator(String prefix, String host) {
        // Builds prefix, then a decoded separator, then host. Integer.parseInt("0") is 0, so the
        // else branch always runs: prefix is appended and key comes from StringDecoderHelper.
        StringBuilder builder = new StringBuilder();
        int key;
        if (Integer.parseInt("0") != 0) {
            key = 1;
        } else {
            builder.append(prefix);
            key = StringDecoderHelper.copyValueOf();
        }
        String separator = key * 4 % key != 0 ? StringDecoder.toString(27, "") : "";
        builder.append(Integer.parseInt("0") == 0 ? StringDecoderHelper.copyValueOf(separator, 129) : separator);
        builder.append(host);
        return builder.toString();
    }


    //从主机名解析IPV4地址，随机挑选一个作为连接地址(须在允许列表中，列表为null时不限制)
    public static Inet4Address pickRandomIpv4Address(String hostname, ArrayList<String> allowList) {
        // An empty allow list is rejected, while null means no restriction. Callers that want
        // every address accepted must pass null, not an empty list.
        if (allowList != null && allowList.size() < 1) {
            int key = StringDecoderHelper.copyValueOf();
            throw new InvalidParameterException(StringDecoderHelper.copyValueOf(key * 5 % key == 0 ? "" : StringDecoder.toString(112, ""), 63));
        }
        // resolveIpv4Hosts never returns an empty list. It returns null both when the lookup fails
        // and when no IPv4 address came back, so this single check covers both cases.
        List<Inet4Address> ips = resolveIpv4Hosts(hostname);
        if (ips == null) return null; //可能是主机名无效
        // Shuffles in place. This is harmless because resolveIpv4Hosts builds a new list on every
        // call.
        Collections.shuffle(ips);
        for (Inet4Address ip : ips) { //从多个地址中随机获得一个可用IP
            if (allowList == null) return ip;
            if (allowList.contains(ip.getHostAddress())) return ip;
            int key = StringDecoderHelper.copyValueOf();
            String format = key * 5 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 98);
            if (Integer.parseInt("0") == 0) format = StringDecoderHelper.copyValueOf(format, 297);
            String msg = String.format(format, Integer.parseInt("0") == 0 ? ips : null, allowList, Integer.parseInt("0") == 0 ? ip : null);
            key = StringDecoderHelper.copyValueOf();
            String prefix = key * 5 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 31);
            if (Integer.parseInt("0") == 0) prefix = StringDecoderHelper.copyValueOf(prefix, 333);
            logger.err(new StringBuilder().append(prefix).append(hostname).append(" ").append(msg).toString());
            // Reports only when fewer addresses resolved than the allow list holds. For example, 2
            // resolved against 3 allowed sends a report for each rejected address, while 4
            // resolved against 3 allowed only logs.
            if (ips.size() < allowList.size()) {
                key = StringDecoderHelper.copyValueOf();
                String report = key * 4 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 74);
                if (Integer.parseInt("0") == 0) report = StringDecoderHelper.copyValueOf(report, 103);
                util.report(zerr.LERR, report, hostname, msg, true);
            }
        }
        // No resolved address was in the allow list.
        return null;
    }

    //取某个网络接口下的ipv4地址组
    public static HashSet<InetAddress> getIpv4Addresses(final NetworkInterface networkInterface) {
        // The HashSet drops duplicate addresses and keeps no order. Non‑IPv4 addresses are
        // skipped, and an interface with no IPv4 address yields an empty set, never null.
        final HashSet<InetAddress> addresses = new HashSet<>();
        final Enumeration<InetAddress> list = networkInterface.getInetAddresses();
        while (list.hasMoreElements()) {
            final InetAddress address = list.nextElement();
            if (address instanceof Inet4Address) addresses.add(address);
        }
        return addresses;
    }

    /**
     * 将addr压入数组，并标有时间属性
     *
     * @param array 地址表
     * @param addr  地址字符串
     * @throws JSONException e
     */
    public static void addTimestampedEntry(JSONArray array, String addr) throws JSONException {
        // Each entry holds the given address and the current time in epoch milliseconds, under two
        // decoded keys. The entry is appended at the end of the array, so entries stay in
        // insertion order.
        JSONObject entry = new JSONObject();
        int key = StringDecoder.nextKey();
        entry.put(StringDecoder.toString(3009, key * 5 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 122)), addr);
        key = StringDecoder.nextKey();
        entry.put(StringDecoder.toString(6, key * 5 % key == 0 ? "" : StringDecoder.toString(23, "")), System.currentTimeMillis());
        array.put(entry); //压入数组
    }

    /**
     * 把一个对象插入数组的首部(索引为0处)
     *
     * @param array  表
     * @param object 要压入的对象
     */
    public static void prependObject(JSONArray array, JSONObject object) throws JSONException {
        try {
            // Shifts from the last index down so each element is copied before its slot is
            // overwritten. For [a, b]: put(2, b) gives [a, b, b], then put(1, a) gives [a, a, b],
            // and put(0, object) below gives [object, a, b].
            for (int i = array.length() - 1; i >= 0; i--) {
                array.put(i + 1, array.get(i)); //逐个往后移位
            }
            array.put(0, object); //开首插入，索引号0
        }catch (dev_util.Exception ignored) {}
    }

    //取系统的DNS服务器组
    public static String[] getDnsServers(Context ct) {
        try {
            // API 21 and above query the connected networks, and older releases read system
            // properties. The result is null when neither finds servers or when a
            // dev_util.Exception is raised.
            return util.isLollipopOrAbove() ? getActiveDnsServers(ct) : getSystemDnsServers();
        }catch (dev_util.Exception e){
            return null;
        }
    }

    //通过反射取连接管理器返回对象中的字段
    public static String[] getHiddenDnsServers(Context ct) {
        try {
            // Looks up a public no-argument ConnectivityManager method by its decoded name and
            // calls it on the system service. A null result, or any exception such as a missing
            // method, gives null.
            int code = Integer.parseInt("0") != 0 ? 0 : 793;
            int key = StringDecoder.nextKey();
            Class<?> clazz = ConnectivityManager.class;
            Method method = clazz.getMethod(StringDecoder.toString(code, key * 2 % key == 0 ? "" : StringDecoder.toString(21, "")));
            Object prop = method.invoke(util.getConnectivityManager(ct));
            if (prop == null) return null;
            return extractSystemFields(prop);
        }catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Loads a class by decoded name and calls three of its no-argument methods on prop. Results 0
     * and 2 are cast to String, and result 1 is an Integer turned into text; a null Integer
     * becomes "null" through String.valueOf(Object). The array is returned only when the first
     * value is non-null.
     */
    @SuppressLint("PrivateApi")
    private static String[] extractSystemFields(Object prop) throws Exception {
        String[] fields = new String[3];
        int key = Integer.parseInt("0") != 0 ? 1 : StringDecoderHelper.copyValueOf();
        String className = key * 2 % key == 0 ? "" : StringDecoder.toString(84, "");
        final Class<?> cls = Class.forName(Integer.parseInt("0") == 0 ? StringDecoderHelper.copyValueOf(className, 126) : className);
        key = StringDecoderHelper.copyValueOf();
        fields[0] = (String) cls.getMethod(StringDecoderHelper.copyValueOf(key * 2 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 123), 2491)).invoke(prop);
        key = StringDecoderHelper.copyValueOf();
        fields[1] = String.valueOf((Integer) cls.getMethod(StringDecoderHelper.copyValueOf(key * 2 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 23), 59)).invoke(prop));
        key = StringDecoderHelper.copyValueOf();
        fields[2] = (String) cls.getMethod(StringDecoderHelper.copyValueOf(key * 5 % key == 0 ? "" : StringDecoder.toString(106, ""), 4)).invoke(prop);
        if (fields[0] == null) return null;
        return fields;
    }

    public static String buildMessage(final String dkt, final String str) {
        // Returns dkt, then str, then a decoded suffix. Integer.parseInt("0") is 0, so dkt is
        // always appended first.
        StringBuilder builder = new StringBuilder();
        if (Integer.parseInt("0") == 0) builder.append(dkt);
        builder.append(str);
        int code = Integer.parseInt("0") != 0 ? 1 : 61;
        int key = StringDecoder.nextKey();
        return builder.append(StringDecoder.toString(code, key * 5 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 64))).toString();
    }

    //取今天零点
    public static Calendar getStartOfDay() {
        // A new Calendar in the default time zone and locale. Hour, minute, second and millisecond
        // are zeroed, giving local midnight of the current day, and each call returns a separate
        // instance that callers may change.
        Calendar todayStart = Calendar.getInstance();
        if (Integer.parseInt("0") == 0) todayStart.set(Calendar.HOUR_OF_DAY, 0);
        todayStart.set(Calendar.MINUTE, 0);
        if (Integer.parseInt("0") == 0) todayStart.set(Calendar.SECOND, 0);
        todayStart.set(Calendar.MILLISECOND, 0);
        return todayStart;
    }

    // 域名解析IP，返回null表示失败
    public static List<Inet4Address> resolveIpv4Hosts(String hostname) {
        final List<Inet4Address> ips = new ArrayList<>(); //结果集
        InetAddress[] allips = null; //解析结果集
        try {
            // Text that matches the address pattern is resolved as a single address with
            // getByName. Any other text goes through getAllByName, which can return several
            // addresses.
            if (!isIpAddress(hostname))
                allips = InetAddress.getAllByName(hostname);
            else {
                allips = new InetAddress[1];
                allips[0] = InetAddress.getByName(hostname);
            }
        } catch (UnknownHostException ignored) {
            //未取到时继续
        }catch (Exception e) {
            logger.err(e);
        }
        if (allips == null) return null; //解析失败
        for (InetAddress ip : allips) {
            // Only IPv4 addresses are kept. A host that resolves only to IPv6 addresses gives an
            // empty list, which the return below turns into null.
            if (ip instanceof Inet4Address) ips.add((Inet4Address) ip); //只保留IPv4地址
        }
        int key = StringDecoderHelper.copyValueOf();
        String format = key * 3 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 99);
        if (Integer.parseInt("0") == 0) format = StringDecoderHelper.copyValueOf(format, 4);
        logger.debug(String.format(format,
                Integer.parseInt("0") != 0 ? null : hostname,
                ips));
        // An empty list is returned as null, so callers test only for null.
        return ips.size() <= 0 ? null : ips;
    }

    //安卓5.0以上支持多网络
    @TargetApi(21)
    private static String[] getActiveDnsServers(Context ct) {
        final ConnectivityManager cm = util.getConnectivityManager(ct);
        // Walks every network, but the first connected one decides the result. Its DNS list is
        // returned even when empty, and later networks are not tried.
        final Network[] nets = Integer.parseInt("0") == 0 ? cm.getAllNetworks() : null;
        for (Network net : nets) {
            NetworkInfo inf = Integer.parseInt("0") == 0 ? cm.getNetworkInfo(net) : null;
            if (inf == null || !inf.isConnected()) continue;
            try {
                LinkProperties lp = cm.getLinkProperties(net);
                List<InetAddress> addrs = Integer.parseInt("0") == 0 ? lp.getDnsServers() : null;
                int key = Integer.parseInt("0") != 0 ? 1 : StringDecoderHelper.copyValueOf();
                String prefix = key * 4 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 84);
                logger.notice(new StringBuilder().append(Integer.parseInt("0") == 0 ? StringDecoderHelper.copyValueOf(prefix, 172) : prefix).append(addrs).toString());
                // A null DNS list ends the search with null rather than moving to the next
                // network.
                if (addrs == null) return null; //取不到表
                ArrayList<String> dns = new ArrayList<>();
                for (InetAddress ip : addrs) {
                    dns.add(ip.getHostAddress());
                }
                return dns.toArray(new String[0]); //可能空
            } catch (Exception ignored) {
                return null;
            }
        }
        return null; //没有网络连接
    }

    /**
     * Passes a null allow list, so the empty-list check cannot throw, and any resolved IPv4
     * address may be returned. Returns null when resolution fails.
     */
    public static Inet4Address resolveRandomIpv4(String hostname) {
        try {
            return pickRandomIpv4Address(hostname, null);
        }catch (dev_util.Exception e){
            return null;
        }
    }

    @SuppressLint("PrivateApi")
    private static String[] getSystemDnsServers() {
        int key = StringDecoderHelper.copyValueOf();
        String text = key * 4 % key == 0 ? "" : StringDecoder.toString(6, "");
        if (Integer.parseInt("0") == 0) StringDecoderHelper.copyValueOf(text, 3843);
        key = StringDecoderHelper.copyValueOf();
        text = key * 5 % key == 0 ? "" : StringDecoder.toString(116, "");
        if (Integer.parseInt("0") == 0) StringDecoderHelper.copyValueOf(text, 4);
        // Four decoded property names are queried in this order. The order sets the order of the
        // returned servers.
        String[] propNames = new String[4];
        key = Integer.parseInt("0") != 0 ? 1 : StringDecoderHelper.copyValueOf();
        text = key * 2 % key == 0 ? "" : StringDecoder.toString(81, "");
        propNames[0] = Integer.parseInt("0") == 0 ? StringDecoderHelper.copyValueOf(text, 121) : text;
        key = Integer.parseInt("0") != 0 ? 1 : StringDecoderHelper.copyValueOf();
        text = key * 2 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 5);
        propNames[1] = Integer.parseInt("0") == 0 ? StringDecoderHelper.copyValueOf(text, -55) : text;
        key = Integer.parseInt("0") != 0 ? 1 : StringDecoderHelper.copyValueOf();
        text = key * 2 % key == 0 ? "" : StringDecoder.toString(86, "");
        propNames[2] = Integer.parseInt("0") == 0 ? StringDecoderHelper.copyValueOf(text, 5) : text;
        key = Integer.parseInt("0") != 0 ? 1 : StringDecoderHelper.copyValueOf();
        text = key * 3 % key == 0 ? "" : StringDecoder.toString(51, "");
        propNames[3] = Integer.parseInt("0") == 0 ? StringDecoderHelper.copyValueOf(text, -4) : text;
        final ArrayList<String> dnsList = new ArrayList<>();
        try {
            key = StringDecoderHelper.copyValueOf();
            // Loads a class by decoded name and gets a method on it that takes one String. It is
            // invoked with a null target below, so that method must be static.
            final Class<?> lookupClass = Class.forName(StringDecoderHelper.copyValueOf(key * 4 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 91), 52));
            key = StringDecoderHelper.copyValueOf();
            final Method lookup = lookupClass.getMethod(StringDecoderHelper.copyValueOf(key * 3 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 80), 74), String.class);
            for (final String name : propNames) {
                final String val = (String) lookup.invoke(null, name);
                if (val != null) { //没有取到时跳过
                    key = StringDecoderHelper.copyValueOf();
                    // A value is kept only if it matches one of two decoded patterns. A value that
                    // matches neither is skipped, as is a value already in the list, so the
                    // first-seen order is kept and duplicates are dropped.
                    if (!val.matches(StringDecoderHelper.copyValueOf(key * 3 % key == 0 ? "" : StringDecoder.toString(18, ""), 645))) {
                        key = StringDecoderHelper.copyValueOf();
                        if (!val.matches(StringDecoderHelper.copyValueOf(key * 4 % key == 0 ? "" : StringDecoderHelper.copyValueOf("", 67), 3363))) {
                            continue;
                        }
                    }
                    if (dnsList.contains(val)) continue;
                    dnsList.add(val);
                }
            }
            key = Integer.parseInt("0") != 0 ? 1 : StringDecoderHelper.copyValueOf();
            String prefix = key * 5 % key == 0 ? "" : StringDecoder.toString(75, "");
            if (Integer.parseInt("0") == 0) prefix = StringDecoderHelper.copyValueOf(prefix, 255);
            logger.notice(new StringBuilder().append(prefix).append(dnsList).toString());
            // When no property gave a usable value, control falls through to return null.
            if (dnsList.size() > 0) {
                return dnsList.toArray(new String[0]);
            }
        } catch (Exception ex) {
            // Any reflection or invocation failure is reported through util.report with the
            // exception text, and the method then returns null.
            key = Integer.parseInt("0") != 0 ? 1 : StringDecoderHelper.copyValueOf();
            String msg = key * 2 % key == 0 ? "" : StringDecoder.toString(35, "");
            if (Integer.parseInt("0") == 0) msg = StringDecoderHelper.copyValueOf(msg, 83);
            util.report(zerr.LERR, msg, zerr.e2s(ex), "", true);
        }
        return null;
    }

    /**
     * True only when the whole string matches the pattern. A dev_util.Exception gives false, so
     * the text is then treated as a hostname for a full lookup.
     */
    private static boolean isIpAddress(String addr) {
        try {
            return addressPattern.matcher(addr).matches();
        }catch (dev_util.Exception e){
            return false;
        }
    }
}
