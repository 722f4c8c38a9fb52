/**
 * Runs one enemy of four kinds, chosen by state 0 to 3. Each kind has its own image, its own
 * shared sprite table, its own frame sizes and its own animation scripts. loadState fills the
 * fields from a short record. update then steps the current script by score on each call,
 * updateBehavior picks the next animation from mode, the player's position and random rolls, and
 * render queues the current frame's parts with SpriteRenderer. Animations change only through
 * changeAnimation, which restarts score and records the outgoing type in a static shared by all
 * actors. The static world comes from the first constructor call and supplies the random numbers,
 * effects and player.
 */
public final class Actor extends Sprite {
	/**
	 * Static and set only while it is still null, so every actor uses the screen passed to the
	 * first Actor built.
	 */
	static GameScreen world;
	/**
	 * Frame chosen by update from the current script. It selects the frame size in setSizeForIndex
	 * and the part list in the matching draw method.
	 */
	byte animIndex;
	/**
	 * Read from record slot 6. It chooses the branch of updateBehavior: 0 and 1 patrol one way, 2
	 * is the walking and dashing behaviour, 3 patrols mirrored and 4 is the missile behaviour.
	 */
	byte mode;
	short extra;
	byte flag;
	/**
	 * update sets this to -2 after the last step of animation type 7. render returns before
	 * drawing when it is -1 or -2, so a finished actor stops appearing.
	 */
	byte phase;
	byte variant;
	/**
	 * One table per state, filled lazily in loadState and shared by every actor of that state.
	 * Each row is the four shorts passed to addImageSlotFromShorts for one part. Only slots 0 to 3
	 * are filled here.
	 */
	static short[][][] spriteTables = new short[12][][];
	/**
	 * Static, so a changeAnimation call on any actor overwrites it. State 2 type 25 returns to
	 * this value when it ends.
	 */
	public static byte previousAnimation;
	/**
	 * Set at step 9 of updateMissileAttack. Mode 4 in updateBehavior switches to type 5 only while
	 * it equals 1.
	 */
	int lastRoll;
	// Integrity values compared against Guard.checks; methods do nothing on a mismatch.
	public static int guardA = 28051;
	public static int guardB = 55034;

	/**
	 * Only records the shared screen. Position, kind and stats come later from loadState.
	 */
	public Actor(GameScreen screen) {
		if (world == null)
			world = screen;
	}

	/**
	 * Draws a frame 30 px above the sprite: caps at posX-4 and posX+15, and middle cells at posX,
	 * posX+5 and posX+10. One fill cell per hp point is drawn 2 px higher, using gaugeTiles[i], so
	 * it expects hp to be at most 3.
	 */
	public static final void drawStatusBar(Sprite sprite) {
		if (guardB != Guard.checks[19])
			return;
		// Each row is the four bytes handed to addImageSlotFromBytes for one fill cell.
		byte[][] gaugeTiles = {
			{10, 8, 5, 4},
			{0, 8, 5, 4},
			{5, 8, 5, 4}
		};
		SpriteRenderer.addClippedImageSlot(15, sprite.posX - 4, sprite.posY - 30, 0, 0, 5, 8, 36, (byte)0, 60);
		SpriteRenderer.addClippedImageSlot(15, sprite.posX + 15, sprite.posY - 30, 10, 0, 5, 8, 36, (byte)0, 60);
		for (int i = 0; i < 3; i++)
			SpriteRenderer.addClippedImageSlot(15, sprite.posX + i * 5, sprite.posY - 30, 5, 0, 5, 8, 36, (byte)0, 60);
		for (int i = 0; i < sprite.hp; i++)
			SpriteRenderer.addImageSlotFromBytes(15, sprite.posX + i * 5, sprite.posY - 30 - 2, gaugeTiles[i], 36, (byte)0, 61);
	}

	/**
	 * Bar length comes from maxHp and fill from hp, each cell 5 px wide. With maxHp 4 the caps
	 * sit at x and x+25 and the middle cells at x+5 to x+20. Rows are placed relative to the screen
	 * bottom, screenHeight plus yOffset.
	 */
	public static final void drawStatusBarAt(Sprite sprite, int x, int yOffset) {
		// All fill cells take the same row, chosen once from the total hp rather than per cell.
		if (guardA != Guard.checks[18])
			return;
		byte[][] gaugeTiles = {
			{10, 8, 5, 4},
			{0, 8, 5, 4},
			{5, 8, 5, 4}
		};
		SpriteRenderer.addClippedImageSlot(15, x, GameCanvas.screenHeight + yOffset - 10, 0, 0, 5, 8, 36, (byte)0, 60);
		SpriteRenderer.addClippedImageSlot(15, x + sprite.maxHp * 5 + 5, GameCanvas.screenHeight + yOffset - 10, 10, 0, 5, 8, 36, (byte)0, 60);
		for (int i = 0; i < sprite.maxHp; i++)
			SpriteRenderer.addClippedImageSlot(15, x + i * 5 + 5, GameCanvas.screenHeight + yOffset - 10, 5, 0, 5, 8, 36, (byte)0, 60);
		for (int i = 0; i < sprite.hp; i++) {
			// Above 20 hp each filled cell uses row 2; at 20 or below it uses row 1. For example,
			// hp 25 with maxHp 30 draws 25 cells from row 2.
			if (sprite.hp > 20)
				SpriteRenderer.addImageSlotFromBytes(15, x + i * 5 + 5, GameCanvas.screenHeight + yOffset - 12, gaugeTiles[2], 36, (byte)0, 61);
			else if (sprite.hp > 20)
				SpriteRenderer.addImageSlotFromBytes(15, x + i * 5 + 5, GameCanvas.screenHeight + yOffset - 12, gaugeTiles[0], 36, (byte)0, 61);
			else
				SpriteRenderer.addImageSlotFromBytes(15, x + i * 5 + 5, GameCanvas.screenHeight + yOffset - 12, gaugeTiles[1], 36, (byte)0, 61);
		}
	}

