/*
 * Models every object in a game level as one class: the player, enemies, pushable boxes,
 * elevators, doors, pickups and placed items. The type byte selects which per-tick logic update()
 * runs. Each tick, update() advances the animation, dispatches to the player, enemy, box or item
 * routine, and then applies any fixed-step motion queued with setMotionArg. Movement and sight
 * tests combine tile flags from CGame.getMapTypeXY with the shared static box list iBox, and hit
 * boxes come from the per-frame records in iImageInfo through getRect. Shots live in four static
 * slots (slot 0 for the player, 1 to 3 for enemies); addShoot fills them and paintShoot draws and
 * frees them over two frames.
 */
package act1;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite of the game: the player, enemies, boxes and items.
 * It keeps the current frame, position, direction and size of the sprite
 * and runs the update logic that belongs to its type.
 */
public final class CSprite 
{
	/**
	 * Game time of the last direction tap; a second tap of the same direction within 4 ticks of it
	 * switches walking into running.
	 */
	static int iPreRun;
	/**
	 * World y where the current fall began; landing compares the distance fallen against
	 * MAX_SAFE_HEIGHT to decide fall damage.
	 */
	static int iPlayerFallPos;
	/**
	 * Ticks loaded into CGame.iUpdateMessage when doRMsg shows a short notice.
	 */
	final static int RMSG_TIME = 12;
	/** Characters' maximum health points */
	final static byte PLAYER_MAXHP = 5;
	final static byte TYPE_BOX			= 0;
	final static byte TYPE_PLAYER 		= 1;
	final static byte TYPE_SOLDIER		= 3;
	final static byte TYPE_GESTAPO		= 4;
	final static byte TYPE_ITEM			= 5;
	final static byte TYPE_WIRE			= 5;
	final static byte TYPE_DOOR			= 6;
	final static byte TYPE_ELEVATOR		= 7;
	final static byte TYPE_CIGARETTE	    = 8;
	final static byte TYPE_WINE			= 9;
	final static byte TYPE_SCISSORS		= 10;
	final static byte TYPE_BOMB			= 11;
	final static byte TYPE_SWITCH		= 12;
	final static byte TYPE_KEY			= 13; 
	final static byte TYPE_HEART			= 14;
	final static byte TYPE_CLOTH			= 15;
	final static byte TYPE_BULLET		= 16;
	final static byte TYPE_MAP			= 17;
	final static byte TYPE_SAVEPOINT 	= 18;
	final static byte TYPE_LAST			= 18;
	/**
	 * Codes from here on are never picked up: the two USE types mark a cigarette or wine placed
	 * through iSpecItem, and the others are a bomb site, a mission door and the boss.
	 */
	final static byte TYPE_CIGARETTE_USE = 22;
	final static byte TYPE_WINE_USE		= 23;
	final static byte TYPE_BOMBPLACE		= 24;
	final static byte TYPE_MDOOR			= 25;
	final static byte TYPE_BOSS			= 26;
	/**
	 * Enemy behaviour states are kept in the low four bits of iState; bit 0x1000 is set separately
	 * by updateSoldier while an enemy is firing at the player, so tests mask with 0x000F.
	 */
	final static int ES_PATROL = 1;
	final static int ES_SLEEP = 2;
	final static int ES_STAND = 3;
	/**
	 * Falls longer than this many pixels hurt: damage is 5 * (distance - 100) / 100, so a 250 px
	 * fall costs 5 * 150 / 100 = 7 HP.
	 */
	final static int MAX_SAFE_HEIGHT = 100;
	/**
	 * Palette base that tints the player while hit; updatePlayer switches it back to 112 once the
	 * uniform timer is below 10.
	 */
	final static short PAL_PLAYER_BESHOT = 224;
	/**
	 * Lifetime in ticks of a placed cigarette or wine; update counts it down in iHP and clears
	 * iSpecItem when it reaches zero.
	 */
	final static byte MAX_SPEC_ITEM_TIME = 120;
	final static short SMOKING_TIME = 40;
	final static short SLEEP_TIME = 70;
	/**
	 * Pixel ranges for enemy sight (soldier and other enemies), for sensing the player behind them
	 * (wider by 8 during an alarm), and for the player's threat action in threatEnemy.
	 */
	final static int S_SAW_RANGE = 44;
	final static int G_SAW_RANGE = 52;
	final static int FEEL_RANGE = 32;
	final static int FEEL_RANGE_ALERT = FEEL_RANGE + 8;
	final static int THREAT_RANGE = 44;
	final static int THREAT_INF_RANGE = 56;

	public static byte iImageIndex;
	public static int iImageBufferIndex;

	/**
	 * The box list is kept packed in entries 0 to iBoxCount - 1; removeBox fills a gap with the
	 * last entry, so box indices change after a removal.
	 */
	public static CSprite[] iBox;		//for box
	public static int iBoxCount;

	/**
	 * Only one placed item can exist at a time; useItem does nothing while this is set, and
	 * enemies consume it in updateSoldier.
	 */
	public static CSprite iSpecItem;	//the special item placed by the player

	/**
	 * Entry 0 is read everywhere in this class as the player.
	 */
	public static CSprite[] iSprite;

	public static byte[] iImageBuffer; //palette indices of all frame images
    public static int[] iImageInfoOffset;   //offset of each frame's pixels in iImageBuffer
    /**
     * Byte layout per frame: [0] and [1] are the drawn width and height, [2] and [3] the width and
     * height used for movement, [4] and [5] the x and y drawing offsets from the sprite's anchor.
     */
    public static byte[] iImageInfo;    //six bytes per frame: sizes and drawing offsets
    /**
     * Looked up at iPal + pixel value, or at the raw value when iPal is 255; value 0 is treated as
     * transparent by paint.
     */
    public static short[] iPalette; //used to paint the frames
	
    public byte iType;
    boolean bInScreen;
    /**
     * For enemies, the patrol limits in world x; for elevators, the end stops in world y, with
     * iRangeR the upper (smaller y) and iRangeL the lower stop, as onElevator shows.
     */
    short iRangeL, iRangeR;
    byte iDirection;    //0:right, 1:left, 
    byte iWidth, iHeight;
    /**
     * Ticks the current frame is held before nextFrame runs again; set to 2 for the stair-step
     * animations.
     */
    private int iDelayUpdateFrame;
    /**
     * Image index of this sprite type's first frame; the drawn image is iImageOffset +
     * iFrames[iCurrentFrame].
     */
    byte iImageOffset;
    
    /**
     * Current animation, compared by identity with the MOTION_* arrays, so arrays with equal
     * contents still mark different states.
     */
    public byte[] iFrames;

    private byte iCurrentFrame;
    /**
     * Selects the icon paint draws above the sprite; 0 means none.
     */
    byte iMood;          //1-alert, 3-spec msg, 4-sleep, 5-smoking
    public byte iRealFrame;
    public short iPal;
    public byte iSlot;
    /**
     * Health for the player and enemies; for keys, doors, switches, elevators and bomb sites it is
     * an id linking them to each other or to iFlags; for pickups it is the iFlags index; for a
     * placed item it is the remaining lifetime.
     */
    public short iHP;
    /**
     * Enemy state plus flag 0x1000; switches, save points and bomb sites use 0 and 1 to mark that
     * their prompt has already been shown.
     */
    public int iState;
    public short iX, iY;
    /**
     * Remaining ticks of a straight-line motion that update applies at iMotionDX, iMotionDY per
     * tick; most AI and input code waits while it is above zero.
     */
    private int iMotionTime;
    private int iMotionDX, iMotionDY;
    
    /**
     * Inclusive hit box in world pixels, recomputed by getRect whenever the frame changes.
     */
    int top, bottom, left, right;

    /**
     * A shot occupies one horizontal segment from xl to xr at row y; a y of -1 marks the slot
     * free.
     */
    static short[] shoot_line_xl = new short[4];
    static short[] shoot_line_xr = new short[4];
    static short[] shoot_line_y = {-1, -1, -1, -1};

	/** Raises the alarm: wakes the sleeping and standing enemies and sends soldiers in from the block entries. */
	static final void setAlert() 
	{
		// On the first alarm in a block, wakes every enemy that is asleep or standing so that it
		// patrols.
		if (!CGame.bAwaked) 
		{
			int iBlockSpriteCount = CGame.iBlockSpriteCount;
			// Walks the live slots from iBlockSpriteCount down to 1.
			for (; iBlockSpriteCount > 0; iBlockSpriteCount--) 
			{
				CSprite sprite = CGame.iSpriteSlot[iBlockSpriteCount];
				if ((sprite.iType == TYPE_SOLDIER ||
					sprite.iType == TYPE_GESTAPO|| 
					sprite.iType == TYPE_BOSS)
					 && ((sprite.iState & 0x000F) == ES_SLEEP || (sprite.iState & 0x000F) == ES_STAND)) 
				{
					sprite.iState = ES_PATROL;
					sprite.iMood = 0;
				}
			}
			CGame.bAwaked = true;
		}
		// While the alarm timer is still above 40 it is only refilled, with no sound and no
		// reinforcements; with 30 ticks left, for example, the alarm sounds again and new soldiers
		// spawn.
		if (CGame.iAlert > FEEL_RANGE_ALERT) 
		{
			CGame.iAlert = CGame.MAX_ATIME;
			return;
		}
		CGame.iAlert = CGame.MAX_ATIME;
		CGame.playSound(CGame.SOUND_ALARM, 1, 5);
		for (int i = 0; i < CGame.iBlockEntryCount; i++) {
			// Each reinforcement takes the slot right after the live ones and the count grows by
			// one; spawning stops once the slot array is full.
			int index = CGame.iBlockSpriteCount + 1;
			if (index >= CGame.iSpriteSlot.length) 
			{
				break;
			}
			CGame.newSprite(index, TYPE_SOLDIER, CGame.iBlockEntryPos[i * 2], CGame.iBlockEntryPos[i * 2 + 1]);
			CSprite soldier = CGame.iSpriteSlot[index];
			soldier.iSlot = (byte) index;
			soldier.iPal = 80;
			soldier.setFrames(MOTION_ESTAND);
			CGame.iBlockSpriteCount++;
			soldier.iHP = 2;
			soldier.iRangeL = 0;
			// The patrol range covers the whole block, which is measured in 176 px screens: a
			// block 3 screens wide gives 0 to 527.
			soldier.iRangeR = (short) (CGame.iBlockWidth[CGame.iCurrentBlock] * 176 - 1);
			soldier.iState = ES_PATROL;
		}
	}

	/** Removes a box from the box list. */
	static final void removeBox(int index)
	{
		// Swap-remove: the last box moves into the gap, so the caller must not use the old index
		// of the last box afterwards. iBoxCount must be at least 1.
		iBox[index] = null;
		iBox[index] = iBox[iBoxCount - 1];
		iBox[iBoxCount - 1] = null;
		iBoxCount--;
	}

	/** Shows the current message string as a short notice. */
	static final void doRMsg()
	{
		// Does nothing when no message is set, and does not push the notice state again while a
		// notice is already showing.
		if (CGame.iGameState != CGame.GAMESTATE_RMSG && CGame.iMessageString != null) 
		{
			CGame.iUpdateMessage = RMSG_TIME;
			CGame.pushState(CGame.GAMESTATE_RMSG);
		}
	}

	/** Records the door that belongs to the given key. */
	static final void findDoor(CSprite sprite)
	{
		// wholeDoor holds groups of four values ending in the key id, and the loop reads each id.
		// The door's pixel position is turned into map cells with 24 px tiles: x 400 gives 400 /
		// 24 = 16 and 16 >> 3 = 2; y 300 gives 300 / 24 = 12 and 12 / 6 = 2. Only the first
		// matching door is recorded.
		for (int i = 3; i < CGame.wholeDoor.length; i += 4) {
			if (sprite.iHP == CGame.wholeDoor[i]) {
				CGame.recordSprite(
						 ( (CGame.wholeDoor[i - 2] / 24 ) >> 3), 
						 ( CGame.wholeDoor[i - 1] / 24 ) / 6, 
						 CGame.wholeDoor[i - 3], 
						 8
						 );
				break;
			}
		}
	}

	/** Handles the player touching a special box: a locked door, a mission door or a wire fence. */
	final void checkSpecBox(int boxNumber) 
	{
		// The box reference is held in a local, so the door's id is still readable after removeBox
		// and removeMe have taken it out of both lists.
		CSprite pBox = iBox[boxNumber];

		if (pBox.iType == TYPE_DOOR) 
		{
			// A door opens once the flag for its key, at DOOR_OFFSET + id, is set by picking up
			// that key in update. It then records the opening, leaves the box and sprite lists,
			// and shows a message naming the key.
			if (CGame.iFlags[pBox.iHP + CGame.DOOR_OFFSET] > 0) 
			{
				CGame.recordSprite(pBox.iX / 24 >> 3, (pBox.iY / 24) / 6, CGame.iCurrentBlock, 32);
				removeBox(boxNumber);
				pBox.removeMe();
				CGame.playSound(CGame.SOUND_OPEN, 1, 1);
				CGame.iMessageString = "使用了" + CGame.getDoorName(pBox.iHP) + "钥匙";
				CSprite.doRMsg();
			} 
			else 
			{
				CGame.iMessageString = CGame.getDoorName(pBox.iHP);
				CSprite.doRMsg();
			}
		} 
		else if (pBox.iType == TYPE_MDOOR) 
		{
			// A mission door opens only after the current mission number has passed its id. The
			// opening message exists only for missions 1 and 2; otherwise the message stays null
			// and doRMsg shows nothing.
			if (CGame.iCurrentMission > pBox.iHP) 
			{
				CGame.recordSprite(pBox.iX / 24 >> 3, (pBox.iY / 24) / 6, CGame.iCurrentBlock,	32);
				removeBox(boxNumber);
				pBox.removeMe();
				CGame.playSound(CGame.SOUND_OPEN, 1, 1);
				CGame.iMessageString = null;
				switch (CGame.iCurrentMission)
				{
					case 1: CGame.iMessageString = "大地图有助于你了解当前所处的位置，善加利用。"; break;
					case 2: CGame.iMessageString = "多查看周围地形，敌人的警惕超出你的想象。"; break;
				}
				CSprite.doRMsg();
			} 
			else 
			{
				CGame.iMessageString = "卡马斯，必须先完成当前任务。";
				doRMsg();
			}
		} 
		else if (pBox.iType == TYPE_WIRE) 
		{
			// Flag 4 is set when the scissors pickup is collected in update.
			if (CGame.iFlags[4/*iron*/] > 0) 
			{
				removeBox(boxNumber);
				pBox.removeMe();
				CGame.playSound(CGame.SOUND_OPEN, 1, 1);
				CGame.iMessageString = "使用了铁丝剪";
				CSprite.doRMsg();
			} 
			else 
			{
				CGame.iMessageString = "铁丝网…，需要铁丝剪。";
				CSprite.doRMsg();
			}
		}
	}

