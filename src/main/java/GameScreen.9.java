import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen
        extends GameCanvas
        implements PlayerListener, Runnable, CommandListener {

    public int level;
    public int level2;
    public boolean paused;
    public int count;
    public int cameraX;
    public int cameraY;
    public int pauseTicks;
    public int currentState;
    public static int instanceCount;
    public String currentName;
    public int counter;
    public boolean barRising;
    public int barStep;
    public byte fillByte;
    public byte cursorRow;
    public boolean soundOn;
    public int buttonX;
    public int keyState;
    public int languageIndex;
    public int lastTick;
    public byte[] glyphFonts;
    public int bestScore;
    public int[] charWidths;
    public int curY;
    public int curX;
    public int angleRaw;
    public int tempFlags;
    public int dirSign;
    public short bonusPoints;
    public short[] cardValues;
    public boolean[] boolTable;
    public int[] columnWidths;
    public int[] history;
    public int[] stackFlags;
    public int stackDepth;

    private void popState() {
        // Both entries, the current and the one below, are dropped and the one below is replayed,
        // so at least two must be stacked.
        if (stackDepth > 1) {
            --stackDepth;
            stackDepth--;
            playTone(history[stackDepth], stackFlags[stackDepth]);
        }
    }

    private void resetStack() {
        stackDepth = 0;
    }

    private void enterMenu(int actionId) {
        if ((columnWidths[1] & 0x1000) == 0) {
            stackFlags[stackDepth - 1] = actionId;
        }
        dispatchAction(columnWidths[4 + actionId * 4 + 3]);
    }

    private static int measureTextWidth(int fontIdx, String text, int index) {
        if (fontIdx < 0) {
            return 0;
        }
        String charSetStr = GameData.fontCharSets[fontIdx];

        int width = 0;
        int len = text.length();
        int[] fontWidthTable = GameData.fontCharWidths[fontIdx];

        for (int i = index; i < len; ++i) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                break;
            }
            // Characters missing from the font give index -1, so slot 0 of the width table holds
            // their width.
            width += fontWidthTable[charSetStr.indexOf(ch) + 1];
        }
        return width;
    }

    private void playTone(int channel, int soundId) {
        playSound(channel, soundId, 1, false);
    }

    private void playSound(int channel, int soundId, int loopCount, boolean loop) {
        startPlayer(channel, soundId, loopCount, loop, defaultVolume);
    }

    private void startPlayer(int channel, int soundId, int loopCount, boolean loop, int volume) {
        // channel 0 and channels 1+ are switched on separately
        if (channel == 0 && !resources.soundEnabled
                || channel >= 1 && !resources.musicEnabled
                || !resources.soundEnabled && !resources.musicEnabled
                || hidden || volume <= 0) {
            return;
        }
        try {
            stopAllSounds();
            int playerIdx = openPlayer(soundId);
            playerLooping[playerIdx] = loop;
            this.loopsLeft = loopCount;
            players[playerIdx].setLoopCount(loopCount);
            if (volume < 100) {
                try {
                    ((VolumeControl) ((Controllable) players[playerIdx]).getControl(
                            "VolumeControl")).setLevel(volume);
                } catch (Exception exception) {
                    // do nothing for any Exception.
                }
            }
            try {
                players[playerIdx].setMediaTime(0L);
            } catch (Exception exception) {
                // do nothing for any Exception.
            }
            players[playerIdx].start();
            // least-used players are the first to be closed
            ++playerAge[playerIdx];
        } catch (Exception exception) {
            // do nothing for any Exception.
        }
    }

    public final void stopAllPlayers() {
        loopsLeft = 0;
        for (int i = 0; i < 2; ++i) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Exception exception) {
                    // do nothing for any Exception.
                }
            }
        }
    }

    public final void stopAllSounds() {
        stopAllPlayers();
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        int playerIdx = -1;
        for (int i = 0; i < 2; ++i) {
            if (players[i] == player) {
                playerIdx = i;
                break;
            }
        }

        if (playerIdx != -1) {
            event.equals(PlayerListener.STARTED);
        }
        if (((event.equals(PlayerListener.END_OF_MEDIA)
                || event.equals(PlayerListener.STOPPED))
                || (event.equals(PlayerListener.DEVICE_UNAVAILABLE))
                || event.equals(PlayerListener.CLOSED))) {
            if ((playerIdx != -1)
                    && playerLooping[playerIdx]) {
                // A loop count of -1 plays forever, so the end of each pass does not count down.
                if ((event.equals(PlayerListener.END_OF_MEDIA))
                        && (loopsLeft == -1)) {
                    return;
                }
                // The player is closed only when the last requested loop has ended.
                --loopsLeft;
                if (loopsLeft > 0) {
                    return;
                }
                playerLooping[playerIdx] = false;
                closePlayer(playerOwners[playerIdx]);
            }
        }
    }

    private int openPlayer(int rid) throws IOException {
        int playerIdx = -1;
        for (int i = 0; i < 2; ++i) {
            if (playerOwners[i] == rid) {
                playerIdx = i;
                break;
            }
        }
        if (playerIdx == -1) {
            for (int i = 0; i < 2; ++i) {
                if (playerOwners[i] == 0) {
                    playerIdx = i;
                    break;
                }
            }
        }
        if (players[playerIdx] == null) {
            InputStream inputStream;
            if ((inputStream = streams[playerIdx]) == null) {
                byte[] fileArray;
                int format;
                if ((fileArray = GameData.loadSoundData(rid)) != null) {
                    // The format index is taken from the type of the last loaded resource, offset
                    // by 3.
                    format = GameData.lastResourceType() - 3;
                } else {
                    format = 0;

                    // Each extension is tried in turn; the index of the first that loads becomes
                    // the format used to choose the MIME type.
                    while (format < soundExtensions.length) {
                        fileArray = GameData.readResource(GameData.resourceName(rid, soundExtensions[format]));
                        if (fileArray != null) {
                            break;
                        }
                        ++format;
                    }
                    if (fileArray == null) {
                        throw new IOException();
                    }
                }
                int fileSize = fileArray.length;
                inputStream = new ByteArrayInputStream(fileArray);
                playerIds[playerIdx] = format;
                cachedBytes += fileSize;
            }

            // The cached stream is rewound because each new player must read the sound from its
            // start.
            inputStream.reset();
            try {
                // Format 6 is played as a tone sequence, so the whole stream is copied into one
                // array and given to the tone device.
                if (playerIds[playerIdx] == 6) {
                    ByteArrayOutputStream tmpStream = new ByteArrayOutputStream();
                    int in;
                    while ((in = inputStream.read()) != -1) {
                        tmpStream.write(in);
                    }
                    players[playerIdx] = Manager.createPlayer("device://tone");
                    players[playerIdx].realize();
                    ToneControl toneControl = (ToneControl) ((Controllable) players[playerIdx]).getControl("ToneControl");
                    toneControl.setSequence(tmpStream.toByteArray());
                } else {
                    players[playerIdx] = Manager.createPlayer(inputStream, mimeTypes[playerIds[playerIdx]]);
                }
            } catch (MediaException exception) {
                throw new IOException(exception.toString());
            }
            streams[playerIdx] = inputStream;
            players[playerIdx].addPlayerListener(this);
        }
        playerOwners[playerIdx] = (short) rid;
        playerAge[playerIdx] = 0;
        int state = players[playerIdx].getState();
        // States 300 and 400 are prefetched and started; such a player needs no prefetch.
        boolean bl = state == 300 || state == 400;
        if (!bl) {
            // close the least-used other player while too many are prefetched or too much data is cached
            while (lastPlayerIndex >= 6 || cachedBytes > 32768) {
                int victim = -1;
                int minAge = Integer.MAX_VALUE;
                for (int i = 0; i < 2; ++i) {
                    int playerState;
                    if (playerIdx != i && players[i] != null
                            && ((playerState = players[i].getState()) == 300
                            || playerState == 400 || cachedBytes > 32768)
                            && playerAge[i] < minAge) {
                        victim = i;
                        minAge = playerAge[i];
                    }
                }
                if (victim == -1) break;
                Player player;
                if ((player = players[victim]) != null) {
                    int victimState = player.getState();
                    boolean bl3 = victimState == 300 || victimState == 400;
                    player.close();
                    // Bookkeeping is updated only if the close took effect; state 0 means the
                    // player is closed.
                    if (player.getState() == 0) {
                        if (bl3) {
                            victimState = player.getState();
                            if (!(victimState == 300 || victimState == 400)) {
                                --lastPlayerIndex;
                            }
                        }
                        players[victim] = null;
                        playerAge[victim] = 0;
                    }
                }
            }
            try {
                players[playerIdx].prefetch();
                ++lastPlayerIndex;
            } catch (Exception exception) {
            }
        }
        resetTickTime();
        return playerIdx;
    }

    private void closePlayer(int rid) {
        int playerIdx = -1;
        for (int i = 0; i < 2; ++i) {
            if (playerOwners[i] != rid) continue;
            playerIdx = i;
            break;
        }
        if (playerIdx == -1) {
            return;
        }
        try {
            Player player;
            if ((player = players[playerIdx]) == null) {
                return;
            }
            int state = player.getState();
            boolean bl = state == 300 || state == 400;
            player.close();
            if (player.getState() != 0) {
                return;
            }
            if (bl) {
                state = player.getState();
                if (!(state == 300 || state == 400)) {
                    --lastPlayerIndex;
                }
            }
            players[playerIdx] = null;
            playerAge[playerIdx] = 0;
        } catch (Exception exception) {
        }
    }

    public final void closeAllPlayers() {
        for (int i = 0; i < playerOwners.length; ++i) {
            if (playerOwners[i] == 0) continue;
            closePlayer(playerOwners[i]);
        }
    }

    public final void startThread() {
        if (GameData.loopThread == null) {
            GameData.loopThread = new Thread(this);
            GameData.loopThread.setPriority(1);
            GameData.loopThread.start();
        }
    }

    public static void stopThread() {
        GameData.loopThread = null;
    }

    public final void run() {
        // The same run method serves both the frame loop and the one-shot loader thread; only the
        // thread stored as the loop thread runs the loop.
        if (Thread.currentThread() == GameData.loopThread) {
            this.lastFrameTime = System.currentTimeMillis();
            while (GameData.loopThread != null) {
                long time = System.currentTimeMillis();
                // Time steps that are negative or 500 ms or more skip the input and update step,
                // so a clock jump or a long stall does not advance the game in one large step.
                long dt = (int) (time - this.lastFrameTime);
                this.lastFrameTime = time;
                this.elapsedMs += dt;
                // Pending state changes are applied only once the loader thread has finished, and
                // a queued loader starts after the change is made.
                if (!this.isLoaderAlive() && this.flagsDirty) {
                    this.levelTimer = this.currentFlags;
                    this.currentFlags = this.exitCode;
                    this.exitCode = 0;
                    this.flagsDirty = false;
                    this.resetTransition(this.levelTimer, this.currentFlags);
                    if (this.isExiting) {
                        this.isExiting = false;
                        this.gameThread.start();
                    }
                }
                // Keys released since the last frame are removed from the held set only now, so a
                // press and release within one frame is still seen.
                this.heldKeys &= this.lastTime ^ 0xFFFFFFFFFFFFFFFFL;
                this.lastTime = 0L;
                if (this.isSaveRequested && this.requestRedraw()) {
                    this.isSaveRequested = false;
                    continue;
                }
                if (dt >= 0L && dt < 500L) {
                    try {
                        long held = this.heldKeys;
                        long pressed = this.elapsed;
                        this.elapsed = 0L;
                        if (this.consumeKeyInput(pressed)) continue;
                        if (!this.hidden) {
                            this.accumulateTicks(dt, this.currentFlags, held, pressed);
                        }
                    } catch (Exception exception) {
                        continue;
                    }
                }
                if (!this.hidden) {
                    this.flushScreen();
                }
                GameScreen.sleep(5L);
            }
            return;
        }
        this.isSaveRequested = false;
        try {
            this.handleState(this.pendingCount);
        } catch (IOException iOException) {
        }
        if (this.exitRequested) {
            this.exitRequested = false;
            return;
        }
        this.animTimer = 100;
        this.gameThread = null;
        this.finishLoad();
    }

    private boolean consumeKeyInput(long keys) {
        if ((keys & 0x4000L) != 0L && this.dirty) {
            return this.checkPendingInput(0);
        }
        if ((keys & 0x8000L) != 0L && this.dirty) {
            return this.checkPendingInput(1);
        }
        return false;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception exception) {
            // do nothing for any Exception.
        }
    }

    private void setLoadPercent(int percent) {
        this.animTimer = percent;
        if (Thread.currentThread() != GameData.loopThread) {
            this.flushScreen();
        }
        GameScreen.sleep(1L);
    }

    private void resetTickTime() {
        this.lastFrameTime = System.currentTimeMillis();
    }

    public final void setFlags(int flags) {
        // A change in the low 16 bits of the flags refreshes the state.
        if ((this.currentFlags & 65535) != (flags & 65535)) {
            this.refreshState();
        }
        if (this.flagsDirty) {
            this.levelTimer = this.exitCode;
            this.currentFlags = this.exitCode;
        }
        // Top nibble 1 marks a load in progress, which is cancelled before the new state is
        // queued.
        if ((this.currentFlags & 0xF0000000) == 0x10000000) {
            this.cancelLoader();
        }
        this.exitCode = flags;
        this.flagsDirty = true;
    }

    private void setFlagsMasked(int flags) {
        if (this.flagsDirty) {
            this.levelTimer = this.exitCode;
            this.currentFlags = this.exitCode;
        }
        // Only the low 12 bits are replaced; the rest of the current flags are kept.
        this.setFlags(this.currentFlags & 0xFFFFF000 | flags);
    }

    private final void setFlagsOr(int flag) {
        if (this.flagsDirty) {
            this.levelTimer = this.exitCode;
            this.currentFlags = this.exitCode;
        } else {
            this.levelTimer = this.currentFlags;
        }
        // The top 4 bits are replaced by the given flag and the low 28 bits kept.
        this.setFlags(this.currentFlags & 0xFFFFFFF | flag);
    }

    private void finishLoad() {
        clearKeyState();
        setFlagsOr(0x20000000);
    }

    private static final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    private int[] keyCodes;
    public long heldKeys;
    public long lastTime;
    public long elapsed;

    private int keyMask(int keyCode) {
        int mask = 0;
        int[] _keyCodes = this.keyCodes;
        int[] _bitMasks = GameScreen.bitMasks;
        // A key code may be bound to several slots, so all matching bits are combined.
        int i = _keyCodes.length - 1;
        while (i >= 0) {
            if (keyCode == _keyCodes[i]) {
                mask |= _bitMasks[i];
            }
            --i;
        }
        return mask;
    }
    private int keyBuffer;
    private int[] codes;
    private int codeCount;
    public int fadeTimer;

    public final void keyPressed(int keyCode) {
        int keyVal = 0;
        switch (keyCode) {
            case 48: {
                keyVal = 0;
                break;
            }
            case 49: {
                keyVal = 1;
                break;
            }
            case 50: {
                keyVal = 2;
                break;
            }
            case 51: {
                keyVal = 3;
                break;
            }
            case 52: {
                keyVal = 4;
                break;
            }
            case 53: {
                keyVal = 5;
                break;
            }
            case 54: {
                keyVal = 6;
                break;
            }
            case 55: {
                keyVal = 7;
                break;
            }
            case 56: {
                keyVal = 8;
                break;
            }
            case 57: {
                keyVal = 9;
                break;
            }
            case 42: {
                keyVal = 10;
                break;
            }
            case 35: {
                keyVal = 11;
                break;
            }
            // Any other key clears the typed sequence.
            default: {
                this.keyBuffer = 0;
            }
        }
        // the last typed keys, one per nibble, are matched against the code list
        this.keyBuffer = this.keyBuffer << 4 | keyVal;
        int i = 0;
        while (i < this.codeCount) {
            if (this.codes[i] == this.keyBuffer) {
                this.fadeTimer |= 1 << i;
                this.keyBuffer = 0;
                break;
            }
            i++;
        }
        long mask = this.keyMask(keyCode);
        this.heldKeys |= mask;
        this.elapsed |= mask;
        // A new press cancels a release seen earlier in the same frame.
        this.lastTime &= mask ^ 0xFFFFFFFFFFFFFFFFL;
    }

    public final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    public final void keyReleased(int keyCode) {
        long mask = this.keyMask(keyCode);
        this.lastTime |= mask;
    }

    private void clearKeyState() {
        this.lastTime = 0L;
        this.elapsed = 0L;
        this.heldKeys = 0L;
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    private void destroy() {
        this.active = false;
        this.setDirty(false);
        this.resources.destroyApp(true);
    }

    public final void showNotify() {
        this.hidden = false;
    }

    public final void hideNotify() {
        if (this.hidden) {
            return;
        }
        // Sound is stopped and a redraw is requested once when the screen is first hidden.
        this.hidden = true;
        this.stopAllSounds();
        this.isSaveRequested = true;
    }

    private void startLoader(int pause) {
        Object object = this.lock;
        synchronized (object) {
            if (this.exitRequested) {
                return;
            }
            this.pendingCount = pause;
            this.animTimer = 0;
            this.setFlagsOr(0x10000000);
            this.gameThread = new Thread(this);
            this.gameThread.setPriority(5);
            this.isExiting = true;
        }
    }

    private void cancelLoader() {
        Object object = this.lock;
        synchronized (object) {
            if (this.isLoaderAlive()) {
                this.exitRequested = true;
            }
            this.isExiting = false;
        }
    }

    private boolean isLoaderAlive() {
        if (this.gameThread != null && this.gameThread.isAlive()) {
            return true;
        }
        return false;
    }

    private String getString(int idx) {
        return this.resources.getText(idx);
    }

    public static final String[] soundExtensions;
    public static final String[] mimeTypes;
    private Player[] players;
    private InputStream[] streams;
    private int[] playerIds;
    private short[] playerOwners;
    private short[] playerAge;
    private boolean[] playerLooping;
    private int lastPlayerIndex;
    private int cachedBytes;
    public int defaultVolume;
    private int loopsLeft;
    public int levelTimer;
    private long lastFrameTime;
    public long elapsedMs;
    public boolean active;
    public boolean isSaveRequested;
    public boolean hidden;
    private int pendingCount;
    public Thread gameThread;
    public Object lock;
    public boolean isExiting;
    private int exitCode;
    private boolean flagsDirty;
    public int animTimer;
    public boolean dirty;
    public boolean exitRequested;

    private static int crc32(byte[] pngBytes, int offset, int len) {
        int crc = -1;
        if (GameScreen.crcTable == null) {
            crcTable = new int[256];
            int n4 = 0;
            while (n4 < 256) {
                int n9 = n4;
                int n5 = 0;
                while (n5 < 8) {
                    // Table entries use the reflected CRC-32 polynomial; the result is inverted at
                    // the end as the standard requires.
                    n9 = (n9 & 1) == 1 ? 0xEDB88320 ^ n9 >>> 1 : n9 >>> 1;
                    ++n5;
                }
                crcTable[n4] = n9;
                ++n4;
            }
        }
        // the checked bytes end at offset
        for (int n = offset - len; n < offset; ++n) {
            crc = crcTable[(crc ^ pngBytes[n]) & 0xFF] ^ crc >>> 8;
        }
        return ~crc;
    }

    private static int[] crcTable;

    private static int writeInt(byte[] pngBytes, int offset, int i) {
        pngBytes[offset++] = (byte) (i >> 24);
        pngBytes[offset++] = (byte) (i >> 16);
        pngBytes[offset++] = (byte) (i >> 8);
        pngBytes[offset++] = (byte) i;
        return offset;
    }

    public final int getHeight() {
        return 208;
    }

    public final void setFullScreenMode(boolean mode) {
        super.setFullScreenMode(mode);
    }

    private void flushScreen() {
        try {
            this.paintFrame(this.cachedGraphics, this.currentFlags);
            this.flushGraphics();
        } catch (Exception exception) {
            // A failed draw refetches the graphics context for the next frame.
            this.cachedGraphics = this.getGraphics();
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    private void setView(int cameraX, int cameraY, int offX, int offY) {
        this.sceneTimer = offX;
        this.sceneIndex = offY;
    }

    public int currentFlags;
    public GameData resources;
    private Graphics cachedGraphics;
    public int sceneTimer;
    public int sceneIndex;

    public static Image createPng(int width, int height, int bpp, byte[] image, int imageLen, byte[] palette0, int transparent, int flags) {
        boolean raw;
        byte[] palette = palette0;
        // Row length in bytes, rounded up to whole bytes; 15 pixels at 4 bits per pixel give 60
        // bits, so 8 bytes.
        int bytesPerPixel = width * bpp + 7 >> 3;
        // With flag bit 1 set the caller supplies finished chunk data of imageLen bytes; otherwise
        // each row is stored with one leading filter byte.
        int dataLen = (raw = (flags & 1) != 0) ? imageLen : (bytesPerPixel + 1) * height;
        // Stored deflate blocks hold at most 65535 bytes, so each block is capped near 64000 and
        // rounded down to whole rows (filter byte plus pixels); with 40-byte rows plus a filter
        // byte that is 1560 rows, 63960 bytes.
        int chunkSize = 64000 / (bytesPerPixel + 1) * (bytesPerPixel + 1);
        int numColors = palette0.length / 3;
        // The buffer size is the sum of every chunk: 29 header bytes plus a 4-byte header CRC, the
        // palette chunk and the transparency chunk each with 12 bytes of length, type and CRC, the
        // data chunk with 2 zlib header bytes, 5 bytes per stored block and a 4-byte Adler-32, and
        // the 12-byte trailing chunk.
        byte[] pngBytes = new byte[33 + (12 + palette0.length) + (12 + numColors) + (18 + 5 * ((dataLen + chunkSize - 1) / chunkSize) + dataLen) + 12];
        int pos = 0;
        System.arraycopy(GameScreen.pngData, pos, pngBytes, pos, 29);
        pos += 29;
        // Width and height are written only into the low two bytes of their big-endian header
        // fields, so both must stay below 65536.
        pngBytes[18] = (byte) (width >> 8);
        pngBytes[19] = (byte) width;
        pngBytes[22] = (byte) (height >> 8);
        pngBytes[23] = (byte) height;
        pngBytes[24] = (byte) bpp;
        // The header CRC covers the 4-byte chunk type and 13 data bytes, the 17 bytes ending at
        // pos.
        pos = GameScreen.writeInt(pngBytes, pos, GameScreen.crc32(pngBytes, pos, 17));
        pos = GameScreen.writeInt(pngBytes, pos, palette0.length);
        pos = GameScreen.writeInt(pngBytes, pos, 1347179589);
        System.arraycopy(palette, 0, pngBytes, pos, palette0.length);
        // The CRC starts over the chunk type, so the range is the palette length plus 4 bytes.
        pos = GameScreen.writeInt(pngBytes, pos += palette0.length, GameScreen.crc32(pngBytes, pos, palette0.length + 4));
        pos = GameScreen.writeInt(pngBytes, pos, numColors);
        pos = GameScreen.writeInt(pngBytes, pos, 1951551059);
        // With flag bit 4 set, palette entry 0 is left fully transparent; all other entries take
        // the given transparency value.
        if ((flags & 4) != 0) {
            pngBytes[pos++] = 0;
        } else {
            pngBytes[pos++] = (byte) transparent;
        }
        for (int i = 1; i < numColors; ++i) {
            pngBytes[pos++] = (byte) transparent;
        }
        pos = GameScreen.writeInt(pngBytes, pos, GameScreen.crc32(pngBytes, pos, numColors + 4));
        if (raw) {
            pos = GameScreen.writeInt(pngBytes, pos, imageLen);
            pos = GameScreen.writeInt(pngBytes, pos, 1229209940);
            System.arraycopy(image, 0, pngBytes, pos, imageLen);
            pos = GameScreen.writeInt(pngBytes, pos += imageLen, GameScreen.crc32(pngBytes, pos, dataLen + 8));
        } else {
            int i = 0;
            pos = GameScreen.writeInt(pngBytes, pos, dataLen + 6 + 5 * ((dataLen + chunkSize - 1) / chunkSize));
            pos = GameScreen.writeInt(pngBytes, pos, 1229209940);
            // The two zlib header bytes precede the stored blocks and are not counted by the
            // Adler-32 checksum.
            pngBytes[pos++] = 120;
            pngBytes[pos++] = -38;
            while (i < dataLen) {
                int len = dataLen - i;
                if (len > chunkSize) {
                    len = chunkSize;
                }
                // The first header byte is 1 only for the final stored block, so readers stop
                // inflating after it; every other block gets 0.
                pngBytes[pos++] = (byte) (i + len == dataLen ? 1 : 0);
                pngBytes[pos++] = (byte) len;
                pngBytes[pos++] = (byte) (len >> 8);
                pngBytes[pos++] = (byte) (len ^ 0xFFFFFFFF);
                // The block header stores the length little-endian followed by its ones'
                // complement, as stored (uncompressed) deflate blocks require; a 64000-byte block
                // writes 0x00 0xFA then 0xFF 0x05.
                pngBytes[pos++] = (byte) ((len ^ 0xFFFFFFFF) >> 8);
                // Rows are copied whole into each block; since chunkSize is a multiple of the row
                // length, no row is split across two blocks.
                int j = i / (bytesPerPixel + 1);
                while (j < (i + len) / (bytesPerPixel + 1)) {
                    // Filter type 0 means the row bytes are stored unchanged.
                    pngBytes[pos++] = 0;
                    System.arraycopy(image, j * bytesPerPixel, pngBytes, pos, bytesPerPixel);
                    pos += bytesPerPixel;
                    ++j;
                }
                i += len;
            }
            int adlerPos = pos;
            // The Adler-32 covers only the pixel data, so the scan skips the 5 header bytes that
            // sit between consecutive blocks.
            int adlerLen = dataLen + 5 * ((dataLen - 1) / chunkSize);
            int s1 = 1;
            int s2 = 0;
            int index = adlerPos - adlerLen;
            int blockSize = chunkSize;
            while (index < adlerPos) {
                // 65521 is the Adler-32 modulus; both sums are reduced every byte so they never
                // overflow.
                s2 = (s2 + (s1 = (s1 + (pngBytes[index] & 0xFF)) % 65521)) % 65521;
                if (--blockSize == 0) {
                    index += 5;
                    blockSize = chunkSize;
                }
                ++index;
            }
            pos = GameScreen.writeInt(pngBytes, adlerPos, (s2 << 16) + s1);
            // This CRC spans the data chunk type, the zlib header, all block headers, the pixel
            // data and the Adler-32, ending at pos.
            pos = GameScreen.writeInt(pngBytes, pos, GameScreen.crc32(pngBytes, pos, 15 + dataLen + 5 * ((dataLen - 1) / chunkSize)));
        }
        System.arraycopy(GameScreen.pngData, 29, pngBytes, pos, 12);
        Image image2;
        Image img = image2 = Image.createImage(pngBytes, 0, pngBytes.length);
        return img;
    }
}