	/**
	 * Sets width and height for the given frame index from a fixed table keyed by state and then
	 * by index. An index not listed for the state leaves the old size in place, and any state
	 * other than 0 to 3 changes nothing. For example, state 2 with index 3 gives 58 by 69.
	 */
	public void setSizeForIndex(int index) {
		if (guardA != Guard.checks[18])
			return;
		switch (state) {
			case 0:
				switch (index) {
					case 0:
						width = 22;
						height = 36;
						break;
					case 1:
						width = 21;
						height = 41;
						break;
					case 2:
						width = 20;
						height = 48;
						break;
					case 3:
						width = 32;
						height = 39;
						break;
					case 4:
						width = 29;
						height = 30;
						break;
					case 5:
						width = 25;
						height = 28;
						break;
				}
				break;
			case 1:
				switch (index) {
					case 0:
						width = 29;
						height = 41;
						break;
					case 1:
						width = 29;
						height = 40;
						break;
					case 2:
						width = 29;
						height = 39;
						break;
					case 3:
						width = 30;
						height = 39;
						break;
					case 4:
						width = 29;
						height = 40;
						break;
					case 5:
						width = 29;
						height = 40;
						break;
					case 6:
						width = 37;
						height = 39;
						break;
				}
				break;
			case 2:
				switch (index) {
					case 0:
						width = 59;
						height = 71;
						break;
					case 1:
						width = 58;
						height = 69;
						break;
					case 2:
						width = 59;
						height = 69;
						break;
					case 3:
						width = 58;
						height = 69;
						break;
					case 4:
						width = 59;
						height = 70;
						break;
					case 5:
						width = 58;
						height = 69;
						break;
					case 6:
						width = 58;
						height = 66;
						break;
				}
				break;
			case 3:
				switch (index) {
					case 0:
						width = 69;
						height = 81;
						break;
					case 1:
						width = 69;
						height = 79;
						break;
					case 2:
						width = 74;
						height = 89;
						break;
					case 3:
						width = 70;
						height = 78;
						break;
					case 4:
						width = 72;
						height = 73;
						break;
					case 5:
						width = 83;
						height = 90;
						break;
				}
				break;
			default:
				return;
		}
	}

	/**
	 * Record layout: 0 x, 1 y, 2 state, 3 facing (0 means active), 4 delay, 5 maxHp, 6 mode, 7
	 * direction roll bound, 8 phase, 9 extra, 10 flag, 11 variant. Only states 0..3 get a sprite
	 * table, and render draws nothing for any other state.
	 */
	public void loadState(short[] data) {
		if (guardB != Guard.checks[19])
			return;
		posX = (data[0]);
		posY = (data[1]);
		state = ((byte)data[2]);
		// render passes !active as the flip flag, so a record facing of 0 draws the sprite
		// unflipped and makes it walk toward smaller x.
		if (data[3] == 0)
			active = (true);
		else
			active = (false);
		delay = (data[4]);
		maxHp = (data[5]);
		mode = ((byte)data[6]);
		// Adds to the current direction instead of assigning it. States 2 and 3 then overwrite it
		// with 4, so only states 0 and 1 keep the rolled speed.
		direction += (3 + world.randomInt(data[7]));
		phase = ((byte)data[8]);
		extra = (data[9]);
		flag = ((byte)data[10]);
		variant = ((byte)data[11]);
		// Every actor starts in type 9, the looping script that each state falls back to.
		type = 9;
		// The spawn x is kept as the patrol anchor. Mode 0 and 1 stay within timer-delay to
		// timer+40, and mode 3 within timer-40 to timer+delay.
		timer = ((short)posX);
		switch (state) {
			case 0:
				// Requests the image that drawEnemy0Frame draws from. Its return value is not
				// kept.
				SpriteRenderer.getImage(11);
				// Built only by the first actor of this state; later loads reuse the same rows.
				if (spriteTables[state] == null) {
					spriteTables[state] = new short[][] {
						{0, 0, 22, 22},
						{1, 41, 18, 7},
						{1, 23, 18, 7},
						{1, 31, 18, 9},
						{19, 26, 18, 12},
						{19, 39, 19, 11},
						{22, 0, 21, 25},
						{43, 0, 19, 29},
						{62, 1, 1, 3},
						{38, 30, 21, 20},
						{63, 0, 20, 28},
						{62, 25, 1, 3},
						{59, 29, 16, 7},
						{73, 28, 2, 1},
						{59, 36, 21, 14},
						{76, 29, 4, 4},
						{78, 33, 4, 2},
						{81, 29, 4, 4},
						{84, 0, 9, 13},
						{83, 13, 11, 10},
						{88, 24, 6, 11},
						{83, 35, 8, 15}
					};
				}
				// Each state starts at full health with damage 1.
				hp = maxHp;
				damage = 1;
				break;
			case 1:
				SpriteRenderer.getImage(12);
				if (spriteTables[state] == null) {
					spriteTables[state] = new short[][] {
						{0, 0, 29, 41},
						{29, 1, 29, 40},
						{58, 2, 29, 39},
						{87, 3, 30, 38},
						{98, 41, 10, 1},
						{29, 41, 29, 40},
						{58, 41, 29, 40},
						{87, 42, 37, 39},
						{111, 41, 2, 1}
					};
				}
				hp = maxHp;
				damage = 1;
				break;
			case 2:
				SpriteRenderer.getImage(14);
				if (spriteTables[state] == null) {
					spriteTables[state] = new short[][] {
						{0, 0, 54, 38},
						{55, 2, 20, 27},
						{75, 8, 33, 20},
						{91, 29, 20, 23},
						{0, 39, 10, 14},
						{11, 39, 10, 14},
						{22, 39, 10, 14},
						{34, 34, 57, 18},
						{0, 53, 57, 19},
						{58, 53, 57, 19}
					};
				}
				hp = maxHp;
				damage = 1;
				// Bosses walk at a fixed 4 px per step. render raises state 2 to 6 once hp is
				// between 1 and 20.
				direction = 4;
				break;
			case 3:
				SpriteRenderer.getImage(50);
				if (spriteTables[state] == null) {
					// Row 30 is all zeros, and frame 6 of drawBoss2Frame draws only that row.
					spriteTables[state] = new short[][] {
						{0, 0, 57, 26},
						{0, 27, 32, 17},
						{33, 26, 16, 15},
						{58, 1, 14, 9},
						{73, 1, 16, 9},
						{59, 12, 14, 8},
						{74, 12, 16, 8},
						{91, 0, 35, 25},
						{103, 27, 15, 20},
						{53, 26, 48, 23},
						{67, 25, 16, 1},
						{101, 30, 1, 10},
						{23, 45, 20, 15},
						{0, 55, 23, 12},
						{23, 61, 22, 6},
						{46, 52, 54, 20},
						{101, 48, 21, 8},
						{0, 68, 46, 27},
						{47, 73, 43, 14},
						{0, 96, 47, 27},
						{48, 88, 25, 34},
						{73, 92, 32, 20},
						{100, 57, 25, 11},
						{122, 68, 2, 1},
						{100, 69, 26, 10},
						{108, 68, 2, 1},
						{100, 80, 26, 12},
						{106, 92, 28, 31},
						{73, 115, 16, 8},
						{90, 114, 16, 9},
						{0, 0, 0, 0}
					};
				}
				hp = maxHp;
				damage = 1;
				direction = 4;
				break;
		}
	}

