/*
 * Wraps the native EEG algorithm library behind a singleton. init verifies the account over HTTP
 * and stores the result in a persisted flag, which nearly every processing method checks first.
 * Raw Bluetooth frames go into warpAlgorithm, which parses them natively, splits them into two
 * channels and buffers the samples. It then feeds fixed-size blocks to the sleep detector and to
 * algorithm. Devices must be registered with addDevice so that warpAlgorithm can choose a parser
 * by device name. The sample buffers and the sleep point are instance state shared by all devices,
 * and only algorithm is synchronized.
 */
package com.gallatro.alglibrary;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlgSdk {
    public static final String TAG = AlgSdk.class.getSimpleName();
    /**
     * Single instance created by the first init call; later init calls reuse it.
     */
    private static AlgSdk algSdk;
    private static OkHttpClient httpClient;
    private static final String BASE_URL = "https://api.alg-sdk.example";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Most recent authentication request, kept so that clearCall can cancel it.
     */
    private static Call call;
    /**
     * Registered devices as {name, index} objects appended by addDevice; warpAlgorithm looks up a
     * name by its index.
     */
    List<JSONObject> deviceList = new ArrayList<>();
    /**
     * Per-channel samples waiting to be cut into 29-sample blocks for algorithm.
     */
    List<Double> leftData = new ArrayList<>();
    List<Double> rightData = new ArrayList<>();
    /**
     * Scratch list that joins one left block and one right block into the 58-value array passed to
     * algorithm.
     */
    List<Double> tbrData = new ArrayList<>();
    /**
     * Window length, in samples per channel, that is handed to the sleep detector.
     */
    private static final int RMS_WIN = 16;
    /**
     * Per-channel samples waiting for the sleep detector; they are added only until a sleep point
     * is found.
     */
    List<Double> leftSleep = new ArrayList<>();
    List<Double> rightSleep = new ArrayList<>();
    /**
     * Sleep point from the detector. Zero or a negative value means none has been found yet, and a
     * positive value stops further detection until sleepReset.
     */
    private long pointSleep = 0;

    private AlgSdk() {

        // Shared HTTP client with 30-second read, connect and write timeouts, built only when the
        // singleton is created.
        httpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS).build();
        // Runs the native setup once per instance; the first use of NativeLib also loads the
        // library.
        NativeLib.init();
    }

    /**
     * Application context set by init. AlgUtils reads it when the class is first loaded to open
     * its preferences, so init must run before any use of AlgUtils.
     */
    protected static Context appContext;

    /**
     * Returns the singleton at once; the auth result arrives later through initCallback, and
     * processing methods throw until auth has succeeded. Each call starts a new auth request.
     */
    public static AlgSdk init(@NonNull Context context, @NonNull String accountId, @NonNull String token, AlgSdkInitCallback initCallback) {

        if (algSdk == null) {
            algSdk = new AlgSdk();
        }
        Log.d(TAG, "1111111111----1111111111");
        // Must be set before checkAuth, which reads the package name from it, and before the
        // callback first touches AlgUtils.
        appContext = context.getApplicationContext();
        checkAuth(accountId, token, initCallback);
        return algSdk;
    }

    /**
     * Posts the credentials as JSON and reports through initCallback on OkHttp's background
     * thread. Success needs both an HTTP 2xx status and a body whose code field reads "0".
     */
    private static void checkAuth(@NonNull String accountId, @NonNull String token, AlgSdkInitCallback initCallback) {

        Log.d(TAG, "开始调用SDK鉴权接口");

        JSONObject json = new JSONObject();

        // A JSONException here is only printed, so the request still goes out with whatever fields
        // were already set.
        try {
            json.put("accountId", accountId);
            json.put("token", token);
           json.put("platform", "android");
            json.put("package", appContext.getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(json.toString(), JSON);
        // The alg.sdk.url system property can replace the base address; the path is appended in
        // either case.
        Request request = new Request.Builder()
                .url(System.getProperty("alg.sdk.url", BASE_URL) + "/sdk_token_verify")
                .post(body)
                .build();
        call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull
                    IOException e) {
                Log.d(TAG, "SDK鉴权请求失败:");
                // A network failure reports an error but leaves the stored init flag unchanged.
                initCallback.onSdkInitFail(new AlgException(e));
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull
                    Response response) throws IOException {
                if (response.isSuccessful()) {
                    Log.d(TAG, "SDK鉴权成功:");
                    if (response.body() != null) {
                        String resStr = Objects.requireNonNull(response.body()).string();
                        try {
                            JSONObject res = new JSONObject(resStr);
                            // optString also turns a numeric 0 into "0", so either form counts as
                            // success. Any other code stores false and passes msg on.
                            if ("0".equals(res.optString("code"))) {
                                AlgUtils.setSdkInit(true);
                                initCallback.onSdkInitSuccess();
                            } else {
                                AlgUtils.setSdkInit(false);
                                initCallback.onSdkInitFail(new AlgException(res.optString("msg")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that cannot be parsed reports failure without changing the
                            // stored flag.
                            initCallback.onSdkInitFail(new AlgException(e.getMessage()));
                        }
                    }
                } else {
                    Log.d(TAG, "SDK鉴权失败:");
                    AlgUtils.setSdkInit(false);
                    initCallback.onSdkInitFail(new AlgException(response.message()));
                }
            }
        });
    }


    /**
     * Cancels only the latest auth request held in call; requests from earlier init calls are not
     * tracked.
     */
    public void clearCall() {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }


    /**
     * 对蓝牙字节串解析
     */
    public EegInfo getEegData(@NonNull String bleStr) {

        if (!AlgUtils.isSdkInit()) {
            throw new AlgException("SDK not init success.");
        }
        // Always uses the default parser, never the KS1092 one.
        return NativeLib.getEegData(bleStr);
    }

    /**
     * Returns a JSON object that may hold AF7Data and AF8Data (when onEEG is true) and algData
     * (once at least 29 samples per channel are buffered); with neither, the object is empty.
     * Throws if init has not succeeded or if a device entry lacks index or name.
     */
    public JSONObject warpAlgorithm(@NonNull byte[] data, int deviceIndex, boolean onEEG) throws JSONException {

        if (!AlgUtils.isSdkInit()) {
            throw new AlgException("SDK not init success.");
        }
        String deviceName = "";
        // Scans every entry, so if several share the index the last one's name wins. An unknown
        // index leaves the name empty, which selects the default parser.
        for(int i = 0; i < deviceList.size(); i++) {
            JSONObject temp = deviceList.get(i);
            if(temp.getInt("index") == deviceIndex) {
                deviceName = temp.getString("name");
            }
        }
        Log.d(TAG, "设备名称:"+deviceName);
        EegInfo eegData;
        if(deviceName.startsWith("Dbay-EEGM")) {
           Log.d(TAG, "是KS1092设备");
            // Both parsers take the frame as the uppercase hex string built by bytesToHexString.
            eegData = NativeLib.getEegDataKS1092(bytesToHexString(data));
        }else {
            Log.d(TAG, "不是KS1092设备");
           eegData = NativeLib.getEegData(bytesToHexString(data));
        }
        List<Double> mAF7List = new ArrayList<>();
        List<Double> mAF8List = new ArrayList<>();
        // When timeFlag is set, the sample at timeFlagPosition is left out of both channels; for
        // example, 10 samples with position 3 give 9 per channel.
        if (eegData.timeFlag == 0) {
            for (int i = 0; i < eegData.eegDataFp7.length; i++) {
                mAF7List.add(eegData.eegDataFp7[i]);
                mAF8List.add(eegData.eegDataFp8[i]);
            }
        }else {
            for (int i = 0; i < eegData.eegDataFp7.length; i++) {
                if (i != eegData.timeFlagPosition) {
                    mAF7List.add(eegData.eegDataFp7[i]);
                    mAF8List.add(eegData.eegDataFp8[i]);
                }
            }
        }
        leftData.addAll(mAF7List);
        rightData.addAll(mAF8List);

        // The sleep buffers stop filling once a sleep point is known, so samples do not pile up
        // after detection.
        if(pointSleep <= 0) {
            leftSleep.addAll(mAF7List);
            rightSleep.addAll(mAF8List);
        }

        JSONObject res = new JSONObject();
        if(onEEG) {
            try {
                JSONArray af7Arr = new JSONArray();
                JSONArray af8Arr = new JSONArray();

                for(int i = 0; i < mAF7List.size(); i++) {
                    af7Arr.put(i, mAF7List.get(i));
                    af8Arr.put(i, mAF8List.get(i));
                }
                res.put("AF7Data", af7Arr);
                res.put("AF8Data", af8Arr);
                // Clearing these lists does not affect leftData or the sleep buffers, which
                // already hold the values.
                mAF7List.clear();
                mAF8List.clear();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Consumes whole 16-sample windows, keeping both channels in step, until the detector
        // reports a point. For example, 40 buffered samples give two calls and leave 8 for the
        // next frame.
        while (leftSleep.size() >= RMS_WIN) {
            if(pointSleep > 0) {
                break;
            }
            double[][] input = new double[2][RMS_WIN];
            for (int i = 0; i < RMS_WIN; i++) {
                input[0][i] = leftSleep.get(i);
                input[1][i] = rightSleep.get(i);
            }
            leftSleep.subList(0, RMS_WIN).clear();
            rightSleep.subList(0, RMS_WIN).clear();
            pointSleep = NativeLib.sleepDetect(input, RMS_WIN);

        }
        if (pointSleep > 0) {
            Log.d(TAG, "检测到入睡点: " + pointSleep);
        }

        // Only one 29-sample block is processed per call and any surplus waits for later calls;
        // for example, 40 buffered samples leave 11.
        if (leftData.size() < 29) {
            return res;
        }

        // The array passed on holds 58 values: 29 left samples followed by 29 right samples.
        for (int i = 0; i < 29; i++) {
            tbrData.add(leftData.get(i));
        }
        for (int i = 0; i < 29; i++) {
            tbrData.add(rightData.get(i));
        }
        leftData.subList(0, 29).clear();
        rightData.subList(0, 29).clear();
        double[] eegArr = new double[tbrData.size()];
        for (int i = 0; i < tbrData.size(); i++) {
            eegArr[i] = tbrData.get(i);
        }
        tbrData.clear();
        JSONObject obj = algorithm(eegArr, deviceIndex);
        try {
            if (obj != null) {
                obj.put("pointSleep", pointSleep);
            }
            // When algorithm returns null, putting a null value removes the key, so algData is
            // absent from the result.
            res.put("algData", obj);
            return res;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }


    private int wrapSleep(double[][] input) {
        return NativeLib.sleepDetect(input, RMS_WIN);
    }

    /**
     * Runs the native algorithm on one block and returns null unless the native sqdValid is 1. NaN
     * outputs become 0. Stress, fatigue, focus and relaxation go through the native mapping
     * functions, with relaxation using mapFatigue.
     */
    public synchronized JSONObject algorithm(double[] eegArr, int index) {

        if (!AlgUtils.isSdkInit()) {
            throw new AlgException("SDK not init success.");
        }
        AlgorithmTarget target = NativeLib.algorithm(eegArr, index);
        if (target.sqdValid == 1) {
            Log.d(TAG, "开始调用算法结果: " + target.mindfulness + "--" + target.isValid + "----" + target.stress);

            JSONObject obj = new JSONObject();
            double mindfulness = 0.0;
            double stress = 0.0;
            double fatigue = 0.0;
            double emotion = 0.0;
            double focus = 0.0;
            double relaxation = 0.0;
            int signal = 1;

            if (!Double.isNaN(target.mindfulness)) {
                mindfulness = target.mindfulness;
            }
            if (!Double.isNaN(target.stress)) {
                stress = NativeLib.mapStress(target.stress);
            }
            if (!Double.isNaN(target.fatigue)) {
                fatigue = NativeLib.mapFatigue(target.fatigue);
            }
            if (!Double.isNaN(target.emotion)) {
                emotion = target.emotion;
            }
            if (!Double.isNaN(target.focus)) {
                focus = NativeLib.mapFocus(target.focus);
            }
            if (!Double.isNaN(target.relaxation)) {
                relaxation = NativeLib.mapFatigue(target.relaxation);
            }
            // If both sqd entries are zero, signal becomes 0 and the values are rounded to four
            // places. Otherwise signal stays 1, focus, fatigue and relaxation are set to zero, and
            // the other three are kept unrounded.
            if (target.sqd[0] == 0 && target.sqd[1] == 0) {
                signal = 0;
                mindfulness = formatNumber(mindfulness);
                stress = formatNumber(stress);
                fatigue = formatNumber(fatigue);
                emotion = formatNumber(emotion);
                focus = formatNumber(focus);
                relaxation = formatNumber(relaxation);
            }
            else {
                focus = 0.0;
                fatigue = 0.0;
                relaxation = 0.0;
            }

            try {
                obj.put("mindfulness", mindfulness);
                obj.put("stress", stress);
                obj.put("fatigue", fatigue);
                obj.put("relaxation", relaxation);
                obj.put("emotion", emotion);
                obj.put("focus", focus);
                obj.put("sqdValid", target.sqdValid);
                JSONArray sqdArray = new JSONArray();
                sqdArray.put(target.sqd[0]);
                sqdArray.put(target.sqd[1]);
                obj.put("sqd", sqdArray);
                JSONObject energy = new JSONObject();
                // Band energies are always rounded, whatever the signal state.
                energy.put("alphaRelative", formatNumber(target.energy.alphaRelative));
                energy.put("betaRelative", formatNumber(target.energy.betaRelative));
                energy.put("thetaRelative", formatNumber(target.energy.thetaRelative));
                energy.put("deltaRelative", formatNumber(target.energy.deltaRelative));
                energy.put("gammaRelative", formatNumber(target.energy.gammaRelative));
                energy.put("alphaAbsolute", formatNumber(target.energy.alphaAbsolute));
                energy.put("betaAbsolute", formatNumber(target.energy.betaAbsolute));
                energy.put("thetaAbsolute", formatNumber(target.energy.thetaAbsolute));
                energy.put("deltaAbsolute", formatNumber(target.energy.deltaAbsolute));
                energy.put("gammaAbsolute", formatNumber(target.energy.gammaAbsolute));
                obj.put("energy", energy);
                obj.put("signal", signal);
                Log.d(TAG, "结束调用算法结果: " + obj.getInt("sqdValid") + "----" + obj.getJSONArray("sqd"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }
        return null;
    }

    /**
     * The buffers are cleared even when the init check then throws, and pointSleep is kept. Each
     * call appends a new entry, so adding the same address twice leaves two entries.
     */
    public int addDevice(String macAddress) throws JSONException {

        leftData.clear();
        rightData.clear();
        leftSleep.clear();
        rightSleep.clear();
        tbrData.clear();

        if (!AlgUtils.isSdkInit()) {
            throw new AlgException("SDK not init success.");
        }
        int index = NativeLib.addDevice(macAddress);
        JSONObject object = new JSONObject();
        object.put("name", macAddress);
        object.put("index", index);
        deviceList.add(object);

        Log.d(TAG, "添加设备成功: " + deviceList);
        return index;
    }

    /**
     * Drops matching entries from the local list before the init check, so they are removed even
     * if the call then throws. The native result is returned as is.
     */
    public int deleteDevice(String macAddress) throws JSONException {

        for (int i=0;i<deviceList.size();i++) {
            JSONObject object = deviceList.get(i);
            if (object.getString("name").equals(macAddress)) {
                deviceList.remove(object);
            }
        }
        Log.d(TAG, "删除设备成功: " + deviceList);

        if (!AlgUtils.isSdkInit()) {
            throw new AlgException("SDK not init success.");
        }
        return NativeLib.deleteDevice(macAddress);
    }


    public int[] radarMap(@NonNull double[] data) {

        if (!AlgUtils.isSdkInit()) {
            throw new AlgException("SDK not init success.");
        }
        return NativeLib.radarMap(data);
    }

    public FocusStruct focusScoreCalculate(@NonNull double[] inputArr, int type) {

        if (!AlgUtils.isSdkInit()) {
            throw new AlgException("SDK not init success.");
        }
        return NativeLib.focusScoreCalculate(inputArr, type);
    }


    /**
     * Returns only the theta field of the native coherence result.
     */
    public double getMindfulness(@NonNull double[] inputArr, int len) {

        if (!AlgUtils.isSdkInit()) {
            throw new AlgException("SDK not init success.");
        }
        Coherence coherence = NativeLib.getCoherence(inputArr, len);
        return coherence.theta;
    }

    public MindScore getMindfulnessScore(@NonNull double[] inputArr, int len) {

        if (!AlgUtils.isSdkInit()) {
            throw new AlgException("SDK not init success.");
        }
        return NativeLib.getMindfulnessScore(inputArr, len);
    }

    public double mapStress(double stress) {

        if (!AlgUtils.isSdkInit()) {
            throw new AlgException("SDK not init success.");
        }

        return NativeLib.mapStress(stress);
    }

    public double mapFocus(double focus) {

        if (!AlgUtils.isSdkInit()) {
            throw new AlgException("SDK not init success.");
        }
        return NativeLib.mapFocus(focus);
    }

    public double mapFatigue(double fatigue) {

        if (!AlgUtils.isSdkInit()) {
            throw new AlgException("SDK not init success.");
        }
        return NativeLib.mapFatigue(fatigue);
    }

    /**
     * Clears the native sleep state and the local sleep buffers and zeroes pointSleep so that
     * detection restarts; leftData and rightData are left untouched.
     */
    public void sleepReset() {

        if (!AlgUtils.isSdkInit()) {
            throw new AlgException("SDK not init success.");
        }
        NativeLib.sleepReset();
        leftSleep.clear();
        rightSleep.clear();
        pointSleep = 0;
    }

    /**
     * Rounds to four decimals by going through text. The ROOT locale keeps '.' as the separator,
     * so parseDouble accepts the result. For example, 0.123456 formats as ".1235" and parses to
     * 0.1235. Any failure gives 0.
     */
    private double formatNumber(double data) {

        double value = 0;
        try {
            java.text.DecimalFormat df = new java.text.DecimalFormat("#.0000", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ROOT));
            value = Double.parseDouble(df.format(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Writes two uppercase hex digits per byte; for example, {0x0A, -1} gives "0AFF", and an empty
     * array gives an empty string.
     */
    public String bytesToHexString(byte[] bArray){
        StringBuffer sb = new StringBuffer(bArray.length);
        String sTemp;
        for(int i = 0; i < bArray.length; i++){
            // Masking with 0xFF turns a negative byte into 0..255, so -1 becomes "ff" instead of
            // "ffffffff".
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            // Values below 16 produce a single digit, so a leading 0 is added to keep two digits
            // per byte.
            if(sTemp.length() < 2){
                sb.append(0);
            }
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }
}
