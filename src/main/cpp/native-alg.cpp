// native-alg: the EEG algorithms behind com.gallatro.alglibrary.NativeLib (JNI, C++17).
#include <jni.h>

#include <algorithm>
#include <cctype>
#include <cmath>
#include <complex>
#include <deque>
#include <string>
#include <vector>

using namespace std;

namespace {

const int SLOTS = 8;
const size_t WIN = 256;
const double FS = 250.0;
const double PI = 3.14159265358979323846;
const double BANDS[5][2] = {{1, 4}, {4, 8}, {8, 13}, {13, 30}, {30, 45}};  // delta theta alpha beta gamma

struct Device {
    bool used = false;
    string name;
    deque<double> left, right;
};
Device devices[SLOTS];

struct Sleep {
    int windows = 0, run = 0, start = 0, point = 0;
    double baseline = 0;
} sleepState;

jobject newObject(JNIEnv *env, const char *name) {
    jclass c = env->FindClass(name);
    return env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
}

jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig) {
    jclass c = env->GetObjectClass(o);
    jfieldID id = env->GetFieldID(c, name, sig);
    env->DeleteLocalRef(c);
    return id;
}

void setD(JNIEnv *env, jobject o, const char *name, double v) { env->SetDoubleField(o, field(env, o, name, "D"), v); }

void setI(JNIEnv *env, jobject o, const char *name, int v) { env->SetIntField(o, field(env, o, name, "I"), v); }

void setO(JNIEnv *env, jobject o, const char *name, const char *sig, jobject v) {
    env->SetObjectField(o, field(env, o, name, sig), v);
}

jdoubleArray toJava(JNIEnv *env, const vector<double> &v) {
    jdoubleArray a = env->NewDoubleArray(v.size());
    env->SetDoubleArrayRegion(a, 0, v.size(), v.data());
    return a;
}

jintArray toJava(JNIEnv *env, const vector<int> &v) {
    jintArray a = env->NewIntArray(v.size());
    env->SetIntArrayRegion(a, 0, v.size(), v.data());
    return a;
}

vector<double> fromJava(JNIEnv *env, jdoubleArray a) {
    vector<double> v(env->GetArrayLength(a));
    env->GetDoubleArrayRegion(a, 0, v.size(), v.data());
    return v;
}

string fromJava(JNIEnv *env, jstring s) {
    const char *chars = env->GetStringUTFChars(s, nullptr);
    string text(chars);
    env->ReleaseStringUTFChars(s, chars);
    return text;
}

double mean(const vector<double> &x) {
    double sum = 0;
    for (double v : x) sum += v;
    return x.empty() ? 0 : sum / x.size();
}

// population standard deviation
double deviation(const vector<double> &x) {
    double m = mean(x), sum = 0;
    for (double v : x) sum += (v - m) * (v - m);
    return x.empty() ? 0 : sqrt(sum / x.size());
}

double ratio(double a, double b) { return b == 0 ? NAN : a / b; }

// DFT bins 0..N/2 of x with its mean removed and a Hann window applied; *power gets the window's sum of squares
vector<complex<double>> spectrum(const vector<double> &x, double *power = nullptr) {
    size_t n = x.size();
    double m = mean(x), w2 = 0;
    vector<double> y(n);
    for (size_t i = 0; i < n; i++) {
        double w = 0.5 - 0.5 * cos(2 * PI * i / n);
        y[i] = (x[i] - m) * w;
        w2 += w * w;
    }
    vector<complex<double>> X(n / 2 + 1);
    for (size_t k = 0; k < X.size(); k++)
        for (size_t i = 0; i < n; i++) X[k] += y[i] * polar(1.0, -2 * PI * k * i / n);
    if (power) *power = w2;
    return X;
}

int findDevice(const string &name) {
    for (int i = 0; i < SLOTS; i++)
        if (devices[i].used && devices[i].name == name) return i;
    return -1;
}

