/*
 * Tests an input-method word service against a real SQLite file built per test from the packaged
 * schema. Each test seeds rows with word, builds the service with start, calls its public methods
 * through ServiceMessage objects whose replies land in the replies list, then checks the reply
 * JSON or reads rows back with row. A test's database file lives under the temporary folder and is
 * recreated before every test.
 */
package com.renrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.palm.luna.service.ServiceMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JustInputServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Connection opened in makeDatabase for seeding and inspecting the same file the service is
	 * pointed at.
	 */
	private Connection db;
	/**
	 * Collects each reply string in arrival order; reply consumes them from the front.
	 */
	private final List<String> replies = new ArrayList<>();

	// A fresh database from the shipped schema, its sample words taken out, and the service pointed at it.
	@Before
	public void makeDatabase() throws Exception {
		File file = new File(folder.getRoot(), "words.db");
		// The dbFile system property carries this test's file path and is set before any service
		// is built.
		System.setProperty("dbFile", file.getAbsolutePath());
		db = DriverManager.getConnection("jdbc:sqlite:" + file);
		// The whole of schema.sql is run through one executeUpdate call.
		byte[] schema = getClass().getResourceAsStream("/schema.sql").readAllBytes();
		db.createStatement().executeUpdate(new String(schema, StandardCharsets.UTF_8));
		db.createStatement().executeUpdate("delete from words");
	}

	/**
	 * The saved studyMode is written before the constructor runs, which is the order
	 * startReadsSavedStudyMode depends on.
	 */
	private JustInputService start(String savedStudyMode) throws Exception {
		PreparedStatement stmt = db.prepareStatement("update config set value = ? where field = 'studyMode'");
		stmt.setString(1, savedStudyMode);
		stmt.executeUpdate();
		return new JustInputService();
	}

	/**
	 * Keys fill key through key5 in order, and columns past the given keys are null. Score and
	 * user_define always start at 0.
	 */
	private void word(String value, int rank, String... keys) throws Exception {
		PreparedStatement stmt = db.prepareStatement("insert into words(value, key, key1, key2, key3, key4, key5, rank, score, user_define) values (?, ?, ?, ?, ?, ?, ?, ?, 0, 0)");
		stmt.setString(1, value);
		for (int i = 0; i < 6; i++) {
			stmt.setString(i + 2, i < keys.length ? keys[i] : null);
		}
		stmt.setInt(8, rank);
		stmt.executeUpdate();
	}

	private ServiceMessage message(String payload) {
		// Any respond call on this message appends to replies, so a test never needs a real bus.
		return new ServiceMessage(new JSONObject(payload), replies::add);
	}

	private JSONObject reply() {
		// Removes the oldest reply, which throws if the service sent none.
		return new JSONObject(replies.remove(0));
	}

	/**
	 * Every key in the query shares the same full flag, and exactly one reply is consumed per
	 * call.
	 */
	private JSONObject get(JustInputService service, boolean isWb, int offset, String full, String... keys) throws Exception {
		JSONArray query = new JSONArray();
		for (String key : keys) {
			query.put(new JSONObject().put("q", key).put("full", full));
		}
		service.get(message(new JSONObject().put("query", query).put("offset", offset).put("isWb", isWb).toString()));
		return reply();
	}

	/**
	 * Returns the nine columns joined by commas, with SQL nulls shown as "null". It returns null
	 * when no row has this value.
	 */
	private String row(String value) throws Exception {
		PreparedStatement stmt = db.prepareStatement("select key, key1, key2, key3, key4, key5, rank, score, user_define from words where value = ?");
		stmt.setString(1, value);
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next()) {
				return null;
			}
			List<String> columns = new ArrayList<>();
			for (int i = 1; i <= 9; i++) {
				columns.add(rs.getString(i));
			}
			return String.join(",", columns);
		}
	}

	@Test
	public void startReadsSavedStudyMode() throws Exception {
		assertTrue(get(start("true"), false, 0, "false", "a").getBoolean("studyMode"));
		assertFalse(get(start("false"), false, 0, "false", "a").getBoolean("studyMode"));
	}

	@Test
	public void getReturnsCandidatesForPartialKeyWithCount() throws Exception {
		word("中", 9, "zhong");
		word("张", 5, "zhang");
		word("字", 7, "zi");
		// "zh" is a prefix of zhong and zhang but not zi, and the higher rank 9 comes before 5.
		// The count comes back as a string.
		JSONObject reply = get(start("false"), false, 0, "false", "zh");
		assertEquals("[\"中\",\"张\"]", reply.getJSONArray("words").toString());
		assertEquals("2", reply.getString("count"));
		assertFalse(reply.getBoolean("studyMode"));
	}

	@Test
	public void putLearnsNewPhraseWithKeysOfItsPartsInStudyMode() throws Exception {
		word("中国", 9, "zhong", "guo");
		word("人", 9, "ren");
		start("true").put(message("{\"query\":[{\"q\":\"中国\",\"k\":[\"zhong\",\"guo\"]},{\"q\":\"人\",\"k\":[\"r\"]}]}"));
		// The service is expected to store the full keys of 人 (ren) even though only "r" was
		// typed, with rank 1, score 0 and user_define 1.
		assertEquals("zhong,guo,ren,null,null,null,1,0,1", row("中国人"));
	}

	@Test
	public void toggleStudyModeIsSavedAndReadBack() throws Exception {
		start("false").toggleStudyMode(message("{}"));
		assertEquals("true", reply().getString("studyMode"));
		assertTrue(new JustInputService().getStudyMode());
	}

	@Test
	public void versionReplies() throws Exception {
		start("false").version(message("{}"));
		assertEquals("1.2.4", reply().getString("version"));
	}

	@Test
	public void statusReplies() throws Exception {
		start("false").status(message("{}"));
		assertEquals("true", reply().getString("status"));
	}

	@Test
	public void getMatchesFullKeyExactly() throws Exception {
		word("中", 9, "zhong");
		word("张", 5, "zhang");
		JustInputService service = start("false");
		assertEquals("[\"中\"]", get(service, false, 0, "true", "zhong").getJSONArray("words").toString());
		// With full set, the partial key "zh" matches nothing.
		assertEquals("[]", get(service, false, 0, "true", "zh").getJSONArray("words").toString());
	}

	@Test
	public void getTakesExactKeyCountsAndOrdersPinyinByLengthWubiByRank() throws Exception {
		word("中", 50, "zhong");
		word("钟", 40, "zhong");
		word("中国", 10, "zhong", "guo");
		word("中国人", 99, "zhong", "guo", "ren");
		JustInputService service = start("false");
		// 中国人 has three keys, so a two-key query excludes it. Pinyin puts the two-character 中国
		// before the single words 中 (rank 50) and 钟 (rank 40).
		JSONObject pinyin = get(service, false, 0, "false", "zhong", "g");
		assertEquals("[\"中国\",\"中\",\"钟\"]", pinyin.getJSONArray("words").toString());
		assertEquals("3", pinyin.getString("count"));
		// With isWb true, the order is by rank alone: 50, 40, 10.
		assertEquals("[\"中\",\"钟\",\"中国\"]", get(service, true, 0, "false", "zhong", "g").getJSONArray("words").toString());
	}

	@Test
	public void getPagesByFiveWhileCountingAll() throws Exception {
		for (int rank = 1; rank <= 7; rank++) {
			word("字" + rank, rank, "a");
		}
		JustInputService service = start("false");
		// Seven rows ranked 1 to 7 give a first page of five, ranks 7 down to 3. Offset 5 yields
		// the last two, while count still reports all seven.
		JSONObject first = get(service, true, 0, "true", "a");
		assertEquals("[\"字7\",\"字6\",\"字5\",\"字4\",\"字3\"]", first.getJSONArray("words").toString());
		JSONObject second = get(service, true, 5, "true", "a");
		assertEquals("[\"字2\",\"字1\"]", second.getJSONArray("words").toString());
		assertEquals("7", second.getString("count"));
	}

	@Test
	public void putOutOfStudyModeLearnsNothing() throws Exception {
		word("中", 9, "zhong");
		word("国", 9, "guo");
		start("false").put(message("{\"query\":[{\"q\":\"中\",\"k\":[\"zhong\"]},{\"q\":\"国\",\"k\":[\"guo\"]}]}"));
		// No combined phrase row may appear when study mode is off.
		assertEquals(null, row("中国"));
	}

	@Test
	public void putRaisesKnownWordScoreThenRankUpTo999() throws Exception {
		word("中", 5, "zhong");
		word("国", 999, "guo");
		JustInputService service = start("true");
		// Two puts raise score to 1 and 2, and the third turns it into one rank step, leaving rank
		// 6 and score 0.
		String[] expected = {"zhong,null,null,null,null,null,5,1,0", "zhong,null,null,null,null,null,5,2,0", "zhong,null,null,null,null,null,6,0,0"};
		for (String row : expected) {
			service.put(message("{\"query\":[{\"q\":\"中\",\"k\":[\"zhong\"]}]}"));
			assertEquals(row, row("中"));
		}
		service.put(message("{\"query\":[{\"q\":\"国\",\"k\":[\"guo\"]}]}"));
		// At rank 999, one put is expected to leave the row unchanged.
		assertEquals("guo,null,null,null,null,null,999,0,0", row("国"));
	}
}