	/** Marks the mission targets at the given position as done. */
	static final void coverThisHint(short x, short y)
	{
		// Targets are x, y pairs in iMissionData, starting at the mission's iMissionTargetPos
		// entry. The position is converted to 192 by 144 screen cells plus the block origin.
		for (int i = CGame.iMissionTPC[CGame.iCurrentMission] - 1; i >= 0; i--)
		{
			// Each target takes two entries: with a start index of 10, target i = 1 is read from
			// entries 12 and 13.
			int index = CGame.iMissionTargetPos[CGame.iCurrentMission] + i * 2;
			short targetX = CGame.iMissionData[index];
			short targetY = CGame.iMissionData[index + 1];
			if (targetX == x / 192 + CGame.iBlockX[CGame.iCurrentBlock]
				&& targetY == y / 144 + CGame.iBlockY[CGame.iCurrentBlock])
			{
				CGame.iMissionHint[i] = 1;
			}
		}
	}

	/** Fires a shot in the facing direction; returns false when no shot slot is free. */
	final boolean addShoot()
	{
		// Enemies search slots 1 to 3 for a free one; shootIndex starts at 10 so that it stays
		// past the array end, and the call fails, when none is free. The player uses only slot 0
		// and spends one bullet.
		int shootIndex = 0;
		if (this.iType != TYPE_PLAYER) 
		{
			shootIndex = 10;
			for (int i = 1; i < shoot_line_y.length; i++) 
			{
				if (shoot_line_y[i] == -1) 
				{
					shootIndex = i;
					if (iDirection == 0) 
					{
						// Flag 1 starts the rightward two-frame effect in paintShoot and flag 3
						// the leftward one.
						iShootFlag[shootIndex] = 1;
					}
					else
					{
						iShootFlag[shootIndex] = 3;
					}
					break;
				}
			}
			if (shootIndex >= shoot_line_y.length) 
			{
				return false;
			}
		}
		else
		{
			if (shoot_line_y[0] != -1) 
			{
				return false;
			}
			if (iDirection == 0)
			{
				iShootFlag[0] = 1;
			}
			else
			{
				iShootFlag[0] = 3;
			}
			CGame.iBullet--;
		}
		CGame.playSound(CGame.SOUND_SHOOT, 1, 5);
		// Shots leave 17 px above the feet for a 24 px tall frame and 26 px above them otherwise.
		int my = iHeight == 24 ? iY - 17 : iY - 26;
		shoot_line_y[shootIndex] = (short) my;
		// The segment runs from the shooter's edge to the screen edge (map x + 176), or to the
		// first tile that blocks sideways passage, sampled every 8 px.
		if (iDirection == 0) 
		{
			shoot_line_xl[shootIndex] = (short) this.right;
			shoot_line_xr[shootIndex] = (short) (CGame.iMapX + 176);
			for (int i = (this.right + 1); i <= shoot_line_xr[shootIndex]; i += 8) 
			{
				if (!passAble(i, my)) 
				{
					shoot_line_xr[shootIndex] = (short) i;
					break;
				}
			}
		}
		else 
		{
			shoot_line_xr[shootIndex] = (short) left;
			shoot_line_xl[shootIndex] = (short) CGame.iMapX;
			for (int i = left - 1; i >= shoot_line_xl[shootIndex]; i -= 8) 
			{
				if (!passAble(i, my)) 
				{
					shoot_line_xl[shootIndex] = (short) i;
					break;
				}
			}
		}
		// Each box crossing the row cuts the far end back to its near edge. Because the test uses
		// the already shortened end, the nearest box wins whatever the list order: boxes at 100
		// and then 60 cut the end to 100 and then 60, and in the other order the box at 100 no
		// longer overlaps.
		for (int i = iBoxCount - 1; i >= 0; i--) 
		{
			if (
					my <= iBox[i].bottom
					&& my >= iBox[i].top 
					&& shoot_line_xl[shootIndex] <= iBox[i].right
					&& shoot_line_xr[shootIndex] > iBox[i].left)
			{
				if (iDirection == 0) 
				{
					shoot_line_xr[shootIndex] = (short) iBox[i].left;
				} 
				else
				{
					shoot_line_xl[shootIndex] = (short) iBox[i].right;
				}
			}
		}
		if (this == iSprite[0]) 
		{
			CSprite shootSprite = null;
			int i = CGame.iBlockSpriteCount;
			for (; i > 0; i--)
			{
				CSprite sprite = CGame.iSpriteSlot[i];
				if ((sprite.iType == TYPE_SOLDIER || 
					 sprite.iType == TYPE_GESTAPO ||
					 sprite.iType == TYPE_BOSS) && 
					 sprite.iFrames != MOTION_EBODY
					 && my <= sprite.bottom
					 && my >= sprite.top)
				{ 
					if (iDirection == 0) 
					{
						if (sprite.left <= shoot_line_xr[0] && sprite.right > shoot_line_xl[0]) 
						{
							shoot_line_xr[0] = (short) (sprite.left + 4);
							shootSprite = sprite;
						}
						continue;
					} 
					if (sprite.right >= shoot_line_xl[0] && sprite.left < shoot_line_xr[0]) 
					{
						shoot_line_xl[0] = (short) (sprite.right - 4);
						shootSprite = sprite;
					}
					continue;
				}
			}
			if (shootSprite != null) 
			{
				shootSprite.iMotionTime = 0;
				if (CGame.iPTime >= 10) 
				{
					CGame.iPTime = 9;
				}
				shootSprite.setFrames(MOTION_EBESHOTP);
			}
		} 
		else 
		{
			// An enemy shot that crosses the player stops 5 px inside the player's near edge;
			// updatePlayer later applies the damage by testing overlap with slots 1 to 3.
			CSprite player = CSprite.iSprite[0];
			if (my <= player.bottom && my >= player.top) 
			{
				if (iDirection == 0) 
				{
					if (player.left <= shoot_line_xr[shootIndex] && player.left > shoot_line_xl[shootIndex]) 
					{
						shoot_line_xr[shootIndex] = (short) (player.left + 5);
					}
				}
				else if (player.right >= shoot_line_xl[shootIndex] && player.right < shoot_line_xr[shootIndex]) 
				{
					shoot_line_xl[shootIndex] = (short) (player.right - 5);
				}
			}
		}
		return true;
	}

	/** For setting the shooting effect. */
	public static short[] iShootFlag = new short[4];
	final static int shoot_color_player = 65280;
	final static int shoot_color = 16711680;

	/** This method is used by characters to select targets in the threat range. */
	final int threatEnemy() 
	{
		// Result 0 means no enemy was picked, since the slot loop stops at 1. iMinLeft starts
		// above any distance that can reach that branch.
		int iMinLeft = 128;
		int sprite = 0;
		int iThreatMin = THREAT_RANGE;
		int iThreatMax = THREAT_INF_RANGE;
		// First probes for a wall ahead in 16 px steps up to 56 px and narrows the bands to it: a
		// wall at 32 gives min 32 and max 44, a wall at 48 gives min 44 and max 48, and no wall
		// leaves 44 and 56.
		if (iDirection == 0) 
		{
			int my = this.top;
			for (int i = 0; i < THREAT_INF_RANGE; i += 16) 
			{
				if ((CGame.getMapTypeXY(this.right + i, my) & CGame.TILE_LRPASS) == 0) 
				{
					iThreatMin = i < THREAT_RANGE ? i : THREAT_RANGE;
					iThreatMax = i >= THREAT_RANGE ? i : THREAT_RANGE;
					break;
				}
			}
		}
		else
		{
			int my = this.top;
			for (int i = 0; i < THREAT_INF_RANGE; i += 16) 
			{
				if ((CGame.getMapTypeXY(this.left - i, my) & CGame.TILE_LRPASS) == 0) 
				{
					iThreatMin = i < THREAT_RANGE ? i : THREAT_RANGE;
					iThreatMax = i >= THREAT_RANGE ? i : THREAT_RANGE;
					break;
				}
			}
		}
		for (int i = CGame.iBlockSpriteCount; i > 0; i--)
		{
			CSprite unit = CGame.iSpriteSlot[i];
			boolean close = false;
			if (unit != null && (
				 unit.iType == TYPE_SOLDIER || 
				 unit.iType == TYPE_GESTAPO || 
				 unit.iType == TYPE_BOSS) && 
				 unit.iFrames != MOTION_EBODY)
			{
				// With the uniform on, an enemy that faces the player is marked close; otherwise
				// only an enemy ahead that faces away from the player is considered.
				if (iDirection == 0) 
				{
					if (unit.iDirection == 1 && CGame.iPTime >= 10)
					{
						close = true;
					}
					else 
					{
						if (unit.iX <= iX || unit.iDirection == 1)
						{
							continue;
						}
					}
				} 
				else if (unit.iDirection == 0 && CGame.iPTime >= 10)
				{
					close = true;
				}
				else
				{
					if (unit.iX >= iX || unit.iDirection == 0)
					{
						continue;
					}
				}
				if (iY < unit.top || this.top > unit.iY) 	{ continue; }
				int iThreat;
				if (iDirection == 0) 
				{
					iThreat = unit.iX - iX;
				}
				else 
				{
					iThreat = iX - unit.iX;
				}
				// A close enemy within 64 px sees through the disguise.
				if (close) 
				{
					if (iThreat <= 64)
					{
						CGame.iPTime = 9;
					}
				}
				else
				{
					// Enemies beyond the upper band are ignored. Inside the lower band, the
					// nearest becomes the target and any earlier target is made to turn around.
					// Between the bands the enemy turns around for 8 ticks.
					if (iThreat > iThreatMax)
					{}
					else if (iThreat < iThreatMin) 
					{
						if (iThreat < iMinLeft)
						{
							if (sprite > 0)
							{
								CGame.iSpriteSlot[sprite].setMotionArg(8, 0, 0);
								CGame.iSpriteSlot[sprite].setFrames(MOTION_ETURN);
								CGame.iSpriteSlot[sprite].iMood = 3; 
							}
							iMinLeft = iThreat;
							sprite = i;
						}
					}
					else
					{
						unit.setMotionArg(8, 0, 0);
						unit.setFrames(MOTION_ETURN);
						unit.iMood = 3;
					}
				}
			}
		}
		// The chosen enemy ends the disguise, pauses 6 ticks and, unless it is the boss, enters
		// MOTION_ETXING in 15 of 16 cases (random low nibble non-zero); otherwise it just turns.
		if (sprite > 0) 
		{
			if (CGame.iPTime >= 10)
			{
				CGame.iPTime = 9;
			}
			CSprite pSprite = CGame.iSpriteSlot[sprite];
			pSprite.setMotionArg(6, 0, 0);
			pSprite.iMood = 3; 
			if (((CGame.rand & 0x000F) != 0) && pSprite.iType != TYPE_BOSS)
			{
				pSprite.setFrames(MOTION_ETXING);
			}
			else
			{
				pSprite.setFrames(MOTION_ETURN);
			}
		}
		return sprite;
	}

	/** This method is used to see if the player enters the feeling range of the enemy. */
	private final boolean feelPlayer() 
	{
		CSprite player = iSprite[0];
		// Disguised players are not sensed by soldiers, but other enemies still sense them;
		// off-screen enemies never sense anyone.
		if (!bInScreen || (CGame.iPTime >= 10 && this.iType == TYPE_SOLDIER)) {return false;}
		if (bottom < player.top || top > player.bottom) {return false;}
		// Only a player taller than 24 px who is not standing still can be sensed.
		if (player.iHeight <= 24 || player.iFrames == MOTION_STAND)
			{return false;}
		// Detection is of a player behind the enemy: facing right, the player's right edge must
		// lie within range to the left of the enemy's left edge, and mirrored when facing left.
		int range = CGame.iAlert > 0 ? FEEL_RANGE_ALERT : FEEL_RANGE;
		if (iDirection == 0) {
			if (player.right + range >= left && player.right < this.right) 
			{
				return true;
			}
		} 
		else if (this.right + range >= player.left && this.left < player.left)
		{
			return true;
		}
		return false;
	}