// 24-bit big-endian two's complement
int sample(const unsigned char *p) {
    int v = p[0] << 16 | p[1] << 8 | p[2];
    return v & 0x800000 ? v - (1 << 24) : v;
}

jobject parseFrame(JNIEnv *env, jstring bleStr, unsigned char h0, unsigned char h1, double scale) {
    string hex = fromJava(env, bleStr);
    vector<unsigned char> b;
    bool ok = hex.size() % 2 == 0;
    for (size_t i = 0; ok && i < hex.size(); i += 2) {
        ok = isxdigit((unsigned char) hex[i]) && isxdigit((unsigned char) hex[i + 1]);
        if (ok) b.push_back(stoi(hex.substr(i, 2), nullptr, 16));
    }
    ok = ok && b.size() >= 4 && b[0] == h0 && b[1] == h1 && b.size() == 4 + 7u * b[3];
    int n = ok ? b[3] : 0, timeFlagPosition = -1;
    long long timeCounter = 0;
    vector<double> fp7(n), fp8(n);
    vector<int> off7(n), off8(n);
    for (int g = 0; g < n; g++) {
        const unsigned char *p = &b[4 + 7 * g];
        if (p[6] & 0x80) {
            timeFlagPosition = g;
            timeCounter = 0;
            for (int i = 0; i < 6; i++) timeCounter = timeCounter << 8 | p[i];
        } else {
            fp7[g] = sample(p) * scale;
            fp8[g] = sample(p + 3) * scale;
        }
        off7[g] = p[6] & 1;
        off8[g] = p[6] >> 1 & 1;
    }
    jobject info = newObject(env, "com/gallatro/alglibrary/EegInfo");
    setI(env, info, "frameDetect", ok);
    setI(env, info, "frameIndex", ok ? b[2] : 0);
    setI(env, info, "groupCount", n);
    setO(env, info, "eegDataFp7", "[D", toJava(env, fp7));
    setO(env, info, "eegDataFp8", "[D", toJava(env, fp8));
    setO(env, info, "leadOffFp7", "[I", toJava(env, off7));
    setO(env, info, "leadOffFp8", "[I", toJava(env, off8));
    setI(env, info, "timeFlag", timeFlagPosition >= 0);
    env->SetLongField(info, field(env, info, "timeCounter", "J"), timeCounter);
    setI(env, info, "timeFlagPosition", timeFlagPosition);
    return info;
}

double mapScore(double r, double c) { return r > 0 ? 100 * r / (r + c) : 0; }

}  // namespace

#define JNI(type, name) extern "C" JNIEXPORT type JNICALL Java_com_gallatro_alglibrary_NativeLib_##name

JNI(void, init)(JNIEnv *, jclass) {
    for (Device &d : devices) d = Device();
    sleepState = Sleep();
}

JNI(jint, addDevice)(JNIEnv *env, jclass, jstring macAddress) {
    string name = fromJava(env, macAddress);
    int i = findDevice(name);
    if (i >= 0) {
        devices[i].left.clear();
        devices[i].right.clear();
        return i;
    }
    for (i = 0; i < SLOTS; i++) {
        if (!devices[i].used) {
            devices[i].used = true;
            devices[i].name = name;
            return i;
        }
    }
    return -1;
}

JNI(jint, deleteDevice)(JNIEnv *env, jclass, jstring macAddress) {
    int i = findDevice(fromJava(env, macAddress));
    if (i >= 0) devices[i] = Device();
    return i;
}

JNI(jobject, getEegData)(JNIEnv *env, jclass, jstring bleStr) {
    return parseFrame(env, bleStr, 0xAA, 0x55, 4500000.0 / (24 * 8388607.0));
}

JNI(jobject, getEegDataKS1092)(JNIEnv *env, jclass, jstring bleStr) {
    return parseFrame(env, bleStr, 0xA5, 0x5A, 2400000.0 / (12 * 8388607.0));
}

