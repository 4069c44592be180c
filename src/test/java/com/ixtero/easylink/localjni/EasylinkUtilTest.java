/*
 * Tests device discovery, the device list, control commands, smart config and other device calls,
 * all against device processes on the loopback address. Each test starts the stack in the setup
 * and stops it in the teardown. The device and status callbacks registered in the setup turn every
 * event into a line of text on one of two queues. Tests read those queues through next, which
 * waits a bounded time, so a missing event fails the test instead of hanging it.
 */
package com.ixtero.easylink.localjni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// the library's jobs through the native stand-in and stand-in appliances (stubs/device.py) on 127.0.0.1
@RunWith(RobolectricTestRunner.class)
public class EasylinkUtilTest {
	/**
	 * Device processes started by this test, killed in the teardown.
	 */
	private final List<Process> devices = new ArrayList<>();
	private final BlockingQueue<String> devs = new LinkedBlockingQueue<>();
	private final BlockingQueue<String> statuses = new LinkedBlockingQueue<>();
	/**
	 * Each entry is the action code, then DID and CInfo, or the word null when no WiFiInfo comes;
	 * e.g. an update with action 0 for a WiFiInfo built from "A" gives "0 A null".
	 */
	private final DevCallBack devCb = (act, wifi) -> devs.add(act + " " + (wifi == null ? null : wifi.DID + " " + wifi.CInfo));

	@Before
	public void start() {
		EasylinkUtil.easylink_registerDevCallback(devCb);
		// The JSON comes last so that split(" ", 5) keeps any spaces inside it.
		WiFiManager.setStatusCb((seq, errcode, did, devId, json) -> statuses.add(seq + " " + errcode + " " + did + " " + devId + " " + json));
		assertEquals(0, EasylinkUtil.easylink_StartStatck("127.0.0.1"));
	}

	@After
	public void stop() throws InterruptedException {
		EasylinkUtil.easylink_StopStatck();
		EasylinkUtil.easylink_deRegisterDevCallback(devCb);
		WiFiManager.setStatusCb(null);
		// waitFor makes each process exit before the next test starts.
		for (Process p : devices) {
			p.destroy();
			p.waitFor();
		}
	}

	// DID HTYPE DEVTYPE PORT [SSID]
	private void device(String args) throws Exception {
		// The arguments are split on single spaces, so no argument may contain one.
		devices.add(new ProcessBuilder(("python3 stubs/device.py 127.0.0.1 " + args).split(" ")).inheritIO().start());
	}

