/*
 * Unit models one character on the tile map and also hosts the shared game logic around
 * characters. Each instance keeps an int stats array sized by the stat table, a byte state array
 * of sprite slot, animation, template and path fields, and an 8.8 fixed-point position whose high
 * bits give the map cell. Static code parses the stat table (loadTables, readStat, findValue),
 * evaluates data-driven rules from lookupTable, runs the message queue that drawMessages draws and
 * tickGame checks, and keeps achievements, jobs and cooldowns. loadTables must run before any unit
 * is built, since the constructor sizes stats by entryCount, and loadLookup must run before
 * evaluate.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit{

	/**
	 * Sequence the lead sprite plays at the next nextTurn; -1 there falls back to sequence 0, and
	 * nextTurn sets it back to -1 after using it.
	 */
	static int pendingSelection = -1;
	 /**
	  * Indexed by stat id from the stat table. stats[0] is 0 or 1 and picks the size 8 + stats[0]
	  * * 2 and so the layer (size - 8) / 2; stats[1] is a name string id, stats[0x37] the face
	  * index, and stats[0x34] mirrors the current animation.
	  */
	 int[] stats;
	 /**
	  * Per-unit byte fields, 0x15 long. Slots used here: 0 size, 2 animation id, 3 set while a tip
	  * animation overrides, 4 animation to restore, 5 sprite slot in GameCanvas.sprites, 6 unit
	  * index, 7 saved mirroring, 8 to 10 timing from setAnim, 11 sprite sequence, 12 partner unit,
	  * 13 template, 0xe path table row, 15 palette slot, 16 the lead's saved sequence, 18 path
	  * step, 20 present flag.
	  */
	 byte[] state;
	 /**
	  * Map coordinates in 8.8 fixed point: position >> 8 is the cell, so 0x0380 lies in cell 3. An
	  * x of -255 marks a unit that moveTo took off the map.
	  */
	 int[] position;
	/**
	 * Screen bounds in pixels from the last culling pass of paintInternal.
	 */
	int[] drawPos;
	/**
	 * Ten bytes written by initState and saveState: [0] MapRenderer.pendingCount at save time, [1]
	 * the path row state[0xe], [2..5] and [6..9] the x and y position as ints. Null until
	 * addToSlot calls initState.
	 */
	byte[] savedState;
	/**
	 * When set, moveToward heads for a spot next to this unit instead of the destination it is
	 * given.
	 */
	Unit followTarget = null;
	/**
	 * Movement rate: each moveToward step moves (256 * speed * 2) >> 10 units along a unit-length
	 * direction, which is 30 units for the default 60.
	 */
	int speed = 60;
	static long version = 4;

	static long keyMask = 32907199L;

	static byte[] sourceBuffer = null;

	/**
	 * One category byte per index, paired with distanceMatrix by distanceBetween.
	 */
	static byte[] distanceTable = null;
	/** Lower-triangular matrix indexed by pairs of values from distanceTable */
	static byte[] distanceMatrix = null;
	// Snapshot and restored by the shooting round (GameCanvas.initShootingRound, resetLevelState);
	// no part of this program fills it, so it starts empty.
	static byte[] buffer = new byte[0];
	int charIndex;
	/**
	 * When levelTimer is 0x10 and this is true, updateMovement does nothing; challengeWith clears
	 * it.
	 */
	boolean moveDone;
	/**
	 * Stat id picked at random from the template's list by applyTemplate; getStatusMessage
	 * compares the lead's value of this stat, buildTitle reads its name, and rule condition 9
	 * tests it.
	 */
	byte kind;
	/**
	 * Screen-space direction of the last moveActor call, turned from map axes through the iso
	 * scale rows and normalised.
	 */
	int[] velocity;
	/**
	 * Map-space direction of the last move, normalised; isFacing reads it.
	 */
	int[] lastMove;
	/**
	 * moveActor sets it to 0 whenever the lead moves; drawHud shows the cooldown hint once it
	 * reaches 1500.
	 */
	static long timer;
	/**
	 * Per-stat countdowns for the lead, -1 for none; applyTimedEvents acts on those at 0 and
	 * reloads their period.
	 */
	static long[] timers;
	byte[] tmpBytes;
	/**
	 * Set by the culling pass of paintInternal; the overlay pass and tickCharacters skip units
	 * that were off screen.
	 */
	boolean isVisible;
	/**
	 * Compared by tickCharacters with the threshold derived from a tip's chance byte.
	 */
	int health;
	/**
	 * Highest value currently switched on through setPriority, -1 for none; priorityFlag belongs
	 * to that value.
	 */
	static int priority = -1;
	static boolean priorityFlag = true;
	/**
	 * Added to the lead's walk animation index in moveActor; updateStats sets it to 6 while stat
	 * 21 is at least 50. Any non-zero value also makes the lead's steps wobble.
	 */
	static int bonus = 0;
	static int lastEvent = 0;
	/**
	 * Unit whose overlay pass draws the speech bubble and target nodes instead of a popup.
	 */
	static Unit player;
	/**
	 * Icon drawn over the unit, set up when its animation's tile entry names an icon other than
	 * 255 and dropped otherwise; bubbleIcon shows the same icon inside the speech bubble.
	 */
	SpriteNode iconSprite;
	SpriteNode bubbleIcon;

	/**
	 * When true, updateMovement skips this unit, and units partnered with it stop too.
	 */
	boolean finished;
	/**
	 * Set by setAnimFrame; isAnimating clears it once the sequence has ended.
	 */
	boolean waiting;
	/**
	 * The same six stat ids that head the groups in rules.
	 */
	static byte[] slotCodes = {
		33, 34,
		17, 18,
		35, 25
	};
	/**
	 * Read cursor that applyTemplate leaves just past the template's kind list.
	 */
	static int kindListOffset;
	/**
	 * entryCount stats are described by records in tableData starting at entryOffsets[k]; readStat
	 * shows the record layout.
	 */
	static int entryCount;
	static byte[] tableData;
	static int[] entryOffsets;
	/**
	 * Unit indexes kept by addToSlot; a value below 1 marks a free place.
	 */
	static int[] slotIds = new int[25];
	static int[] tempTable = new int[24*7];
	static boolean warned;
	static int cursor;
	/**
	 * Wrapped text of the current speech line, drawn by the message-box half of drawDialog.
	 */
	static String pendingMessage;
	 /**
	  * Pending strings that drawMessages shows one at a time; the first character picks the style
	  * ('#', '!', '%', '~' or plain). While it is not empty tickGame only switches the phase to
	  * 0xf.
	  */
	 static java.util.Vector messages = new java.util.Vector();
	 /**
	  * Screen state and levelTimer value that tickGame applies when no interaction is drawn;
	  * tickGame clears pendingNext on each call that gets past the message check.
	  */
	 static int pendingNext;
	static int pendingMode;
	/**
	 * Holds drawLine's return value, twice the drawn text's length.
	 */
	static int scrollOffset = 0;
	/**
	 * Grows by frameDelta on each header draw; the title starts scrolling once it reaches 1000.
	 */
	static long scrollTimer;
	static SpriteNode hintSprite;
	static SpriteNode hintIcon;
	static Image[] images = new Image[4];
	/**
	 * Five appearance bytes kept by saveStats and applied by restoreStats, in the order copyStats
	 * writes them.
	 */
	static byte[] savedAttrs = new byte[5];
	static byte[] tmpAttrs = new byte[5];
	static byte difficulty = 7;
	/**
	 * The lead's stats[4] as recorded by activate, unless it is 9 with stats[0] 0 or 12 with
	 * stats[0] 1.
	 */
	static int lastSlot;
	/**
	 * Unit that challengeWith is walking toward; on arrival updateMovement turns both to face each
	 * other and clears this.
	 */
	Unit pendingOpponent = null;
	/**
	 * getStatusMessage sets pendingTextId the first time a kind falls short and marks that kind's
	 * bit in flags, so each kind sets it only once.
	 */
	static int pendingTextId = -1;
	static short flags = 0;
	static boolean flagSet = false;
	/**
	 * Values of stats[4] that isAllowed refuses when the lead's stats[0] is 0; blockedTargets is
	 * used otherwise.
	 */
	static byte[] nonTargets = {
		2, 6, 10, 11, 12, 13, 14, 15, 16, 17, 20
	};
	static byte[] blockedTargets = {
		1, 11, 12 };
	public static byte[] faceTable;

		static int maxHealth = 64;

		/**
		 * resetTimers sets it to -1.
		 */
		static int tickCount;
		/**
		 * titleText and rankText are set by buildTitle; nameText by showMessageEx.
		 */
		static String titleText;
		static String rankText;
		static String nameText;
		/**
		 * Bit 0x100 is set by showMessageEx when its flag is true.
		 */
		static int messageFlags;
		static long[] timeSlots;
		/**
		 * resetTimers marks all 25 entries true; clearSlot sets one false.
		 */
		static boolean[] slotDone;
		/**
		 * Threshold texts used by applyRules, filled in the static block.
		 */
		static short[][] rules ;
		static String noteKey;
		static int noteParam;
		 /**
		  * Eight entries of five bytes: active, id, value, a byte set to 1, and the text id minus
		  * 687. Only the lead gets it, through initCooldowns.
		  */
		 byte[] cooldowns;
		/**
		 * Id of the cooldown whose text drawHud queued last.
		 */
		static int lastPrize;
		/**
		 * Rule data: a u16 count, then count u16 offsets sorted by rule id, then the rule records;
		 * see findIndex and evaluateRule.
		 */
		static byte[] lookupTable;
		/**
		 * Result ids of rules that passed during a recording evaluate, room for 16; queueSize
		 * counts them and evaluate clears both when recording.
		 */
		static short[] queue;
		static int queueSize;
		/**
		 * ruleTable and tipTable start with a count byte followed by u16 record offsets, read
		 * through readU16 and readTableEntry.
		 */
		static byte[] ruleTable;
		static byte[] tipTable;
		/**
		 * Number of lines in the last wrapText result.
		 */
		public static int lineCount;
		static boolean interactionEnded;
		public static int sceneMode;
		/** Written into the save record at 1254. */
		static int totalValue;
		/** Set when a script level ends, so the next frame redraws what the script covered. */
		static boolean refreshPending;
		/** Set by the script's overlay opcodes. */
		static boolean overlayActive;
		/** Frame chosen by script opcode 135. */
		static int frameSelect;
		/** Caches dropped when the boot sequence starts over. */
		static byte[] tempBytes;
		static Image[] cachedImages;
		static int fontSize;
		/** Two bytes the boot sequence allocates and a new game clears. */
		static byte[] slotBytes;
		/** The action chosen in the action menu; cleared when an interaction ends. */
		static Object selectedAction;
		/** Index of the unit the last interaction was with. */
		static int lastUnit = -1;
		/** Hits of the current interaction; the result panel shows the result text while it is above 0. */
		static int hitCount;
		/** Region of the place the current objective lies in, -1 for none. */
		static int homeRegion = -1;
		/** Days played since the new game. */
		static int dayCount;
		/**
		 * The job menu (action group 1, option 1). JOB_SIZE bytes a job: its name's string id
		 * (little-endian), its type (string 227 + type), 1 when taking it asks to confirm, and the
		 * script variable that records the job taken (job + 1).
		 */
		static byte[] jobTable;
		static final int JOB_SIZE = 5;
		/**
		 * Path point in map coordinates that updateMovement steers toward; challengeWith sets it
		 * to a spot beside the opponent.
		 */
		int[] target;
		/**
		 * Side, 1 or 2, that last got moveToward round an obstacle; it is tried first on the next
		 * step so the unit keeps going round the same way. 0 picks the side at random.
		 */
		int turnDir = 0;

		static
		{
			timeSlots = new long[16];
			slotDone = new boolean[25];
			// Each one-element row starts a group for that stat id and the rows after it are {min,
			// max, text}. In applyRules stat 33 moving from 8 to 12 passes {10, 10, 605}, since 12
			// >= 10 and 8 < 10, and skips {1, 1, 604}, since 8 was already at least 1.
			rules = new short[][] {{33}, {1, 1, 604}, {10, 10, 605}, {25, 25, 606}, {45, 45, 607}, {60, 60, 608},
					{85, 85, 609}, {34}, {1, 1, 610}, {10, 10, 611}, {25, 25, 612}, {35, 35, 613}, {60, 60, 614},
					{80, 80, 615}, {17}, {10, 10, 616}, {25, 25, 617}, {45, 45, 618}, {60, 60, 619}, {90, 90, 620}, {18},
					{10, 10, 621}, {20, 20, 622}, {40, 40, 623}, {61, 61, 624}, {85, 85, 625}, {35}, {10, 10, 627},
					{20, 20, 626}, {25, 25, 628}, {40, 40, 629}, {60, 60, 630}, {95, 95, 631}, {25}, {1, 1, 636},
					{10, 10, 637}, {20, 20, 638}, {35, 35, 639}, {45, 45, 640}, {70, 70, 641}, {95, 95, 642}};
			queue = new short[16];
			dirCounter = 0;
		}

		/**
		 * Equal categories give 0. Otherwise the pair indexes a packed lower triangle where row
		 * max starts at max * (max - 1) / 2, so categories 2 and 5 read byte 5 * 4 / 2 + 2 = 12,
		 * taken unsigned.
		 */
		static int distanceBetween(int index, int value)
		{
			int result = 0;

			byte current ;
			if ((current = distanceTable[index]) != value)
			{
				int min = Math.min(current, value);
				int max = Math.max(current, value);
		    result = distanceMatrix[(max) * (max - 1) / 2 + min] & 0xff;
			}
			return result;
		}

		/**
		 * Called by addToSlot; allocates savedState and stamps it with pendingCount and the path
		 * row, leaving the position bytes zero until saveState.
		 */
		final void initState()
		{
			savedState = new byte[0xa];
			savedState[0] = (byte) MapRenderer.pendingCount;
			savedState[1] = state[0xe];
		}

		/**
		 * Requires state[0x14] == 1, then passes for units never slotted, templates below 0x1c,
		 * units whose saved pendingCount still matches, or state[0x13] == 1.
		 */
		final boolean isReady()
		{
			if (state[0x14] == 1 && (savedState == null || state[0xd] < 0x1c || 
							savedState[0] == MapRenderer.pendingCount || state[0x13] == 1))
				return true;
			return false;
		}

		/**
		 * Requires initState to have allocated savedState. Writes the same first two bytes as
		 * initState plus the position, which loadState reads back.
		 */
		final void saveState()
		{
			savedState[0] = (byte) MapRenderer.pendingCount;
			savedState[1] = state[0xe];
			GameCanvas.writeInt(position[0], savedState, 2);
			GameCanvas.writeInt(position[1], savedState, 6);
		}

		final void loadState()
		{
			position[0] = GameCanvas.readInt(savedState, 2);
			position[1] = GameCanvas.readInt(savedState, 6);
		}

		/**
		 * Keeps MapRenderer's cell occupancy in step with the position: each cell has a 64-bit
		 * mask with bit state[6] set for each unit in it, and tile flag 0x800 marks cells holding
		 * any unit. The old cell is cleared before the new one is set, so a move within one cell
		 * leaves its bit set.
		 */
		final void moveTo(int newX, int newY)
		{
			// With levelWidth 20, position (0x0380, 0x0200) is cell 3 + 2 * 20 = 43.
			int oldCell = (position[0] >> 8) + (position[1] >> 8) * MapRenderer.levelWidth;
			// One bit per unit index, distinct for indexes 0 to 63.
			long bit = 1L << (state[6] & 0xff);
			if (oldCell >= 0 && oldCell < MapRenderer.cellKeys.length)
			{
				MapRenderer.cellKeys[oldCell] &= ~bit;
				// The cell's 0x800 flag goes only once no unit's bit remains.
				if (MapRenderer.cellKeys[oldCell] == 0)
					MapRenderer.tileFlags[oldCell] &= ~0x800;
			}
			position[0] = newX;
			position[1] = newY;
			// -255 takes the unit off the map: the old cell is cleared and no new one is marked.
			if (newX == -255)	return;
			int newCell;
			if ((newCell = (position[0] >> 8) + (position[1] >> 8) * MapRenderer.levelWidth) >= 0 && newCell < MapRenderer.cellKeys.length)
			{
				MapRenderer.tileFlags[newCell] |= 0x800;
				MapRenderer.cellKeys[newCell] |= bit;
			}
		}

		final void paint(Graphics graphics, boolean restored)
		{
			paintInternal(graphics, -1, -1, restored, false, false);
		}

		/**
		 * Runs in two passes. With restored false it places the sprite, culls it against the play
		 * area (from y 0x26, 240 by 240 px), draws body, figure and icon, and records isVisible.
		 * With restored true it draws only overlays for units found visible: the bubble and target
		 * nodes for the player, a popup for others. Explicit screenX/screenY replace the
		 * map-to-screen conversion.
		 */
		private void paintInternal(Graphics graphics, int screenX, int screenY, boolean restored, boolean rebuild, boolean hidden)
		{
			int[] screenPos = {0, 0};
			SpriteNode node = GameCanvas.sprites[state[5]];
			if (screenX >= 0)
			{
				screenPos[0] = screenX;
				screenPos[1] = screenY;
			}
			else
			{
				MapRenderer.toScreenCoords(position[0], position[1], screenPos);
			}
			// tileData has a one-byte header, then 5 bytes per animation; byte 4 is the icon
			// sequence, 255 for none.
			int entry = 1 + (state[2] & 0xff) * 5;
			int iconIndex = MapRenderer.tileData[entry + 4] & 0xff;
			if (!hidden)
			{
				if (iconIndex != 255)
				{
					if (iconSprite == null)
					{
						iconSprite = new SpriteNode(GameCanvas.animations[1], 0, -66, node);
					}
					if (bubbleIcon == null)
					{
						bubbleIcon = new SpriteNode(GameCanvas.animations[1], 0, 0, null);
					}
					iconSprite.setSequence(iconIndex);
					bubbleIcon.setSequence(iconIndex);
				}
				else
					iconSprite = null;
			}
			// Sprite coordinates are 8.8 fixed point; 0x26 moves the unit below the 38-pixel top
			// band.
			node.x = (screenPos[0] + 0) << 8;
			node.y = (screenPos[1] + 0x26) << 8;
			// Sequence 67 is shifted 6 px down and 6 px right, or 10 px left when mirrored (1536
			// and 2560 are 6 and 10 px in 8.8).
			if (node.sequenceId == 67)
			{
				if (node.transform != 0)
				{
					node.y += 1536;
					node.x -= 2560;
				}
				else
				{
					node.y += 1536;
					node.x += 1536;
				}
			}
			if (!restored)
			{
				// getBounds returns 8.8 values, shifted to pixels before the clip test.
				drawPos = node.getBounds();
				drawPos[0] >>= 8;
				drawPos[1] >>= 8;
				drawPos[2] >>= 8;
				drawPos[3] >>= 8;
				isVisible = false;
				if (MapRenderer.intersectsClip(drawPos[0], drawPos[1], drawPos[2], drawPos[3], 0, 0x26, 0xf0, 0x116))
				{
					isVisible = true;
					// Selects the unit's own palette slot, filled by buildImages, before drawing.
					node.frameSet.currentPalette = state[0xf];
					try
					{
						node.render(graphics);
					}
					catch (Exception e)
					{
						System.out.println("Failed to paint character " + charIndex + ". Template: " + state[13] + ". Style: " + stats[0x37]);
					}
					// With rebuild set only the body is drawn.
					if (rebuild) return;
					MapRenderer.drawFigure(graphics, this);
					paintIcon(graphics);
				}
				return;
			}
			if (!isVisible) return;
			graphics.setClip(0, 0x26, 240, 240);
			if (this == player)
			{
				int bubbleSeq;
				SpriteNode bubble ;
				// The bubble plays sequence 29 once and then switches to 30; bubbleSeq becomes 255
				// once the bubble is past its opening, which is what lets the target node draw.
				if ((bubbleSeq = (bubble = GameCanvas.hudNodes[19]).sequenceId) == -1)
				{
					bubble.setSequence(29);
				}
				else
				{
					if (bubble.isEnded() && bubbleSeq == 29)
					{
						bubble.setSequence(30);
						bubbleSeq = 255;
					}
					else
					{
						bubbleSeq = 255;
					}
				}
				int targetSeq = -1;
				SpriteNode targetNode = GameCanvas.hudNodes[18];
				if (bubbleSeq == 255)
				{
					targetSeq = targetNode.sequenceId;
				}
				// needsBubble(-1) is true, so the bubble draws during its opening.
				if (needsBubble(targetSeq))
				{
					bubble.render(graphics);
					if (!bubble.isEnded()) {
						bubble.advanceFrame();
					}
				}
				if (bubbleSeq == 255)
				{
					int[] bubbleBounds = bubble.getBounds();
					// Target icons that don't use the bubble take its position and mirroring;
					// others sit at the origin of the bubble's bounds.
					if (!needsBubble(targetSeq))
					{
						targetNode.transform = bubble.transform;
						targetNode.x = bubble.x;
						targetNode.y = bubble.y;
					}
					else
					{
						targetNode.x = bubbleBounds[0];
						targetNode.y = bubbleBounds[1];
					}
					targetNode.render(graphics);
					// An ended target sequence restarts, so it loops.
					if (targetNode.isEnded())
						targetNode.setSequence(targetNode.sequenceId, true);
					targetNode.advanceFrame();
					return;
				}
			}
			else
			{
				// front is true for the active unit while levelTimer is 0.
				boolean front = GameCanvas.levelTimer == 0 && MapRenderer.activeIndex == state[6];
				MapRenderer.drawPopup(graphics, node, front, false, front, this);
			}
		}

		/**
		 * Draws only when levelTimer is 0 and this unit is MapRenderer.nearestIndex, or when
		 * levelTimer is 0x10. Icons below 63 that need a bubble are drawn inside frame 1 of bubble
		 * sequence 30; the bubble's sequenceId is then set to -1, which makes the player's overlay
		 * pass start it again at sequence 29.
		 */
		private void paintIcon(Graphics graphics)
		{
			if (iconSprite == null)	return;
			if (GameCanvas.levelTimer != 0 || MapRenderer.nearestIndex != state[6]) 
				if (GameCanvas.levelTimer != 0x10)	return;
			SpriteNode node = GameCanvas.sprites[state[5]];
			graphics.setClip(0, 0x26, 240, 240);
			SpriteNode bubble = GameCanvas.hudNodes[19];
			MapRenderer.setCursorSide(node, node.transform == 0);
			if (iconSprite.sequenceId < 63 && needsBubble(iconSprite.sequenceId))
			{
				 bubble.setSequence(30);
				bubble.frameIndex = 1;
				bubble.frameSet.drawPartTransformed(graphics, 30, 1, bubble.x >> 8, bubble.y >> 8, bubble.transform, 0, 0);
				int[] iconBounds = bubble.getBounds();
				bubbleIcon.x = iconBounds[0];
				bubbleIcon.y = iconBounds[1];
				bubbleIcon.render(graphics);
				bubbleIcon.advanceFrame();
				bubble.sequenceId = -1;
			}
			else
			{
				iconSprite.transform = bubble.transform;
				iconSprite.render(graphics);
				iconSprite.advanceFrame();
			}
		}

		private static boolean needsBubble(int icon)
		{
			// Icons 46, 47, 51 and 59 are drawn on their own; every other value, including -1,
			// needs the bubble.
			if (icon == 46 || icon == 47 || icon == 51 || icon == 59) return false;
			return true;
		}

		/**
		 * Fills stats from the template record in MapRenderer.indexTable. The header holds
		 * templateCount pairs, then statCount and the list of stat ids; each stat in the template
		 * data begins with a header byte whose low two bits pick 0 a fixed value, 1 a random value
		 * between the next two bytes (randomRange gets b + 1), 2 one of (header >> 2) listed
		 * values, or 3 nothing. Stat 55 also applies the face.
		 */
		private void applyTemplate(int index)
		{
			int entry = MapRenderer.findEntryOffset(index, 0);
			stats[0] = MapRenderer.indexTable[entry + 1];
			int templateCount = MapRenderer.indexTable[0] & 0xff;
			int statCount = MapRenderer.indexTable[1 + templateCount * 2] & 0xff;
			int pos = MapRenderer.findEntryOffset(index, 1);
			for (int k = 1; k < statCount; k++)
			{
				int statIndex = MapRenderer.indexTable[1 + templateCount * 2 + 1 + k] & 0xff;
				int mode;
				int header ;
				if ((mode = (header = MapRenderer.indexTable[pos++] & 0xff) & 3) == 0)
				{
					stats[statIndex] = MapRenderer.indexTable[pos];
					pos++;
				}
				else if (mode == 1)
				{
					stats[statIndex] = GLoftLVNI.randomRange(MapRenderer.indexTable[pos], MapRenderer.indexTable[pos + 1] + 1);
					pos += 2;
				}
				else if (mode == 2)
				{
					int count = (header & 0xfc) >> 2;
					int pick = GLoftLVNI.randomRange(0, count);
					// Every listed value is stepped over so pos ends past the list, and only the
					// picked one is stored: header 0x0E gives 3 values, and pick 1 stores the
					// second.
					while (0 < count--)
					{
						if (pick == 0)
							stats[statIndex] = MapRenderer.indexTable[pos];
						pos++;
						pick--;
					}
				}
				if (statIndex == 55)
					applyFace(stats[statIndex]);
			}
			kindListOffset = MapRenderer.findEntryOffset(index, -1);
			int valueCount = MapRenderer.indexTable[kindListOffset++] & 0xff;
			// Kind values are copied into 8 bytes, so a template lists at most 8.
			byte[] values = new byte[8];
			for (int k = 0; k < valueCount; k++)
				values[k] = MapRenderer.indexTable[kindListOffset++];
			kind = values[GLoftLVNI.randomRange(0, valueCount)];
			// Templates 1 to 27 get the fixed name 577 + index (template 5 gets 582); others get a
			// random name id from the range for stats[0] 0 or 1.
			if (index < 28 && index > 0)
			{
				stats[1] = 577 + index;
				return;
			}
			if (stats[0] == 0)
			{
				stats[1] = GLoftLVNI.randomRange(481, 507);
				return;
			}
			stats[1] = GLoftLVNI.randomRange(508, 533);
		}

		/**
		 * owner is the unit index stored in state[6]; owner 0 is the lead, whose stats come from
		 * the defaults in the stat table (kind 4) rather than a template. restored keeps the state
		 * bytes of a save and skips sprite allocation; size is recomputed from stats[0] for the
		 * lead and for template units.
		 */
		Unit(int size, int owner, int templateId, boolean restored, boolean rebuild)
		{
			try
			{
				drawPos = new int[4];


				tmpBytes = new byte[0x70];
				state = new byte[0x15];
				state[7] = -1;
				// entryCount must already be set by loadTables.
				stats = new int[entryCount];
				stats[54] = templateId;
				velocity = new int[2];
				lastMove = new int[2];
				if (!restored)
				{
					// -1 in state[4] means no saved animation, -1 in state[18] a path not yet
					// started, and 1 in state[20] a present unit.
					state[4] = -1;
					state[6] = (byte) owner;
					state[18] = -1;
					state[20] = 1;
				}
				if (owner == 0)
				{
					timers = new long[entryCount];
					for (int k = 0; k < entryCount; k++)
						timers[k] = -1;
					for (int k = 0; k < entryCount; k++)
					{
						stats[k] = readStat(k, 4);
						// Stat 42 starts at 10000 for the lead whatever its table default.
						if (k == 42) stats[k] = 10000;
					}
					GameCanvas.difficulty = stats[0];
					size = 8 + stats[0] * 2;
					// Initial periods; applyTimedEvents reloads the same values each time one runs
					// out.
					timers[23] = 75;
					timers[20] = 60;
					timers[38] = 180;
					timers[19] = 70;
					timers[24] = 115;
					timers[21] = 120;
					initCooldowns();
				}
				else if (!restored)
				{
					state[13] = (byte) templateId;
					applyTemplate(templateId);
					size = 8 + stats[0] * 2;
				}
				if (!restored)	state[0] = (byte) size;
				position = new int[2];
				position[0] = 0;
				position[1] = 0;
				int slotIndex = (size - 8) / 2;
				if (!restored)
				{
					if (rebuild)
						buildImages(size, owner, true, owner);
					// Takes the first empty sprite slot, and slot 0 also gets the alternate player
					// node. state[5] stays 0 when none is free.
					for (int k = 0; k < GameCanvas.sprites.length; k++) {
						if (GameCanvas.sprites[k] == null)
						{
							state[5] = (byte) k;
							 GameCanvas.sprites[k] = new SpriteNode(GameCanvas.layers[slotIndex], 0, 0, null);
							if (k == 0) {
								GameCanvas.altPlayers[0] = new SpriteNode(GameCanvas.layers[slotIndex], 0, 0, null);
							}
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
				return;
			}
		}

		final void release()
		{
			// The sprite slot is freed before state is dropped, since state[5] names the slot.
			stats = null;
			GameCanvas.sprites[state[5]] = null;
			state = null;
			position = null;
			velocity = null;
			lastMove = null;
			System.gc();
		}

		/**
		 * faceTable holds 4 bytes per face: three stat values, then a flag byte read by
		 * isSelectable. Face 3 uses bytes 12 to 15.
		 */
		public final void applyFace(int index)
		{
			int offset = index * 4;
			stats[6] = faceTable[offset + 0];
			stats[7] = faceTable[offset + 1];
			stats[12] = faceTable[offset + 2];
		}

		/**
		 * Steps from the current face in the given direction, wrapping at both ends, and returns
		 * the first selectable one within faceCount tries, or -1. With 10 faces and face 9,
		 * forward tries face 0 first.
		 */
		public final int nextFace(boolean forward)
		{
			int step = forward ? 1 : -1;
			int count = faceCount();
			int next = stats[0x37] + step;
			for (int k = 0; k < count; k++)
			{
				if (next >= count)
				{
					next = 0;
				}
				else if (next < 0)
				{
					next = count - 1;
				}
				if (isSelectable(next))
				{
					return next;
				}
				next += step;
			}
			return -1;
		}

		/**
		 * Bit 0 enables the face; then bit 1 allows it when stats[0] is 0 and bit 2 otherwise, so
		 * flags 0x03 pass for stats[0] 0 but not 1.
		 */
		private boolean isSelectable(int index)
		{
			byte flagsByte;
			if (((flagsByte = faceTable[index * 4 + 3]) & 1) == 0) return false;
			if (stats[0] == 0)
			{
				if ((flagsByte & 2) != 0) return true;
				return false;
			}
			if ((flagsByte & 4) != 0) return true;
			return false;
		}

		public static int faceCount()
		{
			return faceTable.length / 4;
		}

		/**
		 * An index of -1 keeps the current face. Applies the face, clears the linked portrait
		 * sprite and rebuilds the images in the unit's own palette slot.
		 */
		public final void activate(int index)
		{
			if (index != -1)
				stats[0x37] = index;
			applyFace(stats[0x37]);
			refreshPortrait(8 + stats[0] * 2);
			if (this == GameCanvas.units[0] && (stats[0] == 0 && stats[4] != 9 || stats[0] == 1 && stats[4] != 12))
			{
				lastSlot = stats[4];
			}
			buildImages(8 + stats[0] * 2, state[6], true, state[6]);
		}

		private void refreshPortrait(int size)
		{
			Sprite.clearLinkedSprite(state[6] + 10);
		}

		/**
		 * Composes the unit's frames in layer (size - 8) / 2 from six part sprites. Palette
		 * srcPalette (stats[3]) is copied into slot paletteIndex + 10, which becomes state[15].
		 * Each part kind k gets a 1-based variant counts[k] (0 for none) and a palette pals[k];
		 * each layer frame is then linked either to itself (frameData -1 or variant 0) or to the
		 * part sprite's frame for its kind.
		 */
		final void buildImages(int size, int owner, boolean rebuild, int paletteIndex)
		{
			int slotIndex = (size - 8) / 2;
			Sprite layer = GameCanvas.layers[slotIndex];
			paletteIndex += 10;
			state[15] = (byte) paletteIndex;
			if (layer.images == null)
				layer.images = new Image[74][];
			int srcPalette = stats[3];
			int destOffset = 73 - srcPalette;
			if (layer.palettes[paletteIndex] == null)
				layer.palettes[paletteIndex] = new int[layer.palettes[srcPalette].length];
			int length = layer.palettes[srcPalette].length;
			while (0 <= --length)
				layer.palettes[paletteIndex][length] = layer.palettes[srcPalette][length];
			int[] counts = new int[6];
			int[] pals = new int[6];
			for (int k = 0; k < 6; k++)
				counts[k] = -1;
			if (owner == 0)
			{
				// The lead takes parts 4 and 5 from stats 7/9 and 4/5, part 3 fixed at variant 1,
				// and, when a face is set (stats[6] != -1), parts 2 and 0 from the face values.
				counts[4] = stats[7] + 1;
				pals[4] = stats[9] & 0xff;
				counts[5] = stats[4] + 1;
				pals[5] = stats[5] & 0xff;
				counts[3] = 1;
				pals[3] = stats[9] & 0xff;
				counts[0] = -1;
				pals[0] = 0;
				if (stats[6] != -1)
				{
					applyFace(stats[0x37]);
					stats[0x34] = stats[6];
					counts[2] = stats[6] + 1;
					pals[2] = stats[8] & 0xff;
					stats[0x34] = stats[12];
					counts[0] = stats[12] + 1;
					// Part 0's palette is offset by stats[13] and wrapped to the part sprite's
					// palette count.
					pals[0] = (stats[8] & 0xff) + stats[13];
					pals[0] %= GameCanvas.animTables[slotIndex][0].paletteCount;
				}
				else
				{
					counts[2] = counts[0] = 0;
					stats[0x34] = 0;
				}
				// Palette 255 means reuse part 2's palette.
				if (pals[4] == 255)
					pals[4] = pals[2];
				if (pals[0] == 255)
					pals[0] = pals[2];
				counts[1] = counts[0];
				pals[1] = pals[0] & 0xff;
			}
			else if (rebuild)
			{
				// Other units take part 3 from the lead's stats 10 and 11 when stats[0] is 1.
				Unit lead = GameCanvas.units[0];
				counts[2] = stats[6] + 1;
				pals[2] = stats[8] & 0xff;
				counts[4] = stats[7] + 1;
				pals[4] = stats[9] & 0xff;
				counts[5] = stats[4] + 1;
				pals[5] = stats[5] & 0xff;
				if (pals[4] == 255)
					pals[4] = pals[2];
				if (stats[0] == 0)
					counts[3] = 1;
				else
					counts[3] = lead.stats[0xa] + 1;
				pals[3] = lead.stats[0xb] & 0xff;
				counts[0] = stats[0xc] + 1;
				pals[0] = stats[0xd] & 0xff;
				if (pals[0] == 255)
					pals[0] = pals[2];
				counts[1] = counts[0];
				pals[1] = pals[0];
			}
			int[] used = new int[6];
			Sprite firstLayer = GameCanvas.layers[0];
			if (layer.images[paletteIndex] == null)
				layer.images[paletteIndex] = new Image[layer.frameCount];
			for (int k = 0; k < layer.frameCount; k++)
			{
				byte slotKind ;
				if ((slotKind = GameCanvas.frameData[slotIndex][k]) == -1)
				{
					int frame;
					if (slotIndex == 0)
					{
						frame = k;
					}
					else
					{
						frame = k;
					}
					if (frame >= 999 && frame < 999)
					{
						drawTemplate(k, firstLayer, srcPalette, destOffset, frame, layer, paletteIndex, false);
					}
					else if (frame < 999)
					{
						drawTemplate(k, layer, srcPalette, destOffset, k, layer, paletteIndex, false);
					}
				}
				else if (counts[slotKind] == 0)
				{
					drawTemplate(k, layer, srcPalette, destOffset, k, layer, paletteIndex, false);
				}
				else
				{
					Sprite sub = GameCanvas.animTables[slotIndex][slotKind];
					int usedCount = used[slotKind];
					if (slotKind == 5)
					{
						// For part 5, state[1] records the number of variants minus 2.
						int scale = (GameCanvas.animTables[slotIndex][5].frameCount / GameCanvas.frameCounts[slotIndex][5]) - 2;
						state[1] = (byte) scale;
					}
					// Frames of a part kind are grouped by variant: with frameCounts 4, variant 3
					// and the third frame of that kind (used 2), the index is 2 + 2 * 4 = 10.
					int frameIndex = usedCount + (counts[slotKind] - 1) * GameCanvas.frameCounts[slotIndex][slotKind];
					int palette = pals[slotKind];
					if (slotKind != 5)
					{
						if (sub.images == null)
						{
							sub.images = new Image[64][];
						}
						// Caching is turned off while screenState is 0x12 or 0x14.
						drawTemplate(k, sub, palette, srcPalette, frameIndex, layer, paletteIndex, GameCanvas.screenState == 0x12 || GameCanvas.screenState == 0x14);
					}
					else
					{
						// Part 5 uses its own palette as the source offset.
						drawTemplate(k, sub, palette, palette, frameIndex, layer, paletteIndex, GameCanvas.screenState == 0x12 || GameCanvas.screenState == 0x14);
					}
					used[slotKind]++;
				}
			}
		}

		final void buildImagesSimple(int size, int owner, boolean rebuild)
		{
			buildImages(size, owner, rebuild, owner);
		}

		/**
		 * Loads the six part sprites of each of the two sets from resources /12 and /13, dropping
		 * their frame layout arrays after loading and keeping images and palettes. Resource /14 is
		 * then opened; when set 0's first part has a single palette, every part except 5 shares
		 * that palette list and set 1's part 5 shares set 0's. With skip true nothing happens.
		 */
		static void loadTemplates(boolean skip)
		{
			if (!skip)	GameCanvas.animTables = new Sprite[2][];
			for (int gender = 0; gender < 2; gender++)
			{
				if (!skip)
				{
					if (gender == 0)
						GLoftLVNI.openResource("/12");
					else
						GLoftLVNI.openResource("/13");
					GameCanvas.animTables[gender] = new Sprite[6];
				}
				for (int k = 0; k < 6; k++)
				{
					if (!skip)
					{
						GameCanvas.loadSprite(0 + k, GameCanvas.animTables[gender], k, false, false, -1, false);
						Sprite sp ;
						(sp = GameCanvas.animTables[gender][k]).sequenceFrameCounts = null;
						sp.frameIndices = null;
						sp.partCounts = null;
						sp.partOffsets = null;
						sp.frameData = null;
						sp.frameIndices = null;
						sp.frameInfo = null;
						sp.partData = null;
						System.gc();
					}
				}
				if (!skip)
					GLoftLVNI.closeResource();
			}
			if (!skip)
			{
				GLoftLVNI.openResource("/14");
				Sprite sp;
				if ((sp = GameCanvas.animTables[0][0]).paletteCount == 1)
				{
					MapRenderer.setSpriteSlot(0, sp, false);
					MapRenderer.setSpriteSlot(1, GameCanvas.animTables[0][5], false);
					GameCanvas.animTables[1][5].palettes = GameCanvas.animTables[0][5].palettes;
					GameCanvas.animTables[1][5].paletteCount = GameCanvas.animTables[0][5].paletteCount;
					GameCanvas.animTables[0][5].paletteLinked = false;
					GameCanvas.animTables[1][5].paletteLinked = false;
					for (int gender = 0; gender < 2; gender++)
					{
						for (int k = 0; k < 6; k++)
						{
							if (k == 5)
								continue;
							GameCanvas.animTables[gender][k].palettes = sp.palettes;
							GameCanvas.animTables[gender][k].paletteCount = sp.paletteCount;
						}
					}
					GameCanvas.animTables[1][5].palettes = GameCanvas.animTables[0][5].palettes;
					GameCanvas.animTables[1][5].paletteCount = GameCanvas.animTables[0][5].paletteCount;
					GameCanvas.animTables[0][5].paletteLinked = false;
					GameCanvas.animTables[1][5].paletteLinked = false;
				}
				GLoftLVNI.closeResource();
			}
		}

		private static void drawTemplate(int srcIndex, Sprite src, 
																		 int palette, int offset, int frame, 
																		 Sprite dst, int dstPalette, boolean noCache)
		{
			// Caching is turned off on the source when noCache is set or its image is not built yet,
			// and always on the destination.
			if (noCache || src.images == null || src.images[offset] == null || src.images[offset][frame] == null)
				src.imageCacheEnabled = false;
			dst.imageCacheEnabled = false;
			// Links frame srcIndex of dst, in palette slot dstPalette, to frame frame of src drawn
			// in palette.
			dst.setLinkedSprite(srcIndex, dstPalette, src, frame, palette);
		}

		/**
		 * Picks a random look. stats[4] is redrawn until isAllowed accepts it from limit variants,
		 * 4 fewer when stats[0] is 0; stats[5] avoids palettes 33 to 36; the face advances through
		 * nextFace attempt + 1 times.
		 */
		public final void randomize(int gender)
		{
			int limit = GameCanvas.animTables[gender][5].frameCount / GameCanvas.frameCounts[gender][5];
			if (stats[0] == 0)
				limit -= 4;
			do {
				stats[4] = GLoftLVNI.randomRange(0, limit);
			} while (!isAllowed(stats[4]));
			do {
				stats[5] = GLoftLVNI.randomRange(0, GameCanvas.animTables[gender][5].paletteCount);
			} while (stats[5] >= 33 && stats[5] <= 36);
			for (int attempt = GLoftLVNI.randomRange(0, 10); attempt >= 0; attempt--)
			{
				stats[0x37] = nextFace(true);
			}
			applyFace(stats[0x37]);
			stats[3] = GLoftLVNI.randomRange(0, 8);
			// stats[8] and stats[9] are a multiple of 8 plus an offset that depends on stats[0]; a
			// pick of 3 gives 26 with offset 2.
			if (stats[0] == 0)
				stats[8] = GLoftLVNI.randomRange(0, 24) * 8 + 2;
			else
				stats[8] = GLoftLVNI.randomRange(0, 24) * 8 + 5;
			if (stats[0] == 0)
				stats[9] = GLoftLVNI.randomRange(0, 24) * 8 + 2;
			else
				stats[9] = GLoftLVNI.randomRange(0, 24) * 8 + 1;
		}

		/**
		 * Clamps to the stat's table min and max (stat 42 up to 25000000) and runs applyRules when
		 * the value changed, or every time for stat 48. Min 0, max 100, value 95 and delta 10 give
		 * 100.
		 */
		final void adjustStat(int index, int delta)
		{
			int min = readStat(index, 2);
			int max = readStat(index, 3);
			int old = stats[index];
			if (index == 42)
				max = 25000000;
			stats[index] = clamp(stats[index] + delta, min, max);
			if (index == 48 || stats[index] != old)
				applyRules(index, old, stats[index]);
		}

		/**
		 * A stat record starts at entryOffsets[index]: a u16 name string id (kind 0), then bytes
		 * at +2 (kind 1), +3 min (kind 2), +4 max (kind 3), +5 default (kind 4), +6 range count
		 * (kind 5), then 4-byte ranges. Min and max are signed except for stats 43 to 47, so byte
		 * 0xF6 reads -10 for most stats but 246 for those.
		 */
		static int readStat(int index, int kind)
		{
			int offset = entryOffsets[index];
			if (kind > 0)
			{
				if (kind == 1)
					offset += 2;
				else if (kind == 2)
					offset += 3;
				else if (kind == 3)
					offset += 4;
				else if (kind == 4)
					offset += 5;
				else if (kind == 5)
					offset += 6;
				if (kind == 2 || kind == 3)
				{
					if (index == 43 || index == 44 || index == 45 || index == 46 || index == 47)
						return tableData[offset] & 0xff;
					else
						return tableData[offset];
				}
				else
				{
					return tableData[offset] & 0xff;
				}
			}
			else
			{
				return (tableData[offset + 0] & 0xff)
					| (tableData[offset + 1] & 0xff) << 8;
			}
		}

		/**
		 * Ranges are {u16 result, signed low, signed high}, tried in order; the first whose
		 * inclusive low..high holds value gives its result, and -1 means none does.
		 */
		static int findValue(int index, int value)
		{
			int count = readStat(index, 5);
			for (int k = 0; k < count; k++)
			{
				int entry = entryOffsets[index] + 7 + k * 4;
				byte low= tableData[entry + 2];
				byte high = tableData[entry + 3];
				int result = (tableData[entry + 0] & 0xff)
					| (tableData[entry + 1] & 0xff) << 8;
				if (value >= low && value <= high)
					return result;
			}
			return -1;
		}

		/**
		 * Stores the matching range's low, high and position in out[0..2]; out keeps its old
		 * contents when no range matches. Stat 42's high bound is read as 25000000.
		 */
		static void findRange(int index, int value, int[] out)
		{
			int count = readStat(index, 5);
			for (int k = 0; k < count; k++)
			{
				int entry = entryOffsets[index] + 7 + k * 4;
				byte low= tableData[entry + 2];
				int high = tableData[entry + 3];
				if (index == 42)
					high = 25000000;
				if (value >= low && value <= high)
				{
					out[0] = low;
					out[1] = high;
					out[2] = k;
					return;
				}
			}
		}

		/**
		 * Reads entry 0 of resource /11. tableData[0] is the stat count, and each record is 7
		 * bytes plus 4 per range, so a record at 1 with 3 ranges puts the next at 1 + 7 + 12 = 20.
		 */
		static void loadTables()
		{
			GLoftLVNI.openResource("/11");
			tableData = GLoftLVNI.readEntry (0);
			entryCount = tableData[0];
			entryOffsets = new int[entryCount];
			int pos = 1;
			for (int k = 0; k < entryCount; k++)
			{
				entryOffsets[k] = pos;
				pos += tableData[pos + 6] * 4;
				pos += 7;
			}
		}

		/**
		 * Prepares a preview of up to three stat changes: priceTable holds, for each lead stat k,
		 * the current value at 2k and the value after the changes at 2k + 1. shopLabels are
		 * cleared and set for each change that moves a value. An index of -1 means no change; stat
		 * 42 in the first place goes to setScrollAmount instead.
		 */
		public static void applyEffects(int index1, int value1, int index2, int value2, int index3, int value3)
		{
			Unit lead = GameCanvas.units[0];
			if (MapRenderer.priceTable == null)
				MapRenderer.priceTable = new int[lead.stats.length << 1];
			for (int k = 0; k < MapRenderer.shopLabels.length; k++)
				MapRenderer.shopLabels[k] = null;
			for (int k = 0; k < lead.stats.length; k++)
			{
				MapRenderer.priceTable[k << 1] = lead.stats[k];
				MapRenderer.priceTable[(k << 1) + 1] = lead.stats[k];
			}
			if (index1 != -1)
			{
				if (index1 == 42)
					GameCanvas.setScrollAmount(value1, true, false);
				else
					applyEffect(index1, value1, 0);
			}
			if (index2 != -1)
				applyEffect(index2, value2, 1);
			if (index3 != -1)
				applyEffect(index3, value3, 2);
		}

		/**
		 * Adds value to the after-slot of priceTable, clamped to the stat's table bounds. Stat 42
		 * is multiplied by 5 with the bound 25000000; any other stat sets pendingPhaseState to 7.
		 * The label is the stat's name, '#', then the index, stored at shopLabels[slot].
		 */
		private static void applyEffect(int index, int value, int slot)
		{
			Unit lead = GameCanvas.units[0];
			if (MapRenderer.priceTable == null)
			{
				MapRenderer.priceTable = new int[lead.stats.length << 1];
				for (int k = 0; k < lead.stats.length; k++)
				{
					MapRenderer.priceTable[k << 1] = lead.stats[k];
					MapRenderer.priceTable[(k << 1) + 1] = lead.stats[k];
				}
			}
			int pos = (index << 1) + 1;
			int min = readStat(index, 2);
			int max = readStat(index, 3);
			if (index == 42)
			{
				max = 25000000;
				value *= 5;
			}
			else if (GameCanvas.pendingPhaseState != 7)
			{
				GameCanvas.pendingPhaseState = 7;
			}
			int old = MapRenderer.priceTable[pos];
			MapRenderer.priceTable[pos] += value;
			MapRenderer.priceTable[pos] = clamp(MapRenderer.priceTable[pos], min, max);
			if (MapRenderer.priceTable[pos] != old)
				MapRenderer.shopLabels[slot] = 
					GLoftLVNI.decodeString(readStat(index, 0)) + "#" + index;
		}

		private static int clamp(int value, int min, int max)
		{
			if (value < min)
				return min;
			if (value > max)
				return max;
			return value;
		}

		static  void showMessage(String text, int slot)
		{
			showMessageEx(text, slot, true);
		}

		/**
		 * Sets nameText and resets messageFlags, adding bit 0x100 when flag is true.
		 */
		static void showMessageEx(String text, int slot, boolean flag)
		{
			nameText = text;
			messageFlags = 0;
			if (flag)
				messageFlags |= 0x100;
		}

		 /**
		  * Queues the decoded string on messages for drawMessages.
		  */
		 static void showText(int id)
		{
			addMessage(GLoftLVNI.decodeString(id));
		}

		/**
		 * Finds the highest of eleven candidate stats, where ties keep the earlier one since the
		 * test is strict, and sets titleText to that stat's title string; 0x15 and 0x26 share one.
		 * rankText is the name of the unit's kind stat.
		 */
		private void buildTitle()
		{
			int best = 0;
			int[] candidates = {
				33, 18, 25, 34, 0x15, 0x26, 17, 35, 0x20, 0x24, 0x28
			};
			for (int k = 1; k < candidates.length; k++)
			{
				if (stats[candidates[k]] > stats[candidates[best]])
					best = k;
			}
			int top ;
			if ((top = candidates[best]) == 33)
				titleText = GLoftLVNI.decodeString(0x2d4);
			else if (top == 18)
				titleText = GLoftLVNI.decodeString(0x2d5);
			else if (top == 25)
				titleText = GLoftLVNI.decodeString(0x2d6);
			else if (top == 34)
				titleText = GLoftLVNI.decodeString(0x2d7);
			else if (top == 0x15 || top == 0x26)
				titleText = GLoftLVNI.decodeString(0x2d8);
			else if (top == 17)
				titleText = GLoftLVNI.decodeString(0x2d9);
			else if (top == 35)
				titleText = GLoftLVNI.decodeString(0x2da);
			else if (top == 0x20)
				titleText = GLoftLVNI.decodeString(0x2db);
			else if (top == 0x24)
				titleText = GLoftLVNI.decodeString(0x2dc);
			else if (top == 0x28)
				titleText = GLoftLVNI.decodeString(0x2dd);
			else
				titleText = GLoftLVNI.decodeString(0x2d4);
			rankText = GLoftLVNI.decodeString(readStat(kind & 0xff, 0));
		}

		static void tickDialog(boolean skip)
		{
			if (skip) return;

			if (GameCanvas.levelTimer == 0 && GameCanvas.pendingPhaseState == -1) return;
		}

		/**
		 * Marks all 25 slots done, zeroes priceTable and sets tickCount to -1.
		 */
		static void resetTimers()
		{
			for (int k = 0; k < 25; k++)
				slotDone[k] = true;
			// timeSlots[0] must read rawFlagAcc before it is overwritten on the next line.
			timeSlots[0] = MapRenderer.rawFlagAcc + 333;
			MapRenderer.rawFlagAcc = 540000;
			MapRenderer.delayTicks2 = 100;
			MapRenderer.lastMinute = -1;
			if (MapRenderer.priceTable != null)
			{
				for (int k = 0; k < MapRenderer.priceTable.length; k++)
					MapRenderer.priceTable[k] = 0;
			}
			tickCount = -1;
		}

		/**
		 * Only entries at exactly 0 fire, so -1 disables one. Each reloads the period the
		 * constructor set: stat 19 -1 every 70, 20 +1 every 60, 21 -10 every 120, 23 +2 every 75,
		 * 24 +6 every 115, 38 -1 every 180. Needs timers, which only the lead has.
		 */
		final void applyTimedEvents()
		{
			for (int k = 0; k < entryCount; k++)
			{
				if (timers[k] == 0)
				{
					switch (k)
					{
						case 19:
							adjustStat(19, -1);
							timers[19] = 70;
							break;

						case 20:
							adjustStat(20, 1);
							timers[20] = 60;
							break;

						case 21:
							adjustStat(21, -10);
							timers[21] = 120;
							break;

						case 23:
							adjustStat(23, 2);
							timers[23] = 75;
							break;

						case 24:
							// Stat 24 doesn't rise while the lead sprite plays sequence 0x38, but
							// its timer is still reloaded.
							if (GameCanvas.sprites[0].sequenceId != 0x38)
								adjustStat(24, 6);
							timers[24] = 115;
							break;

						case 38:
							adjustStat(38, -1);
							timers[38] = 180;
							break;
					}
				}
			}
		}

		/**
		 * A stat heading a group in rules shows its threshold texts: a row fires when newValue >=
		 * min and oldValue < max, so one rise can show several texts. After a group the method
		 * returns unless that group was the last in rules; stats without a group fall through to
		 * the fixed reactions below, most of which change other lead stats or the lead's
		 * cooldowns.
		 */
		private  void applyRules(int index, int oldValue, int newValue)
		{
			Unit lead = GameCanvas.units[0];
			int r = 0;
			// rules: a one-element row names a stat, following rows are {min, max, textId[, textId]}
			while (r < rules.length)
			{
				if (rules[r].length != 1 || rules[r][0] != index)
				{
					r++;
					continue;
				}
				for (r++; 
						r < rules.length && rules[r].length != 1; 
						r++)
				{
					if (newValue < rules[r][0] || oldValue >= rules[r][1])
						continue;
					showText(rules[r][2]);
					// A fourth element shows a second text.
					if (rules[r].length == 4)
						showText(rules[r][3]);
				}
				break;
			}
			if (r != rules.length)	return;
			if (index == 19)
			{
				// Stat 19 falling from above 37 to below 36 lowers stat 17 by 2; any other change
				// ending below 40 lowers stat 34 by 2.
				if (newValue < 36 && oldValue > 37)
					lead.adjustStat(17, -2);
				else if (newValue < 40)
					lead.adjustStat(34, -2);
			}
			if (index == 38)	MapRenderer.updateRetreat(false);
			if (index == 20)
			{
				// Crossing 50 upward adds cooldown 22 with text 689; ending below 50 removes it.
				if (newValue >= 50 && oldValue < 50)
					lead.addCooldown(22, 0, 689);
				else if (newValue < 50)
					lead.removeCooldown(22);
				else if (newValue >= 85 && oldValue < 85)
					showText(632);
			}
			if (index == 23)
			{
				if (newValue >= 35 && oldValue < 35)
					lead.addCooldown(34, 0, 687);
				else if (newValue < 35)
					lead.removeCooldown(34);
				if (newValue >= 55 && oldValue < 55)
				{
					showText(660);
					lead.adjustStat(25, -3);
				}
				if (newValue >= 70 && oldValue < 70)
					showText(633);
				else if (newValue >= 85 && oldValue < 85)
					showText(634);
			}
			if (index == 24)
			{
				boolean otherAnim = GameCanvas.sprites[0].sequenceId != 0x38;

				// Reaching exactly 100 starts the timed event; a rise past 55 while the lead isn't
				// in sequence 0x38 adds cooldown 20 and lowers stat 34, and later rises at or
				// above 55 keep lowering stat 34.
				if (newValue == 100)
				{
					GameCanvas.startTimedEvent = true;
					showText(1148);
				}
				else if (newValue >= 55 && oldValue < 55 && otherAnim)
				{
					lead.addCooldown(20, 0, 690);
					lead.adjustStat(34, -1);
					showText(653);
					if (GameCanvas.firstNoticeStage == 0)	GameCanvas.firstNoticeStage = 1;
				}
				else if (newValue >= 55 && newValue >= oldValue && otherAnim)
				{
					lead.adjustStat(34, -1);
					if (newValue >= 75 && oldValue < 75)
						showText(635);
				}
				else if (newValue < 50)
					lead.removeCooldown(20);
			}
			// A rise in stat 43 also advances config[6] and scriptFlags[22] by one, each of which
			// reloads tables when it changes.
			if (index == 43 && newValue > oldValue)
			{
				setFlag(6, MapRenderer.config[6] + 1);
				setGlobal(22, MapRenderer.scriptFlags[22] + 1);
			}
			if (index == 48)
			{
				// menuPath is read at lives - 2, so lives must be at least 2 whenever stat 48
				// changes.
				int prevId = GameCanvas.menuPath[GameCanvas.lives - 2];
				int lastId = GameCanvas.menuPath[GameCanvas.lives - 1];

				// The kinds of the last two menu picks, read from menuTable, select which
				// follow-up below applies.
				int prevCell = MapRenderer.findRecordOffset(prevId, -1);
				byte prevKind = MapRenderer.menuTable[prevCell + 0];

				int lastCell = MapRenderer.findRecordOffset(prevId, lastId);
				byte lastKind = MapRenderer.menuTable[lastCell + 0];
				int oldPrice = stats[49];
				// updateStats refreshes stats[49] from the lead and stats[48]; oldPrice keeps the
				// earlier value for the crossing test below.
				updateStats();
				// A fall while stats[49] is under stats[50] with stats[51] set, for templates 0x1c
				// and up, clears stats[51], adds one to lead stat 45 and returns.
				if (newValue < oldValue && stats[49] < stats[50] && stats[51] > 0 && state[0xd] >= 0x1c)
				{
					showText(0x295);
					lead.adjustStat(45, 1);
					stats[51] = 0;
					return;
				}
				if ((prevKind == 98 || prevKind == 99) 
						&& stats[51] == 0 && stats[49] >= stats[50] && oldPrice < stats[50] 
						&& !evaluate(2, this, false))
					showText(647);
				// Kind 100 followed by 112 or 111 moves stats[51] from 0 to stats[49] once
				// stats[49] reaches stats[50]; when that is positive, the stat 51 rule below adds
				// one to lead stat 44.
				if (prevKind == 100 && (lastKind == 112 || lastKind == 111) 
						&& stats[51] == 0 && stats[49] >= stats[50] && newValue >= oldValue)
					adjustStat(51, stats[49]);
				if (prevKind == 101 && lastKind == 115 && stats[46] == 2)
				{
					lead.adjustStat(47, 1);
					stats[46] = 1;
					showText(0x295);
					lead.adjustStat(45, 1);
					stats[51] = 0;
				}
				int oldSlot = findValue(48, oldValue);
				int newSlot ;
				// Crossing up past 0x159 adds one to lead stat 43. Dropping from above 0x159 to
				// 0x159 or below takes one away.
				if ((newSlot = findValue(48, newValue)) > oldSlot)
				{
					if (newSlot > oldSlot && oldSlot < 0x15a && newSlot > 0x159)
						lead.adjustStat(43, 1);
					if (newSlot != 0x157 && newSlot != 0x158)
					{
						if (newSlot == 0x15a)
						{
							if (stats[27] != -1)	unlockAchievement(stats[27]);
							stats[27] = -1;
						}
						else if (newSlot == 0x15b)
						{
							addMessage(GLoftLVNI.decodeString(651) + " " + GLoftLVNI.decodeString(stats[1])
									+ GLoftLVNI.decodeString(644));
						}
					}
				}
				else if (newSlot < oldSlot && oldSlot > 0x159 && newSlot <= 0x159)
					lead.adjustStat(43, -1);
			}
			if (index == 51 && newValue > 0 && oldValue == 0)
				lead.adjustStat(44, 1);
		}

		/**
		 * For non-lead units stats[49] becomes the average of the lead's value of this unit's kind
		 * stat (divided by 100 for stat 42) and stats[48]: lead 50 and stats[48] 20 give 35. For
		 * the lead it only updates priorities: 71 while stat 19 is 39 or less, 70 and bonus 6
		 * while stat 21 is 50 or more.
		 */
		final void updateStats()
		{
			boolean isLead = state[6] == 0;
			Unit lead = GameCanvas.units[0];
			for (int k = 0; k < entryCount; k++)
			{
				int value;
				int result = value = stats[k];
				if (k == 49 && !isLead)
				{
					int leadValue = lead.stats[kind];
					if (kind == 42)	leadValue /= 100;
					result = (leadValue + stats[48]) >> 1;
				}
				if (isLead)
				{
					if (k == 19 && isLead)
						setPriority(value <= 39, 71);
					if (k == 21)
					{
						if (value >= 50)
						{
							setPriority(true, 70);
							bonus = 6;
						}
						else
						{
							setPriority(false, 70);
							if (bonus == 6)	bonus = 0;
						}
					}
				}
				stats[k] = result;
			}
		}

		/**
		 * Chooses what happens when the player meets unit unitIndex. pending is -1 when the unit's
		 * template maps to no unit index; then animations 0x42, 0x3e and 0x45 and rule 3 each show
		 * a text. After that a status message from getStatusMessage is queued as a speech line
		 * over the unit with phase 0x65; otherwise rules 5, 6, 10 and 4 pick a text, and a set
		 * warned turns the next one into text 0x298 once.
		 */
		static void checkEncounter(int unitIndex)
		{
			Unit unit = GameCanvas.units[unitIndex];
			int pending = MapRenderer.unitIndexOrNone(unit.state[0xd]);
			// Early returns below leave interactionEnded true, which makes tickGame skip drawing
			// the active unit's screen that frame.
			interactionEnded = true;
			if (pending == -1)
			{
				if (unit.state[2] == 0x42 || unit.state[2] == 0x3e)
				{
					showText(0x285);
					return;
				}
				if (unit.state[2] == 0x45)
				{
					showText(0x286);
					interactionEnded = false;
					return;
				}
				if (evaluate(3, unit, false))
				{
					showText(0x288);
					interactionEnded = false;
					return;
				}
			}
			if (pending == -1)
			{
				int msg ;
				if ((msg = getStatusMessage(unit)) != -1)
				{
					GameCanvas.queueMessage(GLoftLVNI.decodeString(msg), 160, unit, 40, false, false);
					GameCanvas.pendingPhaseState = 0x65;
					return;
				}
				if (evaluate(5, unit, false) && !evaluate(6, unit, false))
				{
					if (warned)
					{
						showText(0x298);
						warned = false;
					}
					else if (evaluate(10, unit, false))
					{
						showText(0x299);
					}
					else if (evaluate(9, unit, false) && !evaluate(9, unit, false))
					{
						showText(0x29a);
					}
					else
					{
						showText(0x28a);
					}
				}
				else if (evaluate(4, unit, false))
				{
					showText(0x289);
				}
				interactionEnded = false;
			}
			interactionEnded = false;
		}

		/**
		 * Stores value as a short; tables reload only when it differs from the old value.
		 */
		static void setGlobal(int index, int value)
		{
			int old = MapRenderer.scriptFlags[index];
			MapRenderer.scriptFlags[index] = (short) value;
			if (old != value)
				MapRenderer.loadTables();
		}

		/**
		 * Side effects run before config[index] is written, so tables reloaded inside them still
		 * see the old value at index. Flag 5 copies its state into flag 4 and, when set, advances
		 * scriptFlags[0] from 21 to 22 or from 22 to 23.
		 */
		static void setFlag(int index, int value)
		{
			int old = MapRenderer.config[index];
			switch (index)
			{
				case 0:
					if (value == 1)		GLoftLVNI.releaseAll();
					break;

				case 2:
					if (value == 1)	showText(0x28e);
					break;

				case 5:
					if (value == 1)
					{
						setFlag(4, 1);
						if (MapRenderer.scriptFlags[0] == 21)
							setGlobal(0, 22);
						else if (MapRenderer.scriptFlags[0] == 22)
							setGlobal(0, 23);
						break;
					}
					setFlag(4, 0);
					break;

				case 12:
					if (value == 1)	showText(0x33a);
					break;
			}
			// Stored as a byte.
			MapRenderer.config[index] = (byte) value;
			if (old != value)
				MapRenderer.loadTables();
		}

				static void checkCombo(Unit unit)
		{
			// Reads menuPath from lives - 2 to lives, so lives must be at least 2.
			int first = GameCanvas.menuPath[GameCanvas.lives - 2];
			int second = GameCanvas.menuPath[GameCanvas.lives - 1];
			int third = GameCanvas.menuPath[GameCanvas.lives];
			// When eventResult is positive the last three menu picks 1, 1, 0 raise stat 21 by 30,
			// 2, 2, -1 show a text, and 1, 1 with rule 8 passing subtract stat 48 from itself.
			if (first == 1 && second == 1 && third == 0 && GameCanvas.eventResult > 0)
			{
				unit.adjustStat(21, 30);
				interactionEnded = true;
			}
			if (first == 2 && second == 2 && third == -1 && GameCanvas.eventResult > 0)
			{
				showText(0x290);
				interactionEnded = true;
			}
			if (first == 1 && second == 1 && GameCanvas.eventResult > 0 && evaluate(8, unit, false))
				unit.adjustStat(48, -unit.stats[48]);
		}

	static void setNote(String key, int param)
	{
		noteKey = key;
		noteParam = param;
	}

	static void clearSlot(int index)
	{
		slotDone[index] = false;
	}

	/**
	 * When the lead's stats[0] is not 0, attributes 2, 5, 10, 16, 18, 20 and 25 map to the next id
	 * (10 gives 11); ids 0x1c and up are unchanged.
	 */
	static int adjustForTemplate(int attr)
	{
		if (GameCanvas.units[0].stats[0] == 0 || attr >= 0x1c)	return attr;
		if (attr == 2 || attr == 10 || attr == 5 || attr == 16 || attr == 18 || attr == 20 || attr == 25)
			return attr + 1;
		return attr;
	}

		 /**
		  * Only the active byte of each of the eight entries is cleared.
		  */
		 private void initCooldowns()
		{
			if (cooldowns == null)
				cooldowns = new byte[40];
			for (int k = 0; k < 8; k++)
				cooldowns[k * 5 + 0] = 0;
		}

		 /**
		  * An active entry with the same id and value is left alone; one with the same id but
		  * another value is overwritten; otherwise the first inactive entry is used, and nothing
		  * happens when all eight are taken. textId is stored as textId - 687 in one byte and
		  * drawHud adds 687 back, so 689 is stored as 2.
		  */
		 private void addCooldown(int id, int value, int textId)
		{
			int pos = 0;

			int free = -1;
			for (int k = 0; k < 8; k++)
			{
				if (cooldowns[pos + 0] == 1)
				{
					if (cooldowns[pos + 1] == (byte) id)
					{
						if (cooldowns[pos + 2] == (byte) value)
							return;
						free = k;
					}
				}
				else if (free == -1)
				{
					free = k;
				}
				pos += 5;
			}
			if (free == -1)	return;
			int slot = free * 5;
			cooldowns[slot + 0] = 1;
			cooldowns[slot + 1] = (byte) id;
			cooldowns[slot + 2] = (byte) value;
			cooldowns[slot + 3] = 1;
			cooldowns[slot + 4] = (byte) (textId - 687);
		}

		/**
		 * Clears the active byte of the first entry whose id byte matches.
		 */
		private void removeCooldown(int id)
		{
			int pos = 0;
			for (int k = 0; k < 8; k++)
			{
				if (cooldowns[pos + 1] == (byte) id)
				{
					cooldowns[pos + 0] = 0;
					return;
				}
				pos += 5;
			}
		}

	/**
	 * Shows the highest-numbered active cooldown of the lead. Its text is queued on MapRenderer's
	 * message queue only while both message queues are empty. Once timer reaches 1500 a hint
	 * bubble plays sequence 27, then 28, holding 28's last frame with the cooldown's id as icon;
	 * below 1500 both nodes are reset.
	 */
	static void drawHud(Graphics graphics)
	{
		graphics.setClip(0, 0x26, 240, 240);
		Unit lead = GameCanvas.units[0];
		if (hintSprite == null)
		{
			hintSprite = new SpriteNode (GameCanvas.animations[1], 0, 0, null);
			hintIcon = new SpriteNode (GameCanvas.animations[1], 0, 0, null);
			hintSprite.sequenceId = -1;
		}
		byte[] cd = lead.cooldowns;
		int found = -1;
		int pos = 0;
		for (int k = 7; k >= 0; k--)
		{
			pos = k * 5;
			if (cd[pos + 0] > 0)
			{
				found = k;
				break;
			}
		}
		if (found == -1) return;
		if (MapRenderer.messageQueue.size () <= 0 && messages.size() == 0)
		{
			MapRenderer.addMessage(GLoftLVNI.decodeString(cd[pos + 4] + 687), 0);
			lastPrize = cd[pos + 1];
		}
		pos = found * 5;
		if (timer >= 1500)
		{
			if (hintSprite.sequenceId == -1)
			{
				hintSprite.setSequence(27);
			}
			else if (hintSprite.sequenceId == 27 && hintSprite.isEnded())
			{
				hintSprite.setSequence(28);
			}
			// Offsets in 8.8: 1792 is 7 px right, and -16896 + 2048 is 58 px up.
			hintSprite.x = (GameCanvas.sprites[0].x) + 1792;
			hintSprite.y = ((GameCanvas.sprites[0].y) - 16896) + 2048;
			hintSprite.render(graphics);
			if (!(hintSprite.sequenceId == 28 && hintSprite.isEnded()))
				hintSprite.advanceFrame();
			if (hintSprite.sequenceId == 28)
			{
				int[] bounds  = hintSprite.getBounds();
				hintIcon.x = bounds[0];
				hintIcon.y = bounds[1];
				hintIcon.setSequence(cd[pos + 1]);
				hintIcon.render(graphics);
				hintIcon.advanceFrame();
			}
		}
		else
		{
			hintSprite.sequenceId = -1;
			hintIcon.sequenceId = -1;
		}
	}

		/** Binary search of a rule id in the sorted index of lookupTable; returns the rule's offset. */
		private static int findIndex(int id)
	{
			int hi;
			int lo ;
			// Header: the entry count as a little-endian u16, then that many u16 offsets sorted by
			// rule id; each rule record starts with its u16 id. The id must be present, since the
			// loop ends only when it is found.
			int entries = (lookupTable[0] & 0xff)
				| (lookupTable[1] & 0xff) << 8;
			lo = 0;
			hi = entries - 1;
			int mid = (lo + hi) / 2;
			int entryPos = 2 + mid * 2;

			int found = ((lookupTable[entryPos] & 0xff)
				+ ((lookupTable[entryPos + 1] & 0xff) << 8));
			for (int key = ((lookupTable[found + 0] & 0xff)
					+ ((lookupTable[found + 0 + 1] & 0xff) << 8))
					 ; key != id;
					 key = ((lookupTable[found + 0] & 0xff)
						+ ((lookupTable[found + 0 + 1] & 0xff) << 8)))
			{
				if (id < key)
					hi = mid;
				else
					lo = mid;
				mid = (lo + hi) / 2;
				// Halving can't reach the last entry from lo = entries - 2, so mid is moved there
				// directly.
				if (lo == entries - 2)
					mid = entries - 1;
				int next = 2 + mid * 2;

				found = ((lookupTable[next] & 0xff)
					+ ((lookupTable[next + 1] & 0xff) << 8));
			}
			return found;
	}

	static  void loadLookup()
		{
			lookupTable = GLoftLVNI.readEntry(5);
		}

		private static int getAttr(int code, Unit unit)
	{
		// Low two bits of code pick the source: 0 is the given unit's stat (0 when unit is null),
		// 1 is the lead unit's stat, 3 is config or scriptFlags, and 2 always reads 0. For example
		// code 169 (42 << 2 | 1) reads lead stat 42.
		Unit lead = GameCanvas.units[0];
		int kindBits = code & 3;
		int index = code >> 2;
		if (kindBits == 0)
		{
			if (unit == null)	return 0;
			return unit.stats[index];
		}
		if (kindBits == 1)
		{
			return lead.stats[index];
		}
		if (kindBits == 3)
		{
			// For source 3, bit 2 chooses between config and scriptFlags, and the index starts at
			// bit 3.
			int bitIndex = code >> 3;
			if (((code & 4) >> 2) == 0)
			{
				return MapRenderer.config[bitIndex];
			}
			return MapRenderer.scriptFlags[bitIndex];
		}
		return 0;
	}

	static  boolean evaluate(int code, Unit unit, boolean record)
	{
		// Every evaluation first copies the stage into scriptFlags[3], which reloads tables when
		// the stage changed.
		setGlobal(3, GameCanvas.storyStage);
		// A recording evaluation clears the result queue first.
		if (record)
		{
			for (int k = 0; k < 16; k++) queue[k] = -1;
			queueSize = 0;
		}
		return evaluateRule(code, unit, record, false);
	}

		/**
		 * A rule record is a u16 id, a flag byte whose low two bits are the combine op and whose
		 * bits from 3 up are the condition count (0 read as 1), a u16 result id, then the
		 * conditions. Op 0 keeps the last outcome, op 1 ANDs them starting from true, op 2 ORs
		 * them starting from false, and op 3 leaves false. negate flips the result, and a passing
		 * rule queues its result id when recording unless it is 0xffff.
		 */
		private  static boolean evaluateRule(int code, Unit unit, boolean record, boolean negate)
		{
			int ruleOffset = findIndex(code);
			boolean outcome = false;
		int flagsByte ;
		int op = (flagsByte = lookupTable[ruleOffset + 2] & 0xff) & 3;
		int count ;
		if ((count = flagsByte >> 3) == 0)
			count = 1;
		int resultId = ((lookupTable[ruleOffset + 3 + 0] & 0xff)
				| ((lookupTable[ruleOffset + 3 + 1] & 0xff) << 8));


		ruleOffset += 5;
		boolean acc = false;
		if (op == 1) acc = true;
		for (int k = 0; k < count; k++)
		{
			int kindByte;
			switch (kindByte = lookupTable[ruleOffset++] & 0xff)
			{
				case 0 :
				{
					int valueCode = lookupTable[ruleOffset++] & 0xff;

					// Kind 0 tests an attribute against signed bounds lo..hi, both inclusive.
					int lo = lookupTable[ruleOffset];
					int hi = lookupTable[ruleOffset + 1];
					// For lead stat 42 the bounds are unsigned and scaled by 5, with 0xfe meaning
					// 1500 and a high of 0xff meaning 25000000: a low byte of 20 tests for at
					// least 100.
					if ((valueCode & 3) == 1 && (valueCode >> 2) == 42)
					{
						int loRaw = lookupTable[ruleOffset] & 0xff;
						int hiRaw = lookupTable[ruleOffset + 1] & 0xff;
						if (loRaw == 0xfe)
							lo = 1500;
						else
							lo = loRaw * 5;
						if (hiRaw == 0xff)
						{
							hi = 25000000;
						}
						else if (hiRaw == 0xfe)
						{
							hi = 1500;
						}
						else
							hi = hiRaw * 5;
					}
					ruleOffset += 2;

					int actual;
					if ((actual = getAttr(valueCode, unit)) >= lo && actual <= hi)
						outcome = true;
					else
						outcome = false;
				}
				break;

				case 7 :
				{
					// Kind 7 evaluates another rule by u16 id, negated when mode is 1; its queued
					// results go to the same queue.
					int mode = lookupTable[ruleOffset++] & 0xff;
					outcome = evaluateRule((lookupTable[ruleOffset++] & 0xff
																			| (lookupTable[ruleOffset++] & 0xff) << 8), unit, record, mode == 1);
				}
				break;

				case 9 :
					outcome = false;
					if (unit != null)
					{
						int kindValue = lookupTable[ruleOffset++] & 0xff;
						if (unit.kind == kindValue)
							outcome = true;
					}
				break;

				case 0xa :
				{
					// Kind 10 passes when any bit of a u16 mask is set in the low 16 bits of the
					// attribute.
					int valueCode = lookupTable[ruleOffset++] & 0xff;
					int mask = (lookupTable[ruleOffset++] & 0xff) | ((lookupTable[ruleOffset++] & 0xff) << 8);
					outcome = ((getAttr(valueCode, unit) & 0xffff) & mask) != 0;
				}
				break;

				default : {
					// Kinds 1 to 6 compare two attribute codes with >, >=, <, <=, != and ==; any
					// other kind reads its two bytes and keeps the previous outcome.
					int left = getAttr(lookupTable[ruleOffset++] & 0xff, unit);
					int right = getAttr(lookupTable[ruleOffset++] & 0xff, unit);
					if (kindByte == 1)
						outcome = left > right;
					else if (kindByte == 2)
						outcome = left >= right;
					else if (kindByte == 3)
						outcome = left < right;
					else if (kindByte == 4)
						outcome = left <= right;
					else if (kindByte == 5)
						outcome = left != right;
					else if (kindByte == 6)
						outcome = left == right;
				}
				break;
			}
			if (op == 0)
				acc = outcome;
			else if (op == 1)
				acc = acc && outcome;
			else if (op == 2)
				acc = acc || outcome;
		}
		if (negate)	acc = !acc;
		if (record && acc && resultId != 0xffff)
		{
			queue[queueSize & 0xff] = (short) resultId;
			queueSize++;
		}
		return acc;
	}

	/**
	 * Reads the u16 offset of record index after the one-byte count at the start of ruleTable.
	 */
	static int readU16(int index)
	{
		return (ruleTable[1 + index * 2 + 0] & 0xff)
			| (ruleTable[1 + index * 2 + 1] & 0xff) << 8;
	}

	/**
	 * Returns the position count records past record index: each record has a 10-byte header, and
	 * applyEventEffects, called with no unit, returns where that record's effect list ends.
	 */
	static int skipRecords(int index, int count)
	{
		int pos = readU16(index) + 1;
		for (int k = 0; k < count; k++)
			pos = MapRenderer.applyEventEffects(null, ruleTable, pos + 10, true, false);
		return pos;
	}

	private static int readTableEntry(int index)
	{
		return (tipTable[1 + index * 2 + 0] & 0xff)
			| (tipTable[1 + index * 2 + 1] & 0xff) << 8;
	}

	static void loadRuleTables()
	{
		ruleTable = GLoftLVNI.readEntry(6);
		tipTable = GLoftLVNI.readEntry(7);
		jobTable = GLoftLVNI.readEntry(4);
	}

	/**
	 * True only for levelTimer 0, 1, 0x15 or 6 while gameActionKey is not set.
	 */
	private static boolean canAct()
	{
		if (GameCanvas.levelTimer != 0 && GameCanvas.levelTimer != 1 && 
					GameCanvas.levelTimer != 0x15 && GameCanvas.levelTimer != 6 || GameCanvas.gameActionKey)
			return false;

		return true;
	}

	static boolean canMove()
	{
		if (GameCanvas.levelTimer != 0 && GameCanvas.levelTimer != 1 && 
					GameCanvas.levelTimer != 2 && GameCanvas.levelTimer != 5 && 
					GameCanvas.levelTimer != 0x15 && GameCanvas.levelTimer != 6 && 
					GameCanvas.levelTimer != 7 && GameCanvas.levelTimer != 9 && 
					GameCanvas.levelTimer != 10 && GameCanvas.levelTimer != 16 && 
					GameCanvas.levelTimer != 91 && GameCanvas.levelTimer != 92 && 
					GameCanvas.levelTimer != 104)
			return false;

		return true;
	}

		/**
		 * For each visible unit other than the lead (leaving out template 32 playing animation 87)
		 * scans tipTable entries in order. An entry is {chance, kind limit, u16 rule, count}
		 * followed by count triples of u16 rule and animation. The first triple whose rule passes
		 * in an eligible entry switches the unit to that animation facing the lead, saving the old
		 * animation and mirroring; when no entry matches a switched unit, those are restored and
		 * collisions resolved.
		 */
		static void tickCharacters()
		{
			if (!canAct())	return;
			for (int k = 1; k < GameCanvas.units.length; k++)
			{
				Unit unit; 
				if ((unit = GameCanvas.units[k]) != null && unit.isVisible && (unit.state[13] < 0 || unit.state[13] != 32 || unit.state[2] != 87))
				{
					int m;
					for (m = 0; m < (tipTable[0] & 0xff); m++)
					{
						int entry = readTableEntry(m);
						boolean ok = false;

						int unitKind = MapRenderer.tileData[1 + unit.state[2] * 5 + 1] & 7;
						// Eligible when the unit is already switched or the entry's limit is at
						// least the low three bits of byte 1 of the unit's animation record.
						if (unit.state[3] == 1 || (tipTable[entry + 1] >= unitKind))
						{
							int chance;
							if ((chance = tipTable[entry + 0] & 0xff) == 255)
								ok = true;
							else
							{
								int scaled ;
								// A chance byte of 255 passes; otherwise health must be at most
								// ((chance * 256 / 10) squared) >> 8: chance 5 gives 128, then
								// 16384 >> 8 = 64.
								int sq = ((scaled = (chance << 8) / 10) * scaled) >> 8;
								ok = unit.health <= sq;
							}
						}
						if (ok && evaluate((tipTable[entry + 2] & 0xff
													 | (tipTable[entry + 3] & 0xff) << 8), unit, false))
						{
							int count = tipTable[entry + 4] & 0xff;
							entry += 5;
							int j = 0;
							while (j < count)
							{
								if (!evaluate((tipTable[entry + 0] & 0xff
															 | (tipTable[entry + 1] & 0xff) << 8), unit, false))
								{
									entry += 3;
									j++;
									continue;
								}
								byte own = unit.state[2];
								byte target = tipTable[entry + 2];
								SpriteNode leadNode = GameCanvas.sprites[0];
								SpriteNode node = GameCanvas.sprites[unit.state[5]];
								// The animation is only replaced when it differs, and state[4]
								// keeps the first saved animation across several switches.
								if (target != own)
								{
									unit.state[3] = 1;
									if (unit.state[4] == -1)
									{
										unit.state[4] = own;
										unit.state[7] = (byte) (node.transform);
									}
									unit.setAnim(target, -1, -1);
								}
								if (leadNode.x > node.x)
									node.transform = 0;
								else
									node.transform = 1;
								break;
							}
							// A matched triple ends the entry scan, so m stays below the entry
							// count and no restore happens.
							if (j != count) break;
						}
					}
					if (m == (tipTable[0] & 0xff) && unit.state[3] == 1)
					{
						if (unit.state[7] != -1)
						{
							GameCanvas.sprites[unit.state[5]].transform = unit.state[7];
							unit.state[7] = -1;
						}
						unit.setAnim(unit.state[4], -1, -1);
						unit.state[4] = -1;
						unit.state[3] = 0;
						MapRenderer.resolveCollisions(unit.state[6] & 0xff);
					}
				}
			}
		}

		static void drawFramed(Graphics graphics, int x, int y, int w, int h, int fill, int border, int shadow)
		{
			drawFramedBox(graphics, x, y, w, h, fill, border, shadow, 3);
		}

		/**
		 * Fills the box, draws a 1-pixel border inside it, then a shadow strip offset pixels thick
		 * along the bottom and right edges, shifted by offset.
		 */
		static void drawFramedBox(Graphics graphics, int x, int y, int w, int h, int fill, int border, int shadow, int offset)
		{
			graphics.setColor(fill);
			graphics.fillRect(x, y, w, h);
			graphics.setColor(border);
			graphics.fillRect(x, y, w, 1);
			graphics.fillRect(x, y + h - 1, w, 1);
			graphics.fillRect(x, y, 1, h);
			graphics.fillRect(x + w - 1, y, 1, h);
			graphics.setColor(shadow);
			graphics.fillRect(x + offset, y + h, w, offset);
			graphics.fillRect(x + w, y + offset, offset, h);
		}

		/**
		 * Draws a five-cell bar, 16 px per cell, for stats[48]. Frame 63 is used for a negative
		 * value, 0x43 when stats[51] is positive and 0x41 otherwise, with frame + 1 as the filled
		 * look over the empty cells.
		 */
		static void drawStats(Graphics graphics, Unit unit, int x, int y)
		{
			graphics.setClip(0, 0x26, 240, 240);
			int frame = 0x41;
			if (unit.stats[48] < 0)
				frame = 63;
			else if (unit.stats[51] > 0)
				frame = 0x43;
			int value = unit.stats[48];
			int zeroRange = findValue(48, 0);
			int tenRange = findValue(48, 10);
			int valueRange = findValue(48, value);
			for (int k = 0; k < 5; k++)
			{
				GameCanvas.animations[1].drawPartTransformed(graphics, frame, 0, x + 16 * k, y, 0, 0, 0);
			}
			if (value < 0)
			{
				// Negative values fill 62 * |value| / 100 + 16 px, so -50 fills 47 px.
				int clipW = (62 * Math.abs(value)) / 100;
				clipW += 16;
				graphics.setClip(x, 0x26, clipW, 240);
				for (int k = 0; k < 5; k++)
				{
					GameCanvas.animations[1].drawPartTransformed(graphics, frame + 1, 0, x + 16 * k, y, 0, 0, 0);
				}
				return;
			}
			int fullCount;
			// Filled cells count the ranges from the one holding 10 up to the value's range,
			// capped at 4.
			if ((fullCount = valueRange - tenRange) > 4)
				fullCount = 4;
			int lastX = 0;
			for (int k = 0; k <= fullCount; k++)
			{
				lastX = x + 16 * k;
				GameCanvas.animations[1].drawPartTransformed(graphics, frame + 1, 0, lastX, y, 0, 0, 0);
			}
			if (fullCount < 4)
			{
				int entry = entryOffsets[48] + 7 + (valueRange - zeroRange + 1) * 4;
				byte low =tableData[entry + 2];
				byte high = tableData[entry + 3];
				if (lastX == 0)
					lastX = x;
				else
					lastX += 16;
				int partW;
				// The next range's bounds give the width shown of the next cell: value 15 with low
				// 10 and high 20 gives 42 * 5 / 40 = 5 px.
				if ((partW = (42 * (value - low)) / (4 * (high - low))) < 0)
					partW = 0;
				graphics.setClip(lastX, 0x26, partW, 240);
				GameCanvas.animations[1].drawPartTransformed(graphics, frame + 1, 0, lastX, y, 0, 0, 0);
			}
		}

		/**
		 * With messageBox false draws the active unit's header: portrait frame 66 in its palette,
		 * its name and the stats bar; with scrollTitle set and scrollTimer at 1000 or more the
		 * name is followed by title, rank and more text scrolling left. With messageBox true draws
		 * pendingMessage in a white box with a blinking arrow. Both move down by yOffset while the
		 * lead sprite's y is under 240 px.
		 */
		static void drawDialog(Graphics graphics, boolean messageBox, int yOffset, boolean scrollTitle)
		{
			graphics.setClip(0, 0x26, 240, 240);
			boolean shift = (GameCanvas.sprites[0].y >> 8) < 0xF0;
			int offsetY = 0;
			if (shift)	offsetY = yOffset;
			if (!messageBox)
			{
				Unit speaker = GameCanvas.units[MapRenderer.activeIndex];
				drawFramed(graphics, 8, 0x2c + offsetY, 0x20, 0x21, 0xBFFF9A, 0, 0);
				byte slot = speaker.state[5];
				GameCanvas.sprites[slot].frameSet.currentPalette = speaker.state[15];
				GameCanvas.sprites[slot].frameSet.drawPartTransformed(graphics, 66, 0, 24, 0x2c + offsetY + 16, 0, 0, 0);
				drawFramed(graphics, 0x26, 0x3b + offsetY, 199, 0x12, 0x5EC675, 0, 0);
				String text = GLoftLVNI.decodeString(speaker.stats[1]);
				graphics.setClip(0x2c, 0x3b + offsetY, 0x71, 0x12);
				int textX = 0x2c;
				if (scrollTitle && scrollTimer >= 1000)
				{
					speaker.buildTitle();
					String sep = "... ";
					String rank = GLoftLVNI.decodeString(0x38c + speaker.stats[54] - 1);
					text = text + sep + titleText + sep + GLoftLVNI.decodeString(0x2ce) + " " + rankText + sep + rank + sep;
					GameCanvas.textRenderer.measureText(text);
					// At scrollTimer 1000 textX is 0x2c + 0x71 = 157, the clip's right edge; it
					// then moves left 44 px per 1000 units of scrollTimer and wraps after text
					// width + 0x71 px.
					textX = 0x2c - (int) ((scrollTimer - 1000) * 0x2c) / 1000 % (Sprite.textWidth + 0x71);
					textX += 0x71;
				}
				GameCanvas.textRenderer.drawText(graphics, text, textX, 0x3b + offsetY + 5, 0x14, 0);
				drawStats(graphics, speaker, 0x9e, 0x3e + offsetY);
				scrollTimer += GameCanvas.frameDelta;
				return;
			}
			if (pendingMessage != null)
			{
				drawFramed(graphics, 8, 75 + offsetY, 229, 80, 0xffffff, 0, 0);
				if (GameCanvas.pendingPhaseState == -1)
				{
					// While pendingPhaseState is -1 the box uses drawInClip with stateTicks - 20;
					// otherwise the clip ends 9 px above the box bottom.
					GameCanvas.textRenderer.drawInClip(graphics, 8, 75 + offsetY, 229, 80, 20, GameCanvas.stateTicks - 20);
				}
				else
				{
					graphics.setClip(8, 75 + offsetY, 229, 71);
				}
				scrollOffset = drawLine(graphics, pendingMessage, scrollOffset, 78 + offsetY);
				graphics.setClip(0, 0, 240, 320);
				// The arrow shows for two of every four ticks from tick 4 on.
				if (GameCanvas.stateTicks >= 4)
				{
					if ((GameCanvas.stateTicks - 4) % 4 < 2)
						GameCanvas.hudNodes[8].frameSet.drawPartTransformed(graphics, 31, 0, 229, (75 + offsetY + 80) - 6, 0, 0, 0);
				}
			}
		}

		/**
		 * Draws text anchored at x 116 and returns twice its length.
		 */
		private static int drawLine(Graphics graphics, String text, int unusedIndex, int y)
		{
			GameCanvas.textRenderer.drawText(graphics, text, 116, y, 17, 1);
			return text.length() << 1;
		}

		/**
		 * Grows the current line a character at a time until it measures at least maxWidth, then
		 * breaks at the nearest earlier space, newline or ';', which is dropped. For "ab cd" with
		 * "ab c" too wide the break falls at the space, giving "ab" and "cd". lineCount ends as
		 * the number of lines; null gives an empty string.
		 */
		static  String wrapText(String text, int maxWidth)
		{
			if (text == null) return "";
			int start = 0;
			int end = 1;
			String result = "";
			lineCount = 1;
			do
			{
				GameCanvas.textRenderer.measureText(text.substring(start, end));
				if (Sprite.textWidth >= maxWidth)
				{
					int full = Math.max(end - 1, start + 1);
					if (text.charAt(end) == ' ')
						end--;
					for (; end > start && text.charAt(end) != ' ' && text.charAt(end) != '\n' &&
							text.charAt(end) != ';'; end--);
					// A word wider than the line is cut where the line is full; no character is
					// dropped there.
					int next = end + 1;
					if (end == start)
						next = end = full;
					result = result + text.substring(start, end) + "\n";
					lineCount++;
					end = (start = next) + 1;
				}
				else
				{
					end++;
				}
			}
			while (end < text.length());
			return result + text.substring(start, text.length());
		}

		/**
		 * Returns -2 when the unit's index is already kept, -3 when its template is 0x1c or above
		 * and nine kept ids are 0x1c or above, -1 when no place is free, and 1 after storing it
		 * and calling initState.
		 */
		static int addToSlot(Unit unit)
		{
			int id = unit.state[6] & 0xff;
			for (int k = 0; k < 25; k++)
			{
				if (slotIds[k] == id)
					return -2;
			}
			if (unit.state[0xd] >= 0x1c && countAdvanced())	return -3;
			int free = -1;
			for (int k = 0; k < 25; k++)
			{
				if (slotIds[k] < 1)
				{
					free = k;
					break;
				}
			}
			if (free == -1)	return -1;
			slotIds[free] = id;
			unit.initState();
			return 1;
		}

		 private static boolean countAdvanced()
		{
			int count = 0;
			for (int k = 0; k < 25; k++)
			{
				if (slotIds[k] >= 0x1c)	count++;
			}
			if (count >= 9) return true;
			return false;
		}

		static boolean isInSlots(Unit unit)
		{
			for (int k = 0; k < 25; k++)
			{
				if (slotIds[k] == (unit.state[6] & 0xff))	return true;
			}
			return false;
		}

		static void addMessage(String text)
		{
			messages.addElement(text);
		}

		 static void showEvent(int id, int value)
		{
			startScene(id, value, 0);
		}

		/**
		 * Plays a scene on the lead: its current sequence is saved in state[16], it plays id (43
		 * for -1) in its own palette, and hud node 20 plays value (75 for -1); phase 0x13 starts
		 * at tick 0.
		 */
		static void startScene(int id, int value, int mode)
		{
			sceneMode = mode;
			byte[] state = GameCanvas.units[0].state;
			SpriteNode node = GameCanvas.sprites[0];
			state[16] = (byte) node.sequenceId;
			node.setSequence(id == -1 ? 43 : id);
			node.frameSet.currentPalette = state[15];
			GameCanvas.hudNodes[20].setSequence(value == -1 ? 75 : value, true);
			GameCanvas.pendingPhaseState = 0x13;
			GameCanvas.stateTicks = 0;
		}

		/**
		 * Draws only the first queued message, which is not removed here. '#' shows it in a
		 * red-bordered box titled with string 0x2d2 and marks the interaction ended; '!' and '%'
		 * start the default scene instead; '~' shows it as a speech line of the active unit, or of
		 * the first present unit when none is active, restoring activeIndex afterwards; others get
		 * the title string 0x2d3.
		 */
		static void drawMessages(Graphics graphics)
		{
			graphics.setClip(0, 0x26, 240, 240);
			if (messages.size() > 0)
			{
				String text ;
				String label;
				int fillColor ;
				int borderColor;
				if ((text = (String) messages.elementAt(0)).charAt(0) == '#')
				{
					interactionEnded = true;
					label = GLoftLVNI.decodeString(0x2d2);
					text = text.substring(1, text.length());
					fillColor = 0xff0000;
					borderColor = 0;
				}
				else
				{
					if (text.charAt(0) == '!' || text.charAt(0) == '%')
					{
						showEvent(-1, -1);
						return;
					}
					if (text.charAt(0) == '~')
					{
						Unit speaker = null;
						int savedIndex = MapRenderer.activeIndex;
						if (MapRenderer.activeIndex == -1)
						{
							for (int k = 1; k < GameCanvas.units.length; k++)
							{
								if (GameCanvas.units[k] != null && 
										(GameCanvas.units[k].savedState != null || GameCanvas.units[k].state[0xd] >= 0) && GameCanvas.units[k].state[0x14] == 1)
								{
									speaker = GameCanvas.units[k];
									MapRenderer.activeIndex = k;
									break;
								}
							}
						}
						else
						{
							speaker = GameCanvas.units[MapRenderer.activeIndex];
						}
						if (speaker == null)
						{
							// With no speaker, frameCounter is set to 0xff and nothing is drawn.
							GameCanvas.frameCounter = 0xff;
							return;
						}
						graphics.setClip(0, 0, 240, 320);
						drawDialog(graphics, false, 0x67, false);
						pendingMessage = wrapText(text.substring(1, text.length()), 204);
						drawDialog(graphics, true, 0x67, false);
						MapRenderer.activeIndex = savedIndex;
						return;
					}
					label = GLoftLVNI.decodeString(0x2d3);
					fillColor = 0;
					borderColor = 0x6B41F2;
				}
				drawFramed(graphics, 3, 118, 229, 19, borderColor, fillColor, fillColor);
				GameCanvas.textRenderer.drawText(graphics, label, 120, 0x7a, 0x11, 0);
				drawFramed(graphics, 3, 0x86, 229, 85, -1, fillColor, fillColor);
				String body = wrapText(text, 204);
				if (GameCanvas.pendingPhaseState == -1)
				{
					GameCanvas.textRenderer.drawInClip(graphics, 3, 0x86, 229, 85, 20, GameCanvas.stateTicks - 20);
				}
				else
				{
					graphics.setClip(3, 0x86, 229, 76);
				}
				scrollOffset = drawLine(graphics, body, scrollOffset, 139);
				graphics.setClip(0, 0, 240, 320);
				GameCanvas.hudNodes[26].renderAt(graphics, 224, 213, 0);
				GameCanvas.hudNodes[26].advanceFrame();
			}
		}

		static void setPriority(boolean on, int value)
		{
			updatePriority(on, value, true);
		}

		static void clearPriority()
		{
			priority = -1;
		}

		/**
		 * A higher value replaces the held one together with its flag; switching off works only on
		 * the value currently held, so with 71 held, turning 70 on or off changes nothing.
		 */
		static void updatePriority(boolean on, int value, boolean flag)
		{
			if (on)
			{
				if (value > priority)
				{
					priority = value;
					priorityFlag = flag;
				}
			}
			else if (priority == value)
			{
				priority = -1;
			}
		}

		/**
		 * Restores the saved mirroring, replays the current animation from its start and resolves
		 * overlaps.
		 */
		final void stopCharacter()
		{
			SpriteNode node = GameCanvas.sprites[state[5] & 0xff];
			if (state[7] != -1)	node.transform = state[7];
			setAnim(state[2], -1, -1);
			MapRenderer.resolveCollisions(state[6] & 0xff);
		}

		/**
		 * Sets animation anim (negative becomes 0) from its tileData record: byte 0 is the sprite
		 * sequence and byte 1 >> 3 a start delay. With frame -1 the sequence starts now and
		 * state[10] holds its duration. Otherwise frame names a second animation: state[8] is its
		 * delay and state[10] the larger of shiftB + durA and shiftA + durB, so delays 2 and 3
		 * with durations 10 and 6 give max(13, 8) = 13. A delayed start plays sequence 0 first;
		 * transform -1 keeps the mirroring.
		 */
		final void setAnim(int anim, int transform, int frame)
		{
			SpriteNode node; 
			(node = GameCanvas.sprites[state[5] & 0xff]).sequenceId = -1;
			if (anim < 0)	anim = 0;
			state[2] = (byte) anim;
			this.stats[0x34] = anim;
			int entry = 1 + anim * 5;
			int sprite = MapRenderer.tileData[entry + 0] & 0xff;
			state[11] = (byte) sprite;
			if (frame == -1)
			{
				node.setSequence(sprite);
				state[8] = 0;
				state[9] = 0;
				state[10] = (byte) node.getSequenceDuration(sprite);
				state[12] = 0;
			}
			else
			{
				int shiftA = (MapRenderer.tileData[entry + 1] & 0xff) >> 3;
				int entry2 = 1 + frame * 5;
				int shiftB = (MapRenderer.tileData[entry2 + 1] & 0xff) >> 3;
				int spriteB = MapRenderer.tileData[entry2 + 0] & 0xff;
				int durA = node.getSequenceDuration(sprite);
				int durB = node.getSequenceDuration(spriteB);
				int total = shiftB + durA;
				if (shiftA + durB > total)
					total = shiftA + durB;
				if (shiftB == 0)
				{
					node.setSequence(sprite);
				}
				else
				{
					node.setSequence(0);
				}
				state[8] = (byte) shiftB;
				state[9] = 0;
				state[10] = (byte) total;
			}
			if (transform == 0)
			{
				node.transform = 0;
			}
			else if (transform == 1)
			{
				node.transform = 1;
			}
		}

		/**
		 * Per-frame step of a unit. Sequences other than 4 to 7, without a follow target, only run
		 * the setAnim timing: state[9] counts up, the sequence restarts at the delay, and the
		 * count wraps at state[10]. The rest walk rows of MapRenderer.unitTable from state[0xe]:
		 * state[18] is -1 before the first step, -2 while heading for pendingOpponent, -3 when
		 * done, otherwise the current row.
		 */
		final void updateMovement()
		{
			if (!canMove() || 
						(GameCanvas.levelTimer == 0x10 && moveDone)) return;
			if (finished) return;
			SpriteNode node = GameCanvas.sprites[state[5] & 0xff];
			if (isAnimating())	return;
			Unit partnerUnit; byte partner;
			if ((partner = state[12]) != 0)
			{
				// A finished partner stops this unit; a partner switched by a tip while this one
				// isn't puts this one in sequence 0.
				if ((partnerUnit = GameCanvas.units[partner]).finished)	return;
				if (state[3] != 1 && partnerUnit.state[3] == 1)
				{
					node.setSequence(0);
					return;
				}
			}
			int sprite;
			if ((sprite = state[11] & 0xff) != 4 && sprite != 6 && 
					followTarget == null && sprite != 5 && 
					sprite != 7)
			{
				int cur = state[9] & 0xff;
				int total;
				if ((total = state[8] & 0xff) == 0 && cur == 0 || 
						cur == total - 1)
				{
					if (node.sequenceId == sprite || GameCanvas.gameActionKey)
						node.setSequence(sprite);
				}
				else if (cur == (state[10] & 0xff) - 1)
				{
					state[9] = 0;
					return;
				}
				state[9]++;
			}			else
			{
			// The active unit stops and turns toward the lead, unless gameActionKey is set for a
			// template below 0x1c.
			if (sprite != 6 && sprite != 7 && 
						MapRenderer.activeIndex == state[6] && 
						(!GameCanvas.gameActionKey || state[13] >= 0x1c))
			{
					if (MapRenderer.autoFollow && followTarget == GameCanvas.units[0] && 
								state[13] == 65) MapRenderer.cancelAllMoves();
					node.setSequence(0);
					MapRenderer.alignActor(this, GameCanvas.units[0], true);
					return;
				}
				short[] steps = MapRenderer.unitTable[state[0xe] & 0xff];
				if (state[18] == -1)
				{
					if (target == null)	target = new int[2];
					// First call: start at row steps[9], place the unit's marker and register its
					// cell.
					state[18] = (byte) (steps[9]);
					MapRenderer.placeMarker(state[0xe] & 0xff, this);
					moveTo(this.position[0], this.position[1]);
				}
				else if (target == null)
				{
					target = new int[2];
					if (state[18] == -2)
					{
						setAnim(20, -1, -1);
						return;
					}
				}
				int next;
				if (state[18] == -2)
				{
					next = -2;
				} else {
					// The row's point comes from nibble table 168 and is turned into map
					// coordinates in target.
					MapRenderer.toIsoCoords(next = MapRenderer.setNibble(168, state[18]), target);
				}
				if (moveToward(target))
				{
				if (this == GameCanvas.units[0] && 
								MapRenderer.tempPos != null)
					{
						MapRenderer.tempPos[0] = this.position[0];
						MapRenderer.tempPos[1] = this.position[1];
					}
					if (followTarget != null)
					{
						setAnim(20, -1, -1);
						return;
					}					if (next == -2)
					{
						if (pendingOpponent != null)
						{
							MapRenderer.alignActor(pendingOpponent, this, true);
							MapRenderer.alignActor(this, pendingOpponent, true);
							pendingOpponent = null;
						}
						setAnim(20, -1, -1);
						state[18] = -3;
					}					else
					{
						short[] nextSteps; short nextKind;
						// Field 5 names the next row: -3 ends the walk, and -2 takes the unit off
						// the map, marks it absent and drops it as active unit.
						if ((nextKind = (nextSteps = MapRenderer.unitTable[next])[5]) == -3)
						{
							setAnim(20, -1, -1);
							state[18] = -3;
						}						else if (nextKind != -2)
						{
							state[18] = (byte) nextSteps[5];
						}						else
						{
							state[20] = 0;
							moveTo(-255, -255);
							setAnim(20, -1, -1);
							state[18] = -3;
							if (MapRenderer.activeIndex == state[6])
								MapRenderer.activeIndex = -1;
						}
					}				}
			}		}

		public static void setPendingAction(int value)
		{
			pendingSelection = value;
		}

		final void setAnimFrame(int frame)
		{
			SpriteNode node = GameCanvas.sprites[state[5]];
			waiting = true;
			node.setSequence(frame);
		}

		/**
		 * While waiting is set updateMovement does nothing; the first call after the sequence ends
		 * clears it.
		 */
		private boolean isAnimating()
		{
			if (!waiting)	return false;
			if (GameCanvas.sprites[state[5]].isEnded())
			{
				waiting = false;
				return false;
			}
			return true;
		}

		static boolean isSpecialId(int id)
		{
			switch (id)
			{
				case 1:
				case 6:
				case 7:
				case 9:
				case 12:
				case 13:
				case 18:
				case 38:
				case 50:
				case 52:
				case 58:
				case 60:
				case 75:
				case 77:
				case 78:
				case 79:
				case 82:
				case 83:
				case 84:
				case 88:
				case 91:
				case 92:
				case 94:
				case 97:
				case 98:
					return true;
			}
			return false;
		}

		final boolean canUseSkill()
		{
			short flag = MapRenderer.scriptFlags[27];
			int start = stats[31];
			// Stage 5 templates 16 to 21 accept only scriptFlags[27] value 20. Others accept any
			// slotTable entry from stats[31] on.
			if (GameCanvas.storyStage == 5 && state[0xd] >= 16 && state[0xd] <= 21)
			{
				if (flag == 20)
					return true;
				return false;
			}
			for (int k = start; k < MapRenderer.slotTable.length; k++)
			{
				if (flag == MapRenderer.slotTable[k])	return true;
			}
			return false;
		}

		static void saveStats(Unit unit)
		{	copyStats(unit, savedAttrs);	}

		static void copyStats(Unit unit, byte[] out)
		{
			// Order: stats 8, 9, 4, 5 and the face 0x37, each cut to a byte.
			out[0] = (byte) unit.stats[8];
			out[1] = (byte) unit.stats[9];
			out[2] = (byte) unit.stats[4];
			out[3] = (byte) unit.stats[5];
			out[4] = (byte) unit.stats[0x37];
		}

		static void restoreStats(Unit unit)
		{	loadStats(unit, savedAttrs);	}

		static void loadStats(Unit unit, byte[] in)
		{
			unit.stats[8] = in[0];
			unit.stats[9] = in[1];
			unit.stats[4] = in[2];
			unit.stats[5] = in[3];
			// activate applies the face and rebuilds the images with the restored values.
			unit.activate(in[4]);
		}

		final boolean isFlying()
		{
			int index;
			// Face 0x43 counts for both stats[0] values, 90 only when it is 0 and 12 only
			// otherwise.
			if ((index = stats[0x37]) == 0x43)	return true;
			if (stats[0] == 0)
			{
				if (index == 90)	return true;
				return false;
			}
			if (index == 12)	return true;
			return false;
		}

		/**
		 * Returns a text id when the lead falls short of the unit's demands, else -1. Lead stat 19
		 * below the unit's stats[28] gives 1223. Then the lead's value of the unit's kind stat is
		 * compared with stats[29] (times 100 for stat 42); when below, the kind picks the message,
		 * and the first time for each kind pendingTextId is set and the kind's bit in flags
		 * marked. Kinds outside the list keep the earlier result.
		 */
		private static int getStatusMessage(Unit unit)
		{
			Unit lead = GameCanvas.units[0];
			int msg = -1;
			if (lead.stats[19] < unit.stats[28])
				msg = 1223;
			byte kindValue = unit.kind;
			int limit = unit.stats[29];
			if (lead.stats[kindValue] < (kindValue == 42 ? limit * 100 : limit))
			{
				switch (kindValue)
				{
					case 17 :
						msg = 1224;
						if ((flags & 2) == 0)
						{
							pendingTextId = 1236;
							flags |= 2;
						}
						break;

					case 18 :
						msg = 1232;
						if ((flags & 0x200) == 0)
						{
							pendingTextId = 1244;
							flags |= 0x200;
						}
						break;

					case 19 :
						msg = 1223;
						if ((flags & 1) == 0)
						{
							pendingTextId = 1235;
							flags |= 1;
						}
						break;

					case 21 :
						msg = 1227;
						if ((flags & 0x10) == 0)
						{
							pendingTextId = 1239;
							flags |= 0x10;
						}
						break;

					case 25 :
						msg = 1233;
						if ((flags & 0x400) == 0)
						{
							pendingTextId = 1245;
							flags |= 0x400;
						}
						break;

					case 30 :
						msg = 1229;
						if ((flags & 0x40) == 0)
						{
							pendingTextId = 1241;
							flags |= 0x40;
						}
						break;

					case 33 :
						msg = 1230;
						if ((flags & 0x80) == 0)
						{
							pendingTextId = 1242;
							flags |= 0x80;
						}
						break;

					case 34 :
						msg = 1225;
						if ((flags & 4) == 0)
						{
							pendingTextId = 1237;
							flags |= 4;
						}
						break;

					case 36 :
						msg = 1226;
						if ((flags & 8) == 0)
						{
							pendingTextId = 1238;
							flags |= 8;
						}
						break;

					case 38 :
						msg = 1231;
						if ((flags & 0x100) == 0)
						{
							pendingTextId = 1243;
							flags |= 0x100;
						}
						break;

					case 42 :
						msg = 1228;
						if ((flags & 0x20) == 0)
						{
							pendingTextId = 1240;
							flags |= 0x20;
						}
						break;
				}
			}
			return msg;
		}

		static boolean isAllowed(int id)
		{
			if (GameCanvas.units[0].stats[0] == 0)
			{
				for (int k = 0; k < nonTargets.length; k++)
				{
					if (nonTargets[k] == id)	return false;
				}			}			else
			{
				for (int k = 0; k < blockedTargets.length; k++)
				{
					if (blockedTargets[k] == id)	return false;
				}			}
			return true;
		}

		/**
		 * One walking step toward destination, returning true on arrival. The direction is scaled
		 * to length 256, and within 32 units, an eighth of a cell, the unit snaps onto
		 * destination. Probe 0 is the exact next position and probes 1 and 2 are neighbour cells;
		 * when probe 0 is blocked the walkable probe nearest the destination wins and its side
		 * goes in turnDir, and with none walkable turnDir resets and the unit steps straight on.
		 */
		final boolean moveToward(int[] destination)
		{
			if (followTarget != null)
			{
				// While following, within 200 units of the leader counts as arrived; otherwise
				// target moves to a spot beside the leader on this unit's side, keeping the old
				// one when none is found.
				if (isWithin(followTarget))	return true;
				int[] savedTarget = this.target;
				boolean right = this.position[0] > followTarget.position[0];
				this.target = MapRenderer.findNearestTarget(followTarget, right);
				if (this.target == null)
					this.target = savedTarget;
			}
			int dxv = destination[0] - this.position[0];
			int dyv = destination[1] - this.position[1];
			int dist ;
			if ((dist = GLoftLVNI.isqrt(dxv * dxv + dyv * dyv)) > 0)
			{
				// Three and four cells apart (0x300, 0x400) give dist 0x500 and the direction
				// (153, 204).
				dxv = (dxv << 8) / dist;
				dyv = (dyv << 8) / dist;
			}
			if (dist <= 32)
			{
				moveTo(destination[0], destination[1]);
				return true;
			}
			// three probes of 6 ints: x, y, walkable, distance from here, distance to destination, side
			int[] probe = {
				0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0 };
			int nx = this.position[0] + ((dxv * speed * 2) / 1000);
			int ny = this.position[1] + ((dyv * speed * 2) / 1000);
			int cx = nx >> 8;
			int cy = ny >> 8;
			int curX = position[0] >> 8;
			int curY = position[1] >> 8;
			int stepX = cx - curX;
			int stepY = cy - curY;
			probe[0] = cx;
			probe[1] = cy;
			int firstSide;
			int secondSide;
			if (turnDir == 1)
			{
				firstSide = 1;
				secondSide = 2;
			}
			else if (turnDir == 2)
			{
				firstSide = 2;
				secondSide = 1;
			}
			else
			{
				if (GLoftLVNI.randomRange(0, 2) == 0)
				{
					firstSide = 1;
					secondSide = 2;
				}
				else
				{
					firstSide = 2;
					secondSide = 1;
				}
			}
			// A diagonal step probes the two axis neighbours; a straight step probes the cells
			// turned 90 degrees each way, so step (1, 0) probes (x, y + 1) and (x, y - 1).
			if (stepX != 0 && stepY != 0)
			{
				probe[firstSide * 6 + 0] = curX + stepX;
				probe[firstSide * 6 + 1] = curY;
				probe[firstSide * 6 + 5] = 1;
				probe[secondSide * 6 + 0] = curX;
				probe[secondSide * 6 + 1] = curY + stepY;
				probe[secondSide * 6 + 5] = 2;
			}
			else
			{
				probe[firstSide * 6 + 0] = curX - stepY;
				probe[firstSide * 6 + 1] = curY + stepX;
				probe[firstSide * 6 + 5] = 1;
				probe[secondSide * 6 + 0] = curX + stepY;
				probe[secondSide * 6 + 1] = curY - stepX;
				probe[secondSide * 6 + 5] = 2;
			}
			for (int k = 0; k < 3; k++)
			{
				int base = k * 6;
				// Side probes are tested at cell centres (+127).
				int px = (probe[base + 0] << 8) + 127;
				int py = (probe[base + 1] << 8) + 127;
				if (k == 0)
				{
					px = nx;
					py = ny;
				}
				int tile;
				boolean okA = (tile = MapRenderer.getTile(px, py)) != 1;
				boolean okB = !MapRenderer.isBlockedAt(tile, px, py, state[6], this == GameCanvas.units[0]);
				int good = 0;
				if (okA && okB)	good = 1;
				probe[base + 2] = good;
				probe[base + 3] = MapRenderer.distance(curX, curY, probe[base + 0], probe[base + 1]);
				probe[base + 4] = 
					MapRenderer.distance(destination[0] >> 8, destination[1] >> 8, probe[base + 0], probe[base + 1]);
			}
			if (probe[2] != 1)
			{
				int best = -1;
				int bestDist = 100000;
				for (int k = 0; k < 3; k++)
				{
					int base = k * 6;
					if (probe[base + 2] == 1 && probe[base + 4] < bestDist)
					{
						bestDist = probe[base + 4];
						best = k;
					}
				}
				if (best == -1)
				{
					turnDir = 0;
				}				else
				{
					int base = best * 6;
					int ddx = probe[base + 0] - curX << 8;
					int ddy = probe[base + 1] - curY << 8;
					turnDir = probe[base + 5];
					int dd = ddx * ddx + ddy * ddy;
					if (ddx == 0 && ddy == 0) return true;
					int ln = GLoftLVNI.isqrt(dd);
					dxv = (ddx << 8) / ln;
					dyv = (ddy << 8) / ln;
				}
			}
			// The step is (256 * speed * 2) >> 10 units along the chosen direction, 30 for speed
			// 60.
			moveTo(position[0] + ((dxv * (speed * 2)) >> 10), 
						 position[1] + ((dyv * (speed * 2)) >> 10));
			MapRenderer.moveActor(this, dxv, dyv, 6, 4);
			return false;
		}

		private static boolean hasBonus()
		{
			if (bonus != 0) return true;
			return false;
		}

		private static int dirCounter;
	private static int wobbleY, wobbleX;

		/**
		 * Moves along (dirX, dirY) scaled by frameDelta capped at 204, so a 256 direction moves at
		 * most (256 * 204) >> 10 = 51 units. For the lead, a bonus or active cooldown adds a
		 * wobble chosen afresh every six steps, bonus shifts the animation index, and screen cells
		 * that lookupCell finds with no edge side block the move, checked 14 px ahead. Blocked
		 * moves slide along x, then y; when the unit didn't move its sequence holds on the last
		 * frame.
		 */
		final void moveActor(int dirX, int dirY, int animIndex, int transform)
		{
			SpriteNode node = GameCanvas.sprites[state[5] & 0xff];
			boolean isLead = node == GameCanvas.sprites[0];
			if (isLead)
			{
				if (hasBonus() || GameCanvas.isCooldownActive())
				{
					// wobble the direction: pick a new random sideways offset every few steps
					if (--dirCounter < 0)
					{
						int pick = GLoftLVNI.randomRange(0, 2);
						int side = pick == 0 ? -256 : 256;
						dirCounter = 5;
						// The wobble pushes 256 against the main axis and 256 to a random side.
						if (dirX > 0)
						{
							wobbleX = -256;
							wobbleY = side;
						}						else if (dirX < 0)
						{
							wobbleX = 256;
							wobbleY = side;
						}						else if (dirY > 0)
						{
							wobbleY = -256;
							wobbleX = side;
						}						else if (dirY < 0)
						{
							wobbleY = 256;
							wobbleX = side;
						}
					}
					// The wobble offsets are added to the direction.
					dirX += wobbleX;
					dirY += wobbleY;
				}
				animIndex += bonus;
			}			if (animIndex != -1)	node.setSequence(animIndex);
			if (transform != -1)	node.transform = transform;
			int step ;
			if ((step = (int) (GameCanvas.frameDelta)) > 204)
				step = 204;
			int nx = position[0] + ((dirX * step) >> 10);
			int ny = position[1] + ((dirY * step) >> 10);
			boolean blocked = false;
			if (isLead)
			{
				int[] cell = {0, 0};
				MapRenderer.toScreenCoords(nx, ny, cell);
				if (dirY < 0 || dirX > 0)
					cell[0] += 14;
				if (dirY > 0 || dirX < 0)
					cell[0] -= 14;
				if (MapRenderer.lookupCell(cell) != -1 && MapRenderer.edgeSide(cell) == -1)
					blocked = true;
			}			int oldX = position[0];
			int oldY = position[1];
			if (!blocked)
			{
				if (!MapRenderer.isBlocked(nx, ny, 127))
				{
					moveTo(nx, ny);
				}				else if (!MapRenderer.isBlocked(nx, position[1], 127))
				{
					moveTo(nx, position[1]);
				}				else if (!MapRenderer.isBlocked(position[0], ny, 127))
				{
					moveTo(position[0], ny);
				}
			}			if (node.sequenceId != -1 && 
						 oldX == position[0] && 
						 oldY == position[1])
			{
		node.frameIndex = (node.frameSet.sequenceFrameCounts[node.sequenceId] & 0xff) - 1;
				node.frameTick = 0;
			}			lastMove[0] = dirX;
			lastMove[1] = dirY;
			MapRenderer.normalize(lastMove);
			// velocity is the move turned into screen axes through the iso scale rows.
			velocity[0] = (dirX * MapRenderer.isoXScale[0] + 
						 dirY * MapRenderer.isoYScale[0]) >> 8;
			velocity[1] = (dirX * MapRenderer.isoXScale[1] + 
						 dirY * MapRenderer.isoYScale[1]) >> 8;
			MapRenderer.normalize(velocity);
			// Resets the idle time that drawHud compares with 1500.
			if (isLead) timer = 0;
		}

		/**
		 * Sends the unit toward a spot beside opponent with path state -2; updateMovement turns
		 * both toward each other on arrival. When no spot is found target is left null and nothing
		 * else changes.
		 */
		public final void challengeWith(Unit opponent)
	{
		target = MapRenderer.findNearestTarget(opponent, position[0] > opponent.position[0]);
		if (target == null) return;
		if (target != null)
		{
			this.pendingOpponent = opponent;
			state[18] = -2;
			setAnim(61, 0, 0);
			moveDone = false;
			return;
		}
		setAnim(20, 0, 0);
	}

	/**
	 * followTarget is set after challengeWith, so moveToward re-targets beside the leader on each
	 * step.
	 */
	public final void follow(Unit leader)
	{
		challengeWith(leader);
		this.followTarget = leader;
		finished = false;
	}

	public final void clearTargets()
	{
		target = null;
		followTarget = null;
	}

	/** Engaged: the unit has a target or follows another unit. */
	final boolean isEngaged()
	{
		return target != null || followTarget != null;
	}

	/** Script state 254: the unit leaves the place, freeing its unit and sprite slots. */
	static void clearUnit(Unit unit)
	{
		GameCanvas.sprites[unit.state[5] & 0xff] = null;
		// Index 0 is not checked, so the lead's entry stays.
		for (int i = 1; i < GameCanvas.units.length; i++)
		{
			if (GameCanvas.units[i] == unit)	GameCanvas.units[i] = null;
		}
	}

	/** The player's unit, drawn with the player marker. */
	static void registerPlayer(Unit unit)
	{
		player = unit;
	}

	/** Items are kept in the script variables, so scripts can test them: the value is added. */
	static void grantItem(int item, int value)
	{
		MapRenderer.scriptFlags[item] += value;
	}

	/** Lists every job in the job menu; returns their count. */
	static int jobCount()
	{
		int count = jobTable.length / JOB_SIZE;
		if (MapRenderer.jobList == null || MapRenderer.jobList.length != count)
		{
			MapRenderer.jobList = new int[count];
			for (int k = 0; k < count; k++)	MapRenderer.jobList[k] = k;
		}
		return count;
	}

	static String jobName(int job)
	{
		int pos = job * JOB_SIZE;
		return GLoftLVNI.decodeString((jobTable[pos] & 0xff) | (jobTable[pos + 1] & 0xff) << 8);
	}

	static int jobType(int job)
	{
		// Read as a signed byte.
		return jobTable[job * JOB_SIZE + 2];
	}

	static boolean needsConfirm(int job)
	{
		return jobTable[job * JOB_SIZE + 3] == 1;
	}

	/** The job taken is recorded in its script variable as job + 1. */
	static void startJob(int job)
	{
		MapRenderer.scriptFlags[jobTable[job * JOB_SIZE + 4]] = (short) (job + 1);
	}

	/**
	 * True only when the two units share a cell row or column and the last move pointed toward the
	 * other: this at cell (5, 3) and other at (5, 7) give dyv -4, true when lastMove[1] > 0. The
	 * same cell or a diagonal gives false.
	 */
	public final boolean isFacing(Unit other)
	{
		int dxv = (position[0] >> 8) - (other.position[0] >> 8);
		int dyv = (position[1] >> 8) - (other.position[1] >> 8);
		boolean result = false;
		if (dxv == 0)
		{
			if (dyv > 0)
			{
				if (lastMove[1] < 0) result = true;
			}			else if (dyv < 0)
			{
				if (lastMove[1] > 0) result = true;
			}
		}		else if (dyv == 0)
		{
			if (dxv > 0)
			{
				if (lastMove[0] < 0) result = true;
			}			else if (dxv < 0)
			{
				if (lastMove[0] > 0) result = true;
			}
		}
		return result;
	}

		boolean isWithin(Unit other)
	{	return isNear(other.position, 200);	}

		/**
		 * A square test, both axes within range; isWithin uses 200 units, about 0.78 of a cell.
		 */
		final boolean isNear(int[] point, int range)
		{
			int dxv = position[0] - point[0];
			int dyv = position[1] - point[1];
			if (Math.abs(dxv) <= range && Math.abs(dyv) <= range)
				return true;
			return false;
		}

		/**
		 * Picks the next step of the game phase. Queued messages come first and set phase 0xf,
		 * returning before the flags below are cleared. Otherwise a selected index opens that page
		 * in phase 0x14; else the active unit's screen is drawn unless the interaction ended or
		 * the game is busy; else a pending screen switch takes effect. Then interactionEnded,
		 * pendingNext and key states are cleared.
		 */
		static  void tickGame(Graphics graphics)
		{

			if (messages.size() > 0)
			{
				GameCanvas.pendingPhaseState = 0xf;
				return;
			}
			else if (GameCanvas.selectedIndex >= 0)
			{
				GameCanvas.pendingPhaseState = 0x14;
				GameCanvas.transitionTime = 0;
				GameCanvas.currentPage = GameCanvas.selectedIndex;
				GameCanvas.selectedIndex = -1;
			}
			else
			{
			if (MapRenderer.activeIndex >= 0 && !interactionEnded && !GameCanvas.busy)
			{
					  MapRenderer.decodeNibbleTable(GameCanvas.units[MapRenderer.activeIndex].state[0xd]);
					  MapRenderer.drawScreen(graphics, true);
				}			else if (pendingNext != 0)
			{
					GameCanvas.screenState = pendingNext;
					GameCanvas.levelTimer = pendingMode;
					pendingMode = 0;
					GameCanvas.stateTicks = 0;
					GameCanvas.pendingPhaseState = -1;
				}
			}
			interactionEnded = false;
			pendingNext = 0;
			GameCanvas.clearKeyStates();
		}

		/**
		 * Finishes the current action: a moving object gets its timestamp set to rawFlagAcc and
		 * command 2 is dispatched with the hovered unit. The lead returns to pendingSelection or
		 * sequence 0, the first message is dropped, counter 3 reset, sprites refreshed and tables
		 * reloaded; the phase goes to 0 unless gameActionKey is set.
		 */
		static void nextTurn()
		{
			if (MapRenderer.movingObject != -1)
			{
				int entryIdx = MapRenderer.getActionParam(MapRenderer.getActionInfo(MapRenderer.movingObject, 5), -1);
				MapRenderer.timestamps[entryIdx] = MapRenderer.rawFlagAcc;
				GameCanvas.dispatchCommand(2, MapRenderer.movingObject, MapRenderer.hoverUnitId);
				GameCanvas.effectFrames = 5;
			}
			if (pendingSelection == -1)
			{
				GameCanvas.sprites[0].setSequence(0);
			}
			else
			{
				GameCanvas.sprites[0].setSequence(pendingSelection);
				pendingSelection = -1;
			}
			MapRenderer.movingObject = -1;
			MapRenderer.removeFirstMessage();
			GameCanvas.counters[3] = 0;
			MapRenderer.refreshSprites();
			if (!GameCanvas.gameActionKey)
				GameCanvas.pendingPhaseState = 0;
			MapRenderer.loadTables();
		}


	/**
	 * Three shorts per achievement: the reward stat first, then the amount.
	 */
	static short[] rewardTable;

	public static int rewardStat(int id)
	{
		return rewardTable[id * 3 + 0];
	}

	public static int rewardAmount(int id)
	{
		return rewardTable[id * 3 + 1];
	}	static byte[] achievements;

	/**
	 * Counts one more unlock and queues a '!' message, which drawMessages turns into the default
	 * scene. Only the first unlock applies the reward, through applyEffect slot 3.
	 */
	public static boolean unlockAchievement(int id)
	{
		if (achievements[id] == 255)
			return false;
		achievements[id]++;
		addMessage("!" + GLoftLVNI.decodeString(1133) + GLoftLVNI.decodeString(1120 + id));
		int reward;
		if (achievements[id] == 1 && (reward = rewardStat(id)) > -1 && rewardAmount(id) != 0)
		{
			applyEffect(reward, rewardAmount(id), 3);
		}
		return true;
	}

	/**
	 * Undoes one unlock; reaching 0 takes the reward back with the negated amount. Returns false
	 * when the count is already 0 or less.
	 */
	public static boolean lockAchievement(int id)
	{
		if (achievements[id] > 0)
		{
			achievements[id]--;
			int reward;
			if (achievements[id] == 0 && (reward = rewardStat(id)) > -1 && 
					 rewardAmount(id) != 0)
			{
				applyEffect(reward, -rewardAmount(id), 3);
			}
			return true;
		}
		return false;
	}

	public static int countUnlocked()
	{
		int count = 0;
		// Only ids 0 to 9 are counted; listUnlocked returns them in ascending order.
		for (int k = 0; k < 10; k++)
		{
			if (achievements[k] > 0)	count++;
		}
		return count;
	}

	public static short[] listUnlocked()
	{
		short[] out = new short[countUnlocked()];
		short count = 0;
		for (short k = 0; k < 10; k++)
		{
			if (achievements[k] > 0)
				out[count++] = k;
		}
		return out;
	}

	/**
	 * True when unlocked exactly once and the reward is real: a stat above -1 and an amount other
	 * than 0.
	 */
	public static boolean isSingleAchieved(int id)
	{
		if (achievements[id] == 1 && 
					rewardStat(id) > -1 && rewardAmount(id) != 0)
			return true;
		return false;
	}
}