JNI(jobject, algorithm)(JNIEnv *env, jclass, jdoubleArray eegArr, jint index) {
    vector<double> eeg = fromJava(env, eegArr);
    size_t n = eeg.size() / 2;
    jobject target = newObject(env, "com/gallatro/alglibrary/AlgorithmTarget");
    bool registered = index >= 0 && index < SLOTS && devices[index].used;
    if (registered) {
        deque<double> *buffers[2] = {&devices[index].left, &devices[index].right};
        for (int c = 0; c < 2; c++) {
            buffers[c]->insert(buffers[c]->end(), eeg.begin() + c * n, eeg.begin() + (c + 1) * n);
            while (buffers[c]->size() > WIN) buffers[c]->pop_front();
        }
    }
    if (!registered || devices[index].left.size() < WIN) {
        setI(env, target, "sqdValid", 0);
        return target;
    }
    vector<double> psd(WIN / 2 + 1);
    double band[2][5] = {};
    vector<int> sqd(2);
    for (int c = 0; c < 2; c++) {
        deque<double> &buffer = c ? devices[index].right : devices[index].left;
        vector<double> x(buffer.begin(), buffer.end());
        auto range = minmax_element(x.begin(), x.end());
        sqd[c] = deviation(x) < 0.5 || *range.second - *range.first > 500;
        double w2;
        vector<complex<double>> X = spectrum(x, &w2);
        for (size_t k = 0; k < X.size(); k++) {
            double p = 2 * norm(X[k]) / (FS * w2), f = k * FS / WIN;
            psd[k] += p / 2;
            for (int b = 0; b < 5; b++)
                if (BANDS[b][0] <= f && f < BANDS[b][1]) band[c][b] += p * FS / WIN;
        }
    }
    double absolute[5], total = 0;
    for (int b = 0; b < 5; b++) total += absolute[b] = (band[0][b] + band[1][b]) / 2;
    double theta = absolute[1], alpha = absolute[2], beta = absolute[3];
    jobject energy = newObject(env, "com/gallatro/alglibrary/Energy");
    const char *names[5] = {"delta", "theta", "alpha", "beta", "gamma"};
    for (int b = 0; b < 5; b++) {
        setD(env, energy, (string(names[b]) + "Absolute").c_str(), absolute[b]);
        setD(env, energy, (string(names[b]) + "Relative").c_str(), ratio(absolute[b], total));
    }
    setD(env, target, "stress", ratio(beta, alpha));
    setD(env, target, "focus", ratio(beta, alpha + theta));
    setD(env, target, "relaxation", ratio(alpha, beta));
    setD(env, target, "fatigue", ratio(theta + alpha, beta));
    setD(env, target, "mindfulness", ratio(100 * (theta + alpha), total));
    setD(env, target, "emotion", band[0][2] == 0 || band[1][2] == 0 ? NAN : log(band[1][2]) - log(band[0][2]));
    setO(env, target, "psd", "[D", toJava(env, psd));
    setO(env, target, "sqd", "[I", toJava(env, sqd));
    setO(env, target, "energy", "Lcom/gallatro/alglibrary/Energy;", energy);
    setI(env, target, "sqdValid", 1);
    setI(env, target, "isValid", sqd[0] == 0 && sqd[1] == 0);
    return target;
}

JNI(jdouble, mapStress)(JNIEnv *, jclass, jdouble d) { return mapScore(d, 1.0); }

JNI(jdouble, mapFocus)(JNIEnv *, jclass, jdouble d) { return mapScore(d, 0.5); }

JNI(jdouble, mapFatigue)(JNIEnv *, jclass, jdouble d) { return mapScore(d, 2.0); }

JNI(void, sleepReset)(JNIEnv *, jclass) { sleepState = Sleep(); }