	/** Paints the active shots. */
	final static void paintShoot(Graphics g)
	{
		int i = shoot_line_y.length - 1;
		for (; i >= 0; i--) 
		{
			if (shoot_line_y[i] == -1) {
				continue;
			}
			// Turns world y into screen y with the 40 px offset of the play area.
			int absy = shoot_line_y[i] - CGame.iMapY + 40;
			switch (iShootFlag[i])
			{
				// Rightward shots: the first frame draws the muzzle effect and the impact at the
				// far end, skipped when the shot ran to the screen edge (end at screen x 176). The
				// second frame draws the later impact image and frees the slot. Cases 3 and 4
				// mirror this with the screen's left edge.
				case 1:
					g.drawImage(CGame.iCookie[CGame.iCookieShootEfcl2], shoot_line_xl[i] - CGame.iMapX, absy - 1, 0);
					if (shoot_line_xr[i] - CGame.iMapX != 176)
					{
						g.drawImage(CGame.iCookie[CGame.iCookieJianl1], shoot_line_xr[i] - CGame.iMapX - 10, absy - 1, 0);
					}
					iShootFlag[i]++;
					break;

				case 2:
					if (shoot_line_xr[i] - CGame.iMapX != 176)
					{
						g.drawImage(CGame.iCookie[CGame.iCookieJianl2], shoot_line_xr[i] - CGame.iMapX - 10, absy - 1, 0);
					}
					shoot_line_y[i] = -1;
					iShootFlag[i] = 0;
					break;

				case 3:
					g.drawImage(CGame.iCookie[CGame.iCookieShootEfc2], shoot_line_xr[i] - CGame.iMapX - 13, absy - 1, 0);
					if (shoot_line_xl[i] - CGame.iMapX != 0)
					{
						g.drawImage(CGame.iCookie[CGame.iCookieJian1], shoot_line_xl[i] - CGame.iMapX, absy - 1, 0);
					}
					iShootFlag[i]++;
					break;

				case 4:
					if (shoot_line_xl[i] - CGame.iMapX != 0)
					{
						g.drawImage(CGame.iCookie[CGame.iCookieJian2], shoot_line_xl[i] - CGame.iMapX, absy - 1, 0);
					}
					shoot_line_y[i] = -1;
					iShootFlag[i] = 0;
					break;
				default:
					System.out.println("i: " + i);
					System.out.println("iShootFlag[i]: " + iShootFlag[i]);
					break;
			}
		}
	}

