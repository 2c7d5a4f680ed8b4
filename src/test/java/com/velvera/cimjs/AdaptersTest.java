package com.velvera.cimjs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvera.standin.Servers;
import com.velvera.standin.WebClient;
import com.vmware.vise.data.query.ResultSet;

/** Each adapter as the Web Client makes and asks it, against the vCenter and CIM server stand-ins on loopback. */
class AdaptersTest {
	/**
	 * Used both as the Web Client's server GUID and as the suffix of every host reference, so the
	 * references carry the same GUID as the Web Client's server.
	 */
	private static final String GUID = "6d3a2c52-3c17-4b6a-9d7e-2f8a8b8f0c11";
	/**
	 * The same value is set as the vCenter session and as the Web Client's session cookie.
	 */
	private static final String SESSION = "52d8a1f3-test";
	private static final String[] PROPERTIES = { "smc:pmbusData", "smc:sensorsData", "smc:retrieveAllData" };
	/**
	 * Holds two SMC_PMBus instances: the first is full, the second has only a ModuleID.
	 * ElementName appears in neither expected group.
	 */
	private static final String POWER_SUPPLIES = """
			[SMC_PMBus]
			SMC_PMBus_StatusStr=OK
			SMC_PMBus_InputVoltage=230 V
			SMC_PMBus_InputCurrent=0.8 A
			SMC_PMBus_MainOutputVoltage=12 V
			SMC_PMBus_MainOutputCurrent=14 A
			SMC_PMBus_Temperature1=31 C
			SMC_PMBus_Temperature2=38 C
			SMC_PMBus_Fan1=4064 RPM
			SMC_PMBus_Fan2=0 RPM
			SMC_PMBus_MainOutputPower=176 W
			SMC_PMBus_InputPower=198 W
			SMC_PMBus_PMBusRevision=0x22
			SMC_PMBus_PWS_SerialNumber=P1K6
			SMC_PMBus_PWS_ModuleNumber=PWS-1K62A
			SMC_PMBus_PWS_Revision=1.2
			SMC_PMBus_ModuleID=PWS-1K62A-1R-ADR:78-R1.2
			SMC_PMBus_Vendor=SMC
			ElementName=PS1
			[SMC_PMBus]
			SMC_PMBus_ModuleID=PWS-1K62A-1R-ADR:7A-R1.2
			""";
	/**
	 * Expected PMBus group for POWER_SUPPLIES. Index 15, Slave Address, takes the two digits after
	 * ADR: in ModuleID, so ADR:78 gives 0x78. The Vendor value SMC comes out with an empty
	 * property name at index 0. The second supply, whose only property is ModuleID, yields just
	 * its slave address, 0x7A.
	 */
	private static final String PMBUS = "<Group name=\"PMBus\">" + pmbus(1, 0, "Status", "OK")
			+ pmbus(1, 1, "Input Voltage", "230 V") + pmbus(1, 2, "Input Current", "0.8 A")
			+ pmbus(1, 3, "Main Output Voltage", "12 V") + pmbus(1, 4, "Main Output Current", "14 A")
			+ pmbus(1, 5, "Temperature 1", "31 C") + pmbus(1, 6, "Temperature 2", "38 C") + pmbus(1, 7, "Fan1", "4064 RPM")
			+ pmbus(1, 8, "Fan2", "0 RPM") + pmbus(1, 9, "Main Output Power", "176 W") + pmbus(1, 10, "Input Power", "198 W")
			+ pmbus(1, 11, "PMBus Revision", "0x22") + pmbus(1, 12, "PWS Serial Number", "P1K6")
			+ pmbus(1, 13, "PWS ModuleNumber", "PWS-1K62A") + pmbus(1, 14, "PWS Revision", "1.2")
			+ pmbus(1, 15, "Slave Address", "0x78") + pmbus(1, 0, "", "SMC") + pmbus(2, 15, "Slave Address", "0x7A") + "</Group>";
	/**
	 * Static, so JUnit creates it before startStandIns resolves smc.txt inside it.
	 */
	@TempDir
	static Path dir;
	private static Properties settings = new Properties();
	private static Servers servers;

