/*
 * Loads the screen table from the resources and checks each listed screen entry. An entry is a
 * four-value header followed by four values per row: the title must have text, each row's text
 * must have text, and the entry must not run into the next listed one.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The screen table: every screen the code opens has an entry with its title, items and soft keys. */
public class TableTest {
    static final int[] SCREENS = {20, 44, 84, 96, 124, 140, 184, 200, 216, 228, 244, 256, 272, 284, 296, 308, 320, 352, 380, 416, 432, 464};

    @Test
    public void everyScreenHasItsTitleItemsAndSoftKeysWithinItsPlace() throws Exception {
        GameData data = new GameData();
        GameData.loadResources(1);
        int[] table = GameData.readTable(175);
        for (int s = 0; s < SCREENS.length; s++) {
            int id = SCREENS[s];
            int flags = table[id + 1];
            // A flags value whose second byte is 0x02 gives the entry two rows beyond its count.
            // For example, a count of 3 makes 5 rows, so the entry ends 4 + 20 values after its
            // start.
            int rows = table[id + 2] + ((flags & 0xFF00) == 0x200 ? 2 : 0);
            assertFalse("title of " + id, "".equals(data.getText(table[id])));
            assertTrue("entry " + id + " stays clear of the next", s + 1 == SCREENS.length || id + 4 + 4 * rows <= SCREENS[s + 1]);
            for (int r = 0; r < rows; r++) {
                int text = table[id + 4 + 4 * r];
                // Only the extra rows may hold text 0, and a negative text is passed without being
                // looked up.
                boolean emptyRow = r >= table[id + 2] && text == 0;
                assertTrue("text of row " + r + " of " + id, text < 0 || emptyRow || !"".equals(data.getText(text)));
            }
        }
    }
}