	/** Whether the target is in this enemy's line of sight. */
	private final boolean sawPlayer(CSprite player) 
	{
		int iMinY = 0;
		int iMaxY = 0;
		// Also used with iSpecItem as the target. The target is rejected when behind the enemy,
		// with no vertical overlap, or when it is the disguised player and this is a soldier.
		if (
				(player == iSprite[0] && CGame.iPTime >= 10 && iType == TYPE_SOLDIER) 
				|| (iDirection == 0 && player.iX < iX)  
				|| (iDirection == 1 && player.iX > iX) 
				|| this.top > player.bottom 
				|| this.bottom < player.top
		) {return false;}

		// For a target whose top is at or below 24 px above this enemy's feet (a low target), the
		// row at the enemy's feet must also be clear.
		boolean bLowerCheck = false;
		if (player.top >= iY - 0x0018) 
		{
			bLowerCheck = true;
		}
		// When on screen, the fixed range is replaced by the distance to the screen edge: with map
		// x 0 and a right edge of 100, the enemy sees 76 px to the right.
		int iSawRange = iType == TYPE_SOLDIER ? S_SAW_RANGE : G_SAW_RANGE;
		if (iDirection == 0)
		{
			if (bInScreen) 
			{
				iSawRange = 176 + CGame.iMapX - this.right;
			}
			if (player.right < this.right 
				|| player.right - this.right > iSawRange
			) {return false;}

			// Walks toward the target in 8 px steps, sampling 4 px back, and fails on any tile
			// that blocks sideways passage or any point inside a box.
			for (int sx = player.right, x = this.left + 8; x <= sx ; x += 8) 
			{
				if ((CGame.getMapTypeXY(x - 4, top) & CGame.TILE_RPASS) == 0
					|| this.inBox(x - 4, top) >= 0
				) 
				{
					return false;
				}
				if (bLowerCheck && 
						( 
							(CGame.getMapTypeXY(x - 4, iY) & CGame.TILE_RPASS) == 0
							|| this.inBox(x - 4, player.top) >= 0
						)
				)
				{
					return false;
				}
			}
		} 
		else 
		{
			if (bInScreen) {
				iSawRange = this.left - CGame.iMapX;
			}
			if (player.left > this.left 
				|| this.left - player.left > iSawRange
			) {return false;}

			for (int sx = player.left, e = this.right - 8; e >= sx; e -= 8)
			{
				if (( ( CGame.getMapTypeXY(e + 4, top) & CGame.TILE_LPASS) == 0)
					|| this.inBox(e + 4, top) >= 0
				) 
				{
					return false;
				}
				if (bLowerCheck 
						&& (
							  (CGame.getMapTypeXY(e + 4, iY) & CGame.TILE_LPASS) == 0
							  || this.inBox(e + 4, player.top) >= 0
							)
				) 
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Head room check: the feet must be more than 2 px below the top after subtracting the height,
	 * and the row just above the head must allow upward passage at both inner edges (8 px in on
	 * the left, 9 px in on the right).
	 */
	private final boolean upAbleRaw()
	{
		return (
					2 < (iY - this.iHeight) 
					&& (CGame.getMapTypeXY(iX + 8,  iY - this.iHeight) & CGame.TILE_UPASS) != 0
					&& (CGame.getMapTypeXY(iX + this.iWidth - 9, iY - this.iHeight) & CGame.TILE_UPASS) != 0
			);
	}

	private final boolean upAble() 
	{
		if (upAbleRaw()) 
		{
			return upAbleB();
		}
		return false;
	}

	/**
	 * True when any of four probes, at the feet and head rows at both inner edges, lies on a stair
	 * tile (high nibble of the tile type).
	 */
	private final boolean climbAble()
	{
		if ((CGame.getMapTypeXY(iX + this.iWidth - 9, iY - 1) & 0x000000f0) == CGame.TILE_STAIR
			|| (CGame.getMapTypeXY(iX + this.iWidth - 9, iY - this.iHeight + 1) & 0x000000f0) == CGame.TILE_STAIR 
			|| (CGame.getMapTypeXY(iX + 8, iY) & 0x000000f0) == CGame.TILE_STAIR
			|| (CGame.getMapTypeXY(iX + 8, iY - this.iHeight + 1) & 0x000000f0) == CGame.TILE_STAIR
		)
		{
			return true;
		}
		return false;
	}

	private final boolean upStairsAble() 
	{
		if ((CGame.getMapTypeXY(iX + 8, iY - this.iHeight + 8) & 0x000000f0) == CGame.TILE_STAIR 
			|| (CGame.getMapTypeXY(iX + this.iWidth - 9, iY - this.iHeight + 8) & 0x000000f0) == CGame.TILE_STAIR
		)
		{
			return true;
		}
		return false;
	}

	/**
	 * True when the tile above the head centre is a hang tile, which lets the player hang and move
	 * along it.
	 */
	private final boolean holdupAble() 
	{
		if ((CGame.getMapTypeXY(iX + (this.iWidth >> 1), iY - this.iHeight) & 0x000000f0) == CGame.TILE_UPHOLD)
		{
			return true;
		}
		return false;
	}

	private final boolean downStairsAble() 
	{
		if ((CGame.getMapTypeXY(iX + 8, iY + 1) & 0x000000f0) == CGame.TILE_STAIR 
			|| (CGame.getMapTypeXY(iX + this.iWidth - 9, iY + 1) & 0x000000f0) == CGame.TILE_STAIR
		)
		{
			return true;
		}
		return false;
	}

	/**
	 * Falling is allowed only when nothing is below and the ground is not a stair, so a sprite on
	 * stairs does not drop through them.
	 */
	private final boolean downAbleS() 
	{
		if ((CGame.getMapTypeXY(iX + 8, iY + 1) & 0x000000f0) == CGame.TILE_STAIR 
			|| (CGame.getMapTypeXY(iX + this.iWidth - 9, iY + 1) & 0x000000f0) == CGame.TILE_STAIR
		)
		{
			return false;
		}
		return downAble();
	}

	/**
	 * Blocked when a box's top equals this sprite's feet and the two overlap horizontally with 8
	 * px trimmed from the edges, meaning the sprite stands on the box.
	 */
	private final boolean downAbleB() 
	{
		for (int i = iBoxCount - 1; i >= 0; i--)
		{
			if ((iX + this.iWidth - 8 > iBox[i].iX)
				&& (iX < iBox[i].iX + iBox[i].iWidth - 8)
				&& iY == iBox[i].iY - iBox[i].iHeight
			)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Blocked when a box's bottom meets this sprite's top, for the full width.
	 */
	private final boolean upAbleB()
	{
		for (int i = iBoxCount - 1; i >= 0; i--) 
		{
			if ((iX + this.iWidth > iBox[i].iX)
				&& (iX < iBox[i].iX + iBox[i].iWidth)
				&& (iY - this.iHeight == iBox[i].iY)
			)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Blocked when a box's right edge meets this sprite's inner left edge (iX + 8) and the two
	 * overlap vertically; rightAbleB mirrors this with iX + iWidth - 8.
	 */
	private final boolean leftAbleB()
	{
		for (int i = iBoxCount - 1; i >= 0; i--)
		{
			CSprite pBox = iBox[i];
			if ( bottom >= pBox.top
				&& top <= pBox.iY 
				&& (iX + 8) == (pBox.iX + pBox.iWidth)
			)

			{
				return false;
			}
		}
		return true;
	}

	private final boolean rightAbleB() 
	{
		for (int i = iBoxCount - 1; i >= 0; i--)
		{
			CSprite pBox = iBox[i];
			if ((iY >= pBox.top)
				&& (this.top <= pBox.iY)
				&& ((iX + this.iWidth - 8) == pBox.iX)
			)

			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the index of a box containing the point, with x in [iX, iX + width) and y in (top,
	 * iY], or -1. The scan runs from the end, so for overlapping boxes the higher index is
	 * returned.
	 */
	private final int inBox(int x, int y)
	{
		int i = iBoxCount - 1;
		for (; i >= 0; i--) 
		{
			if (
					x >= iBox[i].iX
					&& x < (iBox[i].iX + iBox[i].iWidth)
					&& y > (iBox[i].iY - iBox[i].iHeight)
					&& y <= iBox[i].iY
			) 
			{
				return i;
			}
		}
		return -1;
	}

	private final boolean downAbleRaw()
	{
		// Keeps the feet at least 3 px above the bottom of the map.
		if (
				(iY < (CGame.iMapHeightP - 3)) 
				&& (CGame.getMapTypeXY(iX + 8, iY + 1) & CGame.TILE_DPASS) != 0
				&& 
				(CGame.getMapTypeXY(iX + this.iWidth - 9, iY + 1) & CGame.TILE_DPASS) != 0
		)
		{
			return true;
		}
		return false;
	}

	private final boolean downAble()
	{
		if (downAbleRaw()) 
		{
			return downAbleB();
		}
		return false;
	}

	private final boolean leftAbleRaw()
	{
		// Probes the inner left edge (iX + 7) at the feet, the middle and the head rows. The
		// middle row is ((iY << 1) - h) >> 1 = iY - h / 2, so y 100 and h 40 give 80.
		if (
				(iX > 0 
				 && (CGame.getMapTypeXY((iX + 7), iY) & CGame.TILE_LPASS) != 0
				 && (CGame.getMapTypeXY((iX + 7), (((iY << 1) - this.iHeight) >> 1)) & CGame.TILE_LPASS) != 0
				)
				&& (CGame.getMapTypeXY((iX + 7), iY - this.iHeight + 1) & CGame.TILE_LPASS) != 0
		)
		{
			return true;
		}
		return false;
	}

	private final boolean leftAble()
	{
		if (leftAbleRaw())
		{
			return leftAbleB();
		}
		return false;
	}

	private final boolean passAble(int x, int y)
	{
		return (CGame.getMapTypeXY(x, y) & CGame.TILE_LRPASS) != 0;
	}

	private final boolean rightAbleRaw() 
	{
		if (
				(iX + this.iWidth< CGame.iMapWidthP - 3)
				&& (CGame.getMapTypeXY(iX + this.iWidth - 8, iY - this.iHeight + 1) & CGame.TILE_RPASS) != 0
				&& (CGame.getMapTypeXY(iX + this.iWidth - 8, (((iY << 1) - this.iHeight) >> 1)) & CGame.TILE_RPASS) != 0
				&& (CGame.getMapTypeXY(iX + this.iWidth - 8, iY) & CGame.TILE_RPASS) != 0
		)
		{
				return true;
		}
		return false;
	}

	private final boolean rightAble() 
	{
		if (rightAbleRaw()) 
		{
			return rightAbleB();
		}
		return false;
	}


	/**
	 * Detects a step 24 px high ahead: the point 24 px above the feet at the leading edge is open
	 * and not in a box, while the point just below it is blocked or inside a box.
	 */
	private final boolean uponeAble() 
	{
		int my = iY - 24;
		if (iDirection == 0) 
		{
			int mx = iX + this.iWidth - 8;
			return (CGame.getMapTypeXY(mx, my) & CGame.TILE_RPASS) != 0 && inBox(mx, my) < 0 && (((CGame.getMapTypeXY(mx, my + 1) & CGame.TILE_RPASS) == 0) || inBox(mx, my + 1) >= 0);
		}
		int mx = iX + 3;
		return (CGame.getMapTypeXY(mx, my) & CGame.TILE_LPASS) != 0 && inBox(mx, my) < 0 && (((CGame.getMapTypeXY(mx, my + 1) & CGame.TILE_LPASS) == 0) || inBox(mx, my + 1) >= 0);
	}

	/**
	 * Detects a ledge to grab at head height: head room must exist, the point ahead at head height
	 * must be open, and the point below it must block both sideways and downward passage or lie in
	 * a box.
	 */
	private final boolean captureAble() 
	{
		int my = iY - this.iHeight;
		if (!upAble()) 
		{
			return false;
		}
		if (iDirection == 0) 
		{
			int mx = iX + this.iWidth - 8;
			return (CGame.getMapTypeXY(mx, my) & CGame.TILE_RPASS) != 0 && inBox(mx, my) < 0 && ((((CGame.getMapTypeXY(mx, my + 1) & CGame.TILE_RPASS) == 0) && ((CGame.getMapTypeXY(mx, my + 1) & CGame.TILE_DPASS) == 0)) || inBox(mx, my + 1) >= 0);
		}
		int mx = iX + 7;
		return (CGame.getMapTypeXY(mx, my) & CGame.TILE_LPASS) != 0 && inBox(mx, my) < 0 && ((((CGame.getMapTypeXY(mx, my + 1) & CGame.TILE_LPASS) == 0) && ((CGame.getMapTypeXY(mx, my + 1) & CGame.TILE_DPASS) == 0)) || inBox(mx, my + 1) >= 0);
	}

	private final boolean movableX() 
	{
		if (iDirection == 0) 
		{
			return rightAble();
		} 
		else
		{
			return leftAble();
		}
	}

	/**
	 * Uses the drawn size and offsets: iX 100, offset 4 and width 16 give left 104 and right 119.
	 * The top is moved down 1 px and bottom = top + height - 1.
	 */
	final void getRect()
	{
		int i = iRealFrame * 6;
		this.left = iX + iImageInfo[i + 4];
		this.top = iY + iImageInfo[i + 5] + 1;	// adjust boundary
		this.bottom = this.top + iImageInfo[i + 1] - 1;
		this.right = this.left + iImageInfo[i] - 1;
	}

	final void setFrames(byte[] iFrames)
	{
		// Setting the animation already running does nothing, so the current frame is not
		// restarted.
		if (this.iFrames != iFrames)
		{
			if (iFrames == MOTION_FALL)
			{
				// Entering a fall records its start height for fall damage.
				iPlayerFallPos = iY;
			}
			this.iFrames = iFrames;
			this.iCurrentFrame = 0;
			this.iRealFrame = (byte) (this.iImageOffset + this.iFrames[this.iCurrentFrame]);
			this.iWidth = iImageInfo[this.iRealFrame * 6 + 2];
			this.iHeight = iImageInfo[this.iRealFrame * 6 + 3];
			this.getRect();

			// The stair-step animations hold each frame for 2 extra ticks.
			if (iFrames == MOTION_DSP || iFrames == MOTION_USP) { this.iDelayUpdateFrame = 2; }
		}
	}

	/**
	 * True when another box rests on this one (its bottom equals this top with horizontal
	 * overlap); such a box cannot be pushed.
	 */
	private final boolean boxOn()
	{
		int i = 0;
		for (;i < iBoxCount; i++)
		{
			if ((iBox[i] != this)
				&& ((iX + this.iWidth) > iBox[i].iX)
				&& (iX < (iBox[i].iX + iBox[i].iWidth))
				&& (iY - this.iHeight == iBox[i].iY)
			)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * An enemy is crushed when the falling player overlaps it by more than 8 px on both sides and
	 * the player's feet lie between its top and 8 px above its feet, or when a box's bottom lies
	 * within its body.
	 */
	private final boolean beDropped()
	{
		if (
				(iSprite[0].iFrames == MOTION_FALL)
				&& (iSprite[0].right > (left + 8))
				&& (iSprite[0].left < (right - 8))
				&& ((iY - 8) >= iSprite[0].iY)
				&& (top <= iSprite[0].iY)
		)
		{
			return true;
		}
		for (int i = 0; i < iBoxCount; i++) 
		{
			CSprite box = iBox[i];
			if (
				this.right > box.left
				&& this.left < box.right
				&& (iY - 8) > box.iY
				&& (iY - this.iHeight) < box.iY
			) 
			{
				return true;
			}
		}
		return false;
	}

	/** Uses the selected item: puts down a cigarette or a wine for the enemies, or puts on the uniform. */
	private final void useItem(int useType)
	{
		// useType is 0 from standing or squatting, 1 from hanging or a ladder, and 2 from a ledge
		// hold. Items 1 and 2 are counted in iFlags[1] and iFlags[2]; the selection goes back to 0
		// when a count reaches zero.
		if (iSpecItem == null && CGame.iSelectedItem >= 0) 
		{
			CGame.itemShowTime = 0;
			if (CGame.iSelectedItem == 1) 
			{
				if (CGame.iFlags[1] <= 0) 
				{
					return;
				}
				CGame.iFlags[1]--;
				if (CGame.iFlags[1] <= 0)
				{
					CGame.iSelectedItem = 0;
				}
				iSpecItem = new CSprite();
				iSpecItem.iType = TYPE_CIGARETTE_USE;
				iSpecItem.iImageOffset = CGame.iSpriteOff[TYPE_CIGARETTE];
			}
			else if (CGame.iSelectedItem == 2)
			{
				if (CGame.iFlags[2] <= 0) 
				{
					return;
				}
				CGame.iFlags[2]--;
				if (CGame.iFlags[2] <= 0) 
				{
					CGame.iSelectedItem = 0;
				}
				iSpecItem = new CSprite();
				iSpecItem.iType = TYPE_WINE_USE;
				iSpecItem.iImageOffset = CGame.iSpriteOff[TYPE_WINE];
			}
			else if (CGame.iSelectedItem == 3) 
			{
				// The uniform (item 3) recolours the player with palette 80, as used by
				// reinforcement soldiers, and starts the uniform timer CGame.iPTime that enemy
				// checks compare against 10.
				if (CGame.iFlags[3] <= 0 )
				{
					return;
				}
				CGame.iFlags[3]--;
				if (CGame.iFlags[3] <= 0 )
				{
					CGame.iSelectedItem = 0;
				}
				iPal = 80;
				CGame.iPTime = CGame.MAX_PTIME;

				return;
			}
			else
			{
				return;
			}
			// The placed item's size comes from setFrames, before the placement below uses its
			// width.
			iSpecItem.setFrames(MOTION_STATIC);
			iSpecItem.iHP = MAX_SPEC_ITEM_TIME;
			iSpecItem.iPal = 208;
			iSpecItem.iY = iY;
			// From a hang or ladder the item drops at the player's x + 4. From a ledge it is
			// raised by the player's height, and otherwise by 16 px when tall enough. It is then
			// put just beside the player, unless that tile blocks passage, in which case it goes
			// back to x + 4.
			if (useType == 1) 
			{
				iSpecItem.iX = (short) (iX + 4);
				return;
			} 
			else if (useType == 2) 
			{
				iSpecItem.iY -= this.iHeight;
			} 
			else if (this.iHeight > 16 && iY > 16 ) 
			{
				iSpecItem.iY -= 16;
			}
			if (this.iDirection == 0) 
			{
				iSpecItem.iX = (short) (iX + this.iWidth);
			} 
			else 
			{
				iSpecItem.iX = (short) (iX - iSpecItem.iWidth);
			}
			if (!passAble(iSpecItem.iX, iSpecItem.iY)) 
			{
				iSpecItem.iX = (short) (iX + 4);
			}
		}
	}

	final boolean onElevator(boolean isMovingUp)
	{
		CSprite pBox = null;
		// The box under the left foot must be an elevator, and the same box must also be under the
		// right foot.
		int id = inBox(iX + 4, iY + 1);
		if (id >= 0) 
		{
			pBox = iBox[id];
		}
		if (pBox == null || pBox.iType != TYPE_ELEVATOR)
		{
			return false;
		}
		// A moving elevator keeps its own direction whatever the caller asked for.
		if (pBox.iMotionTime > 0) 
		{
			isMovingUp = pBox.iMotionDY < 0;
		}
		if (isMovingUp ? pBox.iY > pBox.iRangeR : pBox.iY < pBox.iRangeL) 
		{
			if (id == inBox(iX + this.iWidth - 5, iY + 1))
			{
				// The trip is split into 8 px ticks: at y 200 with the upper stop at 104, moving
				// up takes 12 ticks of -8. The rider gets the same motion, so both travel
				// together.
				int motionTime = (isMovingUp ? (pBox.iY - pBox.iRangeR) : (pBox.iRangeL - pBox.iY)) >> 3;
				int offset = isMovingUp ? -8 : 8;
				pBox.setMotionArg(motionTime, 0, offset);
				setFrames(MOTION_STANDONELEVATOR);
				setMotionArg(motionTime, 0, offset);
				return true;
			}
		}
		return false;
	}

	/** This method processes player movement. */
	private final void updatePlayer()
	{
		boolean isHit = false;
		// Only enemy slots 1 to 3 can hit the player, and each overlapping shot costs 1 HP. The y
		// <= 0 test skips free slots.
		int i = shoot_line_y.length - 1;
		for (; i > 0; i--)
		{
			if (shoot_line_y[i] <= 0 || shoot_line_y[i] < this.top || shoot_line_y[i] > this.bottom || this.left > shoot_line_xr[i] || this.right < shoot_line_xl[i]) continue;
			isHit = true;
			iHP--;
		}
		if (isHit) 
		{
			// A hit staggers the player for 2 ticks only when walking, standing or running.
			if (iFrames == MOTION_MOVE || iFrames == MOTION_STAND || iFrames == MOTION_RUN) 
			{
				setMotionArg(2, 0, 0);
				setFrames(MOTION_BESHOT);
			}
			iPal = PAL_PLAYER_BESHOT;
			return;
		} 
		else if (iHP <= 0)
		{
			return;
		} 
		else if (CGame.iPTime < 10 && iPal == PAL_PLAYER_BESHOT) 
		{
			iPal = 112;
		}
		// Input is ignored while a queued motion is still running.
		if (iMotionTime > 0) 
		{
			return;
		}
		if (iFrames == MOTION_BESHOT || iFrames == MOTION_STANDONELEVATOR) 
		{
			setFrames(MOTION_STAND);
		}
		boolean[] keyPressed = CGame.iDelayedInput;
		final boolean up = keyPressed[CGame.KUP];
		final boolean down = keyPressed[CGame.KDOWN];
		final boolean left = keyPressed[CGame.KLEFT];
		final boolean right = keyPressed[CGame.KRIGHT];
		int x;
		// Shooting and threatening go through short chains: raise (SHOOTP or BSHOOTP), fire (SHOOT
		// or BSHOOT), then hold (SHOOTS or BSHOOTS). The squatting versions act at once, while
		// SHOOTP fires only on its last frame.
		if (iFrames == MOTION_HIT) 
		{
			if (iCurrentFrame == iFrames.length - 1) 
			{
				setFrames(MOTION_STAND);
			}
		} 
		else if (iFrames == MOTION_SHOOT) 
		{
			setFrames(MOTION_SHOOTS);
		} 
		else if (iFrames == MOTION_BTHREATP) 
		{
			threatEnemy();
			setFrames(MOTION_BSHOOTS);
		} 
		else if (iFrames == MOTION_BSHOOTP) 
		{
			if (CGame.iBullet > 0) 
			{
				addShoot();
				setFrames(MOTION_BSHOOT);
			}
			else
			{
				setFrames(MOTION_BSHOOTS);
			}
		} 
		else if (iFrames == MOTION_BSHOOT) 
		{
			setFrames(MOTION_BSHOOTS);
		} 
		else if (iFrames == MOTION_SHOOTP) 
		{
			if (iCurrentFrame == iFrames.length - 1) 
			{
				if (CGame.iBullet > 0) 
				{
					addShoot();
					setFrames(MOTION_SHOOT);
				}
				else
				{
					setFrames(MOTION_SHOOTS);
				}
			}
		} 
		else if (iFrames == MOTION_THREATP) 
		{
			threatEnemy();
			setFrames(MOTION_SHOOTS);
		} 
		else
		{
			// Climbing a step: CUP0 shows one frame, then CUP1 lifts the player 24 px and settles
			// standing if there is head room, or squatting if not.
			if (this.iFrames == MOTION_CUP0)
			{
				setFrames(MOTION_CUP1);
				return;
			}
			else if (iFrames == MOTION_CUP1) 
			{
				iY -= 24;
				setFrames(MOTION_SQUAT);
				if (upAble()) 
				{
					setFrames(MOTION_STAND);
				}
				return;
			} 
			else if (iFrames == MOTION_SHOOT) 
			{
				if (iCurrentFrame == 0) 
				{
					setFrames(MOTION_STAND);
				}
				return;
			} 
			else if (iFrames == MOTION_BSHOOT) 
			{
				if (iCurrentFrame == 0) 
				{
					setFrames(MOTION_SQUAT);
				}
				return;
			} 
			else if (iFrames == MOTION_LFALL)
			{
				// After leaving a ladder sideways, the player first tries to grab a ledge, then
				// drops 8 px and checks again, rides an elevator if one is below, and otherwise
				// falls.
				if (captureAble())
				{
					setFrames(MOTION_HOLD);
					return;
				}

				if (!downAble())
				{
					setFrames(MOTION_STAND);
					return;
				}
				iY += 8;
				if (captureAble())
				{
					setFrames(MOTION_HOLD);
					return;
				}
				if (onElevator(true))
				{
					return;
				}
				setFrames(MOTION_FALL);
				return;
			}
		}
		// End of a stair climb out (USP) or into a stair (DSP).
		if (iFrames == MOTION_USP) 
		{
			setFrames(MOTION_SQUAT);
			if (upAble()) 
			{
				setFrames(MOTION_STAND);
			}
			return;
		} 
		else if (iFrames == MOTION_DSP) 
		{
			setFrames(MOTION_STAIR);
			return;
		} 
		else if (CGame.iGameState == 35) 
		{
			return;
		} 
		else 
		{
			if (iFrames == MOTION_PUSH || iFrames == MOTION_PUSHING) 
			{
				// A push needs the same box at the feet and 23 px above them, so the box covers
				// the player's height. The box is moved 8 px to test whether it can move with
				// nothing on it and then put back. It must also not fall at the new spot. Player
				// and box then slide 4 px for 2 ticks together.
				if (keyPressed[CGame.KRIGHT] && iDirection == 0 && rightAbleRaw()) 
				{
					int boxNumber = inBox(iX + this.iWidth, iY);
					if (boxNumber < 0)
					{
						if (inBox(iX + this.iWidth, iY - 23) < 0)
						{
							setFrames(MOTION_STAND);
						}
						return;
					}
					else if (boxNumber == inBox(iX + this.iWidth, iY - 23)) 
					{
						iBox[boxNumber].iX += 8;
						if (
							iBox[boxNumber].rightAble() == true && 
							iBox[boxNumber].boxOn() != true
						) 
						{
							iBox[boxNumber].iX -= 8;
							if (iBox[boxNumber].downAbleS())
							{
								setFrames(MOTION_STAND);
								return;
							}
							setFrames(MOTION_PUSHING);
							setMotionArg(2, 4, 0);
							iBox[boxNumber].setMotionArg(2, 4, 0);
							return;
						} 
						else
						{
							iBox[boxNumber].iX -= 8;
						}
						return;
					} 
					else
					{
						return;
					}
				} 
				else if (keyPressed[CGame.KLEFT] && iDirection == 1 && leftAbleRaw()) 
				{
					int boxNumber = inBox(iX - 1, iY);
					if (boxNumber < 0) 
					{
						if (inBox(iX - 1, iY - 23) < 0)
						{
							setFrames(MOTION_STAND);
						}
						return;
					}
					if (boxNumber == inBox(iX - 1, iY - 23)) 
					{
						iBox[boxNumber].iX -= 8;
						if (
							iBox[boxNumber].leftAble() == true && 
							iBox[boxNumber].boxOn() != true
						) 
						{
							iBox[boxNumber].iX += 8;
							if (iBox[boxNumber].downAbleS()) 
							{
								setFrames(MOTION_STAND);
								return;
							}
							setFrames(MOTION_PUSHING);
							setMotionArg(2, -4, 0);
							iBox[boxNumber].setMotionArg(2, -4, 0);
							return;
						}
						else
						{
							iBox[boxNumber].iX += 8;
						}
						return;
					} 
					else
					{
						return;
					}
				} 
				else
				{
					setFrames(MOTION_STAND);
					return;
				}
			}
			else if (iFrames == MOTION_HOLD)
			{
				// B on a ledge drops an item. Up climbs onto the ledge by moving 24 px up and 8 px
				// forward. Down or turning away lets go and falls 16 px when nothing is below.
				if (CGame.iPressedKey == CGame.KB) 
				{
					useItem(2);
				}
				else if (CGame.iPressedKey == CGame.KUP)
				{
					iY -= 24;
					iX += iDirection == 0 ? 8 : -8;
					setFrames(MOTION_CUP0);
					return;
				}
				else if (down)
				{
					if (downAble()) 
					{
						iMotionTime = 0;
						setFrames(MOTION_FALL);
						iY += 16;
					}
					else
					{
						setFrames(MOTION_STAND);
					}
				} 
				else if (iDirection == 0)
				{
					if (left)
					{
						iDirection = 1;
						if (downAble())
						{ 
							iMotionTime = 0;
							iY += 16;
							setFrames(MOTION_FALL);
						}
						else
						{
							setFrames(MOTION_STAND);
						}
					}
				} 
				else if (right) 
				{
					iDirection = 0;
					if (downAble()) 
					{
						iMotionTime = 0;
						iY += 16;
						setFrames(MOTION_FALL);
					} 
					else
					{
						setFrames(MOTION_STAND);
					}
				}
			} 
			else if (iFrames == MOTION_LFALL) 
			{
				if (downAble()) 
				{
					for (i = 0; i < 2; i++) 
					{
						System.out.println("run here");
						iY += 8;
						if (captureAble()) 
						{
							setFrames(MOTION_HOLD);
							return;
						} 
						else if(!downAble())
						{
							break;
						}
					}
					if (iDirection == 0) 
					{
						if (rightAble()) 
						{
							iX+=8;
							if (captureAble()) 
							{
								setFrames(MOTION_HOLD);
							}
							return;
						}
					} 
					else 
					{
						if (leftAble()) 
						{
							iX -= 8;
							if (captureAble()) 
							{
								setFrames(MOTION_HOLD);
							}
							return;
						}
						return;
					}
					return;
				}
				setFrames(MOTION_STAND);
			} 
			else if (iFrames == MOTION_LJUMP) 
			{
				// The jump moves only during its middle frames. On the last frame the player drops
				// 8 px, drifts 8 px forward if possible, and then grabs a ledge, lands on stairs
				// or keeps falling.
				if (iCurrentFrame <= 0 || iCurrentFrame >= iFrames.length - 1) 
				{
					if (iCurrentFrame == iFrames.length - 1) 
					{
						if (downAbleS()) 
						{
							iY += 8;
							if (movableX()) 
							{
								iX += iDirection == 0 ? 8 : -8;
								if (captureAble()) 
								{
									setFrames(MOTION_HOLD);
								}
								else if (climbAble())
								{
									// Aligns to the 24 px stair column: x 50 gives 48, and if that
									// column has no stair the next one, 72, is used.
									iX -= iX % 24;
									if (!climbAble())
									{
										iX += 24;
									}
									setFrames(MOTION_STAIR);
								}
								else
								{
									iPlayerFallPos = iY;
									setFrames(MOTION_LFALL);
								}
								return;
							}

							if(captureAble())
							{
								setFrames(MOTION_HOLD);
								return;
							}

							iMotionTime = 0;
							setFrames(MOTION_FALL);
						} 
						else if (climbAble()) 
						{
							iX -= iX % 24;
							if (!climbAble())
							{
								iX += 24;
							}
							setFrames(MOTION_STAIR);
						} 
						else
						{
							if (movableX()) 
							{
								iX += iDirection == 0 ? 8 : -8;
								if (captureAble()) 
								{
									setFrames(MOTION_HOLD); 
									return;
								}
								else if (climbAble()) 
								{
									iX -= iX % 24;
									if (!climbAble())
									{
										iX += 24;
									}
									setFrames(MOTION_STAIR);
									return;
								}
							}
							else if (captureAble())
							{
								setFrames(MOTION_HOLD); 
								return;
							}
							setFrames(MOTION_FALL);
						}
					}
					return;
				}
				// During the jump, up to three 8 px steps forward are taken per tick, stopping to
				// grab any ledge. When blocked, the player steps up, grabs, falls, takes stairs or
				// stands.
				i = 0;
				while (i < 3) 
				{
					if (iDirection == 0 && rightAble() || iDirection == 1 && leftAble()) 
					{
						iX += (iDirection == 0 ? 8 : -8);
						if (captureAble()) 
						{
							setFrames(MOTION_HOLD);
							break;
						}
						i++;
						continue;
					}
					iMotionTime = 0;

					if (uponeAble())
					{
						iX += iDirection == 0 ? 8 : -8;
						setFrames(MOTION_CUP0);
						return;
					}
					else if (captureAble())
					{
						setFrames(MOTION_HOLD);
					}
					else if (downAbleS()) 
					{
						setFrames(MOTION_FALL);
					}
					else if (climbAble()) 
					{
						iX -= iX % 24;
						if (!climbAble())
						{
							iX += 24;
						}
						setFrames(MOTION_STAIR);
					}
					else
					{
						setFrames(MOTION_STAND);
					}
					return;
				}
				return;
			} 
			else if (iFrames == MOTION_FALL) 
			{
				// While falling, direction keys only turn the player. The fall moves down at most
				// 24 px per tick in 8 px steps, checking for a ledge after each step.
				if (left) 
				{
					iDirection = 1;
				} 
				else if (right)
				{
					iDirection = 0;
				}
				if (downAbleS()) 
				{
					if (climbAble())
					{
						iX -= iX % 24;
						if (!climbAble())
						{
							iX += 24;
						}
						setFrames(MOTION_STAIR);
						return;
					}
					i = 0;
					while (i < 3) 
					{
						iY += 8;
						if (captureAble()) 
						{
							setFrames(MOTION_HOLD);
							return;
						}
						if(!downAbleS()) break;
						i++;
					}
					return;
				}
				// On landing, falls above the safe height cost HP and show the hit pose. Otherwise
				// the start height is moved to the map height, so the distance stays negative
				// until the next fall is recorded.
				final int iFallDist = iY - iPlayerFallPos;
				if(iFallDist > MAX_SAFE_HEIGHT)
				{
					iHP -= 5 * (iFallDist - MAX_SAFE_HEIGHT) / MAX_SAFE_HEIGHT;
					System.out.println(5 * (iFallDist - MAX_SAFE_HEIGHT) / MAX_SAFE_HEIGHT);
					setFrames(MOTION_BESHOT);
					iPal = PAL_PLAYER_BESHOT;
					return;
				}
				setFrames(MOTION_STAND);
				iPlayerFallPos = CGame.iMapHeightP;
			} 
			else if (iFrames == MOTION_HANG || iFrames == MOTION_TOPM) 
			{
				// Moving along a hang tile: the first press toward the other side only turns;
				// further presses move 4 px for 2 ticks. Down, or losing the hang tile, drops to a
				// stair or a fall.
				if (holdupAble() && (!down)) 
				{
					if (left) 
					{
						if (iDirection == 0)
						{
							iDirection = 1;
							setFrames(MOTION_HANG);
						}
						else if (leftAble())
						{
							setMotionArg(2, -4, 0);
							setFrames(MOTION_TOPM);
						}
					} 
					else if (right) 
					{
						if (iDirection == 1) 
						{
							iDirection = 0;
							setFrames(MOTION_HANG);
						}
						else if (rightAble())
						{
							setMotionArg(2, 4, 0);
							setFrames(MOTION_TOPM);
						}
					} 
					else if (CGame.iPressedKey == CGame.KB) 
					{
						useItem(1);
					} 
					else
					{
						setFrames(MOTION_HANG);
					}
				} 
				else if (downAble())
				{
					iY += 8;
					if (climbAble())
					{
						iX -= iX % 24;
						if (!climbAble())
						{
							iX += 24;
						}
						setFrames(MOTION_STAIR);
					}
					else
					{
						iMotionTime = 0;
						setFrames(MOTION_FALL);
						iY += 8;
					}
				}
				else
				{
					setFrames(MOTION_STAND);
				}
			} 
			else if (iFrames == MOTION_BUTM || iFrames == MOTION_SQUAT || iFrames == MOTION_BSHOOTS)
			{
				// In the crawl states, fire and threaten work like standing but without the melee
				// check. Crawling moves 4 px for 2 ticks. A special box blocking the way is
				// handled by checkSpecBox, while a plain box leaves the frame unchanged.
				if (CGame.iPressedKey == CGame.KSHOOT)
				{
					if (iFrames == MOTION_BSHOOTS) 
					{
						if (CGame.iBullet > 0)
						{
							addShoot();
							setFrames(MOTION_BSHOOT);
						}
					}
					else
					{
						setFrames(MOTION_BSHOOTP);
					}
				} 
				else if (CGame.iPressedKey == CGame.KB)
				{
					useItem(0);
				}
				else if (CGame.iPressedKey == CGame.KTHREAT)
				{
					if (iFrames == MOTION_BSHOOTS) 
					{
						threatEnemy();
					}
					else
					{
						setFrames(MOTION_BTHREATP);
					}
				} 
				else if (left) 
				{
					if (iDirection == 0)
					{
						iDirection = 1;
						setFrames(MOTION_SQUAT);
					} 
					else if (leftAble()) 
					{
						setMotionArg(2, -4, 0);
						setFrames(MOTION_BUTM);
					} 
					else
					{
						int id = inBox(iX - 1, iY);
						if (id >= 0)
						{
							if (iBox[id].iType != TYPE_BOX)
							{
								setFrames(MOTION_SQUAT);
								checkSpecBox(id);
							}
						}
						else
						{
							setFrames(MOTION_SQUAT);
						}
					}
				} 
				else if (right)
				{
					if (iDirection == 1)
					{
						iDirection = 0;
						setFrames(MOTION_SQUAT);
					} 
					else if (rightAble()) 
					{
						setMotionArg(2, 4, 0);
						setFrames(MOTION_BUTM);
					} 
					else
					{
						int id = inBox(iX + this.iWidth, iY);
						if (id >= 0) 
						{
							if (iBox[id].iType != TYPE_BOX)
							{
								setFrames(MOTION_SQUAT);
								checkSpecBox(id);
							}
						} 
						else
						{
							setFrames(MOTION_SQUAT);
						}
					}
				} 
				else if (CGame.iPressedKey == CGame.KUP && upAble())
				{
					setFrames(MOTION_STAND);
				} 
				else if (CGame.iPressedKey == CGame.KDOWN)
				{
					// Down on a stair start aligns to its column and goes down 40 px in 4 ticks of
					// 10; otherwise the player tries to ride an elevator down.
					if (downStairsAble())
					{
						iX -= iX % 24;
						if (!downStairsAble())
						{
							iX += 24;
						}
						setFrames(MOTION_DSP);
						setMotionArg(4, 0, 10);
					} 
					else
					{
						onElevator(false);
					}
				}
				else if(iFrames != MOTION_BSHOOTS)
				{
					setFrames(MOTION_SQUAT);
				}
				// Checked after any input: with nothing below, the player starts falling 8 px
				// lower and may catch an elevator under the feet.
				if (downAbleS())
				{
					iMotionTime = 0;
					setFrames(MOTION_FALL);
					iY += 8;
					onElevator(true);
				}
			} 
			else if (iFrames == MOTION_STAIRING || iFrames == MOTION_STAIR) 
			{
				if (climbAble()) 
				{
					// Left or right on a ladder jumps off only if two 12 px steps are clear;
					// otherwise x is put back and the player stays on the ladder.
					if (CGame.iPressedKey == CGame.KRIGHT) 
					{
						iDirection = 0;
						for (i = 0, x = iX; i < 2; i++) 
						{
							iX += 12;
							if (!rightAble())break;
						}
						if (i == 2)
						{
							iPlayerFallPos = iY;
							setFrames(MOTION_LFALL);
						}
						else
						{
							iX = (short) x;
							setFrames(MOTION_STAIR);
						}
						return;
					}
					if (CGame.iPressedKey == CGame.KLEFT) 
					{
						iDirection = 1;
						for (i = 0, x = iX; i < 2; i++) 
						{
							iX -= 12;
							if (!leftAble())
							{
								break;
							}
						}
						if (i == 2)
						{
							iPlayerFallPos = iY;
							setFrames(MOTION_LFALL);
						}
						else
						{
							iX = (short) x;
							setFrames(MOTION_STAIR);
						}
						return;
					} 
					else if (up) 
					{
						if (upAble()) 
						{
							// At the top of a stair (y low nibble 7 or 15), when the tile 40 px up
							// is not a stair and allows upward passage, the player climbs out 40
							// px in 4 ticks of -10. Otherwise a climb step is 4 px for 2 ticks.
							if ((iY & 0x0000000F) == 7 || (iY & 0x0000000F) == 15) 
							{
								int i2 = CGame.getMapTypeXY(iX + 8, iY - 40);
								if ((i2 & 0x000000f0) != CGame.TILE_STAIR && (i2 & CGame.TILE_UPASS) != 0)
								{
									setFrames(MOTION_USP);
									setMotionArg(4, 0, -10);
									return;
								}
							}
							setMotionArg(2, 0, -4);
							setFrames(MOTION_STAIRING);
						} 
						else if (holdupAble())
						{
							setFrames(MOTION_HANG);
						} 
						else
						{
							setFrames(MOTION_STAIRING);
						}
					} 
					else if (down)
					{
						if (downAble())
						{
							setMotionArg(2, 0, 4);
							setFrames(MOTION_STAIRING);
						}
						else
						{
							setFrames(MOTION_STAND);
						}
					} 
					else if (CGame.iPressedKey == CGame.KB) 
					{
						useItem(1);
					}
					else if (climbAble())
					{
						setFrames(MOTION_STAIR);
					}
					else
					{
						setFrames(MOTION_STAND);
					}
					// After the ladder input, the player stands when nothing is below and falls or
					// stands when the ladder has ended.
					if (!downAble())
					{
						setFrames(MOTION_STAND);
					}
					else if (!climbAble())
					{
						if (downAbleS())
						{
							iMotionTime = 0;
							setFrames(MOTION_FALL);
						}
						else
						{
							setFrames(MOTION_STAND);
						}
					}
					return;
				}
				else
				{
					if (downAbleS())
					{
						iMotionTime = 0;
						setFrames(MOTION_FALL);
					}
					else
					{
						setFrames(MOTION_STAND);
					}
				}
				return;
			} 
			else if (iFrames == MOTION_STAND || iFrames == MOTION_MOVE || iFrames == MOTION_SHOOTS || iFrames == MOTION_RUN) 
			{
				if (CGame.iPressedKey == CGame.KSHOOT) 
				{
					// x is a flag here: it stays 1 unless a melee hit lands. The hit needs an
					// enemy overlapping the player's front edge; an enemy that is sleeping or in
					// MOTION_ETX dies at once, and any other loses 1 HP.
					x = 1;
					i = CGame.iBlockSpriteCount;
					while (i > 0) 
					{
						CSprite unit = CGame.iSpriteSlot[i];
						if (
							unit.iType != TYPE_SOLDIER &&
							unit.iType != TYPE_GESTAPO &&
							unit.iType != TYPE_BOSS
						) {
						i--;
							continue;
						}
						if (unit.iFrames == MOTION_EBODY) {
							i--;
							continue;
						}
						if (iY <= unit.top || this.top > unit.iY)
						{
							i--;
							continue;
						}

						if (iDirection == 0)
						{
							if (unit.left + 8 >= this.left && unit.left < this.right) {
								x = 0;
								setFrames(MOTION_HIT);
								if (unit.iFrames == MOTION_ETX || unit.iFrames == MOTION_ESLEEP || unit.iState == ES_SLEEP)
								{
									unit.iHP = 0;
								} 
								else 
								{
									unit.iHP--;
								}
								unit.setFrames(MOTION_EBESHOT);
								break;
							}
							i--;
							continue;
						}
						if (unit.right - 8 <= this.right && unit.right > this.left) {
							x = 0;
							setFrames(MOTION_HIT);
							if (unit.iFrames == MOTION_ETX || unit.iFrames == MOTION_ESLEEP || unit.iState == ES_SLEEP)
							{
								unit.iHP = 0;
							} 
							else 
							{
								unit.iHP--;
							}
							unit.setFrames(MOTION_EBESHOT);
							break;
						}
						i--;
					}
					// Without a melee target, fire at once from the ready pose when there are
					// bullets, or raise the gun first.
					if (x != 0) 
					{
						if (iFrames == MOTION_SHOOTS) 
						{
							if (CGame.iBullet > 0) 
							{
								addShoot();
								setFrames(MOTION_SHOOT);
							}
						}
						else
						{
							setFrames(MOTION_SHOOTP);
						}
					}
				} 
				else if (CGame.iPressedKey == CGame.KB) 
				{
					useItem(0);
				}
				else if (CGame.iPressedKey == CGame.KTHREAT) 
				{
					if (iFrames == MOTION_SHOOTS)
					{
						threatEnemy();
					}
					else
					{
						setFrames(MOTION_THREATP);
					}
				} 
				else if (left)
				{
					// The first press toward the other side only turns and starts the double-tap
					// timer. A second new press within 4 ticks runs at two 8 px steps per tick.
					if (iDirection == 0)
					{
						iDirection = 1;
						iPreRun = CGame.iGameTime;
					}
					else
					{
						i = 1;
						if (iFrames != MOTION_RUN) 
						{
							if (CGame.iPressedKey == CGame.KLEFT)
							{
								if (CGame.iGameTime < (iPreRun + 4)) 
								{
									setFrames(MOTION_RUN);
									i = 2;
								}
								else
								{
									iPreRun = CGame.iGameTime;
								}
							}
						} 
						else if (iFrames == MOTION_RUN)
						{
							i = 2;
						}
						for (x = 0; x < i; x++) 
						{
							if (leftAble()) 
							{
								iX -= 8;
								if (iFrames != MOTION_RUN)
								{
									setFrames(MOTION_MOVE);
								}
							}
							else
							{
								// When blocked by a plain box covering up to 15 px above the feet
								// the player starts pushing; a special box goes to checkSpecBox.
								int boxNumber = inBox(iX - 1, iY);
								if (boxNumber >= 0) 
								{
									if (iBox[boxNumber].iType == TYPE_BOX)
									{
										if (boxNumber == inBox(iX - 1, iY - 15))
										{
											setFrames(MOTION_PUSH);
											break;
										}
										setFrames(MOTION_STAND);
										break;
									}
									setFrames(MOTION_STAND);
									checkSpecBox(boxNumber);
									break;
								}
								setFrames(MOTION_STAND);
								break;
							}
						}
					}
				} 
				else if (right) 
				{
					if (iDirection == 1) 
					{
						iDirection = 0;
						iPreRun = CGame.iGameTime;
					}
					else
					{
						i = 1;
						if (iFrames != MOTION_RUN)
						{
							if (CGame.iPressedKey == CGame.KRIGHT)
							{
								if (CGame.iGameTime < (iPreRun + 4))
								{
									setFrames(MOTION_RUN);
									i = 2;
								}
								else
								{
									iPreRun = CGame.iGameTime;
								}
							}
						}
						else if (iFrames == MOTION_RUN)
						{
							i = 2;
						}
						for (x = 0; x < i; x++) 
						{
							if (rightAble()) 
							{
								iX += 8;
								if (iFrames != MOTION_RUN)
								{
									setFrames(MOTION_MOVE);
								}
							}
							else
							{
								int boxNumber = inBox(iX + this.iWidth, iY);
								if (boxNumber >= 0) 
								{
									if (iBox[boxNumber].iType == TYPE_BOX)
									{
										if (boxNumber == inBox(iX + this.iWidth, iY - 15))
										{
											setFrames(MOTION_PUSH);
											break;
										}
										setFrames(MOTION_STAND);
										break;
									}
									setFrames(MOTION_STAND);
									checkSpecBox(boxNumber);
									break;
								}
								setFrames(MOTION_STAND);
								break;
							}
						}
					}
				} 
				else if (CGame.iPressedKey == CGame.KUP) 
				{
					// Up chooses the first that applies: hang, climb a step, start stairs, ride an
					// elevator up, or jump.
					if (holdupAble())
					{
						setFrames(MOTION_HANG);
					}
					else if (uponeAble()) 
					{
						iX += iDirection == 0 ? 8 : -8;
						setFrames(MOTION_CUP0);
						return;
					}
					else if (upStairsAble() || (climbAble() && upAble()))
					{
						iX -= iX % 24;
						if (!climbAble() && !upStairsAble())
						{
							iX += 24;
						}
						setMotionArg(2, 0, -4);
						setFrames(MOTION_STAIRING);
						return;
					}
					else if(!onElevator(true))
					{
						setFrames(MOTION_LJUMP);
					}
				} 
				else if (CGame.iPressedKey == CGame.KDOWN)
				{
					// Going down stairs aligns to the stair column and descends 40 px in 4 ticks
					// of 10; without stairs it tries an elevator, else squats.
					if (downStairsAble() || (climbAble() && downAble()))
					{
						iX -= iX % 24;
						if (!downStairsAble() && !climbAble())
						{
							iX += 24;
						}
						setFrames(MOTION_DSP);
						setMotionArg(4, 0, 10);
					}
					else if(!onElevator(false))
					{
						setFrames(MOTION_SQUAT);
					}
				} 
				else if (iFrames != MOTION_SHOOTS) 
				{
					setFrames(MOTION_STAND);
				}
				if (downAbleS()) 
				{
					iMotionTime = 0;
					setFrames(MOTION_FALL);
					iY += 8;
					onElevator(true);
				}
			}
		}
	}

	/**
	 * Frame lists hold image indices relative to iImageOffset and are compared by identity, so
	 * arrays with equal contents such as MOTION_FALL and MOTION_LFALL still mark different states.
	 * The enemy lists index the enemy types' own images.
	 */
	private static final byte[] MOTION_STANDONELEVATOR = new byte[]{0};
	private static final byte[] MOTION_BESHOT = new byte[]{3};
	public static final byte[] MOTION_STAND = new byte[]{0};

	private static final byte[] MOTION_MOVE = new byte[]{1, 0, 2, 0};
	private static final byte[] MOTION_LJUMP = new byte[]{13, 14, 15, 12};
	private static final byte[] MOTION_LFALL = new byte[]{12};
	private static final byte[] MOTION_SHOOT = new byte[]{6, 5};

	private static final byte[] MOTION_BSHOOT = new byte[]{11, 10};
	private static final byte[] MOTION_STAIRING = new byte[]{20, 19, 21, 19};
	private static final byte[] MOTION_STAIR = new byte[]{MOTION_STAIRING[3]};

	private static final byte[] MOTION_SQUAT = new byte[]{7};
	private static final byte[] MOTION_BUTM = new byte[]{8, 7, 9, 7};
	private static final byte[] MOTION_HANG = new byte[]{22};
	private static final byte[] MOTION_TOPM = new byte[]{23, 22, 24, 22};
	private static final byte[] MOTION_HOLD = new byte[]{16};
	private static final byte[] MOTION_CUP0 = new byte[]{17};
	private static final byte[] MOTION_FALL = new byte[]{12};
	private static final byte[] MOTION_PUSH = new byte[]{28};
	private static final byte[] MOTION_PUSHING = new byte[]{27, 28, 29, 28};

	private static final byte[] MOTION_FLASH = new byte[]{0, 1};
	public static final byte[] MOTION_STATIC = new byte[]{MOTION_STAND[0]};

	private static final byte[] MOTION_CUP1 = new byte[]{18};
	private static final byte[] MOTION_BSHOOTP = new byte[]{10};
	private static final byte[] MOTION_BTHREATP = new byte[]{10};
	private static final byte[] MOTION_SHOOTP = new byte[]{4, 5};
	private static final byte[] MOTION_THREATP = new byte[]{4, 5};
	private static final byte[] MOTION_BSHOOTS = new byte[]{10};
	private static final byte[] MOTION_SHOOTS = new byte[]{5};
	private static final byte[] MOTION_HIT = new byte[]{25, 26, 26};
	private static final byte[] MOTION_USP = new byte[]{30, 31};
	private static final byte[] MOTION_DSP = new byte[]{31, 30};
	private static final byte[] MOTION_RUN = new byte[]{32, 33, 34, 33};

	private static final byte[] MOTION_EBESHOTP = new byte[]{MOTION_BESHOT[0]};
	private static final byte[] MOTION_ESLEEP = new byte[]{MOTION_STAND[0]};
	private static final byte[] MOTION_ESMOKING = new byte[]{MOTION_STAND[0]};
	private static final byte[] MOTION_ETURN = new byte[]{MOTION_STAND[0]};

	private static final byte[] MOTION_EBESHOT = new byte[]{MOTION_BESHOT[0]};
	private static final byte[] MOTION_ESTAND = new byte[]{MOTION_STAND[0]};
	private static final byte[] MOTION_EFALL = new byte[]{0};

	private static final byte[] MOTION_EBSHOOTS = new byte[]{6};
	private static final byte[] MOTION_ESHOOTS = new byte[]{4};
	private static final byte[] MOTION_EBSHOOTP = new byte[]{6};
	private static final byte[] MOTION_ESHOOTP = new byte[]{4};

	private static final byte[] MOTION_ESHOOT = new byte[]{5, 4};
	private static final byte[] MOTION_EBSHOOT = new byte[]{7, 6};

	private static final byte[] MOTION_EMOVE = new byte[]{1, 0, 2, 0};
	private static final byte[] MOTION_EBET = new byte[]{0};

	private static final byte[] MOTION_ETX = new byte[]{8};
	private static final byte[] MOTION_ETXING = new byte[]{MOTION_STAND[0]};
	private static final byte[] MOTION_EWONDER = new byte[]{9, 9, 10, 11, 11, 10, 9, 9, 10, 11, 11, 10};
	private static final byte[] MOTION_EBODY = new byte[]{12};

	/** Updates an enemy's behaviour. */
	final void updateSoldier() 
	{
		// A dead enemy is switched to its body frame directly, without setFrames, so its size and
		// hit box are not recomputed. The boss's death sets the last flag in CGame.iFlags.
		if (this.iHP <= 0) 
		{
			this.iFrames = MOTION_EBODY;
			this.iMood = 0;
			if (this.iType == TYPE_BOSS && this.iFrames == MOTION_EBODY)
			{
				CGame.iFlags[ CGame.iFlags.length - 1] = 1;
			}

			return;
		}
		if ( beDropped() ) 
		{
			setFrames(MOTION_EBESHOT);
			this.iHP = 0;

			return;
		} 
		// A shot from addShoot lands here: the enemy staggers 2 ticks, loses 1 HP, and raises the
		// alarm if it survives.
		if ( this.iFrames == MOTION_EBESHOTP ) 
		{
			setFrames(MOTION_EBESHOT);
			setMotionArg(2, 0, 0);
			this.iHP--;
			if (this.iHP > 0) {
				setAlert();
			}
		} 
		else if ( this.iFrames == MOTION_ETXING || this.iFrames ==MOTION_ETX ) 
		{
		}
		else if ( this.iFrames == MOTION_ESLEEP || this.iState == ES_SLEEP ) 
		{
			// A wine-induced sleep lasts while its motion timer runs; an enemy in ES_SLEEP stays
			// asleep until setAlert changes its state.
			if ( this.iMotionTime > 0 || this.iState == ES_SLEEP ) 
			{
				this.iMood = 4; //sleeping
				return;
			}
			setFrames(MOTION_ESTAND);
			this.iMood = 0;
			return;
		} 
		else
		{
			// After a stagger the firing flag is cleared and the enemy faces the player.
			if (this.iFrames == MOTION_EBESHOT)
			{
				if (this.iMotionTime > 0)
				{
					return;
				}
				this.iState &= 0xFFFFEFFF;
				if (this.iX >= CSprite.iSprite[0].iX)
				{
					this.iDirection = 1;
				}
				else
				{
					this.iDirection = 0;
				}
				setFrames(MOTION_ESTAND);
			}
			if (sawPlayer(iSprite[0]))
			{
				if (CGame.iPTime >= 10)
				{
					CGame.iPTime = 9;
				}
				// On first sight the firing flag is set and a low or high aim is chosen: the low
				// one when the player's top is below 24 px above this enemy's feet.
				if ((this.iState & 0x00001000) == 0) 
				{
					this.iState |= 0x00001000;
					this.iMood = 3; //special alert msg
					if (this.iY-24 <= CSprite.iSprite[0].top)
					{
						setFrames(MOTION_EBSHOOTP);
					}
					else
					{
						setFrames(MOTION_ESHOOTP);
					}
					this.iMotionTime = 0;
				}
				CSprite.setAlert();
			}
			else
			{
				this.iState &= 0xFFFFEFFF;
				if (this.iFrames == MOTION_ESMOKING) 
				{
					if (this.iMotionTime <= 0) 
					{
						setFrames(MOTION_ESTAND);
						this.iMood = 0;
					}
					return;
				} 
				else if (
					feelPlayer() && 
					this.iFrames != MOTION_ETURN && 
					this.iMood != 1
				) 
				{
					// Sensing the player behind makes the enemy turn, pausing 6 ticks during an
					// alarm and 12 otherwise.
					setMotionArg( (CGame.iAlert > 0 ? 6 : 12), 0, 0);
					setFrames(MOTION_ETURN);
					this.iMood = 1; //alert msg
				} 
				else
				{
					if (
						CGame.iAlert <= 0 && 
						CSprite.iSpecItem != null
					) 
					{
						// With no alarm, touching the placed item consumes it: a cigarette keeps
						// the enemy smoking for 40 ticks, wine puts it to sleep for 70.
						if (touchSprite(CSprite.iSpecItem)) {
							if (CSprite.iSpecItem.iType == TYPE_CIGARETTE_USE) {
								setFrames(MOTION_ESMOKING);
								setMotionArg(SMOKING_TIME, 0, 0);
								this.iMood = 5; //smoking
							}
							else if (CSprite.iSpecItem.iType == TYPE_WINE_USE) {
								setFrames(MOTION_ESLEEP);
								setMotionArg(SLEEP_TIME, 0, 0);
								this.iMood = 4; //sleeping
							}
							CSprite.iSpecItem = null;
							return;
						}
						// A standing guard whose range, extended by 16 px, reaches the item and
						// who can see it starts patrolling toward it.
						if (
								this.iState == ES_STAND 
								&& 
								(this.iDirection == 0 ? this.iRangeR + 16 > CSprite.iSpecItem.left : this.iRangeL - 16 < CSprite.iSpecItem.right))
						{
							if (sawPlayer(CSprite.iSpecItem)) 
							{
								this.iState = ES_PATROL;
								this.iMood = 3; //special alert msg
							}
						}
					}
				}
			} 
		}
		if (this.iMotionTime > 0) 
		{
			return;
		}
		final CSprite pPlayer = iSprite[0];
		if (this.iFrames == MOTION_ETXING)
		{
			this.iMood = 0;
			setFrames(MOTION_ETX);
			return;
		}
		else if (this.iFrames == MOTION_ETX) 
		{
			// In MOTION_ETX the enemy faces the player. Losing sight makes it stand for 10 ticks
			// and raise the alarm; at more than 64 px with the player facing the same way it fires
			// in 3 of 16 cases.
			int iPlayerDX = 0;
			if (pPlayer.iX > this.iX) 
			{
				this.iDirection = 0;
				iPlayerDX = pPlayer.iX - this.iX;
			} 
			else if (pPlayer.iX < this.iX) 
			{
				this.iDirection = 1;
				iPlayerDX = this.iX - pPlayer.iX;
			}
			if (!sawPlayer(pPlayer)) {
				setFrames(MOTION_ESTAND);
				setMotionArg(10, 0, 0);
				CSprite.setAlert();
			} 
			else if (
					iPlayerDX > 64 && 
					this.iDirection == pPlayer.iDirection && 
					(CGame.rand & 0x000F) < 3
			) {
				CSprite.setAlert();
				if (this.iY-24 <= CSprite.iSprite[0].top)
				{
					setFrames(MOTION_EBSHOOTP);
				}
				else
				{
					setFrames(MOTION_ESHOOTP);
				}
			}
			return;
		}
		// Firing cycle while flag 0x1000 is set: the raise frame waits 8 ticks, the hold frame
		// calls addShoot, and after the fire animation ends the enemy waits 16 ticks and holds
		// again. With no free slot it retries after 4 ticks.
		if ((this.iState & 0x00001000) != 0) 
		{
		   if (this.iFrames == MOTION_ESHOOT) 
		   {
			   if (this.iCurrentFrame == this.iFrames.length - 1) 
			   {
					setMotionArg(16, 0, 0);
					if (this.iY-24 <= CSprite.iSprite[0].top)
					{
						setFrames(MOTION_EBSHOOTS);
					}
					else
					{
						setFrames(MOTION_ESHOOTS);
					}
			   }
		   } 
		   else if (this.iFrames == MOTION_ESHOOTP) 
		   {
				this.iMood = 0;
				if (this.iCurrentFrame == this.iFrames.length - 1) 
				{
					 setMotionArg(8, 0, 0);
					 setFrames(MOTION_ESHOOTS);
				}
		   } 
		   else if (this.iFrames == MOTION_ESHOOTS) 
		   {
				if (!addShoot())
				{
					 setMotionArg(4, 0, 0);
				}
				else
				{
					 setFrames(MOTION_ESHOOT);
				}
		   } 
		   else if (this.iFrames == MOTION_EBSHOOTP)
		   {
				this.iMood = 0;
				setMotionArg(8, 0, 0);
				setFrames(MOTION_EBSHOOTS);
		   } 
		   else if (this.iFrames == MOTION_EBSHOOT) 
		   {
				if (this.iCurrentFrame == this.iFrames.length - 1) 
				{
					 setMotionArg(16, 0, 0);
					 if (this.iY-24 <= CSprite.iSprite[0].top)
					 {
						 setFrames(MOTION_EBSHOOTS);
					 }
					 else
					 {
						 setFrames(MOTION_ESHOOTS);
					 }
				}
		   } 
		   else if (this.iFrames == MOTION_EBSHOOTS)
		   {
				if (!addShoot()) 
				{
					 setMotionArg(4, 0, 0);
				}
				else 
				{
					 setFrames(MOTION_EBSHOOT);
				}
		   }
		   return;
		}
		if (this.iFrames != MOTION_EWONDER && this.iFrames != MOTION_ETURN && this.iFrames != MOTION_EFALL && this.iFrames != MOTION_EMOVE) 
		{
			setFrames(MOTION_ESTAND);
		}
		// A turn flips direction and returns to standing; the frame is set directly, so the size
		// is not recomputed.
		if (this.iFrames == MOTION_ETURN) 
		{
			if (this.iDirection == 0) 
			{
				this.iDirection = 1;
			}
			else 
			{
				this.iDirection = 0;
			}
			this.iMood = 0;
			this.iFrames = MOTION_ESTAND;
			return;
		} 
		else if (this.iFrames == MOTION_EWONDER) 
		{
			// The look-around ends halfway (frame 6) during an alarm and at its last frame
			// otherwise, then the enemy flips direction.
			if (this.iCurrentFrame == ( CGame.iAlert > 0 ? 6 : MOTION_EWONDER.length - 1)) 
			{
				if (this.iDirection == 0) 
				{
					 this.iDirection = 1;
				} 
				else 
				{
					 this.iDirection = 0;
				}
				this.iMood = 0;
				this.iFrames = MOTION_ESTAND;
			}
			return;
		} 
		else if (this.iFrames == MOTION_ESTAND || this.iFrames == MOTION_EMOVE) 
		{
			if (this.iState == ES_STAND) 
			{
				setFrames(MOTION_ESTAND);
				return;
			}
			if (this.iDirection == 0) 
			{
				// Patrol step: when the next 8 px would leave the ground, the range is cut to the
				// current x and the enemy looks around. With no alarm the step is undone and
				// replayed as 4 px for 2 ticks, so calm enemies cover 4 px per tick and alarmed
				// ones 8.
				if (rightAble() && this.iX < this.iRangeR) 
				{
					this.iX += 8;
					if (downAbleS()) 
					{
						this.iX -= 8;
						this.iRangeR = this.iX;
						setFrames(MOTION_EWONDER);
						return;
					}
					if (CGame.iAlert <= 0) 
					{
						this.iX -= 8;
						setMotionArg(2, 4, 0);
					}
					setFrames(MOTION_EMOVE);
					return;
				}
				// Blocked before reaching the range end, the range is cut to where the enemy
				// stopped.
				if (this.iX < this.iRangeR) 
				{
					this.iRangeR = this.iX;
				}
				setFrames(MOTION_EWONDER);
				return;
			}
			if (leftAble() && this.iX > this.iRangeL) 
			{
				this.iX -= 8;
				if (downAbleS()) 
				{
					this.iX += 8;
					this.iRangeL = this.iX;
					setFrames(MOTION_EWONDER);
					return;
				}
				if (CGame.iAlert <= 0 ) 
				{
					this.iX += 8;
					setMotionArg(2, -4, 0);
				}
				setFrames(MOTION_EMOVE);
				return;
			}
			if (this.iX > this.iRangeL) 
			{
				this.iRangeL = this.iX;
			}
			setFrames(MOTION_EWONDER);
		}
	}

	/** For updating boxes. */
	final void updateBox()
	{	
		// Boxes fall up to 16 px per tick in two 8 px steps.
		int i = 0;
		for (; i < 2; i++) 
		{
			if (downAbleS()) 
			{
				iY += 8;
			}
		}
	}

	final boolean touchSprite(CSprite sprite)
	{
		// Overlap test on the two inclusive hit boxes; the bottom and left comparisons are strict,
		// so touching only on this sprite's bottom row or its left column does not count.
		return (
				this.bottom > sprite.top 
				&& this.top <= sprite.bottom 
				&& this.left < sprite.right 
				&& this.right >= sprite.left);
	}

	/**
	 * Updates this sprite once per game tick:
	 * 1. Advances the animation frame, unless it is delayed by iDelayUpdateFrame
	 *    (used by the stairs animations).
	 * 2. Runs the update that belongs to the sprite type.
	 * 3. Applies the current motion.
	 */
	public final void update() 
	{
		if (this.iDelayUpdateFrame > 0) 
		{
			this.iDelayUpdateFrame--;
		}
		if (this.iDelayUpdateFrame == 0) 
		{
			this.nextFrame();
		}
		typeSwitch:
		switch (this.iType) 
		{
			case TYPE_BOX: 
				updateBox();
				break;
			case TYPE_BOSS: 
			case TYPE_SOLDIER: 
			case TYPE_GESTAPO: 
				updateSoldier();
				break;
			case TYPE_PLAYER: 
				updatePlayer();
				break;
			case TYPE_HEART: 
			case TYPE_SCISSORS: 
			case TYPE_CLOTH: 
			case TYPE_KEY: 
			case TYPE_CIGARETTE: 
			case TYPE_WINE: 
			case TYPE_BULLET: 
			case TYPE_MAP: 
			case TYPE_BOMB: 
				// Pickups act only when the player's hit box touches them, and each is removed
				// from the slots after use.
				if (!touchSprite(iSprite[0])) break;
				if (this.iType == TYPE_HEART) 
				{
					// A heart adds 3 HP up to 5; a bullet pack adds 6 bullets up to 30.
					CSprite.iSprite[0].iHP += 3;
					if (CSprite.iSprite[0].iHP > PLAYER_MAXHP) 
					{
						CSprite.iSprite[0].iHP = PLAYER_MAXHP;
					}
					CGame.iMessageString = "取得医药包。";
					CSprite.doRMsg();
				} 
				else if (this.iType == TYPE_BULLET) 
				{
					CGame.iBullet += 6;
					if (CGame.iBullet > 30)
					{
						CGame.iBullet = 30;
					}
					CGame.iMessageString = "取得子弹。";
					CSprite.doRMsg();
				} 
				else if (this.iType == TYPE_KEY) 
				{
					CGame.iMessageString = "取得" + CGame.getDoorName(this.iHP) + "钥匙";
					CGame.iUpdateMessage = 1;
					CGame.pushState(CGame.GAMESTATE_MESSAGE);
					// A key sets its door's flag and records that door through findDoor.
					CGame.iFlags[this.iHP + CGame.DOOR_OFFSET] = 1;
					findDoor(this);
				} 
				else if (this.iType == TYPE_SCISSORS) 
				{
					CGame.iMessageString = "取得铁丝剪，可以剪开部分铁丝网。";
					CGame.iUpdateMessage = 1;
					CGame.pushState(CGame.GAMESTATE_MESSAGE);
					CGame.iFlags[4/*iron*/] = 1;
				} 
				else if (this.iType == TYPE_BOMB) 
				{
					CGame.iMessageString = "取得炸弹。";
					CGame.iUpdateMessage = 1;
					CGame.pushState(CGame.GAMESTATE_MESSAGE);
					// A bomb sets the flag at DOOR_OFFSET + id, adds one to the bomb count in flag
					// 5, and marks the mission target at its position.
					CGame.iFlags[this.iHP + CGame.DOOR_OFFSET] = 1;
					CGame.iFlags[5/*bomb*/]++;
					coverThisHint(this.iX, this.iY);
				} 
				else if (this.iType == TYPE_MAP) 
				{
					CGame.iMessageString = "取得地图。";
					CGame.iUpdateMessage = 1;
					CGame.pushState(CGame.GAMESTATE_MESSAGE);
					CGame.iFlags[6/*map*/] = 1;
				}
				else
				{
					if (this.iType == TYPE_WINE) 
					{
						CGame.iMessageString = "德国啤酒，可使敌人昏睡。";
					}
					else if (this.iType == TYPE_CIGARETTE)
					{
						CGame.iMessageString = "沙龙香烟，可以吸引敌人视线。";
					}
					else if (this.iType == TYPE_CLOTH)
					{
						CGame.iMessageString = "盖世太保军服，可伪装成敌人。";
					}
					doRMsg();
					// For the remaining pickups iHP is the inventory index, with the count kept at
					// 9 or below.
					if (CGame.iFlags[this.iHP] < 9)
					{
						CGame.iFlags[this.iHP]++;
					}
				}
				removeMe();
				CGame.playSound(CGame.SOUND_GETITEM, 1, 1);
				break;
			case TYPE_SAVEPOINT: 
			case TYPE_SWITCH: 
				// Leaving the trigger resets the prompt flag, so the question is asked again on
				// the next contact.
				if (!touchSprite(iSprite[0])) {
					iState = 0;
					break;
				}
				if (this.iType == TYPE_SWITCH) 
				{
					// A switch drives the elevator with the same id, and only while that elevator
					// rests at an end stop. The first contact asks the question; later ticks read
					// the answer, where 1 means yes.
					int slot = 1;
					for (; slot <= CGame.iBlockSpriteCount; slot++) 
					{
						CSprite pElevator = CGame.iSpriteSlot[slot];
						if (pElevator.iType != TYPE_ELEVATOR) continue;
						if (pElevator.iHP != this.iHP) continue;

						if (!(pElevator.iY == pElevator.iRangeL || pElevator.iY == pElevator.iRangeR)) break typeSwitch;

						if (this.iState == 0) 
						{
							this.iState = 1;
							CGame.iMessageString = "开关是否按下?";
							CGame.iUpdateMessage = 1;
							CGame.pushState(CGame.GAMESTATE_SEL);
							break typeSwitch;
						}
						if (CGame.iResult == 1)
						{
							// The trip is split into 8 px ticks toward the other stop: stops at
							// 200 and 104 give 96 >> 3 = 12 ticks.
							pElevator.setMotionArg((pElevator.iRangeL - pElevator.iRangeR) >> 3, 0, pElevator.iY == pElevator.iRangeL ? -8 : 8);
						}
						CGame.iResult = -1;
						break typeSwitch;
					}
					// Returning skips the motion step below when no matching elevator exists.
					return;
				}
				// A save point asks only when the player stands aligned to the 24 px grid (x % 24
				// == 0 and y % 24 == 23).
				if (this.iState == 0 && (iSprite[0].iX % 24) == 0	&& (iSprite[0].iY % 24) == 23) 
				{
					this.iState = 1;
					CGame.iMessageString = "是否保存进度?";
					CGame.iUpdateMessage = 1;
					CGame.pushState(CGame.GAMESTATE_SEL);
				} 
				else
				{
					if (CGame.iResult == 1) 
					{
						CGame.pushState(CGame.GAMESTATE_SAVE);
					}
					CGame.iResult = -1;
				}
				break;
			case TYPE_BOMBPLACE: 
			{
				// Once its bomb is set, the site blinks by switching palettes every 2 ticks.
				if ( CGame.iFlags[iHP + CGame.DOOR_OFFSET] != 0){
					if ( (CGame.iGameTime & 0x00000003) < 2 )
					{
						iPal = 192;
					}
					else
					{
						iPal = 22;
					}
					break;
				}
				if (!touchSprite(iSprite[0])) {
					iState = 0;
					break;
				}
				// With a bomb carried, contact asks whether to place it; a yes marks the site,
				// uses one bomb and marks the mission target. Without a bomb only the site's name
				// is shown.
				if (CGame.iFlags[5] > 0) {
					if (iState == 0) {
						iState = 1;
						CGame.iMessageString = "是否设置炸弹?";
						CGame.iUpdateMessage = 1;
						CGame.pushState(CGame.GAMESTATE_SEL);
					}
					else {
						if (CGame.iResult == 1) {
							CGame.iFlags[iHP + CGame.DOOR_OFFSET] = 1;
							CGame.iFlags[5]--;
							CGame.iMessageString = "炸弹已设置。";
							CGame.iUpdateMessage = 1;
							CGame.pushState(CGame.GAMESTATE_MESSAGE);
							coverThisHint(this.iX, this.iY);
						}
						CGame.iResult = -1;
					}
					break;
				}
				CGame.iMessageString = "炸弹设置点";
				CSprite.doRMsg();
				break;
			}
			case TYPE_WINE_USE: 
			case TYPE_CIGARETTE_USE: 
				// A placed item counts its lifetime down, falls 8 px per tick, and at zero clears
				// iSpecItem and returns before the motion step.
				iHP--;
				if (iHP == 0)
				{
					CSprite.iSpecItem = null;
					return;
				}
				if (downAble()) 
				{
					iY += 8;
				}
				break;
		}
		// Queued motion is applied after the type logic, so a motion set this tick already moves
		// the sprite now.
		if (this.iMotionTime > 0) 
		{
			this.iMotionTime--;
			this.iX += this.iMotionDX;
			this.iY += this.iMotionDY;
		}
	}

	final void setMotionArg(int iMotionTime, int iMotionDX, int iMotionDY)
	{
		// Replaces any motion still running rather than adding to it.
		this.iMotionTime = iMotionTime;
		this.iMotionDX = iMotionDX;
		this.iMotionDY = iMotionDY;
	}

	/**
	 * Choose the next animation frame.
	 * Each animation is a byte array holding the image indices
	 * of its frames, relative to iImageOffset.
	 */
	public final void nextFrame()
	{
		if (this.iFrames == null) 
		{
			return;
		}
		this.iCurrentFrame++;
		// Animations loop: after the last frame the index wraps to 0.
		if (this.iCurrentFrame >= this.iFrames.length) 
		{
			this.iCurrentFrame = 0;
		}
		this.iRealFrame = (byte) (this.iImageOffset + this.iFrames[this.iCurrentFrame]);
		this.iWidth = iImageInfo[this.iRealFrame * 6 + 2];
		this.iHeight = iImageInfo[this.iRealFrame * 6 + 3];
		this.getRect();

		if (this.iFrames == MOTION_DSP || this.iFrames == MOTION_USP) 
		{
			this.iDelayUpdateFrame = 2;
		}
	}

	/** Paint the current frame. */
	public final void paint(DirectGraphics dg) 
	{
		// The drawing uses the drawn size from bytes 0 and 1, not the movement size kept in iWidth
		// and iHeight.
		final byte iWidth    = iImageInfo[this.iRealFrame * 6];
		final byte iHeight	 = iImageInfo[this.iRealFrame * 6 + 1];
		final byte iOffsetX  = iImageInfo[this.iRealFrame * 6 + 4];
		final byte iOffsetY  = iImageInfo[this.iRealFrame * 6 + 5];
		

		final int absx = this.iX - CGame.iMapX;
		final int absy = (this.iY - CGame.iMapY) + 41;
		// Off-screen sprites are skipped and flagged. bInScreen is also read by feelPlayer and
		// sawPlayer, so an enemy's senses depend on it having been painted.
		if ( ( (absx + iWidth) < 0 ) 
			 || absx >= 176 
			 || absy < 16 
			 || (absy - this.iHeight) >= 184
		) 
		{
			this.bInScreen = false;
			return;
		}
		this.bInScreen = true;
		final int iImageOffset = CSprite.iImageInfoOffset[this.iRealFrame];
		final short[] iPixelsBuffer = CGame.iPixelsBuffer;
		// Palette 255 uses pixel values as direct palette indices; other palettes shift them by
		// iPal. Value 0 writes a transparent pixel.
		if ( this.iPal == 255 ) 
		{
			int j = iWidth * iHeight - 1;
			for ( ; j >= 0; j--) 
			{
				final int value = CSprite.iImageBuffer[iImageOffset + j] & 0x000000FF;
				if (value > 0) 
				{
					iPixelsBuffer[j] = CSprite.iPalette[value];
				} 
				else
				{
					iPixelsBuffer[j] = 0;
				}
			}
		} 
		else 
		{
			int j = iWidth * iHeight - 1;
			for (; j >= 0; j--) 
			{
				final int value = CSprite.iImageBuffer[iImageOffset + j] & 0x000000FF;
				if (value > 0) 
				{
					iPixelsBuffer[j] = CSprite.iPalette[this.iPal + value];
				}
				else
				{
					iPixelsBuffer[j] = 0;
				}
			}
		}
		// Pixels are written row by row with stride iWidth; left-facing sprites are mirrored by
		// the flip flag.
		dg.drawPixels(
					  iPixelsBuffer, 
					  true,
					  0, 
					  iWidth, 
					  absx + iOffsetX, 
					  absy + iOffsetY, 
					  iWidth, 
					  iHeight, 
					  this.iDirection == 0 ? 0 : DirectGraphics.FLIP_HORIZONTAL, 
					  DirectGraphics.TYPE_USHORT_4444_ARGB
					  );
		
		if (this.iMood > 0) 
		{
			// Mood icons are 12 by 12 blocks of 144 bytes in iImageBuffer after
			// CGame.iMoodImageOff. Mood 3 uses the same icon as mood 2 with palette base 224
			// instead of 192, and mood 4 uses the first icon.
			final short[] iMoodBuffer = new short[12 * 12];
			int iMoodImageOff = CGame.iMoodImageOff;
			int j = 192;
			switch (this.iMood) 
			{
				case 3: j = 224;
				case 2: iMoodImageOff += 144; break;

				case 1: iMoodImageOff += 288; break;

				case 5: iMoodImageOff += 576; break;

				case 6: iMoodImageOff += 432; break;

			}
			for ( int k = 0; k < 12 * 12; k++) 
			{
				final int i = CSprite.iImageBuffer[iMoodImageOff + k] & 0x000000FF;
				if (i > 0)
				{
					iMoodBuffer[k] = CSprite.iPalette[j + i];
				}
			}
			// The icon shifts by 0 to 3 px with the game time, so it sways above the sprite.
			dg.drawPixels(
					iMoodBuffer,
					true,
					0,
					12,
					absx + iOffsetX + (CGame.iGameTime & 0x00000003) + 4,
					absy + iOffsetY - 8,
					12,
					12,
					0,
					DirectGraphics.TYPE_USHORT_4444_ARGB
					);
		}
	}

	/** Removes this sprite from the active sprite slots of the block. */
	final void removeMe()
	{
		// Swaps this sprite with the last live slot and shrinks the count. With 5 live sprites,
		// removing slot 2 moves slot 5's sprite into slot 2, leaves the removed one in slot 5 and
		// sets the count to 4.
		final byte slot = this.iSlot;
		CSprite sprite = CGame.iSpriteSlot[slot];
		CGame.iSpriteSlot[slot] = null;
		CGame.iSpriteSlot[slot] = CGame.iSpriteSlot[CGame.iBlockSpriteCount];
		CGame.iSpriteSlot[CGame.iBlockSpriteCount] = null;
		CGame.iSpriteSlot[CGame.iBlockSpriteCount] = sprite;
		sprite.iSlot = (byte)CGame.iBlockSpriteCount;
		CGame.iSpriteSlot[slot].iSlot = slot;
		CGame.iBlockSpriteCount--;
	}
}