	/**
	 * Starts the new script at step 0 and saves the outgoing type in previousAnimation. Passing
	 * the current type still restarts it, so render and mode 4 check type first, where a restart
	 * would loop a script forever.
	 */
	public void changeAnimation(byte animation) {
		if (guardA != Guard.checks[18])
			return;
		score = 0;
		previousAnimation = this.type;
		this.type = (animation);
	}

	public void move(int dx, int dy) {
		if (guardB != Guard.checks[19])
			return;
		// update calls this after choosing animIndex, so the size matches the frame being moved.
		setSizeForIndex(animIndex);
		posX += (dx);
		posY += (dy);
	}

	/**
	 * Advances the script for the current state and type by one step. dataA lists the frame per
	 * step and dataB/dataC the x/y shifts per step, all indexed by score. At the end a script
	 * either loops to 0, holds its last step, or calls changeAnimation. Type 7 is the death script
	 * in every state: its first step spawns an effect and its last step sets phase -2.
	 */
	public void update() {
		if (guardB != Guard.checks[19])
			return;
		// Uses the frame from the previous call, because animIndex is only chosen further down.
		setSizeForIndex(animIndex);
		switch (state) {
			case 0:
				switch (type) {
					case 7:
						// Death takes 7 steps with frames 3,4,4,4,5,5,5. After step 6, score is
						// clamped to 6 so later calls keep indexing inside the array while render
						// has stopped drawing.
						dataA = new byte[]{3, 4, 4, 4, 5, 5, 5};
						animIndex = (dataA[score]);
						if (score == 0) {
							// The effect sits 20 px right of posX when active and 8 px otherwise,
							// 12 px up.
							world.addEffect(posX + (active ? 20 : 8), posY - 12, 3, 0, 30);
						}
						if (++score >= dataA.length) {
							score = (dataA.length - 1);
							phase = -2;
						}
						break;
					case 9:
						// A hop in place. dataC sums to -1-13-12+12+13+1 = 0 and dataB to 0, so
						// after 7 steps the actor is back where it started.
						dataA = new byte[]{0, 1, 2, 2, 2, 1, 0};
						animIndex = (dataA[score]);
						if (!active) {
							dataB = new byte[]{0, 1, 1, 0, 0, -1, -1};
						} else {
							dataB = new byte[]{0, 0, 0, 0, 0, 0, 0};
						}
						dataC = new byte[]{0, -1, -13, -12, 12, 13, 1};
						posX += (dataB[score]);
						posY += (dataC[score]);
						if (++score >= dataA.length)
							score = (0);
						break;
					case 17:
						// Both branches hold the same shifts, which sum to 6-6-2+5-3+0 = 0, so the
						// actor shakes in place for 6 steps.
						dataA = new byte[]{3, 3, 3, 3, 3, 3};
						if (active) {
							dataB = new byte[]{6, -6, -2, 5, -3, 0};
						} else {
							dataB = new byte[]{6, -6, -2, 5, -3, 0};
						}
						animIndex = (dataA[score]);
						posX += (dataB[score]);
						if (++score >= dataA.length) {
							// Snaps to the player's row before going idle.
							if (posY != world.player.posY)
								posY = world.player.posY;
							this.changeAnimation((byte)9);
						}
						break;
					case 21:
						dataA = new byte[]{0, 1, 2, 2, 2, 1, 0};
						animIndex = (dataA[score]);
						if (!active) {
							dataB = new byte[]{0, 1, 1, 0, 0, -1, -1};
						} else {
							dataB = new byte[]{0, 0, 0, 0, 0, 0, 0};
						}
						dataC = new byte[]{0, -1, -13, -12, 12, 13, 1};
						posX += (dataB[score]);
						posY += (dataC[score]);
						// The same hop as type 9, plus a move of direction each step, toward
						// smaller x when active. With direction 5 that is 35 px over 7 steps.
						move(active ? (-direction) : (direction), 0);
						if (++score >= dataA.length)
							this.changeAnimation((byte)9);
						break;
				}
				break;
			case 1:
				switch (type) {
					case 7:
						dataA = new byte[]{6, 6};
						animIndex = (dataA[score]);
						if (score == 0) {
							world.addEffect(posX + (active ? 20 : 8), posY - 12, 3, 0, 30);
						}
						if (++score >= dataA.length) {
							score = (dataA.length - 1);
							phase = -2;
						}
						break;
					case 9:
						// Loops frames 0,0,4,4 with no movement.
						dataA = new byte[]{0, 0, 4, 4};
						animIndex = (dataA[score]);
						if (++score >= dataA.length)
							score = (0);
						break;
					case 17:
						dataA = new byte[]{6, 6, 6, 6, 6, 6};
						if (active) {
							dataB = new byte[]{6, -6, -2, 5, -3, 0};
						} else {
							dataB = new byte[]{6, -6, -2, 5, -3, 0};
						}
						animIndex = (dataA[score]);
						posX += (dataB[score]);
						if (++score >= dataA.length) {
							this.changeAnimation((byte)9);
						}
						break;
					case 21:
						// 8 walking steps of direction each, then back to idle.
						dataA = new byte[]{0, 1, 2, 1, 0, 4, 5, 4};
						animIndex = (dataA[score]);
						move(active ? (-direction) : (direction), 0);
						if (++score >= dataA.length)
							this.changeAnimation((byte)9);
						break;
					case 33:
						// Net drift over 8 steps is 0+2-2+1-1+2-1+2 = 3 px when active and -3
						// otherwise.
						dataA = new byte[]{3, 3, 3, 3, 3, 3, 3, 3};
						if (active) {
							dataB = new byte[]{0, 2, -2, 1, -1, 2, -1, 2};
						} else {
							dataB = new byte[]{0, -2, 2, -1, 1, -2, 1, -2};
						}
						animIndex = (dataA[score]);
						posX += (dataB[score]);
						animIndex = (dataA[score]);
						if (++score >= dataA.length)
							this.changeAnimation((byte)9);
						break;
				}
				break;
			case 2:
				switch (type) {
					case 0:
						// Walks toward smaller x by direction each step and loops every 6 steps.
						// updateBehavior decides when it stops.
						dataA = new byte[]{0, 0, 1, 1, 2, 2};
						animIndex = (dataA[score]);
						move(-direction, 0);
						if (++score >= dataA.length)
							score = (0);
						break;
					case 1:
						dataA = new byte[]{0, 0, 1, 1, 2, 2};
						animIndex = (dataA[score]);
						move(direction, 0);
						if (++score >= dataA.length)
							score = (0);
						break;
					case 7:
						dataA = new byte[]{6, 6, 6};
						animIndex = (dataA[score]);
						if (score == 0) {
							world.addEffect(posX + (active ? 20 : 8), posY - 12, 3, 0, 30);
						}
						if (++score >= dataA.length) {
							score = (dataA.length - 1);
							phase = -2;
						}
						break;
					case 9:
						dataA = new byte[]{0, 0, 1, 1, 2, 2};
						animIndex = (dataA[score]);
						if (++score >= dataA.length)
							score = (0);
						break;
					case 17:
						// 24 shake steps whose shifts sum to 0 every 6 steps. At the end it also
						// sets the player's animation to 9.
						dataA = new byte[]{6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
						if (active) {
							dataB = new byte[]{6, -6, -2, 5, -3, 0, 6, -6, -2, 5, -3, 0, 6, -6, -2, 5, -3, 0, 6, -6, -2, 5, -3, 0};
						} else {
							dataB = new byte[]{6, -6, -2, 5, -3, 0, 6, -6, -2, 5, -3, 0, 6, -6, -2, 5, -3, 0, 6, -6, -2, 5, -3, 0};
						}
						animIndex = (dataA[score]);
						posX += (dataB[score]);
						if (++score >= dataA.length) {
							world.player.setAnimation((byte)9);
							this.changeAnimation((byte)9);
						}
						break;
					case 24:
						dataA = new byte[]{0, 0, 1, 1, 2, 2};
						animIndex = (dataA[score]);
						if (++score >= dataA.length) {
							this.changeAnimation((byte)9);
						}
						break;
					case 25:
						// 32 steps. At step 6 it spawns an effect and an effect entry that moves 6
						// px per step, toward smaller x when active. It then returns to the type
						// that was current before 25 started.
						dataA = new byte[]{1, 1, 3, 3, 4, 4, 5, 5, 4, 4, 5, 5, 4, 4, 5, 5, 4, 4, 5, 5, 4, 4, 5, 5, 4, 4, 5, 5, 4, 4, 5, 5};
						animIndex = (dataA[score]);
						if (score == 6) {
							world.addEffect(posX, posY, 7, active ? 0 : 1, 30);
							world.addEffectEntry(posX + (active ? 5 : 44), posY - 25, 44, false, active ? -6 : 6, 10, 10, 0);
						}
						if (++score >= dataA.length) {
							this.changeAnimation(previousAnimation);
						}
						break;
					case 31:
						dataA = new byte[]{0, 0, 1, 1, 2, 2};
						animIndex = (dataA[score]);
						// A dash at twice the speed. With direction 4 it covers 8 px per step, 48
						// px over 6 steps; with 6 it covers 72 px.
						move(-direction * 2, 0);
						if (++score >= dataA.length)
							this.changeAnimation((byte)9);
						break;
					case 32:
						dataA = new byte[]{0, 0, 1, 1, 2, 2};
						animIndex = (dataA[score]);
						move(direction * 2, 0);
						if (++score >= dataA.length)
							this.changeAnimation((byte)9);
						break;
				}
				break;
			case 3:
				switch (type) {
					case 1:
						// dataC sums to -7-8-20-7+0+15+27 = 0, so the jump lands on the same row.
						// dataB sums to 0, and the extra -10 per step gives a net 70 px toward
						// smaller x.
						dataA = new byte[]{0, 0, 2, 3, 3, 3, 1};
						animIndex = (dataA[score]);
						dataB = new byte[]{-5, 0, 0, 0, 0, 0, 5};
						dataC = new byte[]{-7, -8, -20, -7, 0, 15, 27};
						posX += (dataB[score]);
						posY += (dataC[score]);
						posX -= 10;
						if (++score >= dataA.length)
							this.changeAnimation((byte)9);
						break;
					case 4:
						// Holds frame 3 with no end of its own. Only mode 4 in updateBehavior
						// moves it on, by starting type 25.
						animIndex = 3;
						break;
					case 5:
						// The same jump as type 1 without the -10 step, so it lands where it
						// began.
						dataA = new byte[]{0, 0, 2, 3, 3, 3, 1};
						animIndex = (dataA[score]);
						dataB = new byte[]{-5, 0, 0, 0, 0, 0, 5};
						dataC = new byte[]{-7, -8, -20, -7, 0, 15, 27};
						posX += (dataB[score]);
						posY += (dataC[score]);
						if (++score >= dataA.length)
							this.changeAnimation((byte)9);
						break;
					case 7:
						dataA = new byte[]{6, 6, 6};
						animIndex = (dataA[score]);
						if (score == 0) {
							world.addEffect(posX + (active ? 20 : 8), posY - 12, 3, 0, 30);
						}
						if (++score >= dataA.length) {
							score = (dataA.length - 1);
							phase = -2;
						}
						break;
					case 9:
						dataA = new byte[]{0, 0, 0, 0, 1, 1, 1};
						animIndex = (dataA[score]);
						if (++score >= dataA.length)
							score = (0);
						break;
					case 17:
						// Alternates frames 5 and 6 for 14 steps, then matches the player's row
						// and goes idle.
						dataA = new byte[]{5, 5, 6, 6, 5, 5, 6, 6, 5, 5, 6, 6, 5, 5};
						animIndex = (dataA[score]);
						if (++score >= dataA.length) {
							if (posY != world.player.posY)
								posY = world.player.posY;
							this.changeAnimation((byte)9);
						}
						break;
					case 25:
						dataA = new byte[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 3, 3};
						// Runs before animIndex is set, so it sees this update's step number,
						// starting at 0.
						updateMissileAttack();
						if (score == 6) {
							world.addEffect(posX + (active ? 20 : 35), posY - 5, 8, active ? 0 : 1, 30);
						}
						// When not active it shifts -4 at step 0 and +4 at step 10, ending where
						// it started.
						if (!active) {
							dataB = new byte[]{-4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0};
							posX += (dataB[score]);
						}
						animIndex = (dataA[score]);
						// After the 14 steps it goes to type 4 when randomInt(4) returns 0, and
						// idles otherwise.
						if (++score >= dataA.length) {
							if (world.randomInt(4) == 0)
								this.changeAnimation((byte)4);
							else
								this.changeAnimation((byte)9);
						}
						break;
				}
				break;
		}
	}

	/**
	 * Drives the missile attack from the shared score of type 25. Steps 4 to 8 draw a charge
	 * overlay whose width grows from 9 to 15. Steps 0 to 8 also draw an indicator at a fixed
	 * screen spot on every third animFrame. Step 9 fires, and step 10 spawns the follow-up effect.
	 */
	public void updateMissileAttack() {
		if (guardB != Guard.checks[19])
			return;
		// Only at the first step: rerolls the shared world.timer until it lies between 15 and 25,
		// and sets visible.
		if (score == 0) {
			while (world.timer < 15 || world.timer > 25) {
				world.timer = (byte)world.randomInt(25);
			}
			if (world.randomInt(1) == 1) {
				this.visible = true;
			} else {
				this.visible = false;
			}
		}
		// Here visible only picks which of two variants each overlay is drawn from.
		if (score == 4 || score == 5) {
			if (this.visible) {
				SpriteRenderer.addClippedImageSlot(51, posX + (active ? 23 : 40), posY - 15, 0, 12, 9, 8, 36, active ? (byte)0 : (byte)1, 31);
			} else {
				SpriteRenderer.addClippedImageSlot(51, posX + (active ? 23 : 40), posY - 15, 0, 1, 9, 8, 36, active ? (byte)0 : (byte)1, 31);
			}
		}
		if (score == 6 || score == 7 || score == 8) {
			if (this.visible) {
				SpriteRenderer.addClippedImageSlot(51, posX + (active ? 17 : 40), posY - 15, 0, 12, 15, 8, 36, active ? (byte)0 : (byte)1, 31);
			} else {
				SpriteRenderer.addClippedImageSlot(51, posX + (active ? 17 : 40), posY - 15, 0, 1, 15, 8, 36, active ? (byte)0 : (byte)1, 31);
			}
		}
		if (score < 9) {
			if (this.visible) {
				if (GameCanvas.animFrame % 3 == 0)
					SpriteRenderer.addClippedImageSlot(54, 175, 207, 0, 0, 50, 26, 36, (byte)0, 26);
			} else {
				if (GameCanvas.animFrame % 3 == 0)
					SpriteRenderer.addClippedImageSlot(54, 175, 207, 0, 26, 50, 26, 36, (byte)0, 26);
			}
		}
		// Sets world.attacking, which keeps mode 4 from starting another type 25. It spawns the
		// missile moving 10 px per step, toward smaller x when active. lastRoll is drawn from
		// randomInt(2) at hp 10 or below and from randomInt(4) otherwise.
		if (score == 9) {
			world.attacking = true;
			world.addEffectEntry(posX + (active ? 17 : 40), posY - 15, 51, active, active ? -10 : 10, 22, 10, 0);
			lastRoll = world.randomInt(hp <= 10 ? 2 : 4);
		}
		if (score == 10) {
			world.addEffect(posX + (active ? 27 : 30), posY, 9, active ? 0 : 1, 30);
		}
	}

	/**
	 * Chooses the next animation from mode, the current type, the player's x and random rolls. It
	 * is called separately from update, which plays the scripts. Within one call, several
	 * changeAnimation calls can run in a row, and the last one sets the type that update plays.
	 */
	public void updateBehavior() {
		if (guardA != Guard.checks[18])
			return;
		int playerX = world.player.posX;
		switch (mode) {
			case 0:
			case 1:
				switch (type) {
					case 9:
						changeAnimation((byte)21);
						break;
					case 21:
						// Turns at the edges of the patrol range. For example, with timer 100 and
						// delay 30 the range is 70 to 140. Dropping below 70 while active snaps
						// posX to 70 and turns the actor the other way; passing 140 while not
						// active snaps it to 140 and turns it back.
						if (posX < timer - delay || posX > timer + 40) {
							if (active) {
								posX = timer - delay;
								active = false;
							} else {
								posX = timer + 40;
								active = true;
							}
						}
						break;
				}
				break;
			case 2:
				switch (type) {
					case 0:
						// Clamps to the left edge while walking toward smaller x and goes idle.
						// The checks that follow still run in the same call and can replace that
						// choice.
						if (type != 31 && posX < timer - delay && active) {
							posX = timer - delay;
							changeAnimation((byte)9);
						}
						// Within 35 px right of the player, it dashes (type 31) when randomInt(6)
						// at hp 10 or below, or randomInt(10) otherwise, returns 2. Otherwise it
						// idles.
						if (posX <= playerX + 35) {
							if (world.randomInt(hp <= 10 ? 6 : 10) == 2) {
								changeAnimation((byte)31);
							} else {
								changeAnimation((byte)9);
							}
						}
						// Rarely starts the type 25 attack, and only when at least 50 px right of
						// the player. The odds come from randomInt(50) at low hp and randomInt(35)
						// otherwise.
						if (world.randomInt(hp <= 10 ? 50 : 35) == 1) {
							if (posX >= playerX + 50)
								changeAnimation((byte)25);
						}
						break;
					case 1:
						// Clamps to the right edge timer+40 and goes idle.
						if (type != 32 && posX > timer + 40) {
							posX = timer + 40;
							changeAnimation((byte)9);
						}
						// More than 240 px right of the player it may dash back with type 32.
						if (posX > playerX + 240) {
							if (world.randomInt(hp <= 10 ? 6 : 10) == 2) {
								changeAnimation((byte)32);
							} else {
								changeAnimation((byte)9);
							}
						}
						if (world.randomInt(hp <= 10 ? 50 : 35) == 9) {
							changeAnimation((byte)25);
						}
						break;
					case 9:
						// From idle: a randomInt(9) roll of 3 pauses with type 24. Otherwise, near
						// the player it moves away (dash 32 or walk 1), and farther off it
						// approaches (dash 31 or walk 0).
						if (world.randomInt(9) == 3)
							changeAnimation((byte)24);
						else {
							if (posX <= playerX + 35) {
								if (world.randomInt(hp <= 10 ? 6 : 10) == 2) {
									changeAnimation((byte)32);
								} else {
									changeAnimation((byte)1);
								}
							} else {
								if (world.randomInt(hp <= 10 ? 6 : 10) == 3) {
									changeAnimation((byte)31);
								} else {
									changeAnimation((byte)0);
								}
							}
						}
						break;
				}
				break;
			case 3:
				switch (type) {
					case 9:
						changeAnimation((byte)21);
						break;
					case 21:
						// Mirror of modes 0 and 1. The range runs from timer-40 to timer+delay,
						// and the snap points swap.
						if (posX > timer + delay || posX < timer - 40) {
							if (active) {
								posX = timer - 40;
								active = false;
							} else {
								posX = timer + delay;
								active = true;
							}
						}
						break;
				}
				break;
			case 4:
				// Past x 320 it is put back at 300 and starts the type 1 jump, which carries it 70
				// px toward smaller x.
				if (posX > 320 && type != 1) {
					posX = 300;
					changeAnimation((byte)1);
				}
				// Starts the missile on every 30th animFrame unless it is already firing, jumping,
				// or a missile is still flagged as attacking.
				if (GameCanvas.animFrame % 30 == 0 && type != 25 && !world.attacking && type != 1) {
					changeAnimation((byte)25);
				}
				// Scans the effects from the end. When lastRoll is 1, world.holding is set and
				// world.timer is 2 or less, any effect that overlaps a 15 by 40 box placed 20 px
				// to the facing side triggers the type 5 jump. The type check stops it from
				// restarting.
				for (int i = world.effects.size() - 1; i >= 0; i--) {
					int[] effect = (int[]) world.effects.elementAt(i);
					if (this.lastRoll == 1 && world.holding && world.timer <= 2 && SpriteRenderer.intersects(posX + (active ? -20 : 20), posY, 15, 40, effect[0], effect[1], effect[5], effect[6])) {
						if (type != 5) {
							changeAnimation((byte)5);
						}
					}
				}
				break;
		}
	}

	/**
	 * Frame parts come as five-byte records: table row, x offset, y offset, flipped x offset, and
	 * mirror flag. Flipping takes the fourth byte for x and XORs the mirror flag with 1. For
	 * example, frame 0's first record {0,0,-14,0,0} draws row 0 at (x, y-14) with flag 0, or flag
	 * 1 when flipped. update only ever sets animIndex to frames listed in each draw method.
	 */
	private void drawEnemy0Frame(int x, int y, int frame, boolean flip) {
		if (guardA != Guard.checks[18])
			return;
		byte[] offsets = null;
		switch (frame) {
			case 0:
				offsets = new byte[]{0, 0, -14, 0, 0, 1, 1, -7, 3, 0, 2, 1, 0, 3, 0};
				break;
			case 1:
				offsets = new byte[]{6, 0, -16, 0, 0, 1, 1, -9, 2, 0, 3, 1, 0, 2, 0};
				break;
			case 2:
				offsets = new byte[]{7, 0, -19, 1, 0, 8, 19, -45, 0, 0, 1, 1, -12, 1, 0, 4, 1, 0, 1, 0};
				break;
			case 3:
				offsets = new byte[]{10, 3, -11, 9, 0, 18, 23, -25, 0, 0, 5, 0, 0, 13, 0, 11, 2, -11, 29, 0};
				break;
			case 4:
				offsets = new byte[]{18, 37, -23, 0, 0, 21, 29, -22, 9, 0, 19, 18, -22, 17, 0, 15, 25, -32, 17, 0, 14, 16, -8, 9, 0, 13,
						19, -28, 25, 0, 9, 0, 0, 25, 0, 12, 9, -20, 21, 0, 13, 23, -27, 21, 0};
				break;
			case 5:
				offsets = new byte[]{21, 37, -21, 8, 0, 20, 45, -22, 2, 0, 16, 45, -33, 4, 0, 17, 49, -33, 0, 0, 19, 26, -21, 16, 0, 15,
						33, -31, 16, 0, 14, 24, -7, 8, 0, 9, 0, 0, 32, 0, 12, 9, -20, 28, 0, 13, 23, -27, 28, 0};
				break;
			default:
				break;
		}
		for (int i = 0; i < offsets.length; i += 5) {
			SpriteRenderer.addImageSlotFromShorts(11, x + offsets[i + (flip ? 3 : 1)], y + offsets[i + 2], spriteTables[state][offsets[i]],
					36, (byte)(flip ? (offsets[i + 4] ^ 1) : offsets[i + 4]), 28);
		}
	}

	/**
	 * Draws from image 12 using state 1's table.
	 */
	private void drawEnemy1Frame(int x, int y, int frame, boolean flip) {
		if (guardB != Guard.checks[19])
			return;
		byte[] offsets = null;
		switch (frame) {
			case 0:
				offsets = new byte[]{0, 0, 0, 0, 0};
				break;
			case 1:
				offsets = new byte[]{1, 0, 0, 0, 0};
				break;
			case 2:
				offsets = new byte[]{2, 0, 0, 0, 0};
				break;
			case 3:
				offsets = new byte[]{3, 0, -1, 0, 0, 4, 11, 0, 9, 0};
				break;
			case 4:
				offsets = new byte[]{5, 0, 0, 0, 0};
				break;
			case 5:
				offsets = new byte[]{6, 0, 0, 0, 0};
				break;
			case 6:
				offsets = new byte[]{7, 0, 0, 0, 0};
				break;
			default:
				break;
		}
		// Same five-byte records as drawEnemy0Frame, for frames 0..6. Frame 3 draws row 3 at
		// (x, y-1) and row 4 at x+11, or at x+9 when flipped.
		for (int i = 0; i < offsets.length; i += 5) {
			SpriteRenderer.addImageSlotFromShorts(12, x + offsets[i + (flip ? 3 : 1)], y + offsets[i + 2], spriteTables[state][offsets[i]],
					36, (byte)(flip ? (offsets[i + 4] ^ 1) : offsets[i + 4]), 28);
		}
	}

	/**
	 * Draws from image 14 using state 2's table. Each frame has four parts; for frame 0, row 1
	 * goes at x+25, y-44, or at x+14 when flipped.
	 */
	private void drawBossFrame(int x, int y, int frame, boolean flip) {
		if (guardA != Guard.checks[18])
			return;
		byte[] offsets = null;
		switch (frame) {
			case 0:
				offsets = new byte[]{1, 25, -44, 14, 0, 5, 2, -23, 47, 0, 8, 2, 0, 0, 0, 0, 0, -10, 5, 0};
				break;
			case 1:
				offsets = new byte[]{3, 24, -46, 14, 0, 5, 2, -23, 46, 0, 0, 0, -10, 4, 0, 9, 1, 0, 0, 0};
				break;
			case 2:
				offsets = new byte[]{1, 26, -42, 13, 0, 5, 2, -22, 47, 0, 7, 2, 0, 0, 0, 0, 0, -9, 5, 0};
				break;
			case 3:
				offsets = new byte[]{3, 24, -46, 14, 0, 6, 2, -23, 46, 0, 0, 0, -10, 4, 0, 9, 1, 0, 0, 0};
				break;
			case 4:
				offsets = new byte[]{1, 24, -43, 15, 0, 4, 2, -22, 47, 0, 0, 0, -9, 5, 0, 7, 2, 0, 0, 0};
				break;
			case 5:
				offsets = new byte[]{3, 24, -46, 14, 0, 0, 0, -10, 4, 0, 4, 2, -23, 46, 0, 9, 1, 0, 0, 0};
				break;
			case 6:
				offsets = new byte[]{2, 21, -46, 4, 0, 0, 0, -10, 4, 0, 4, 2, -23, 46, 0, 8, 1, 0, 0, 0};
				break;
			default:
				break;
		}
		for (int i = 0; i < offsets.length; i += 5) {
			SpriteRenderer.addImageSlotFromShorts(14, x + offsets[i + (flip ? 3 : 1)], y + offsets[i + 2], spriteTables[state][offsets[i]],
					36, (byte)(flip ? (offsets[i + 4] ^ 1) : offsets[i + 4]), 28);
		}
	}

	/**
	 * Draws from image 50 using state 3's table. Frames 0 to 5 combine 9 to 13 parts each.
	 */
	private void drawBoss2Frame(int x, int y, int frame, boolean flip) {
		if (guardB != Guard.checks[19])
			return;
		byte[] offsets = null;
		switch (frame) {
			case 0:
				offsets = new byte[]{28, 26, -54, 27, 0, 1, 0, -21, 37, 0, 9, 20, -15, 1, 0, 11, 68, -24, 0, 0, 13, 12, -9, 34, 0, 14,
						35, -9, 12, 0, 3, 12, 0, 43, 0, 4, 39, 0, 14, 0, 29, 26, -62, 27, 0, 22, 22, -70, 22, 0, 0, 9, -38, 3, 0, 10,
						34, -38, 19, 0};
				break;
			case 1:
				offsets = new byte[]{1, 0, -20, 37, 0, 9, 20, -14, 1, 0, 13, 12, -8, 34, 0, 14, 35, -8, 12, 0, 5, 12, 0, 43, 0, 6,
						39, 0, 14, 0, 28, 25, -52, 28, 0, 29, 25, -60, 28, 0, 22, 21, -68, 23, 0, 23, 43, -67, 24, 0, 0, 9, -37, 3, 0,
						10, 34, -37, 19, 0, 11, 68, -23, 0, 0};
				break;
			case 2:
				offsets = new byte[]{26, 29, -77, 19, 0, 29, 34, -68, 24, 0, 28, 34, -60, 24, 0, 0, 15, -43, 2, 0, 12, 16, -28, 38, 0,
						2, 0, -31, 58, 0, 9, 25, -21, 1, 0, 17, 18, 0, 10, 0, 11, 73, -30, 0, 0, 10, 39, -44, 19, 0};
				break;
			case 3:
				offsets = new byte[]{18, 14, 0, 13, 0, 25, 36, -77, 32, 0, 29, 32, -58, 22, 0, 28, 32, -50, 22, 0, 0, 13, -34, 0, 0, 15, 13,
						-14, 3, 0, 24, 28, -67, 16, 0, 9, 20, -10, 2, 0, 10, 34, -33, 20, 0, 11, 68, -19, 1, 0, 2, 0, -25, 54, 0};
				break;
			case 4:
				offsets = new byte[]{7, 0, -14, 37, 0, 29, 25, -54, 31, 0, 28, 25, -46, 31, 0, 0, 8, -32, 7, 0, 22, 21, -62, 26, 0, 9,
						23, -10, 1, 0, 10, 37, -33, 19, 0, 11, 71, -19, 0, 0, 18, 13, 0, 16, 0};
				break;
			case 5:
				offsets = new byte[]{27, 31, -59, 24, 0, 20, 15, -35, 43, 0, 21, 40, -45, 11, 0, 11, 81, -34, 1, 0, 16, 15, -27, 47, 0,
						9, 34, -24, 1, 0, 10, 48, -47, 19, 0, 10, 54, -47, 13, 0, 8, 0, -30, 68, 0, 19, 18, 0, 18, 0, 11, 82, -33, 0, 0};
				break;
			case 6:
				// Frame 6 draws only the all-zero row 30.
				offsets = new byte[]{30, 0, 0, 0, 0};
				break;
			default:
				break;
		}
		for (int i = 0; i < offsets.length; i += 5) {
			SpriteRenderer.addImageSlotFromShorts(50, x + offsets[i + (flip ? 3 : 1)], y + offsets[i + 2], spriteTables[state][offsets[i]],
					36, (byte)(flip ? (offsets[i + 4] ^ 1) : offsets[i + 4]), 28);
		}
	}

	/**
	 * Applies health effects before drawing: state 2 speeds up at low hp, and hp at 0 or below
	 * starts the death script. It then queues the frame for the actor's state, one pixel lower,
	 * flipped when not active.
	 */
	public void render() {
		if (guardB != Guard.checks[19])
			return;
		if (state == 2) {
			if (hp <= 20 && hp > 0) {
				direction = (6);
			}
		}
		// The type check keeps death from restarting on every call, which would reset score and
		// keep the script from reaching its last step.
		if (hp <= 0) {
			if (type != 7)
				this.changeAnimation((byte)7);
		}
		// The death script still draws until its last step sets phase -2.
		if (phase == -1 || phase == -2) {
			return;
		}
		switch (state) {
			case 0:
				drawEnemy0Frame(posX, posY + 1, animIndex, !active);
				break;
			case 1:
				drawEnemy1Frame(posX, posY + 1, animIndex, !active);
				break;
			case 2:
				drawBossFrame(posX, posY + 1, animIndex, !active);
				break;
			case 3:
				drawBoss2Frame(posX, posY + 1, animIndex, !active);
				break;
		}
	}
}