JNI(jint, sleepDetect)(JNIEnv *env, jclass, jobjectArray input, jint rms_win) {
    double rms = 0;
    for (int c = 0; c < 2; c++) {
        vector<double> x = fromJava(env, (jdoubleArray) env->GetObjectArrayElement(input, c));
        x.resize(rms_win);
        rms += deviation(x) / 2;
    }
    Sleep &s = sleepState;
    if (++s.windows <= 30) {
        s.baseline += rms / 30;
    } else if (s.point == 0 && rms < 0.5 * s.baseline) {
        if (s.run++ == 0) s.start = s.windows;
        if (s.run == 30) s.point = s.start;
    } else {
        s.run = 0;
    }
    return s.point;
}

JNI(jintArray, radarMap)(JNIEnv *env, jclass, jdoubleArray rmsArray) {
    vector<double> values = fromJava(env, rmsArray);
    double top = 0;
    for (double &v : values) top = max(top, v = max(v, 0.0));
    vector<int> out(values.size());
    for (size_t i = 0; i < values.size() && top > 0; i++) out[i] = lround(100 * values[i] / top);
    return toJava(env, out);
}

JNI(jobject, focusScoreCalculate)(JNIEnv *env, jclass, jdoubleArray inputArr, jint type) {
    vector<double> input = fromJava(env, inputArr), focuses(input.size());
    size_t window = max(1, (int) type);
    for (size_t i = 0; i < input.size(); i++) {
        size_t from = i + 1 > window ? i + 1 - window : 0;
        focuses[i] = mean(vector<double>(input.begin() + from, input.begin() + i + 1));
    }
    double m = mean(focuses), top = focuses.empty() ? 0 : *max_element(focuses.begin(), focuses.end());
    jobject result = newObject(env, "com/gallatro/alglibrary/FocusStruct");
    setO(env, result, "focuses", "[D", toJava(env, focuses));
    setD(env, result, "mean", m);
    setD(env, result, "max", top);
    setI(env, result, "rank", focuses.empty() ? 0 : min(5, 1 + (int) floor(m / 20)));
    return result;
}

JNI(jobject, getCoherence)(JNIEnv *env, jclass, jdoubleArray inputArr, jint streamCounter) {
    vector<double> input = fromJava(env, inputArr);
    const int SEG = 128;
    int segments = streamCounter / SEG;
    vector<double> sxx(SEG / 2 + 1), syy(SEG / 2 + 1);
    vector<complex<double>> sxy(SEG / 2 + 1);
    for (int s = 0; s < segments; s++) {
        auto left = input.begin() + s * SEG, right = left + streamCounter;
        vector<complex<double>> X = spectrum(vector<double>(left, left + SEG));
        vector<complex<double>> Y = spectrum(vector<double>(right, right + SEG));
        for (size_t k = 0; k < X.size(); k++) {
            sxx[k] += norm(X[k]);
            syy[k] += norm(Y[k]);
            sxy[k] += X[k] * conj(Y[k]);
        }
    }
    double sum = 0;
    int bins = 0;
    for (size_t k = 0; k < sxx.size(); k++) {
        double f = k * FS / SEG;
        if (4 <= f && f < 8) {
            sum += norm(sxy[k]) / (sxx[k] * syy[k]);
            bins++;
        }
    }
    jobject coherence = newObject(env, "com/gallatro/alglibrary/Coherence");
    setD(env, coherence, "theta", segments < 2 ? 0 : sum / bins);
    return coherence;
}

JNI(jobject, getMindfulnessScore)(JNIEnv *env, jclass, jdoubleArray inputArr, jint streamCounter) {
    vector<double> input = fromJava(env, inputArr);
    input.resize(max(0, (int) streamCounter));
    double high = 0;
    for (double v : input) high += v >= 60;
    jobject score = newObject(env, "com/gallatro/alglibrary/MindScore");
    setI(env, score, "score", lround(mean(input)));
    setD(env, score, "potential", input.empty() ? 0 : *max_element(input.begin(), input.end()));
    setD(env, score, "percent", input.empty() ? 0 : 100 * high / input.size());
    setI(env, score, "stability", input.empty() ? 0 : 5 - min(4, (int) floor(deviation(input) / 5)));
    return score;
}
