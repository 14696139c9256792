/*
 * Reads the words of the start.args property one at a time and turns each into a step. Options set
 * up the stub server, the device's apps and preferences, and method words go through Phone to
 * MainActivity. The fetch, udp and dns words push packets through the VPN's TUN via Device. State
 * carried between words is the offer returned by the last checkUpdate and an app port that moves
 * on for each exchange.
 */
package start;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.mimic.protocol.TcpForwarder;
import stubs.StubServer;

/**
 * The start: launches the app under Robolectric against the stub server and plays the UI's and the
 * device's part with the words of the start.args property (see the README), printing every answer,
 * progress event and state broadcast, and what comes back through the TUN.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static void print(String line) {
        System.out.println(line);
    }

    @Test
    public void run() throws Exception {
        // An unset or blank property splits into a single empty word, which the loop condition
        // treats as the end.
        Deque<String> words = new ArrayDeque<>(Arrays.asList(System.getProperty("start.args", "").trim().split("\\s+")));
        try (StubServer server = new StubServer("127.0.0.1", 53); Targets targets = new Targets(18080, 18081)) {
            Phone phone = new Phone(server, Start::print);
            Map<String, Object> update = null;
            // Each exchange takes a new source port, because Device.next tells replies apart only
            // by their destination port, so stale packets of an earlier exchange are skipped.
            int appPort = 40000;
            while (!words.isEmpty() && !words.peek().isEmpty()) {
                String word = words.poll();
                switch (word) {
                    case "--key": { // KEY=LABEL[,plan=ID][,LIMIT=NUMBER]…
                        // For example, "K1=Home,plan=p1,traffic=500" splits into [K1, Home, plan,
                        // p1, traffic, 500]. That gives key K1, label Home, plan p1, and a limit
                        // traffic of 500. A trailing name with no value is dropped.
                        String[] given = words.poll().split("[=,]");
                        Map<String, String> fields = new HashMap<>();
                        for (int i = 2; i + 1 < given.length; i += 2) {
                            fields.put(given[i], given[i + 1]);
                        }
                        // The account expires one day (86400 s) after now.
                        StubServer.Account account = new StubServer.Account(given[1], fields.remove("plan"), System.currentTimeMillis() / 1000 + 86400);
                        fields.forEach((limit, value) -> account.limits.put(limit, Long.parseLong(value)));
                        server.accounts.put(given[0], account);
                        break;
                    }
                    case "--update": {
                        // For example, "12:1.2.0" passes 12 as the number and "1.2.0" as the name,
                        // with a 100000-byte zero-filled file.
                        String[] version = words.poll().split(":", 2);
                        server.offerUpdate(Integer.parseInt(version[0]), version[1], "fixes", new byte[100000]);
                        break;
                    }
                    case "--record": {
                        String[] record = words.poll().split("=", 2);
                        server.dnsRecords.put(record[0], InetAddress.getByName(record[1]).getAddress());
                        break;
                    }
                    case "--app": {
                        String[] app = words.poll().split("=", 2);
                        Phone.installApp(app[0], app[1]);
                        break;
                    }
                    case "--level":
                        // The key is stored with the prefix that Flutter's shared_preferences
                        // plugin uses. commit() writes synchronously, so the value is in place
                        // before the next word runs.
                        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", 0).edit()
                                .putString("flutter.security_level", words.poll()).commit();
                        break;
                    case "validate":
                    case "connect":
                        phone.call(word, Map.of("key", words.poll()));
                        // The half second after the answer lets broadcasts and service starts
                        // triggered by the call be processed.
                        phone.run(500);
                        break;
                    case "setExcludedApps":
                        phone.call(word, Map.of("apps", List.of(words.poll().split(","))));
                        break;
                    case "checkUpdate":
                        // The answer is kept for downloadUpdate. A null answer leaves no offer,
                        // and downloadUpdate then prints a note instead of calling.
                        update = (Map<String, Object>) phone.call(word, Map.of());
                        break;
                    case "downloadUpdate":
                        if (update == null) {
                            print("downloadUpdate: no update was offered to an earlier checkUpdate");
                            break;
                        }
                        phone.call(word, Map.of("url", update.get("url"), "version", update.get("version_name")));
                        phone.run(2000);
                        break;
                    case "fetch": {
                        String[] target = words.poll().split(":");
                        // HTTP/1.0 makes the server close after its response, which ends
                        // tcpExchange's read with a FIN.
                        String request = "GET / HTTP/1.0\r\nHost: " + target[0] + "\r\n\r\n";
                        byte[] response = phone.device().tcpExchange(appPort++, address(target[0]), Integer.parseInt(target[1]), request.getBytes(StandardCharsets.UTF_8));
                        print("fetch " + target[0] + ":" + target[1] + " -> " + new String(response, StandardCharsets.UTF_8).replace("\r\n", " | "));
                        break;
                    }
                    case "udp": {
                        String[] target = words.poll().split(":");
                        byte[] reply = phone.device().udpExchange(appPort++, address(target[0]), Integer.parseInt(target[1]), words.poll().getBytes(StandardCharsets.UTF_8));
                        print("udp " + target[0] + ":" + target[1] + " -> " + (reply == null ? "no answer" : new String(Device.payload(reply), StandardCharsets.UTF_8)));
                        break;
                    }
                    case "dns": {
                        String name = words.poll();
                        byte[] reply = phone.device().udpExchange(appPort++, 0x64400035, 53, Device.dnsQuery(name));
                        // The answer's source address (IP header offset 12) and UDP source port
                        // (offset 20) are printed, showing who answered from the apps' point of
                        // view.
                        print("dns " + name + " -> " + (reply == null ? "no answer" : Device.dnsAddress(Device.payload(reply))
                                + " from " + ipText(TcpForwarder.readInt32(reply, 12)) + ":" + TcpForwarder.readUint16(reply, 20)));
                        break;
                    }
                    case "wait":
                        // The argument is in seconds.
                        phone.run(Long.parseLong(words.poll()) * 1000);
                        break;
                    default:
                        // Any other word is called as a method with no arguments.
                        phone.call(word, Map.of());
                        phone.run(500);
                }
            }
        }
    }

    private static int address(String text) throws Exception {
        // The resolved or literal IPv4 address is read as four bytes into an int, the form the
        // packet builders take.
        return TcpForwarder.readInt32(InetAddress.getByName(text).getAddress(), 0);
    }

    private static String ipText(int address) throws Exception {
        return InetAddress.getByAddress(TcpForwarder.intToBytes(address)).getHostAddress();
    }
}
