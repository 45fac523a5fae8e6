/**
 * Integrity table: entry i equals every key that the game classes compare with index i, so each
 * guarded method runs. Entries 8 to 13 match LevelData's paddingKey8..13, which nothing compares.
 */
public final class CheckTable {
    public static int[] keys = {
        19347, 31171, 28308, 34299, 34340, 55137, 9629, 1977, 39661, 31653,
        60941, 40704, 31653, 53714, 51536, 9546, 18485, 12458, 1049, 10688
    };
}
