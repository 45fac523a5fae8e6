/*
 * Models one battle piece: its per-type stats, combat numbers, movement planning and
 * frame-by-frame walking and drawing, all going through the shared static world set by loadConfig.
 * loadConfig must run before create, because the constructor reads world and setLevel reads the
 * type tables. attack combines a damage roll, categoryModifier, the target's armor and getDefense,
 * then scales the result by the attacker's health. For movement, computeMoveRange flood-fills the
 * remaining move points into a grid, and markAttackRange adds cells marked 127 around it. planPath
 * builds path, and each call to update steps the pixel position along it by moveSpeed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit extends Sprite {
    public static byte spriteHeight = 12;
    public static byte baseSpeed = 6;
    /**
     * Pixels moved per update on one axis. Arrival at a cell is tested by exact equality with
     * tile*24, so with the default 6 a tile takes four updates.
     */
    public static byte moveSpeed;
    /**
     * Shared battle used for sprites, the piece list, terrain, unit lookup and time. It is set by
     * loadConfig and must be set before any Unit is constructed.
     */
    public static Battle world;
    public String name;
    public short level;
    public int experience;
    /**
     * Cells as short[]{x, y}; element 0 is the tile the unit started from.
     */
    public Vector path;
    /**
     * Index into path of the cell being walked to; planPath starts it at 1 to skip the start cell.
     */
    public short pathIndex;
    public long lastFrameTime;
    public byte type;
    public byte side;
    public short tileX;
    public short tileY;
    public int targetX;
    public int targetY;
    public int minDamage;
    public int maxDamage;
    public int armor;
    public int health;
    public int mobility;
    /**
     * 0 idle animation, 1 walking the path, 2 action ended (drawn with frame 5), 3 hides the
     * health label, 4 neither drawn nor able to attack.
     */
    public byte state;
    /**
     * Also the frame index: while walking 0 is down, 1 up, 2 right and 3 left.
     */
    public byte direction;
    public byte[] itemCounts;
    public byte category;
    public byte[] categories;
    /**
     * Bit 1 costs 10 attack and 10 defense; bit 2 adds 10 attack. applyModifiers turns them into
     * the bonus fields.
     */
    public byte flags;
    public short rangeBonus;
    public short attackBonus;
    public short defenseBonus;
    public boolean flashing;
    public boolean flashVisible = true;
    public int flashDuration;
    public long flashStart;
    public byte deathCountdown;
    public byte flagExpiryPlayer;
    public int effectTimer;
    /**
     * While walking, this unit is sent straight to the walker's tile each time the walker sits
     * exactly on a tile boundary, so it trails one cell behind.
     */
    public Unit escort;
    /**
     * Slot in world.pieceGrid[side]; create assigns it only for type 13.
     */
    public int slotIndex;
    public int spare;
    public int nameIndex;

    /**
     * Per-type tables indexed 0..14; loadConfig replaces these arrays.
     */
    public static byte[] movePoints = new byte[15];
    public static byte[][] damageRanges = new byte[15][2];
    public static byte[] armorTable = new byte[15];
    public static byte[] maxRange = new byte[15];
    public static byte[] minRange = new byte[15];
    public static byte[] mobilityTable = new byte[15];
    public static byte[][] categoryTable;

    /**
     * side is not set here, so the sprite and stats depend on type alone; create fills side and
     * health afterwards.
     */
    private Unit(byte type, byte side, int tx, int ty, boolean add, byte nameIdx) {
        super(world.getSprite(type));
        this.type = type;
        this.state = 0;
        this.itemCounts = new byte[2];
        this.tileX = (short) tx;
        this.tileY = (short) ty;
        this.nameIndex = nameIdx;
        this.setPixelPosition(tx * 24, ty * 24);
        // Fills damage, armor, category and name for level 0, which needs categoryTable and the
        // other tables loaded.
        this.setLevel((byte) 0);

        if (add) {
            world.pieces.addElement(this);
        }
    }

    public final void setLevel(byte level) {
        this.level = level;
        // category takes the first entry of the type's list; for type 4, {0, 3} yields 0.
        this.categories = categoryTable[this.type];
        this.category = this.categories[0];
        // Each level adds 2 to both damage bounds and to armor. For example, type 0 at level 3
        // deals 51..56 with armor 14.
        this.minDamage = damageRanges[this.type][0] + level * 2;
        this.maxDamage = damageRanges[this.type][1] + level * 2;
        this.armor = armorTable[this.type] + level * 2;

        // A non-negative nameIndex picks a personal name; otherwise the name comes from the type's
        // entry in the same array.
        if (this.nameIndex > -1) {
            this.name = Battle.unitNames[this.nameIndex];
        } else {
            this.name = Battle.unitNames[this.type];
        }

        this.mobility = mobilityTable[this.type];
    }

    public final void startFlash(int duration) {
        this.flashing = true;
        // Measured against world.stateTime; update clears flashing once duration has passed since
        // this moment.
        this.flashStart = world.stateTime;
        this.flashDuration = duration;
    }

    public static Unit create(byte type, byte side, int tx, int ty, byte nameIdx) {
        return create(type, side, tx, ty, true, nameIdx);
    }

    private static Unit create(byte type, byte side, int tx, int ty, boolean add, byte nameIdx) {
        Unit unit = new Unit(type, side, tx, ty, add, nameIdx);
        unit.type = type;
        unit.side = side;
        unit.health = 100;

        // Type 13 units also take the next free slot in their side's pieceGrid row, and that
        // side's count grows by one.
        if (type == 13) {
            unit.slotIndex = world.unitCounts[side];
            world.pieceGrid[side][unit.slotIndex] = unit;
            world.unitCounts[side]++;
        }

        return unit;
    }

    public final void remove() {
        world.pieces.removeElement(this);
    }

    public final int attackModifier(Unit other) {
        return this.categoryModifier(other);
    }

    // Category advantages: a favoured matchup gains 15, an unfavoured one loses 15.
    private int categoryModifier(Unit other) {
        // Starts from attackBonus, so applyModifiers must have run for the flags to count.
        // Categories form a cycle, 0 over 1, 1 over 3, 3 over 6 and 6 over 0; categories 2, 4 and
        // 5 get no change.
        int mod = this.attackBonus;

        switch (this.category) {
            case 0:
                if (other.category == 1) {
                    mod += 15;
                } else if (other.category == 6) {
                    mod -= 15;
                }
                break;
            case 1:
                if (other.category == 3) {
                    mod += 15;
                } else if (other.category == 0) {
                    mod -= 15;
                }
                break;
            case 3:
                if (other.category == 6) {
                    mod += 15;
                } else if (other.category == 1) {
                    mod -= 15;
                }
                break;
            case 6:
                if (other.category == 0) {
                    mod += 15;
                } else if (other.category == 3) {
                    mod -= 15;
                }
        }

        // Added on top of any category result, so type 3 against type 7 can reach +30 plus
        // attackBonus.
        if (this.type == 3 && other.type == 7) {
            mod += 15;
        }

        return mod;
    }

    public final int getDefense() {
        return this.terrainDefense(this.tileX, this.tileY);
    }

    private int terrainDefense(int x, int y) {
        byte terrainType = world.terrainAt(x, y);
        // terrainAt's result indexes terrainDefenseBonus directly, so it must stay within that
        // table.
        int defense = this.defenseBonus + Battle.terrainDefenseBonus[terrainType];
        return defense;
    }

    public final int attack(Unit other) {
        int damage;
        // Raw damage is the roll plus modifier minus target armor and terrain defense, scaled by
        // attacker health, then clamped to 0..other.health. For example, a roll of 48 with +15
        // against armor 8 and defense 5 gives 50, or 40 at health 80.
        if ((damage = (Screen.random(this.minDamage, this.maxDamage) + this.attackModifier(other) - (other.armor + other.getDefense())) * this.health / 100) < 0) {
            damage = 0;
        } else if (damage > other.health) {
            damage = other.health;
        }

        // Side 0 type 1 heals the target by 50 instead, capped at 100, and returns the amount
        // actually healed: 70 health gives 30, 40 health gives 50.
        if (this.side == 0 && this.type == 1) {
            other.health += 50;

            if (other.health > 100) {
                damage = 100 - (other.health - 50);
                other.health = 100;
            } else {
                damage = 50;
            }
        } else {
            other.health -= damage;
        }

        // Experience grows by the target's power times the returned amount, so healing earns
        // experience as damage does.
        this.experience += other.getPower() * damage;
        return damage;
    }

    private int getPower() {
        return this.minDamage + this.maxDamage + this.armor;
    }

    private int getExperienceNeeded() {
        // Needed experience is power times 200/3. For example, type 0 at level 0 has power 45+50+8
        // = 103 and needs 6866.
        return this.getPower() * 200 / 3;
    }

    public final boolean levelUp() {
        // Levels stop at 9. Each call raises at most one level and keeps the surplus experience
        // for the next check.
        if (this.level < 9) {
            int needed = this.getExperienceNeeded();
            if (this.experience >= needed) {
                this.experience -= needed;
                this.setLevel((byte) (this.level + 1));
                return true;
            }
        }

        return false;
    }

    public final boolean canAttackAt(int x, int y) {
        // Only orthogonally adjacent tiles count, and only for types whose minimum range is 1;
        // maxRange is not consulted.
        if (this.state != 4 && this.health > 0 && Math.abs(this.tileX - x) + Math.abs(this.tileY - y) == 1 && minRange[this.type] == 1) {
            return true;
        }

        return false;
    }

    public final void applyModifiers() {
        // Bonuses are rebuilt from zero, so both flags together give attack 0 and defense -10, and
        // rangeBonus always ends at 0.
        this.rangeBonus = 0;
        this.attackBonus = 0;
        this.defenseBonus = 0;

        if ((this.flags & 1) != 0) {
            this.attackBonus = (short) (this.attackBonus - 10);
            this.defenseBonus = (short) (this.defenseBonus - 10);
        }

        if ((this.flags & 2) != 0) {
            this.attackBonus = (short) (this.attackBonus + 10);
        }
    }

    // Clears the given flag bits (1 or 2) and rebuilds the bonuses from the flags left.
    public final void clearFlags(int bits) {
        this.flags = (byte) (this.flags & ~bits);
        this.applyModifiers();
    }

    public final void setPosition(int x, int y) {
        this.tileX = (short) x;
        this.tileY = (short) y;
        this.pixelX = (short) (x * 24);
        this.pixelY = (short) (y * 24);
    }

    public final int estimateDamage(int x, int y, Unit target) {
        // A score rather than a hit: the unit's own power plus its edge over target plus the
        // defense of tile (x, y), scaled by health.
        return (this.minDamage + this.maxDamage + this.armor + this.categoryModifier(target) + this.terrainDefense(x, y)) * this.health / 100;
    }

    public final void markAttackArea(byte[][] grid, int x, int y) {
        byte minR = minRange[this.type];
        byte maxR = maxRange[this.type];
        // The square of radius maxR around (x, y) is clipped to the map; cells inside it are then
        // filtered by Manhattan distance.
        int minX = x - maxR;
        if (minX < 0) {
            minX = 0;
        }

        int minY = y - maxR;
        if (minY < 0) {
            minY = 0;
        }

        int maxX = x + maxR;
        if (maxX >= world.mapWidth) {
            maxX = world.mapWidth - 1;
        }

        int maxY = y + maxR;
        if (maxY >= world.mapHeight) {
            maxY = world.mapHeight - 1;
        }

        for (int cx = minX; cx <= maxX; cx++) {
            for (int cy = minY; cy <= maxY; cy++) {
                int dist;
                // Only cells holding 0 or less become 127, so cells with move points keep them.
                // For a 2..2 range from (5,5), (7,5) and (6,6) are marked but (6,5) is not.
                if ((dist = Math.abs(cx - x) + Math.abs(cy - y)) >= minR && dist <= maxR && grid[cx][cy] <= 0) {
                    grid[cx][cy] = 127;
                }
            }
        }
    }

    public final void markAttackRange(byte[][] grid) {
        // The grid must start at 0 or below where nothing is reachable, since the flood writes
        // only higher values.
        this.computeMoveRange(grid);

        for (int x = 0; x < world.mapWidth; x++) {
            for (int y = 0; y < world.mapHeight; y++) {
                // Cells already marked 127 are skipped, so attack cells never seed further
                // marking.
                if (grid[x][y] > 0 && grid[x][y] != 127) {
                    this.markAttackArea(grid, x, y);
                }
            }
        }
    }

    public final Unit[] findTargets(int x, int y, byte kind) {
        return this.findTargets(x, y, minRange[this.type], maxRange[this.type], kind);
    }

    public final Unit[] findTargets(int x, int y, int minR, int maxR, byte kind) {
        Vector vector = new Vector();
        int minX = x - maxR;
        if (minX < 0) {
            minX = 0;
        }

        int minY = y - maxR;
        if (minY < 0) {
            minY = 0;
        }

        int maxX = x + maxR;
        if (maxX >= world.mapWidth) {
            maxX = world.mapWidth - 1;
        }

        int maxY = y + maxR;
        if (maxY >= world.mapHeight) {
            maxY = world.mapHeight - 1;
        }

        // Results come out column by column (x outer, y inner), clipped like markAttackArea.
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cy = minY; cy <= maxY; cy++) {
                int dist = Math.abs(cx - x) + Math.abs(cy - y);
                if (dist >= minR && dist <= maxR) {
                    Unit other;
                    if (kind == 0) {
                        // Kind 0 collects enemy units from sides 0 and 1 only; kind 1 collects
                        // whatever findUnitAt returns for layer 1; kind 2 collects injured allies.
                        if ((other = world.findUnitAt(cx, cy, (byte) 0, (byte) -1)) != null && world.sideTeams[other.side] != world.sideTeams[this.side] && other.side < 2) {
                            vector.addElement(other);
                        }
                    } else if (kind == 1) {
                        if ((other = world.findUnitAt(cx, cy, (byte) 1, (byte) -1)) != null) {
                            vector.addElement(other);
                        }
                    } else if (kind == 2 && (other = world.findUnitAt(cx, cy, (byte) 0, (byte) -1)) != null && other.health < 100 && world.sideTeams[other.side] == world.sideTeams[this.side]) {
                        vector.addElement(other);
                    }
                }
            }
        }

        // No match gives an empty array, never null.
        Unit[] units = new Unit[vector.size()];
        vector.copyInto(units);
        return units;
    }

    public final void moveTo(int x, int y, boolean useFind) {
        // moveTo always plans with avoidOccupied false.
        this.planPath(x, y, useFind, false);
    }

    private void planPath(int x, int y, boolean useFind, boolean avoidOccupied) {
        if (useFind) {
            // Here the arguments are passed as (tile, target), so findPath walks back from the
            // target to the unit's own tile. tileFlags must already be filled for this unit.
            this.path = this.findPath(this.tileX, this.tileY, x, y);
        } else {
            if (avoidOccupied && world.findUnitAt(x, y, (byte) 0, (byte) -1) != null) {
                int found = 0;

                for (int sx = x - 1; sx <= x + 1; sx++) {
                    for (int sy = y - 1; sy <= y + 1; sy++) {
                        if ((sx != x || sy != y) && sx == x || sy == y) {
                            if (world.findUnitAt(sx, sy, (byte) 0, (byte) -1) == null) {
                                x = sx;
                                y = sy;
                                found = 1;
                                break;
                            }
                        }
                    }

                    if (found != 0) {
                        break;
                    }
                }
            }

            // Straight path: first along x, then along y.
            this.path = new Vector();
            // The path goes along x first, then y. For example, (2,3) to (4,1) gives
            // (2,3),(3,3),(4,3),(4,2),(4,1).
            short[] start = new short[]{this.tileX, this.tileY};
            this.path.addElement(start);
            short cellX = this.tileX;
            int dx = Math.abs(x - this.tileX);
            if (dx > 0) {
                // Dividing the offset by its absolute value gives a step of +1 or -1.
                int step = (x - this.tileX) / dx;

                for (int i = 0; i < dx; i++) {
                    cellX += step;
                    short[] s = new short[]{cellX, this.tileY};
                    this.path.addElement(s);
                }
            }

            short cellY = this.tileY;
            int dy = Math.abs(y - this.tileY);
            if (dy > 0) {
                int step = (y - this.tileY) / dy;

                for (int i = 0; i < dy; i++) {
                    cellY += step;
                    short[] s = new short[]{cellX, cellY};
                    this.path.addElement(s);
                }
            }
        }

        this.targetX = x;
        this.targetY = y;
        // Index 1 skips the start cell, and state 1 makes update begin walking.
        this.pathIndex = 1;
        this.state = 1;
    }

    // Walks back from (x, y) along the highest remaining move points until the goal is reached.
    public final Vector findPath(int goalX, int goalY, int x, int y) {
        Vector vector = null;
        // Each call moves one cell toward goal by picking the neighbour with the largest
        // tileFlags, so tileFlags must grow toward the goal, as the remaining move points left by
        // floodMoveRange with the goal as start do. Off-map neighbours count as 0.
        short[] cell = new short[]{(short) x, (short) y};
        if (goalX == x && goalY == y) {
            Vector vector2 = new Vector();
            vector2.addElement(cell);
            return vector2;
        } else {
            byte up = 0;
            byte down = 0;
            byte left = 0;
            byte right = 0;
            if (y > 0) {
                up = world.tileFlags[x][y - 1];
            }

            if (y < world.mapHeight - 1) {
                down = world.tileFlags[x][y + 1];
            }

            if (x > 0) {
                left = world.tileFlags[x - 1][y];
            }

            if (x < world.mapWidth - 1) {
                right = world.tileFlags[x + 1][y];
            }

            int max;
            // Ties prefer up, then down, left and right.
            if ((max = Math.max(Math.max(up, down), Math.max(left, right))) == up) {
                vector = this.findPath(goalX, goalY, x, y - 1);
            } else if (max == down) {
                vector = this.findPath(goalX, goalY, x, y + 1);
            } else if (max == left) {
                vector = this.findPath(goalX, goalY, x - 1, y);
            } else if (max == right) {
                vector = this.findPath(goalX, goalY, x + 1, y);
            }

            // The cell is appended after the recursion returns, so the list runs from goal to the
            // starting (x, y).
            vector.addElement(cell);
            return vector;
        }
    }

    public final void computeMoveRange(byte[][] grid) {
        // The budget is the type's move points plus rangeBonus, flooded from the unit's own tile.
        floodMoveRange(grid, this.tileX, this.tileY, movePoints[this.type] + this.rangeBonus, -1, this.type, this.side, false);
    }

    // Flood fill storing the remaining move points per cell; "from" is the direction bit not to go back into.
    private static boolean floodMoveRange(byte[][] grid, int x, int y, int cost, int from, byte type, byte side, boolean checkOwner) {
        // A cell is revisited only with a better budget, which ends the recursion. With a zero
        // grid, a cell reached with exactly 0 points left stays 0.
        if (cost > grid[x][y]) {
            grid[x][y] = (byte) cost;
            // With checkOwner, the first unoccupied cell reached ends the whole search with true.
            if (checkOwner && world.findUnitAt(x, y, (byte) 0, (byte) -1) == null) {
                return true;
            }

            int remaining = 0;
            // Direction bits are 1 up, 2 down, 4 left and 8 right; each recursive call passes the
            // bit of the way back, so the fill never steps straight back.
            if (from != 1 && (remaining = cost - getMoveCost(x, y - 1, type, side)) >= 0) {
                if (floodMoveRange(grid, x, y - 1, remaining, 2, type, side, checkOwner) && checkOwner) {
                    return true;
                }
            }

            if (from != 2 && (remaining = cost - getMoveCost(x, y + 1, type, side)) >= 0) {
                if (floodMoveRange(grid, x, y + 1, remaining, 1, type, side, checkOwner) && checkOwner) {
                    return true;
                }
            }

            if (from != 4 && (remaining = cost - getMoveCost(x - 1, y, type, side)) >= 0) {
                if (floodMoveRange(grid, x - 1, y, remaining, 8, type, side, checkOwner) && checkOwner) {
                    return true;
                }
            }

            if (from != 8 && (remaining = cost - getMoveCost(x + 1, y, type, side)) >= 0) {
                if (floodMoveRange(grid, x + 1, y, remaining, 4, type, side, checkOwner) && checkOwner) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    private static int getMoveCost(int x, int y, byte type, byte side) {
        // Off-map cells cost 10000 and cells held by another team cost 1000, so neither fits any
        // byte budget; friendly units are passable.
        if (x >= 0 && y >= 0 && x < world.mapWidth && y < world.mapHeight) {
            Unit occupant = world.findUnitAt(x, y, (byte) 0, (byte) -1);
            if (occupant != null && world.sideTeams[occupant.side] != world.sideTeams[side]) {
                return 1000;
            } else {
                byte terrainType = world.terrainAt(x, y);
                // Type 7 pays 1 on every terrain.
                if (type == 7) {
                    return 1;
                } else {
                    return Battle.terrainMoveCost[terrainType];
                }
            }
        } else {
            return 10000;
        }
    }

    public final void update() {
        if (this.flashing) {
            // Visibility toggles every update until the duration has passed, which gives the shake
            // in drawUnit.
            if (world.stateTime - this.flashStart >= this.flashDuration) {
                this.flashing = false;
            } else {
                this.flashVisible = !this.flashVisible;
            }
        }

        if (this.state == 1) {
            // Once past the last cell, the tile is recomputed from the pixel position and the path
            // is dropped.
            if (this.pathIndex >= this.path.size()) {
                this.state = 0;
                this.tileX = (short) (this.pixelX / 24);
                this.tileY = (short) (this.pixelY / 24);
                this.path = null;
                this.pathIndex = 0;
            } else {
                if (this.escort != null && this.pixelX % 24 == 0 && this.pixelY % 24 == 0) {
                    this.escort.moveTo(this.tileX, this.tileY, false);
                }

                short[] step;
                int px = (step = (short[]) this.path.elementAt(this.pathIndex))[0] * 24;
                int py = step[1] * 24;
                Sprite fx = null;

                try {
                    if (this.escort == null) {
                        ++this.effectTimer;
                        // With moveSpeed 6 the threshold is 24/6/2 = 2, so an unescorted walker
                        // leaves a smoke puff every second update.
                        if (this.effectTimer >= 24 / moveSpeed / 2) {
                            fx = world.addWidget(world.bigSmokeSprite, this.pixelX, this.pixelY, 0, 0, 1, Screen.random(1, 4) * 50);
                            this.effectTimer = 0;
                        }
                    }
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                }

                // Only one axis moves per update, x before y; the smoke is placed on the side the
                // unit came from.
                if (px < this.pixelX) {
                    this.direction = 3;
                    this.pixelX -= moveSpeed;
                    if (fx != null) {
                        fx.setPixelPosition(this.pixelX + this.width, this.pixelY + spriteHeight * 2 - fx.height);
                    }
                } else if (px > this.pixelX) {
                    this.direction = 2;
                    this.pixelX += moveSpeed;
                    if (fx != null) {
                        fx.setPixelPosition(this.pixelX - fx.width, this.pixelY + spriteHeight * 2 - fx.height);
                    }
                } else if (py < this.pixelY) {
                    this.direction = 1;
                    this.pixelY -= moveSpeed;
                    if (fx != null) {
                        fx.setPixelPosition(this.pixelX + (this.width - fx.width) / 2, this.pixelY + spriteHeight * 2);
                    }
                } else if (py > this.pixelY) {
                    this.direction = 0;
                    this.pixelY += moveSpeed;
                    if (fx != null) {
                        fx.setPixelPosition(this.pixelX + (this.width - fx.width) / 2, this.pixelY - fx.height);
                    }
                }

                // Exact equality is needed here; the cell is reached only when moveSpeed divides
                // 24.
                if (this.pixelX == px && this.pixelY == py) {
                    this.tileX = step[0];
                    this.tileY = step[1];
                    this.pathIndex++;
                }
            }

            super.setPixelPosition(this.pixelX, this.pixelY);
        } else if (this.state == 0 && world.stateTime - this.lastFrameTime >= 200L) {
            this.direction++;
            if (this.direction > 4) {
                this.direction = 3;
            }

            this.lastFrameTime = world.stateTime;
        }
    }

    public static boolean isBlocked() {
        return false;
    }

    public final void endAction() {
        // State 2 makes drawUnit use frame 5.
        this.state = 2;
        Unit unit;
        // Ending the action also removes whatever sits on layer 1 of the same tile.
        if ((unit = world.findUnitAt(this.tileX, this.tileY, (byte) 1, (byte) -1)) != null) {
            unit.remove();
        }
    }

    public final void draw(Graphics g, int x, int y) {
        this.drawUnit(g, x, y, false);
    }

    private void drawUnit(Graphics g, int x, int y, boolean idle) {
        // Units in state 4 are skipped entirely.
        if (this.state != 4) {
            if (this.flashing) {
                int offset;
                if (this.flashVisible) {
                    offset = -2;
                } else {
                    offset = 2;
                }

                // Flashing draws the whole sprite shifted 2 px left or right on alternate updates.
                super.draw(g, x + offset, y);
            } else if (idle || this.state == 2) {
                super.drawFrame(g, 5, x, y, Graphics.LEFT | Graphics.TOP);
            } else {
                super.drawFrame(g, this.direction, x, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public final void drawHealth(Graphics g, int x, int y) {
        int px = this.pixelX + x;
        int py = this.pixelY + y;
        // The health number appears only when below 100 and the state is not 3, drawn 5 px below
        // the top.
        if (this.state != 3 && this.health < 100) {
            Screen.drawString(g, new StringBuffer().append("").append(this.health).toString(), px, py + spriteHeight - 7, 0);
        }
    }

    public static void loadConfig(Battle battle) throws Exception {
        // Each table has 15 entries indexed by type, with index 14 all zero.
        byte[] movePointTable = new byte[]{4, 4, 4, 4, 5, 5, 4, 5, 4, 5, 4, 5, 4, 8, 0};
        byte[][] damageTable = new byte[][]{{45, 50}, {45, 55}, {25, 35}, {40, 50}, {50, 60}, {50, 55}, {45, 55}, {40, 50}, {50, 55}, {40, 50}, {50, 55}, {50, 55}, {45, 55}, {50, 60}, {0, 0}};
        byte[] armorData = new byte[]{8, 9, 6, 7, 10, 5, 5, 10, 5, 5, 8, 10, 10, 10, 0};
        byte[] maxRangeData = new byte[]{1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 2, 1, 1, 2, 0};
        byte[] minRangeData = new byte[]{1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 0};
        byte[][] categoryData = new byte[][]{{3}, {4}, {6}, {2}, {0, 3}, {1, 2}, {5}, {0}, {6}, {0}, {2}, {6}, {0}, {0, 3}, {0}};
        // Assigns world and the tables; calling this before create is what makes construction
        // work.
        world = battle;
        categoryTable = categoryData;
        movePoints = movePointTable;
        damageRanges = damageTable;
        armorTable = armorData;
        maxRange = maxRangeData;
        minRange = minRangeData;
    }

    static {
        // Walking starts at baseSpeed, 6 pixels per update.
        moveSpeed = baseSpeed;
    }
}
