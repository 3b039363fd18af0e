import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: it starts the game screen, keeps the options and the save slot in the record store,
 * serves the texts and data tables from the jar, and holds the static image and font store.
 */
public class GameData extends MIDlet {

    /**
     * Placeholder art, four ints an image: resource id, width, height and a flat ARGB colour (0 is
     * transparent). No art ships, so every image the screen draws is made blank at its size here.
     * The first entry, the avatar strip 518, lands in slot 0, which the screen reads as iconIndex.
     */
    private static final int[] ART = {
        518, 470, 47, 0, 18, 120, 120, 0, 28, 101, 101, 0, 38, 101, 101, 0, 48, 101, 101, 0,
        58, 101, 101, 0, 68, 120, 63, 0, 78, 100, 67, 0, 98, 8, 8, 0, 128, 34, 40, 0, 138, 16, 16, 0xFFFFD800,
        148, 60, 20, -1, 158, 60, 20, -1, 168, 60, 20, -1, 178, 60, 20, -1, 188, 60, 20, -1,
        198, 60, 20, -1, 208, 60, 20, -1, 218, 60, 20, -1, 228, 60, 20, -1, 238, 60, 20, -1,
        248, 34, 40, 0, 258, 34, 40, 0, 268, 34, 40, 0, 278, 34, 40, 0, 288, 34, 40, 0,
        298, 34, 40, 0, 308, 34, 40, 0, 318, 34, 40, 0, 328, 34, 40, 0, 338, 34, 40, 0,
        348, 30, 15, 0xFFFF4040, 358, 8, 8, 0, 368, 6, 12, 0, 378, 6, 12, 0, 388, 8, 16, 0, 398, 8, 16, 0,
        408, 8, 16, 0, 418, 16, 16, 0xFF1E3C28, 428, 4, 4, 0, 438, 176, 208, 0, 448, 176, 208, -16777216,
        458, 8, 8, 0, 468, 8, 8, 0, 478, 176, 3, 0xFFFFD800, 488, 10, 11, 0, 498, 8, 8, 0, 508, 8, 8, 0,
        528, 176, 23, 0, 538, 8, 8, 0, 548, 8, 8, 0, 558, 8, 8, 0, 568, 8, 8, 0, 578, 8, 8, 0,
        588, 8, 8, 0, 598, 8, 8, 0, 608, 8, 8, 0, 618, 8, 8, 0, 628, 8, 8, 0, 638, 8, 8, 0,
        648, 8, 8, 0, 658, 8, 8, 0, 668, 8, 8, 0, 678, 8, 8, 0, 688, 8, 8, 0, 698, 8, 8, 0,
        708, 119, 50, 0, 718, 8, 11, 0, 728, 8, 11, 0, 738, 8, 11, 0, 748, 8, 11, 0, 758, 30, 30, 0,
        768, 16, 16, 0, 778, 119, 16, 0, 788, 17, 16, 0, 798, 19, 28, 0, 808, 19, 28, 0,
        818, 19, 29, 0, 828, 114, 29, 0, 838, 19, 29, 0, 848, 8, 8, 0, 858, 8, 8, 0,
    };

    /** Group id of the text font's glyph image (image id 8). */
    private static final int FONT_GROUP = 1;

    /** Characters of the banner strip, image 88, in the order the screen's banner code maps them. */
    private static final String BANNER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+'\u00c9?\u00dc";

    /** The image table: slot to frames; a font slot holds one frame per glyph. */
    public static final Image[][] imageFrames = new Image[ART.length / 4 + 2][];
    /** Image id to slot in imageFrames. */
    public static final int[] imageSlot = new int[859];
    /** Per slot, two ints a frame: the x and y offset of the glyph image. */
    public static final int[][] glyphOffsets = new int[imageFrames.length][];

    /** Font 0, the text font, drawn at start from the phone's own font. */
    public static final String[] fontChars = new String[1];
    /**
     * Index 0 holds the width of a space; index i + 1 holds the width of glyph i, the character at
     * i in fontChars.
     */
    public static final int[][] fontWidths = new int[1][];
    public static final int[] fontHeights = new int[1];
    /**
     * Font 0's glyphs are image id FONT_GROUP + 7, where makeFont puts them.
     */
    public static final int[] fontGroups = {FONT_GROUP};

    /**
     * Volatile, so that a value stored by one thread is seen by another without a lock.
     */
    public static volatile Thread loopThread;