	private static String next(BlockingQueue<String> queue) throws InterruptedException {
		// Returns null after ten seconds, which makes the caller's assert fail.
		return queue.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void callbackRegisteredTwiceIsCalledOnceAndNotAfterDeregistering() {
		// The callback is now registered twice, yet the update below must add only one entry.
		EasylinkUtil.easylink_registerDevCallback(devCb);
		WiFiManager.update("A", 0, new WiFiInfo("A", 1, 1));
		EasylinkUtil.easylink_deRegisterDevCallback(devCb);
		// This removal comes after deregistering, so it must add nothing to the queue.
		WiFiManager.update("A", 2, null);
		assertEquals(List.of("0 A null"), new ArrayList<>(devs));
	}

	@Test
	public void jsonParseReadsTheDeviceAndNeedsADid() {
		WiFiInfo info = WiFiInfo.jsonParse("{\"DID\":\"D1\",\"HType\":254,\"devList\":[{\"devId\":\"s1\",\"DevType\":9,\"DState\":1}]}");
		assertEquals("D1", info.DID);
		assertEquals(254, info.HType);
		assertEquals("[devId-s1,Barcode-null,DevType: 9,DState: 1]", info.devList.toString());
		// Without a DID, jsonParse returns null.
		assertNull(WiFiInfo.jsonParse("{\"HType\":1,\"devList\":[]}"));
	}

	@Test
	public void updateAddsReplacesAndRemoves() {
		WiFiManager.update("A", 0, new WiFiInfo("A", 1, 1));
		// Same DID, so the entry is replaced: the list keeps one entry and the callback gets
		// action 1.
		WiFiManager.update("A", 0, new WiFiInfo("A", 1, 2));
		assertEquals(1, WiFiManager.getList().size());
		WiFiManager.update("A", 2, null);
		WiFiManager.update("B", 2, null);
		// Two removals but only one "2 null" entry is expected.
		assertEquals(List.of("0 A null", "1 A null", "2 null"), new ArrayList<>(devs));
		assertFalse(WiFiManager.check("A"));
	}

	@Test
	public void demoDevIsTheGateway() {
		assertNull(WiFiManager.getGateway());
		WiFiManager.demoDev();
		// demoDev installs a fixed entry whose DID becomes the gateway.
		assertEquals("86100c00a0050010000000054d101a7b", WiFiManager.getGateway());
	}

	@Test
	public void devNameByType() {
		DevInfo dev = new DevInfo("d", null, null, 1, 0, 0);
		assertEquals("Cond", dev.getDevName(1));
		assertEquals("fridge", dev.getDevName(2));
		assertEquals("Wash", dev.getDevName(9));
		// A type with no name gives an empty string.
		assertEquals("", dev.getDevName(5));
	}

	@Test
	public void discoversDevicesAndTheGateway() throws Exception {
		device("GW1 254 152 57001 home");
		device("AC1 1 1 57002 home");
		// Compared as sets because the two devices may be found in either order.
		assertEquals(Set.of("0 GW1 home", "0 AC1 home"), Set.of(next(devs), next(devs)));
		assertEquals(2, WiFiManager.getList().size());
		assertTrue(WiFiManager.check("GW1") && WiFiManager.check("AC1"));
		// The device started with HType 254 is the one reported as gateway.
		assertEquals("GW1", WiFiManager.getGateway());
	}

	@Test
	public void stopEndsCommandsAndStartWorksAgain() throws Exception {
		device("AC1 1 1 57003 home");
		assertEquals("0 AC1 home", next(devs));
		assertEquals(0, EasylinkUtil.easylink_StopStatck());
		// Once stopped, commands and a second stop return -1. A start while already running also
		// returns -1.
		assertEquals(-1, EasylinkUtil.easylink_controlDevice("AC1", "devAC1", "{}"));
		assertEquals(-1, EasylinkUtil.easylink_StopStatck());
		assertEquals(0, EasylinkUtil.easylink_StartStatck("127.0.0.1"));
		assertEquals(-1, EasylinkUtil.easylink_StartStatck("127.0.0.1"));
	}

	@Test
	public void controlAnswerReachesTheStatusCallBack() throws Exception {
		device("AC1 1 1 57004 home");
		assertEquals("0 AC1 home", next(devs));
		// A positive return is the sequence number that the status callback echoes first.
		int seq = EasylinkUtil.easylink_controlDevice("AC1", "devAC1", "{\"temp\":26}");
		assertTrue(seq > 0);
		String[] status = next(statuses).split(" ", 5);
		assertEquals(List.of(seq + "", "0", "AC1", "devAC1"), List.of(status).subList(0, 4));
		assertEquals(26, new JSONObject(status[4]).getInt("temp"));
		// An unknown DID is refused with -1.
		assertEquals(-1, EasylinkUtil.easylink_controlDevice("NONE", "devAC1", "{}"));
	}

	@Test
	public void smartConfigPutsADeviceOnTheWiFi() throws Exception {
		EasylinkUtil.easylink_StopStatck();
		// Smart config needs a running stack.
		assertEquals(-1, EasylinkUtil.easylink_StartDeviceSmartConfig("home", 4, "secret", 6));
		assertEquals(0, EasylinkUtil.easylink_StartStatck("127.0.0.1"));
		device("WA1 9 9 57005");
		// Only the given length of 4 is used, so "home-5G" becomes "home", as the device then
		// reports.
		assertEquals(0, EasylinkUtil.easylink_StartDeviceSmartConfig("home-5G", 4, "secret", 6));
		assertEquals("0 WA1 home", next(devs));
		assertEquals(0, EasylinkUtil.easylink_StopDeviceSmart());
		// A second stop with no smart config running returns -1.
		assertEquals(-1, EasylinkUtil.easylink_StopDeviceSmart());
	}

	@Test
	public void unconfiguredDeviceLeavesAndWaitsForSmartConfig() throws Exception {
		device("FR1 2 2 57006 home");
		assertEquals("0 FR1 home", next(devs));
		int seq = EasylinkUtil.easylink_setDeviceToUnconfiged("FR1");
		// The unconfig answer comes first, then the device's removal.
		assertTrue(next(statuses).startsWith(seq + " 0 FR1 "));
		assertEquals("2 null", next(devs));
		assertFalse(WiFiManager.check("FR1"));
		// With lengths 6 and 2, the whole "office" and "pw" are used.
		EasylinkUtil.easylink_StartDeviceSmartConfig("office", 6, "pw", 2);
		assertEquals("0 FR1 office", next(devs));
	}

	@Test
	public void otherDeviceCallsAnswerAndResearchReportsAgain() throws Exception {
		device("GW1 254 152 57007 home");
		assertEquals("0 GW1 home", next(devs));
		// Expected log line: the getData return value joined with its arguments.
		String data = "dataCb-" + HiConnect.getData("GW1", "devGW1", "{}") + ",GW1,devGW1,{}";
		int seq = HiConnect.updateHost("GW1", "localhost", 8080);
		String[] status = next(statuses).split(" ", 5);
		// the device answers in order: the data answer is logged before the status comes
		assertTrue(ShadowLog.getLogsForTag("Hi-App-JniCallBack").stream().anyMatch(l -> l.msg.equals(data)));
		// updateHost's host and port come back as a JSON array of strings.
		assertEquals(seq + " [\"localhost\",\"8080\"]", status[0] + " " + new JSONObject(status[4]).get("updateHost"));
		assertEquals(0, HiConnect.research());
		// research makes the known device report again, this time with action 1.
		assertEquals("1 GW1 home", next(devs));
	}
}
