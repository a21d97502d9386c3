/*
 * Drives the SDK as an app would. It initialises with an account and token taken from system
 * properties and waits for the callback. If init succeeded, it registers the named device, feeds
 * each hex line of the frames file to warpAlgorithm and prints every JSON reply.
 */
package com.gallatro.alglibrary;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK as an app uses it, with Robolectric as the Android host: see the README for the command. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        CountDownLatch answered = new CountDownLatch(1);
        AlgSdk sdk = AlgSdk.init(RuntimeEnvironment.getApplication(), System.getProperty("account"),
                System.getProperty("token"), new AlgSdkInitCallback() {
                    public void onSdkInitSuccess() {
                        System.out.println("SDK initialised");
                        answered.countDown();
                    }

                    public void onSdkInitFail(AlgException e) {
                        System.out.println("SDK init failed: " + e.getMessage());
                        answered.countDown();
                    }
                });
        // The await result is ignored; the init flag below decides whether to go on, so both a
        // timeout and a refusal end the run quietly.
        answered.await(60, TimeUnit.SECONDS);
        if (!AlgUtils.isSdkInit()) {
            return;
        }
        int index = sdk.addDevice(System.getProperty("device"));
        for (String hex : Files.readAllLines(Paths.get(System.getProperty("frames")))) {
            // Two hex digits make one byte; an odd trailing digit is dropped.
            byte[] frame = new byte[hex.length() / 2];
            for (int i = 0; i < frame.length; i++) {
                // Parsing in base 16 and then casting stores values above 127 as their
                // two's-complement byte, so "F0" becomes -16.
                frame[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            System.out.println(sdk.warpAlgorithm(frame, index, true));
        }
    }
}
