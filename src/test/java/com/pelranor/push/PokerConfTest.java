/*
 * Checks the INI reader PokerConf against a temp file and the app's assets. The format has
 * sections in brackets, key=value lines and # or ; comments, and parsed files are cached per path
 * until cleared.
 */
package com.pelranor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PokerConfTest {

	private String file;

	private void write(String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Before
	public void conf() throws Exception {
		PokerConf.ClearAllConfInfo();
		file = File.createTempFile("poker", ".ini").getPath();
		// The sample covers a UTF-8 BOM, both comment marks, a blank line, a padded key and value,
		// a value holding '=', the same key in two sections and an empty value.
		write("\ufeff[net]\n# comment\n; note\n\n port = 8080 \nhost=a=b\n[game]\nport=9\nrate=0.25\nname=\n");
	}

	@Test
	public void readsValuesFromAFileOnDisk() {
		// Keys and sections match regardless of case, and padding around them is dropped.
		assertEquals("8080", PokerConf.GetValueStr("PORT", file));
		assertEquals(9, PokerConf.GetValueInt("port", file, "GAME"));
		// With no section given, the key is found in whichever section has it; for port that is
		// net, the first.
		assertEquals(0.25f, PokerConf.GetValueFloat("rate", file), 0f);
		assertEquals("a=b", PokerConf.GetValueStr("host", file, "net"));
		// An existing empty value gives 0, not the default "5"; defaults apply only to a missing
		// key or file.
		assertEquals(0, PokerConf.GetValueInt("name", file, "game", "5"));
		assertEquals("none", PokerConf.GetValueStr("host", file, "game", "none"));
		assertEquals(7, PokerConf.GetValueInt("port", file + ".missing", null, "7"));
		assertEquals(2, PokerConf.GetAllSectionInfo(file).size());
	}

	@Test
	public void readsValuesFromTheAppsAssets() {
		assertEquals(2, PokerConf.AssetsGetValueInt(RuntimeEnvironment.getApplication(), "recharge_limit", "agentbm.txt"));
		assertEquals(1.5f, PokerConf.AssetsGetValueFloat(RuntimeEnvironment.getApplication(), "rate", "agentbm.txt", "agent"), 0f);
		assertEquals("314", PokerConf.AssetsGetValueStr(RuntimeEnvironment.getApplication(), "order", "agentbm.txt", "pay"));
		assertEquals("x", PokerConf.AssetsGetValueStr(RuntimeEnvironment.getApplication(), "order", "none.txt", null, "x"));
	}

	@Test
	public void aKeyBeforeAnySectionMakesTheFileUnreadable() throws Exception {
		// A key before any section makes the whole parse fail: lookups return the default and the
		// section list is null.
		write("port=1\n[net]\nport=2\n");
		assertEquals("d", PokerConf.GetValueStr("port", file, null, "d"));
		assertNull(PokerConf.GetAllSectionInfo(file));
	}

	@Test
	public void valuesAreCachedUntilTheFileIsCleared() throws Exception {
		assertEquals("8080", PokerConf.GetValueStr("port", file));
		write("[net]\nport=1\n");
		// The earlier parse is still cached, so the rewrite is not seen until ClearConfInfo is
		// called for that path.
		assertEquals("8080", PokerConf.GetValueStr("port", file));
		PokerConf.ClearConfInfo(file);
		assertEquals("1", PokerConf.GetValueStr("port", file));
		write("[net]\nport=2\n");
		PokerConf.ClearAllConfInfo();
		assertEquals("2", PokerConf.GetValueStr("port", file));
	}
}