	@BeforeAll
	static void startStandIns() throws Exception {
		// Binding port 0 picks a free port; the socket closes at the end of the try so the vCenter
		// endpoint can publish on that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			settings.setProperty("vcenter.url", "http://127.0.0.1:" + socket.getLocalPort() + "/sdk");
		}
		settings.setProperty("vcenter.session", SESSION);
		// host-1 maps to the same address as cim.address, and host-2 to a different one, which the
		// multi-host tests rely on.
		settings.setProperty("host.host-1", "127.0.0.5");
		settings.setProperty("host.host-2", "127.0.0.6");
		settings.setProperty("cim.address", "127.0.0.5");
		settings.setProperty("cim.dataFile", dir.resolve("smc.txt").toString());
		settings.setProperty("webclient.serverGuid", GUID);
		settings.setProperty("webclient.sessionCookie", SESSION);
		// Built only after every setting is in place, since the Servers constructor reads them all
		// at once.
		servers = new Servers(settings);
	}

	@AfterAll
	static void stopStandIns() {
		servers.stop();
	}

	/**
	 * assertEquals compares whole strings, so attribute order and spelling here must match the
	 * adapter's output exactly.
	 */
	private static String pmbus(int powerSupply, int index, String property, String value) {
		return "<pmbus id=\"PS " + powerSupply + "\" index=\"" + index + "\" properity=\"" + property + "\" value=\"" + value + "\"/>";
	}

	/** Serves the data, then has a new Web Client ask the adapter that provides the property for the hosts. */
	private static ResultSet request(String data, String property, String... hosts) throws Exception {
		// Written before the Web Client is made, so the request sees this test's data and not a
		// previous test's.
		Files.writeString(dir.resolve("smc.txt"), data);
		WebClient webClient = new WebClient(settings);
		try {
			Object[] references = new Object[hosts.length];
			for (int i = 0; i < hosts.length; i++) {
				references[i] = reference(hosts[i]);
			}
			// One call covers every host; each host's item, if any, appears in the returned
			// ResultSet.
			return webClient.getProperties(property, references);
		} finally {
			// Runs even when getProperties throws.
			webClient.close();
		}
	}

	private static String reference(String host) {
		return "urn:vmomi:HostSystem:" + host + ":" + GUID;
	}

	/**
	 * Takes the first property of the given item and casts its value to SmcData.
	 */
	private static SmcData answer(ResultSet result, int item) {
		return (SmcData) result.items[item].properties[0].value;
	}

	private static SmcData ask(String data, String property) throws Exception {
		ResultSet result = request(data, property, "host-1");
		// A single host must give exactly one item, named after the property asked for.
		assertEquals(1, result.items.length);
		assertEquals(property, result.items[0].properties[0].propertyName);
		return answer(result, 0);
	}

	@Test
	void pmbusDataMapsEachPropertyOfEachPowerSupply() throws Exception {
		SmcData answer = ask(POWER_SUPPLIES, "smc:pmbusData");
		assertEquals(PMBUS, answer.PMBus);
		// pmbusData fills only PMBus and leaves Sensors null. That differs from retrieveAllData,
		// which sets empty groups to "".
		assertNull(answer.Sensors);
	}

	@Test
	void sensorsDataHoldsEachSensorPropertyAndThePowerSupplies() throws Exception {
		SmcData answer = ask("""
				[SMC_Sensors]
				SMC_SensorName=CPU1 Temp
				SMC_SensorReading=46
				InstanceID=1
				[SMC_Sensors]
				SMC_SensorName=FAN1
				""" + POWER_SUPPLIES, "smc:sensorsData");
		// sensorsData gives each property its own sensor element, in file order across instances.
		// InstanceID is left out, and the power supplies are added as the PMBus group.
		assertEquals("<Group name=\"Sensors\"><sensor properity=\"SMC_SensorName\" value=\"CPU1 Temp\"/>"
				+ "<sensor properity=\"SMC_SensorReading\" value=\"46\"/><sensor properity=\"SMC_SensorName\" value=\"FAN1\"/></Group>",
				answer.Sensors);
		assertEquals(PMBUS, answer.PMBus);
	}

	@Test
	void retrieveAllDataHoldsTheNineGroups() throws Exception {
		SmcData answer = ask("""
				[SMC_Sensors]
				SMC_SensorName=CPU1 Temp
				SMC_SensorTypeName=Temperature
				InstanceID=1
				[SMC_FRU]
				SMC_FRU_BoardMfg=Supermicro
				InstanceID=1
				[SMC_LAN]
				SMC_LAN_MACAddress=3c:ec:ef:6a:10:2e
				InstanceID=1
				[SMC_SELInfo]
				SMC_SELInfo_Entries=1
				InstanceID=1
				[SMC_SELList]
				SMC_SEL_Description=AC lost
				InstanceID=1
				[SMC_NM]
				SMC_NM_CurrentPower=183 W
				InstanceID=1
				[SMC_TPInfo]
				SMC_TPInfo_Enabled=Enabled
				InstanceID=1
				[SMC_TPList]
				SMC_TPList_Severity=Critical
				InstanceID=1
				""" + POWER_SUPPLIES, "smc:retrieveAllData");
		// retrieveAllData turns each instance into one element whose attributes are its
		// properties, again without InstanceID.
		assertEquals("<Group name=\"Sensors\"><sensorInfo SMC_SensorName=\"CPU1 Temp\" SMC_SensorTypeName=\"Temperature\"/></Group>",
				answer.Sensors);
		assertEquals(PMBUS, answer.PMBus);
		assertEquals("<Group name=\"FRU\"><fruList SMC_FRU_BoardMfg=\"Supermicro\"/></Group>", answer.FRU);
		assertEquals("<Group name=\"LAN\"><lanInfo SMC_LAN_MACAddress=\"3c:ec:ef:6a:10:2e\"/></Group>", answer.LAN);
		assertEquals("<Group name=\"SELInfo\"><selInfo SMC_SELInfo_Entries=\"1\"/></Group>", answer.SELInfo);
		assertEquals("<Group name=\"SELList\"><selList SMC_SEL_Description=\"AC lost\"/></Group>", answer.SELList);
		assertEquals("<Group name=\"NM\"><nmInfo SMC_NM_CurrentPower=\"183 W\"/></Group>", answer.NM);
		assertEquals("<Group name=\"TPInfo\"><tpInfo SMC_TPInfo_Enabled=\"Enabled\"/></Group>", answer.TPInfo);
		assertEquals("<Group name=\"TPList\"><tpList SMC_TPList_Severity=\"Critical\"/></Group>", answer.TPList);
	}

	@Test
	void sensorsAreGroupedByTypeInFirstSeenOrder() throws Exception {
		SmcData answer = ask("""
				[SMC_Sensors]
				SMC_SensorName=CPU1 Temp
				SMC_SensorTypeName=Temperature
				[SMC_Sensors]
				SMC_SensorName=FAN1
				SMC_SensorTypeName=Fan
				[SMC_Sensors]
				SMC_SensorName=System Temp
				SMC_SensorTypeName=Temperature
				[SMC_Sensors]
				SMC_SensorName=12V
				SMC_SensorTypeName=Voltage
				[SMC_Sensors]
				SMC_SensorName=FAN2
				SMC_SensorTypeName=Fan
				""", "smc:retrieveAllData");
		// Sensors are grouped by SMC_SensorTypeName, types in first-seen order (Temperature, Fan,
		// Voltage), and kept in file order within a type.
		assertEquals("<Group name=\"Sensors\">"
				+ "<sensorInfo SMC_SensorName=\"CPU1 Temp\" SMC_SensorTypeName=\"Temperature\"/>"
				+ "<sensorInfo SMC_SensorName=\"System Temp\" SMC_SensorTypeName=\"Temperature\"/>"
				+ "<sensorInfo SMC_SensorName=\"FAN1\" SMC_SensorTypeName=\"Fan\"/>"
				+ "<sensorInfo SMC_SensorName=\"FAN2\" SMC_SensorTypeName=\"Fan\"/>"
				+ "<sensorInfo SMC_SensorName=\"12V\" SMC_SensorTypeName=\"Voltage\"/></Group>", answer.Sensors);
	}

	@Test
	void infoGroupsTakeTheFirstInstanceAndListsEveryInstance() throws Exception {
		StringBuilder data = new StringBuilder();
		// Each entry holds the class name with its closing bracket and then a property name.
		for (String entry : new String[] { "SMC_FRU]\nSMC_FRU_BoardMfg", "SMC_LAN]\nSMC_LAN_VLANID", "SMC_SELInfo]\nSMC_SELInfo_Entries",
				"SMC_NM]\nSMC_NM_Version", "SMC_TPInfo]\nSMC_TPInfo_Enabled", "SMC_SELList]\nSMC_SEL_ID", "SMC_TPList]\nSMC_TPList_Index" }) {
			// Each entry yields two instances, for example [SMC_FRU], SMC_FRU_BoardMfg=1, then
			// [SMC_FRU], SMC_FRU_BoardMfg=2.
			data.append('[').append(entry).append("=1\n[").append(entry).append("=2\n");
		}
		SmcData answer = ask(data.toString(), "smc:retrieveAllData");
		// The five info groups keep only the first instance, value 1.
		assertEquals("<Group name=\"FRU\"><fruList SMC_FRU_BoardMfg=\"1\"/></Group>", answer.FRU);
		assertEquals("<Group name=\"LAN\"><lanInfo SMC_LAN_VLANID=\"1\"/></Group>", answer.LAN);
		assertEquals("<Group name=\"SELInfo\"><selInfo SMC_SELInfo_Entries=\"1\"/></Group>", answer.SELInfo);
		assertEquals("<Group name=\"NM\"><nmInfo SMC_NM_Version=\"1\"/></Group>", answer.NM);
		assertEquals("<Group name=\"TPInfo\"><tpInfo SMC_TPInfo_Enabled=\"1\"/></Group>", answer.TPInfo);
		// The two list groups keep both instances in order.
		assertEquals("<Group name=\"SELList\"><selList SMC_SEL_ID=\"1\"/><selList SMC_SEL_ID=\"2\"/></Group>", answer.SELList);
		assertEquals("<Group name=\"TPList\"><tpList SMC_TPList_Index=\"1\"/><tpList SMC_TPList_Index=\"2\"/></Group>", answer.TPList);
	}

	@Test
	void aBlankFruValueBecomesNA() throws Exception {
		SmcData answer = ask("""
				[SMC_FRU]
				SMC_FRU_BoardMfg=Supermicro
				SMC_FRU_ProductAssetTag=
				""", "smc:retrieveAllData");
		// The empty SMC_FRU_ProductAssetTag value is expected as NA, while the filled value passes
		// through.
		assertEquals("<Group name=\"FRU\"><fruList SMC_FRU_BoardMfg=\"Supermicro\" SMC_FRU_ProductAssetTag=\"NA\"/></Group>",
				answer.FRU);
	}

	@Test
	void aClassWithNoInstancesLeavesItsFieldEmpty() throws Exception {
		SmcData answer = ask("[SMC_NM]\nSMC_NM_Version=NM 5.0\n", "smc:retrieveAllData");
		assertEquals("<Group name=\"NM\"><nmInfo SMC_NM_Version=\"NM 5.0\"/></Group>", answer.NM);
		// Every class absent from the data must give "" under retrieveAllData, not null.
		for (String group : new String[] { answer.Sensors, answer.PMBus, answer.FRU, answer.LAN, answer.SELInfo,
				answer.SELList, answer.TPInfo, answer.TPList }) {
			assertEquals("", group);
		}
	}

	@Test
	void eachHostGetsItsOwnItemAndAHostVCenterOrItsCimServerFailsGetsNone() throws Exception {
		for (String property : PROPERTIES) {
			// host-9 has no host. setting, and host-2's address differs from cim.address, so of
			// the three only host-1 may come back.
			ResultSet result = request(POWER_SUPPLIES, property, "host-1", "host-9", "host-2");
			assertEquals(1, result.items.length, property);
			// The item keeps the reference string the request sent for host-1.
			assertEquals(reference("host-1"), result.items[0].resourceObject);
			assertEquals(PMBUS, answer(result, 0).PMBus, property);
		}
	}

	@Test
	void twoRequestsAtOnceEachGetTheirOwnHost() throws Exception {
		Files.writeString(dir.resolve("smc.txt"), POWER_SUPPLIES);
		// One Web Client and one data file serve both threads, so the requests differ only in
		// host.
		WebClient webClient = new WebClient(settings);
		ExecutorService threads = Executors.newFixedThreadPool(2);
		try {
			for (String property : PROPERTIES) {
				// Both requests are submitted before either result is read, so they can run at the
				// same time.
				Future<ResultSet> served = threads.submit(() -> webClient.getProperties(property, reference("host-1")));
				Future<ResultSet> unanswered = threads.submit(() -> webClient.getProperties(property, reference("host-2")));
				assertEquals(PMBUS, answer(served.get(), 0).PMBus, property);
				// The host without data gives an empty items array, not a missing one, and must
				// not receive host-1's answer.
				assertEquals(0, unanswered.get().items.length, property);
			}
		} finally {
			// Shutdown comes before close, and both run even when an assertion fails.
			threads.shutdown();
			webClient.close();
		}
	}
}
