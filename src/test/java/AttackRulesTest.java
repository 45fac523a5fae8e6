/*
 * Checks combat rules against chapter 1's loaded battle, which is started once for the whole
 * class. Before each test, two fresh units are created on plain ground at tiles (0,19) and (1,19),
 * with a fixed damage roll of 60 and equal categories. After each test, every unit in that corner
 * of the map is removed. Damage, matchups, mirrored fight poses, healing, levelling and counter
 * reach are each asserted with exact numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the Attack and Heal jobs rest on (Unit.attack, levelUp, canAttackAt, the fight's poses), on chapter 1's units. */
public class AttackRulesTest {
    static Battle b;
    Unit attacker;
    Unit defender;

    @BeforeClass
    public static void chapter1() throws Exception {
        b = Phone.startChapter(1);
    }

    /** A type-6 attacker (fixed roll 60) against a type-9 defender (armor 5) on plain (defence 0), no matchup. */
    @Before
    public void units() {
        attacker = Unit.create((byte) 6, (byte) 0, 0, 19, (byte) -1);
        defender = Unit.create((byte) 9, (byte) 1, 1, 19, (byte) -1);
        // Equal minimum and maximum damage make the roll 60 every time, so each expected damage
        // below is exact.
        attacker.minDamage = attacker.maxDamage = 60;
        attacker.category = defender.category = 2;
        assertEquals(0, Battle.terrainDefenseBonus[b.terrainAt(1, 19)]);
        assertEquals(5, defender.armor);
    }

    @After
    public void removeThem() {
        // Walks backwards so indexes stay valid if remove() takes the unit out of pieces; the tile
        // test covers every unit the tests create at (0,19), (1,19), (2,19) and (1,18).
        for (int i = b.pieces.size() - 1; i >= 0; i--) {
            Unit u = (Unit) b.pieces.elementAt(i);
            if (u.tileY >= 18 && u.tileX <= 2) {
                u.remove();
            }
        }
    }

    @Test
    public void damageIsRollMinusArmorAndDefenceScaledByHealthAndClamped() {
        // 60 roll minus armor 5 minus terrain defence 0 gives 55, which takes the defender from
        // 100 to 45 health.
        assertEquals(55, attacker.attack(defender));
        assertEquals(45, defender.health);
        attacker.health = 50;
        // At 50 health the attacker deals 55 * 50 / 100 = 27.5, truncated to 27.
        assertEquals("half health, half damage", 27, attacker.attack(defender));
        defender.health = 10;
        assertEquals("no more than the target has", 10, attacker.attack(defender));
        assertEquals(0, defender.health);
        defender.health = 100;
        defender.armor = 100;
        assertEquals("never negative", 0, attacker.attack(defender));
        assertEquals(100, defender.health);
    }

    @Test
    public void matchupAddsOrTakes15() {
        attacker.category = 6;
        defender.category = 0;
        // Category 6 against 0 adds 15 to the 55 for 70; against 3 it takes 15 away for 40.
        assertEquals(70, attacker.attack(defender));
        defender.health = 100;
        defender.category = 3;
        assertEquals(40, attacker.attack(defender));
        defender.health = 100;
        attacker.category = 0;
        assertEquals("0 against 3 is even", 55, attacker.attack(defender));
        defender.health = 100;
        defender.category = 6;
        assertEquals("0 loses to 6", 40, attacker.attack(defender));
    }

    /** A fighter of each type facing the other way (bodyAnims groups 2 and 3) is drawn as the mirror of groups 0 and 1. */
    @Test
    public void mirroredFightPosesMirrorTheirOriginals() {
        for (byte type = 5; type <= 13; type++) {
            attacker.type = type;
            LevelData data = new LevelData(attacker);
            for (int g = 0; g < 2; g++) {
                // Entry [1] of each bodyAnims row is the index of its part group in bodyParts, the
                // same field that drawAnimation reads.
                short[][] links = data.bodyAnims[g];
                short[][] mirrored = data.bodyAnims[g + 2];
                assertEquals(links.length, mirrored.length);
                for (int i = 0; i < links.length; i++) {
                    short[][] shape = data.bodyParts[links[i][1]];
                    short[][] other = data.bodyParts[mirrored[i][1]];
                    assertEquals(shape.length, other.length);
                    for (int p = 0; p < shape.length; p++) {
                        assertTrue("type " + type + ", group " + (g + 2) + ", entry " + i + ", part " + p, hasMirror(shape[p], other));
                    }
                }
            }
        }
    }

    /** Whether the shape holds part's rect with x negated and the other sign, to a pixel. */
    private static boolean hasMirror(short[] part, short[][] shape) {
        for (int i = 0; i < shape.length; i++) {
            short[] q = shape[i];
            // A mirrored part uses the same rect with the flip sign negated, its dx negated and
            // its dy kept, allowing one pixel of rounding in each.
            if (q[0] == part[0] && q[3] == -part[3] && Math.abs(q[1] + part[1]) <= 1 && Math.abs(q[2] - part[2]) <= 1) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void healGivesFiftyCappedAtHundred() {
        Unit priest = Unit.create((byte) 1, (byte) 0, 2, 19, (byte) -1);
        attacker.health = 30;
        // The heal returns the health actually gained: 50 from 30, then only 20 more, because
        // health stops at 100.
        assertEquals(50, priest.attack(attacker));
        assertEquals(80, attacker.health);
        assertEquals("only the gain up to 100", 20, priest.attack(attacker));
        assertEquals(100, attacker.health);
    }

    @Test
    public void levelUpNeedsExperienceGivesOneLevelAndStopsAtNine() {
        // With roll 60 and armor 5 this is (60 + 60 + 5) * 200 / 3 = 8333 experience.
        int needed = (60 + 60 + attacker.armor) * 200 / 3;
        attacker.experience = needed - 1;
        assertFalse(attacker.levelUp());
        // Three times the requirement still raises only one level, and the armor grows from the
        // type-6 table entry by 2.
        attacker.experience = needed * 3;
        assertTrue(attacker.levelUp());
        assertEquals("one level per call", 1, attacker.level);
        assertEquals(Unit.armorTable[6] + 2, attacker.armor);
        attacker.setLevel((byte) 9);
        attacker.experience = 1000000;
        assertFalse("level 9 is the cap", attacker.levelUp());
    }

    @Test
    public void counterReachNeedsAnAdjacentMeleeUnitAlive() {
        assertTrue(defender.canAttackAt(0, 19));
        assertFalse("two tiles away", defender.canAttackAt(2, 18));
        assertFalse("diagonal", defender.canAttackAt(0, 18));
        // This unit stands at (1,18), directly above the target tile (1,19), so only its minimum
        // range keeps it from countering.
        Unit archer = Unit.create((byte) 3, (byte) 1, 1, 18, (byte) -1);
        assertFalse("minimum range 2 never counters", archer.canAttackAt(1, 19));
        defender.health = 0;
        assertFalse("dead", defender.canAttackAt(0, 19));
    }
}
