/*
 * Holds the whole state of one match and applies its rules: the terrain, building and unit grids,
 * the players, and whose turn it is. Moves, loading, combat and building go through the grid
 * methods, which keep the grids and the units and buildings sets in step. endTurn passes play to
 * the next active player, pays building income and heals units. export and readData write and read
 * the same field order, which is used for saving, for deep copies in makeCopy, and for isSameGame
 * checks. createBitmap draws a flat minimap from the same grids.
 */
package com.larvalabs.tactics;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.larvalabs.sidekick.Util;
import com.larvalabs.tactics.ai.ComputerPlayer;
import com.larvalabs.tactics.network.RemotePlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class Game {

    /**
     * Written first by export; readData rejects any stream whose leading int differs from this
     * value.
     */
    public static final int VERSION = 1;

    /**
     * Indexed by player number, which is also the owner value stored in units and buildings.
     * Entries may be null for empty seats.
     */
    private Player[] players;
    private int mapIndex;
    /**
     * Index into players of the player whose turn it is; startGame sets it to -1 so that endTurn's
     * first step lands on 0.
     */
    private int currentPlayer;
    private int currentTurn;
    /**
     * Terrain codes indexed [y][x], like every grid here; width is the inner length and height the
     * outer.
     */
    private int[][] map;
    private int width;
    private int height;
    private Building[][] buildingMap;
    private Unit[][] unitMap;
    /**
     * Every unit placed on the grid. Units held inside a storage unit are removed from this set by
     * loadUnit and live only in their carrier's stored list.
     */
    private HashSet units;
    /**
     * Same building objects as the non-null cells of buildingMap. endTurn and updateDefenceBonuses
     * walk this set so they need not scan the whole grid.
     */
    private HashSet buildings;
    private SharedPreferences settings;
    private long lastTurnReceived;
    private String name;
    private String description;
    private boolean over = false;

    /**
     * ARGB colour per player index, used for owned building tiles. Its length also caps the player
     * count that readData accepts.
     */
    public static final int[] PLAYER_COLORS = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00};
    private Tactics tactics;

    public Game() {
    }

    public Game(DataInputStream in, Tactics tactics) throws IOException {
        this.tactics = tactics;
        readData(in);
    }

    /**
     * Takes the grids by reference rather than copying them. The unit grid starts empty, and
     * buildings is filled from every non-null buildingMap cell. map must have at least one row,
     * because the width is read from map[0].
     */
    public Game(String name, String description, Building[][] buildingMap, int[][] map, Player[] players, Tactics tactics) {
        this.name = name;
        this.description = description;
        this.map = map;
        this.buildingMap = buildingMap;
        this.players = players;
        this.width = map[0].length;
        this.height = map.length;
        this.unitMap = new Unit[height][width];
        this.buildings = new HashSet();
        this.units = new HashSet();
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
                if (buildingMap[y][x] != null) {
                    this.buildings.add(buildingMap[y][x]);
                }
            }
        }
        this.tactics = tactics;
    }

    /**
     * Compares only ownership, which is the only building state a turn can change.
     */
    private static boolean areBuildingsSame(Building b1, Building b2) {
        if (b1 == null) return b2 == null;
        if (b2 == null) return false;
        if (b1.getOwner() != b2.getOwner()) return false;
        return true;
    }

    /**
     * Compares owner, type, health and position, and for storage units compares the stored lists
     * element by element in order, recursing into each. The moved flag is not compared.
     */
    private static boolean areUnitsSame(Unit u1, Unit u2) {
        if (u1 == null) return u2 == null;
        if (u2 == null) return false;
        if (u1.getOwner() != u2.getOwner()) return false;
        if (u1.getType() != u2.getType()) return false;
        if (u1.getHealth() != u2.getHealth()) return false;
        if (u1.getX() != u2.getX()) return false;
        if (u1.getY() != u2.getY()) return false;
        if (u1.isStorage()) {
            if (!u2.isStorage()) return false;
            List stored1 = u1.getStoredUnits();
            List stored2 = u2.getStoredUnits();
            if (stored1 != null || stored2 != null) {
                if (stored1 == null && stored2 != null) return false;
                if (stored1 != null && stored2 == null) return false;
                if (stored1.size() != stored2.size()) return false;
                int n = stored1.size();
                for (int i=0; i<n; i++) {
                    Unit unit1 = (Unit)stored1.get(i);
                    Unit unit2 = (Unit)stored2.get(i);
                    if (!areUnitsSame(unit1, unit2)) return false;
                }
            }
        }
        return true;
    }

    private static boolean arePlayersSame(Player p1, Player p2) {
        if (p1 == null) return p2 == null;
        if (p2 == null) return false;
        if (p1.getMoney() != p2.getMoney()) return false;
        if (p1.getDiscount() != p2.getDiscount()) return false;
        return true;
    }

    /**
     * Compares terrain, building owners, units and each player's money and discount cell by cell.
     * g is expected to be at least as large as this game, with at least MAX_PLAYERS player slots.
     */
    public boolean isSameGame(Game g) {
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
                if (map[y][x] != g.map[y][x]) return false;
                if (!areBuildingsSame(buildingMap[y][x], g.buildingMap[y][x])) return false;
                if (!areUnitsSame(unitMap[y][x], g.unitMap[y][x])) return false;
            }
        }
        for (int p=0; p<Player.MAX_PLAYERS; p++) {
            if (!arePlayersSame(players[p], g.players[p])) return false;
        }
        return true;
    }

    public boolean isOver() {
        return over;
    }

    public void setOver(boolean over) {
        this.over = over;
    }

    public int getMapIndex() {
        return mapIndex;
    }

    public void setMapIndex(int mapIndex) {
        this.mapIndex = mapIndex;
    }

    /**
     * Scratch paint reused for every tile; set() copies the terrain paint into it, so changing its
     * colour for buildings leaves terrainPaints unchanged.
     */
    Paint tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint[] terrainPaints;
    
    /**
     * Draws one tileSize square per cell, so a 20x15 map at tileSize 4 gives an 80x60 image.
     * Terrain.TYPE maps each terrain code to one of the six paints below. Building cells take the
     * owner's PLAYER_COLORS entry instead, or white when unowned (owner < 0).
     */
    public Bitmap createBitmap(int tileSize) {
        Bitmap bitmap = Bitmap.createBitmap(width * tileSize, height * tileSize, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        terrainPaints = new Paint[6];
        terrainPaints[0] = new Paint(Paint.ANTI_ALIAS_FLAG);
        terrainPaints[1] = new Paint(Paint.ANTI_ALIAS_FLAG);
        terrainPaints[2] = new Paint(Paint.ANTI_ALIAS_FLAG);
        terrainPaints[3] = new Paint(Paint.ANTI_ALIAS_FLAG);
        terrainPaints[4] = new Paint(Paint.ANTI_ALIAS_FLAG);
        terrainPaints[5] = new Paint(Paint.ANTI_ALIAS_FLAG);
        terrainPaints[0].setARGB(0xff, 0x6b, 0x9a, 0xb5);
        terrainPaints[1].setARGB(0xff, 0xc6, 0x69, 0x52);
        terrainPaints[2].setARGB(0xff, 0x53, 0xab, 0xff);
        terrainPaints[3].setARGB(0xff, 0x7b, 0x41, 0x4a);
        terrainPaints[4].setARGB(0xff, 0x7b, 0xb2, 0x10);
        terrainPaints[5].setARGB(0xff, 0x6b, 0x9a, 0xb5);
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
                Paint terrainPaint = terrainPaints[Terrain.TYPE[map[y][x]]];
                tilePaint.set(terrainPaint);
                if (buildingMap[y][x] != null) {
                    if (buildingMap[y][x].getOwner() < 0) {
                        tilePaint.setColor(Color.WHITE);
                    } else {
                        tilePaint.setColor(PLAYER_COLORS[buildingMap[y][x].getOwner()]);
                    }
                }
                canvas.drawRect(x * tileSize, y * tileSize, (x+1) * tileSize, (y+1) * tileSize, tilePaint);
            }
        }
        return bitmap;
    }

    /**
     * Any IOException is only logged, so the returned array holds whatever was written before the
     * failure.
     */
    public byte[] saveGame() {
        Util.debug("Saving game...");
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        try {
            export(out);
            out.close();
        } catch (IOException e) {
            Util.debug("Exception in saveGame=" + e.toString());
            Util.debug("Exception in saveGame=", e);
        }
        return byteOut.toByteArray();
    }

    /**
     * Writes, in order: version, name, description, map index, size, player records, current
     * player, terrain grid, building grid, then unit grid, each row by row. Every null slot is a
     * single false boolean. currentTurn, over and lastTurnReceived are not written. readData must
     * read in exactly this order.
     */
    public void export(DataOutputStream out) throws IOException {
        Util.debug("In export");
        out.writeInt(VERSION);
        out.writeUTF(name);
        out.writeUTF(description);
        out.writeInt(mapIndex);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(players.length);
        for (int i=0; i<players.length; i++) {
            if (players[i] == null) {
                out.writeBoolean(false);
            } else {
                out.writeBoolean(true);
                out.writeBoolean(players[i].isUser());
                out.writeUTF(players[i].getName());
                out.writeInt(players[i].getMoney());
                out.writeInt(players[i].getDiscount());
                out.writeInt(players[i].getDefenceBonus());
            }
        }
        Util.debug("  Writing current player number: " + currentPlayer);
        out.writeInt(currentPlayer);
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
                out.writeInt(map[y][x]);
            }
        }
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
                if (buildingMap[y][x] == null) {
                    out.writeBoolean(false);
                } else {
                    out.writeBoolean(true);
                    out.writeInt(buildingMap[y][x].getType());
                    out.writeInt(buildingMap[y][x].getOwner());
                }
            }
        }
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
                if (unitMap[y][x] == null) {
                    out.writeBoolean(false);
                } else {
                    out.writeBoolean(true);
                    writeUnit(out, unitMap[y][x]);
                }
            }
        }
        Util.debug("Exit export");
    }

    /**
     * A storage unit writes its stored count and then each stored unit recursively, so nested
     * carriers come out depth-first.
     */
    private void writeUnit(DataOutputStream out, Unit unit) throws IOException {
        out.writeInt(unit.getType());
        out.writeInt(unit.getOwner());
        out.writeInt(unit.getHealth());
        out.writeBoolean(unit.hasMoved());
        if (unit.isStorage()) {
            List units = unit.getStoredUnits();
            out.writeInt(units.size());
            for (int i = 0; i < units.size(); i++) {
                Unit storedUnit = (Unit) units.get(i);
                writeUnit(out, storedUnit);
            }
        }
    }

    /**
     * Reads the fields written by writeUnit. The stored count is only present when the unit type
     * is a storage type, which depends on the type read from the stream. Stored units are added to
     * the carrier through loadUnit, not placed on the grid.
     */
    private Unit readUnit(DataInputStream in) throws IOException {
        int type = in.readInt();
        int owner = in.readInt();
        int health = in.readInt();
        boolean moved = in.readBoolean();
        Unit unit = new Unit(owner, type);
        unit.setMoved(moved);
        unit.setHealth(health);
        if (unit.isStorage()) {
            int n = in.readInt();
            if (n < 0)
                throw new IOException("Invalid stored unit count: " + n);
            for (int i=0; i<n; i++) {
                Unit storedUnit = readUnit(in);
                unit.loadUnit(storedUnit);
            }
        }
        return unit;
    }

    /**
     * Makes a deep copy by writing to bytes and reading them back, so no grid, unit or player
     * object is shared. Fields that export skips (currentTurn, over, lastTurnReceived) keep their
     * defaults in the copy. Returns null if the round trip throws.
     */
    public Game makeCopy() {
        Game game;
        try {
            ByteArrayOutputStream baout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baout);
            export(out);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(baout.toByteArray()));
            game = new Game(in, tactics);
        } catch (IOException e) {
            e.printStackTrace();
            game = null;
        }
        return game;
    }

    /**
     * Rebuilds every grid and collection from scratch. The size check uses long arithmetic so
     * that, for example, 50000 x 50000 is rejected instead of overflowing int. Player records
     * flagged as user become Player objects and all others become ComputerPlayer objects. Each
     * unit is placed with addUnitAt so that units and unitMap stay in step.
     */
    private void readData(DataInputStream in) throws IOException {
        int saveVersion = in.readInt();
        Util.debug("in readdata Version :" + saveVersion);
        if (VERSION != saveVersion)
            throw new IOException("Verison mismatch: " + VERSION + " vs. " + saveVersion + ".");
        // name, map number and player info
        name = in.readUTF();
        description = in.readUTF();
        mapIndex = in.readInt();
        width = in.readInt();
        height = in.readInt();
        Util.debug("Width " + width + " Height " + height);
        if (width < 0 || height < 0 || (long) width * height > Integer.MAX_VALUE)
            throw new IOException("Invalid map size: " + width + " x " + height);
        int numPlayers = in.readInt();
        if (numPlayers < 0 || numPlayers > PLAYER_COLORS.length)
            throw new IOException("Invalid player count: " + numPlayers);
        players = new Player[numPlayers];
        for (int i=0; i<numPlayers; i++) {
            boolean notNull = in.readBoolean();
            if (notNull) {
                boolean user = in.readBoolean();
                String name = in.readUTF();
                int money = in.readInt();
                int discount = in.readInt();
                int defenceBonus = in.readInt();
                if (user) {
                    players[i] = new Player(name, money, discount);
                } else {
                    players[i] = new ComputerPlayer(name, money, discount);
                }
                players[i].setDefenceBonus(defenceBonus);
            }
        }
        currentPlayer = in.readInt();
        // map, buildings and units
        map = new int[height][width];
        buildingMap = new Building[height][width];
        unitMap = new Unit[height][width];
        buildings = new HashSet();
        units = new HashSet();
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
                map[y][x] = in.readInt();
            }
        }
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
                if (in.readBoolean()) {
                    int type = in.readInt();
                    int owner = in.readInt();
                    // Coordinates are not in the stream; they come from the loop position.
                    buildingMap[y][x] = new Building(owner, type, x, y);
                    buildings.add(buildingMap[y][x]);
                }
            }
        }
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
                if (in.readBoolean()) {
                    Unit unit = readUnit(in);
                    addUnitAt(unit, x, y);
                }
            }
        }
        Util.debug("Exit readdata Version :" + saveVersion);
    }

    /**
     * Starting from -1 means endTurn advances currentPlayer to the first active player and
     * currentTurn to 0.
     */
    public void startGame() {
        currentPlayer = -1;
        currentTurn = -1;
        endTurn();
    }

    public int getCurrentTurn() {
        return currentTurn;
    }

    /**
     * Counts only non-null seats and picks the (turn mod count)-th of them. With seats [A, null,
     * C, D] and turn 4: count 3, index 1, result C.
     */
    public Player getPlayerForTurn(int turn) {
        int numPlayers = 0;
        for (int i=0; i<players.length; i++) {
            if (players[i] != null) {
                numPlayers++;
            }
        }
        int index = turn % numPlayers;
        int count = 0;
        for (int i=0; i<players.length; i++) {
            if (players[i] != null) {
                if (count == index) {
                    return players[i];                    
                }
                count++;
            }
        }
        return null;
    }

    /**
     * Only the first MAX_PLAYERS seats are checked.
     */
    public boolean isNetworkGame() {
        for (int i=0; i<Player.MAX_PLAYERS; i++) {
            if (players[i] != null && players[i] instanceof RemotePlayer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Player 0's game is saved before the hand-over. The search wraps modulo MAX_PLAYERS and skips
     * empty or inactive seats, so at least one active player must exist. The new player then
     * collects EARNINGS for every owned building. Their units standing on their own buildings heal
     * by 20% of ARMOR, capped at ARMOR. For example, ARMOR 50 and health 45 gives 45 + 10 = 55,
     * capped to 50.
     */
    public void endTurn() {
        Util.debug("in end turn");
        if (currentPlayer == 0) {
            Util.debug("  Saving user's game before ending turn.");
            tactics.save();
        }
        // Clears the flags before the player changes, so every grid unit of every owner can act
        // again.
        resetMovedUnits();
        do {
            currentPlayer = (currentPlayer + 1) % Player.MAX_PLAYERS;
        } while (players[currentPlayer] == null || !players[currentPlayer].isActive());
        // get cash from buildings and heal units
        int cash = 0;
        Iterator iterator = buildings.iterator();
        while (iterator.hasNext()) {
            Building building = (Building) iterator.next();
            if (building.getOwner() == currentPlayer) {
                cash += Building.EARNINGS[building.getType()];
                int x = building.getX();
                int y = building.getY();
                if (unitMap[y][x] != null) {
                    Unit unit = unitMap[y][x];
                    if (unit.getOwner() == currentPlayer) {
                        // Integer arithmetic multiplies before dividing: ARMOR 7 gives 7*2/10 = 1.
                        int health = unit.getHealth() + Unit.ARMOR[unit.getType()] * 2 / 10;
                        if (health > Unit.ARMOR[unit.getType()]) health = Unit.ARMOR[unit.getType()];
                        unit.setHealth(health);
                    }
                }
            }
        }
        players[currentPlayer].setMoney(players[currentPlayer].getMoney() + cash);
        currentTurn++;
    }

    /**
     * Only units in the units set are reset; stored units keep their flag.
     */
    public void resetMovedUnits() {
        Iterator iterator = units.iterator();
        while (iterator.hasNext()) {
            Unit unit = (Unit) iterator.next();
            unit.setMoved(false);
        }
    }

    public int getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(int currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public Player getPlayer(int index) {
        return players[index];
    }

    public void setPlayer(int index, Player player) {
        this.players[index] = player;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTerrain(int x, int y) {
        return map[y][x];
    }

    public Building getBuilding(int x, int y) {
        return buildingMap[y][x];
    }

    public Collection<Building> getAllBuildings() {
        return buildings;
    }

    public Unit getUnit(int x, int y) {
        return unitMap[y][x];
    }

    public Collection<Unit> getAllUnits() {
        return units;
    }

    /**
     * Fails without changes if the cell is occupied. On success it records the unit's coordinates
     * and registers it in units.
     */
    public boolean addUnitAt(Unit unit, int x, int y) {
        if (unitMap[y][x] != null) return false;
        unitMap[y][x] = unit;
        unit.setX(x);
        unit.setY(y);
        units.add(unit);
        return true;
    }

    /**
     * A unit must be at (x, y), because canLoadUnit is called on it. The loaded unit leaves the
     * grid and the units set, and its coordinates become -1 while it is carried.
     */
    public boolean loadUnit(Unit unitToLoad, int x, int y) {
        Unit unit = unitMap[y][x];
        if (unit.canLoadUnit(unitToLoad)) {
            units.remove(unitToLoad);
            unitMap[unitToLoad.getY()][unitToLoad.getX()] = null;
            unitToLoad.setX(-1);
            unitToLoad.setY(-1);
            unit.loadUnit(unitToLoad);
            return true;
        }
        return false;
    }

    /**
     * Only the grid changes; the unit is already in units. The old cell is cleared using the
     * unit's recorded coordinates, so those must be current.
     */
    public boolean moveUnitTo(Unit unit, int x, int y) {
        if (unitMap[y][x] != null) return false;
        unitMap[unit.getY()][unit.getX()] = null;
        unitMap[y][x] = unit;
        unit.setX(x);
        unit.setY(y);
        return true;
    }

    /**
     * Returns the removed unit, or null if the cell was empty.
     */
    public Unit removeUnitAt(int x, int y) {
        Unit unit = unitMap[y][x];
        if (unit != null) {
            unitMap[y][x] = null;
            units.remove(unit);
        }
        return unit;
    }

    /**
     * Removes only when the grid cell at the unit's coordinates holds this exact instance;
     * otherwise returns false and changes nothing.
     */
    public boolean removeUnit(Unit unit) {
        Unit existingUnit = unitMap[unit.getY()][unit.getX()];
        if (existingUnit != unit) return false;
        unitMap[unit.getY()][unit.getX()] = null;
        units.remove(unit);
        return true;
    }

    public int[][] getMap() {
        return map;
    }

    public Building[][] getBuildingMap() {
        return buildingMap;
    }

    public Unit[][] getUnitMap() {
        return unitMap;
    }

    /**
     * Marks cells whose squared Euclidean distance from the unit lies in [min², max²]. This gives
     * a ring, not a diamond. With min 2 and max 3 at (5,5): (5,7) has distance 4 and is marked,
     * (7,7) has 8 and is marked, and (8,7) has 13 and is not. The scan box is clipped to the map,
     * and rangeMap must be at least height x width.
     */
    public void getRangeForUnit(Unit unit, boolean[][] rangeMap) {
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
                rangeMap[y][x] = false;
            }
        }
        float squaredMinRange = unit.getMinRange() * unit.getMinRange();
        float maxRange = unit.getMaxRange();
        float squaredMaxRange = maxRange * maxRange;
        int unitX = unit.getX();
        int unitY = unit.getY();
        for (int y=(int)(unitY-maxRange); y<=unitY+maxRange; y++) {
            if (y >= 0 && y < height) {
                for (int x=(int)(unitX-maxRange); x<=unitX+maxRange; x++) {
                    if (x >= 0 && x < width) {
                        int squaredDist = (x-unitX) * (x-unitX) + (y-unitY) * (y-unitY);
                        if (squaredDist >= squaredMinRange && squaredDist <= squaredMaxRange) {
                            rangeMap[y][x] = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same ring test as getRangeForUnit. In repair mode it collects damaged units of the
     * current player; otherwise it collects non-current-player units this unit can attack.
     * Ownership is judged against currentPlayer, not the unit's owner.
     */
    public void getUnitsInRange(Unit unit, List targets, boolean repair) {
        float squaredMinRange = unit.getMinRange() * unit.getMinRange();
        float maxRange = unit.getMaxRange();
        float squaredMaxRange = maxRange * maxRange;
        int unitX = unit.getX();
        int unitY = unit.getY();
        for (int y=(int)(unitY-maxRange); y<=unitY+maxRange; y++) {
            if (y >= 0 && y < height) {
                for (int x=(int)(unitX-maxRange); x<=unitX+maxRange; x++) {
                    if (x >= 0 && x < width) {
                        int squaredDist = (x-unitX) * (x-unitX) + (y-unitY) * (y-unitY);
                        if (squaredDist >= squaredMinRange && squaredDist <= squaredMaxRange) {
                            if (unitMap[y][x] != null) {
                                Unit target = unitMap[y][x];
                                if (repair) {
                                    if (target.getOwner() == currentPlayer && target.getHealth() < target.getMaxHealth()) {
                                        targets.add(target);
                                    }
                                } else {
                                    if (target.getOwner() != currentPlayer && unit.canAttack(target.getType())) {
                                        targets.add(target);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Manhattan distance, unlike the squared Euclidean measure used for range checks.
     */
    public static int getDistance(int x1, int y1, int x2, int y2) {
        return Math.abs(x1-x2) + Math.abs(y1-y2);
    }

    public static int getSquaredDistance(int x1, int y1, int x2, int y2) {
        return (x1-x2) * (x1-x2) + (y1-y2) * (y1-y2);
    }

    public static boolean isUnitInRange(Unit attacker, Unit defender) {
        int x = attacker.getX();
        int y = attacker.getY();
        return isUnitInRange(attacker, x, y, defender);
    }

    /**
     * Tests range from (x, y) rather than the attacker's position, so a shot can be checked from a
     * square the attacker has not moved to yet.
     */
    public static boolean isUnitInRange(Unit attacker, int x, int y, Unit defender) {
        float squaredMinRange = attacker.getMinRange() * attacker.getMinRange();
        float maxRange = attacker.getMaxRange();
        float squaredMaxRange = maxRange * maxRange;
        int dist = Game.getSquaredDistance(x, y, defender.getX(), defender.getY());
        return (dist >= squaredMinRange && dist <= squaredMaxRange);
    }

    /**
     * Both damages come from one Combat result, so the counter-attack is worked out before either
     * unit's health changes. The building under the defender, if any, is passed in. A unit at zero
     * or less health leaves the grid and the units set.
     */
    public void doCombat(Unit attacker, Unit defender, int terrain) {
        Combat combat = Combat.doCombat(attacker, defender, terrain, buildingMap[defender.getY()][defender.getX()],
                getDefenceBonus(attacker), getDefenceBonus(defender));
        attacker.setHealth(attacker.getHealth() - combat.getDefenderDamage());
        if (attacker.getHealth() <= 0) {
            // dead
            removeUnit(attacker);
        }
        defender.setHealth(defender.getHealth() - combat.getAttackerDamage());
        if (defender.getHealth() <= 0) {
            // dead
            removeUnit(defender);
        }
    }

    /**
     * Discount is a percentage of COST. Cost 1000 at discount 80 charges 800, so a player with 800
     * can afford it and one with 799 cannot.
     */
    public boolean canAffordUnit(Player player, int type) {
        int moneyLeft = player.getMoney() - (Unit.COST[type] * player.getDiscount() / 100);
        if (moneyLeft < 0) {
            return false;
        }
        return true;
    }

    /**
     * Charges the current player with the same discounted price as canAffordUnit and places the
     * new unit on the building's square. The unit is flagged as moved, so it cannot act until the
     * next resetMovedUnits.
     */
    public boolean buildUnit(int type, Building building) {
        Util.debug("In buildUnit of game");
        Player player = getPlayer(currentPlayer);
        int moneyLeft = player.getMoney() - (Unit.COST[type] * player.getDiscount() / 100);
        if (moneyLeft < 0) {
            return false;
        }
        if (moneyLeft >= 0) {
            player.setMoney(moneyLeft);
            Unit newUnit = new Unit(currentPlayer, type);
            newUnit.setMoved(true);
            addUnitAt(newUnit, building.getX(), building.getY());
        }
        Util.debug("Exit buildUnit of game");
        return true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void saveToStream(DataOutputStream out) throws IOException {
        export(out);
    }

    public void createObjectFromBytes(DataInputStream in) throws IOException {
        readData(in);
    }

    /**
     * Places the stored unit at the target square, then removes it from the carrier by index.
     */
    public void unloadUnit(Unit storageUnit, int unloadingUnitIndex, int unloadToX, int unloadToY) {
        
        Unit unloadedUnit = (Unit)storageUnit.getStoredUnits().get(unloadingUnitIndex);
        addUnitAt(unloadedUnit, unloadToX, unloadToY);
        storageUnit.unloadUnit(unloadingUnitIndex);
    }

    public Player[] getPlayers() {
        return players;
    }

    /**
     * Counts non-null seats only; a player's isActive state is not consulted.
     */
    public int getActivePlayerCount() {
        int playerCount = 0;
        for(int i= 0; i < players.length; i++) {
            Player player = players[i];
            if(player != null)
                playerCount++;
        }
        return playerCount;
    }

    public void setCurrentTurn(int currentTurn) {
        this.currentTurn = currentTurn;
    }

    public long getLastTurnReceived() {
        return lastTurnReceived;
    }

    public void setLastTurnReceived(long lastTurnReceived) {
        this.lastTurnReceived = lastTurnReceived;
    }

    /**
     * An owner of -1 means unowned and gets no bonus, as do empty seats.
     */
    public int getDefenceBonus(int player) {
        if (player == -1) return 0;
        if (players[player] != null) {
            return players[player].getDefenceBonus();
        }
        return 0;
    }

    public int getDefenceBonus(Unit unit) {
        return getDefenceBonus(unit.getOwner());
    }

    /**
     * Each player's bonus becomes the number of research buildings they own. For example, owning
     * two gives 2. The fixed four-slot array holds owner indices 0 to 3.
     */
    public void updateDefenceBonuses() {
        int[] bonuses = {0, 0, 0, 0};
        Iterator iterator = buildings.iterator();
        while (iterator.hasNext()) {
            Building building = (Building) iterator.next();
            if (building.getType() == Building.TYPE_RESEARCH) {
                if (building.getOwner() != -1) {
                    bonuses[building.getOwner()]++;
                }
            }
        }
        for (int p=0; p<Player.MAX_PLAYERS; p++) {
            if (players[p] != null) players[p].setDefenceBonus(bonuses[p]);
        }
    }
}
