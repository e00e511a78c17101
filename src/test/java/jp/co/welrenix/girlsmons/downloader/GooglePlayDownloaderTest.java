/*
 * Runs GooglePlayDownloader against a local HTTP server that answers from the served map, so each
 * test builds the .tsv index and .zip files it needs. The first test checks, downloads and unpacks
 * two packs, then looks up entries in them. The second makes one case per result code. check_s
 * must accept a request before download_s runs, and the result arrives through the main looper,
 * which awaitResult drives.
 */
package jp.co.welrenix.girlsmons.downloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.ShadowGooglePlayDownloader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayDownloaderTest {
    /**
     * Keys are request paths without their leading slash, such as "k1_1.zip". A missing key draws
     * a 404 and an empty array a 500.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        ShadowGooglePlayDownloader.results.clear();
        Robolectric.buildActivity(AppActivity.class).setup();
        // Port 0 lets the system pick a free port. request reads that port back for baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath().substring(1));
            int status = body == null ? 404 : body.length == 0 ? 500 : 200;
            // A length of -1 tells HttpServer the 404 and 500 replies carry no body.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(status == 200 ? body : new byte[0]);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadFetchesUnpacksAndIndexesThePacks() throws Exception {
        int tsv1 = serve("k1", "a.gm", pack("img/a.png", "img/title.png"));
        int tsv2 = serve("k2", "b.gm", pack("snd/bgm.ogg"));
        String request = request(new String[] {"k1", "k2"}, tsv1, tsv2);
        // an empty .tsv, as an interrupted write leaves it, is fetched again
        new File(AppActivity.getContext().getExternalFilesDir(null), "k1.tsv").createNewFile();
        // check_s gives 0 here, and 1 once the download has completed.
        assertEquals(0, GooglePlayDownloader.check_s(request));

        GooglePlayDownloader.download_s();
        assertEquals(0, awaitResult());
        assertEquals(4, GooglePlayDownloader.getTotalFileCount_s());
        assertEquals(1, GooglePlayDownloader.check_s(request));

        GooglePlayDownloader.loadPackFiles_s("{\"data\":[\"k1\",\"k2\"]}");
        // a.gm's header: 4 + (1 + 9) + (1 + 13) + 3 * 4 = 40 bytes, then "img/a.png" (9 bytes)
        assertEquals("{\"exists\":true,\"packFileName\":\"a.gm\",\"offset\":49,\"fileSize\":13}",
                GooglePlayDownloader.getPackData_s("img/title.png"));
        assertEquals("{\"exists\":false,\"offset\":0,\"fileSize\":0}", GooglePlayDownloader.getPackData_s("none.png"));
        assertEquals(AppActivity.getContext().getExternalFilesDir(null).getAbsolutePath(),
                GooglePlayDownloader.getPackFilePath_s());
    }

    @Test
    public void failuresGiveTheirResultCodes() throws Exception {
        // A request that isn't valid JSON gives 2 without any download.
        assertEquals(2, GooglePlayDownloader.check_s("{"));

        int tsvSize = serve("sized", "c.gm", pack("x"));
        // The request declares one byte more than the .tsv actually served, which gives 2.
        assertEquals(2, download("sized", tsvSize + 1));

        // Nothing is served for this key, so the 404 on its .tsv gives 1.
        assertEquals(1, download("missing", 10));

        // The zip entry's name climbs out of the target directory with "../", which gives 3.
        served.put("slip_1.zip", zip("../evil.gm", pack("x")));
        served.put("slip_1.tsv", ("1\t" + served.get("slip_1.zip").length + "\n").getBytes());
        assertEquals(3, download("slip", served.get("slip_1.tsv").length));

        // The .tsv's first line holds "size" where the zip's length belongs, which gives 1.
        served.put("header_1.tsv", "1\tsize\n".getBytes());
        assertEquals(1, download("header", served.get("header_1.tsv").length));

        served.put("broken_1.tsv", new byte[0]);
        // The served .tsv is empty, so the server answers 500, and external storage is unmounted
        // as well; together these give 4.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(4, download("broken", 10));
    }

    /** Serves key_1.tsv and key_1.zip holding one pack; gives the .tsv's size. */
    private int serve(String key, String packName, byte[] pack) throws IOException {
        byte[] zip = zip(packName, pack);
        // Example for serve("sized", "c.gm", pack("x")): the pack is 15 bytes, so the .tsv reads
        // "1", a tab and the zip's length, then "c.gm", a tab and "15".
        byte[] tsv = ("1\t" + zip.length + "\n" + packName + "\t" + pack.length + "\n").getBytes();
        served.put(key + "_1.zip", zip);
        served.put(key + "_1.tsv", tsv);
        return tsv.length;
    }

    private int download(String key, int tsvSize) throws Exception {
        // Results are cleared so awaitResult reads this download's code, not an earlier one.
        ShadowGooglePlayDownloader.results.clear();
        // Every case first passes check_s with 0, so each failure comes from the download itself.
        assertEquals(0, GooglePlayDownloader.check_s(request(new String[] {key}, tsvSize)));
        GooglePlayDownloader.download_s();
        return awaitResult();
    }

    private String request(String[] keys, int... tsvSizes) {
        StringBuilder versions = new StringBuilder();
        StringBuilder sizes = new StringBuilder();
        StringBuilder keyList = new StringBuilder();
        for (int i = 0; i < keys.length; ++i) {
            String comma = i == 0 ? "" : ",";
            keyList.append(comma).append('"').append(keys[i]).append('"');
            versions.append(comma).append(1);
            sizes.append(comma).append(tsvSizes[i]);
        }
        return "{\"baseUrl\":\"http://127.0.0.1:" + server.getAddress().getPort() + "\",\"fileKeyList\":[" + keyList
                + "],\"fileVersionList\":[" + versions + "],\"tsvFileSizeList\":[" + sizes + "]}";
    }

    private static int awaitResult() throws InterruptedException {
        // Polls up to 1000 times at 10 ms each, about ten seconds. Idling the main looper lets the
        // posted result be recorded.
        for (int i = 0; i < 1000 && ShadowGooglePlayDownloader.results.isEmpty(); ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If no result arrived in time, get(0) throws and fails the test.
        return ShadowGooglePlayDownloader.results.get(0);
    }

    /** A .gm pack whose entries hold their own names. */
    private static byte[] pack(String... names) {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The header size. For pack("x") it is 4 + 4 * 2 + (1 + 1) = 14, so the whole pack is 15
        // bytes.
        int offset = 4 + 4 * (names.length + 1);
        for (String name : names) {
            offset += 1 + name.length();
        }
        writeInt(header, names.length);
        for (String name : names) {
            // The length is written as one byte, so only its low 8 bits survive; names must stay
            // under 256 bytes.
            header.write(name.length());
            header.writeBytes(name.getBytes());
        }
        for (String name : names) {
            writeInt(header, offset + body.size());
            body.writeBytes(name.getBytes());
        }
        // The closing offset lets each entry's size be read as the next offset minus its own. In
        // a.gm, img/title.png runs from 49 to 62, so its size is 13.
        writeInt(header, offset + body.size());
        header.writeBytes(body.toByteArray());
        return header.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; ++i) {
            // Lowest byte first, and write keeps only the low 8 bits of each shift. For example,
            // 49 is written as 49, 0, 0, 0.
            out.write(value >> (8 * i));
        }
    }

    private static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The name is used as given, so the slip case can put "../" into an entry.
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
        }
        return bytes.toByteArray();
    }
}