    private static final Random rng = new Random();
    /**
     * Filled by readTexts by id, so text ids run from 0 to 999.
     */
    private static final String[] texts = new String[1000];
    /**
     * 0 until the first readTable, which sets it to 1.
     */
    private static int lastType;

    /** Option values by index: 1 is sound, 3 the throw time limit. */
    private final int[] options = new int[8];
    /**
     * Both always follow option 1, and only setOption and openStore set them.
     */
    public boolean soundEnabled = true;
    public boolean musicEnabled = true;

    private RecordStore store;
    private GameScreen screen;

    protected void startApp() {
        // startApp runs again after every pauseApp. The store and the screen are made once, but
        // the thread is restarted each time, as pauseApp stops it.
        if (screen == null) {
            // The options are read before the screen is made, so it starts with the saved values.
            openStore();
            screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
        screen.startThread();
    }

    protected void pauseApp() {
        // MIDP calls pauseApp only on a started MIDlet, so screen is set here.
        GameScreen.stopThread();
        screen.stopAllSounds();
    }

    /** Also the game's own exit. The options are already in the record store: setOption writes them. */
    public void destroyApp(boolean unconditional) {
        // The loop stops before the players and the store are closed under it.
        GameScreen.stopThread();
        if (screen != null) {
            screen.closeAllPlayers();
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // A failing close is ignored, so the MIDlet is always reported destroyed.
        notifyDestroyed();
    }

    /** A whole number in [0, n), or in (n, 0] for a negative n; 0 when n is 0. */
    public static int randomInt(int n) {
        // Random.nextInt throws for a bound of 0. A negative n gives 0 or less: -3 yields 0, -1 or
        // -2.
        if (n == 0) {
            return 0;
        }
        return n > 0 ? rng.nextInt(n) : -rng.nextInt(-n);
    }

    /** Reads the texts and makes the placeholder art and the fonts; the argument is the pack number. */
    public static void loadResources(int pack) {
        readTexts(readResource("/texts.txt"));
        int slot = 0;
        // One slot per four ints, in ART order. The two spare slots of imageFrames take the banner
        // and then the font.
        for (int i = 0; i < ART.length; i += 4) {
            imageFrames[slot] = new Image[] {blank(ART[i + 1], ART[i + 2], ART[i + 3])};
            // imageSlot has 859 entries, so art ids go up to 858.
            imageSlot[ART[i]] = slot++;
        }
        imageFrames[slot] = bannerStrip();
        imageSlot[88] = slot++;
        makeFont(slot);
    }

    /** The art is all made by loadResources, so a group needs no loading of its own. */
    public static void loadGroup(int group) {
    }

    public static short[] loadShortArray(int id) {
        int[] values = readTable(id);
        short[] out = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            // Only the low 16 bits are kept, so 70000 becomes 4464.
            out[i] = (short) values[i];
        }
        return out;
    }

    public static int[] loadIntArray(int id) {
        return readTable(id);
    }

    public static byte[] loadByteArray(int id) {
        // Only the low 8 bits are kept, so 200 becomes -56.
        return toBytes(readTable(id));
    }

    /**
     * Reads /data/ID.txt: whole numbers, decimal or 0x hex, split by white space; # starts a
     * comment. A number ending in ':' moves the write position there, which lays the screen table
     * out by screen id.
     */
    public static int[] readTable(int id) {
        String text = new String(readResource("/data/" + id + ".txt"));
        int[] out = new int[16];
        int pos = 0;
        int size = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // A '#' starts a comment only at the start of a token. Inside one, as in 12#, it is
            // part of the token.
            if (c == '#') {
                while (i < text.length() && text.charAt(i) != '\n') {
                    i++;
                }
            } else if (c > ' ') {
                int start = i;
                while (i < text.length() && text.charAt(i) > ' ') {
                    i++;
                }
                String token = text.substring(start, i);
                // For example, "5: 7 8" writes 7 at 5 and 8 at 6. Skipped positions stay 0 and
                // count towards the size.
                if (token.endsWith(":")) {
                    pos = parse(token.substring(0, token.length() - 1));
                    // i is already past the token, so the i++ below is skipped; the same holds at
                    // the other continue.
                    continue;
                }
                // pos is at least 16 here, so doubling it always makes room for out[pos].
                if (pos >= out.length) {
                    int[] grown = new int[pos * 2];
                    System.arraycopy(out, 0, grown, 0, out.length);
                    out = grown;
                }
                out[pos++] = parse(token);
                // The size is the highest position written plus one. A trailing "n:" with no
                // number after it doesn't lengthen the table.
                size = Math.max(size, pos);
                continue;
            }
            // Reached for white space and control characters, and for the newline that ends a
            // comment.
            i++;
        }
        int[] table = new int[size];
        System.arraycopy(out, 0, table, 0, size);
        lastType = 1;
        return table;
    }

