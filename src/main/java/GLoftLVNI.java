import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GLoftLVNI extends MIDlet {
    
    /* stores the running instance */
    public GLoftLVNI() {
        GLoftLVNI.instance = this;
    }
    
    
    /*
     * On the first start the game canvas is created, shown and its thread is started.
     * Otherwise the canvas is set to the display again.
     */
    public final void startApp() {
        
        if (GLoftLVNI.display == null)
        {
            GLoftLVNI.display = Display.getDisplay(this);

        }
        if (GLoftLVNI.gameCanvas == null) {

            GLoftLVNI.gameCanvas = new GameCanvas();
            GLoftLVNI.display.setCurrent(GLoftLVNI.gameCanvas);
            // The game thread is started only once. A later startApp only shows the canvas again.
            new Thread(GLoftLVNI.gameCanvas).start();
        }
        else
        {
            GLoftLVNI.display.setCurrent(GLoftLVNI.gameCanvas);
        }
    }
    
    /* called when the application is paused; nothing to do here */
    public final void pauseApp() {
    }
    
    /*
     * If the game canvas exists, the platform URL is requested when one is defined
     * and the canvas exit method is called. Afterwards the MIDlet is destroyed.
     */
    public final void destroyApp(boolean unconditional) {

        if (GLoftLVNI.gameCanvas != null) {

            if (LinkConfig.platformUrl != null) {
                try {
                    // Exceptions from platformRequest are ignored so the exit still runs.
                    platformRequest(LinkConfig.platformUrl);
                } catch (Exception ignored) {
                }
            }

            GameCanvas.exitGame();
        }
        notifyDestroyed();
    }
    
    /* declare class global variables */
    static GLoftLVNI instance = null;
    static GameCanvas gameCanvas = null;
    static Display display = null;    
    static String insertedValue = null;
    static int volumeLevel;
    static int maxSounds;
    private static byte[][] soundData; 
    private static int[] soundTypes;
    private static Hashtable soundIndex;
    private static Player[] players = new Player[1];
    private static Player flyerPlayer;
    private static int[] commands;
    private static int[] channelSlots;
    private static int[] priorities;
    private static int[] playerStates;
    private static int[] volumes;
    private static int[] loopCounts;
    private static int lastSoundId = -1;
    static boolean soundEnabled = false;

    /* Channel used for the sounds 22 to 35. These rotate over the channels 1 to 3,
       all other sounds are played on channel 0.
    */
    static int currentChannel = 1;

    private static final int SOUND_ATTACK_HUMANS_START = 22;
    private static final int SOUND_FLYER = 27;

	/* Playback codes */
	private static final int CODE_CREATE = 1;
	private static final int CODE_START = 2;
	private static final int CODE_STOP = 3;
	private static final int CODE_PAUSE = 4;
	private static final int CODE_RESUME = 5;

	/* Player states */
	private static final int STATE_STOPPED = 1;
	private static final int STATE_STARTED = 2;
	private static final int STATE_PAUSED = 3;
	
	static Random random =  new Random(System.currentTimeMillis());

	static int cosTable[];

	private static byte[] readBuffer;

	/* resource stream handling */
	static InputStream resourceStream;
	private static String resourcePath;
	static int entryCount;
	private static int[] offsets;
	private static int headerSize;
	static int[] entrySizes;
	private static int streamPos;
	static int entryType;

	/* mime types to be used for sound decoding */
	static final String[] mimeTypes = { "?", "audio/x-wav", "audio/midi" };

	static int totalStrings;
	static int stringBase;
	static byte[] stringData;
	static int[] stringOffsets;

	static int langIndex = 0;

	static int startLangIndex = langIndex;

	/* resource paths  */
	static final String[] resourceNames = { "/3"};

	static final int[] languageNameIds = { 32 };
	
	
	/* initialize the sound system and allocate memory */
	static void initSoundSystem(){
		initArrays(SOUND_MAX_COUNT);
	}
	
	static void preloadAll() {
		for (int i = 0; i < SOUND_MAX_COUNT; i++) {
			loadSoundData(i);
		}
	}
	
	static int randomRange(int numberRangeStart, int numberRangeEnd) {
		// An empty range returns the bound itself.
		if (numberRangeEnd == numberRangeStart){
			return numberRangeEnd;
		}
		int value;

		if ((value = GLoftLVNI.random.nextInt()) < 0) {
			value *= -1;
		}

		// For end > start the result lies in [start, end), e.g. randomRange(3, 7) gives 3 to 6.
		value = value % (numberRangeEnd - numberRangeStart);
		value += numberRangeStart;

		return value;
	}
	static int randomExcluding(int numberRangeStart, int numberRangeEnd, int excludedNumber) {
	      // The range must hold a value other than excludedNumber, otherwise this loop never ends.
	      int value = GLoftLVNI.randomRange(numberRangeStart, numberRangeEnd);
	      while (value == excludedNumber)
	    	  value = GLoftLVNI.randomRange(numberRangeStart, numberRangeEnd);
	      return value;
	}
	
	static void loadSound(int soundId){
		loadSoundData(soundId);
	}
	
	static void unloadSound(int soundId){
		unloadSoundData(soundId);
	}
	
	static void playEffect(int soundId) {
		playEvent(soundId, 1);
	}
	

	
	private static int findFreeChannel() {

		// Searches channels 1 to 3 round robin, starting after the last used one and wrapping from
		// 3 back to 1, so channel 0 is never chosen. A channel qualifies when it is not started or
		// its loop count is not -1. The current channel itself is never tested, so -1 comes back
		// when the other two are taken.
		int currentQueIndex = currentChannel + 1;
		if(currentQueIndex == SOUND_MAX_QUEUES)
			currentQueIndex = 1;
		
		while (currentQueIndex != currentChannel) {
			if (playerStates[currentQueIndex] != STATE_STARTED || loopCounts[currentQueIndex] != -1)
				return currentQueIndex;
			
			if (++currentQueIndex == SOUND_MAX_QUEUES)
				currentQueIndex = 1;
		}
		return -1;
	}

	static void playEvent(int soundId, int loopCount) {
		
		if (GLoftLVNI.soundEnabled) {
			// Sound 27 with loop count 2 bypasses the channels and uses its own player. While that
			// player does not exist yet, this call only loads it, and the sound plays on a later
			// call.
			if (soundId == SOUND_FLYER && loopCount == 2) {
				playFlyer();
				return;
			}

			if(soundId >= SOUND_ATTACK_HUMANS_START && soundId < SOUND_ATTACK_HUMANS_START + 14)
			{
				int channel = findFreeChannel();

				if (channel == -1) // no free channel
					return;
				currentChannel = channel;

				// The stop is queued first and startChannel replaces it with a start. If
				// startChannel returns early (sound not loaded, or the running sound is kept), the
				// stop remains and the channel is stopped on the next processCommands.
				queueStop(currentChannel);
				startChannel(currentChannel, soundId, loopCount, 100, 0);
			}
			else // all other sounds use channel 0
			{
				queueStop(0);
				startChannel(0, soundId, loopCount, 100, 0);			
			}				
		}
	}

	private static void playFlyer() {
		if (flyerPlayer == null) {
			loadSoundData(SOUND_FLYER);
			return;
		}

		try {
			if (flyerPlayer.getState() == Player.UNREALIZED)
			{
				flyerPlayer.realize();
			}

			if (flyerPlayer.getState() == Player.REALIZED)
			{
				flyerPlayer.prefetch();
			}
			
			flyerPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("EXCEPTION AT PLAYING FLYER SOUND::");
		}
	}

	static void stopAllSounds() {
		releaseAll();
	}

	/* initialize the arrays that store the sound data */	
	private static final int SOUND_MAX_COUNT = 40;
	private static final int SOUND_MAX_QUEUES = 4;
	private static void initArrays(int count) {

		if (players != null) {
			players = null;
		}
		// Four channels: 0 for general sounds, 1 to 3 for the rotating ones. The count argument
		// only sizes the sound slots.
		players = new Player[SOUND_MAX_QUEUES];

		if (commands != null) {
			commands = null;
		}
		commands = new int[SOUND_MAX_QUEUES];

		if (channelSlots != null) {
			channelSlots = null;
		}
		channelSlots = new int[SOUND_MAX_QUEUES];

		if (priorities != null) {
			priorities = null;
		}
		priorities = new int[SOUND_MAX_QUEUES];

		if (playerStates != null) {
			playerStates = null;

		}
		playerStates = new int[SOUND_MAX_QUEUES];

		if (volumes != null) {
			volumes = null;		
		}
		volumes = new int[SOUND_MAX_QUEUES];

		if (loopCounts != null) {
			loopCounts = null;
		}
		loopCounts = new int[SOUND_MAX_QUEUES];

		maxSounds = count;
		soundIndex = new Hashtable<Integer, Integer>(maxSounds);
		if (soundData != null) {
			soundData = null;
		}
		soundData = new byte[maxSounds][];

		if (soundTypes != null) {
			soundTypes = null;
		}
		soundTypes = new int[maxSounds];		
		volumeLevel = 100;
	}

	/* load a sound, if the sound is not already loaded */
	private static void loadSoundData(int soundId) {

		if (soundId >= 0) {

			// soundIndex maps sound id to data slot. Slots are filled first-free, so a slot number
			// need not match the sound id.
			int slot = findSoundSlot(soundId);
			if (slot != -1) // the sound is already loaded
				return;

			slot = 0; // search the first free slot
			while (GLoftLVNI.soundData[slot] != null) // the slot is
																// used
				slot++;

			GLoftLVNI.soundData[slot] = GLoftLVNI.readEntry(soundId);

			// The flyer sound is handled separately
			if (soundId == SOUND_FLYER){
				try {

					if (flyerPlayer == null) {
						ByteArrayInputStream inputStream = new ByteArrayInputStream(
								GLoftLVNI.soundData[slot]);
						flyerPlayer = Manager.createPlayer(inputStream,
								"audio/x-wav");
						flyerPlayer.realize();
						System.out.println("Flyer Player created Success fully");

					}
				} catch (Exception ex) {
					System.out.println("Exception at creating flyerplayer");
				}
			}
			// entryType still holds the type byte consumed by readEntry's seek, and createPlayer
			// later uses it to index mimeTypes. It must therefore be read after readEntry.
			GLoftLVNI.soundTypes[slot] = GLoftLVNI.entryType;
			GLoftLVNI.soundIndex.put(new Integer(soundId), new Integer(
					slot));

		}
	}

	/* remove the sound data from current list */
	private static void unloadSoundData(int soundId) {

		Integer entry = new Integer(soundId);

		// we first have to find the location
		int slot = findSoundSlot(soundId);

		// does this id exist?
		if (slot < 0)
			return;

		// remove the hash entry and delete the data; channels on the slot drop their players, as the
		// slot may next hold another sound
		GLoftLVNI.soundIndex.remove(entry);
		GLoftLVNI.soundData[slot] = null;
		for (int j = 0; j < SOUND_MAX_QUEUES; j++) {
			if (channelSlots[j] == slot) {
				releasePlayer(j);
			}
		}

		// invoke the garbage collector, because we will need the space
		System.gc();
	}

	/*
	 * searches for a slot that holds a sound with the given ID
	 * 
	 * @return index of the slot or -1 if the slot is not found
	 */
	private static int findSoundSlot(int soundId) {
		Integer entry = new Integer(soundId);
		Integer index = (Integer) GLoftLVNI.soundIndex.get(entry);

		if (index == null) {
			return -1;
		} 
		return index.intValue();
	}

	/* initialize the parameters of the queue */
	private static void startChannel(int queueId, int soundId, int loopCount, int volume, int priority) {

		if (soundId < SOUND_ATTACK_HUMANS_START) {
			// Only sounds below 22 are recorded as the last one played.
			lastSoundId = soundId;
		}
		
		int slotIndex = findSoundSlot(soundId);

		if (slotIndex < 0) {
			return;
		}

		// A channel already holding this slot in the stopped state keeps its prefetched player.
		// Otherwise the old player is released first.
		boolean reusePlayer = channelSlots[queueId] == slotIndex
				&& playerStates[queueId] == STATE_STOPPED;

		if (!reusePlayer) {
			// keep the running sound when its priority is lower than the new one
			// or when it is the same sound and its data slot is below 22
			if (playerStates[queueId] == STATE_STARTED
					&& (priorities[queueId] < priority || channelSlots[queueId] == slotIndex
							&& slotIndex < SOUND_ATTACK_HUMANS_START)) {
				return;
			}

			releasePlayer(queueId);
		}

		// setup new data
		commands[queueId] = CODE_START;
		channelSlots[queueId] = slotIndex;
		priorities[queueId] = priority;
		loopCounts[queueId] = loopCount;
		volumes[queueId] = volume;

		if (!reusePlayer) {
			// State 0 makes startPlayer build a new player for the new slot.
			playerStates[queueId] = 0;
		}
	}

	/* mark the queue for removal */
	private static void queueStop(int queueId) {
		commands[queueId] = CODE_STOP;
	}

	/* stop the referenced sound */
	static void stopSound(int soundId) {
		int slot = findSoundSlot(soundId);
		for (int j = 0; j < SOUND_MAX_QUEUES; j++) {
			if (channelSlots[j] == slot) {
				queueStop(j);
			}
		}
	}

	/* set up a player in the referenced slot */
	private static void createPlayer(int queueIndex) {
		try {
			int slot = channelSlots[queueIndex];
			ByteArrayInputStream inputStream = new ByteArrayInputStream(
					soundData[slot]);
			String type = mimeTypes[soundTypes[slot]];
			players[queueIndex] = Manager.createPlayer(inputStream, type);

			if (players[queueIndex] == null) {
				return;
			}

			players[queueIndex].realize();
			players[queueIndex].prefetch();
			playerStates[queueIndex] = STATE_STOPPED;
		} catch (Exception ignored) {
		}
	}

	/* starts the player and sets him in the started state */
	private static void startPlayer(int queueIndex) {
		try {
			int slot = channelSlots[queueIndex];
			// A new player is built unless the channel holds a prefetched player in the stopped
			// state, which is rewound.
			if (channelSlots[queueIndex] != slot
					|| playerStates[queueIndex] != STATE_STOPPED) {
				createPlayer(queueIndex);
			} else {
				players[queueIndex].setMediaTime(0);
			}
			// Loop count 0 means endless playback, passed to the player as -1.
			if (loopCounts[queueIndex] == 0)
				players[queueIndex].setLoopCount(-1);
			else
				players[queueIndex].setLoopCount(loopCounts[queueIndex]);
			
			VolumeControl vc = (VolumeControl) players[queueIndex]
					.getControl("VolumeControl");
			
			// The channel volume is scaled by the global level, e.g. 80 at level 50 gives 40. A
			// missing VolumeControl throws here, so the player does not start and the state stays
			// unchanged.
			vc.setLevel(volumes[queueIndex] * volumeLevel / 100);
			players[queueIndex].start();
			playerStates[queueIndex] = STATE_STARTED;
		} catch (Exception ignored) {
		}
	}

	/* stops the player and sets him in the stopped state */
	private static void stopPlayer(int queueIndex) {
		if (players[queueIndex] == null) {
			return;
		}

		try {
			players[queueIndex].stop();
		} catch (Exception ignored) {
		}

		playerStates[queueIndex] = STATE_STOPPED;
	}

	/* pauses the player and sets him in the paused state */
	private static void pausePlayer(int queueIndex) {
		try {
			players[queueIndex].stop();
		} catch (Exception ignored) {
		}

		playerStates[queueIndex] = STATE_PAUSED;
	}

	/* resumes the player and sets him in the started state */
	private static void resumePlayer(int queueIndex) {
		try {
			players[queueIndex].start();
			playerStates[queueIndex] = STATE_STARTED;
		} catch (Exception ignored) {
		}
	}

	/* processes the stored commands and launches the corresponding commands */
	static void processCommands() {
		if (commands == null) {
			return;
		}

		int queueIndex;
		int commandCode;
		
		for (queueIndex = 0; queueIndex < SOUND_MAX_QUEUES; queueIndex++) {
			
			try {
				// Commands run here, not when queued, so playEvent and stopSound take effect on
				// the next call. A command is cleared only after it ran without an exception.
				if ((commandCode = commands[queueIndex]) == 0) {
					continue;
				}
				
				switch (commandCode) {

				case CODE_CREATE: {
					createPlayer(queueIndex);
					break;
				}
				case CODE_START: {
					startPlayer(queueIndex);
					break;
				}
				case CODE_STOP: {
					stopPlayer(queueIndex);
					break;
				}
				case CODE_PAUSE: {
					pausePlayer(queueIndex);
					break;
				}
				case CODE_RESUME: {
					resumePlayer(queueIndex);
					break;
				}
				}

				// reset the command slot
				commands[queueIndex] = 0;
			}

			catch (Exception ignored) {
			}
		}
	}

	
	/* tests if the sound is currently playing */
	static boolean isPlaying(int queId, int soundId) {
		
		// Out-of-range ids return false instead of throwing.
		if ((soundId < 0 || soundId >= SOUND_MAX_COUNT) || (queId < 0 || queId >= SOUND_MAX_QUEUES)) {
			return false;
		}

		if (players[queId] == null || channelSlots[queId] != findSoundSlot(soundId)) {
			return false;
		}

		return players[queId].getState() == Player.STARTED;
	}

	/* close the player and frees the memory */
	private static void releasePlayer(int queId) {
		try {
			if (players[queId] != null) {
				// Stop, deallocate and close release the player's resources before the reference
				// is dropped.
				players[queId].stop();
				players[queId].deallocate();
				players[queId].close();
				players[queId] = null;

				System.gc();
			}

			// Clearing state and command keeps processCommands off this channel and makes the next
			// start create a new player.
			playerStates[queId] = 0;
			commands[queId] = 0;
		} catch (Exception ignored) {
		}
	}

	/* releases all players and all their resources */
	static void releaseAll() {
		for (int queId = 0; queId < SOUND_MAX_QUEUES; queId++) {
			queueStop(queId);
			releasePlayer(queId);
		}
	}

	static int getLastSoundId() {
		return lastSoundId;
	}

	

	/* reads a two-dimensional short array from a resource entry */
	static final short[][] readShortMatrix(int resID) {
		short[][] matrix = null;
		short[] row = null;
		seekEntry(resID);
		// seekEntry already consumed the type byte. This skips one more byte before the row count.
		// Rows with 0 columns stay null.
		readUnsignedByte();
		int rowCount = readInt();
		matrix = new short[rowCount][];
		for (int i = 0; i < rowCount; i++) {
			int columnCount = readInt();
			if (columnCount != 0) {
				row = new short[columnCount];
				for (int j = 0; j < columnCount; j++) {

					row[j] = (short) readUnsignedShort();
				}
				matrix[i] = row;
			}
		}

		return matrix;
	}

	/* reads a short array from a resource entry */
	static final short[] readShortArray(int resID) {
		short[] values = null;
		seekEntry(resID);
		readUnsignedByte();
		int length = readInt();
		values = new short[length];

		for (int i = 0; i < length; i++)
			values[i] = (short) readUnsignedShort();

		return values;
	}

	/* reads a byte array from a resource entry */
	static final byte[] readByteArray(int resID) {
		byte[] values = null;
		seekEntry(resID);
		readUnsignedByte();
		int length = readInt();
		values = new byte[length];

		for (int i = 0; i < length; i++)
			values[i] = (byte) readUnsignedByte();

		return values;
	}

	/* reads a two-dimensional byte array from a resource entry */
	static final byte[][] readByteMatrix(int resID) {
		byte[][] matrix = null;
		byte[] row = null;
		seekEntry(resID);
		readUnsignedByte();
		int rowCount = readInt();
		matrix = new byte[rowCount][];
		for (int i = 0; i < rowCount; i++) {
			int columnCount = readInt();
			if (columnCount != 0) {
				row = new byte[columnCount];
				for (int j = 0; j < columnCount; j++) {

					row[j] = (byte) readUnsignedByte();
				}
				matrix[i] = row;
			}
		}

		return matrix;
	}

	/* reads a long array from a resource entry */
	static final long[] readLongArray(int resID) {
		long[] values = null;
		seekEntry(resID);
		readUnsignedByte();
		int length = readInt();
		values = new long[length];

		for (int i = 0; i < length; i++)
			values[i] = readLong();

		return values;
	}

	static boolean openResource(String filename) {
		// This compares references, so only the same String object skips reopening. An equal but
		// different string reopens the resource and rereads the header.
		if (filename == resourcePath) {
			return true;
		}

		if (resourceStream != null) {
			closeResource();
		}

		resourcePath = filename;
		try {
			resourceStream = resourcePath.getClass().getResourceAsStream(
					resourcePath);
		} catch (Exception e) {
		}

		streamPos = 0;
		// The header is an int entry count followed by one little-endian int end offset per entry.
		entryCount = readInt();
		headerSize = 4;

		if (offsets != null) {
			offsets = null;
		}
		offsets = new int[entryCount + 1];

		if (entrySizes != null) {
			entrySizes = null;
		}
		entrySizes = new int[entryCount];

		offsets[0] = 0;

		for (int i = 0; i < entryCount; i++) {
			offsets[i + 1] = readInt();
			headerSize += 4;
			// Each offset marks the end of an entry, and every entry starts with one type byte, so
			// the size leaves that byte out. With 2 entries and offsets 10 and 25 the header is 12
			// bytes, entry 0 starts at byte 12 with 9 data bytes, and entry 1 starts at byte 22
			// with 14.
			entrySizes[i] = offsets[i + 1] - offsets[i] - 1;
		}

		return true;
	}

	static int seekEntry(int resID) {
		// The stream only moves forward. An entry before the current position is reached by
		// reopening the resource and skipping from byte 0. The type byte is always consumed here
		// and kept in entryType.
		int offset = offsets[resID] + headerSize;

		if (streamPos == offset) {
			entryType = readUnsignedByte();
			return entrySizes[resID];
		}

		if (streamPos > offset) {
			if (resourceStream != null) {
				try {
					resourceStream.close();
				} catch (Exception e) {
				}
			}
			resourceStream = resourcePath.getClass().getResourceAsStream(
					resourcePath);
			streamPos = 0;
		} else {
			offset -= streamPos;
		}

		skipBytes(offset);
		entryType = readUnsignedByte();
		return entrySizes[resID];
	}

	static void skipBytes(int n) {
		try {
			if (readBuffer == null) {
				readBuffer = new byte[256];
			}

			// Skips by reading into a 256-byte scratch buffer. A read may return fewer bytes than
			// asked for, so streamPos advances by what it returned, until n bytes or the end.
			int count;
			while (n > 0 && (count = resourceStream.read(readBuffer, 0, n > 256 ? 256 : n)) > 0) {
				streamPos += count;
				n -= count;
			}
		} catch (Exception e) {
		}
	}

	static void closeResource() {
		try {
			if (resourcePath != null) {
				resourcePath = null;
			}
			if (resourceStream != null) {
				resourceStream.close();
				resourceStream = null;
			}

			streamPos = -1;

			System.gc();
		} catch (Exception e) {
		}
	}

	static int readUnsignedByte() {
		int b = 0;
		try {
			// At end of stream read returns -1, which the mask turns into 255.
			b = resourceStream.read();
			streamPos++;
		} catch (Exception e) {
		}
		return b & 0xff;
	}

	static int readBytes(byte[] buffer) {
		return readBytes(buffer, 0, buffer.length);
	}

	static int readBytes(byte[] buffer, int offset, int len) {
		int count = 0;

		try {
			int n;
			// A read may return fewer bytes than asked for: it goes on until len bytes are read or
			// the stream ends.
			while (count < len && (n = resourceStream.read(buffer, offset + count, len - count)) > 0) {
				count += n;
				streamPos += n;
			}
		} catch (Exception e) {
		}

		return count;
	}

	static byte[] readEntry(int resID) {
		byte[] buffer = null;

		try {
			if (resID < 0 || resID >= entryCount) {
				return null;
			}

			seekEntry(resID);
			buffer = new byte[entrySizes[resID]];
			readBytes(buffer, 0, buffer.length);
		} catch (Exception e) {
		}
		return buffer;
	}

	static int readUnsignedShort() {
		// Little endian: bytes 0x34 then 0x12 give 0x1234.
		return readUnsignedByte() | readUnsignedByte() << 8;
	}

	static int readInt() {
		return readUnsignedByte() | readUnsignedByte() << 8
				| readUnsignedByte() << 16 | readUnsignedByte() << 24;
	}

	/* reads a little endian long value */
	private static long readLong() {
		// The low half is masked so its sign bit does not spread into the high 32 bits.
		return readInt() & 0xFFFFFFFFL | (long) readInt() << 32;
	}

	static int sin(int index) throws Exception {
		// Index 70 reads 64 - 70 = -6, which the mask turns into 250.
		return cos(64 - index);
	}

	static int cos(int index) throws Exception {
		// The index is masked to 0..255, so the table needs 256 entries.
		return cosTable[index & 0xff];
	}

	/* integer square root, computed bit by bit */
	static int isqrt(long number) {
		// Builds 16 result bits, so the floor root is exact for inputs below 2^32. For example,
		// isqrt(10) is 3.
		long shifter = 32768L;
		long bitIndex = 15L;
		long answer = 0L;
		long root = 0L;
		do {
			root = (answer << 1) + shifter << (int) bitIndex--;
			if (number >= root) {
				answer += shifter;
				number -= root;
			}
			shifter >>= 1;
		} while (shifter > 0L);
		return (int) answer;
	}

	static void loadStrings(int resID) {
		loadStringTable(resID, -1);
	}

	static void loadStringTable(int firstEntry, int secondEntry) {
		totalStrings = 0;
		stringOffsets = null;
		stringData = null;
		openResource(resourceNames[langIndex]);
		seekEntry(0);
		// Entry 0 holds one int per entry giving its string count, read in order up to the higher
		// index.
		int range = (secondEntry < 0) ? firstEntry : Math.max(firstEntry, secondEntry);
		for (int i = 1; i <= range; i++) {
			int entries = GLoftLVNI.readInt();
			if (i == firstEntry || i == secondEntry) {
				totalStrings += entries;
			}
		}
		seekEntry(firstEntry);
		// The first entry starts with its string count, then one end offset per string, then the
		// string bytes. stringOffsets[0] stays 0.
		stringBase = readInt();

		stringOffsets = null;
		stringOffsets = new int[totalStrings + 1];

		int i = 1;
		while (i < stringBase + 1) {
			stringOffsets[i] = GLoftLVNI.readInt();
			i++;
		}

		int length = stringOffsets[stringBase];

		if (secondEntry >= 0) {
			// The second entry holds a count int and one offset per string ahead of its text, so
			// those bytes are subtracted. With 3 strings in the first entry and 2 in the second, 12
			// bytes are removed from its size.
			length += entrySizes[secondEntry] - ((totalStrings - stringBase + 1) << 2);
		}

		stringData = null;
		stringData = new byte[length];
		readBytes(stringData, 0, stringOffsets[stringBase]);

		if (secondEntry >= 0) {
			seekEntry(secondEntry);
			readInt();

			i = stringBase + 1;
			while (i < totalStrings + 1) {
				// Offsets of the second entry are shifted past the first entry's text, so its
				// strings continue the id range. With 3 strings in the first entry, its first string gets
				// id 3.
				stringOffsets[i] = stringOffsets[stringBase] + readInt();
				i++;
			}

			readBytes(stringData, stringOffsets[stringBase], stringOffsets[totalStrings] - stringOffsets[stringBase]);
		}

		// After closing, the next openResource reopens from the start.
		closeResource();
	}

	static String getString(int textID) {
		// The id is offset by stringBase, the string count of the first entry loadStringTable read.
		return decodeString(stringBase + textID);
	}

	static String decodeString(int id) {
		try {
			int length = stringOffsets[id + 1] - stringOffsets[id];
			// An empty string decodes to null, not "".
			if (length == 0) {
				return null;
			}
			int start = stringOffsets[id];
			// Inserted text may add at most 256 bytes beyond the raw length. More throws, and the
			// method returns null.
			byte[] decoded = new byte[length + 256];
			int outPos = 0;
			byte[] append = null;
			for (int i = 0; i < length; i++) {
				append = null;
				int index = start + i;
				if (stringData[index] == '|') {
					decoded[outPos++] = (byte) '\n';
				} else if (stringData[index] == '`') {
					decoded[outPos++] = (byte) '\t';
				} else if (stringData[index] == '}') {
					if (GameCanvas.playerName == null) {
						// Without a player name the marker is dropped.
						continue;
					}
					append = GameCanvas.playerName.getBytes("UTF-8");
				} else if (stringData[index] == '~') {
					append = "".getBytes();
				} else if (stringData[index] == '>') {
					if (insertedValue == null) {
						append = "".getBytes();
					} else {
						append = insertedValue.getBytes("UTF-8");
					}
				} else if (stringData[index] == '{') {
					i++;
					// Each marker letter moves two ids: '{C' with unitType 1 reads string 890 + 4
					// + 1 = 895. The letter itself is consumed.
					int offset = (stringData[index + 1] - 'A') << 1;
					int unitType = 0;
					if (GameCanvas.units != null && GameCanvas.units[0] != null) {
						unitType = GameCanvas.units[0].stats[0];
					}
					String text = decodeString(890 + offset
							+ unitType);
					append = text.getBytes("UTF-8");
				} else if (stringData[index] == '[') {
					int unitType = 0;
					if (GameCanvas.units != null && GameCanvas.units[0] != null) {
						unitType = GameCanvas.units[0].stats[0];
					}
					// "[a|b]" yields a when unitType is 0 and b otherwise. The index then stops
					// on the closing ']', which the loop step passes.
					int openChar = (unitType == 0) ? '[' : '|';
					int closeChar = (unitType == 0) ? '|' : ']';
					while (stringData[start + i] != openChar) {
						i++;
					}
					i++;
					int textStart = start + i;
					while (stringData[start + i] != closeChar) {
						i++;
					}
					int textEnd = start + i;
					append = new byte[textEnd - textStart];
					System.arraycopy(stringData, textStart, append, 0, textEnd - textStart);

					while (stringData[start + i] != ']') {
						i++;
					}
				} else {
					decoded[outPos++] = stringData[index];
				}

				if (append != null) {
					System.arraycopy(append, 0, decoded, outPos, append.length);
					outPos += append.length;
				}
			}
			return new String(decoded, 0, outPos, "UTF-8");
		} catch (Exception ex) {
		}
		return null;
	}
}
