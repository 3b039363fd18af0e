/*
 * Walks the main menu, an options page, a confirm screen and a scrolling text page, checking the
 * cursor's item, the soft-key labels and the page scroll.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Menus: the cursor skips what can't be chosen, select opens, back returns with the cursor kept. */
public class MenuTest {

    @Test
    public void selectOpensBackReturnsAndPagesScroll() throws Exception {
        Phone.startToMenu(true);
        // With moreGames at 0 the item is left out, so five DOWN presses stop on 106.
        GameScreen.moreGames = 0;
        Phone.keys(Phone.DOWN, 5);
        assertEquals("more games is hidden without /gmg", 106, Phone.selected());
        Phone.key(Phone.UP);
        assertEquals(105, Phone.selected());

        Phone.choose(103);
        Phone.waitMenu(96);
        assertEquals("BACK", Phone.label(false));
        Phone.choose(115);
        Phone.waitMenu(184);
        // Confirm screen 184 opens with its cursor on item 118.
        assertEquals("the safe answer first", 118, Phone.selected());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitMenu(96);
        assertEquals("back keeps the cursor", 115, Phone.selected());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitMenu(0x17C);

        Phone.choose(104);
        Phone.waitMenu(0x1B0);
        // Page 0x1B0 has no items, so DOWN scrolls pageScroll instead of moving a cursor.
        assertEquals(-1, Phone.game.selectedItem);
        assertEquals("", Phone.label(true));
        int top = Phone.game.pageScroll;
        Phone.keys(Phone.DOWN, 3);
        // Gives the scroll time to move before pageScroll is read.
        Thread.sleep(200);
        assertTrue("the page scrolls down", Phone.game.pageScroll > top);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitMenu(0x17C);
        assertEquals(104, Phone.selected());
    }
}
