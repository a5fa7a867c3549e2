/*
 * Checks three pieces of storage and wire code: MySQLiteOpenHelper creating, writing and upgrading
 * a one-table database; CamIDOnlineStatusData.Parse on 0x14 status packets in the layout
 * NativeGSSc.statusReport writes; and ByteArrayList's tag-length-value encoding.
 */
package com.lorvitia.ISee;

import static com.lorvitia.ISee.AppTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.SQLException;

import com.starvedia.utility.ByteArrayList;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StorageTest extends AppTest {
	/**
	 * Builds table "t" from the columns: the first is a text primary key, the last gets default
	 * 'new' and the rest are plain text, so open(2, "id", "name", "added") gives id text PRIMARY
	 * KEY, name text, added text default 'new'.
	 */
	static MySQLiteOpenHelper open(int version, String... columns) {
		String[] types = new String[columns.length];
		Arrays.fill(types, "text");
		types[0] = "text PRIMARY KEY";
		types[columns.length - 1] += " default 'new'";
		return new MySQLiteOpenHelper(RuntimeEnvironment.getApplication(), "storage.db", null, version,
				new String[] {"t"}, new String[][] {columns}, new String[][] {types});
	}

	@Test
	public void databaseInsertsRefusesADuplicateUpdatesDeletesAndKeepsSharedColumnsOnUpgrade() {
		MySQLiteOpenHelper v1 = open(1, "id", "name", "dropped");
		v1.insertOrThrow("t", new String[] {"id", "name", "dropped"}, new String[] {CAM, "a", "x"});
		v1.insertOrThrow("t", new String[] {"id", "name"}, new String[] {PTZ_CAM, null});
		try {
			// id is the primary key, so a second CAM row must raise SQLException.
			v1.insertOrThrow("t", new String[] {"id", "name"}, new String[] {CAM, "b"});
			fail("took a duplicate ID");
		} catch (SQLException expected) {
			// the ID is the key
		}
		assertEquals(1, v1.update("t", new String[] {"name"}, new String[] {"b"}, "id=?", new String[] {CAM}));
		assertEquals(1, v1.delete("t", "id=?", new String[] {PTZ_CAM}));
		v1.close();

		// The version 2 schema drops "dropped" and adds "added", so after the upgrade only the CAM
		// row may remain, with its name kept and the new column filled from its default.
		MySQLiteOpenHelper v2 = open(2, "id", "name", "added");
		try (Cursor c = v2.select("t", new String[] {"*"}, null, null, null, null, null)) {
			assertEquals(Arrays.asList("id", "name", "added"), Arrays.asList(c.getColumnNames()));
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(CAM + ",b,new", c.getString(0) + "," + c.getString(1) + "," + c.getString(2));
		}
		v2.close();
	}

	@Test
	public void statusReportParsesAGoodPacketAndRefusesShortOrGarbledOnes() {
		// 64 bytes, hence length 60: a 6-byte header, entries C0 (12), C5, C1 (3 each), C2 (10),
		// C3, C4, C6, C7 (6 each) and C8 (5), then FE; C6 holds 0x03E8 = 1000.
		byte[] good = bytes(0xAB, 0xCD, 0, 60, 1, 0x14, 0xC0, 10, '0', '0', '3', '0', '6', '3', '2', '3', '8', 0, 0xC5, 1, 1,
				0xC1, 1, 131, 0xC2, 8, 0, 0, 0, 0, 0, 0, 7, 0, 0xC3, 4, 0, 0, 0, 1, 0xC4, 4, 0, 0, 0, 2, 0xC6, 4, 0, 0, 3, 0xE8,
				0xC7, 4, 0, 0, 0, 10, 0xC8, 3, 'G', '5', 0, 0xFE);
		CamIDOnlineStatusData osd = new CamIDOnlineStatusData();
		assertEquals(0, osd.Parse(good));
		assertEquals(TEMP_CAM, osd.camID);
		assertEquals(131, osd.Online_modelID);
		assertEquals(7, osd.function_bits[6]);
		assertEquals(1, osd.function_version);
		assertEquals(2, osd.function_usage);
		assertEquals(1, osd.cam_color);
		assertEquals(1000, osd.firmware_version);
		assertEquals(10, osd.config_version);
		assertEquals("G5", osd.clientModelID);

		// Cut at 30 bytes, the packet ends inside the C2 entry.
		assertTrue(osd.Parse(Arrays.copyOf(good, 30)) < 0);
		byte[] garbled = good.clone();
		garbled[1] = 0;
		assertTrue(osd.Parse(garbled) < 0);
		byte[] noId = good.clone();
		// Byte 6 is the first entry's tag, so changing C0 leaves the packet with no ID entry.
		noId[6] = (byte) 0xB0;
		assertTrue(osd.Parse(noId) < 0);
	}

	@Test
	public void requestEntriesLayStringsAndIntsOutAsTagLengthValue() {
		// The list is static, so it is replaced to keep earlier entries out of the result.
		ByteArrayList.list = new ArrayList<Byte>();
		ByteArrayList.add(2, "ab");
		ByteArrayList.add(0xD4, (String) null);
		ByteArrayList.add(0xA6, 0x01020384);
		// "ab" becomes tag 2, length 3, a, b and a NUL; null becomes a single NUL; the int is
		// written as four big-endian bytes 01 02 03 84.
		assertArrayEquals(bytes(2, 3, 'a', 'b', 0, 0xD4, 1, 0, 0xA6, 4, 1, 2, 3, 0x84), ByteArrayList.getByteArray());
	}
}
