import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
	static boolean isLoading = false;
	static boolean paused;
	static int[] keyStates = new int[9];
	static SpriteNode[] unitSprites;
	static Sprite[] layers;
	static byte[][] frameCounts;
	static Unit[] units;
	static boolean active;
	static int pendingState;
	static int counter;
	static int selectedIndex = -1;
	static int followIndex = 0;
	static boolean followUnit = false;
	static int tick = 0;
	static int menuIndex;
	static int[] slotValues = new int[6];
	static short[][] shortTables;
	public static int state;
	public static String statusText;
	static boolean transitionActive;
	static int nextMusic;
	static int nextMusicParam;
	static Unit focusUnit;
	static byte[] scriptData;
	static int[] trackTimers;
	static byte[] trackTypes;
	static byte[] trackFlags;
	static int[] trackPrevOffsets;
	static int[] trackOffsets;
	static int[] trackEnds;
	static int[] trackDx;
	static int[] trackDy;
	static SpriteNode[] sprites;
	static SpriteNode[] overlaySprites;
	static Unit[] trackUnits;
	static int unitBase;
	static int cameraFixedX;
	static int cameraFixedY;
	static long timerDuration;
	static int timerId;
	static int timerStart;
	static boolean timerVisible;
	static int popup;
	static int posY;
	static boolean busy;
	static int rangeStart;
	static int rangeEnd;
	static boolean altMode;
	static boolean levelStartPending;
	static int cursorLine;

	// Advances one script track by a frame. When the track's timer reaches the frame of the
	// current command block, the block's commands are run and the next block is prepared.
	// Returns true once the track has finished.
	private static boolean updateTrack(int track) {
		// An offset of -1 marks a finished track; it is set below once the read position reaches
		// trackEnds.
		if (trackOffsets[track] == -1) {
			return true;
		}
		if (sprites[track] != null) {
			sprites[track].advanceFrame();
		}
		if (overlaySprites[track] != null) {
			overlaySprites[track].advanceFrame();
		}
		trackTimers[track]++;
		// A block starts with a 2-byte frame number and a 1-byte command count. Each command is an
		// opcode byte followed by its operands. The track timer is never reset here, so block
		// frames are absolute track times.
		short blockFrame = readShort2(scriptData, trackOffsets[track]);
		if (trackTimers[track] == blockFrame) {
			int pos = trackOffsets[track] + 2;
			int commandCount = scriptData[pos++] & 0xff;
			// Reused after the loop by the type-2 glide setup, which also needs a map-to-screen
			// conversion.
			int[] screenPos = { 0, 0 };
			for (int cmd = 0; cmd < commandCount; cmd++) {
				int opcode = scriptData[pos++] & 0xff;
				switch (opcode) {
				case 11:
				case 12: {
					// camera jump, to a position or to a map object
					followUnit = false;
					int targetX = readShort2(scriptData, pos);
					pos += 2;
					int targetY = readShort2(scriptData, pos);
					pos += 2;
					// A negative x is the negated id of a map object, and the object's stored
					// position replaces both coordinates. The 120 offset of opcode 12 applies only
					// to plain positions.
					if (targetX < 0) {
						int objectIndex = MapRenderer.indexOfObject(-targetX);
						short[] object = MapRenderer.objects[objectIndex];
						targetX = object[2];
						targetY = object[3];
					} else if (opcode == 12) {
						targetX -= 120;
						targetY -= 120;
					}
					// The same -10000 values are written in the per-frame camera glide below
					// before the view changes.
					MapRenderer.x = -10000;
					MapRenderer.y = -10000;
					MapRenderer.viewX = targetX;
					MapRenderer.viewY = targetY;
					cameraFixedX = targetX;
					cameraFixedY = targetY;
					followIndex = -1;
					// A camera jump cancels a pending state of 1.
					if (pendingState == 1) {
						pendingState = -1;
					}
					break;
				}
				case 13: {
					byte unitIndex = readByte(scriptData, pos++);
					followIndex = trackUnits[unitBase + unitIndex].attributes[13];
					followUnit = true;
					// Opcode 13 carries two more operand bytes that are skipped unread.
					pos += 2;
					break;
				}
				case 21: {
					short tileX = readShort2(scriptData, pos);
					pos += 2;
					short tileY = readShort2(scriptData, pos);
					pos += 2;
					// Tile coordinates are stored as 8.8 fixed point, so tile 3 becomes 768.
					sprites[track].x = tileX << 8;
					sprites[track].y = tileY << 8;
					if (trackUnits[track] != null) {
						MapRenderer.mapToScreen(tileX, tileY, screenPos);
						trackUnits[track].setPosition(screenPos[0], screenPos[1]);
					}
					break;
				}
				case 22: {
					int sequence = scriptData[pos++] & 0xff;
					sprites[track].setSequence(sequence);
					if (trackUnits[track] != null) {
						trackUnits[track].refresh = true;
					}
					break;
				}
				case 23: {
					int bits = readInt2(scriptData, pos);
					pos += 4;
					sprites[track].transform |= bits;
					break;
				}
				case 24: {
					int bits = readInt2(scriptData, pos);
					pos += 4;
					sprites[track].transform &= ~bits;
					break;
				}
				// These opcodes only skip their operand bytes. The counts must match the data, or
				// every later command in the block is misread.
				case 31:
					pos += 4;
					break;
				case 32:
					pos += 2;
					break;
				case 37:
					pos += 2;
					break;
				case 38:
					pos += 2;
					pos += 2;
					break;
				case 39:
					pos += 2;
					pos += 2;
					pos += 2;
					break;
				case 100: {
					byte music = readByte(scriptData, pos++);
					nextMusic = music;
					short param = readShort2(scriptData, pos);
					pos += 2;
					// A parameter of zero or less becomes -1.
					nextMusicParam = param > 0 ? (int) param : -1;
					break;
				}
				case 101: {
					byte unitIndex = readByte(scriptData, pos++);
					focusUnit = trackUnits[unitBase + unitIndex];
					break;
				}
				case 102: {
					short labelId = readShort2(scriptData, pos);
					pos += 2;
					byte mode = readByte(scriptData, pos++);
					showMessage(749, getLabel(labelId), null, 0);
					if (mode == 0) {
						busy = false;
					}
					break;
				}
				case 103:
				case 125: {
					short labelId = readShort2(scriptData, pos);
					pos += 2;
					byte style = readByte(scriptData, pos++);
					int unitId = readByte(scriptData, pos++) & 0xff;
					byte extra = -1;
					if (opcode == 125) {
						extra = readByte(scriptData, pos++);
					}
					// Style 0 maps to 236, style 2 to 104, and any other style to 160.
					enqueueMessage(getLabel(labelId), style == 0 ? 236 : style == 2 ? 104 : 160,
							MapRenderer.getUnit(unitId), extra, false, false);
					break;
				}
				case 104: {
					short labelId = readShort2(scriptData, pos);
					pos += 2;
					byte speaker = readByte(scriptData, pos++);
					showMessage(748, getLabel(labelId), MapRenderer.getUnit(speaker), -1);
					break;
				}
				case 105: {
					short labelId = readShort2(scriptData, pos);
					pos += 2;
					String text = getLabel(labelId);
					short extraLabel = readShort2(scriptData, pos);
					pos += 2;
					if (extraLabel >= 0) {
						text = new StringBuffer().append(text).append("\n\n").append(getLabel(extraLabel)).toString();
					}
					Unit.queueDialog(text, readByte(scriptData, pos++), readByte(scriptData, pos++) > 0);
					break;
				}
				case 107:
				case 146: {
					// up to three (kind, amount) rewards
					int[] rewards = { -1, -1, -1, -1, -1, -1 };
					// Each slot is 5 bytes: a kind byte and a 4-byte amount. A negative kind
					// leaves the pair at -1, but the position still advances by 5.
					for (int slot = 0; slot < 3; slot++) {
						byte kind;
						if ((kind = readByte(scriptData, pos)) >= 0) {
							int amount = readInt2(scriptData, pos + 1);
							rewards[slot << 1] = kind;
							rewards[(slot << 1) + 1] = amount;
						}
						pos += 5;
					}
					if (opcode == 146) {
						Unit player = units[0];
						if (rewards[0] != -1) {
							// Only the first slot treats kind 42 specially, by routing it to
							// grantReward instead of the inventory.
							if (rewards[0] == 42) {
								grantReward(rewards[1], true, false);
							} else {
								player.addItem(rewards[0], rewards[1]);
							}
						}
						if (rewards[2] != -1) {
							player.addItem(rewards[2], rewards[3]);
						}
						if (rewards[4] != -1) {
							player.addItem(rewards[4], rewards[5]);
						}
					} else {
						Unit.showRewards(rewards[0], rewards[1], rewards[2], rewards[3], rewards[4], rewards[5]);
					}
					menuIndex = -1;
					break;
				}
				case 109: {
					short labelId = readShort2(scriptData, pos);
					pos += 2;
					byte first = readByte(scriptData, pos++);
					byte second = readByte(scriptData, pos++);
					Unit.showNotice(new StringBuffer().append("!").append(getLabel(labelId)).toString());
					Unit.setNoticeArgs(first == 255 ? -1 : (int) first, second == 255 ? -1 : (int) second);
					Unit.overlayActive = true;
					break;
				}
				case 110: {
					byte unitIndex = readByte(scriptData, pos++);
					byte target = readByte(scriptData, pos++);
					Unit unit = trackUnits[unitBase + unitIndex];
					unit.attributes[18] = (byte) (target & 0xff);
					unit.setAnimation(61, 0, 0);
					unit.refresh = false;
					trackDx[unitBase + unitIndex] = 0;
					trackDy[unitBase + unitIndex] = 0;
					break;
				}
				case 111: {
					byte unitIndex = readByte(scriptData, pos++);
					byte targetId = readByte(scriptData, pos++);
					trackUnits[unitBase + unitIndex].walkTo(MapRenderer.getUnit(targetId));
					trackDx[unitBase + unitIndex] = 0;
					trackDy[unitBase + unitIndex] = 0;
					break;
				}
				case 112: {
					byte unitIndex = readByte(scriptData, pos++);
					Unit unit = trackUnits[unitBase + unitIndex];
					short tileX = readShort2(scriptData, pos);
					pos += 2;
					short tileY = readShort2(scriptData, pos);
					pos += 2;
					if (unit.targetPos == null) {
						unit.targetPos = new int[2];
					}
					MapRenderer.mapToScreen(tileX, tileY, unit.targetPos);
					// Opcode 110 stores a target id in attribute 18. Here -2 is stored with
					// targetPos filled in instead.
					unit.attributes[18] = -2;
					unit.setAnimation(61, 0, 0);
					unit.refresh = false;
					trackDx[unitBase + unitIndex] = 0;
					trackDy[unitBase + unitIndex] = 0;
					break;
				}
				case 113: {
					Unit unit = MapRenderer.getUnit(readByte(scriptData, pos++) & 0xff);
					// Passes bit 0 of the unit's sprite transform on to the animation.
					unit.setAnimation(readByte(scriptData, pos++), unitSprites[unit.attributes[5]].transform & 1, 0);
					unit.refresh = false;
					break;
				}
				case 114: {
					// screen effects
					byte effect = readByte(scriptData, pos++);
					short arg0 = readShort2(scriptData, pos);
					pos += 2;
					short arg1 = readShort2(scriptData, pos);
					pos += 2;
					short arg2 = readShort2(scriptData, pos);
					pos += 2;
					short arg3 = readShort2(scriptData, pos);
					pos += 2;
					// The inner cases use continue, which resumes the command loop. With break
					// they would fall through into case 115, because the outer case has no break
					// of its own.
					switch (effect) {
					case 1:
						startFade(-1);
						continue;
					case 2:
						startFade(1);
						continue;
					case 3:
					case 4:
						// The two y values are offset by 38. The last argument is -1 for effect 3
						// and 1 for effect 4.
						startWipe(0 + arg0, 38 + arg1, 0 + arg2, 38 + arg3, effect == 3 ? -1 : 1);
						continue;
					case 5:
						// Packs the low bytes of three arguments as 0xRRGGBB, so 255, 128, 0 gives
						// 0xFF8000.
						startFlash((arg0 & 0xff) << 16 | (arg1 & 0xff) << 8 | arg2 & 0xff, arg3);
						continue;
					case 6:
						transitionActive = false;
						continue;
					default:
						continue;
					}
				}
				case 115: {
					int sceneId;
					// The value -1 is kept as is, and other bytes are read as 0..255. Because of
					// the > 0 test below, 0 also becomes -1.
					if ((sceneId = readByte(scriptData, pos++)) != -1) {
						sceneId &= 0xff;
					}
					byte arg1 = readByte(scriptData, pos++);
					byte arg2 = readByte(scriptData, pos++);
					byte arg3 = readByte(scriptData, pos++);
					short labelId = readShort2(scriptData, pos);
					pos += 2;
					setSceneLabel(labelId);
					setSceneMode(readByte(scriptData, pos++));
					openScene(sceneId > 0 ? sceneId : -1, arg1, arg2, arg3 - 1);
					break;
				}
				case 116:
					setSceneMode(readByte(scriptData, pos++));
					break;
				case 117:
					GLoftLVNI.playEvent(readByte(scriptData, pos++), readByte(scriptData, pos++));
					break;
				case 119: {
					byte varIndex = readByte(scriptData, pos++);
					byte value = readByte(scriptData, pos++);
					// Writing variable 27 also sets a pending hint.
					if (varIndex == 27) {
						Unit.pendingHint = 7;
					}
					MapRenderer.gameVars[varIndex] = value;
					break;
				}
				case 120: {
					short target = readShort2(scriptData, pos);
					pos += 2;
					jumpTo(target);
					break;
				}
				case 121: {
					short objectId = readShort2(scriptData, pos);
					pos += 2;
					int objectIndex = MapRenderer.findObject(objectId, 0, MapRenderer.objectCount - 1);
					short[] object = MapRenderer.objects[objectIndex];
					object[7] &= ~1;
					break;
				}
				case 122:
					setEffect(readByte(scriptData, pos++));
					break;
				case 123:
					loadPage(readByte(scriptData, pos++));
					break;
				case 124: {
					byte flag = readByte(scriptData, pos++);
					if (readByte(scriptData, pos++) == 0) {
						// The 1L literal keeps the shift 64-bit, so flags above 31 work.
						Unit.lineMax &= ~(1L << flag);
						break;
					}
					Unit.lineMax |= 1L << flag;
					break;
				}
				case 126:
					setPageIndex(readByte(scriptData, pos++), readByte(scriptData, pos++));
					break;
				case 127: {
					byte objectIndex = readByte(scriptData, pos++);
					short objectX = readShort2(scriptData, pos);
					pos += 2;
					short objectY = readShort2(scriptData, pos);
					pos += 2;
					MapRenderer.placeObject(objectIndex, objectX, objectY);
					break;
				}
				case 128:
					MapRenderer.resetState();
					break;
				case 129:
					MapRenderer.updateMenu(readByte(scriptData, pos++), readByte(scriptData, pos++));
					break;
				case 130: {
					byte command = readByte(scriptData, pos++);
					byte value = readByte(scriptData, pos++);
					// As in case 114, continue leaves both switches. With break, control would
					// fall into case 131.
					prepareCommand();
					switch (command) {
					case 0:
						initLevel(value);
						continue;
					case 1:
						showHelp();
						continue;
					case 2:
						setupBossPhase();
						continue;
					case 3:
						startTimedRound();
						continue;
					case 4:
						startTimedTrial();
						continue;
					case 5:
						cursorLine = value;
						levelStartPending = true;
						startLevel(1, true, 4);
						continue;
					case 6:
						cursorLine = value;
						resetLives();
						continue;
					default:
						continue;
					}
				}
				case 131: {
					Unit unit = MapRenderer.getUnit(readByte(scriptData, pos++) & 0xff);
					unitSprites[unit.attributes[5] & 0xff].transform |= 1;
					break;
				}
				case 132: {
					Unit unit = MapRenderer.getUnit(readByte(scriptData, pos++) & 0xff);
					unitSprites[unit.attributes[5] & 0xff].transform &= ~1;
					break;
				}
				case 133: {
					byte unitIndex = readByte(scriptData, pos++);
					Unit unit = trackUnits[unitBase + unitIndex];
					byte targetId;
					if ((targetId = readByte(scriptData, pos++)) == 0) {
						unit.clearTarget();
						break;
					}
					unit.setTarget(MapRenderer.getUnit(targetId));
					break;
				}
				case 134: {
					// jump chosen by the popup answer
					short choice0 = readShort2(scriptData, pos);
					pos += 2;
					short choice1 = readShort2(scriptData, pos);
					pos += 2;
					short choice2 = readShort2(scriptData, pos);
					pos += 2;
					short target;
					// Popup answers 0 and 1 pick their own target, and any other answer picks the
					// third. A target of -1 means no jump.
					switch (popup) {
					case 0:
						target = choice0;
						break;
					case 1:
						target = choice1;
						break;
					default:
						target = choice2;
						break;
					}
					if (target != -1) {
						jumpTo(target);
					}
					break;
				}
				case 135:
					Unit.frameSelect = scriptData[pos++] & 0xff;
					break;
				case 136: {
					short objectId = readShort2(scriptData, pos);
					pos += 2;
					int objectIndex = MapRenderer.findObject(objectId, 0, MapRenderer.objectCount - 1);
					short[] object = MapRenderer.objects[objectIndex];
					object[7] |= 1;
					break;
				}
				case 137:
					setCardValue(scriptData[pos++] & 0xff, scriptData[pos++] & 0xff);
					break;
				case 138:
					pos = loadFrameRecord(pos);
					break;
				case 139: {
					short labelId = readShort2(scriptData, pos);
					pos += 2;
					short duration = readShort2(scriptData, pos);
					pos += 2;
					int visible = scriptData[pos++] & 0xff;
					// A running timer is never replaced; only a timerStart of -1 lets a new one
					// start.
					if (timerStart == -1) {
						timerStart = tick;
						timerId = labelId;
						// This equals duration * 1000, so 90 gives 90000.
						timerDuration = duration * 60L * 1000L / 60L;
						timerVisible = visible != 0;
					}
					break;
				}
				case 140:
					MapRenderer.inputLocked = true;
					break;
				case 141:
					MapRenderer.inputLocked = false;
					break;
				case 142:
					altMode = readByte(scriptData, pos++) == 1;
					break;
				case 143: {
					// The unit id byte is read without advancing. Either loadFrameRecord consumes
					// the record, or its 6 bytes are skipped.
					Unit unit = MapRenderer.getUnit(scriptData[pos] & 0xff);
					if (unit.values[0] == 0) {
						pos = loadFrameRecord(pos);
						break;
					}
					pos += 6;
					break;
				}
				case 144: {
					Unit unit = MapRenderer.getUnit(scriptData[pos] & 0xff);
					if (unit.values[0] == 1) {
						pos = loadFrameRecord(pos);
						break;
					}
					pos += 6;
					break;
				}
				case 145:
					// Sets flag bits 0 through 24.
					for (int flag = 0; flag < 25; flag++) {
						Unit.lineMax |= 1L << flag;
					}
					break;
				case 147: {
					short labelId = readShort2(scriptData, pos);
					pos += 2;
					showMessage(750, getLabel(labelId), null, -1);
					break;
				}
				case 148: {
					byte mode = readByte(scriptData, pos++);
					Unit player = units[0];
					// Built only once. Each player value is written twice, so values {5, 9} give
					// {5, 5, 9, 9}.
					if (MapRenderer.priceTable == null) {
						MapRenderer.priceTable = new int[player.values.length << 1];
						for (int i = 0; i < player.values.length; i++) {
							MapRenderer.priceTable[i << 1] = player.values[i];
							MapRenderer.priceTable[(i << 1) + 1] = player.values[i];
						}
					}
					Unit.setDisplayMode(mode);
					Unit.setRange(-1, -1, 7);
					Unit.overlayActive = true;
					break;
				}
				case 149:
					MapRenderer.clockRunning = false;
					break;
				case 150: {
					short addTime = readShort2(scriptData, pos);
					pos += 2;
					// Adds addTime * 1000, so 30 adds 30000.
					MapRenderer.bestScore += addTime * 60L * 1000L / 60L;
					break;
				}
				case 151: {
					int unitId = readByte(scriptData, pos++) & 0xff;
					int value = readByte(scriptData, pos++) & 0xff;
					MapRenderer.getUnit(unitId).linkedIndex = value;
					break;
				}
				case 152:
					endScript();
					break;
				default:
					break;
				}
			}
			// The step values are cleared after every block and are only recomputed for the next
			// block below.
			trackDx[track] = 0;
			trackDy[track] = 0;
			trackPrevOffsets[track] = trackOffsets[track];
			// Reaching the track end finishes the track and stops its unit's refresh.
			if (pos >= trackEnds[track]) {
				trackOffsets[track] = -1;
				if (trackUnits[track] != null) {
					trackUnits[track].refresh = false;
				}
			} else {
				trackOffsets[track] = pos;
				// The number of frames left until the next block is nextFrame - elapsed, since
				// both are absolute track times.
				int elapsed = trackTimers[track];
				short nextFrame = readShort2(scriptData, pos);
				// per-frame steps toward the next block's target
				switch (trackTypes[track]) {
				case 1: {
					// While a unit is being followed, the camera glide is only set up for an empty
					// block at time 0.
					if (followIndex >= 0 && (elapsed != 0 || commandCount != 0)) {
						break;
					}
					// This peeks at the next block. pos+2 is its command count, pos+3 its first
					// opcode, and pos+4 and pos+6 that opcode's x and y. The camera glides only
					// toward a camera jump command.
					if (scriptData[pos + 3] != 11 && scriptData[pos + 3] != 12 || readShort2(scriptData, pos + 6) < 0) {
						trackDx[track] = 0;
						trackDy[track] = 0;
						break;
					}
					short targetX;
					int destX;
					int destY;
					if ((targetX = readShort2(scriptData, pos + 4)) < 0) {
						int objectIndex = MapRenderer.indexOfObject(-targetX);
						short[] object = MapRenderer.objects[objectIndex];
						destX = object[2] << 8;
						destY = object[3] << 8;
					} else {
						destX = targetX << 8;
						destY = readShort2(scriptData, pos + 6) << 8;
					}
					// In 8.8 fixed point, a destination of 25600 from 12800 over 10 frames steps
					// 1280, which is 5 pixels per frame.
					int frames = nextFrame - elapsed;
					cameraFixedX = MapRenderer.viewX << 8;
					cameraFixedY = MapRenderer.viewY << 8;
					if (scriptData[pos + 3] == 11) {
						trackDx[track] = (destX - cameraFixedX) / frames;
						trackDy[track] = (destY - cameraFixedY) / frames;
						break;
					}
					destX -= 120;
					destY -= 120;
					trackDx[track] = (destX - cameraFixedX) / frames;
					trackDy[track] = (destY - cameraFixedY) / frames;
					break;
				}
				case 2:
					if (scriptData[pos + 3] == 21) {
						short tileX = readShort2(scriptData, pos + 4);
						short tileY = readShort2(scriptData, pos + 6);
						if (trackUnits[track] == null) {
							// A track without a unit moves its sprite in fixed point. A track with
							// a unit moves it in screen coordinates from mapToScreen.
							trackDx[track] = ((tileX << 8) - sprites[track].x) / (nextFrame - elapsed);
							trackDy[track] = ((tileY << 8) - sprites[track].y) / (nextFrame - elapsed);
							break;
						}
						MapRenderer.mapToScreen(tileX, tileY, screenPos);
						trackDx[track] = (screenPos[0] - trackUnits[track].pos[0]) / (nextFrame - elapsed);
						trackDy[track] = (screenPos[1] - trackUnits[track].pos[1]) / (nextFrame - elapsed);
						// The unit is flagged for refresh only when it actually moves.
						if (trackDx[track] == 0 && trackDy[track] == 0) {
							break;
						}
						trackUnits[track].refresh = true;
					}
					break;
				default:
					break;
				}
			}
		} else if ((trackFlags[track] & 1) != 0) {
			switch (trackTypes[track]) {
			case 1:
				if (trackDx[track] == 0 && trackDy[track] == 0) {
					break;
				}
				MapRenderer.x = -10000;
				MapRenderer.y = -10000;
				cameraFixedX += trackDx[track];
				cameraFixedY += trackDy[track];
				// The view takes the integer part of the fixed-point camera position.
				MapRenderer.viewX = cameraFixedX >> 8;
				MapRenderer.viewY = cameraFixedY >> 8;
				break;
			case 2:
				sprites[track].x += trackDx[track];
				sprites[track].y += trackDy[track];
				if (trackUnits[track] != null) {
					int newX = trackUnits[track].pos[0] + trackDx[track];
					int newY = trackUnits[track].pos[1] + trackDy[track];
					trackUnits[track].setPosition(newX, newY);
				}
				break;
			default:
				break;
			}
		}
		return false;
	}
}
