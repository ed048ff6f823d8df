/*
 * Checks the JSON strings that Client returns, using a fresh temporary folder per test that holds
 * a.txt (three bytes), an empty folder sub and an empty README. setUp sends System.out into a
 * buffer so the applet lifecycle's printed answers can be read back, and restoreOut puts the real
 * stream back after each test. Answers are parsed with Gson, and entry finds a listed item by its
 * name.
 */
package components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientTest {
	/**
	 * Day and month names follow the default locale, so expected strings are formatted here with
	 * that same locale to match the client's output.
	 */
	private static final String DATE_PATTERN = "EEE MMM dd HH:mm:ss yyyy";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Captured when the test instance is built, before setUp replaces System.out, so restoreOut
	 * can reinstate the real stream.
	 */
	private final PrintStream stdout = System.out;
	private Client client;
	private File folder;

	@Before
	public void setUp() throws Exception {
		// Autoflush and UTF-8 keep the buffer current and readable with out.toString("UTF-8").
		System.setOut(new PrintStream(out, true, "UTF-8"));
		folder = tmp.getRoot();
		Files.write(new File(folder, "a.txt").toPath(), "hi\n".getBytes("UTF-8"));
		new File(folder, "sub").mkdir();
		new File(folder, "README").createNewFile();
		client = new Client();
		client.targetPath = folder.getPath();
	}

	@After
	public void restoreOut() {
		System.setOut(stdout);
	}

	/**
	 * Fails with a Gson exception when an answer is not a JSON object, which fails the test.
	 */
	private static JsonObject json(String answer) {
		return JsonParser.parseString(answer).getAsJsonObject();
	}

	/**
	 * Returns null when no item has the name, which lets a test prove that an entry was left out.
	 */
	private static JsonObject entry(JsonArray list, String name) {
		for (JsonElement e : list)
			if (e.getAsJsonObject().get("name").getAsString().equals(name))
				return e.getAsJsonObject();
		return null;
	}

	@Test
	public void lifecycleRunsClientsOwnSteps() throws Exception {
		// A client with no targetPath set must print a fault with code 110 when started.
		Applet applet = new Client();
		applet.init();
		applet.start();
		assertTrue(out.toString("UTF-8").contains("\"success\":false,\"error_code\":\"110\""));
		// The client from setUp lists the temporary folder when started, so a.txt shows up in the
		// printed output.
		applet = client;
		applet.start();
		applet.stop();
		applet.destroy();
		String printed = out.toString("UTF-8");
		assertTrue(printed.contains("initializing ..."));
		assertTrue(printed.contains("\"name\":\"a.txt\""));
		assertTrue(printed.contains("stoping..."));
		assertTrue(printed.contains("preparing for unloading..."));
	}

	@Test
	public void diskListHoldsEveryRoot() {
		JsonObject answer = json(client.getDiskList());
		assertTrue(answer.get("success").getAsBoolean());
		Set<String> paths = new HashSet<String>();
		for (JsonElement disk : answer.getAsJsonArray("disks"))
			paths.add(disk.getAsJsonObject().get("path").getAsString());
		// Each root must be present, though the list may hold more.
		for (File root : File.listRoots())
			assertTrue(paths.contains(root.getAbsolutePath()));
	}

	@Test
	public void fileListDescribesEachVisibleEntry() throws Exception {
		new File(folder, ".hid").createNewFile();
		File file = new File(folder, "a.txt");
		// an afternoon time, which a 12-hour field would show as the morning's
		Calendar afternoon = Calendar.getInstance();
		afternoon.set(Calendar.HOUR_OF_DAY, 15);
		assertTrue(file.setLastModified(afternoon.getTimeInMillis()));
		JsonObject answer = json(client.getFileList());
		assertTrue(answer.get("success").getAsBoolean());
		// All counts the four entries including the hidden one, while datas keeps only the three
		// visible ones.
		assertEquals(4, answer.get("All").getAsInt());
		JsonArray datas = answer.getAsJsonArray("datas");
		assertEquals(3, datas.size());
		assertNull(entry(datas, ".hid"));
		JsonObject a = entry(datas, "a.txt");
		assertEquals("txt", a.get("type").getAsString());
		assertEquals(0, a.get("folder").getAsInt());
		// "hi\n" is three bytes.
		assertEquals(3, a.get("filesize").getAsLong());
		assertEquals(new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(new Date(file.lastModified())), a.get("last").getAsString());
		assertEquals("rw", a.get("permission").getAsString());
		JsonObject sub = entry(datas, "sub");
		assertEquals("dir", sub.get("type").getAsString());
		assertEquals(1, sub.get("folder").getAsInt());
		assertEquals("unknown", entry(datas, "README").get("type").getAsString());
	}

	@Test
	public void fileListPagesWithStartIndexAndLimit() {
		client.startIndex = 1;
		client.limit = 1;
		JsonObject answer = json(client.getFileList());
		// With startIndex 1 and limit 1, Total is still every visible entry, but only one item
		// comes back.
		assertEquals(3, answer.get("Total").getAsInt());
		JsonArray datas = answer.getAsJsonArray("datas");
		assertEquals(1, datas.size());
		// The page follows the order that File.list gives, so item 1 is the second name listed
		// there; no hidden file exists in this test, so the indexes line up.
		assertEquals(folder.list()[1], datas.get(0).getAsJsonObject().get("name").getAsString());
	}

	@Test
	public void dirListHoldsFoldersOnly() {
		JsonArray dirs = json(client.getDirList()).getAsJsonArray("local_folders");
		assertEquals(1, dirs.size());
		JsonObject sub = dirs.get(0).getAsJsonObject();
		assertEquals("sub", sub.get("name").getAsString());
		assertEquals(new File(folder, "sub").getAbsolutePath(), sub.get("path").getAsString());
		// Both cls and type are 2 for a folder entry.
		assertEquals(2, sub.get("cls").getAsInt());
		assertEquals(2, sub.get("type").getAsInt());
	}

	@Test
	public void missingFolderAnswersFault() {
		client.targetPath = new File(folder, "gone").getPath();
		// Listing files and listing folders must both answer the same 110 fault for a folder that
		// does not exist.
		for (String answer : new String[] { client.getFileList(), client.getDirList() }) {
			JsonObject fault = json(answer);
			assertFalse(fault.get("success").getAsBoolean());
			assertEquals("110", fault.get("error_code").getAsString());
		}
	}

	@Test
	public void createTimeIsReadFromDir() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
		// The answer matches today's date at 00:00:00, so only the day of the file's creation is
		// compared.
		assertEquals(sdf.format(today.getTime()), client.getFileCreateTime(new File(folder, "a.txt")));
		String missing = client.getFileCreateTime(new File(folder, "gone.txt"));
		// A missing file must not yield a parseable date; the expected ParseException is caught
		// and the test passes.
		try {
			sdf.parse(missing);
			fail("a date came back for a missing file: " + missing);
		} catch (ParseException e) {
		}
	}
}
