/*
 * Shared set-up for the SDK tests. It starts the stub licence server once per JVM and lets each
 * test's init be refused by it. Before each test it then forces the init flag on and resets the
 * native library. frame builds raw device frames from microvolt samples, so the parsers can be fed
 * known values.
 */
package com.gallatro.alglibrary;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Microvolts per count: 4500000 / (24 × 8388607) ≈ 0.0224, where 8388607 = 2^23 − 1 is the
     * largest 24-bit signed value.
     */
    static final double STANDARD = 4500000.0 / (24 * 8388607);
    /**
     * KS1092 counts are 2400000 / (12 × 8388607) ≈ 0.0238 µV each.
     */
    static final double KS1092 = 2400000.0 / (12 * 8388607);
    /**
     * It is static, so one server process serves every test class in the JVM, and the shutdown
     * hook ends it.
     */
    private static Process licenceServer;
    AlgSdk sdk;

    /** Inits the SDK against stubs/LicenceServer.java and returns the message of its refusal. */
    String refusedInit() throws Exception {
        if (licenceServer == null) {
            int port;
            // Binding port 0 lets the system pick a free port, which is then released for the
            // server to take.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            licenceServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/LicenceServer.java", String.valueOf(port)).start();
            // Blocks until the server prints its start line, so no request is sent before it
            // listens.
            new BufferedReader(new InputStreamReader(licenceServer.getInputStream())).readLine();
            Runtime.getRuntime().addShutdownHook(new Thread(licenceServer::destroy));
            System.setProperty("alg.sdk.url", "http://127.0.0.1:" + port);
        }
        CompletableFuture<String> answer = new CompletableFuture<>();
        sdk = AlgSdk.init(RuntimeEnvironment.getApplication(), "demo-account", "demo-token", new AlgSdkInitCallback() {
            public void onSdkInitSuccess() {
                answer.complete("success");
            }

            public void onSdkInitFail(AlgException e) {
                answer.complete(e.getMessage());
            }
        });
        // Throws a TimeoutException if neither callback arrives within 30 seconds.
        return answer.get(30, TimeUnit.SECONDS);
    }

    /** The jobs' tests begin behind the licence check, on an emptied native library. */
    @Before
    public void beginBehindLicenceCheck() throws Exception {
        refusedInit();
        AlgUtils.setSdkInit(true);
        NativeLib.init();
    }

    /** A frame with the given header and scale (µV a count), one group per sample pair, status bytes 0. */
    static byte[] frame(int header, double scale, double[] af7, double[] af8) {
        // Layout: two header bytes big-endian, byte 2 (the index) left 0, byte 3 the group count,
        // then for each group 3 bytes left, 3 bytes right and a zero status byte.
        byte[] frame = new byte[4 + 7 * af7.length];
        frame[0] = (byte) (header >> 8);
        frame[1] = (byte) header;
        frame[3] = (byte) af7.length;
        for (int g = 0; g < af7.length; g++) {
            // For example, 100 µV / 0.0224 rounds to 4474 counts.
            long left = Math.round(af7[g] / scale), right = Math.round(af8[g] / scale);
            for (int i = 0; i < 3; i++) {
                // Shifts of 16, 8 and 0 write the low 24 bits big-endian, and a negative count
                // keeps its two's-complement bits.
                frame[4 + 7 * g + i] = (byte) (left >> (16 - 8 * i));
                frame[7 + 7 * g + i] = (byte) (right >> (16 - 8 * i));
            }
        }
        return frame;
    }
}
