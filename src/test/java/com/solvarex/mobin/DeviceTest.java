/*
 * Tests device and system functions through the Harness running inside MicroEmulator: exit and
 * relaunch, properties, scheduling and sleep, platform requests caught by a proxy, base64, push
 * registry calls and SMS.
 */
package com.solvarex.mobin;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import unnamed.LispException;

/** J25: device and system functions, each reaching the platform call it makes. */
class DeviceTest {
    @Test
    void exitDestroysTheMidlet() throws Exception {
        Main m = Harness.start();
        Harness.eval("(exit)");
        // After (exit) the MIDlet has no root.
        assertNull(m.getRoot(), "destroyed");
        assertNotSame(m, MIDletBridge.getCurrentMIDlet(), "the emulator's launcher took over");
        // A relaunched MIDlet becomes the current one and shows its first page again.
        assertSame(Harness.relaunch(), MIDletBridge.getMIDletAccess().midlet, "started again, keys reach it");
        assertEquals("Hello", Harness.eval("(attribute (root) :text)"));
    }

    @Test
    void propertySetfSleepAndSchedule() throws Exception {
        Harness.start();
        assertEquals("Mobin Widgets", Harness.eval("(property \"MIDlet-Name\")"), "from the jad");
        // An unset property returns the given default.
        assertEquals("d", Harness.eval("(property \"device.test\" \"d\")"));
        assertEquals("v", Harness.eval("(setf (property \"device.test\") \"v\")"));
        assertEquals("v", Harness.eval("(property \"device.test\" \"d\")"));

        // The delay is counted in the render thread's frame times, so let a frame pass first.
        Thread.sleep(100);
        Harness.eval("(defvar device-done nil) (schedule (lambda () (setf device-done 1)) 300)");
        // The callback must not have run right after scheduling.
        assertNull(Harness.eval("device-done"), "not before the delay");
        // Polls for up to 40 × 50 ms, two seconds, for the 300 ms delay to pass.
        for (int i = 0; i < 40 && Harness.eval("device-done") == null; i++) Thread.sleep(50);
        assertEquals(1, ((Number) Harness.eval("device-done")).intValue());

        long t = System.currentTimeMillis();
        Harness.eval("(sleep 300)");
        // sleep blocks the calling thread for at least the given time.
        assertTrue(System.currentTimeMillis() - t >= 300);
    }

    @Test
    void platformRequestAndVoiceCall() throws Exception {
        Harness.start();
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        Vector<String> urls = new Vector<>();
        // The proxy records each platformRequest URL and forwards every call to the real emulator.
        // The finally block puts the original back for other tests.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) urls.add((String) args[0]);
                    return method.invoke(emulator, args);
                }));
        try {
            assertNull(Harness.eval("(platform-request \"http://127.0.0.1/page\")"), "no exit needed");
            assertNull(Harness.eval("(voice-call \"5550000\")"));
        } finally {
            MIDletBridge.setMicroEmulator(emulator);
        }
        // voice-call goes out as a platform request with a tel: prefix.
        assertEquals("[http://127.0.0.1/page, tel:5550000]", urls.toString());
    }

    @Test
    void base64RoundTripAndBadInput() throws Exception {
        Harness.start();
        // Non-ASCII text must survive the round trip unchanged.
        assertEquals("aMOpbGxvIHfDtnJsZA==", Harness.eval("(base64-encode \"h\u00e9llo w\u00f6rld\")"));
        assertEquals("h\u00e9llo w\u00f6rld", Harness.eval("(base64-decode (base64-encode \"h\u00e9llo w\u00f6rld\"))"));
        // A newline inside the input is skipped when decoding.
        assertEquals("hi", Harness.eval("(base64-decode \"aG\nk=\")"), "whitespace skipped");
        // A character outside the base64 alphabet raises a LispException.
        LispException e = assertThrows(LispException.class, () -> Harness.eval("(base64-decode \"a*b=\")"));
        assertTrue(e.getMessage().contains("Invalid base64 character"), e.getMessage());
    }

    /** MicroEmulator refuses alarms and keeps no push registrations: the code's handling of that runs. */
    @Test
    void alarmAndAutostartThroughPushRegistry() throws Exception {
        Harness.start();
        // The emulator refuses alarms, and the function returns nil.
        assertNull(Harness.eval("(register-alarm (+ (time) 60))"), "refused alarm answers nil");
        assertEquals(Boolean.TRUE, Harness.eval("(register-autostart t)"));
        assertNull(Harness.eval("(autostart-p)"));
        assertNull(Harness.eval("(register-autostart nil)"));
    }

    @Test
    void sendSms() throws Exception {
        Harness.start();
        // The count is taken first so the check reads only the message this test sends.
        int n = org.microemu.cldc.sms.Connection.sent.size();
        assertNull(Harness.eval("(send-sms \"+5550000\" \"hi there\")"));
        assertEquals("+5550000 hi there", org.microemu.cldc.sms.Connection.sent.elementAt(n));
    }
}