    private static int parse(String token) {
        if (token.startsWith("0x")) {
            // Read as a long and cast, so 0x values above Integer.MAX_VALUE wrap: 0xFFFFFFFF gives
            // -1, where Integer.parseInt would throw.
            return (int) Long.parseLong(token.substring(2), 16);
        }
        return Integer.parseInt(token);
    }

    /** The splash pictures 16, 17 and 18: blank, as no art ships. */
    public static Image loadImage(int id) {
        return blank(176, 208, 0);
    }

    /** The whole resource at path, or null when the jar has none. */
    public static byte[] readResource(String path) {
        InputStream in = GameData.class.getResourceAsStream(path);
        // A read error also gives null, the same as a missing resource.
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static String resourceName(int id, String extension) {
        // For example, 5 and "mid" give "/5.mid".
        return "/" + id + "." + extension;
    }

    /** No sound pack ships: the screen then looks for single sound files, and finds none. */
    public static byte[] loadSoundData(int id) {
        return null;
    }

    public static int lastResourceType() {
        return lastType;
    }

    /** The text with this id, or an empty one. */
    public String getText(int id) {
        String text = id >= 0 && id < texts.length ? texts[id] : null;
        return text == null ? "" : text;
    }

    public int getOption(int index) {
        // index must be 0 to 7.
        return options[index];
    }

    public void setOption(int index, int value) {
        // Every change rewrites the whole options record. Values are stored as bytes, so only -128
        // to 127 survive a restart.
        options[index] = value;
        soundEnabled = musicEnabled = options[1] != 0;
        writeRecord(-1, toBytes(options), true);
    }

    /** Every option is on or off. */
    public int nextOptionValue(int index) {
        // 0 and 1 swap; any other value doesn't toggle, and 2 gives -1.
        return 1 - options[index];
    }

    /** Sound effects come from files that this build doesn't ship; the screen plays its own sounds. */
    public void playEffect(int id, int volume) {
    }

    /** Slot 0 is the save game; slot -1 holds the options. Record id = slot + 2. */
    public byte[] readRecord(int slot) {
        try {
            // A missing record, or a store that failed to open, gives null.
            return store.getRecord(slot + 2);
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes the slot's record now; the flag asks for it to be created when missing. */
    public void writeRecord(int slot, byte[] data, boolean create) {
        try {
            // Record ids are handed out in order from 1, so empty records are added until the
            // slot's id exists. On a fresh store, slot 0 adds records 1 and 2. Without the flag a
            // missing record isn't written, and any failure drops the write.
            while (create && store.getNextRecordID() <= slot + 2) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(slot + 2, data, 0, data.length);
        } catch (Exception e) {
        }
    }

    private void openStore() {
        try {
            // On failure store stays null. readRecord then returns null and the defaults below
            // apply.
            store = RecordStore.openRecordStore("darts", true);
        } catch (Exception e) {
        }
        byte[] saved = readRecord(-1);
        // Only a record of exactly eight bytes is taken. Anything else leaves every option at 0
        // except sound, which is on.
        if (saved != null && saved.length == options.length) {
            for (int i = 0; i < saved.length; i++) {
                options[i] = saved[i];
            }
        } else {
            options[1] = 1;
        }
        // Set here too, as loading doesn't go through setOption.
        soundEnabled = musicEnabled = options[1] != 0;
    }

    private static byte[] toBytes(int[] values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /** Lines "id=text"; \n stands for a line break and # starts a comment line. */
    private static void readTexts(byte[] data) {
        String all;
        try {
            all = new String(data, "UTF-8");
        } catch (Exception e) {
            // Used when UTF-8 isn't supported: the platform's default encoding.
            all = new String(data);
        }
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            // trim also drops the '\r' of lines ending in CRLF.
            String line = all.substring(start, end).trim();
            start = end + 1;
            int eq = line.indexOf('=');
            // eq > 0 skips lines with no '=' and lines that start with one.
            if (eq > 0 && !line.startsWith("#")) {
                StringBuffer text = new StringBuffer(line.substring(eq + 1));
                // Scans from the end, so a deletion never shifts a character not yet checked. A
                // backslash followed by n becomes one line break.
                for (int i = text.length() - 2; i >= 0; i--) {
                    if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
                        text.deleteCharAt(i + 1);
                        text.setCharAt(i, '\n');
                    }
                }
                // The id must be a number from 0 to 999, or loading stops with an exception.
                texts[Integer.parseInt(line.substring(0, eq).trim())] = text.toString();
            }
        }
    }

    /** A flat image: colour 0 is transparent; the darts, the aim, the lives and the menu cursor get a colour, so that a player sees them. */
    private static Image blank(int width, int height, int argb) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        // processAlpha is true, so an alpha of 0 draws nothing; -1 is opaque white.
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Font 0 from the phone's font: printable ASCII plus the accented capitals, white glyphs with
     * a dark outline so that they read on light and dark screens alike.
     */
    private static void makeFont(int slot) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        StringBuffer chars = new StringBuffer();
        for (char c = ' '; c <= '~'; c++) {
            chars.append(c);
        }
        chars.append("\u00c9\u00dc\u00e9\u00fc");
        int height = font.getHeight();
        // One more than the glyphs: 95 printable ASCII characters plus 4 accented letters make 99
        // glyphs and 100 widths.
        int[] widths = new int[chars.length() + 1];
        widths[0] = font.charWidth(' ');
        Image[] glyphs = new Image[chars.length()];
        for (int i = 0; i < glyphs.length; i++) {
            String c = chars.toString().substring(i, i + 1);
            widths[i + 1] = font.stringWidth(c);
            // Two pixels wider and taller than the character, for a one-pixel outline on each
            // side; the character sits at x 1, y 1.
            glyphs[i] = outlined(c, font, widths[i + 1] + 2, height + 2, 1);
        }
        fontChars[0] = chars.toString();
        fontWidths[0] = widths;
        fontHeights[0] = height;
        imageFrames[slot] = glyphs;
        // All offsets are zero, so every glyph is drawn at its own origin.
        glyphOffsets[slot] = new int[glyphs.length * 2];
        // FONT_GROUP + 7 is image id 8, the text font's glyph image.
        imageSlot[FONT_GROUP + 7] = slot;
    }

    /** Image 88: the banner glyphs in cells 12 pixels wide, as tables 49 and 50 lay them out. */
    private static Image[] bannerStrip() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        int cell = 12;
        // 41 characters in 12-pixel cells make a strip 492 pixels wide. The 2 extra rows hold the
        // outline.
        Image strip = Image.createImage(cell * BANNER.length(), font.getHeight() + 2);
        int[] pixels = new int[strip.getWidth() * strip.getHeight()];
        for (int i = 0; i < BANNER.length(); i++) {
            String c = BANNER.substring(i, i + 1);
            // Centred in the cell: a glyph 8 pixels wide starts at x 2. A glyph wider than 12
            // starts left of the cell and is cut.
            Image glyph = outlined(c, font, cell, strip.getHeight(), (cell - font.stringWidth(c)) / 2);
            int[] cellPixels = new int[cell * strip.getHeight()];
            glyph.getRGB(cellPixels, 0, cell, 0, 0, cell, strip.getHeight());
            for (int y = 0; y < strip.getHeight(); y++) {
                // Copies each row of the cell into the strip at x = i * 12.
                System.arraycopy(cellPixels, y * cell, pixels, y * strip.getWidth() + i * cell, cell);
            }
        }
        // Built from pixels because an image from createImage is opaque; this keeps the background
        // transparent.
        return new Image[] {Image.createRGBImage(pixels, strip.getWidth(), strip.getHeight(), true)};
    }

    /** The text drawn white over a dark outline; the black background becomes transparent. */
    private static Image outlined(String text, Font font, int width, int height, int x) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0);
        // A new mutable image is white. Filling it black gives the background that becomes
        // transparent below.
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        // Dark grey, not black, so the outline isn't taken for background and cleared.
        g.setColor(0x202020);
        for (int d = 0; d < 4; d++) {
            // Four copies, one pixel left, right, up and down, make the outline under the white
            // text.
            g.drawString(text, x + (d == 0 ? -1 : d == 1 ? 1 : 0), 1 + (d == 2 ? -1 : d == 3 ? 1 : 0), Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xFFFFFF);
        g.drawString(text, x, 1, Graphics.TOP | Graphics.LEFT);
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Only pure black is cleared; the alpha bits are left out of the test.
            if ((pixels[i] & 0xFFFFFF) == 0) {
                pixels[i] = 0;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }
}
