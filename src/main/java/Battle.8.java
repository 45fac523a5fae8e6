/*
 * Runs a turn-based tile battle over the shared Vector pieces, whose Unit entries are looked up by
 * type, state and side, with state 3 meaning a unit that is being destroyed. endTurn passes
 * control to the next side, resets unit states and, for a side whose cellFlags entry is 0, builds
 * aiQueue with buildUnitOrder. updateState then runs once per tick: it takes units from the queue
 * and calls selectUnit, which scores every reachable tile with scoreMove and stores the best tile
 * in spawnCount/spawnTimer and the chosen victim in attackTarget2. The actionState steps 3, 2, 4,
 * 5 and 7 then animate the move and the attack. runStage sets up the camera, cursor and panel for
 * each mode, and drawSlices, drawFog and drawShade paint screen transitions. Each method body runs
 * only when its static key field equals the matching CheckTable.keys entry; otherwise it returns
 * 0, null or false and does nothing else.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class Battle extends GameState {

	private boolean loaded;
	public static byte stageFlag;
	public int width;
	public int height;
	public int margin;
	public byte stageMode;
	public static int levelIndex;
	public static String[] hintTexts;
	public static String[] itemNames;
	public static short[] levelLimits;
	public String[] helpLabels = {GameState.getString(1), GameState.getString(2), GameState.getString(3), GameState.getString(4), GameState.getString(5), GameState.getString(6)};
	public String[] menuLabels2 = {GameState.getString(18), GameState.getString(19)};
	/**
	 * Row 1 becomes the cursor's frame set when an AI attack is shown.
	 */
	public static final byte[][] spriteFrames;
	/**
	 * Indexed by the terrain byte from terrainAt and added to every move score.
	 */
	public static final byte[] terrainScores;
	public int levelOffset;
	public int moveCount;
	public Sprite cursorSprite;
	public int cursorX2;
	public int cursorY;
	/**
	 * Map cells indexed [x][y]; values at or above levelOffset encode a level in pairs (see
	 * cellLevel).
	 */
	public byte[][] tileLayout;
	public byte state;
	public long startTime;
	public int mode;
	public Unit selectedUnit;
	/**
	 * Reach grid cleared and refilled by computeMoveRange for the selected unit; cells greater
	 * than 0 are candidate tiles for the AI.
	 */
	public byte[][] tileFlags;
	public boolean moving;
	public boolean animating;
	public boolean active;
	public Vector pieces;
	public Vector pathList;
	public int effectCount;
	public long savedTick;
	public byte count2;
	public byte[] heroLevels;
	public byte currentPlayer;
	public short comboCount;
	public Unit[] castles;
	public int[] counters;
	/**
	 * Per-player cursor tile saved by endTurn and restored when that player's cellFlags entry is
	 * 1.
	 */
	public byte[][] cellCoords;
	public byte[] cellFlags;
	public Unit focusUnit;
	public boolean ready;
	public int panelMode;
	public byte[][] cellPairs;
	/**
	 * Only the first obstacleCount rows are read, each as an x,y pair.
	 */
	public byte[][] obstacleCells;
	public Bitmap backImage;
	public boolean choiceMade;
	public int menuLayer;
	public int textOffset;
	public boolean hasDialog;
	public boolean dialogActive;
	public String introText;
	public Unit activeUnit;
	public int scrollSpeed;
	/**
	 * Indexed by unit type; lower values are placed earlier in aiQueue.
	 */
	public static final byte[] unitPriority;
	public byte actionState;
	public int spawnCount;
	public int spawnTimer;
	public Unit attackTarget2;
	public Unit moveTarget;
	/**
	 * Set when the AI's best tile is held by another unit; that unit then acts before the queue
	 * head.
	 */
	public Unit nearestUnit;
	public int animStep;
	public long actionStartMillis;
	public int[] rankings;
	public int obstacleCount;
	public Vector aiQueue;
	public int rank;
	public MenuItem mainItem;
	public int currentLevelId;
	public boolean battleOver;
	private Unit[] battleUnits;
	private boolean alerted;
	private int animLength;

	/**
	 * Each method compares one of these fields with a CheckTable.keys entry and runs its body only
	 * when they are equal.
	 */
	public static int checkKey0=0x4b93;
	public static int checkKey1=0x79c3;
	public static int guard2=0x6e94;
	public static int guard4=0x8624;
	public static int checkKey5=0xd761;
	public static int guard6=0x259d;
	public static int guard7=0x07b9;

	/**
	 * 获取指定坐标处的单位
	 * state: 0 查找非销毁中的单位, 1 查找销毁中的单位
	 * side: -1 不限阵营
	 */
	public final Unit findUnitAt(
		int tileX, int tileY, byte state, byte side) {
		// The scan returns at the first matching non-dying unit on the tile, so when state is 0 a
		// unit of the wrong side makes the result null even if other units share that tile.
		if(guard2==CheckTable.keys[2]){
			for(int i = 0, s = pieces.size(); i < s; i++) {
				Unit temp=(Unit)pieces.elementAt(i);
				int x, y;
				// A unit in state 1 is matched at its destination, not at the tile it is leaving.
				if (temp.state == 1){//移动中使用目标坐标
					x = temp.targetX;
					y = temp.targetY;
				}
				else{
					x = temp.tileX;
					y = temp.tileY;
				}
				if(tileX == x && tileY == y) {
					if(state == 0) {
						if(temp.state != 3) {
							if(side == -1 || temp.side == side)
								return temp;
							else
								return null;
						}
					}
					else if(state == 1) {
						if(temp.state == 3)
							return temp;
					}
				}
			}
		}
		
		return null;

	}

	public final byte terrainAt(int tileX, int tileY) {//返回地图数据
		if(checkKey1==CheckTable.keys[1]){
			// Values above 89 are moved down by 10 before the levelTable row moveCount is indexed;
			// for example 95 reads column 85.
			if(tileLayout[tileX][tileY] > 89)//地图数据修正
				return levelTable[moveCount][tileLayout[tileX][tileY] - 10];
			return levelTable[moveCount][tileLayout[tileX][tileY]];
		}
		
		return 0;
		
	}

	private void startTurn() {//开始新回合
		// Called when aiQueue runs empty; it sets state 8 and records the current tick in
		// savedTick.
		if(guard7==CheckTable.keys[7]){
			effectCount = 0;
			state = 8;
			savedTick = startTime;
		}
		
	}

	private void endTurn() {//结束回合
		if(guard2==CheckTable.keys[2]){
			// Saves the outgoing player's cursor before currentPlayer changes.
			cellCoords[currentPlayer][0] = (byte) cursorX2;
			cellCoords[currentPlayer][1] = (byte) cursorY;
			// Wraps around count2 sides; with count2 = 2, player 1 passes to player 0.
			currentPlayer = (byte) ((currentPlayer+1) % count2);//切换到下一方
			if(cellFlags[currentPlayer] == 1)
				comboCount++;
			
			//重新配置单位状态
			for(int i = pieces.size() - 1; i >= 0; i--) {
				Unit temp=(Unit)pieces.elementAt(i);
				
				// Dying units use drawOffsetX as a countdown of turns and are removed when it
				// reaches 0; type 9 is never counted down.
				if(temp.state == 3) {//销毁处理中的单位
					if(temp.type != 9) {
						--temp.drawOffsetX;
						if(temp.drawOffsetX <= 0)
							temp.remove();
					}
				}
				else {
					temp.state = 0;
					// A unit with flag bit 0 whose drawOffsetY equals the new player gets stage 1;
					// if it also belongs to that side, the setStage(2) call comes after it.
					if((temp.flags & 0x1) != 0 && temp.drawOffsetY == currentPlayer)
						temp.setStage(1);
					if(temp.side == currentPlayer)
						temp.setStage(2);
				}
			}

			for(int i = 0; i < cellPairs.length; i++)
				rankings[i] = 0;
			if(cellFlags[currentPlayer] == 1)
				selectTile(cellCoords[currentPlayer][0], cellCoords[currentPlayer][1]);//回到上回合位置

			ready = true;
			if(cellFlags[currentPlayer] == 0)
				buildUnitOrder();
			else
				Unit.moveSpeed = Unit.baseSpeed;

			//这一方无可行动单位时直接结束回合
			if(countUnits(-1, 0, currentPlayer) <= 0 && countBlockedCells(currentPlayer) == 0){
				endTurn();
			}
		}
		
	}

	private int tileValueAt(int tileX, int tileY) {
		if(guard6==CheckTable.keys[6]){
			return cellLevel(tileX, tileY, tileLayout);
		}
		
		return 0;
		
	}

	private int cellLevel(int tileX, int tileY, byte[][] fortress) {
		if(guard6==CheckTable.keys[6]){
			// Two consecutive codes share one level; with levelOffset 40, a cell of 45 gives
			// (45-40)/2 = 2, and anything below the offset gives -1.
			if(fortress[tileX][tileY] >= levelOffset)
				return (fortress[tileX][tileY] - levelOffset) / 2;
			return -1;
		}
		
		return 0;
		
	}

	//按行(或列)切片绘制图片, 每片按正弦波水平偏移
	public static void drawSlices(Graphics g, int stage, int steps, int cameraShiftX, Bitmap back, int imgX, int imgY, int param)
	{
		// With cameraShiftX 0 the image is cut into 1-pixel rows; otherwise it is cut into
		// columns, with width and height swapped.
		if(checkKey1==CheckTable.keys[1]){
			int width;
			int height;
			if (cameraShiftX == 0)
			{
				width = back.width;
				height = back.height;
			}
			else
			{
				width = back.height;
				height = back.width;
			}
			int midX = width / 2;
			int rows = height;
			// As stage goes from 0 to steps, the visible slice grows to full width while the wave
			// shrinks from width/4 to 0; with width 100, steps 10 and stage 5 this gives sliceW
			// 50, amplitude 12 and a start angle of 180.
			int sliceW = width * stage / steps;
			int amplitude = width * (steps - stage) / (steps * 4);
			int angle = 360 * stage / steps;
			// param full sine periods are spread across all rows.
			int angleStep = 360 * param / rows;

			for (int i = 0; i < rows; i++)
			{
				// The product is shifted right by 10, which divides it by 1024.
				int shift = amplitude * GameState.sin(angle) >> 10;
				if (cameraShiftX == 0)
				{
					g.setClip(imgX + midX - (sliceW >> 1) + shift, imgY + i, sliceW, 1);
					// The whole image is redrawn for each slice, and the one-line clip limits it
					// to that row.
					back.draw(g, imgX + shift, imgY);
				}
				else
				{
					g.setClip(imgX + i, imgY + midX - sliceW / 2 + shift, 1, sliceW);
					back.draw(g, imgX, imgY + shift);
				}
				angle += angleStep;
			}
		}
	}

	private boolean matchesTile(int tileX, int tileY, int state) {
		if(guard4==CheckTable.keys[4]){
			// state is a player index here; the cell's level is compared with that player's
			// heroLevels entry.
			return tileValueAt(tileX, tileY) == heroLevels[state];
		}
		
		return false;
	}

	/**
	@param state
	指定检索的玩家
	*/
	private int countBlockedCells(int state) {
		if(guard2==CheckTable.keys[2]){
			int count = 0;
			for(int i = 0; i < obstacleCount; i++)
				if(matchesTile(obstacleCells[i][0], obstacleCells[i][1], state))
					++count;

			return count;
		}
		
		return 0;
		
	}

	//统计单位数量, 参数为 -1 表示不限
	private int countUnits(int type, int state, byte side) {
		if(checkKey0==CheckTable.keys[0]){
			int count = 0;
			for(int i = 0, s = pieces.size(); i < s; i++) {
				Unit temp=(Unit)pieces.elementAt(i);
				if((type == -1 || temp.type == type))
					if((state == -1 && temp.state != 3) || state ==temp.state)
						if(side == -1 || temp.side == side)
							count++;
			}

			return count;
		}
		
		return 0;
		
	}

	//查询单位数组
	private Unit[] findUnits(int type, int state, byte side) {
		if(checkKey5==CheckTable.keys[5]){
			Vector findToArray = new Vector();
			for(int i = 0, s = pieces.size(); i < s; i++) {
				Unit temp=(Unit)pieces.elementAt(i);
				if((type == -1 || temp.type == type))
					if((state == -1 && temp.state != 3) || state == temp.state)
						if(side == -1 || temp.side == side)
							if(temp.nameIndex > 0)
								findToArray.addElement(temp);
			}

			Unit[] result = new Unit[findToArray.size()];
			findToArray.copyInto(result);
			return result;
		}
		
		return null;
		
	}

	/**查询单位数组 有坐标*/
	private Unit[] findTargets(int type, int state, byte side) {
		if(guard6==CheckTable.keys[6]){
			Vector findToArray = new Vector();
			for(int i = 0, s = pieces.size(); i < s; i++) {
				Unit temp=(Unit)pieces.elementAt(i);
				if((type == -1 || temp.type == type))
					if((state == -1 && temp.state != 3) || state == temp.state)
						if(side == -1 || temp.side == side)
							if(temp.tileY > -1)
								findToArray.addElement(temp);
			}

			Unit[] result = new Unit[findToArray.size()];
			findToArray.copyInto(result);
			return result;
		}
		
		return null;
		
	}

	private void drawFog(Graphics g, int stage, int times) {
		if(guard7==CheckTable.keys[7]){

			int ix, iy;
			// The grid is made of 16-pixel cells, animLength rows high and 8 columns wide,
			// starting at column times.
			for(iy = 0; iy < animLength; iy++)
			{
				int w = 16;
				for(ix = 0; ix < 8; ix++)
				{
					
					g.setColor(0);
					
					// In stage 0 the black squares shrink by 2 per column (16, 14, ... 2), and
					// everything left of column times is filled; other stages fill the leftover
					// L-shaped strips and everything right of column 7+times.
					if(stage == 0)
						g.fillRect((ix + times) * 16, iy * 16, w, w);
					else
					{
						g.fillRect((ix + times) * 16 + w, iy * 16, 16 - w, 16);
						
						g.fillRect((ix + times) * 16, iy * 16 + w, 16, 16 - w);
			
						g.fillRect((7 + times) * 16, iy * 16, screenWidth - (7 + times) * 16, 16);
					}
					w -= 2;
					if (w <= 0)
						w = 0;
				}
			
				if (stage == 0)
					g.fillRect(0, iy * 16, times * 16, 16);

			}

		}
		
	}

	private static void drawShade(Graphics g, int crop, int baseX, int range, int timeMode, int modeMask, int modeMaskX, int modeMaskY, int screenWidth, int screenHeight) {
		if(checkKey0==CheckTable.keys[0]){

			int i, width, cut1, cut2;

			// The effect uses eight bands, each one eighth of the screen wide plus one pixel.
			width = (screenWidth >> 3) + 1;
			cut1 = range - 7;
			for(i = 0; i < 8; i++)
			{
				int baseSub = baseX - i;
				int alpha;

				if (baseSub  < 0)
					baseSub = 0;

				// Each band's fill ramps with baseX minus its index over range-7 steps; with range
				// 17 and baseX 5, band 0 gets 5*width/10, which is half the band.
				if (baseSub >= cut1)
					alpha = width;
				else
					alpha = baseSub * width / cut1;

				// In timeMode 1 the fill sits at the right end of the band and its alpha is
				// inverted.
				if (timeMode == 1)
				{
					cut2 = i * width + alpha;
					alpha = width - alpha;
				}
				else
				{
					cut2 = i * width;
				}
				// The band's opacity is scaled to 0..255 and placed in the top byte of the crop
				// colour.
				Screen.setAlpha(g, (alpha  * 255 / width) << 24 | crop);

				if (modeMask == 0)
					g.fillRect(modeMaskX + cut2, modeMaskY, alpha, screenHeight);
				else
				{
					g.fillRect(modeMaskX + cut2, modeMaskY, alpha, screenHeight);
					// A non-zero modeMask also draws matching horizontal bands.
					g.fillRect(modeMaskX, modeMaskY + cut2, screenWidth, alpha);
				}
			}
			
		}
		
	}

	/**AI 单位行动顺序
	*/
	private void buildUnitOrder() {
		if(guard2==CheckTable.keys[2]){

			//按优先级和生命值排序
			Unit[] ai = findTargets(-1, 0, currentPlayer);
			aiQueue = new Vector(ai.length);
			for(int i = 0; i < ai.length; i++) {
				int j;
				for(j = 0; j < i; j++) {
					//插入比较
					Unit unit=(Unit)aiQueue.elementAt(j);
					byte r1 = unitPriority[unit.type];
					byte r2 = unitPriority[ai[i].type];
					// This is an insertion sort: lower priority goes first, and on equal priority
					// lower health goes first; because a unit is inserted only before a strictly
					// worse entry, equal units keep their scan order.
					if(r2 < r1
					 || (r2 == r1 && ai[i].health < unit.health)) {
						aiQueue.insertElementAt(ai[i], j);
						break;
					}
				}

				if(j == i)//找不到插入位置
					aiQueue.addElement(ai[i]);

			}

			// AI turns move units at spriteHeight speed; human turns use baseSpeed, which endTurn
			// sets.
			Unit.moveSpeed = Unit.spriteHeight;
			animStep = 0;
			actionState = 0;
		}
		
	}

	private void updateState()
	 throws Exception {
		if(checkKey0==CheckTable.keys[0]){
			// With no target the acting unit is ended through kill() and control returns to state
			// 0; otherwise its attack area is marked and the cursor jumps to the target.
			if(actionState == 4) {
				if(attackTarget2 == null && moveTarget == null) {
					state = 0;
					selectedUnit.kill();
					selectedUnit = null;
					actionState = 0;
				}
				else {
					actionState = 5;
					selectedUnit.markAttackArea(tileFlags, selectedUnit.tileX, selectedUnit.tileY);
					animating = true;
					moving = true;
					actionStartMillis = startTime;
					if(attackTarget2 != null) {
						cursorSprite.setFrames(spriteFrames[1]);
						selectTile(attackTarget2.tileX, attackTarget2.tileY);
					}
					else
						if(moveTarget != null)
							selectTile(moveTarget.tileX, moveTarget.tileY);
				}
				
				active = true;
				return;
			}
			else if(actionState == 5) {
				// The attack or move-only result is resolved only 500 ms after the cursor was
				// shown.
				if(startTime - actionStartMillis >= 500L) {
					if(attackTarget2 != null) {
						onPieceTouched(selectedUnit, attackTarget2);
					}
					else
						if(moveTarget != null) {
							showCornerSparks(moveTarget, currentPlayer);
							moveTarget = null;
							actionState = 7;
							selectedUnit.kill();
						}

					moving = false;
					animating = false;
					return;
				}
			}
			else if(actionState == 7) {
				if(focusUnit == null) {
					actionState = 0;
					state = 0;
					return;
				}
			}
			else if(actionState == 6) {//等待 1 秒
				if(startTime - actionStartMillis >= 1000L) {
					attackTarget2 = null;
					actionState = 0;
					state = 0;
					return;
				}
			}
			else {
				// actionState 2 waits for the move started in step 3; this method does not change
				// it further.
				if(actionState == 2)
					return;
				else if(actionState == 3) {
					if(animStep == 0) {//等待镜头到达单位处
						// The +12 offsets aim at the unit's centre inside its 24-pixel tile;
						// actionStartMillis is refreshed on every tick, so the 100 ms delay counts
						// from the camera's arrival.
						if(isCameraAt(selectedUnit.pixelX + 12, selectedUnit.pixelY + 12)) {
							animStep = 1;
						}

						actionStartMillis = startTime;
						return;
					}
					else if(animStep == 1) {
						if(startTime - actionStartMillis >= 100L) {
							moving = true;
							animating = false;
							animStep = 2;
							state = 1;
							actionStartMillis = startTime;
							return;
						}
					}
					else if(animStep == 2) {
						if(startTime - actionStartMillis >= 200L) {
							cursorX2 = spawnCount;
							cursorY = spawnTimer;
							// Tiles are 24 pixels, so the cursor is placed on the chosen tile and
							// a path is computed so it can be drawn for 200 ms before the move
							// starts.
							cursorSprite.setPosition(spawnCount * 24, spawnTimer * 24);
							pathList = selectedUnit.findPath(selectedUnit.tileX, selectedUnit.tileY, cursorX2, cursorY);
							animStep = 3;
							actionStartMillis = startTime;
							return;
						}
					}
					else if(animStep == 3) {
						if(startTime - actionStartMillis >= 200L) {
							pathList = null;
							selectedUnit.moveTo(spawnCount, spawnTimer, true);
							actionState = 2;
							animStep = 0;
							state = 2;
							return;
						}
					}
					return;
				}

				//NPC计算
				if(aiQueue.size() == 0) {
					aiQueue = null;
					startTurn();
				}
				else {
					Unit temp=null;
					if(nearestUnit != null)
						temp = nearestUnit;
					else
						temp = (Unit)aiQueue.elementAt(0);

					alerted = false;
					// side-0 units on the map are cached for scoreMove and for the alert check in
					// selectUnit.
					battleUnits = findTargets(-1, -1, (byte) 0);
					if(!loaded)
						selectUnit(temp);
					
					// A unit is taken off the queue only when it acted as the queue head; a
					// redirected unit stays queued and acts later.
					if(nearestUnit == null)
						aiQueue.removeElement(temp);
				}
			}
		}

		
	}

	private void selectUnit(Unit unit) {//选定单位
		if(checkKey1==CheckTable.keys[1]){

			selectedUnit = unit;
			active = true;
			// The grid must be cleared first, or reach marks left by the previous unit would be
			// scored too.
			fillGrid(tileFlags, 0);//清空地图信息
			selectedUnit.computeMoveRange(tileFlags);
			moving = false;
			
			Unit[] units;
			units = findTargets(-1, -1, (byte) 0);
			if(units.length > 0) {
				for(int i = 0; i < units.length; i++) {
					// alerted is set when any side-0 unit gets more than one result from its own
					// findTargets(x, y, 1, 5, 0).
					if(!alerted && units[i].tileY >= 0) {
						int count = units[i].findTargets(units[i].tileX, units[i].tileY, 1, 5,(byte) 0).length;
						if(count > 1) {
							alerted = true;
						}
					}
				}
			}

			//为每个可到达的格子评分, 选出最佳目标
			int r, final_r = -10000;
			int n=tileFlags.length;
			for(int i = 0,m,k, j; i <n; i++) {
				m=tileFlags[i].length;
				for(j = 0; j < m; j++) {
					if(tileFlags[i][j] > 0) {
						Unit temp=null;
						temp=findUnitAt(i, j, (byte)0,(byte) -1);
						// A tile is usable if it is empty, holds the unit itself, or, when no
						// redirect is pending, holds an idle unit of the same side.
						if(temp == null || temp == unit || (nearestUnit == null && temp.side == unit.side && temp.state == 0)) {
							if(!Unit.isBlocked() || temp == unit) {
								Unit []target;
								target= unit.findTargets(i, j, (byte) 0);
								for(k = 0; k < target.length; k++) {
									r = scoreMove(unit, i, j, target[k]);//评分
									if(r > final_r) {
										moveTarget = null;
										attackTarget2 = target[k];
										final_r = r;
										spawnCount = i;
										spawnTimer = j;
									}
								}
							}

							r = scoreMove(unit, i, j, null);
							if(r > final_r) {
								attackTarget2 = null;
								moveTarget = null;
								final_r = r;
								spawnCount = i;
								spawnTimer = j;
							}
						}
					}
				}
			}

			nearestUnit = null;

			Unit temp2;
			// If the winning tile is held by another unit, that unit becomes nearestUnit and is
			// selected on the next pass; otherwise step 3 of updateState begins.
			temp2=findUnitAt(spawnCount, spawnTimer, (byte)0,(byte) -1);
		
			if(temp2!= null && temp2 != unit) {
				nearestUnit = temp2;
				actionState = 0;
			}
			else {
				selectTile(unit.tileX, unit.tileY);
				activeUnit = unit;
				actionState = 3;
			}

		}

		
	}

	/**移动评分
	@param unit 行动单位
	@param target 攻击目标, null 表示只移动
	*/
	private int scoreMove(Unit unit, int tileX, int tileY, Unit target) {
		if(checkKey1==CheckTable.keys[1]){

			int score = 0;
			if(target != null) {
				// Without retaliation the expected damage counts double; otherwise it counts 1.5
				// times, minus the damage taken back. For example, 40 damage gives 80, or 60 - 30
				// when 30 comes back.
				if(!target.canAttackAt(tileX, tileY))
					score += unit.estimateDamage(tileX, tileY, target) * 2;
				else {
					score += unit.estimateDamage(tileX, tileY, target) * 3 / 2
						- target.estimateDamage(tileX,tileY,unit);
				}

				// A flat bonus, 180 for type 0xd and 120 for other types, lets most attacks
				// outscore move-only options.
				if(target.type == 0xd)
					score += 180;
				else
					score += 120;
			}
			else if(unit.health > 30) {

				if(tileX == unit.tileX && tileY == unit.tileY)
					score += alerted ? 15 : 0;
				if(alerted)
				{
					for(int i = 0; i < battleUnits.length; i++) {
						int len;
						len = Math.abs(tileX - battleUnits[i].tileX) + Math.abs(tileY - battleUnits[i].tileY);
						// Each side-0 unit closer than 11 tiles adds 10 minus the distance; at
						// distance 4 it adds 6.
						if(len < 0xb) {
							score -= len;
							score += 0xa;
						}
					}

				}
				else if(battleUnits.length > 0)
				{
					// When not alerted, the score rises by 80 minus the distance to the first
					// side-0 unit.
					score -= Math.abs(tileX - battleUnits[0].tileX) + Math.abs(tileY - battleUnits[0].tileY);
					score += 80;
				}
			}
		
			score += terrainScores[terrainAt(tileX, tileY)];//地形加分

			// A unit below 30 health gains 20 per move point of distance from its tile; with
			// movePoints 5, moving 4 tiles adds 20*4/4 = 20. Exactly 30 health gets neither this
			// bonus nor the move-only terms above.
			if(unit.health < 30)
				score += 20 * (Math.abs(tileX - unit.tileX) + Math.abs(tileY - unit.tileY)) / (Unit.movePoints[unit.type] - 1);

			return score;
		}
		
		return 0;
		
	}

	private void setScore(int r) {
		if(guard6==CheckTable.keys[6]){
			rank = r;
			battleOver = true;
		}
		
	}

	/** 标题文字 */
	private MenuItem createLabel(String text, byte labelMode, byte offset) {
		if(guard4==CheckTable.keys[4]){

			MenuItem item = new MenuItem((byte) 7, 12);
			// The text height is three times Screen.centerX; an offset above 1 puts the label that
			// far above the middle, and any other offset puts it at the bottom.
			int textH = Screen.centerX * 3;
			item.showText(text, screenWidth, textH, labelMode);
			int top;
			if(offset > 1)
				top = (height >> 1) - textH;
			else
				top = height  - textH;//bottom

			// offset 2 and 3 become side 1 and -1 with layoutMode 1; offsets 0 and 1 are used as
			// the side directly.
			if(offset == 2) {
				offset = 1;
				item.layoutMode = 1;
			}
			else if(offset == 3) {
				offset = -1;
				item.layoutMode = 1;
			}
			item.side = (byte) offset;
			item.setPosition(0, top, 0);
			GameState.menus.addItem(item);
			return item;
		}
		
		return null;
		
	}

	private MenuItem createButton(String title, String message, int color, int duration) {
		if(checkKey1==CheckTable.keys[1]){
			// -1 is passed as the width for the wrapped text.
			return createButtonFull(title, message, color, -1, duration);
		}
		
		return null;
		
	}

	private MenuItem createButtonFull(String title, String message, int color, int width, int duration) {
		if(guard4==CheckTable.keys[4]){

			MenuItem item = new MenuItem((byte) 10, 12);
			item.setWrappedText(title, message, screenWidth, width);
			// The y position is color/2, so runStage's screenHeight argument centres the item
			// vertically.
			item.setPosition(Screen.centerX, color / 2, 3);
			item.overlay = this;
			
			// A duration below -10 starts the item shifted by its own width and uses the absolute
			// value as its timer; for example -3000 gives a timer of 3000.
			if(duration < -10) {
				item.shakeX += item.width;
				item.timer = -duration;
			}
			else
				item.timer = duration;

			return item;
		}
		
		return null;
		
	}

	private void runStage()
	 throws Exception {
		if(guard4==CheckTable.keys[4]){
			// stageMode 0 shows the intro text as a centred dialog shifted left by its width;
			// every mode branch below then clears dialogActive again.
			if(stageMode == 0) {
				menuLayer = 0;
				choiceMade = false;
				mainItem =
					createButton(null, introText, screenHeight, 2000);
				mainItem.setPosition(Screen.centerX, Screen.centerY, 3);
				mainItem.shakeX -= mainItem.width;
				mainItem.showMenuIcons=true;
				dialogActive = true;
				hasDialog = true;
				textOffset = -7;
			}

			// Each mode from 0 to 10 hides the cursor, resets currentLevelId and returns; the
			// modes differ only in panelMode, speeds and how the camera and cursor reach
			// castles[0]. Other modes change nothing after the intro.
			if(mode == 0) {
				panelMode = 0;
				counters[0] = 0x14;
				Unit.moveSpeed = 4;
				scrollSpeed = 4;
				setCameraToTile(castles[0].tileX, castles[0].tileY);
				selectTile(castles[0].tileX, castles[0].tileY);
				dialogActive = false;
				active = false;// 隐藏光标
				currentLevelId = 0;
				return;
			}

			if(mode == 1) {
				panelMode = 1;
				scrollSpeed = 0xc;
				dialogActive = false;
				active = false;// 隐藏光标
				currentLevelId = 0;
				return;
			}

			if(mode == 2) {
				panelMode = 0;
				dialogActive = false;
				active = false;// 隐藏光标
				currentLevelId = 0;
				return;
			}

			if(mode == 3) {
				panelMode = 1;
				setCameraToTile(castles[0].tileX, castles[0].tileY);
				dialogActive = false;
				active = false;// 隐藏光标
				currentLevelId = 0;
				return;
			}

			if(mode == 4) {
				panelMode = 1;
				Unit.moveSpeed = 4;
				setCameraToTile(castles[0].tileX, castles[0].tileY);
				dialogActive = false;
				active = false;// 隐藏光标
				currentLevelId = 0;
				return;
			}

			if(mode == 5) {
				panelMode = 1;
				Unit.moveSpeed = 4;
				setCameraToTile(castles[0].tileX, castles[0].tileY);
				dialogActive = false;
				active = false;// 隐藏光标
				currentLevelId = 0;
				return;
			}


			if(mode == 6) {
				dialogActive = false;
				active = false;// 隐藏光标
				setCameraToTile(castles[0].tileX, castles[0].tileY);
				currentLevelId = 0;
				return;
			}

			if(mode == 7) {
				dialogActive = false;
				pointAt(castles[0].tileX, castles[0].tileY);
				setCameraToTile(castles[0].tileX, castles[0].tileY);
				active = false;// 隐藏光标
				currentLevelId = 0;
				return;
			}


			if(mode == 8) {
				dialogActive = false;
				selectTile(castles[0].tileX, castles[0].tileY);
				pointAt(castles[0].tileX, castles[0].tileY);
				active = false;// 隐藏光标
				currentLevelId = 0;
				return;
			}

			if(mode == 9) {
				dialogActive = false;
				selectTile(castles[0].tileX, castles[0].tileY);
				pointAt(castles[0].tileX, castles[0].tileY);
				active = false;// 隐藏光标
				currentLevelId = 0;
				return;
			}

			if(mode == 10) {
				dialogActive = false;
				selectTile(castles[0].tileX, castles[0].tileY);
				pointAt(castles[0].tileX, castles[0].tileY);
				active = false;// 隐藏光标
				currentLevelId = 0;
				return;
			}

		}
		
	}
}
